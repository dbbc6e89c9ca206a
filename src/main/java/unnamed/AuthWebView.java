package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The browser that talks to auth.php and post.php. Each finished page hands its URL and text to
 * onPage, which fills PronoAuthManager from the JSON answer
 * {"tId","action","result","status","error","message","data":[...],"user":{...}} and marks the
 * page loaded; loadUrl and postUrl start PronoAuthManager.pollPostResult, which then runs the
 * success or error callback.
 */
public class AuthWebView extends WebView {
    /** The address (as the app built it) and the body of the last page asked for; body null for a GET. */
    public String lastUrl;
    public byte[] lastPostData;

    public AuthWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "AuthBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PronoAuthManager.getInstance().setUrl(originalUrl(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript("AuthBridge.onPage(location.href, document.body ? document.body.innerText : '')", null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PronoAuthManager.getInstance().setErrorCode(20);
                PronoAuthManager.getInstance().markPageLoaded();
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        lastUrl = url;
        lastPostData = null;
        super.loadUrl(SourceRegistry.resolve(url));
        PronoAuthManager.getInstance().pollPostResult();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        lastUrl = url;
        lastPostData = null;
        super.loadUrl(SourceRegistry.resolve(url), additionalHttpHeaders);
        PronoAuthManager.getInstance().pollPostResult();
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        lastUrl = url;
        lastPostData = postData;
        super.postUrl(SourceRegistry.resolve(url), postData);
        PronoAuthManager.getInstance().pollPostResult();
    }

    /**
     * Called by a page when it has finished loading, with its URL and its text.
     */
    @JavascriptInterface
    public void onPage(final String url, final String body) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPage(url, body);
                }
            });
            return;
        }
        PronoAuthManager manager = PronoAuthManager.getInstance();
        manager.setUrl(originalUrl(url));
        try {
            JSONObject answer = new JSONObject(body == null ? "" : body.trim());
            manager.transactionIdAfterLoad = answer.optString("tId", null);
            manager.action = answer.optString("action", "");
            manager.result = answer.optString("result", "");
            manager.setStatus(answer.optString("status", null));
            manager.setMessage(answer.optString("message", null));
            manager.setErrorCode(answer.optInt("error", -1));
            JSONArray data = answer.optJSONArray("data");
            manager.jsonBuffer = data != null ? data : new JSONArray();
            JSONObject user = answer.optJSONObject("user");
            if (user != null) {
                manager.user = readAccount(user);
            }
        } catch (JSONException e) {
            // not an answer of auth.php or post.php (cgu, password reset, login provider pages)
        }
        manager.markPageLoaded();
    }

    /**
     * Logs out of the server: forgets its cookies and the cached pages.
     */
    public void clearSession() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        clearCache(true);
        clearHistory();
    }

    private static UserAccount readAccount(JSONObject json) {
        UserAccount account = new UserAccount();
        account.accountId = json.optString("accountId", null);
        account.userId = account.accountId;
        account.email = json.optString("email", null);
        account.provider = json.optString("provider", null);
        account.validationPending = json.optInt("validationPending", 0) == 1;
        account.description = json.optString("description", null);
        account.setBetMode(json.optString("betMode", null));
        account.info.dataPath = json.optString("dataPath", null);
        account.info.pseudo = json.optString("pseudo", account.info.dataPath);
        account.info.name = json.optString("displayName", account.info.pseudo);
        account.info.avatarUrl = json.optString("avatarUrl", null);
        account.info.anonymous = json.optInt("privateMode", 0) == 1;
        account.info.description = account.description;
        if (json.has("bankroll")) {
            account.info.bankroll = json.optDouble("bankroll");
        }
        return account;
    }

    /**
     * A page address as the app built it: undoes SourceRegistry.resolve.
     */
    private static String originalUrl(String url) {
        String server = System.getProperty("pronostics.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        String prefix = server.replaceAll("/+$", "") + "/";
        return url.startsWith(prefix) ? "https://" + url.substring(prefix.length()) : url;
    }
}
