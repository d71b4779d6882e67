/* Stand-in for ML Kit's FaceLandmark (com.google.mlkit:face-detection, not served): called members only. */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public final class FaceLandmark {
    private final int landmarkType;
    private final PointF position;

    public FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
