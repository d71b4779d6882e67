/* Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection, not served): called members only. */
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int classificationMode;
    final float minFaceSize;
    final boolean trackingEnabled;

    private FaceDetectorOptions(Builder builder) {
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
        trackingEnabled = builder.trackingEnabled;
    }

    public static final class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private float minFaceSize = 0.1f;
        private boolean trackingEnabled;

        /** Contours are not reported by the stand-in, so the mode changes nothing. */
        public Builder setContourMode(int contourMode) {
            return this;
        }

        /** The stand-in answers at once in every mode, so the mode changes nothing. */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder enableTracking() {
            trackingEnabled = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
