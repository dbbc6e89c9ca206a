package unnamed;

import java.util.List;

/**
 * One choice ("1", "N" or "2") of a market among the recommended pronostics. Its players are kept in
 * children while the row is collapsed.
 */
public class RecommendedItem {
    public int index;
    public String choice;
    public int backgroundRes;
    public int playerCount;
    public String pronostic;
    public Double reliability;
    public List<Object> children;
    public boolean expanded;

    public RecommendedItem(int index, String choice, int backgroundRes, int playerCount, String pronostic, Double reliability) {
        this.index = index;
        this.choice = choice;
        this.backgroundRes = backgroundRes;
        this.playerCount = playerCount;
        this.pronostic = pronostic;
        this.reliability = reliability;
    }

    @Override
    public String toString() {
        return "RecommendedItem{index=" + index + ", choice='" + choice + "', playerCount=" + playerCount + ", reliability=" + reliability + '}';
    }
}
