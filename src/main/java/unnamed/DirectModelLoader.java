/*
 * Glide ModelLoader that hands the model object itself back as the loaded data. buildLoadData keys
 * each load on the model through ObjectKey, so cache hits follow the model's equals and hashCode.
 * It pairs that key with a fetcher that returns the same object at once, reported as local data of
 * its runtime class. The Factory always returns the shared loader, and handles accepts every
 * model.
 */
package unnamed;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * 把[Model]实例直接作为data提供的loader
 */
public class DirectModelLoader<Model> implements ModelLoader<Model, Model> {

    /**
     * One shared loader serves all model types; the unchecked cast in getInstance works because
     * the loader keeps no state tied to Model.
     */
    private static final DirectModelLoader<?> INSTANCE = new DirectModelLoader<Object>();

    @SuppressWarnings("unchecked")
    public static <T> DirectModelLoader<T> getInstance() {
        return (DirectModelLoader<T>) INSTANCE;
    }


    // 此构造器可用实例化,但通常使用上面函数得到实例对象
    @Deprecated
    public DirectModelLoader() {
    }

    @Override
    public LoadData<Model> buildLoadData(Model model, int width, int height, com.bumptech.glide.load.Options options) {

        // Width, height and options are ignored, so every size requested for the same model shares
        // one key and one fetch.
        return new LoadData<>(new ObjectKey(model),new ObjectDataFetcher<>(model));
    }

    @Override
    public boolean handles(Model model) {
        return true;
    }


    /**
     * A factory for producing {@link  DirectModelLoader} instances.
     *
     * @param <Model> The type of the model returned as data.
     */
    public static class Factory<Model> implements ModelLoaderFactory<Model, Model> {

        private static final Factory<?> INSTANCE = new Factory<>();

        @SuppressWarnings({"unused","unchecked"})
        public static <T> Factory<T> getInstance() {
            return (Factory<T>) INSTANCE;
        }

        // 此构造器可用实例化,但通常使用上面函数得到实例对象
        @Deprecated
        public Factory(){}

        @Override
        public ModelLoader<Model, Model> build(MultiModelLoaderFactory multiFactory) {
            return DirectModelLoader.getInstance();
        }

        @Override
        public void teardown() {
        }
    }


    /**
     * 直接把model本身作为data提供的类
     *
     * @param <Model> The type of the model returned as data.
     */
    private static class ObjectDataFetcher<Model> implements DataFetcher<Model> {

        private final Model model;

        ObjectDataFetcher(Model model) {
            this.model = model;
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<Model> getDataClass() {
            // The runtime class of the model, so a subclass instance reports the subclass rather
            // than the declared Model type.
            return (Class<Model>) model.getClass();
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.LOCAL;
        }

        @Override
        public void loadData(com.bumptech.glide.Priority priority, DataCallback<? super Model> callback) {
            // Delivers synchronously on the calling thread, which leaves cancel and cleanup with
            // nothing to stop or release.
            callback.onDataReady(model);
        }
    }
}
