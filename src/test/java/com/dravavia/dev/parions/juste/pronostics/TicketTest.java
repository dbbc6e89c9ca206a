package com.dravavia.dev.parions.juste.pronostics;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** U8: my tickets; U9: share a bet. */
public class TicketTest extends BetTestBase {
    @Test
    public void explore() {
        startMain();
        logIn("alice");
        selectDrawerRow(activity.getString(R.string.drawer_tickets));
        androidx.fragment.app.Fragment tv = activity.getSupportFragmentManager().findFragmentByTag("fragment_ticker_user");
        System.out.println("tickets " + tv);
        androidx.recyclerview.widget.RecyclerView l = find(tv.getView(), androidx.recyclerview.widget.RecyclerView.class);
        for (String r : rows(l)) System.out.println("  " + r);
        tap(inList(l, R.id.match_row_titre_header_ic_share, null));
        Intent i = shadowOf(activity).getNextStartedActivity();
        System.out.println("share " + i + " " + (i != null ? i.getExtras() : null) + " toast " + ShadowToast.getTextOfLatestToast());
    }
}
