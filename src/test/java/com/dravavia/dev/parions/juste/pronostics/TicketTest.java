/*
 * Robolectric tests of the logged-in user's ticket list and of sharing a match or a bet as an
 * image. Sharing is checked only at the intent level. With no app resolving an image ACTION_SEND,
 * a toast is expected and nothing is started. Once such an app is registered with the package
 * manager, the chooser's wrapped intent must carry the saved image URI and the text.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U8: my tickets; U9: share a match or a bet as an image. */
public class TicketTest extends AppTestBase {
    /**
     * Opens the tickets drawer entry and takes the list from the fragment tagged
     * "fragment_ticker_user"; if that fragment is absent the call fails with a null pointer.
     */
    private RecyclerView tickets() {
        selectDrawerRow(activity.getString(R.string.drawer_tickets));
        return find(activity.getSupportFragmentManager().findFragmentByTag("fragment_ticker_user").getView(), RecyclerView.class);
    }

    /** The ACTION_SEND offered through the chooser, with the saved image and the text. */
    private Intent sharedContent() {
        // getNextStartedActivity consumes the intent it returns, so each share in a test reads its
        // own chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.example.pronostics.fileprovider/share/shareImg.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send;
    }

    @Test
    public void myTicketsListTheBetsWithTheirMatches() {
        startMain();
        login("alice", "alice-pw");
        List<String> rows = rows(tickets());
        // Each bet takes a header row, a stake row, then one row per match: bet 1 has a single
        // match (rows 0–2), bet 2 starts at row 3 and its stake row 4 is not checked.
        assertEquals(String.join("\n", rows), "Partager | Pari n°1", rows.get(0));
        // Pipes are escaped in the regex; the figures hold together as stake 20.00 × odds 2.40 =
        // 48.00.
        assertTrue(rows.get(1), rows.get(1).matches("Mise \\| 20.00 \\| Cote totale \\| 2.40 \\| Gain potentiel \\| 48.00"));
        assertTrue(rows.get(2), rows.get(2).endsWith("| 9 | 1 | Nice | Monaco"));
        assertEquals("Partager | Pari n°2", rows.get(3));
        assertTrue(rows.get(5), rows.get(5).endsWith("| 11 | 1 | Lyon | Marseille"));
        assertTrue(rows.get(6), rows.get(6).endsWith("| 21 | N | Arsenal | Chelsea"));
    }

    @Test
    public void shareAMatchAndABet() {
        startMain();
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        tap(inList(list, R.id.match_detail_ic_share, null));
        // Nothing resolves an image ACTION_SEND yet, so no activity may start and only the toast
        // appears.
        assertNull("no app takes the share", shadowOf(activity).getNextStartedActivity());
        assertEquals("Impossible de partager cette information à partir de votre terminal mobile.", ShadowToast.getTextOfLatestToast());

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "org.example.messages";
        sharer.activityInfo.name = "org.example.messages.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), sharer);
        tap(inList(list, R.id.match_detail_ic_share, null));
        String text = sharedContent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(" - Lyon / Marseille"));

        login("alice", "alice-pw");
        // Sharing from the first ticket's header must put that bet's number into the text.
        tap(inList(tickets(), R.id.match_row_titre_header_ic_share, null));
        text = sharedContent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Pari n°1"));
    }
}
