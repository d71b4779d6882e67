/*
 * Stand-in for CameraX's early VideoCapture use case (androidx.camera:camera-core, not served):
 * records the camera's frames, at the frame rate and resolution asked, from startRecording to
 * stopRecording into the file it is given (a Motion JPEG stream: one JPEG after another), then
 * reports the file's Uri.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * No audio is recorded, unlike CameraX's early VideoCapture, which also recorded the microphone.
 */
public final class VideoCapture extends UseCase {
    public static final int ERROR_RECORDING_IN_PROGRESS = 3;
    public static final int ERROR_FILE_IO = 4;
    public static final int ERROR_INVALID_CAMERA = 5;

    private final Size resolution;
    private final int frameRate;
    private OutputStream out;
    private File file;
    private Executor executor;
    private OnVideoSavedCallback callback;
    private long startedAt;
    private long framesWritten;

    private VideoCapture(Size resolution, int frameRate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
    }

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (getOwner() == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null));
            return;
        }
        if (out != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "It is still in video recording!", null));
            return;
        }
        try {
            out = new FileOutputStream(options.file);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
            return;
        }
        file = options.file;
        this.executor = executor;
        this.callback = callback;
        startedAt = SystemClock.uptimeMillis();
        framesWritten = 0;
    }

    public void stopRecording() {
        if (out == null) return;
        OnVideoSavedCallback saved = callback;
        Uri uri = Uri.fromFile(file);
        try {
            out.close();
            executor.execute(() -> saved.onVideoSaved(new OutputFileResults(uri)));
        } catch (IOException e) {
            executor.execute(() -> saved.onError(ERROR_FILE_IO, e.getMessage(), e));
        }
        out = null;
    }

    @Override
    void onFrame() {
        if (out == null) return;
        // The stub keeps to the frame rate by repeating the same grey frame rather than encoding
        // video. At 30 fps, 100 ms after start, due is 100*30/1000+1 = 4, so every frame up to the
        // fourth that has not yet been written is written now.
        long due = (SystemClock.uptimeMillis() - startedAt) * frameRate / 1000 + 1;
        Bitmap image = image(resolution);
        for (; framesWritten < due; framesWritten++) image.compress(Bitmap.CompressFormat.JPEG, 80, out);
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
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

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        private Size resolution = new Size(640, 480);
        private int frameRate = 30;

        public Builder setTargetResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder setVideoFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /** Key frames mean nothing to Motion JPEG, where every frame is whole. */
        public Builder setIFrameInterval(int interval) {
            return this;
        }

        /** The use case records from the camera it is bound with (ProcessCameraProvider). */
        public Builder setCameraSelector(CameraSelector selector) {
            return this;
        }

        /** The stand-in camera's frames are upright already. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture(resolution, frameRate);
        }
    }
}
