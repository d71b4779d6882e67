/*
 * Stand-in for CameraX's UseCase (androidx.camera:camera-core, not served): the base of the use
 * cases that ProcessCameraProvider binds and feeds with camera frames. bind, unbind, getOwner and
 * frame are the stand-in's link to its camera, not CameraX API.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    private LifecycleOwner owner;

    public void bind(LifecycleOwner owner) {
        this.owner = owner;
    }

    public void unbind() {
        owner = null;
    }

    /** The lifecycle the use case is bound to; null while unbound. */
    public LifecycleOwner getOwner() {
        return owner;
    }

    /** One camera frame: handed on while the bound lifecycle is started. */
    public void frame() {
        if (owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            onFrame();
        }
    }

    void onFrame() {
    }

    /** The camera image at the given size: the stand-in's sensor sees a plain grey scene. */
    static Bitmap image(Size size) {
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
