/*
 * Covers the account screens reached after login: the e-mail prompt for a user without an address,
 * the profile form and its save, and the validation, password change and deletion buttons. Each
 * step acts through the UI, then reads the outcome from a field error, a toast, the latest alert
 * dialog or the auth manager's login state. Changes last across logins within a test. So later
 * checks, such as no prompt on the next login or a refused login after deletion, depend on the
 * earlier steps.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.dravavia.dev.parions.juste.pronostics.fragments.EmailChangeDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wasabeef.richeditor.RichEditor;
import unnamed.AuthWebView;
import unnamed.PronoAuthManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U13 the e-mail prompt for an account without e-mail, U14 the profile screen (section 15). */
public class ProfileTest extends AppTestBase {
    /**
     * Fills the address and its confirmation with the same value, submits, and returns the error
     * shown on the address field; null means the form accepted the address.
     */
    private CharSequence sendEmail(String email) {
        View form = dialog(EmailChangeDialogFragment.class).getView();
        ((TextInputLayout) form.findViewById(R.id.fragment_dialog_textinputlayout_email)).getEditText().setText(email);
        ((TextInputLayout) form.findViewById(R.id.fragment_dialog_textinputlayout_email_confirm)).getEditText().setText(email);
        form.findViewById(R.id.fragment_dialog_validation_button_envoyer).performClick();
        settle();
        return ((TextInputLayout) form.findViewById(R.id.fragment_dialog_textinputlayout_email)).getError();
    }

    /**
     * Flattens the whole window of the most recent alert dialog into one text, so its message can
     * be matched by substring.
     */
    private static String latestAlert() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    @Test
    public void accountWithoutEmailIsAskedForOne() {
        startMain();
        login("dave", "dave-pw");
        // Logging in an account without an e-mail opens the prompt straight away.
        assertTrue(dialog(EmailChangeDialogFragment.class).getDialog().isShowing());
        // An address already used by another account is refused with one field error. An address
        // the server rejects gets a different message that quotes the address.
        assertEquals("Cette adresse e-mail est déjà utilisée.", sendEmail("bob@example.org"));
        assertEquals("L'adresse e-mail dave@nowhere n'a pas été acceptée par le serveur", sendEmail("dave@nowhere"));
        // On success the error is null, the prompt is gone and a confirmation alert is shown.
        assertNull(sendEmail("dave@example.org"));
        assertNull(dialog(EmailChangeDialogFragment.class));
        assertTrue(latestAlert(), latestAlert().contains("Votre adresse e-mail est maintenant dave@example.org."));
        // the server keeps it: the next login asks no more
        tap(activity.findViewById(R.id.fragment_navigation_drawer_disconnect));
        login("dave", "dave-pw");
        // The login succeeds with no prompt, since the account now has an address.
        assertTrue(PronoAuthManager.getInstance().isLoggedIn());
        assertNull(dialog(EmailChangeDialogFragment.class));
    }

    @Test
    public void profileShowsTheAccountAndPublishesChanges() {
        startMain();
        login("alice", "alice-pw");
        selectDrawerRow(activity.getString(R.string.drawer_profil));
        TextInputLayout name = activity.findViewById(R.id.fragment_profil_displayname);
        CheckBox privateMode = activity.findViewById(R.id.fragment_profil_checkbox_private_mode);
        assertEquals("Alice", name.getEditText().getText().toString());
        assertEquals("Pronostiqueuse de Ligue 1.", ((RichEditor) activity.findViewById(R.id.editor)).getHtml());
        assertFalse(privateMode.isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.fragment_profil_type_paris_combine)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_profil_compte_validation_layout).getVisibility());
        // Name, private mode and bet type are all changed before the post, so reopening the
        // profile can check each one.
        name.getEditText().setText("Alice B.");
        privateMode.setChecked(true);
        activity.findViewById(R.id.fragment_profil_type_paris_simple).performClick();
        tap(activity.findViewById(R.id.fragment_profil_description_post));
        assertEquals(activity.getString(R.string.msg_mise_a_jour_profil), ShadowToast.getTextOfLatestToast());
        // the answer carries the updated account: the user stays logged in, and "Mon profil" shows it
        assertTrue(PronoAuthManager.getInstance().isLoggedIn());
        // The profile is opened again and shows the three edited values carried by the server's
        // answer.
        selectDrawerRow(activity.getString(R.string.drawer_profil));
        assertEquals("Alice B.", ((TextInputLayout) activity.findViewById(R.id.fragment_profil_displayname)).getEditText().getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.fragment_profil_checkbox_private_mode)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.fragment_profil_type_paris_simple)).isChecked());

        // with no network the browser gets no page, only its error: the failure is told and the progress bar goes
        activity.findViewById(R.id.fragment_profil_description_post).performClick();
        // The auth manager's shared web view receives a host-lookup error, as the browser reports
        // a post made with no network; lastUrl is set to null first.
        AuthWebView web = PronoAuthManager.getInstance().webView;
        web.lastUrl = null;
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", "https://app.example/pronostics-foot/post.php");
        settle();
        // The failure shows the error toast, hides the progress bar and keeps the session.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.erreur_mise_a_jour_profil)));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_dialog_validation_progressbar_envoyer).getVisibility());
        assertTrue("still logged in", PronoAuthManager.getInstance().isLoggedIn());
    }

    @Test
    public void validateChangePasswordThenDeleteTheAccount() {
        startMain();
        login("dave", "dave-pw");
        // Back is sent as a key-down then a key-up event, dismissing the e-mail prompt without
        // giving an address.
        dialog(EmailChangeDialogFragment.class).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog(EmailChangeDialogFragment.class).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        selectDrawerRow(activity.getString(R.string.drawer_profil));
        // The validation block shows for this unvalidated account and is gone after the validation
        // alert.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_profil_compte_validation_layout).getVisibility());
        tap(activity.findViewById(R.id.fragment_profil_compte_validation_button));
        assertTrue(latestAlert(), latestAlert().contains("Votre compte dave est validé."));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_profil_compte_validation_layout).getVisibility());
        tap(activity.findViewById(R.id.fragment_profil_change_passwd));
        // The alert text starts with the fixed password message followed by the new-password
        // notice, joined by the separator texts uses.
        assertTrue(latestAlert(), latestAlert().startsWith(activity.getString(R.string.msg_changement_mot_de_passe) + " | Le mot de passe du compte dave est maintenant"));
        tap(activity.findViewById(R.id.fragment_profil_suppression_definitive_compte));
        assertTrue(latestAlert(), latestAlert().contains("Votre compte dave a été supprimé."));
        // Confirming the deletion alert logs the user out, with the disconnect toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Votre session a bien été déconnectée.", ShadowToast.getTextOfLatestToast());
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
        // A new login with the same credentials fails, since the account was deleted.
        login("dave", "dave-pw");
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
    }
}
