/*
 * Turns Glide's Transformation contract into a simpler per-bitmap hook. transform checks the
 * requested size, resolves the original-size sentinel, calls the subclass's transformBitmap with
 * the shared pool, and wraps the result. Subclasses also supply a string key that is fed into
 * Glide's disk cache key, so equal keys must produce equal output.
 */
package com.dravavia.dev.parions.juste.pronostics.customlayout;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import unnamed.BitmapResource;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.engine.Resource;

public abstract class BaseBitmapTransformation implements Transformation<Bitmap>{
    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight){
        // Only positive sizes or the original-size sentinel are accepted. For example, a width of
        // 0 throws before any bitmap is read.
        if (!Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException("Cannot apply transformation on width: "
                    + outWidth + " or height: " + outHeight
                    + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap toTransform = resource.get();
        // Integer.MIN_VALUE stands for the original size
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        // With outWidth Integer.MIN_VALUE on a 300x200 source, the target becomes 300x200.
        // Explicit sizes pass through unchanged.
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
        Bitmap transformed = transformBitmap(context.getApplicationContext(), bitmapPool, toTransform, targetWidth, targetHeight);

        final Resource<Bitmap> result;
        // If the subclass returned the same bitmap, the incoming resource is handed back as is
        // rather than wrapped again. A new bitmap is wrapped with the pool so it can be recycled.
        if (toTransform.equals(transformed)) {
            result = resource;
        } else {
            result = BitmapResource.create(transformed, bitmapPool);
        }
        return result;
    }
    /**
     * Receives the application context and the already resolved target size, never the sentinel.
     * It may return toTransform itself when nothing changes.
     */
    protected abstract Bitmap transformBitmap(Context context, BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight);

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getCacheKey().getBytes());
    }
    public abstract String getCacheKey();
}
