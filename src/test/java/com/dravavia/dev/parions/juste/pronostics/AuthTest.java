/*
 * Drives MainActivity's sign-in dialog, drawer header and logout button against the stub server
 * started by AppTestBase. It checks what the user sees (toasts, field errors, dialog state) and
 * what the app keeps (saved credentials, the mypronos flag, Firebase topic operations). Each test
 * begins with startMain(), and most actions end with settle(), so the salt request, the auth page
 * handed back by browse() and the main looper's posts have all run before the asserts. Two tests
 * change that path: one points the pronostics.server property at its own refusing HTTP server, and
 * the other never settles, so the auth page is never answered.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import unnamed.AppPreferences;
import unnamed.PronoAuthManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** U11 log in / create an account / auto-login, U12 log out: the sign-in dialog and the drawer's header. */
public class AuthTest extends AppTestBase {
    /**
     * Taps the drawer's login button as the user would, then returns the last shown
     * AuthDialogFragment, or null when none opened.
     */
    private AuthDialogFragment openDialog() {
        tap(activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter));
        return dialog(AuthDialogFragment.class);
    }

    /**
     * Only sets the EditText inside the TextInputLayout with id wrapper; typing alone clicks
     * nothing and runs no tasks.
     */
    private static void type(AuthDialogFragment dialog, int wrapper, String text) {
        ((TextInputLayout) dialog.rootView.findViewById(wrapper)).getEditText().setText(text);
    }

    /**
     * The error text the form put on that wrapper, or null when the field shows none.
     */
    private static CharSequence error(AuthDialogFragment dialog, int wrapper) {
        return ((TextInputLayout) dialog.rootView.findViewById(wrapper)).getError();
    }

    /**
     * Takes null at each step, so a null result from dialog() or a dismissed dialog both count as
     * not showing.
     */
    private static boolean showing(AuthDialogFragment dialog) {
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /**
     * The drawer's login button also serves as its header: the tests expect the pseudo there when
     * logged in and the se_connecter label otherwise.
     */
    private String drawerHeader() {
        return ((TextView) activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter)).getText().toString();
    }

    /**
     * Whether Firebase's queue of topic (un)subscriptions ("S!topic", "U!topic", shared by the tests of one JVM)
     * holds these operations; Firebase writes it from its own thread, so this waits up to 3 s.
     */
    private static boolean queued(String operations) throws InterruptedException {
        // 60 tries with a 50 ms sleep each make the 3 s wait, because Firebase writes the queue
        // from its own thread after the app's call returns.
        for (int i = 0; i < 60; i++) {
            // contains works on the whole queue string, so the operations must appear as one run
            // in that order, e.g. the bob entry directly followed by the carol entry, not merely
            // both somewhere.
            if (FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", "").contains(operations)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void loginFromTheDrawer() throws Exception {
        startMain();
        login("alice", "alice-pw");
        // A successful login closes the dialog, shows the welcome toast and the pseudo in the
        // drawer, and saves both the credentials and the mypronos registration.
        assertFalse(showing(dialog(AuthDialogFragment.class)));
        assertEquals("Welcome alice", ShadowToast.getTextOfLatestToast());
        assertEquals("alice", drawerHeader());
        assertEquals("alice", AppPreferences.getInstance().getCredentials().get("user"));
        assertTrue(AppPreferences.getInstance().isMypronoRegistered());
        // the friends' publications (bob, carol) are subscribed
        assertTrue(queued("S!user-prono-publication-bob,S!user-prono-publication-carol"));
    }

    @Test
    public void refusedLoginsAreShownInTheForm() {
        startMain();
        AuthDialogFragment dialog = openDialog();
        type(dialog, R.id.fragment_auth_pseudo_wrapper, "alice");
        // This first click is checked without settle(): the missing-password error is set at once,
        // before any request is made.
        dialog.rootView.findViewById(R.id.fragment_auth_login_button).performClick();
        assertEquals(activity.getString(R.string.dialog_auth_error_saisir_mdp), error(dialog, R.id.fragment_auth_password_wrapper));
        type(dialog, R.id.fragment_auth_password_wrapper, "wrong-pw");
        dialog.rootView.findViewById(R.id.fragment_auth_login_button).performClick();
        // With a wrong password, settle() lets the salt and auth.php round trip finish; the
        // refusal marks both fields and shows the lost-password link.
        settle();
        assertTrue(showing(dialog));
        assertEquals(activity.getString(R.string.dialog_auth_error_email_invalide), error(dialog, R.id.fragment_auth_pseudo_wrapper));
        assertEquals(activity.getString(R.string.dialog_auth_error_password_invalide), error(dialog, R.id.fragment_auth_password_wrapper));
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.fragment_auth_lost_password).getVisibility());
        // The Facebook button only yields the unavailable-provider message inside the dialog; the
        // asserts that follow show that nothing was logged in or saved.
        dialog.rootView.findViewById(R.id.auth_facebook).performClick();
        settle();
        assertTrue(texts(dialog.rootView), texts(dialog.rootView).contains("La connexion par ce fournisseur n'est pas disponible"));
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.se_connecter), drawerHeader());
        assertNull(AppPreferences.getInstance().getCredentials().get("user"));
    }

    @Test
    public void createAnAccount() {
        startMain();
        AuthDialogFragment dialog = openDialog();
        dialog.rootView.findViewById(R.id.fragment_auth_switchto_new_account_page).performClick();
        type(dialog, R.id.fragment_new_auth_pseudo_wrapper, "alice");
        type(dialog, R.id.fragment_new_auth_mail_wrapper, "erin@example.org");
        type(dialog, R.id.fragment_new_auth_password_wrapper, "erin-pw");
        type(dialog, R.id.fragment_new_auth_password_confirm_wrapper, "erin-pw");
        // The pseudo "alice" is already taken on the stub server, so only the pseudo field errs;
        // the next try uses "erin" with bob's address, so only the mail field errs.
        dialog.rootView.findViewById(R.id.fragment_auth_create_account_button).performClick();
        settle();
        assertEquals("Ce login est déjà utilisé !", error(dialog, R.id.fragment_new_auth_pseudo_wrapper));
        type(dialog, R.id.fragment_new_auth_pseudo_wrapper, "erin");
        type(dialog, R.id.fragment_new_auth_mail_wrapper, "bob@example.org");
        dialog.rootView.findViewById(R.id.fragment_auth_create_account_button).performClick();
        settle();
        assertEquals("Cette adresse e-mail est déjà utilisée !", error(dialog, R.id.fragment_new_auth_mail_wrapper));
        // The "&" in the address checks that the e-mail reaches user.email unchanged after going
        // through the form's post.
        type(dialog, R.id.fragment_new_auth_mail_wrapper, "erin&co@example.org");
        dialog.rootView.findViewById(R.id.fragment_auth_create_account_button).performClick();
        settle();
        assertFalse(showing(dialog));
        assertEquals("erin", drawerHeader());
        assertEquals("erin&co@example.org", PronoAuthManager.getInstance().user.email);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Bienvenue erin ! Votre compte est créé."));
    }

    @Test
    public void savedCredentialsLogInAtStart() {
        startMain();
        login("alice", "alice-pw");
        // Only the in-memory login state is cleared here; the preferences written by the first
        // login stay, so the second startMain() has to log in from them alone.
        controller.pause().stop().destroy();
        // a new start of the app: nothing in memory, the preferences on disk
        PronoAuthManager.getInstance().user = null;
        PronoAuthManager.getInstance().webView = null;
        startMain();
        assertEquals("alice", drawerHeader());
        assertTrue(PronoAuthManager.getInstance().isLoggedIn());
        assertFalse(showing(dialog(AuthDialogFragment.class)));
    }

    @Test
    public void refusedSavedPasswordGivesTheFormBack() {
        startMain();
        login("bob", "bob-pw");
        // the password was changed meanwhile (profile, other device): the saved one is refused at the next start
        AppPreferences.getInstance().saveCredentials("bob", unnamed.ShareHelper.encodeBase64("old-pw"));
        // The saved password is now the base64 of "old-pw", so the start-up login is refused; the
        // drawer must stay logged out and the form must open with its pager visible.
        controller.pause().stop().destroy();
        PronoAuthManager.getInstance().user = null;
        PronoAuthManager.getInstance().webView = null;
        startMain();
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.se_connecter), drawerHeader());
        AuthDialogFragment dialog = openDialog();
        assertTrue(showing(dialog));
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.fragment_auth_pager).getVisibility());
    }

    @Test
    public void logoutFromTheDrawer() throws Exception {
        startMain();
        login("alice", "alice-pw");
        activity.findViewById(R.id.fragment_navigation_drawer_disconnect).performClick();
        settle();
        assertEquals("Votre session a bien été déconnectée.", ShadowToast.getTextOfLatestToast());
        assertTrue(queued("U!user-prono-publication-bob,U!user-prono-publication-carol"));
        assertEquals(activity.getString(R.string.se_connecter), drawerHeader());
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
        assertNull(AppPreferences.getInstance().getCredentials().get("user"));
        assertFalse(AppPreferences.getInstance().isMypronoRegistered());
        selectDrawerRow(activity.getString(R.string.drawer_profil));
        assertEquals(activity.getString(R.string.msg_connection_necessaire_pour_fonctionnalite), ShadowToast.getTextOfLatestToast());
    }

    /** A login answered with error 6 is tried once more; the second refusal is shown in the form. */
    @Test
    public void aRefusedRetryIsShownInTheForm() throws Exception {
        startMain();
        // A loopback server on a free port answers each auth.php request with error 6 and every
        // other request (the salt) with "1234"; logins counts only auth.php hits, so exactly one
        // retry gives 2.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int[] logins = {0};
        refusing.createContext("/", ex -> {
            // The tId is copied from the request's query into the answer's tId field.
            String tId = ex.getRequestURI().getQuery().replaceAll(".*tId=(\\w+).*", "$1");
            boolean auth = ex.getRequestURI().getPath().endsWith("auth.php");
            logins[0] += auth ? 1 : 0;
            byte[] body = (auth ? "{\"tId\":\"" + tId + "\",\"action\":\"auth\",\"result\":\"KO\",\"status\":\"error\",\"error\":6,\"message\":\"Session expirée\"}" : "1234").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // From here resolve() sends every app host to this server; the finally stops it even when
        // login throws.
        System.setProperty("pronostics.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            login("alice", "alice-pw");
        } finally {
            refusing.stop(0);
        }
        assertEquals(2, logins[0]);
        AuthDialogFragment dialog = dialog(AuthDialogFragment.class);
        assertTrue(texts(dialog.rootView), texts(dialog.rootView).contains("Session expirée"));
        assertFalse(PronoAuthManager.getInstance().isLoggedIn());
    }

    /** A login page that never finishes loading ends, after the 30 polls, as a lost connection: the form and its message. */
    @Test
    public void aLoginPageThatNeverLoadsEndsInAnError() {
        startMain();
        AuthDialogFragment dialog = openDialog();
        type(dialog, R.id.fragment_auth_pseudo_wrapper, "alice");
        type(dialog, R.id.fragment_auth_password_wrapper, "alice-pw");
        dialog.rootView.findViewById(R.id.fragment_auth_login_button).performClick();
        // the salt, then no browser: the page is never handed back
        background.runAll();
        // The background tasks run once and the looper idles for 20 s, but browse() is never
        // called, so all of the app's polls must fall within that time and end in the
        // lost-connection message with the form back and the progress bar gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(texts(dialog.rootView), texts(dialog.rootView).contains(activity.getString(R.string.msg_internet_inacessible)));
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.fragment_auth_pager).getVisibility());
        assertEquals(View.GONE, dialog.rootView.findViewById(R.id.progress_bar_load_auth_layout).getVisibility());
    }

    /** One back press (key down, key up) from the terms, or from the new-account page after a refused creation, goes back to the login form. */
    @Test
    public void termsOrNewAccountThenBackKeyReturnsToTheForm() {
        startMain();
        AuthDialogFragment dialog = openDialog();
        dialog.rootView.findViewById(R.id.fragment_dialog_auth_lire_cgu_et_mentions_legales).performClick();
        settle();
        assertEquals(View.VISIBLE, dialog.browserLayout.getVisibility());
        assertEquals("https://app.example/cgu.txt", PronoAuthManager.getInstance().getUrl());
        // A single ACTION_DOWN is enough to close the terms view; the getUrl check above shows the
        // terms page was loaded.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(View.GONE, dialog.browserLayout.getVisibility());
        assertEquals(View.VISIBLE, dialog.rootView.findViewById(R.id.fragment_auth_pager).getVisibility());
        assertTrue(showing(dialog));

        dialog.rootView.findViewById(R.id.fragment_auth_switchto_new_account_page).performClick();
        // Creating with empty fields is refused without settle(); a full back press (down, then
        // up) must then return the pager to page 0, the login form, while the dialog stays shown.
        dialog.rootView.findViewById(R.id.fragment_auth_create_account_button).performClick();
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(showing(dialog));
        assertEquals(0, ((ViewPager) dialog.rootView.findViewById(R.id.fragment_auth_pager)).getCurrentItem());
    }
}
