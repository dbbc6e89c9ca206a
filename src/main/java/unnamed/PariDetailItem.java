package unnamed;

/**
 * Summary row of one pari: stake, total odds and gain, already formatted.
 */
public class PariDetailItem {
    public String stake;
    public String totalOdds;
    public String gain;

    public PariDetailItem(String stake, String totalOdds, String gain) {
        this.stake = stake;
        this.totalOdds = totalOdds;
        this.gain = gain;
    }

    @Override
    public String toString() {
        return "PariDetailItem{stake='" + stake + "', totalOdds='" + totalOdds + "', gain='" + gain + "'}";
    }
}
