/*
 * Stand-in for CameraX's Preview use case (androidx.camera:camera-core, not served): called
 * members only. The stand-in's preview surface (PreviewView) shows no camera image.
 */
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
