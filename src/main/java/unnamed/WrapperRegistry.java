/*
 * Picks a factory to build an object's wrapper: first an exact match on its runtime class, then
 * the first registered factory whose type is a supertype, and otherwise a fallback that wraps the
 * value in a ValueWrapper. Both public methods lock the registry, so lookups see completed
 * registrations.
 */
package unnamed;

import com.bumptech.glide.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * 包装器的注册表，按对象的类型提供对应的包装器工厂，找不到时使用默认包装器。
 * 包装器注册表是线程安全的。
 */
public class WrapperRegistry {
    /**
     * The fallback lives outside the map; its getType throws, so it could not be registered.
     */
    private static final WrapperFactory<?> defaultFactory = new WrapperFactory<Object>() {
        @Override
        public Class<Object> getType() {
            throw new UnsupportedOperationException("Not implemented");
        }
        @Override
        public Wrapper<Object> create(Object value) {
            return new ValueWrapper(value);
        }
    };
    // 映射关系 <对象类型, 对象的包装器工厂>
    private final Map<Class<?>, WrapperFactory<?>> factories = new HashMap<>();

    /**
     * 为对象创建包装器
     * @param value 需要包装的对象
     * @param <T> 对象类型
     * @return 对象的包装器
     */
    public synchronized <T> Wrapper<T> wrap(T value) {
        Preconditions.checkNotNull(value);

        WrapperFactory<?> factory = factories.get(value.getClass());
        if (factory == null) {
            // HashMap order is unspecified, so when several registered types match, such as Number
            // and Object for an Integer, either may be chosen.
            for (WrapperFactory<?> f : factories.values()) {
                if (f.getType().isAssignableFrom(value.getClass())) {
                    factory = f;
                    break;
                }
            }
        }
        @SuppressWarnings("unchecked")
        WrapperFactory<T> castFactory = (WrapperFactory<T>) (factory != null ? factory : defaultFactory);
        return castFactory.create(value);
    }

    /**
     * 注册包装器工厂，同一类型已有的工厂会被替换。
     * @param factory 要注册的包装器工厂
     */
    public synchronized void register(WrapperFactory<?> factory) {
        factories.put(factory.getType(), factory);
    }

    private static final class ValueWrapper implements Wrapper<Object> {
        private final Object value;

        ValueWrapper(Object value) {
            this.value = value;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        /**
         * There is nothing to release here; the wrapper only holds the reference.
         */
        @Override
        public void recycle() {
        }
    }

}
