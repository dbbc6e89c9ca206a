package unnamed;

/**
 * Header row of one market (FDJ index and description) in the recommended pronostics.
 */
public class MarketMarkerItem {
    public Integer fdjIndex;
    public String description;
    public int count;

    public MarketMarkerItem(int fdjIndex, String description, int count) {
        this.fdjIndex = fdjIndex;
        this.description = description;
        this.count = count;
    }
}
