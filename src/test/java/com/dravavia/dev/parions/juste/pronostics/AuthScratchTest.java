package com.dravavia.dev.parions.juste.pronostics;

import android.widget.TextView;

import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.PronoAuthManager;

public class AuthScratchTest extends AppTestBase {
    @Test
    public void staleCredentials() {
        startMain();
        login("bob", "bob-pw");
        // the password changes elsewhere: saved credentials are now wrong
        AppPreferences.getInstance().saveCredentials("bob", unnamed.ShareHelper.encodeBase64("old-pw"));
        controller.pause().stop().destroy();
        PronoAuthManager.getInstance().user = null;
        PronoAuthManager.getInstance().webView = null;
        startMain();
        AuthDialogFragment d = (AuthDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_auth");
        System.out.println("after start: loggedIn " + PronoAuthManager.getInstance().isLoggedIn() + " registered " + AppPreferences.getInstance().isMypronoRegistered()
                + " dialog " + (d != null && d.getDialog() != null && d.getDialog().isShowing()) + " drawer " + ((TextView) activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter)).getText());
        activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter).performClick();
        settle();
        d = (AuthDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_auth");
        System.out.println("after tap: dialog " + (d != null && d.getDialog() != null && d.getDialog().isShowing()) + " silent " + PronoAuthManager.getInstance().silentMode + " form " + (d == null ? null : texts(d.rootView)));
    }
}
