/*
 * The single method hands the loaded Bitmap to whoever started the download.
 */
package listeners;

import android.graphics.Bitmap;

/** Receives an image that ImageLoadTask downloaded, on the main thread. */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
