/*
 * Operations to store bitmaps, retrieve one by width, height and config, remove one, and report
 * text and byte size.
 */
package unnamed;

import android.graphics.Bitmap;

interface BitmapPoolStrategy {
  void put(Bitmap bitmap);

  Bitmap get(int width, int height, Bitmap.Config config);

  Bitmap removeLast();

  String logBitmap(Bitmap bitmap);

  String logBitmap(int width, int height, Bitmap.Config config);

  int getSize(Bitmap bitmap);
}
