package unnamed;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * The odds of a match keyed by their FDJ index.
 */
public class OddsMap<T> extends SparseArray<T> implements Serializable {
}
