/*
 * Cache contract mapping Glide keys to Glide engine resources, not to the Resource interface in
 * this package, with put, clear, memory trimming by pressure level and a listener for removed
 * resources.
 */
package unnamed;

import com.bumptech.glide.load.engine.Resource;

/**
 * 资源缓存
 */
public interface ResourceCache {
    Resource<?> get(com.bumptech.glide.load.Key key);

    /**
     * put 一个元素到缓存中的，可能会返回一个元素
     */
    Resource<?> put(com.bumptech.glide.load.Key key, Resource<?> resource);

    /**
     *  清空缓存
     */
    void clear();

    /**
     *  释放内存
     * @param level 释放的压力级别
     */
    void trimMemory(int level);

    /**
     *  设置资源监听
     */
    void setResourceRemovedListener(ResourceRemovedListener listener);

    /**
     * Callback that receives each resource removed from the cache.
     */
    interface ResourceRemovedListener {
        void onResourceRemoved(Resource<?> removed);
    }


}
