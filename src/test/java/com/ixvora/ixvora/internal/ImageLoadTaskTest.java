/*
 * Checks that ImageLoadTask, given a file URI, delivers the decoded bitmap to its callback on the
 * main looper's thread. The callback records both the bitmap and the thread it ran on. The test
 * waits with ReferralHost.await until the callback has run, then checks the width and the thread.
 */
package com.ixvora.ixvora.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixvora.ixvora.ReferralHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {

    @Test
    public void downloadedImageArrivesOnTheMainThread() {
        List<Bitmap> loaded = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        new ImageLoadTask(bitmap -> {
            loaded.add(bitmap);
            threads.add(Thread.currentThread());
        }).execute(new File("src/main/res/drawable/ir_more.png").toURI().toString());
        ReferralHost.await(() -> !loaded.isEmpty());
        // The drawable file decodes to a bitmap 48 pixels wide; a failed decode would leave loaded
        // empty and the await would not end.
        assertEquals(48, loaded.get(0).getWidth());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
