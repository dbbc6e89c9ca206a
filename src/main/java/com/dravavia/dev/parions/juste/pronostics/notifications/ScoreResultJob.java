package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evernote.android.job.Job;
import com.dravavia.dev.parions.juste.pronostics.MainActivity;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.JobParams;
import unnamed.MatchData;
import unnamed.PronosticFormatter;
import unnamed.ShareHelper;

/**
 * Broadcasts the new score to an open app, then notifies at most once per collapse key.
 */
public class ScoreResultJob extends Job {

    private JobParams params;

    @Override
    protected Job.Result onRunJob(Job.Params param) {
        params = param.a();
        sendScoreNotification();
        return Job.Result.SUCCESS;
    }

    public String getParam(String name) {
        return params.getString(name, "");
    }

    public void sendScoreNotification() {
        int id_match = 0;
        try {
            // An unparsable id gives 0, so the settings for match 0 are checked.
            id_match = Integer.valueOf(getParam("id_match"));
        } catch (Exception e) {
            e.printStackTrace();
            id_match = 0;
        }
        boolean notification = AppPreferences.getInstance().isNotificationsEnabled(id_match);
        MatchData match = new MatchData();
        match.idMatch = id_match;
        match.dateUtc = ShareHelper.parseDate(getParam("date_utc"));
        match.scoreMiTemps = getParam("score_mitemps");
        if (getParam("score_fin") != null && !getParam("score_fin").equals(""))
            match.scoreFin = getParam("score_fin");
        match.scoreTab = getParam("score_tab");
        match.scorePrlg = getParam("score_prlg");
        match.status = getParam("status");
        // The live update goes out whenever the activity is resumed, whatever the notification
        // preference.
        if (MainActivity.isResumed) {
            int timestamplastupdate_bookmaker = 0;
            int timestamplastupdate_pronos = 0;
            try {
                // If the first parse fails the second is skipped, so both values can stay 0.
                timestamplastupdate_bookmaker = Integer.valueOf(getParam("timestamplastupdate_bookmaker"));
                timestamplastupdate_pronos = Integer.valueOf(getParam("timestamplastupdate_pronos"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent2 = new Intent("com.dravavia.dev.parions.juste.pronostics");
            intent2.putExtra("action", "service_update_change_score_or_prono");
            intent2.putExtra("data", match);
            intent2.putExtra("timestamplastupdate_bookmaker", timestamplastupdate_bookmaker);
            intent2.putExtra("timestamplastupdate_pronos", timestamplastupdate_pronos);
            b().sendBroadcast(intent2);
        }

        if (notification) {
            // The key is marked sent only when a notification actually starts. A status-7 match
            // does not use it up.
            if (!AppPreferences.getInstance().isNotified(getParam("collapseKey"))) {
                Intent alarmIntent = new Intent(b(), NotificationMsgService.class);
                MatchData updatedMatch = AnalyticsManager.getInstance().xmlLoader.fetchMatch(match.idMatch).data;
                MatchData.statusCode(match.status);
                // si match se termine
                if (updatedMatch.status.equals("fin")) {
                    match.status = updatedMatch.status;
                    match.scoreFin = updatedMatch.scoreFin;
                    match.scoreMiTemps = updatedMatch.scoreMiTemps;
                    match.scorePrlg = updatedMatch.scorePrlg;
                    match.scoreTab = updatedMatch.scoreTab;
                }
                int status = MatchData.statusCode(match.status);
                // cas 1 (statut 7) : ne peut pas commencer, rien à notifier
                if (status != 7) {
                    // cas 2 : a fini après prolongations
                    String score;
                    if (status == 10) score = match.scorePrlg;
                        // cas 3 : a fini aux tirs au but
                    else if (status == 6) score = match.scoreTab;
                    else
                        // cas 4 : a fini dans les temps règlementaires
                        score = match.scoreFin;

                    alarmIntent.putExtra("titre", String.format("%s - %s (%s)", updatedMatch.team1, updatedMatch.team2, score));
                    alarmIntent.putExtra("message", Html.fromHtml(PronosticFormatter.statusHtml(match)).toString());
                    alarmIntent.putExtra("icon", updatedMatch.logo.toString());
                    if (AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate")) {
                        alarmIntent.putExtra("vibrate_mode", NotificationMsgService.vibrateOn);
                    }
                    alarmIntent.putExtra("id_match", match.idMatch);
                    // From O on, every score notification uses id 4, and so channel
                    // "notification_channel_4", each replacing the last. Before O the id is
                    // idMatch + 4, e.g. match 120 gives 124, so each match keeps its own
                    // notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        alarmIntent.putExtra("notification_id", 4);
                    } else {
                        alarmIntent.putExtra("notification_id", match.idMatch + 4);
                    }

                    AppPreferences.getInstance().markNotificationSent(getParam("collapseKey"));
                    ShareHelper.startServiceCompat(b(), alarmIntent);

                }

            }
        }
    }
}
