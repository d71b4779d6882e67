/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served).
 * There is no camera device here: the provider plays one with a frame clock on the main thread
 * that hands about 30 frames a second to every bound use case whose lifecycle is started. Use
 * cases stay bound until unbound or until their lifecycle is destroyed.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final long FRAME_INTERVAL_MS = 33;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UseCase> bound = new ArrayList<>();
    private final Runnable clock = this::tick;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        // Each call makes a new provider with its own bound list and clock, while CameraX has one
        // provider per process.
        future.set(new ProcessCameraProvider());
        return future;
    }

    /**
     * The selector is ignored here; CameraX picks the camera by it.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case group with destroyed lifecycle.");
        }
        for (UseCase useCase : useCases) {
            // A use case that is already bound is skipped silently, even if it is bound to another
            // lifecycle, where CameraX throws.
            if (useCase == null || bound.contains(useCase)) continue;
            useCase.bind(owner);
            bound.add(useCase);
        }
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event != Lifecycle.Event.ON_DESTROY) return;
            for (UseCase useCase : new ArrayList<>(bound)) {
                if (useCase.getOwner() == source) unbind(useCase);
            }
        });
        handler.removeCallbacks(clock);
        handler.postDelayed(clock, FRAME_INTERVAL_MS);
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase != null && bound.remove(useCase)) useCase.unbind();
        }
    }

    private void tick() {
        for (UseCase useCase : new ArrayList<>(bound)) {
            useCase.frame();
        }
        if (!bound.isEmpty()) handler.postDelayed(clock, FRAME_INTERVAL_MS);
    }
}
