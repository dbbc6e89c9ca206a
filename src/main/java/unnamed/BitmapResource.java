package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.Util;

/** Resource class that wraps a Bitmap object and allows it's size to be determined. */
public class BitmapResource implements Resource<Bitmap>, Initializable {
  private final Bitmap bitmap;
  private final BitmapPool bitmapPool;

  /**
   * Returns a BitmapResource wrapping the given Bitmap or null if the given Bitmap is null.
   *
   * @param bitmapPool A non-null {@link BitmapPool}.
   */
  public static BitmapResource create(Bitmap bitmap, BitmapPool bitmapPool) {
    // Null bitmap gives null, whereas the constructor rejects null with an exception.
    if (bitmap == null) {
      return null;
    } else {
      return new BitmapResource(bitmap, bitmapPool);
    }
  }

  /**
   * Constructor for BitmapResource.
   *
   * @param bitmap The Bitmap to wrap.
   */
  public BitmapResource(Bitmap bitmap, BitmapPool bitmapPool) {
    this.bitmap = Preconditions.checkNotNull(bitmap, "Bitmap must not be null");
    this.bitmapPool = Preconditions.checkNotNull(bitmapPool, "BitmapPool must not be null");
  }

  @Override
  public int getSize() {
    return Util.getBitmapByteSize(bitmap);
  }

  @Override
  public Class<Bitmap> getResourceClass() {
    return Bitmap.class;
  }

  @Override
  public void recycle() {
    // Hands the bitmap back to the pool rather than freeing it. The pool may reuse it, so do not
    // use get() after this call.
    bitmapPool.put(bitmap);
  }

  @Override
  public Bitmap get() {
    return bitmap;
  }

  @Override
  public void initialize() {
    // Lets the platform prepare its drawing caches before the first draw.
    bitmap.prepareToDraw();
  }
}
