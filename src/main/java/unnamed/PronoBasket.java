package unnamed;

import android.util.SparseArray;

import com.dravavia.dev.parions.juste.pronostics.fragments.PronoValidationDialogFragment;

/**
 * The bet slip being built: at most one pick per match, keyed by match id.
 */
public class PronoBasket {
    public PronoValidationDialogFragment validationDialog;
    public BetCalculator calculator;
    public int maxPronos = 8;
    private final SparseArray<HalfTimePronostic> pronos = new SparseArray<>();

    private PronoBasket() {
    }

    public static PronoBasket getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public SparseArray<HalfTimePronostic> getPronos() {
        return pronos;
    }

    public boolean isValid() {
        return pronos.size() > 0 && pronos.size() <= maxPronos;
    }

    /**
     * The product of the picks' odds, 1.0 for an empty slip.
     */
    public Double getTotalOdds() {
        double total = 1.0;
        for (int i = 0; i < pronos.size(); i++) {
            total *= pronos.valueAt(i).getCote();
        }
        return total;
    }

    public boolean hasProno(int matchId) {
        return pronos.get(matchId) != null;
    }

    public HalfTimePronostic getProno(int matchId) {
        return pronos.get(matchId);
    }

    /**
     * Refused (false) when the slip is full and the match is not in it yet.
     */
    public boolean addProno(HalfTimePronostic prono) {
        if (!hasProno(prono.id) && pronos.size() >= maxPronos) {
            return false;
        }
        pronos.put(prono.id, prono);
        update();
        return true;
    }

    public void removeProno(int matchId) {
        pronos.remove(matchId);
        update();
    }

    public void clear() {
        pronos.clear();
        update();
    }

    /**
     * Nothing reads a saved slip back, so there is nothing to write.
     */
    public void save() {
    }

    private void update() {
        if (calculator != null) {
            calculator.recalculate(calculator.getStake(), getTotalOdds());
        }
    }

    private static class InstanceHolder {
        private static final PronoBasket INSTANCE = new PronoBasket();
    }
}
