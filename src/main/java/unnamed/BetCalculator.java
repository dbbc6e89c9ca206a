package unnamed;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Reads the stake field and shows the potential gains, the total odds and the number of picks of
 * the bet slip.
 */
public class BetCalculator {
    private final EditText stakeField;
    private final TextView potentialGains;
    private final TextView totalOdds;
    private final TextView pronoCount;

    public BetCalculator(EditText stakeField, TextView potentialGains, TextView totalOdds, TextView pronoCount) {
        this.stakeField = stakeField;
        this.potentialGains = potentialGains;
        this.totalOdds = totalOdds;
        this.pronoCount = pronoCount;
    }

    /**
     * The typed stake, 0.0 when the field does not hold a number.
     */
    public Double getStake() {
        try {
            return Double.valueOf(stakeField.getText().toString());
        } catch (Exception e) {
            return 0.0;
        }
    }

    public void recalculate(double stake, double odds) {
        potentialGains.setText(ShareHelper.formatDecimal(stake * odds));
        totalOdds.setText(ShareHelper.formatDecimal(odds));
        pronoCount.setText(String.valueOf(PronoBasket.getInstance().getPronos().size()));
    }
}
