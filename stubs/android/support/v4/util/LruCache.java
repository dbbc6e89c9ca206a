// Stand-in for the support library's android.support.v4.util.LruCache (com.android.support:support-v4 is not
// served): progresspieview 1.0.4 needs only the (int) constructor, get and put, which androidx's LruCache has.
package android.support.v4.util;

public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
