/*
 * Robolectric tests that build a bet slip through the match list and check it at each step: the
 * PronoBasket singleton, the stake and gain fields, the validation dialog and the test server's
 * answer. The flow is: open a match row, tap its edit icon to expand the odds, tap an odd to add a
 * pick, type a stake, call validate(), then tap send in the dialog. Expected numbers come from the
 * server's data: Lyon's 1/N/2 odds of 2.10/3.40/3.30 and bob's bankroll of 980. The basket is a
 * singleton shared across tests, so any test that changes its limit restores it in a finally
 * block.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.PronoValidationDialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PronoBasket;
import unnamed.ShareHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U6: build a bet slip; U7: validate and send it. */
public class BetSlipTest extends AppTestBase {
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text is set directly on the field; the gain, total odds and count fields below update
     * from it.
     */
    private void typeStake(String stake) {
        ((EditText) activity.findViewById(R.id.fragment_create_prono_mise_value)).setText(stake);
    }

    /**
     * Returns the validation dialog when every check passes; the tests expect null when a check
     * refuses and only a toast is shown.
     */
    private DialogFragment validate() {
        tap(activity.findViewById(R.id.pre_validation_prono_button));
        return dialog(PronoValidationDialogFragment.class);
    }

    /** Bob (simple mode) picks Lyon to win, types a stake of 10, checks the slip and sends it. */
    @Test
    public void buildAndSendABet() {
        startMain();
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        // Logged out, the edit icon shows a toast and opens the login dialog instead of the odds.
        tap(inList(list, R.id.match_detail_ic_editer, null));
        assertEquals(activity.getString(R.string.msg_connection_necessaire_pour_parier), ShadowToast.getTextOfLatestToast());
        assertNotNull("the auth dialog opens", dialog(AuthDialogFragment.class));

        login("bob", "bob-pw");
        tap(inList(list, R.id.match_detail_ic_editer, null));
        String editRow = String.join("\n", rows(list));
        // Once logged in, the expanded row lists each outcome next to its odds, in the order win,
        // draw, away win.
        assertTrue(editRow, editRow.contains("Lyon gagnant | 2.10 | Match nul | 3.40 | Marseille gagnant | 3.30"));
        // Tapping team 1's label adds exactly one pick and makes the validation bar visible.
        tap(inList(list, R.id.create_pronos_select_cote_titre_equipe_1, null));
        assertEquals(1, PronoBasket.getInstance().getPronos().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pre_validation_prono_button).getVisibility());

        typeStake("10");
        // Potential gain is stake times total odds: 10 × 2.10 = 21.00; with one pick, the total
        // odds equal that pick's odds.
        assertEquals(ShareHelper.formatDecimal(21.0), text(R.id.fragment_create_prono_gain_potentiel));
        assertEquals(ShareHelper.formatDecimal(2.1), text(R.id.fragment_create_prono_cote_total));
        assertEquals("1", text(R.id.fragment_create_prono_qt_paris));

        DialogFragment dialog = validate();
        String shown = texts(dialog.getView());
        assertTrue(shown, shown.contains("1/N/2 : cote " + ShareHelper.formatDecimal(2.1)));
        assertTrue(shown, shown.contains("Mise | " + ShareHelper.formatDecimal(10.0) + " | Cote totale | " + ShareHelper.formatDecimal(2.1)
                + " | Gain potentiel | " + ShareHelper.formatDecimal(21.0)));

        // Sending empties the basket, and the server answers with an alert giving the bet number
        // and amounts in comma-decimal form.
        tap(dialog.getView().findViewById(R.id.fragment_dialog_validation_button_envoyer));
        assertEquals(activity.getString(R.string.msg_pari_bien_envoye), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PronoBasket.getInstance().getPronos().size());
        AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pari n°5 enregistré : mise 10,00, cote 2,10, gain possible 21,00.", shadowOf(server).getMessage().toString());
        // 980 − 10 = 970, the bankroll the server pushes after the stake is taken.
        assertEquals("the server's push shows the new bankroll", ShareHelper.formatDecimal(970.0), text(R.id.item_bankroll));
    }

    /** The slip's rules: same pick again removes it, a full slip refuses; the validation button's checks; a failed send. */
    @Test
    public void slipRulesAndValidationChecks() {
        startMain();
        // Validating while logged out must ask for a session before any other check.
        validate();
        assertEquals(activity.getString(R.string.msg_publication_necessite_ouverture_session), ShadowToast.getTextOfLatestToast());
        assertNotNull("the auth dialog opens", dialog(AuthDialogFragment.class));
        login("bob", "bob-pw");
        typeStake("10");
        // Logged in with a stake but no pick, validation is refused for the empty slip.
        assertNull(validate());
        assertEquals(activity.getString(R.string.msg_validation_necessite_ajout_prono), ShadowToast.getTextOfLatestToast());

        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        tap(inList(list, R.id.match_detail_ic_editer, null));
        View win = inList(list, R.id.create_pronos_select_cote_titre_equipe_1, null);
        tap(win);
        // The second tap on the same odd removes the pick, leaving the basket empty.
        tap(win);
        assertEquals("the same pick again removes it", 0, PronoBasket.getInstance().getPronos().size());
        // Closing the edit row with an empty slip hides the bar.
        tap(inList(list, R.id.match_detail_create_prono_ic_editer, null));
        assertEquals("an empty slip hides the bar", View.GONE, activity.findViewById(R.id.pre_validation_prono_button).getVisibility());
        tap(inList(list, R.id.match_detail_ic_editer, null));
        tap(inList(list, R.id.create_pronos_select_cote_titre_equipe_N, null));
        // A draw is stored as "N" under match 1001.
        assertEquals("N", PronoBasket.getInstance().getProno(1001).getProno1N2());
        tap(inList(list, R.id.match_detail_create_prono_ic_editer, null));
        assertEquals("the bar stays while the slip holds a pick", View.VISIBLE, activity.findViewById(R.id.pre_validation_prono_button).getVisibility());

        // The limit is lowered to 1 so a pick on a second match is refused; finally restores 8,
        // because the singleton outlives this test.
        PronoBasket.getInstance().maxPronos = 1;
        try {
            openMatchRow("Paris");
            tap(inList(list, R.id.match_detail_ic_editer, null));
            tap(inList(list, R.id.create_pronos_select_cote_titre_equipe_1, null));
            assertFalse("a full slip refuses", PronoBasket.getInstance().hasProno(1003));
        } finally {
            PronoBasket.getInstance().maxPronos = 8;
        }

        // 0.4 is below the minimum stake; 981 is one more than bob's 980 bankroll.
        typeStake("0.4");
        assertNull(validate());
        assertEquals(activity.getString(R.string.msg_mise_montant_minimal), ShadowToast.getTextOfLatestToast());
        typeStake("981");
        assertNull(validate());
        assertEquals(activity.getString(R.string.msg_mise_depasse_vbank), ShadowToast.getTextOfLatestToast());

        typeStake("10");
        DialogFragment dialog = validate();
        // Removing the cookies drops the session, so the send fails: the pick stays in the slip,
        // and the button gets back its label and its click listener.
        CookieManager.getInstance().removeAllCookies(null);
        TextView send = dialog.getView().findViewById(R.id.fragment_dialog_validation_button_envoyer);
        tap(send);
        assertEquals(activity.getString(R.string.msg_par_non_envoye), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PronoBasket.getInstance().getPronos().size());
        assertEquals(activity.getString(R.string.msg_envoyer), send.getText().toString());
        assertTrue("the send button works again", send.hasOnClickListeners());
    }

    /** A detail's edit button opens its own match after a match above was opened; back from editing, the match closes and opens as before. */
    @Test
    @Config(qualifiers = "h4000dp")
    public void editFromAMovedDetailAndBack() {
        // The h4000dp qualifier gives a very tall screen, so the rows read by index below are all
        // laid out.
        startMain();
        login("bob", "bob-pw");
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        // Lyon's detail stays open above Nantes; the edit tap must still expand Lyon's own odds,
        // as the "Lyon gagnant | 2.10" check shows.
        openMatchRow("Nantes");
        tap(inList(list, R.id.match_detail_ic_editer, null));
        assertTrue(String.join("\n", rows(list)), rows(list).stream().anyMatch(r -> r.contains("Lyon gagnant | 2.10")));
        tap(inList(list, R.id.match_detail_create_prono_ic_editer, null));
        // tapRow returns Lyon's row index; after editing, this tap closes Lyon, so the next row is
        // Paris | Lens, and the following tap reopens the detail between them.
        int lyon = tapRow(visiblePage(), "Lyon", R.id.match_row_equipes);
        assertTrue(String.join("\n", rows(list)), rows(list).get(lyon + 1).contains("Paris | Lens"));
        tapRow(visiblePage(), "Lyon", R.id.match_row_equipes);
        assertTrue(String.join("\n", rows(list)), rows(list).get(lyon + 1).contains("Ligue 1 - Journée 18 | Planifié"));
        assertTrue(String.join("\n", rows(list)), rows(list).get(lyon + 2).contains("Paris | Lens"));
    }

    /** Alice (advanced mode) is offered every market: a half-time draw goes in the slip. */
    @Test
    public void advancedModeOffersEveryMarket() {
        startMain();
        login("alice", "alice-pw");
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        openMatchRow("Lyon");
        tap(inList(list, R.id.match_detail_ic_editer, null));
        String editRow = String.join("\n", rows(list));
        assertTrue(editRow, editRow.contains("11 | 1/N/2 | 2.10 | 3.40 | 3.30 | 12 | Mi-Temps | 2.80 | 2.05 | 3.90"));
        // The second argument picks the odd in market 12 (Mi-Temps), so the draw there gives index
        // 12 and total odds 2.05.
        tap(inList(list, R.id.create_pronos_select_coteN, 12));
        assertEquals(12, PronoBasket.getInstance().getProno(1001).getIndexFdj().intValue());
        assertEquals(2.05, PronoBasket.getInstance().getTotalOdds(), 1e-9);
    }
}
