package unnamed;

/**
 * Friend search result row.
 */
public class FriendItem {
    public String displayName;
    public String dataPath;
    public String photoUrl;

    public void prepare() {
    }
}
