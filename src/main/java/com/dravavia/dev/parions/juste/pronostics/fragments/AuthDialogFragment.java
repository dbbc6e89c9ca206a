/*
 * Shows a login dialog that cannot be cancelled. The user can sign in with a pseudo and password,
 * create an account, or go through a provider or a web page shown in an embedded web view.
 * onCreateView binds the views and attaches this fragment to the PronoAuthManager singleton. That
 * manager holds the web view, the current URL, the silentMode flag and the success and error
 * callbacks. The fragment starts work through login, loginFromProvider and webView.loadUrl, and
 * exposes public setters and error methods that outside code can use to drive the form.
 * handleBackPress reads lastClickedView, which is set by clicks and pager page changes, together
 * with the manager's URL to decide what the back key does.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.AuthPagerAdapter;
import unnamed.AuthWebView;
import unnamed.PronoAuthManager;
import unnamed.ShareHelper;

public class AuthDialogFragment extends androidx.fragment.app.DialogFragment implements OnClickListener {

    /**
     * Holds the sign-in choice buttons; setFormVisible shows or hides it together with the rest of
     * the form.
     */
    LinearLayout providerListLayout;
    public View rootView;
    /**
     * Holds the web view added by addWebView; handleBackPress hides it on every back press.
     */
    public FrameLayout browserLayout;
    ImageButton facebookButton;
    ImageButton accountButton;
    AppCompatButton loginButton;
    AppCompatButton createAccountButton;
    LinearLayout newAccountLayout;
    private LinearLayout accountLayout;
    private TextInputLayout loginPseudoWrapper;
    private TextInputLayout loginPasswordWrapper;
    private TextInputLayout newMailWrapper;
    private TextInputLayout newPseudoWrapper;
    private TextInputLayout newPasswordWrapper;
    private TextInputLayout newPasswordConfirmWrapper;
    /**
     * The last control the user acted on. onPageSelected also sets it to accountButton for page 0
     * and to createAccountButton for page 1, and handleBackPress reads it to pick the back target.
     */
    private View lastClickedView;
    private TextView switchToNewAccountLink;
    private ViewPager authPager;
    private TextView errorMessage;
    private TextView cguLink;
    private TextView lostPasswordLink;
    private View progressBarLayout;
    private ProgressBar progressBar;
    private View authRelativeLayout;

    /**
     * Marks both login fields as wrong at once, with the invalid-email and invalid-password texts.
     * It clears each error first but does not check which field actually failed.
     */
    public void showLoginErrors() {
        loginPseudoWrapper.setError(null);
        loginPasswordWrapper.setError(null);
        loginPseudoWrapper.setError(getString(R.string.dialog_auth_error_email_invalide));
        loginPasswordWrapper.setError(getString(R.string.dialog_auth_error_password_invalide));
    }

    /**
     * Leaves any web page. Clearing the manager URL makes the next back press skip the URL checks
     * in handleBackPress, and the form and provider list become visible again.
     */
    public void returnToMain() {
        PronoAuthManager.getInstance().setUrl("");
        setFormVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates straight into container and makes the window transparent and title-less.
        // requestFeature is only accepted before the dialog content is set, which is why it runs
        // here in onCreateView.
        rootView = inflater.inflate(R.layout.fragment_dialog_auth, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressBar = rootView.findViewById(R.id.progress_bar_load_auth);
        progressBarLayout = rootView.findViewById(R.id.progress_bar_load_auth_layout);
        LinearLayout contentLayout = rootView.findViewById(R.id.fragment_auth_layout);
        authRelativeLayout = rootView.findViewById(R.id.fragment_auth_relativelayout);
        browserLayout = rootView.findViewById(R.id.fragment_auth_browser_layout);
        providerListLayout = rootView.findViewById(R.id.fragment_auth_provider_list_layout);
        errorMessage = rootView.findViewById(R.id.fragment_auth_error_message);
        cguLink = rootView.findViewById(R.id.fragment_dialog_auth_lire_cgu_et_mentions_legales);
        lostPasswordLink = rootView.findViewById(R.id.fragment_auth_lost_password);

        AuthPagerAdapter authPagerAdapter = new AuthPagerAdapter();
        // The fields of the login and new-account pages below are found through authPager. Those
        // pages must already be in the pager's view tree when the lookups run, or setting the
        // listeners fails on null.
        authPager = rootView.findViewById(R.id.fragment_auth_pager);
        authPager.setAdapter(authPagerAdapter);
        authPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Keeps lastClickedView in step with swipes so the back key matches the visible page.
            // Any index other than 0 or 1 leaves it unchanged. Clearing the URL stops an earlier
            // web page from steering handleBackPress.
            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    lastClickedView = accountButton;
                } else if (i == 1) {
                    lastClickedView = createAccountButton;
                }
                PronoAuthManager.getInstance().setUrl("");
            }
        });

        // Touches outside the dialog do not close it; the key listener below takes over the back
        // key instead.
        setCancelable(false);

        facebookButton = rootView.findViewById(R.id.auth_facebook);
        accountButton = rootView.findViewById(R.id.auth_account);
        newAccountLayout = authPager.findViewById(R.id.fragment_new_auth_account_layout);
        newMailWrapper = authPager.findViewById(R.id.fragment_new_auth_mail_wrapper);
        newPseudoWrapper = authPager.findViewById(R.id.fragment_new_auth_pseudo_wrapper);
        newPasswordWrapper = authPager.findViewById(R.id.fragment_new_auth_password_wrapper);
        newPasswordConfirmWrapper = authPager.findViewById(R.id.fragment_new_auth_password_confirm_wrapper);
        createAccountButton = authPager.findViewById(R.id.fragment_auth_create_account_button);

        accountLayout = authPager.findViewById(R.id.fragment_auth_account_layout);
        loginPseudoWrapper = authPager.findViewById(R.id.fragment_auth_pseudo_wrapper);
        loginPasswordWrapper = authPager.findViewById(R.id.fragment_auth_password_wrapper);
        loginButton = authPager.findViewById(R.id.fragment_auth_login_button);
        switchToNewAccountLink = authPager.findViewById(R.id.fragment_auth_switchto_new_account_page);
        switchToNewAccountLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        cguLink.setOnClickListener(this);
        lostPasswordLink.setOnClickListener(this);

        // Default back target. With accountButton here, a back press that matches no URL and no
        // other view dismisses the dialog.
        lastClickedView = accountButton;


        // attachFragment gets true only when a provider is stored and the account is registered;
        // otherwise it gets false.
        if (AppPreferences.getInstance().getProvider() != null && AppPreferences.getInstance().isMypronoRegistered())
            PronoAuthManager.getInstance().attachFragment(this, true);
        else
            PronoAuthManager.getInstance().attachFragment(this, false);

        // Consumes every back key event but acts only on ACTION_DOWN, so one press runs
        // handleBackPress once instead of again on ACTION_UP. Other keys return false and keep
        // their default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        handleBackPress();
                        ShareHelper.hideKeyboard(AuthDialogFragment.this);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        return rootView;
    }


    /**
     * Looks browserLayout up again if the field is null. If addView throws, for example because
     * the web view already has a parent, the exception is printed and the view is not added.
     */
    public void addWebView(AuthWebView webview) {

        if (browserLayout == null)
            browserLayout = rootView.findViewById(R.id.fragment_auth_browser_layout);

        try {
            browserLayout.addView(webview);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows the general error line; onResume and every click in onClick hide it again.
     */
    public void showErrorMessage(String errorMessage) {
        this.errorMessage.setVisibility(View.VISIBLE);
        this.errorMessage.setText(errorMessage);
    }

    /**
     * Clears the old error and turns the error area back on, since account creation validation
     * switches it off, then shows the given text.
     */
    public void showMailError(String errorMessage) {
        newMailWrapper.setError(null);
        newMailWrapper.setErrorEnabled(true);
        newMailWrapper.setError(errorMessage);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showNewPseudoError(String errorMessage) {
        newPseudoWrapper.setError(null);
        newPseudoWrapper.setErrorEnabled(true);
        newPseudoWrapper.setError(errorMessage);
    }

    /**
     * Refills the login fields only when both a stored user and a stored password exist; the
     * password goes through ShareHelper.decodeBase64 before it is shown. Callbacks are cleared
     * before autoLogin so ones left by an earlier click do not fire for the automatic attempt.
     */
    @Override
    public void onResume() {

        super.onResume();
        String user = AppPreferences.getInstance().getCredentials().get("user");
        String pass = AppPreferences.getInstance().getCredentials().get("password");
        if (pass != null && user != null) {
            loginPseudoWrapper.getEditText().setText(user);
            loginPasswordWrapper.getEditText().setText(ShareHelper.decodeBase64(pass));
        }

        PronoAuthManager.getInstance().clearCallbacks();

        PronoAuthManager.getInstance().autoLogin();

        errorMessage.setVisibility(View.GONE);

    }

    /**
     * A pseudo needs at least 3 characters: "abc" passes and "ab" fails.
     */
    public boolean isPseudoValid(String pseudo) {
        return pseudo.length() > 2;
    }

    /**
     * A password needs at least 6 characters: "abcdef" passes and "abcde" fails.
     */
    public boolean isPasswordValid(String password) {
        return password.length() > 5;
    }

    /**
     * Active/désactive les champs de saisie normaux
     */
    public void setFormVisible(boolean visible) {

        // Shows or hides the pager, its surrounding layout, the terms link and the provider list
        // together; browserLayout is left as it is.
        if (visible) {
            authPager.setVisibility(View.VISIBLE);
            authRelativeLayout.setVisibility(View.VISIBLE);
            cguLink.setVisibility(View.VISIBLE);
            setProviderListVisible(true);
        } else {
            authPager.setVisibility(View.GONE);
            authRelativeLayout.setVisibility(View.GONE);
            cguLink.setVisibility(View.GONE);
            setProviderListVisible(false);
        }
    }

    public void setLostPasswordVisible(boolean visible) {
        if (visible) {
            lostPasswordLink.setVisibility(View.VISIBLE);
        } else
            lostPasswordLink.setVisibility(View.GONE);
    }

    /**
     * Active/désactive la progress bar
     */
    public void setProgressVisible(boolean visible) {


        PronoAuthManager.getInstance().getFragment();

        AnalyticsManager.getInstance().mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PronoAuthManager.getInstance().getFragment();
            }
        });
        // The progress views appear only when visible is true and the manager is not in
        // silentMode; every other case hides them. The null checks let this run before
        // onCreateView has bound the views.
        if (visible && !PronoAuthManager.getInstance().silentMode) {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            if (progressBarLayout != null)
                progressBarLayout.setVisibility(View.VISIBLE);


        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (progressBarLayout != null)
                progressBarLayout.setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View view) {
        // Every click first hides the error line, drops callbacks from earlier requests and
        // records the view for handleBackPress, then branches on which control it was.
        errorMessage.setVisibility(View.GONE);

        PronoAuthManager.getInstance().clearCallbacks();
        lastClickedView = view;


        if (view == lostPasswordLink) {
            // Shows the progress views, resets the manager's page-load state and sets a success
            // callback that makes the web view visible. The typed pseudo is encoded with
            // Uri.encode into the v parameter, so an empty field sends an empty value.
            setProgressVisible(true);
            PronoAuthManager.getInstance().resetPageLoad();
            PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    PronoAuthManager.getInstance().setWebVisible(true);
                }
            });

            String url = "https://app.example/pronostics-foot/pages/reset_passwd.php?v=" + Uri.encode(loginPseudoWrapper.getEditText().getText().toString());

            PronoAuthManager.getInstance().webView.loadUrl(url);

        } else if (view == cguLink) {
            // Same sequence as the lost-password branch, but it loads the terms page, whose exact
            // URL handleBackPress checks for.
            setProgressVisible(true);
            PronoAuthManager.getInstance().resetPageLoad();
            PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    PronoAuthManager.getInstance().setWebVisible(true);
                }
            });
            PronoAuthManager.getInstance().webView.loadUrl("https://app.example/cgu.txt");
        } else if (view == switchToNewAccountLink) {
            // Hides the web view and moves the pager to item 2.
            PronoAuthManager.getInstance().setWebVisible(false);
            authPager.setCurrentItem(2);


        } else if (view == createAccountButton) {
            ShareHelper.hideKeyboard(this);


            PronoAuthManager.getInstance().setUrl("");

            // All four fields are reset, then each rule is checked on its own so several errors
            // can show at once: password under 6 characters, pseudo under 3, empty email, and a
            // password that differs from its confirmation. The mismatch error overwrites any
            // password length error. For example, pseudo "ab" with matching valid passwords and an
            // email shows only the pseudo error and sends nothing.
            String newEmail = newMailWrapper.getEditText().getText().toString();
            String newPassword = newPasswordWrapper.getEditText().getText().toString();
            String newPasswordConfirm = newPasswordConfirmWrapper.getEditText().getText().toString();
            String newPseudo = newPseudoWrapper.getEditText().getText().toString();

            newMailWrapper.setErrorEnabled(false);
            newPasswordWrapper.setErrorEnabled(false);
            newPasswordConfirmWrapper.setErrorEnabled(false);
            newPseudoWrapper.setErrorEnabled(false);

            newMailWrapper.setError(null);
            newPasswordWrapper.setError(null);
            newPasswordConfirmWrapper.setError(null);
            newPseudoWrapper.setError(null);


            if (!isPasswordValid(newPassword))
                newPasswordWrapper.setError(getString(R.string.dialog_auth_error_taille_minimale_mot_de_passe));
            if (!isPseudoValid(newPseudo))
                newPseudoWrapper.setError(getString(R.string.dialog_auth_error_taille_minimale_login));

            if (newEmail.equals(""))
                newMailWrapper.setError(getString(R.string.dialog_auth_error_email_necessaire));

            if (!newPassword.equals(newPasswordConfirm)) {
                newPasswordWrapper.setError(getString(R.string.dialog_auth_error_mots_de_passe_doit_etre_identiques));
                newPasswordConfirmWrapper.setError(getString(R.string.dialog_auth_error_mots_de_passe_doit_etre_identiques));
            } else if (isPasswordValid(newPassword) && isPseudoValid(newPseudo) && !newEmail.equals("")) {
                // Sends "z", the pseudo, the email and the Base64-encoded password with true as
                // the last argument; the plain login branch passes false there.
                PronoAuthManager.getInstance().login("z", newPseudo, newEmail, ShareHelper.encodeBase64(newPassword), true);
                setProgressVisible(true);
            }

        } else if (view == loginButton) {

            ShareHelper.hideKeyboard(this);

            PronoAuthManager.getInstance().setUrl("");
            PronoAuthManager.getInstance().setWebVisible(false);


            String loginPassword = loginPasswordWrapper.getEditText().getText().toString();
            String loginPseudo = loginPseudoWrapper.getEditText().getText().toString();

            loginPseudoWrapper.setErrorEnabled(false);
            loginPasswordWrapper.setErrorEnabled(false);

            loginPseudoWrapper.setError(null);
            loginPasswordWrapper.setError(null);


            // An empty password is reported first and ends the check, so an empty pseudo is
            // flagged only once a password has been typed. When both are filled, the pseudo is
            // passed as both the second and the third login argument.
            if (loginPassword.equals(""))
                loginPasswordWrapper.setError(getString(R.string.dialog_auth_error_saisir_mdp));
            else if (!loginPseudo.equals("")) {
                PronoAuthManager.getInstance().login("z", loginPseudo, loginPseudo, ShareHelper.encodeBase64(loginPassword), false);
                setProgressVisible(true);
            }
            else {
                loginPseudoWrapper.setError(getString(R.string.dialog_auth_error_saisir_email));
            }


        } else {
            PronoAuthManager.getInstance().clearCallbacks();

            if (view == facebookButton) {

                // Shows the web view and hides both account pages before asking the manager to log
                // in through provider "f".
                PronoAuthManager.getInstance().setWebVisible(true);
                accountLayout.setVisibility(View.GONE);
                newAccountLayout.setVisibility(View.GONE);
                PronoAuthManager.getInstance().loginFromProvider("f");
            } else if (view == accountButton) {

                // Returns from any web view to both account pages and hides the progress views.
                setProgressVisible(false);
                PronoAuthManager.getInstance().setUrl("");
                PronoAuthManager.getInstance().setWebVisible(false);
                newAccountLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
            }
        }

        // An exception from the analytics flush is printed and ignored, so it cannot stop click
        // handling.
        try {
            AnalyticsManager.getInstance().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Active/désactive la liste de sélection du mode d'autantification
     */
    public void setProviderListVisible(boolean visible) {

        if (visible)
            providerListLayout.setVisibility(View.VISIBLE);
        else
            providerListLayout.setVisibility(View.GONE);
    }


    /**
     * Always hides browserLayout, then picks one target in order. On the reset-password page
     * (matched by prefix, since the URL carries a query) or the terms page, it returns to the
     * form. On a social login URL it steps back through the web view history while it can, else
     * returns to the form. After account creation it shows pager page 0. After the provider
     * button, the lost-password link or the terms link it returns to the form. In any other case
     * it dismisses the dialog. The URL checks come first, so an open web page takes priority over
     * lastClickedView.
     */
    public void handleBackPress() {

        browserLayout.setVisibility(View.GONE);


        if (PronoAuthManager.getInstance().getUrl().startsWith("https://app.example/pronostics-foot/pages/reset_passwd.php")) {
            returnToMain();
        } else if (PronoAuthManager.getInstance().getUrl().equals("https://app.example/cgu.txt")) {
            returnToMain();
        } else if (PronoAuthManager.getInstance().isSocialLoginUrl(PronoAuthManager.getInstance().getUrl())) {

            if (PronoAuthManager.getInstance().webView != null && PronoAuthManager.getInstance().webView.canGoBack()) {
                PronoAuthManager.getInstance().webView.goBack();
            } else
                returnToMain();
        } else if (lastClickedView == createAccountButton) {
            authPager.setCurrentItem(0);
        } else if (lastClickedView == facebookButton || lastClickedView == lostPasswordLink || lastClickedView == cguLink) {
            returnToMain();
        } else {
            dismiss();
        }
    }

}
