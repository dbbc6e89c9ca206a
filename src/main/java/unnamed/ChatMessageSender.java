package unnamed;

/**
 * A chat message being sent through the logged-in web view: its HTML and its client timestamp
 * (milliseconds, as text). The post itself goes through PronoAuthManager.postData.
 */
public class ChatMessageSender {
    public final AuthWebView webView;
    public final String html;
    public final String timestamp;

    public ChatMessageSender(AuthWebView webView, String html, String timestamp) {
        this.webView = webView;
        this.html = html;
        this.timestamp = timestamp;
    }
}
