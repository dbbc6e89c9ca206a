/*
 * Handles a publication topic queued by the messaging service. It takes the user path from the
 * topic suffix and fetches that user's profile synchronously. It then asks NotificationMsgService
 * for a notification titled with the pseudo and showing the avatar.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.Intent;

import com.evernote.android.job.Job;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import unnamed.ShareHelper;
import unnamed.UserInfo;

public class UserPronoPublicationJob extends Job {

    private PersistableBundleCompat params;

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        this.params = params.getExtras();
        sendUserPronoNotification();
        return Job.Result.SUCCESS;
    }

    public String getParam(String name) {
        return params.getString(name, "");
    }

    public void sendUserPronoNotification() {
        Intent alarmIntent = new Intent(getContext(), NotificationMsgService.class);
        // For example, "/topics/user-prono-publication-abc" yields "abc" as group 1. A "from"
        // value without the prefix shows nothing.
        Pattern p = Pattern.compile("/topics/user-prono-publication-(.*)");
        Matcher m = p.matcher(getParam("from"));
        if (m.find()) {
            String md5Path = m.group(1);
            UserInfo userInfo = AnalyticsManager.getInstance().pronosLoader.fetchProfil(md5Path, true).profil.info;
            alarmIntent.putExtra("titre", "Nouveau prono de " + userInfo.pseudo);
            alarmIntent.putExtra("icon", userInfo.avatarUrl);
            // A missing "id_pari_user" is formatted as "null". The subtext is added only when
            // "cote_totale" exists.
            alarmIntent.putExtra("message", String.format("Pari n°%s", params.getString("id_pari_user", null)));
            if (params.getString("cote_totale", null) != null)
                alarmIntent.putExtra("subtext", String.format("Cote : %s", params.getString("cote_totale", null)));

            alarmIntent.putExtra("user_data_path", md5Path);
            // Id 3 makes the tap forward "user_data_path" to MainActivity.
            alarmIntent.putExtra("notification_id", 3);
            if (AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate")) {
                alarmIntent.putExtra("vibrate_mode", NotificationMsgService.vibrateOn);
            }
            ShareHelper.startServiceCompat(getContext(), alarmIntent);
        } else {
            String m1 = "md5Path non reconnu dans " + getParam("from");
        }
    }

}
