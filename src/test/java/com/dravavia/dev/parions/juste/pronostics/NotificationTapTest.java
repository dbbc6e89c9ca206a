package com.dravavia.dev.parions.juste.pronostics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavia.dev.parions.juste.pronostics.fragments.UserPronosDialogFragment;

import org.junit.Test;

import static com.dravavia.dev.parions.juste.pronostics.PushTest.push;
import static com.dravavia.dev.parions.juste.pronostics.PushTest.runJobs;
import static com.dravavia.dev.parions.juste.pronostics.PushTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P10: a tap on a notification opens the app on what it tells of. */
public class NotificationTapTest extends AppTestBase {

    /** The user's tap: the system pauses the running MainActivity, hands it the notification's intent, resumes it. */
    private void tapNotification(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = shadowOf(manager).getNotification(id).contentIntent;
        controller.pause().newIntent(shadowOf(intent).getSavedIntent()).resume();
        settle();
    }

    /** A score notification opens the matches list on its match, from another section. */
    @Test
    public void scoreNotificationOpensTheListOnItsMatch() throws Exception {
        startMain();
        openMatchRow("Liverpool").findViewById(R.id.match_detail_ic_notification).performClick();
        selectDrawerRow(activity.getString(R.string.drawer_legende));
        push("/topics/score-result", "k2", "id_match", "1006", "status", "fin", "score_fin", "0-3");
        runJobs();
        runServices();
        tapNotification(4);
        assertEquals(activity.getString(R.string.titre_section_bookmaker), ((TextView) activity.findViewById(R.id.app_toolbar_title)).getText().toString());
        // the rows on screen (the list as laid out in the window): the tapped match (the last one) scrolled into view
        RecyclerView shown = find(activity.getMainFragment().getView(), RecyclerView.class);
        String onScreen = "";
        for (int i = 0; i < shown.getChildCount(); i++) {
            onScreen += texts(shown.getChildAt(i)) + "\n";
        }
        assertTrue(onScreen, onScreen.contains("Liverpool | Everton"));
    }

    /** A followed player's prono notification opens that player's page. */
    @Test
    public void friendPronoNotificationOpensThePlayersPage() throws Exception {
        startMain();
        push("/topics/user-prono-publication-bob", "c2", "id_pari_user", "7");
        runJobs();
        runServices();
        tapNotification(3);
        DialogFragment page = dialog(UserPronosDialogFragment.class);
        String shown = texts(page.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("Page de bob | vBank : 980.00"));
    }
}
