/*
 * Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core, not served): hands each
 * camera frame at the target resolution to the analyzer on its executor. Like CameraX's default
 * backpressure strategy, frames that arrive while the analyzer still holds one are dropped.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Size resolution;
    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    private ImageAnalysis(Size resolution) {
        this.resolution = resolution;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onFrame() {
        if (analyzer == null || frameOpen) return;
        frameOpen = true;
        Bitmap image = image(resolution);
        ImageProxy proxy = new ImageProxy() {
            @Override public int getWidth() { return image.getWidth(); }
            @Override public int getHeight() { return image.getHeight(); }
            // Rotation is always 0 here, while CameraX reports each frame's real rotation.
            @Override public ImageInfo getImageInfo() { return () -> 0; }
            @Override public Bitmap toBitmap() { return image; }
            @Override public void close() { frameOpen = false; }
        };
        Analyzer current = analyzer;
        executor.execute(() -> current.analyze(proxy));
    }

    public static final class Builder {
        private Size resolution = new Size(640, 480);

        public Builder setTargetResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(resolution);
        }
    }
}
