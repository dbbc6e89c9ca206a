package unnamed;

import java.io.Serializable;

/**
 * A player as shown in rankings, friend lists and profiles. dataPath is the key of the player's
 * files on the server (cache/users/&lt;dataPath&gt;/...); the loader sets it along with pseudo.
 */
public class UserInfo implements Serializable, Comparable<UserInfo> {
    public Integer rank;
    public boolean anonymous;
    public String name;
    public String avatarUrl;
    public String pseudo;
    public String dataPath;
    public String description;
    public int pronosCount;
    public int winsCount;
    public int advicesCount;
    public int followingCount;
    public int followersCount;
    public int pendingCount;
    public Double bankroll;
    public Double gainRate;
    /** The owner of a friends or followers list viewed by another player (highlighted in the list). */
    public boolean otherUser;

    /**
     * True when this player is the logged-in user.
     */
    public boolean isSelf() {
        UserAccount me = PronoAuthManager.getInstance().user;
        return me != null && dataPath != null && dataPath.equals(me.info.dataPath);
    }

    /**
     * Highest bankroll first; players without a bankroll come last, then by name.
     */
    @Override
    public int compareTo(UserInfo another) {
        if (bankroll != null && another.bankroll != null && !bankroll.equals(another.bankroll)) {
            return another.bankroll.compareTo(bankroll);
        }
        if (bankroll != null && another.bankroll == null) {
            return -1;
        }
        if (bankroll == null && another.bankroll != null) {
            return 1;
        }
        String n1 = name == null ? "" : name;
        String n2 = another.name == null ? "" : another.name;
        return n1.compareToIgnoreCase(n2);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "rank=" + rank +
                ", anonymous=" + anonymous +
                ", name='" + name + '\'' +
                ", pseudo='" + pseudo + '\'' +
                ", dataPath='" + dataPath + '\'' +
                ", bankroll=" + bankroll +
                ", gainRate=" + gainRate +
                '}';
    }
}
