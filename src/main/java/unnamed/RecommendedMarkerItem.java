package unnamed;

/**
 * Chat message row: its author and its text.
 */
public class RecommendedMarkerItem {
    public UserInfo author;
    public String message;

    public RecommendedMarkerItem(UserInfo author, String message) {
        this.author = author;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RecommendedMarkerItem{author=" + author + ", message='" + message + "'}";
    }
}
