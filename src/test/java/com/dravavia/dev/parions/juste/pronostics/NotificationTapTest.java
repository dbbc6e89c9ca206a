package com.dravavia.dev.parions.juste.pronostics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavia.dev.parions.juste.pronostics.fragments.UserPronosDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dravavia.dev.parions.juste.pronostics.PushTest.push;
import static com.dravavia.dev.parions.juste.pronostics.PushTest.runJobs;
import static com.dravavia.dev.parions.juste.pronostics.PushTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P10: a tap on a notification opens the app on what it tells of. */
public class NotificationTapTest extends AppTestBase {

    /** The user's tap: the system pauses the running MainActivity, hands it the notification's intent, resumes it. */
    private void tapNotification(int id) {
        controller.pause().newIntent(tapIntent(id)).resume();
        settle();
    }

    /** The user's tap after leaving the app with the back key: the system starts a new MainActivity with the notification's intent. */
    private void tapNotificationToStart(int id) {
        Intent intent = tapIntent(id);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    private Intent tapIntent(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = shadowOf(manager).getNotification(id).contentIntent;
        return shadowOf(intent).getSavedIntent();
    }

    /** The matches list on its section, with the rows on screen (the list as laid out in the window). */
    private String listOnScreen() {
        assertEquals(activity.getString(R.string.titre_section_bookmaker), ((TextView) activity.findViewById(R.id.app_toolbar_title)).getText().toString());
        RecyclerView shown = find(activity.getMainFragment().getView(), RecyclerView.class);
        String onScreen = "";
        for (int i = 0; i < shown.getChildCount(); i++) {
            onScreen += texts(shown.getChildAt(i)) + "\n";
        }
        return onScreen;
    }

    private void notifyLiverpoolScoreAndBobsProno() throws Exception {
        openMatchRow("Liverpool").findViewById(R.id.match_detail_ic_notification).performClick();
        selectDrawerRow(activity.getString(R.string.drawer_legende));
        push("/topics/score-result", "k2", "id_match", "1006", "status", "fin", "score_fin", "0-3");
        push("/topics/user-prono-publication-bob", "c2", "id_pari_user", "7");
        runJobs();
        runServices();
    }

    private String playersPage() {
        DialogFragment page = dialog(UserPronosDialogFragment.class);
        return page == null ? null : texts(page.getDialog().getWindow().getDecorView());
    }

    /** A score notification opens the matches list on its match, from another section; a later notification leaves its tap as it was. */
    @Test
    public void scoreNotificationOpensTheListOnItsMatch() throws Exception {
        startMain();
        notifyLiverpoolScoreAndBobsProno();
        tapNotification(4);
        // the tapped match (the last one) scrolled into view
        assertTrue(listOnScreen(), listOnScreen().contains("Liverpool | Everton"));
        assertNull(playersPage());
    }

    /** A followed player's prono notification opens that player's page. */
    @Test
    public void friendPronoNotificationOpensThePlayersPage() throws Exception {
        startMain();
        push("/topics/user-prono-publication-bob", "c2", "id_pari_user", "7");
        runJobs();
        runServices();
        tapNotification(3);
        assertTrue(playersPage(), playersPage().startsWith("Page de bob | vBank : 980.00"));
    }

    /** The same taps when they start the app: the list on the match, then the player's page over the main screen, each once. */
    @Test
    public void aTapThatStartsTheAppOpensWhatItTellsOf() throws Exception {
        startMain();
        notifyLiverpoolScoreAndBobsProno();
        tapNotificationToStart(4);
        assertTrue(listOnScreen(), listOnScreen().contains("Liverpool | Everton"));
        tapNotificationToStart(3);
        assertTrue(listOnScreen(), listOnScreen().contains("Lyon"));
        assertTrue(playersPage(), playersPage().startsWith("Page de bob | vBank : 980.00"));
        dialog(UserPronosDialogFragment.class).dismiss();
        controller.pause().resume();
        settle();
        assertNull(playersPage());
    }
}
