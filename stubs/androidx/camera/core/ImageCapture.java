/*
 * Stand-in for CameraX's ImageCapture (androidx.camera:camera-core, not served): takePicture
 * writes the camera's current image as a JPEG to the file it is given (mirrored when the metadata
 * says so) and reports the file's Uri, or an error when the use case is not bound.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    /**
     * Every picture has this fixed size; there is no target resolution to set.
     */
    private static final Size RESOLUTION = new Size(1280, 960);
    private final int captureMode;

    private ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        // Capture and file writing both run on the caller's executor, whereas CameraX runs only
        // the callbacks there.
        executor.execute(() -> {
            if (getOwner() == null) {
                callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null));
                return;
            }
            Bitmap image = image(RESOLUTION);
            if (options.metadata.reversedHorizontal) {
                Matrix mirror = new Matrix();
                mirror.setScale(-1, 1);
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mirror, false);
            }
            int quality = captureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 85 : 100;
            // No Exif data is written with the JPEG, unlike CameraX, which saves the image's
            // metadata.
            try (OutputStream out = new FileOutputStream(options.file)) {
                image.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e));
                return;
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file)));
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Metadata {
        private boolean reversedHorizontal;

        public void setReversedHorizontal(boolean reversedHorizontal) {
            this.reversedHorizontal = reversedHorizontal;
        }
    }

    public static final class OutputFileOptions {
        private final File file;
        private final Metadata metadata;

        private OutputFileOptions(File file, Metadata metadata) {
            this.file = file;
            this.metadata = metadata;
        }

        public static final class Builder {
            private final File file;
            private Metadata metadata = new Metadata();

            public Builder(File file) {
                this.file = file;
            }

            public Builder setMetadata(Metadata metadata) {
                this.metadata = metadata;
                return this;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file, metadata);
            }
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }
}
