package unnamed;

import android.text.Html;

/**
 * Chat message row: its author and its text (the message is HTML, as the chat's rich editor writes it).
 */
public class ChatMessageItem {
    public UserInfo author;
    public CharSequence message;

    public ChatMessageItem(UserInfo author, String message) {
        this.author = author;
        this.message = Html.fromHtml(message);
    }

    @Override
    public String toString() {
        return "ChatMessageItem{author=" + author + ", message='" + message + "'}";
    }
}
