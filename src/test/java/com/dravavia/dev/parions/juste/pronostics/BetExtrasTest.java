package com.dravavia.dev.parions.juste.pronostics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;

/** U10 bell, U20 rewarded bonus, U21 rating prompt. */
public class BetExtrasTest extends BetTestBase {
    @Test
    public void explore() {
        startMain();
        tapMatch(list(), "Lyon");
        android.widget.ImageView bell = (android.widget.ImageView) inList(list(), R.id.match_detail_ic_notification, null);
        System.out.println("notif " + AppPreferences.getInstance().isNotificationsEnabled(1001));
        tap(bell);
        System.out.println("notif " + AppPreferences.getInstance().isNotificationsEnabled(1001));
        logIn("bob");
        TextView bank = activity.findViewById(R.id.item_bankroll);
        System.out.println("bank " + bank.getText());
        activity.findViewById(R.id.item_layout_bankroll).performLongClick();
        settle();
        System.out.println("bank " + bank.getText() + " toast " + ShadowToast.getTextOfLatestToast());
        AppPreferences.getInstance().setRewardedVideoCount(6);
        activity.findViewById(R.id.item_layout_bankroll).performLongClick();
        settle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        activity.getSharedPreferences("x", 0);
        System.out.println("rating " + ShadowAlertDialog.getLatestAlertDialog());
    }
}
