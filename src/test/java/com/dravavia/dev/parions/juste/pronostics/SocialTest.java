/*
 * Robolectric tests that drive the main activity through the base class's helpers and check the
 * social screens by what they render. The screens covered are a player's page opened from the
 * general ranking, following with and without a login, the followers list, and the
 * recommended-pronostics dialog opened from a match. Each test starts the activity afresh, then
 * compares joined row texts, drawable resource ids and toast texts against fixed strings, so any
 * change in wording or test data means editing these strings.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dravavia.dev.parions.juste.pronostics.fragments.RecommendedPronosDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserFriendsDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserPronosDialogFragment;
import com.filippudak.ProgressPieView.ProgressPieView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U15 a player's page and following, U18 the recommended pronos and "Voir le pronostic". */
public class SocialTest extends AppTestBase {
    /**
     * Robolectric's shadow gives the resource id the current drawable was built from, which is how
     * the follow and unfollow icons are told apart; a view that is not an ImageView fails the
     * cast.
     */
    private int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** U15: a ranking row opens bob's page (bets, counts, followed); unfollow updates it; its followers count lists the followers left. */
    @Test
    public void playerPageFromRankingUnfollowThenFollowers() {
        startMain();
        login("alice", "alice-pw");
        selectDrawerRow(activity.getString(R.string.drawer_general));
        // Tapping bob's row on its follow-button id is what opens his page dialog, fetched on the
        // next line.
        tapRow(visiblePage(), "bob", R.id.item_follow_button);
        View page = dialog(UserPronosDialogFragment.class).getView();
        String shown = texts(page);
        // The whole text is passed as the assertion message so a failure prints it; only the
        // header up to the first bet and, below, the last bet row are pinned, not the rows
        // between.
        assertTrue(shown, shown.startsWith("Page de bob | vBank : 980.00 | 3 réussis sur 1 parié  | 1 abonné | 1 ami | Partager | Pari n°3"));
        assertTrue(shown, shown.endsWith("| 11 | 2 | Lyon | Marseille"));
        View follow = page.findViewById(R.id.fragment_voir_user_pronos_follow);
        // While alice follows bob, the follow button shows the delete icon, not the add one.
        assertEquals(R.drawable.ic_delete_forever_black_24dp, icon(follow));

        follow.performClick();
        settle();
        assertEquals("Vous ne suivez plus Bob.", ShadowToast.getTextOfLatestToast());
        // The follower count drops from 1 to 0 and the friend count stays at 1, proving only the
        // follow was undone.
        assertTrue(texts(page), texts(page).contains("| 0 abonné | 1 ami |"));
        assertEquals(R.drawable.ic_person_add, icon(follow));

        // The followers-count view opens the followers dialog; after the unfollow, bob is the only
        // row expected.
        page.findViewById(R.id.fragment_voir_user_pronos_nb_suivi).performClick();
        settle();
        View followers = dialog(UserFriendsDialogFragment.class).getView();
        assertEquals(Arrays.asList("0001 | bob | vBank : | 980.00 | Voir"), rows(followers));
        assertTrue(texts(followers), texts(followers).startsWith("Abonnés de Bob | "));
        // the list's owner, seen by another player, has his rank in the owner's colour
        assertEquals(activity.getColor(R.color.DarkSlateBlue), ((TextView) rowAt(followers, 0).findViewById(R.id.item_rank)).getCurrentTextColor());
    }

    /** Following needs a login (message, nothing posted); on one's own page there is no follow button. */
    @Test
    public void followNeedsLoginAndNotOneself() {
        // No login here, so the follow click on bob's page must be refused.
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_general));
        tapRow(visiblePage(), "bob", R.id.item_follow_button);
        View page = dialog(UserPronosDialogFragment.class).getView();
        page.findViewById(R.id.fragment_voir_user_pronos_follow).performClick();
        settle();
        assertEquals(activity.getString(R.string.msg_connection_obligatoire_pour_ajout_utilisateur), ShadowToast.getTextOfLatestToast());
        // The count still reads 1, so the refused click changed nothing shown.
        assertTrue(texts(page), texts(page).contains("| 1 abonné |"));

        login("alice", "alice-pw");
        // After login, opening alice's own page must hide the follow button entirely (GONE, not
        // just disabled).
        tapRow(visiblePage(), "alice", R.id.item_follow_button);
        page = dialog(UserPronosDialogFragment.class).getView();
        assertTrue(texts(page), texts(page).startsWith("Page de alice"));
        assertEquals(View.GONE, page.findViewById(R.id.fragment_voir_user_pronos_follow).getVisibility());
    }

    /** U18: a match's "Voir le pronostic" opens the pronostics page; its detail's button lists the players' picks, share and players. */
    @Test
    public void voirPronoThenRecommendedPronos() {
        startMain();
        openMatchRow("Lyon").findViewById(R.id.match_detail_voir_prono_from_bookmaker).performClick();
        settle();
        // Page index 1 of the match/pronostics pager is the pronostics page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragment_matchs_pronos_viewpager)).getCurrentItem());
        openMatchRow("Lyon").findViewById(R.id.match_detail_consulter_myprono_from_bookmaker).performClick();
        settle();

        View recommended = dialog(RecommendedPronosDialogFragment.class).getView();
        // Row 0 is the match header; rows 1 to 3 are the index line and its two picks.
        assertTrue(rows(recommended).get(0), rows(recommended).get(0).endsWith("| 11 | 1 | TV | Lyon | Marseille"));
        assertEquals(Arrays.asList("11 | 1/N/2", "Lyon gagnant.", "Marseille gagnant."), rows(recommended).subList(1, 4));
        // Two of the three bets at index 11 pick Lyon, so 100 × 2 / 3 = 66.67%; the single
        // Marseille bet gives 33.33%.
        assertEquals("66.67%", find(rowAt(recommended, 2), ProgressPieView.class).getText());
        assertEquals("33.33%", find(rowAt(recommended, 3), ProgressPieView.class).getText());
        // Tapping a pick expands it, so its two players are inserted between it and the Marseille
        // pick.
        tapRow(recommended, "Lyon gagnant.", R.id.item_row_recommended_prono_layout);
        assertEquals(Arrays.asList("Lyon gagnant.", "0001 | alice | vBank : | 1,240.50 | Voir", "0002 | Joueur anonyme | vBank : | 1,105.00 | Voir",
                "Marseille gagnant."), rows(recommended).subList(2, 6));

        // a rotation makes the dialog anew: it still shows the same match
        controller.recreate();
        // recreate builds a new activity instance; without re-reading it, later look-ups would hit
        // the destroyed one.
        activity = controller.get();
        settle();
        recommended = dialog(RecommendedPronosDialogFragment.class).getView();
        String shown = String.join("\n", rows(recommended));
        // Joining rows with line breaks checks that the index line comes straight after the match
        // header.
        assertTrue(shown, shown.contains("| 11 | 1 | TV | Lyon | Marseille\n11 | 1/N/2"));
    }
}
