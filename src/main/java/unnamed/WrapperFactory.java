package unnamed;

/**
 * Builds the {@link Wrapper} for values of one type; {@link WrapperRegistry} looks it up by
 * getType.
 */
public interface WrapperFactory<T> {
    Class<T> getType();

    Wrapper<T> create(T value);
}
