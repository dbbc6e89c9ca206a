/*
 * Checks the first screen after launch under the French locale qualifier. The analytics section is
 * 1, the toolbar shows the bookmaker title, and page 0 lists a match with Lyon. The title and rows
 * are also printed to standard output.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the app opens on section 1, the matches with their odds from the server. Prints the main screen. */
@Config(qualifiers = "fr-rFR")
public class MainScreenTest extends AppTestBase {
    @Test
    public void startShowsSectionOneWithTheServersMatches() {
        startMain();
        String title = ((TextView) activity.findViewById(R.id.app_toolbar_title)).getText().toString();
        List<String> rows = rowsOfPage(0);
        System.out.println("=== main screen: " + title + " ===");
        for (String row : rows) {
            System.out.println("  " + row);
        }
        // Pager page 0 corresponds to section 1; the navigation tests show page 1 giving section
        // 2.
        assertEquals(1, unnamed.AnalyticsManager.getInstance().currentSection);
        assertEquals(activity.getString(R.string.titre_section_bookmaker), title);
        assertTrue(String.join("\n", rows), rows.stream().anyMatch(r -> r.contains("Lyon")));
    }
}
