/*
 * Handles a score update queued by the messaging service, with the message's data and collapse key
 * as extras. It rebuilds a MatchData from those strings and broadcasts it to the app when
 * MainActivity is resumed. If notifications are on for the match and the collapse key has not
 * produced one yet, it refreshes the match from the loader and asks NotificationMsgService to show
 * the score.
 */
package com.dravavia.dev.parions.juste.pronostics.notifications;

import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evernote.android.job.Job;
import com.dravavia.dev.parions.juste.pronostics.MainActivity;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import unnamed.MatchData;
import unnamed.PronosticFormatter;
import unnamed.ShareHelper;

public class ScoreResultJob extends Job {

    private PersistableBundleCompat params;

    @Override
    protected Job.Result onRunJob(Job.Params param) {
        params = param.getExtras();
        sendScoreNotification();
        return Job.Result.SUCCESS;
    }

    /**
     * A missing key reads as "", never as null, so callers test for empty strings.
     */
    public String getParam(String name) {
        return params.getString(name, "");
    }

    public void sendScoreNotification() {
        int id_match = 0;
        try {
            // An empty or non-numeric id falls back to 0.
            id_match = Integer.valueOf(getParam("id_match"));
        } catch (Exception e) {
            e.printStackTrace();
            id_match = 0;
        }
        boolean notification = AppPreferences.getInstance().isNotificationsEnabled(id_match);
        MatchData match = new MatchData();
        match.id = id_match;
        match.date = ShareHelper.parseDate(getParam("date_utc"));
        match.halfTimeScore = getParam("score_mitemps");
        // An empty "score_fin" leaves scoreText at its default.
        if (getParam("score_fin") != null && !getParam("score_fin").equals(""))
            match.scoreText = getParam("score_fin");
        match.penaltyScore = getParam("score_tab");
        match.extraTimeScore = getParam("score_prlg");
        match.status = getParam("status");
        // The live-update broadcast does not depend on the notification setting. A timestamp that
        // fails to parse stays 0; if only the second fails, the first keeps its parsed value.
        if (MainActivity.isResumed) {
            int timestamplastupdate_bookmaker = 0;
            int timestamplastupdate_pronos = 0;
            try {
                timestamplastupdate_bookmaker = Integer.valueOf(getParam("timestamplastupdate_bookmaker"));
                timestamplastupdate_pronos = Integer.valueOf(getParam("timestamplastupdate_pronos"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent2 = new Intent("com.dravavia.dev.parions.juste.pronostics");
            intent2.putExtra("action", "service_update_change_score_or_prono");
            intent2.putExtra("data", match);
            intent2.putExtra("timestamplastupdateBookmaker", timestamplastupdate_bookmaker);
            intent2.putExtra("timestamplastupdatePronos", timestamplastupdate_pronos);
            getContext().sendBroadcast(intent2);
        }

        if (notification) {
            // Each collapse key produces at most one notification: a job carrying an
            // already-recorded key shows nothing.
            if (!AppPreferences.getInstance().isNotificationSent(getParam("collapseKey"))) {
                Intent alarmIntent = new Intent(getContext(), NotificationMsgService.class);
                // Fetched synchronously. When the fetched match is finished ("fin"), its status
                // and all four scores replace those from the message.
                MatchData updatedMatch = AnalyticsManager.getInstance().pronosLoader.fetchMatch(match.id).match;
                MatchData.statusCode(match.status);
                // si match se termine
                if (updatedMatch.status.equals("fin")) {
                    match.status = updatedMatch.status;
                    match.scoreText = updatedMatch.scoreText;
                    match.halfTimeScore = updatedMatch.halfTimeScore;
                    match.extraTimeScore = updatedMatch.extraTimeScore;
                    match.penaltyScore = updatedMatch.penaltyScore;
                }
                int status = MatchData.statusCode(match.status);
                // cas 1 (statut 7) : ne peut pas commencer, rien à notifier
                if (status != 7) {
                    // cas 2 : a fini après prolongations
                    String score;
                    // Example: with status 6 and "score_tab" of "4-3", the title reads "Team1 -
                    // Team2 (4-3)" using the fetched team names.
                    if (status == 10) score = match.extraTimeScore;
                        // cas 3 : a fini aux tirs au but
                    else if (status == 6) score = match.penaltyScore;
                    else
                        // cas 4 : a fini dans les temps règlementaires
                        score = match.scoreText;

                    alarmIntent.putExtra("titre", String.format("%s - %s (%s)", updatedMatch.team1, updatedMatch.team2, score));
                    alarmIntent.putExtra("message", Html.fromHtml(PronosticFormatter.statusHtml(match)).toString());
                    // The flags value becomes the icon, and NotificationMsgService treats a value
                    // without "http" as a flag name.
                    alarmIntent.putExtra("icon", updatedMatch.flags.toString());
                    if (AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate")) {
                        alarmIntent.putExtra("vibrate_mode", NotificationMsgService.vibrateOn);
                    }
                    alarmIntent.putExtra("id_match", match.id);
                    // From Android O on, all score notifications share id 4, so each replaces the
                    // previous one. Earlier versions use match.id + 4, one per match (match 120
                    // gives 124), though the tap forwards "id_match" only for ids 1, 2 and 4.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        alarmIntent.putExtra("notification_id", 4);
                    } else {
                        alarmIntent.putExtra("notification_id", match.id + 4);
                    }

                    // The key is recorded before the service starts, so a notification that fails
                    // to show still counts as sent.
                    AppPreferences.getInstance().markNotificationSent(getParam("collapseKey"));
                    ShareHelper.startServiceCompat(getContext(), alarmIntent);

                }

            }
        }
    }
}
