/*
 * Runs the friends list and the player search through the drawer. Each test starts the main
 * activity, logs in, opens a drawer row and reads the dialog fragment it shows as text rows. The
 * unfollow test depends on call order: the friends dialog stays open while the player's page opens
 * above it. Its last assertion therefore checks that the list already on screen was refreshed, not
 * reopened.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;

import com.dravavia.dev.parions.juste.pronostics.fragments.FriendSearchDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserFriendsDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserPronosDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** U16 the friends list (section 13), U17 the friend search (section 14). */
public class FriendsTest extends AppTestBase {
    /** U16: "Mes amis" lists alice's friends and herself; unfollowing bob from his page takes him off the open list. */
    @Test
    public void friendsListThenUnfollowRefreshesIt() {
        startMain();
        login("alice", "alice-pw");
        selectDrawerRow(activity.getString(R.string.drawer_myfriends));
        View friends = dialog(UserFriendsDialogFragment.class).getView();
        // The dialog's text begins with a header naming the logged-in user's display name. Passing
        // the text as the failure message prints the whole dump when the prefix does not match.
        assertTrue(texts(friends), texts(friends).startsWith("Amis de Alice | "));
        // Rows are numbered from 0001 in list order. The second row is a private account shown
        // under the anonymous label. Bankrolls carry a comma thousands separator and two decimals.
        assertEquals(Arrays.asList("0001 | alice | vBank : | 1,240.50 | Voir", "0002 | Joueur anonyme | vBank : | 1,105.00 | Voir",
                "0003 | bob | vBank : | 980.00 | Voir"), rows(friends));
        // Taps the follow button inside the row whose text contains the name, which opens that
        // player's page as a dialog.
        tapRow(friends, "bob", R.id.item_follow_button);
        // The player is already followed here, so this click on the page's follow control
        // unfollows him.
        dialog(UserPronosDialogFragment.class).getView().findViewById(R.id.fragment_voir_user_pronos_follow).performClick();
        settle();
        // The same friends view is read again without reopening it: the unfollowed row is gone and
        // the remaining rows keep their numbers.
        assertEquals(Arrays.asList("0001 | alice | vBank : | 1,240.50 | Voir", "0002 | Joueur anonyme | vBank : | 1,105.00 | Voir"), rows(friends));
    }

    /** U17: a search lists the matching players (private ones anonymous); a result opens the player's page. */
    @Test
    public void searchListsPlayersAndOpensOne() {
        startMain();
        login("alice", "alice-pw");
        selectDrawerRow(activity.getString(R.string.drawer_recherche));
        View search = dialog(FriendSearchDialogFragment.class).getView();
        ((TextInputLayout) search.findViewById(R.id.fragment_friends_search_textinputlayout_email)).getEditText().setText("o");
        // The search runs only when the button is clicked after the text is set. A one-letter
        // query matches two players, and the private one is listed anonymously.
        search.findViewById(R.id.fragment_friends_search_textinputlayout_search_button).performClick();
        settle();
        assertEquals(Arrays.asList("0001 | Joueur anonyme | vBank : | 1,105.00 | Voir", "0002 | bob | vBank : | 980.00 | Voir"), rows(search));
        tapRow(search, "bob", R.id.item_follow_button);
        // The page's text starts with its title, which shows the tapped result opened the matching
        // player.
        assertTrue(texts(dialog(UserPronosDialogFragment.class).getView()).startsWith("Page de bob"));
    }

    /** The search needs a login; then a name nobody has shows "no result" and no rows. */
    @Test
    public void searchNeedsLoginAndReportsNoResult() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_recherche));
        // Without a session the row only raises the login-required toast, so the test logs in and
        // selects the same row again.
        assertEquals(activity.getString(R.string.msg_connection_necessaire_pour_fonctionnalite), ShadowToast.getTextOfLatestToast());
        login("alice", "alice-pw");
        selectDrawerRow(activity.getString(R.string.drawer_recherche));
        View search = dialog(FriendSearchDialogFragment.class).getView();
        ((TextInputLayout) search.findViewById(R.id.fragment_friends_search_textinputlayout_email)).getEditText().setText("zorro");
        search.findViewById(R.id.fragment_friends_search_textinputlayout_search_button).performClick();
        settle();
        // A query that matches nobody is reported by a toast, and the list then holds zero rows
        // rather than an empty-state row.
        assertEquals(activity.getString(R.string.msg_recherche_pas_de_resultat), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(search).size());
    }
}
