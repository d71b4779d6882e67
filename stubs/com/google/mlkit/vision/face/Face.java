/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection, not served): a face as the
 * detector reports it. The public constructor describes a face in front of the camera (see
 * FaceDetection.setFacesInView); values the detector was not asked for are null.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public final class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final Float smilingProbability;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final Integer trackingId;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, Float smilingProbability,
                Float leftEyeOpenProbability, Float rightEyeOpenProbability, Integer trackingId,
                List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.trackingId = trackingId;
        this.landmarks = landmarks == null ? Collections.emptyList() : landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Up (positive) or down (negative) rotation of the head, in degrees. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Left (positive) or right (negative) rotation of the head, in degrees. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) return landmark;
        }
        return null;
    }

    /**
     * Package-private here, while getAllLandmarks is public in ML Kit's Face.
     */
    List<FaceLandmark> getAllLandmarks() {
        return landmarks;
    }
}
