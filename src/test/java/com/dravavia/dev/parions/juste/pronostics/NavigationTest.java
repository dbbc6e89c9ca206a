package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** U2: the drawer's sections, the legend's long press, the rankings, settings, back. */
public class NavigationTest extends AppTestBase {
    private String title() {
        return ((TextView) activity.findViewById(R.id.app_toolbar_title)).getText().toString();
    }

    @Test
    public void drawerOpensLegendThenRanking() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_legende));
        System.out.println("title " + title() + " section " + unnamed.AnalyticsManager.getInstance().currentSection);
        activity.findViewById(R.id.fragment_legende_validite_pronostics).performLongClick();
        settle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        selectDrawerRow(activity.getString(R.string.drawer_general));
        System.out.println("title " + title() + " section " + unnamed.AnalyticsManager.getInstance().currentSection);
        for (String r : rowsOfPage(3)) System.out.println("  " + r);
        selectDrawerRow(activity.getString(R.string.titre_section_parametres));
        System.out.println("title " + title() + " section " + unnamed.AnalyticsManager.getInstance().currentSection);
        System.out.println(texts(activity.findViewById(R.id.main_container)));
        activity.onBackPressed();
        settle();
        System.out.println("title " + title() + " section " + unnamed.AnalyticsManager.getInstance().currentSection);
        for (String r : rowsOfPage(0)) System.out.println("  " + r);
    }
}
