/*
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection, not served). No model can
 * look at a camera image here, so the faces in front of the camera are handed to the stand-in
 * with setFacesInView (the device's part, not ML Kit API); its detectors report them as the
 * options ask.
 */
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceDetection {
    private static volatile List<Face> facesInView = Collections.emptyList();

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }

    public static void setFacesInView(List<Face> faces) {
        facesInView = Collections.unmodifiableList(new ArrayList<>(faces));
    }

    static List<Face> facesInView() {
        return facesInView;
    }
}
