package com.dravavia.dev.parions.juste.pronostics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dravavia.dev.parions.juste.pronostics.notifications.NotificationMsgService;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

import unnamed.AppPreferences;
import unnamed.ShareHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1-P8: a push from Firebase through the app's own handling to the notification it shows or the screen it changes. */
public class PushTest extends AppTestBase {

    /** The JobManager's part: runs each job the app scheduled, as its platform service does. */
    static void runJobs() {
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            JobProxy.Common common = new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            common.markStarting(pending);
            common.executeJobRequest(pending, null);
        }
    }

    /** The system's part: runs each service the app started; NotificationMsgService's work on its worker thread. */
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            NotificationMsgService service = Robolectric.buildService(NotificationMsgService.class, intent).create().get();
            Method handle = NotificationMsgService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Intent started = intent;
            Exception[] failure = new Exception[1];
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, started);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            worker.start();
            worker.join();
            if (failure[0] != null) {
                throw failure[0];
            }
        }
    }

    /** The notification shown under this id, as "title / text", or null. */
    static String notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The setting of this key in the app's settings screen. */
    static void setting(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
    }

    /** P1: each batch of new pronos is announced once per match; nothing when the setting is off. */
    @Test
    public void newPronosAreAnnouncedOnce() throws Exception {
        String pronos = "[{\"id\":1001,\"e1e2\":\"Lyon - Marseille\"},{\"id\":1003,\"e1e2\":\"Arsenal - Chelsea\"}]";
        push("/topics/check-v2-pronos", null, "pronos", pronos);
        runServices();
        assertEquals("2 nouveaux pronos disponibles / Lyon - Marseille, Arsenal - Chelsea", notification(2));
        push("/topics/check-v2-pronos", null, "pronos", "[{\"id\":1001,\"e1e2\":\"Lyon - Marseille\"},{\"id\":1005,\"e1e2\":\"Lille - Porto\"}]");
        runServices();
        assertEquals("Nouveau prono disponible / Lille - Porto", notification(2));
        push("/topics/check-v2-pronos", null, "pronos", pronos);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        setting("pref_notification_nouveau_app_prono", false);
        push("/topics/check-v2-pronos", null, "pronos", "[{\"id\":1002,\"e1e2\":\"Paris - Lens\"}]");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** P2: a conf push stores the server's conf options as the start does. */
    @Test
    public void confPushStoresTheConfOptions() {
        push("/topics/check-conf", null);
        assertEquals(5, AppPreferences.getInstance().getInterstitialFreq());
        assertEquals(Arrays.asList("https://tips.example/app/pages/tips1.html", "https://tips.example/app/pages/tips2.html"), AppPreferences.getInstance().getSources());
    }

    /** P3: an instant message shows once per messageId; an adm- message only on a tester's device; none without a title. */
    @Test
    public void instantMessageShowsOncePerId() throws Exception {
        push("/topics/instant-message", null, "titre", "Info", "messageId", "m1", "ic", "", "message", "Serveur en maintenance ce soir");
        runServices();
        assertEquals("Info / Serveur en maintenance ce soir", notification(1));
        push("/topics/instant-message", null, "titre", "Info", "messageId", "m1", "ic", "", "message", "again");
        push("/topics/instant-message", null, "titre", "Test", "messageId", "adm-1", "ic", "", "message", "testers only");
        push("/topics/instant-message", null, "titre", "", "messageId", "m2", "ic", "", "message", "no title");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** P4: while the list is on screen a score push changes the row; with the match's bell on, one notification per collapse key. */
    @Test
    public void scoreResultUpdatesTheRowAndNotifiesOnce() throws Exception {
        startMain();
        assertTrue(String.join("\n", rowsOfPage(0)), rowsOfPage(0).stream().anyMatch(r -> r.endsWith(" | - | TV | Nantes | Rennes")));
        openMatchRow("Nantes").findViewById(R.id.match_detail_ic_notification).performClick();
        push("/topics/score-result", "k1", "id_match", "1007", "status", "fin", "score_mitemps", "1-0", "score_fin", "2-1", "timestamplastupdate_bookmaker", "5", "timestamplastupdate_pronos", "6");
        runJobs();
        settle();
        String rows = String.join("\n", rowsOfPage(0));
        assertTrue(rows, rows.contains(" | 2-1 | TV | Nantes | Rennes\nLigue 1 - Journée 18 | Terminé | "));
        // the feed's time stamp sent with the score is kept, so the next list load sees the score as known
        assertEquals(Integer.valueOf(5), AppPreferences.getInstance().getLastTimestamp(3));
        runServices();
        assertEquals("Nantes - Rennes (2-1) / Terminé", notification(4));
        push("/topics/score-result", "k1", "id_match", "1007", "status", "fin", "score_fin", "2-1");
        runJobs();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** P5: a followed player's new prono: the job reads the player's profile and announces it. */
    @Test
    public void friendPublicationAnnouncesThePlayersProno() throws Exception {
        push("/topics/user-prono-publication-alice", "c1", "id_pari_user", "12", "cote_totale", "3,40");
        runJobs();
        runServices();
        assertEquals("Nouveau prono de alice / Pari n°12", notification(3));
    }

    /** P6, P7: a toast push and a prono result push show their title and message; the result only with its setting on. */
    @Test
    public void toastAndPronoResultShowTheirMessage() throws Exception {
        push("/topics/send-toast", null, "titre", "Bonne nouvelle", "message", "Nouvelle saison");
        runServices();
        assertEquals("Bonne nouvelle / Nouvelle saison", notification(1));
        push("/topics/send-userprono-alice", null, "titre", "Pari gagné", "message", "+24,00");
        runServices();
        assertEquals("Pari gagné / +24,00", notification(3));
        setting("pref_notification_myprono_result", false);
        push("/topics/send-userprono-alice", null, "titre", "Pari perdu", "message", "-10,00");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    /** P8: the sender's own messages: a new bankroll shows on screen; a new follower's notice only with its setting on. */
    @Test
    public void senderMessagesUpdateTheBankroll() throws Exception {
        startMain();
        login("alice", "alice-pw");
        TextView bankroll = activity.findViewById(R.id.item_bankroll);
        assertEquals(ShareHelper.formatDecimal(1240.5), bankroll.getText().toString());
        push("YOUR_FCM_SENDER_ID", null, "action", "service_update_user_vbank", "data", "1500.5");
        settle();
        assertEquals(ShareHelper.formatDecimal(1500.5), bankroll.getText().toString());
        push("YOUR_FCM_SENDER_ID", null, "action", "service_add_follower", "titre", "Nouvel abonné", "message", "bob vous suit");
        runServices();
        assertEquals("Nouvel abonné / bob vous suit", notification(1));
        setting("pref_notification_friend_new_follower", false);
        push("YOUR_FCM_SENDER_ID", null, "action", "service_add_follower", "titre", "Nouvel abonné", "message", "carol vous suit");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
