/*
 * Holds one data value with its encoder and options so a disk cache can later have it written to a
 * file; write returns the encoder's own success flag.
 */
package unnamed;

import java.io.File;

class DataCacheWriter<DataType> implements com.bumptech.glide.load.engine.cache.DiskCache.Writer {
    private final com.bumptech.glide.load.Encoder<DataType> encoder;
    private final DataType data;
    private final com.bumptech.glide.load.Options options;

    DataCacheWriter(com.bumptech.glide.load.Encoder<DataType> encoder, DataType data,
            com.bumptech.glide.load.Options options) {
        this.encoder = encoder;
        this.data = data;
        this.options = options;
    }

    @Override
    public boolean write(File file) {
        return encoder.encode(data, file, options);
    }
}
