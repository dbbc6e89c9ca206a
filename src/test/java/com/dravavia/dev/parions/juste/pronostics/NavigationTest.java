/*
 * Drives the main activity along its navigation paths and checks the toolbar title, the analytics
 * section number and the visible rows after each step. The banner tests read the view flipper's
 * children, each showing either a tip text or a web page. The error test feeds HTTP errors
 * straight into a page's web client through a proxy request. The drawer test depends on order,
 * since each back press is checked against the section opened just before it.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dravavia.dev.parions.juste.pronostics.customlayout.MyViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U1 banner, U2 navigation (drawer, back, pager swipe, options menu), the static screens and the settings. */
public class NavigationTest extends AppTestBase {
    /**
     * Every navigation step is checked against this toolbar title text.
     */
    private String title() {
        return ((TextView) activity.findViewById(R.id.app_toolbar_title)).getText().toString();
    }

    /**
     * Looks the id up in the toolbar's own menu; findItem returns null for an id the menu lacks,
     * so only declared action ids fit here.
     */
    private boolean menuItemVisible(int id) {
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu();
        return menu.findItem(id).isVisible();
    }

    /** U1: the conf's published tips and its source pages flip in the banner above the lists. */
    @Test
    public void startShowsTheTipsAndSourcePagesBanner() {
        startMain();
        MyViewFlipper flipper = activity.findViewById(R.id.view_flipper_liste_conseils);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            WebView page = find(flipper.getChildAt(i), WebView.class);
            TextView tip = flipper.getChildAt(i).findViewById(R.id.textview_switcher_conseil);
            // A child whose web view is visible is recorded by the last URL loaded into it; any
            // other child is recorded by its tip text. So the expected list mixes both kinds in
            // flipper order: two tips, then two pages.
            shown.add(page.getVisibility() == View.VISIBLE ? shadowOf(page).getLastLoadedUrl() : tip.getText().toString());
        }
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals(Arrays.asList(
                "Astuce : un pari combiné multiplie les cotes, mais un seul pronostic raté le fait perdre.",
                "Suivez les meilleurs joueurs du classement pour voir leurs paris.",
                "https://tips.example/app/pages/tips1.html",
                "https://tips.example/app/pages/tips2.html"), shown);
    }

    /** The browser's report of a request of the page (the page itself, or one of its images) answered with this status. */
    private static void httpError(WebView page, String url, boolean mainFrame, int status) {
        // WebResourceRequest is an interface, so a proxy answers getUrl and isForMainFrame from
        // the arguments and returns null for every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
        // Calls the client the app installed on the page directly, as the browser does on an HTTP
        // error, with a response carrying the given status.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request, new WebResourceResponse("text/html", "UTF-8", status, "Not Found", null, null));
    }

    /** U1: a source page with a missing image stays in the banner; a source page not found leaves it. */
    @Test
    public void onlyASourcePageNotFoundLeavesTheBanner() {
        startMain();
        MyViewFlipper flipper = activity.findViewById(R.id.view_flipper_liste_conseils);
        WebView page = find(flipper.getChildAt(2), WebView.class);
        // A 404 on a sub-resource request, not the main frame, leaves all four children in place.
        httpError(page, "https://tips.example/app/pages/logo.png", false, 404);
        assertEquals(4, flipper.getChildCount());
        // The same status on the page's main-frame request removes that child, leaving three.
        httpError(page, "https://tips.example/app/pages/tips1.html", true, 404);
        assertEquals(3, flipper.getChildCount());
    }

    /** U2: drawer rows open how to play, the legend (long press: success rate) and the ranking, a login row needs a login; back goes home, then page by page. */
    @Test
    public void drawerOpensSectionsAndBackReturns() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_comment_jouer));
        assertEquals(activity.getString(R.string.titre_section_comment_jouer), title());
        assertTrue(texts(activity.findViewById(R.id.main_container)).contains("Le pari avec handicap"));
        activity.onBackPressed();
        settle();
        assertEquals(activity.getString(R.string.titre_section_bookmaker), title());
        assertTrue(rowsOfPage(0).stream().anyMatch(r -> r.contains("Lyon")));

        // This row needs a login: it only shows the toast, and the section stays 1.
        selectDrawerRow(activity.getString(R.string.drawer_tickets));
        assertEquals(activity.getString(R.string.msg_connection_necessaire_pour_fonctionnalite), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AnalyticsManager.getInstance().currentSection);

        selectDrawerRow(activity.getString(R.string.drawer_legende));
        assertEquals(activity.getString(R.string.titre_section_legende), title());
        activity.findViewById(R.id.fragment_legende_validite_pronostics).performLongClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Pourcentage de réussite"));

        selectDrawerRow(activity.getString(R.string.drawer_general));
        assertEquals(activity.getString(R.string.titre_section_rank), title());
        // Page 3 of the pager holds the ranking, and its first row is the top player.
        assertTrue(String.join("\n", rowsOfPage(3)), rowsOfPage(3).get(0).contains("alice"));
        activity.onBackPressed();
        settle();
        // Back from the general ranking lands on section 11, the monthly ranking, instead of going
        // home: back steps page by page here.
        assertEquals(11, AnalyticsManager.getInstance().currentSection);
        assertEquals(activity.getString(R.string.titre_section_rank_month), title());
    }

    /** U2: a pager swipe changes the section, its title and the options menu's items. */
    @Test
    public void pagerSwipeFollowsSectionAndMenu() {
        startMain();
        assertTrue(menuItemVisible(R.id.action_filter));
        // setCurrentItem moves the pager as a swipe would; page 1 gives section 2.
        activity.getMainFragment().getViewPager().setCurrentItem(1);
        settle();
        assertEquals(2, AnalyticsManager.getInstance().currentSection);
        assertEquals(activity.getString(R.string.titre_section_pronos), title());
        assertTrue(rowsOfPage(1).stream().anyMatch(r -> r.contains("Nice | Monaco")));
        activity.getMainFragment().getViewPager().setCurrentItem(3);
        settle();
        assertEquals(activity.getString(R.string.titre_section_rank), title());
        // On the ranking page the filter action is hidden and the refresh action is shown.
        assertFalse(menuItemVisible(R.id.action_filter));
        assertTrue(menuItemVisible(R.id.action_refresh));
    }

    /** Settings (200): the drawer's last row; a switch is stored under the key the notification service reads. */
    @Test
    public void settingsSwitchIsStoredForNotifications() {
        startMain();
        selectDrawerRow(activity.getString(R.string.titre_section_parametres));
        assertEquals(200, AnalyticsManager.getInstance().currentSection);
        assertEquals(activity.getString(R.string.titre_section_parametres), title());
        assertTrue(AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate"));
        ViewGroup list = find(activity.findViewById(R.id.main_container), androidx.recyclerview.widget.RecyclerView.class);
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks each child whose text begins with the vibrate preference's title, which
            // toggles that switch.
            if (texts(list.getChildAt(i)).startsWith(activity.getString(R.string.pref_titre_vibrate))) {
                list.getChildAt(i).performClick();
            }
        }
        // The click stores the switch off under the same key the flag is read with; the other
        // notification flag stays on.
        assertFalse(AppPreferences.getInstance().getBooleanFlag("pref_notification_vibrate"));
        assertTrue(AppPreferences.getInstance().getBooleanFlag("pref_notification_myprono_result"));
        activity.onBackPressed();
        settle();
        // Back from settings returns to section 1 and its match list.
        assertEquals(1, AnalyticsManager.getInstance().currentSection);
        assertTrue(rowsOfPage(0).stream().anyMatch(r -> r.contains("Lyon")));
    }
}
