/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, not served): process
 * reports the faces in view (FaceDetection.setFacesInView) that show in the image and are at
 * least minFaceSize of its width, with the smiling and eye-open probabilities only in
 * classification mode ALL and the tracking id only with tracking enabled.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        List<Face> faces = new ArrayList<>();
        for (Face face : FaceDetection.facesInView()) {
            Rect box = face.getBoundingBox();
            boolean shows = box.right > 0 && box.bottom > 0 && box.left < image.getWidth() && box.top < image.getHeight();
            if (!shows || box.width() < options.minFaceSize * image.getWidth()) continue;
            // Landmarks are copied whatever the options ask, while ML Kit reports them only in
            // landmark mode ALL.
            faces.add(new Face(new Rect(box), face.getHeadEulerAngleX(), face.getHeadEulerAngleY(),
                    classify ? face.getSmilingProbability() : null,
                    classify ? face.getLeftEyeOpenProbability() : null,
                    classify ? face.getRightEyeOpenProbability() : null,
                    options.trackingEnabled ? face.getTrackingId() : null,
                    face.getAllLandmarks()));
        }
        // The task is already complete when returned, while ML Kit's detector completes it later
        // from a background thread.
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
        closed = true;
    }
}
