/*
 * Wraps a Glide Resource in a pooled, lockable holder. obtain takes a wrapper from a thread-safe
 * pool of 20, and a new wrapper is made when the pool is empty; it starts locked. recycle while
 * locked only records the request. unlock then performs it, recycling the wrapped resource and
 * returning the wrapper to the pool.
 */
package unnamed;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

/**
 * Holds a resource locked until it is unlocked; a recycle requested while locked runs on unlock.
 */
final class RefCountedResource<Z> implements Resource<Z>, FactoryPools.Poolable {
  private static final Pool<RefCountedResource<?>> POOL =
      FactoryPools.threadSafe(
          20,
          new FactoryPools.Factory<RefCountedResource<?>>() {
            @Override
            public RefCountedResource<?> create() {
              return new RefCountedResource<>();
            }
          });
  private final StateVerifier stateVerifier = StateVerifier.newInstance();
  private Resource<Z> resource;
  private boolean isLocked;
  private boolean releaseRequested;

  private void init(Resource<Z> resource) {
    this.releaseRequested = false;
    this.isLocked = true;
    this.resource = resource;
  }

  static <Z> RefCountedResource<Z> obtain(Resource<Z> resource) {
    @SuppressWarnings("unchecked") RefCountedResource<Z> result =
        (RefCountedResource<Z>) POOL.acquire();
    // The pool's factory creates a wrapper when none is free, so acquire is expected to return
    // non-null.
    Preconditions.checkNotNull(result);
    result.init(resource);
    return result;
  }

  private void releaseToPool() {
    // Dropping the reference keeps a pooled wrapper from holding a recycled resource.
    resource = null;
    POOL.release(this);
  }

  @Override
  public Class<Z> getResourceClass() {
    return resource.getResourceClass();
  }

  @Override
  public Z get() {
    return resource.get();
  }

  @Override
  public int getSize() {
    return resource.getSize();
  }

  @Override
  public synchronized void recycle() {
    // After the pool takes the wrapper back, the verifier makes a further recycle or unlock throw.
    stateVerifier.throwIfRecycled();

    releaseRequested = true;
    if (!isLocked) {
      resource.recycle();
      releaseToPool();
    }
  }

  synchronized void unlock() {
    stateVerifier.throwIfRecycled();

    if (!isLocked) {
      throw new IllegalStateException("Already unlocked");
    }
    isLocked = false;

    // recycle is re-entered under the same lock, and since isLocked is now false, it recycles and
    // pools the wrapper.
    if (releaseRequested) {
      recycle();
    }
  }

  @Override
  public StateVerifier getVerifier() {
    return stateVerifier;
  }
}
