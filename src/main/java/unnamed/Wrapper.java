package unnamed;

/**
 * Holds a value handed out by a {@link WrapperFactory}. recycle releases whatever the wrapper
 * kept for the value.
 */
public interface Wrapper<T> {
    T getValue();

    void recycle();
}
