package app.layout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

/**
 * Closeable whose close also runs as a lifecycle observer when the observed owner reaches
 * ON_DESTROY.
 */
public interface ScopedResource extends Closeable, LifecycleObserver {
    @Override
    @OnLifecycleEvent(
            Lifecycle.Event.ON_DESTROY
    )
    void close();
}
