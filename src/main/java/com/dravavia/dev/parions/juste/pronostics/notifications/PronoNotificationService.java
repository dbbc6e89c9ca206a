/*
 * Picks upcoming pronostics that are more than one clock hour away and not yet recorded as
 * notified, and posts one notification listing them. onHandleIntent fetches the advice list
 * synchronously and filters it, then showPronoNotification builds the notification. Tapping it
 * opens MainActivity with the match ids. Dismissing it broadcasts those ids to
 * ServiceBroadcastReceiver, which records them as notified. Nothing is recorded when the
 * notification is shown, so the same matches stay eligible on later runs until it is dismissed.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.Pronostic;

/*Pour des prono qu'on va avoir*/
@Deprecated
public class PronoNotificationService extends IntentService {


    public PronoNotificationService() {
        super("NotificationPronoService");
    }

    private void showPronoNotification(List<Pronostic> list_pronos) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_ballon);
        builder.setColor(getResources().getColor(R.color.Pelouse));
        StringBuilder titre_notification = new StringBuilder();
        // One match gives the singular title; n matches give, for example, "3 nouveaux pronos
        // disponibles".
        if (list_pronos.size() == 1) {
            titre_notification.append("Nouveau prono disponible");
        } else {
            titre_notification.append(list_pronos.size()).append(" nouveaux pronos disponibles");
        }
        builder.setContentTitle(titre_notification);
        builder.setSmallIcon(R.drawable.ic_notification_multiple);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_ballon_notification));
        builder.setAutoCancel(true);


        List<String> notif_message = new ArrayList<>();
        for (Pronostic mPronostic : list_pronos) {
            // Html.fromHtml turns markup or entities in team names into plain text before the
            // names are joined with ", ".
            notif_message.add(Html.fromHtml(mPronostic.team1 + " / " + mPronostic.team2).toString());
        }

        builder.setContentText(TextUtils.join(", ", notif_message));

        // Key for the notification group.
        builder.setGroup("group_key_notifications");
        builder.setGroupSummary(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("menuFragment", "notificationViewer");
        // The match ids go to MainActivity as the int array extra "mutiples_match", in list order.
        int[] mutiples_match_notifying = new int[list_pronos.size()];
        for (int i = 0; i < list_pronos.size(); i++) {
            mutiples_match_notifying[i] = list_pronos.get(i).id;
        }
        resultIntent.putExtra("mutiples_match", mutiples_match_notifying);
        resultIntent.setAction("unique_name");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras of the earlier one. The same holds for the delete
        // intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        builder.setDeleteIntent(createCancelIntent(mutiples_match_notifying));


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // Posted under id 1, the same id NotificationMsgService uses by default, so the two
            // replace each other.
            notificationManager.notify(1, builder.build());
        } catch (Exception e) {
            String error = "error=" + e.toString();
        }
    }

    protected PendingIntent createCancelIntent(int[] id_matchs_to_cancel) {

        Intent intent = new Intent(this, ServiceBroadcastReceiver.class);
        intent.putExtra("action", "action_cancel_matchs");
        intent.putExtra("id_matchs_to_cancel", id_matchs_to_cancel);
        // on retourne un pending intent
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SparseArray<Pronostic> list_matchs = AnalyticsManager.getInstance().pronosLoader.fetchConseils().conseils;
            Date datenow = new Date();

            List<Pronostic> list_pronos_iminents = new ArrayList<>();
            for (int i = 0; i < list_matchs.size(); i++) {
                Pronostic current_prono = list_matchs.valueAt(i);
                // Empty slots in the sparse array are skipped.
                if (current_prono == null) continue;
                // Both times are truncated to whole hours since the epoch, so the gap counts hour
                // boundaries, not elapsed time. At 18:59 UTC, a match at 20:01 gives 20 − 18 = 2
                // and passes, while a match at 19:55 gives 1 and is skipped.
                Long init_time = current_prono.getDate().getTime() / 3600000;
                Long now_time = datenow.getTime() / 3600000;
                Long nb_heures_avant_event = init_time - now_time;

                if (nb_heures_avant_event > 1
                        && !AppPreferences.getInstance().isMatchNotified(current_prono.id)) {

                    if (current_prono.getDate().after(new Date())) {
                        list_pronos_iminents.add(current_prono);
                    }

                }
            }
            try {
                if (list_pronos_iminents.size() > 0) {
                    showPronoNotification(list_pronos_iminents);
                }
            } catch (Exception e) {

                String error = "Impossible d'afficher la notification : " + e.toString();
            }

        } catch (Exception e) {
            // Any failure, including in the fetch, is logged and nothing is shown.
            e.printStackTrace();
        }
    }


}
