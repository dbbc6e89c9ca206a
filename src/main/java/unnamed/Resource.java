package unnamed;

/**
 * 定义了一个资源接口
 */
public interface Resource<Z> {

    /**
     * 返回资源
     */
    Z get();

    /**
     * 返回资源的大小
     */
    int getSize();

    /**
     *  返回资源class
     */
    Class<Z> getResourceClass();

    /**
     *  回收资源
     */
    void recycle();
}
