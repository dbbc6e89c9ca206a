package com.dravavia.dev.parions.juste.pronostics;

import android.widget.TextView;

import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.PronoAuthManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** U11: log in through the sign-in dialog, as the user does. */
public class AuthTest extends AppTestBase {
    private AuthDialogFragment openDialog() {
        activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter).performClick();
        settle();
        return (AuthDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_auth");
    }

    private static void type(AuthDialogFragment dialog, int wrapper, String text) {
        ((TextInputLayout) dialog.rootView.findViewById(wrapper)).getEditText().setText(text);
    }

    @Test
    public void loginThroughTheDialog() {
        startMain();
        AuthDialogFragment dialog = openDialog();
        type(dialog, R.id.fragment_auth_pseudo_wrapper, "alice");
        type(dialog, R.id.fragment_auth_password_wrapper, "alice-pw");
        dialog.rootView.findViewById(R.id.fragment_auth_login_button).performClick();
        settle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("drawer " + ((TextView) activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter)).getText());
        System.out.println("user " + PronoAuthManager.getInstance().user + " loggedIn " + PronoAuthManager.getInstance().isLoggedIn());
        System.out.println("creds " + AppPreferences.getInstance().getCredentials());
        System.out.println("dialog showing " + (dialog.getDialog() != null && dialog.getDialog().isShowing()) + " added " + dialog.isAdded());
    }
}
