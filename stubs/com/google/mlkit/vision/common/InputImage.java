/* Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not served): called members only. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Keeps only the size and rotation, not the pixels that ML Kit's InputImage holds.
        return new InputImage(bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
