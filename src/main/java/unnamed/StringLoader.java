/*
 * Turns a string model into a Uri and delegates loading to a Uri loader of the same data type. The
 * three factories ask MultiModelLoaderFactory for the Uri loader of InputStream,
 * ParcelFileDescriptor or AssetFileDescriptor. handles always accepts, and buildLoadData returns
 * null when no Uri can be made or the Uri loader declines it.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.InputStream;

public class StringLoader<Data> implements ModelLoader<String, Data> {
  private final ModelLoader<Uri, Data> uriLoader;

  public StringLoader(ModelLoader<Uri, Data> uriLoader) {
    this.uriLoader = uriLoader;
  }

  // Absolute paths and strings without a scheme are treated as files.
  private static Uri parseUri(String model) {
    Uri uri;
    // "/sdcard/a.png" becomes a file Uri. "img.png" has no scheme, so it also becomes a file Uri,
    // from the relative path. A string with a scheme keeps its parsed Uri. An empty or null string
    // gives null.
    return TextUtils.isEmpty(model)
        ? null
        : (model.charAt(0) == '/'
            ? toFileUri(model)
            : ((uri = Uri.parse(model)).getScheme() == null ? toFileUri(model) : uri));
  }

  private static Uri toFileUri(String model) {
    return Uri.fromFile(new File(model));
  }

  @Override
  public ModelLoader.LoadData<Data> buildLoadData(String model, int width, int height, Options options) {
    Uri uri = parseUri(model);
    // Returning null here is how this loader declines a model, since handles never rejects one.
    return uri == null || !uriLoader.handles(uri) ? null : uriLoader.buildLoadData(uri, width, height, options);
  }

  @Override
  public boolean handles(String model) {
    return true;
  }

  public static class StreamFactory implements ModelLoaderFactory<String, InputStream> {
    @Override
    public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new StringLoader<>(multiFactory.build(Uri.class, InputStream.class));
    }

    @Override
    public void teardown() {
    }
  }

  public static class ParcelFileDescriptorFactory implements ModelLoaderFactory<String, ParcelFileDescriptor> {

    @Override
    public ModelLoader<String, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new StringLoader<>(multiFactory.build(Uri.class, ParcelFileDescriptor.class));
    }

    @Override
    public void teardown() {
    }
  }

  public static final class AssetFileDescriptorFactory implements ModelLoaderFactory<String, AssetFileDescriptor> {

    @Override
    public ModelLoader<String, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new StringLoader<>(multiFactory.build(Uri.class, AssetFileDescriptor.class));
    }

    @Override
    public void teardown() {
    }
  }
}
