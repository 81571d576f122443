package com.ss.android.essay.base.feed.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.testing.Loop;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiServer;

/** The hot comment share screen against the API stand-in, which draws the image. */
@RunWith(RobolectricTestRunner.class)
public class ShareHotCommentActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static ShareHotCommentActivity open(Intent intent) {
        // setup() runs create, start, post-create, resume and visible in order, so the returned
        // activity has its views and has begun any loading started in those callbacks.
        return Robolectric.buildActivity(ShareHotCommentActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheGeneratedImageAndSavesIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareHotCommentActivity.class);
        intent.putExtra("group_id", 6034L);
        intent.putExtra("comment_id", 5001L);
        ShareHotCommentActivity activity = open(intent);
        SimpleDraweeView image = activity.findViewById(R.id.full_image);
        // The controller is set only once the image has arrived, so waiting on it keeps the size
        // and count checks after loading.
        Loop.until(() -> image.getController() != null);

        assertEquals(1, api.store.imageCount());
        ViewGroup.LayoutParams size = image.getLayoutParams();
        int width = ToastUtils.getScreenWidth(activity);
        assertEquals(width, size.width);
        // the stand-in's image: 42 blocks of 8 px wide, 2 + 2 blocks high for the 64 bytes of the comment
        assertEquals((int) (1.0 * width * 32 / 336), size.height);
        assertEquals(View.VISIBLE, activity.scrollView.getVisibility());

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Saved files are named by a millisecond timestamp, so the time taken before the click
        // bounds the name from below.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.save_btn).performClick();
        Loop.until(() -> {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
            return files != null && files.length == 1;
        });
        File file = dir.listFiles((d, name) -> name.endsWith(".jpg"))[0];
        assertTrue(Long.parseLong(file.getName().replace(".jpg", "")) >= before);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // the picture the stand-in drew for the comment: a PNG of 336 x 32
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        // In a PNG, bytes 16-19 and 20-23 are the big-endian width and height from the IHDR chunk,
        // and ByteBuffer reads big-endian by default.
        assertEquals(336, ByteBuffer.wrap(bytes, 16, 4).getInt());
        assertEquals(32, ByteBuffer.wrap(bytes, 20, 4).getInt());
    }

    @Test
    public void finishesWithoutWorkWhenTheGroupIsMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareHotCommentActivity.class);
        intent.putExtra("comment_id", 5001L);
        ShareHotCommentActivity activity = open(intent);

        assertTrue(activity.isFinishing());
        // no image is asked for, so no failure comes back to report
        for (int i = 0; i < 25; i++) {
            // Each of the 25 rounds runs the queued main-thread work and then sleeps 20 ms, about
            // half a second in all, so a late response or toast would have time to show up before
            // the checks.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, api.store.imageCount());
    }
}
