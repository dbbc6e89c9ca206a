/*
 * Singleton that drives a login carried out inside a web view shown in an auth dialog.
 * attachFragment must run first, because it sets the fragment and the web view that the other
 * methods use. login, loginFromProvider, autoLogin and postData load auth.php or post to post.php,
 * each with a fresh transaction id. Fields such as url, result, action, transactionIdAfterLoad and
 * pageLoaded are written from outside through setters and public fields. pollPostResult waits for
 * markPageLoaded and then runs one of the success, error or finish callbacks that login installed.
 * Those callbacks update the dialog, the navigation drawer, saved preferences and push topic
 * subscriptions.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravavia.dev.parions.juste.pronostics.R;
import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.FmtMenuNavDrawer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PronoAuthManager {
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that creation happen only once.
     */
    private static class InstanceHolder {
        private final static PronoAuthManager INSTANCE = new PronoAuthManager();
    }
    private static final SecureRandom RANDOM = new SecureRandom();
    public UserAccount user;
    /**
     * action and result are written from outside; isAuthNeeded reads action "auth" with result
     * "needed" as the logged-out pair, and pollPostResult treats result "OK" as success.
     */
    public String action;
    public String result = "";
    public JSONArray jsonBuffer = new JSONArray();
    public AuthWebView webView;
    private String status;
    private String message;
    private String transactionId;
    /**
     * Id reported back after a page load; hasTransactionChanged compares it with transactionId
     * from the latest request.
     */
    public String transactionIdAfterLoad;
    /**
     * Cleared by resetPageLoad and set by markPageLoaded; pollPostResult keeps polling while it is
     * false.
     */
    private boolean pageLoaded = false;
    private String url = "";
    /**
     * URL seen at the end of the previous dispatch, so a social login page that has just
     * redirected still counts as social once more.
     */
    private String previousUrl = "";
    private Runnable finishCallback;
    private Runnable successCallback;
    private Runnable errorCallback;
    /**
     * -1 means no error; login resets it, and the poll timeout sets 20 so the error callback shows
     * the no-internet message.
     */
    int errorCode = -1;
    /**
     * Limits the automatic retry in login's error callback to one attempt per user-started login.
     */
    private boolean retried = false;
    private AuthDialogFragment fragment;
    /**
     * When set, getFragment hides the dialog and setWebVisible keeps the web view gone whatever it
     * is asked.
     */
    public boolean silentMode = false;
    /**
     * Tick counter for pollPostResult's 500 ms polling; reset to 1 at the start of each poll.
     */
    public Integer attempts = 1;

    private PronoAuthManager() {
    }

    /**
     * Runs the finish callback at most once: an IllegalStateException from it is printed and
     * swallowed and the slot is still cleared, while other exception types propagate and leave it
     * set.
     */
    private void runFinishCallback() {
        if (this.finishCallback != null) {
            try {
                this.finishCallback.run();
            } catch (IllegalStateException e) {


                e.printStackTrace();
            }
            setFinishCallback(null);
        }
    }

    private void runErrorCallback() {
        // Kept in a local variable so the identity check below can tell whether the callback
        // replaced itself while running.
        Runnable callback = this.errorCallback;
        if (callback != null) {
            try {
                callback.run();
            } catch (IllegalStateException e) {


                e.printStackTrace();
            }
            // A retry started by the callback has installed its own, which stays.
            if (this.errorCallback == callback) setErrorCallback(null);
        }
    }

    /**
     * Same run-once rule as the finish callback: only IllegalStateException is swallowed before
     * the slot is cleared.
     */
    private void runSuccessCallback() {
        if (this.successCallback != null) {

            try {
                this.successCallback.run();
            } catch (IllegalStateException e) {


                e.printStackTrace();
            }
            setSuccessCallback(null);
        }
    }

    public static PronoAuthManager getInstance() {

        return InstanceHolder.INSTANCE;
    }

    public void pollPostResult() {
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, normally the main thread.
        final Handler handler = new Handler();
        // Restarts the count; the runnable increments it after every tick, including ticks that
        // only repost.
        PronoAuthManager.getInstance().attempts = 1;
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Trace: ticks with attempts 1 to 29 repost after 500 ms while the page is
                // unloaded, so the tick with attempts 30 falls through after about 14.5 s. A page
                // that finishes loading only at that tick still takes the timeout branch, because
                // attempts is checked first.
                if (PronoAuthManager.this.attempts < 30 && !PronoAuthManager.this.isPageFullyLoaded()) {
                    handler.postDelayed(this, 500);
                } else {
                    if (PronoAuthManager.this.attempts >= 30) {
                        AnalyticsManager.getInstance().getNavDrawer().getProgressBar().setVisibility(View.GONE);
                        // No answer in time is handled as a lost connection.
                        getInstance().setStatus("error");
                        getInstance().setErrorCode(20);
                        PronoAuthManager.this.runErrorCallback();
                        PronoAuthManager.this.getFragment().setProgressVisible(false);
                        return;
                    } else {
                        try {
                            // An error code 20 set before the page settled wins over every URL
                            // check below.
                            if (PronoAuthManager.this.errorCode == 20) {
                                getInstance().setStatus("error");
                                getInstance().setErrorCode(20);
                                getInstance().result = "ERR_INTERNET_DISCONNECTED";


                                PronoAuthManager.this.runErrorCallback();
                                AnalyticsManager.getInstance().showToast("Internet ne semble pas accessible.");
                            } else if ((PronoAuthManager.this.isSocialLoginUrl(PronoAuthManager.this.url) || PronoAuthManager.this.isSocialLoginUrl(PronoAuthManager.this.previousUrl) || PronoAuthManager.this.isExemptUrl(PronoAuthManager.this.url))) {
                                if (!PronoAuthManager.this.isAuthNeeded()) {
                                    if (PronoAuthManager.this.isExemptUrl(PronoAuthManager.this.url)) {
                                        PronoAuthManager.this.runSuccessCallback();
                                    } else {
                                        if (PronoAuthManager.this.result.equals("OK")) {
                                            PronoAuthManager.this.runSuccessCallback();
                                        } else {
                                            // A social page without an OK result runs the finish
                                            // callback, which keeps the dialog open and reveals
                                            // the web view instead of reporting an error.
                                            if (isSocialLoginUrl(PronoAuthManager.this.url)) {
                                                PronoAuthManager.this.runFinishCallback();
                                            } else {
                                                PronoAuthManager.this.runErrorCallback();
                                            }
                                        }
                                    }
                                } else {
                                    // Auth is still needed, so the web view is revealed before the
                                    // error callback runs.
                                    PronoAuthManager.this.setWebVisible(true);
                                    PronoAuthManager.this.runErrorCallback();
                                }
                            } else {
                                // Ordinary pages: a reply whose transaction id differs from the
                                // latest request's is reported as an error before auth or result
                                // are checked.
                                if (PronoAuthManager.this.hasTransactionChanged()) {
                                    PronoAuthManager.this.runErrorCallback();
                                } else {
                                    if (!PronoAuthManager.this.isAuthNeeded()) {
                                        if (PronoAuthManager.this.isExemptUrl(PronoAuthManager.this.url)) {
                                            PronoAuthManager.this.runSuccessCallback();
                                        } else {
                                            if (PronoAuthManager.this.result.equals("OK")) {
                                                PronoAuthManager.this.runSuccessCallback();
                                            } else {

                                                PronoAuthManager.this.runErrorCallback();
                                            }
                                        }
                                    } else {

                                        PronoAuthManager.this.setWebVisible(true);
                                        PronoAuthManager.this.runErrorCallback();
                                    }
                                }
                            }
                            // An empty action and empty result after the dispatch clear the saved
                            // provider and the registered flag.
                            if (getInstance().action.equals("") && getInstance().result.equals("")) {
                                AppPreferences.getInstance().setProvider(null);
                                AppPreferences.getInstance().setMypronoRegistered(false);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        PronoAuthManager.this.getFragment().setProgressVisible(false);
                        // Recorded so the next dispatch can still recognise a social page that has
                        // just been left.
                        PronoAuthManager.this.previousUrl = PronoAuthManager.this.url;
                    }
                }
                // Also runs after a repost, so the next tick sees the higher count; the timeout
                // branch returns before it gets here.
                PronoAuthManager.this.attempts = PronoAuthManager.this.attempts + 1;
            }
        });


    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Each call builds a fresh AuthWebView, empties the fragment's browserLayout so only the new
     * view remains, and applies silent mode first so that later getFragment calls hide or show the
     * dialog to match.
     */
    public void attachFragment(AuthDialogFragment fragment, boolean silent) {
        this.fragment = fragment;
        setSilentMode(silent);
        webView = new AuthWebView(AnalyticsManager.getInstance().mainActivity);

        try {
            fragment.browserLayout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.addWebView(webView);
        webView.setTag("webview");
    }

    public void setErrorCallback(Runnable errorCallback) {

        this.errorCallback = errorCallback;
    }

    /**
     * Starts a login by loading auth.php in the web view; the three callbacks installed here are
     * run by pollPostResult once the page settles. provider, username and password choose one of
     * three URL forms in onPostExecute.
     */
    public void login(final String provider, final String username, final String mode, final String password, final boolean fullLogin) {

        getFragment().setProgressVisible(true);

        try {
            AnalyticsManager.getInstance().getNavDrawer().getProgressBar().setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AnalyticsManager.getInstance().setBusy(true);
        } catch (Exception e) {

            e.printStackTrace();
        }



        // Extra request header sent with each of the auth.php loads below.
        final Map headers = new HashMap();
        headers.put("Referer", "<referer-token>");


        // Clears the state of any earlier attempt so it does not mix with the new result;
        // resetPageLoad also makes pollPostResult wait for the new page.
        resetPageLoad();
        setStatus(null);
        setMessage(null);
        setErrorCode(-1);
        setSuccessCallback(new Runnable() {
            @Override
            public void run() {

                PronoAuthManager.this.retried = false;
                PronoAuthManager.this.setWebVisible(false);
                PronoAuthManager.this.fragment.dismiss();
                PronoAuthManager.this.fragment.setProgressVisible(false);
                AnalyticsManager.getInstance().getNavDrawer().getProgressBar().setVisibility(View.GONE);
                // Profile and welcome steps run only for status OK, while the registered flag and
                // provider below are saved for every success, including exempt pages.
                if (PronoAuthManager.this.status.equals("OK")) {

                    // The welcome toast and topic subscription happen only while the account is
                    // not yet marked registered, which the lines below then set.
                    if (!AppPreferences.getInstance().isMypronoRegistered()) {
                        AnalyticsManager.getInstance().showToast("Welcome " + PronoAuthManager.this.user.info.pseudo);

                        new SubscribeTopicsTask(PronoAuthManager.this.user.info.dataPath, true).execute();
                    }

                    FmtMenuNavDrawer f = AnalyticsManager.getInstance().getNavDrawer();
                    UserInfo userInfo = PronoAuthManager.this.user.info;
                    f.updateUserProfile(userInfo.pseudo,userInfo.avatarUrl);

                    try {
                        AnalyticsManager.getInstance().mainActivity.refreshUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                AppPreferences.getInstance().setMypronoRegistered(true);
                AppPreferences.getInstance().setProvider(provider);
                // An account whose email is "nomail" is prompted for an address; otherwise a
                // pending server message is shown once, because consumeMessage clears it.
                if (PronoAuthManager.this.user.email.equals("nomail")) {

                    AnalyticsManager.getInstance().mainActivity.showNewEmailDialog();
                } else if (PronoAuthManager.this.hasMessage()) {
                    AnalyticsManager.getInstance().showDialog(AnalyticsManager.getInstance().mainActivity, "Message du serveur", PronoAuthManager.this.consumeMessage(), null);
                }
                // Credentials are saved only when both were given, so provider logins leave stored
                // credentials untouched.
                if (username != null && password != null) {

                    AppPreferences.getInstance().saveCredentials(username, password);
                }
                try {
                    AnalyticsManager.getInstance().refresh();
                    AnalyticsManager.getInstance().refreshUserData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PronoAuthManager.this.setStatus(null);
                PronoAuthManager.this.setMessage(null);
            }
        });
        // Error handling restores the form, then picks a message from status, errorCode, the
        // transaction ids and whether credentials were given; every path clears status and
        // message.
        setErrorCallback(new Runnable() {
            @Override
            public void run() {

                PronoAuthManager.this.getFragment().setProgressVisible(false);
                PronoAuthManager.this.setWebVisible(false);
                AnalyticsManager.getInstance().getNavDrawer().getProgressBar().setVisibility(View.GONE);
                PronoAuthManager.this.getFragment().setFormVisible(true);
                // Maintenance is tested before the error code, so a maintenance status shows the
                // server message whatever errorCode holds.
                if (PronoAuthManager.this.isMaintenance()) {
                    AnalyticsManager.getInstance().showToast("Le serveur est en cours de maintenance.");
                    PronoAuthManager.this.getFragment().showErrorMessage(PronoAuthManager.this.message);
                    PronoAuthManager.this.setStatus(null);
                    PronoAuthManager.this.setMessage(null);
                } else if (PronoAuthManager.this.status.equals("error")) {


                    // Codes 996 to 999 show a field error and fall through to clear the registered
                    // flag; 20, 5, 15 and the default case return early and keep it.
                    switch (PronoAuthManager.this.errorCode) {
                        case 20:
                            PronoAuthManager.this.getFragment().returnToMain();
                            PronoAuthManager.this.getFragment().showErrorMessage(AnalyticsManager.getInstance().mainActivity.getResources().getString(R.string.msg_internet_inacessible));
                            PronoAuthManager.this.setStatus(null);
                            PronoAuthManager.this.setMessage(null);
                            return;

                        case 5:
                            PronoAuthManager.this.getFragment().returnToMain();
                            PronoAuthManager.this.getFragment().showErrorMessage(PronoAuthManager.this.message);
                            PronoAuthManager.this.setStatus(null);
                            PronoAuthManager.this.setMessage(null);
                            return;
                        case 15:
                            PronoAuthManager.this.setWebVisible(true);
                            PronoAuthManager.this.getFragment().showErrorMessage(PronoAuthManager.this.message);
                            PronoAuthManager.this.setStatus(null);
                            PronoAuthManager.this.setMessage(null);
                            return;
                        case 996:
                            PronoAuthManager.this.getFragment().showNewPseudoError(PronoAuthManager.this.message);
                            break;
                        case 997:
                            PronoAuthManager.this.getFragment().showMailError(PronoAuthManager.this.message);
                            break;
                        case 998:
                            PronoAuthManager.this.getFragment().showMailError("Cette adresse e-mail est déjà utilisée !");
                            break;
                        case 999:
                            PronoAuthManager.this.getFragment().showNewPseudoError("Ce login est déjà utilisé !");
                            break;
                        default:
                            // retry once on error 6 or when the transaction id changed
                            if ((PronoAuthManager.this.errorCode == 6 || PronoAuthManager.this.hasTransactionChanged())
                                    && !PronoAuthManager.this.retried) {
                                // Set before calling login so that the retry's own error callback
                                // gives up; login replaces all three callbacks, and
                                // runErrorCallback keeps the newly installed error callback.
                                PronoAuthManager.this.retried = true;
                                PronoAuthManager.this.login(provider, username, mode, password, fullLogin);
                                PronoAuthManager.this.setStatus(null);
                                PronoAuthManager.this.setMessage(null);
                                return;
                            }
                            // Reset so that the next login started by the user may retry once
                            // again.
                            PronoAuthManager.this.retried = false;
                            PronoAuthManager.this.getFragment().showErrorMessage(PronoAuthManager.this.message);
                            PronoAuthManager.this.setStatus(null);
                            PronoAuthManager.this.setMessage(null);
                            return;
                    }
                    AppPreferences.getInstance().setMypronoRegistered(false);
                    PronoAuthManager.this.setStatus(null);
                    PronoAuthManager.this.setMessage(null);
                } else if (PronoAuthManager.this.hasTransactionChanged()) {
                    PronoAuthManager.this.getFragment().showErrorMessage("Identifiant de transaction invalide.");
                    PronoAuthManager.this.setStatus(null);
                    PronoAuthManager.this.setMessage(null);
                } else if (username != null || password != null) {
                    PronoAuthManager.this.getFragment().showLoginErrors();
                    PronoAuthManager.this.getFragment().setLostPasswordVisible(true);
                    AppPreferences.getInstance().setMypronoRegistered(false);
                    PronoAuthManager.this.setStatus(null);
                    PronoAuthManager.this.setMessage(null);
                } else {
                    PronoAuthManager.this.setStatus(null);
                    PronoAuthManager.this.setMessage(null);
                }
            }
        });
        // Used by pollPostResult for social pages without an OK result: it leaves the dialog open
        // and reveals the web view unless silent mode is on.
        setFinishCallback(new Runnable() {
            @Override
            public void run() {

                PronoAuthManager.this.getFragment().setProgressVisible(false);
                PronoAuthManager.getInstance().setWebVisible(true);
            }
        });
        // The salt is fetched off the main thread, while encryption and the web view load happen
        // in onPostExecute on the main thread, where WebView calls must run.
        new AsyncTask<Void, Void, Void>() {
            String salt;




            protected Void doInBackground(Void... params) {
                this.salt = AnalyticsManager.getInstance().downloader.fetchSalt();
                return null;
            }

            protected void onPostExecute(Void aVoid) {

                CipherHelper crypto = new CipherHelper("YOUR_AES_KEY_16B");
                String encPass;
                try {
                    // The password is encrypted as "s:" + salt + "/" + password and then encoded;
                    // if that fails, a fixed masked string is sent in its place.
                    encPass = CipherHelper.encode(crypto.encrypt("s:" + this.salt + "/" + password));
                } catch (Exception e) {
                    e.printStackTrace();
                    encPass = "*****************";
                }



                // Stays "none" only when getToken throws; a null token is formatted into the URL
                // as "null".
                String token = "none";
                try {
                    token = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // fullLogin sends username, mode, encrypted password and n=1; without both
                // credentials only the provider is sent; otherwise provider z is sent with
                // username and encrypted password. Each form generates a new transaction id, which
                // hasTransactionChanged later checks.
                if (fullLogin) {
                    AuthWebView view = PronoAuthManager.this.webView;
                    String format = "%s/%s?p=z&u=%s&m=%s&pw=%s&n=1&tId=%s&tk=%s";
                    Object[] objArr =
                            new Object[]{"https://app.example/pronostics-foot/", "auth.php", Uri.encode(username), Uri.encode(mode), encPass, PronoAuthManager.this.generateTransactionId(), token};

                    view.loadUrl(String.format(format,objArr), headers);

                } else if (username == null || password == null) {
                    AuthWebView view = PronoAuthManager.this.webView;
                    String format = "%s/%s?p=%s&tId=%s&tk=%s";
                    Object[] objArr = new Object[]{"https://app.example/pronostics-foot/", "auth.php", provider, PronoAuthManager.this.generateTransactionId(), token};

                    view.loadUrl(String.format(format,objArr), headers);
                } else {
                    AuthWebView view = PronoAuthManager.this.webView;
                    String format = "%s/%s?p=z&u=%s&pw=%s&tId=%s&tk=%s";
                    Object[] objArr = new Object[]{"https://app.example/pronostics-foot/", "auth.php", Uri.encode(username), encPass, PronoAuthManager.this.generateTransactionId(), token};

                    view.loadUrl(String.format(format,objArr), headers);
                }
            }
        }.execute();
    }

    /**
     * Posts the map to post.php as a form body with a new transaction id. Example: {a: "x y"}
     * gives "a=x+y&", because keys are appended unencoded, values are URL-encoded in UTF-8 and the
     * trailing & is kept. A null map posts an empty body.
     */
    public synchronized void postData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                    sb.append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Clears the loaded flag before posting so pollPostResult waits for this response
            // rather than the previous page.
            resetPageLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.webView.postUrl(String.format("%s/%s?tId=%s", new Object[]{"https://app.example/pronostics-foot/", "post.php", generateTransactionId()}), sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    /**
     * Exact match for the terms page and prefix match for the password reset page with any query;
     * pollPostResult counts both as success when auth is not needed.
     */
    public boolean isExemptUrl(String url) {
        return url.equals("https://app.example/cgu.txt") || url.startsWith("https://app.example/pronostics-foot/pages/reset_passwd.php");
    }

    /**
     * Must run while user is set, because the topic unsubscription reads user.info.dataPath before
     * user is cleared. Setting action "auth" with result "needed" makes isAuthNeeded report logged
     * out.
     */
    public void logout() {
        new SubscribeTopicsTask(this.user.info.dataPath, false).execute();
        this.user = null;
        this.action = "auth";
        this.result = "needed";
        setStatus(null);
        setMessage(null);
        this.jsonBuffer = null;
        AppPreferences.getInstance().clearProvider();
        AppPreferences.getInstance().setMypronoRegistered(false);
        AppPreferences.getInstance().saveCredentials(null, null);
        clearCallbacks();

        this.webView.clearSession();
        AnalyticsManager.getInstance().getNavDrawer().showLoginButton();
        AnalyticsManager.getInstance().mainActivity.setUser(null);

        AnalyticsManager.getInstance().showToast("Votre session a bien été déconnectée.");
        AnalyticsManager.getInstance().getNavDrawer().selectItem(0);
    }

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    /**
     * Silent mode overrides b, so the browser area and the web view stay GONE; both always receive
     * the same state.
     */
    public void setWebVisible(boolean b) {
        int state;
        if (!b || this.silentMode) {
            state = View.GONE;
        } else {
            state = View.VISIBLE;
        }
        getFragment().browserLayout.setVisibility(state);
        this.webView.setVisibility(state);
    }

    /**
     * Substring checks match anywhere in the URL, so a query parameter containing "google" also
     * counts; the hybridauth callback URL is matched by prefix.
     */
    public boolean isSocialLoginUrl(String url) {
        if (url.contains("google")) {
            return true;
        }
        if (url.contains("facebook")) {
            return true;
        }
        if (url.contains("twitter")) {
            return true;
        }
        if (url.startsWith("https://app.example/pronostics-foot/hybridauth/?hauth.done=")) {
            return true;
        }
        return false;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFinishCallback(Runnable finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void loginFromProvider(String provider) {
        // With action "loadFromProvider", isAuthNeeded returns false until action is set back to
        // "auth"; login without credentials then loads the provider-only URL form.
        this.action = "loadFromProvider";
        login(provider, null, null, null, false);
    }

    public int getErrorCode() {

        return this.errorCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Getter with a side effect: each call shows or hides the fragment's dialog according to
     * silentMode, including calls made through resetPageLoad and setWebVisible. It returns null
     * before attachFragment has run.
     */
    public AuthDialogFragment getFragment() {
        if (!(this.fragment == null || this.fragment.getDialog() == null)) {
            if (this.silentMode) {
                this.fragment.getDialog().hide();
            } else {
                this.fragment.getDialog().show();
            }
        }
        return this.fragment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Read-once: returns the message and clears it, so hasMessage is false afterwards.
     */
    public String consumeMessage() {
        String savedMsg = this.message;
        setMessage(null);
        return savedMsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Replaces the stored id with a random 64-bit value written as unsigned hex without leading
     * zeros, for example -1 gives "ffffffffffffffff" and 255 gives "ff".
     */
    public String generateTransactionId() {

        this.transactionId = Long.toHexString(RANDOM.nextLong());
        return this.transactionId;
    }

    public boolean hasMessage() {
        // The literal text "null" counts as no message, just as null and the empty string do.
        return (this.message == null || this.message.equals("") || this.message.equals("null")) ? false : true;
    }

    /**
     * True only when action is "auth", result is "needed" and the URL is not a social login page;
     * an exception, such as a null action or url, also gives true. Example: action "auth" with
     * result "OK" gives false.
     */
    public boolean isAuthNeeded() {
        Boolean needed = Boolean.valueOf(false);
        try {
            if (isSocialLoginUrl(this.url) || !this.action.equals("auth") || !this.result.equals("needed")) {
                return needed.booleanValue();
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isLoggedIn() {
        // Requires both a user object and isAuthNeeded being false.
        return (this.user == null || isAuthNeeded()) ? false : true;
    }

    public boolean hasTransactionChanged() {
        // Any difference counts as changed, including a null transactionIdAfterLoad when no id has
        // been reported back.
        return !this.transactionId.equals(this.transactionIdAfterLoad);
    }

    public boolean isMaintenance() {
        return this.status != null && this.status.equals("maintenance");
    }

    public boolean isPageFullyLoaded() {
        return this.pageLoaded;
    }

    public void clearCallbacks() {
        this.finishCallback = null;
        this.successCallback = null;
        this.errorCallback = null;
    }

    /**
     * Logs in only when a provider is saved and the account is marked registered, and shows the
     * form otherwise. Saved credentials lead to provider "z" with the saved user passed as both
     * username and mode; a missing user or password falls back to a provider login.
     */
    public void autoLogin() {
        if (AppPreferences.getInstance().getProvider() == null || !AppPreferences.getInstance().isMypronoRegistered()) {
            getFragment().setFormVisible(true);
            return;
        }
        getFragment().setFormVisible(false);
        Map<String, String> savedCredentials = AppPreferences.getInstance().getCredentials();
        if (savedCredentials.get("user") == null || savedCredentials.get("password") == null) {
            loginFromProvider(AppPreferences.getInstance().getProvider());
        } else {
            login("z", savedCredentials.get("user"), savedCredentials.get("user"), savedCredentials.get("password"), false);
        }
    }

    /**
     * Shares the instance lock with postData; pollPostResult polls the flag set here.
     */
    public synchronized void markPageLoaded() {
        this.pageLoaded = true;
    }

    public void resetPageLoad() {
        // Also shows the progress indicator through getFragment, so attachFragment must have run
        // before this is called.
        getFragment().setProgressVisible(true);
        this.pageLoaded = false;
    }

    /**
     * Downloads the user's friend list from cache/users/<userId>/friends in the background as a
     * comma-separated string, then subscribes to or unsubscribes from one Firebase topic per entry
     * on the main thread. Example: "12,34" gives topics user-prono-publication-12 and
     * user-prono-publication-34.
     */
    class SubscribeTopicsTask extends AsyncTask<Void, Void, Void> {
        boolean subscribe = true;
        String[] topics;
        String userId;

        public SubscribeTopicsTask(String userId, boolean subscribe) {
            this.subscribe = subscribe;
            this.userId = userId;
        }

        protected Void doInBackground(Void... params) {

            this.topics = AnalyticsManager.getInstance().downloader.download(String.format("%s%s%s/%s", new Object[]{"https://app.example/pronostics-foot/", "cache/users/", this.userId, "friends"})).split(",");
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            String topic = "user-prono-publication-";

            try {
                // An exception thrown inside the loop stops it at that entry, and the later topics
                // are left unchanged.
                for (int i = 0; i < this.topics.length; i++) {
                    StringBuilder sb;
                    if (this.subscribe) {
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        sb = new StringBuilder();
                        sb.append(topic);
                        sb.append(this.topics[i]);
                        messaging.subscribeToTopic(sb.toString());
                    } else {
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        sb = new StringBuilder();
                        sb.append(topic);
                        sb.append(this.topics[i]);
                        messaging.unsubscribeFromTopic(sb.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(aVoid);
        }
    }


}
