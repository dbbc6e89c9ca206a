package unnamed;

/**
 * Player row of a ranking, friend list or recommended choice (indented under the choice).
 */
public class RankUserItem {
    public int rank;
    public UserInfo user;
    public double reliability;
    public boolean indented;

    public RankUserItem(int rank, UserInfo user, int reliability) {
        this(rank, user, reliability, false);
    }

    public RankUserItem(int rank, UserInfo user, int reliability, boolean indented) {
        this.rank = rank;
        this.user = user;
        this.reliability = reliability;
        this.indented = indented;
    }

    @Override
    public String toString() {
        return "RankUserItem{rank=" + rank + ", user=" + user + '}';
    }
}
