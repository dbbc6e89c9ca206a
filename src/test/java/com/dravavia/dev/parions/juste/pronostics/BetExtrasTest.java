/*
 * Robolectric tests that drive the started main activity through three extras: the notification
 * bell in an opened match detail, the rewarded bonus behind the bankroll badge, and the rating
 * prompt raised after a list page loads. Each test reads the outcome back through the
 * AppPreferences singleton, the default shared preferences, and Robolectric's latest toast or
 * dialog. The rating test depends on promptAfterLoad, which back-dates the last reminder, switches
 * page and reports whether a new dialog appeared.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppPreferences;
import unnamed.ShareHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U10: a match's notification bell; U20: the rewarded bonus on the bankroll badge; U21: the rating prompt. */
public class BetExtrasTest extends AppTestBase {
    @Test
    public void bellTogglesTheMatchNotifications() {
        startMain();
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        ImageView bell = (ImageView) inList(list, R.id.match_detail_ic_notification, null);
        // The check compares the resource id Robolectric recorded when the drawable was built, so
        // it pins the exact "off" icon and not just that an image is shown.
        assertEquals(R.drawable.ic_notifications_off_bordeaux_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        tap(bell);
        // 1001 is the match id that BetSlipTest also finds in the basket after picking Lyon.
        assertTrue(AppPreferences.getInstance().isNotificationsEnabled(1001));
        assertEquals(R.drawable.ic_notifications_green_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // A second tap must clear the preference again, so the bell is a toggle and not a one-way
        // opt-in.
        tap(bell);
        assertFalse(AppPreferences.getInstance().isNotificationsEnabled(1001));
    }

    @Test
    public void rewardedBonusOnTheBankrollBadge() {
        startMain();
        login("bob", "bob-pw");
        TextView bankroll = activity.findViewById(R.id.item_bankroll);
        // Expected values go through ShareHelper.formatDecimal so the check follows the app's
        // number format; bob starts with 980.
        assertEquals(ShareHelper.formatDecimal(980.0), bankroll.getText().toString());
        // A short tap only explains, by toast, that a long press is needed.
        tap(activity.findViewById(R.id.item_layout_bankroll));
        assertEquals(activity.getString(R.string.rewarded_appuie_long_explications), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.item_layout_bankroll).performLongClick();
        settle();
        // The credited amount is not fixed, so the regex captures it and the next check adds it to
        // 980: a credit of 20 must make the badge read formatDecimal(1000.0).
        Matcher credited = Pattern.compile("(\\d+) € ont été crédités sur votre bankroll.").matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), credited.matches());
        assertEquals("the server's push shows the new bankroll", ShareHelper.formatDecimal(980.0 + Integer.parseInt(credited.group(1))), bankroll.getText().toString());

        // With the rewarded-video count forced to 6, the next long press must give a waiting
        // message instead of a credit; the pattern accepts 1 or 2 hours with optional minutes so
        // the check does not depend on the clock.
        AppPreferences.getInstance().setRewardedVideoCount(6);
        activity.findViewById(R.id.item_layout_bankroll).performLongClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Prochaine vidéo disponible dans [12] heures(, \\d+ minutes)?\\."));
    }

    /** Two days after the last reminder, a list load asks for a rating; each button stores its choice. */
    private AlertDialog promptAfterLoad(int page) {
        // Three days back is past the two-day interval; commit() writes synchronously, so the next
        // list load already sees the date.
        prefs().edit().putLong("PREF_RATE_LASTDAY", System.currentTimeMillis() - 3 * 24 * 3600000L).commit();
        // The activity's previous rating dialog is cleared so each call starts without one.
        activity.ratingDialog = null;
        // Comparing the latest dialog before and after the page switch is how the helper tells a
        // fresh prompt from none, returning null for none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The test alternates pages 1 and 0, so each call moves to another page and its list load
        // is what raises the prompt.
        activity.getMainFragment().getViewPager().setCurrentItem(page);
        settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        return prompt == before ? null : prompt;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void ratingPromptAfterAListLoad() {
        startMain();
        // No reminder date is stored at first launch, so the prompt is not yet due.
        assertNull("not due at the first launch", ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog prompt = promptAfterLoad(1);
        assertEquals("Si l'appli vous plaît, prenez un instant pour la noter.\nMerci !", shadowOf(prompt).getMessage().toString());
        // Neutral is the "later" choice: it sets PREF_RATE_LATER and the reminder stops being due.
        tap(prompt.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(prefs().getBoolean("PREF_RATE_LATER", false));
        assertFalse(AppPreferences.getInstance().isRateReminderDue());

        // Positive stores the rated flag and starts a market intent for the app's own package id.
        tap(promptAfterLoad(0).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppPreferences.getInstance().isAlreadyRated());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dravavia.dev.parions.juste.pronostics", store.getDataString());
        assertNull("no prompt once rated", promptAfterLoad(1));

        // Removing the rated flag lets the prompt come back, so the negative "never" choice can be
        // checked the same way.
        prefs().edit().remove("PREF_ALREADY_RATE_THIS_APP").commit();
        tap(promptAfterLoad(0).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(AppPreferences.getInstance().isNeverRate());
        assertNull("no prompt after never", promptAfterLoad(1));
    }
}
