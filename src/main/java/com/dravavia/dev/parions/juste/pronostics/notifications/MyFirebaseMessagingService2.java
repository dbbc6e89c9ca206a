/*
 * Routes each incoming Firebase message by its sender string, which for topic messages is the
 * topic path, and the first matching branch wins. Most branches that show a notification fill one
 * Intent for NotificationMsgService and fall through to the single start after the chain. Other
 * branches start that service themselves, hand the payload to a background job whose tag
 * MyJobCreator resolves, refresh stored configuration, or drop the message by returning.
 * AppPreferences is the shared state: it holds the user's notification switches and the matches
 * and message ids already notified, so repeated deliveries are shown once.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.Intent;
import android.text.TextUtils;

import com.evernote.android.job.JobRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravavia.dev.parions.juste.pronostics.MainActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import unnamed.PronosXmlLoader;
import unnamed.ShareHelper;

public class MyFirebaseMessagingService2 extends FirebaseMessagingService {

    /**
     * Copies every data entry as a string extra and then adds the message's collapse key, so a
     * data key named "collapseKey" is overwritten. ScoreResultJob reads that key to notify only
     * once per collapse key.
     */
    private PersistableBundleCompat buildParams(Map<String, String> data, String collapseKey) {
        PersistableBundleCompat params = new PersistableBundleCompat();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        params.putString("collapseKey", collapseKey);
        return params;
    }

    /**
     * The tag must be one of the names MyJobCreator maps to a job class. startNow asks the job
     * library to run it as soon as possible rather than inside a time window.
     */
    private void enqueueJob(String jobTag, PersistableBundleCompat params) {
        JobRequest.Builder builder = new JobRequest.Builder(jobTag);
        builder.startNow();
        builder.setExtras(params);
        builder.build().schedule();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Left unassigned here: each branch that reaches the shared start at the end assigns it,
        // and every other branch returns first.
        Intent launchBroadcastReceiverSendNotifications;
        String topic = remoteMessage.getFrom();

        try {

            if (topic.startsWith("/topics/check-v2-pronos")) {
                if (!AppPreferences.getInstance().getBooleanFlag("pref_notification_nouveau_app_prono"))
                    return; // notification désactivée => on s'arrête là

                // Vérifie qu'une notification n'a pas déjà été envoyée pour ce match
                ArrayList<String> currentlist_pronos = new ArrayList<String>();
                ArrayList<Integer> currentlist_idpronos = new ArrayList<Integer>();
                // Each match not yet recorded is marked as notified while the payload is parsed,
                // before anything is shown. A match id repeated in one payload, or sent again in a
                // later message, is therefore listed only once.
                try {
                    // The "pronos" value is a JSON array of objects carrying "e1e2", the text
                    // shown, and "id". A malformed value lands in a catch below, which keeps
                    // whatever entries were collected before the failure.
                    JSONArray conseils = new JSONArray(data.get("pronos"));
                    for (int i = 0; i < conseils.length(); i++) {
                        JSONObject mJsonObject = new JSONObject(conseils.get(i).toString());
                        String e1e2_verif = mJsonObject.get("e1e2").toString();
                        Integer id_match_verif = Integer.valueOf(mJsonObject.get("id").toString());
                        // Example: for ids 10 and 11 where 10 is already recorded, only 11 is
                        // marked and listed, so the title stays singular.
                        if (!AppPreferences.getInstance().isMatchNotified(id_match_verif)) {
                            AppPreferences.getInstance().markMatchNotified(id_match_verif);
                            currentlist_pronos.add(e1e2_verif);
                            currentlist_idpronos.add(id_match_verif);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // au moins un prono qui n'a jamais été notifié
                if (currentlist_pronos.size() <= 0) return;
                // One new entry keeps this title. Three entries give "3 nouveaux pronos
                // disponibles".
                String titre_notification = "Nouveau prono disponible";
                if (currentlist_pronos.size() > 1)
                    titre_notification = String.format("%s nouveaux pronos disponibles", currentlist_pronos.size());
                launchBroadcastReceiverSendNotifications = new Intent(this, NotificationMsgService.class);
                launchBroadcastReceiverSendNotifications.putExtra("titre", titre_notification);
                // Id 2 makes NotificationMsgService forward an "id_match" extra on tap, but none
                // is set here, so it forwards its default of 0. A new batch also replaces any
                // earlier id 2 notification.
                launchBroadcastReceiverSendNotifications.putExtra("notification_id", 2);
                // The body is the e1e2 texts joined with ", " in payload order.
                launchBroadcastReceiverSendNotifications.putExtra("message", TextUtils.join(", ", currentlist_pronos));
                if (AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate")) {
                    launchBroadcastReceiverSendNotifications.putExtra("vibrate_mode", NotificationMsgService.vibrateOn);
                }
            }

            // mise à jour de la configuration reçue de manière silencieuse
            else if (topic.startsWith("/topics/check-conf")) {
                // Fetches the configuration synchronously inside the message callback. Stored
                // preferences change only when the loader reports refreshed data.
                PronosXmlLoader.ConfResult result_conf = AnalyticsManager.getInstance().pronosLoader.fetchConf();
                try {
                    String m = "regénère la configuration avec :" + result_conf.conf.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result_conf.dataRefreshed) {
                    AppPreferences.getInstance().saveSources(result_conf.conf.sources);
                    AppPreferences.getInstance().setInterstitialMode(result_conf.conf.interstitialMode);
                    AppPreferences.getInstance().setInterstitialFreq(result_conf.conf.interstitialFreq);
                    AppPreferences.getInstance().setNotationMode(result_conf.conf.notationMode);
                }
                // This is a silent update, and returning skips the shared notification start.
                return;
            } else if (topic.startsWith("/topics/instant-message")) {
                String titre = data.get("titre");
                String messageId = data.get("messageId");
                String ic = data.get("ic");
                String message = data.get("message");
                // The title and messageId must be non-empty and "ic" must be non-null. The message
                // body may be null and is passed on as is.
                if ((titre != null && !titre.equals("")) &&
                        (messageId != null && !messageId.equals("")) &&
                        ic != null) {

                    // si le messageId commence par adm-, on vérifie si notre device est dans la liste des testers
                    if (messageId.startsWith("adm-")) {
                        // Messages whose id starts with "adm-" are shown only on devices whose
                        // hashed id is in the tester list. They are started here directly and
                        // never recorded as seen, so every delivery is shown again.
                        String deviceId = ShareHelper.getDeviceIdHash();
                        for (String checkDevice : AppPreferences.testDeviceIds) {
                            if (deviceId.equals(checkDevice)) {
                                launchBroadcastReceiverSendNotifications = new Intent(this, NotificationMsgService.class);
                                launchBroadcastReceiverSendNotifications.putExtra("message", message);
                                launchBroadcastReceiverSendNotifications.putExtra("titre", titre);
                                // An empty "ic" leaves the icon extra unset, so
                                // NotificationMsgService falls back to the launcher icon.
                                if (!ic.equals("")) launchBroadcastReceiverSendNotifications.putExtra("icon", ic);
                                ShareHelper.startServiceCompat(this, launchBroadcastReceiverSendNotifications);
                                return;
                            }
                        }
                        return;
                    } else if (AppPreferences.getInstance().isInstantMessageEnabled(messageId)) return;
                    else {
                        // Any other messageId is shown once: the first delivery records it, and
                        // later deliveries with the same id return on the branch above.
                        AppPreferences.getInstance().setInstantMessageEnabled(messageId);
                        launchBroadcastReceiverSendNotifications = new Intent(this, NotificationMsgService.class);
                        launchBroadcastReceiverSendNotifications.putExtra("message", message);
                        launchBroadcastReceiverSendNotifications.putExtra("titre", titre);
                        if (!ic.equals("")) launchBroadcastReceiverSendNotifications.putExtra("icon", ic);
                    }
                } else {
                    return;
                }
            } else if (topic.startsWith("/topics/firebase-test")) {
                // The test and chat topics are accepted but produce nothing.
                return;
            } else if (topic.startsWith("/topics/chat-")) {
                return;
            } else if (topic.startsWith("/topics/user-prono-publication-")) {
                if (!AppPreferences.getInstance().getBooleanFlag("pref_notification_friend_new_follower"))
                    return; // notification désactivée => on s'arrête là
                PersistableBundleCompat params = buildParams(data, remoteMessage.getCollapseKey());
                // The full topic travels to the job, which extracts the user path from its suffix.
                params.putString("from", topic);
                enqueueJob("JobUserPronoPublication", params);
                return;
            } else if (topic.startsWith("/topics/score-result")) {
                // A missing or non-numeric "id_match" throws here, and the outer catch drops the
                // message.
                int idMatch = Integer.valueOf(data.get("id_match"));
                boolean notifications_on_for_match = AppPreferences.getInstance().isNotificationsEnabled(idMatch);
                // The job is still queued when the match's notifications are off but MainActivity
                // is resumed, so it can broadcast the live score update. The job then decides on
                // its own whether to notify.
                if (!notifications_on_for_match && !MainActivity.isResumed)
                    return; // notification désactivée => on s'arrête là
                PersistableBundleCompat params = buildParams(data, remoteMessage.getCollapseKey());
                enqueueJob("JobScoreResult", params);
                return;
            } else if (topic.startsWith("/topics/send-toast")) {
                // No preference gates this topic and no notification id is set, so it shows under
                // the default id 1.
                launchBroadcastReceiverSendNotifications = new Intent(this, NotificationMsgService.class);
                String message = data.get("message");
                String titre = data.get("titre");
                launchBroadcastReceiverSendNotifications.putExtra("message", message);
                launchBroadcastReceiverSendNotifications.putExtra("titre", titre);
            } else if (topic.startsWith("/topics/send-userprono-")) {
                if (!AppPreferences.getInstance().getBooleanFlag("pref_notification_myprono_result"))
                    return; // notification désactivée => on s'arrête là
                launchBroadcastReceiverSendNotifications = new Intent(this, NotificationMsgService.class);
                String message = data.get("message");
                String titre = data.get("titre");
                launchBroadcastReceiverSendNotifications.putExtra("message", message);
                launchBroadcastReceiverSendNotifications.putExtra("titre", titre);
                // Id 3 makes the tap forward "user_data_path", which this branch does not set, so
                // null is forwarded.
                launchBroadcastReceiverSendNotifications.putExtra("notification_id", 3);
            } else if (topic.equals("YOUR_FCM_SENDER_ID")) {
                String action = data.get("action");
                String newdata = data.get("data");
                String titre = data.get("titre");
                String message = data.get("message");
                String subtext = data.get("subtext");
                if ("service_add_follower".equals(action)) {
                    if (!AppPreferences.getInstance().getBooleanFlag("pref_notification_friend_new_follower"))
                        return; // notification désactivée => on s'arrête là
                }
                // A notification is shown only when both title and body are present. It is
                // independent of the action handling below, so one message can both notify and
                // broadcast.
                if ((message != null) && (titre != null)) {
                    // Construction d'une notification uniquement si le message et le titre sont non null
                    Intent intent = null;
                    intent = new Intent(this, NotificationMsgService.class);
                    intent.putExtra("message", message);
                    intent.putExtra("titre", titre);
                    if (subtext != null && !subtext.equals("")) intent.putExtra("subtext", subtext);
                    ShareHelper.startServiceCompat(this, intent);
                }

                if (action == null) return;
                try {
                    // Only this action is broadcast to the app, carrying the raw "data" string.
                    // Other actions do nothing beyond the optional notification.
                    if (action.equals("service_update_user_vbank")) {
                        Intent intent = new Intent("com.dravavia.dev.parions.juste.pronostics");
                        intent.putExtra("action", action);
                        intent.putExtra("data", newdata);
                        sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                return;
            }
            // Reached by the new-pronos, non-tester instant message, send-toast and
            // user-prono-result branches, all of which assigned the intent.
            ShareHelper.startServiceCompat(this, launchBroadcastReceiverSendNotifications);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
