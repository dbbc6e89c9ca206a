package unnamed;

import android.graphics.Bitmap;

/**
 * A pool of reusable {@link Bitmap} objects.
 */
public interface BitmapPool {

  /**
   * Adds the given {@link Bitmap} to the pool.
   *
   * @param bitmap The {@link Bitmap} to add.
   */
  void put(Bitmap bitmap);

  /**
   * Returns a {@link Bitmap} of the given dimensions and {@link Bitmap.Config}.
   *
   * @param width The desired width of the {@link Bitmap} in pixels.
   * @param height The desired height of the {@link Bitmap} in pixels.
   */
  Bitmap get(int width, int height, Bitmap.Config config);

  /**
   * Returns a {@link Bitmap} of the given dimensions and {@link Bitmap.Config} which may contain
   * data from previous uses.
   *
   * @param width The desired width of the {@link Bitmap} in pixels.
   * @param height The desired height of the {@link Bitmap} in pixels.
   */
  Bitmap getDirty(int width, int height, Bitmap.Config config);

  /**
   * Evict all {@link Bitmap}s from the pool.
   */
  void clearMemory();

  /**
   * Trims down the size of the pool by evicting {@link Bitmap}s.
   */
  void trimMemory(int level);
}
