/*
 * Robolectric tests for browsing: the matches page, the pronostics page, the two rankings, the
 * competition filter, the sort order of Odds, a rotation, and a feed the app cannot parse.
 * Navigation goes through the toolbar menu helper and the drawer, and each list is checked from
 * its rows' texts. The server is chosen with the pronostics.server system property: the last test
 * points it at a local HttpServer that answers plain text, then back at the shared test server
 * before a pull-to-refresh.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravavia.dev.parions.juste.pronostics.fragments.FilterDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.MatchListFragment;
import com.filippudak.ProgressPieView.ProgressPieView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.AnalyticsManager;
import unnamed.MatchListAdapter;
import unnamed.Odds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** U3 matches, U4 pronostics, the rankings (10, 11), U5 the competition filter, and a feed that cannot be read. */
public class BrowseListsTest extends AppTestBase {
    /**
     * The menu action is run, then the app settles, so the caller reads the list after the load it
     * started.
     */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** U3: day headers, match rows with their pick, and a tapped row's detail with the odds. */
    @Test
    public void matchesListDaysRowsAndOddsDetail() {
        startMain();
        List<String> rows = rowsOfPage(0);
        // The first row is a day header: a word, a day number, a word and a four-digit year.
        assertTrue(String.join("\n", rows), rows.get(0).matches("\\S+ \\d{1,2} \\S+ \\d{4}"));
        assertTrue(String.join("\n", rows), rows.stream().anyMatch(r -> r.endsWith(":00 | 11 | 1 | TV | Lyon | Marseille")));
        String detail = texts(openMatchRow("Lyon"));
        assertTrue(detail, detail.contains("Ligue 1 - Journée 18 | Planifié"));
        // The detail shows odds with comma decimals per market, unlike the dotted values in the
        // edit row.
        assertTrue(detail, detail.contains("11 | 1/N/2 | 2,10/3,40/3,30 | 12 | Mi-Temps | 2,80/2,05/3,90"));
    }

    /** Scrolling to today's first match passes an open match above it. */
    @Test
    public void scrollToTodayPastAnOpenMatch() {
        startMain();
        openMatchRow("Nantes");
        ((MatchListAdapter) find(visiblePage(), RecyclerView.class).getAdapter()).scrollToToday();
        settle();
        assertTrue(String.join("\n", rowsOfPage(0)), rowsOfPage(0).get(2).contains("2ème mi-temps"));
    }

    /** The markets sort by type, the half-time one last whatever the others. */
    @Test
    public void oddsSortHalfTimeLast() {
        // Only type is set on each Odds; the sort uses Odds' own ordering, which keeps 1/N/2
        // before Score exact and puts both Mi-Temps entries last.
        List<Odds> odds = new ArrayList<>();
        for (String type : new String[]{"Mi-Temps", "Score exact", "1/N/2", "Mi-Temps"}) {
            odds.add(new Odds());
            odds.get(odds.size() - 1).type = type;
        }
        Collections.sort(odds);
        assertEquals(Arrays.asList("1/N/2", "Score exact", "Mi-Temps", "Mi-Temps"), odds.stream().map(o -> o.type).collect(Collectors.toList()));
    }

    /** A rotation makes the lists anew; none of the old screen's lists is kept. */
    @Test
    public void rotationKeepsNoOldList() throws Exception {
        startMain();
        RecyclerView before = find(visiblePage(), RecyclerView.class);
        // recreate builds a new activity, so the field is reassigned before settling; the static
        // allRecyclerViews list is read by reflection through get(null).
        controller.recreate();
        activity = controller.get();
        settle();
        Field all = MatchListFragment.class.getDeclaredField("allRecyclerViews");
        all.setAccessible(true);
        assertFalse(((List<?>) all.get(null)).contains(before));
    }

    /** U4: the pronostics page lists the tips; a detail shows the analysis and the reliability pie. */
    @Test
    public void pronosticsDetailShowsAnalysisAndReliability() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_pronostics));
        View detail = openMatchRow("Lyon");
        assertTrue(texts(detail), texts(detail).contains("Lyon plus solide à domicile | Pronostic : Lyon gagnant."));
        ProgressPieView pie = find(detail, ProgressPieView.class);
        // A reliability of 7/10 is drawn as progress 70.
        assertEquals(70, pie.getProgress());
        assertEquals("7/10", pie.getText());
    }

    /** Rankings: the month's (11) and the all-time (10) players, best first, the private player anonymous. */
    @Test
    public void rankingsListPlayers() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_mensuel));
        List<String> month = rowsOfPage(2);
        selectDrawerRow(activity.getString(R.string.drawer_general));
        List<String> all = rowsOfPage(3);
        assertTrue(String.join("\n", month), month.get(0).startsWith("0001 | alice"));
        // Ranks are zero-padded to four digits, and the private player appears as "Joueur anonyme"
        // in place of a name.
        assertEquals(String.join("\n", all), "0002 | Joueur anonyme | vBank : | 1,105.00 | Voir", all.get(1));
        assertEquals("0004 | bob | vBank : | 980.00 | Voir", all.get(3));
    }

    /** U5: unchecking a competition in the filter hides its matches, also after a restart. */
    @Test
    public void filterHidesCompetition() {
        startMain();
        menu(R.id.action_filter);
        DialogFragment filter = dialog(FilterDialogFragment.class);
        RecyclerView list = find(filter.getView(), RecyclerView.class);
        // rows(list) runs before the children are counted, so the four competition rows are
        // already there.
        rows(list);
        assertEquals(4, list.getChildCount());
        CheckBox ligue1 = find(list.getChildAt(0), CheckBox.class);
        assertEquals("Ligue 1", ligue1.getText().toString());
        // Unchecking Ligue 1 and returning applies the filter: Lyon's match disappears, while
        // Arsenal's competition stays listed.
        ligue1.performClick();
        filter.getView().findViewById(R.id.filtre_retour).performClick();
        settle();
        assertFalse(String.join("\n", rowsOfPage(0)), rowsOfPage(0).stream().anyMatch(r -> r.contains("Lyon")));
        assertTrue(rowsOfPage(0).stream().anyMatch(r -> r.contains("Arsenal")));

        // The activity is fully torn down before the filter map is reset.
        controller.pause().stop().destroy();
        // a new process: only the saved filter is left
        AnalyticsManager.getInstance().filteredCompetitions = new HashMap<>();
        // A fresh start still hides Lyon, so the filter must have been saved, not just kept in
        // memory.
        startMain();
        assertFalse(rowsOfPage(0).stream().anyMatch(r -> r.contains("Lyon")));
    }

    /** A server answering text instead of XML: empty list, error toast, a refresh that ends; once the feed is back, pull-to-refresh lists it. */
    @Test
    public void unreadableFeedThenPullToRefresh() throws Exception {
        // Port 0 takes any free loopback port; the handler counts requests and answers every path
        // with status 200 and plain text, sending no body length for HEAD.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int[] requests = {0};
        broken.createContext("/", ex -> {
            requests[0]++;
            byte[] body = "Service indisponible".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        System.setProperty("pronostics.server", "http://127.0.0.1:" + broken.getAddress().getPort());
        try {
            startMain();
            // A feed that cannot be read yields the "no match" row, not a failure.
            assertEquals(activity.getString(R.string.aucun_match_a_afficher), rowsOfPage(0).get(0));
            menu(R.id.action_filter);
            // With no competitions loaded, opening the filter gives a retry toast; its dialog is
            // dismissed before the refresh.
            assertEquals(activity.getString(R.string.msg_reessayer_ulterieurement), ShadowToast.getTextOfLatestToast());
            dialog(FilterDialogFragment.class).dismiss();
            int before = requests[0];
            // Refresh must reach the server again (the counter grows) and must leave the swipe
            // indicator off.
            menu(R.id.action_refresh);
            assertTrue(requests[0] > before);
            assertEquals(activity.getString(R.string.aucun_match_a_afficher), rowsOfPage(0).get(0));
            assertFalse(find(visiblePage(), SwipeRefreshLayout.class).isRefreshing());
        } finally {
            // The broken server is stopped whatever the assertions did.
            broken.stop(0);
        }
        System.setProperty("pronostics.server", "http://127.0.0.1:" + server.getPort());
        // The refresh listener is private, so it is read by reflection and called directly to act
        // as a pull gesture against the restored server.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(find(visiblePage(), SwipeRefreshLayout.class))).onRefresh();
        settle();
        assertTrue(String.join("\n", rowsOfPage(0)), rowsOfPage(0).stream().anyMatch(r -> r.contains("Lyon")));
    }
}
