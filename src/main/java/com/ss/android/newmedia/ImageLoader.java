/*
 * Each displayImage call records the url a view should show, then tries memory, and otherwise
 * queues load on one of two worker threads. load reads the image from the disk cache, downloading
 * it first if allowed, then decodes and shapes it, stores it in memory, and posts it to the main
 * thread. The posted step shows the image only if the view is still bound to that url. pause
 * queues loads, resume runs the queue, and stop ends loading for good. The memory map is guarded
 * by its own lock; the flags and the pending list have no lock.
 */
package com.ss.android.newmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.utility.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in image views: from memory, else from the disk cache, else downloaded into the
 * disk cache (only while loading is shown). Images are decoded to at most {@code size} pixels a side and
 * drawn as circles or with rounded corners. A view shows the default image until its image is ready, and
 * only the last url asked for a view is shown in it. The owner's task info cancels every load.
 */
public class ImageLoader {
    private static final int MAX_MEMORY_IMAGES = 64;

    private final int defaultRes;
    private final TaskInfo taskInfo;
    private final ImageCache cache;
    private final int size;
    private final boolean fadeIn;
    private final int radius;
    private final boolean round;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads do the disk reads, downloads and decoding, so at most two images load at
     * once and the pool does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * With access order on, every get moves an entry to the end, so once a 65th image is added the
     * least recently used one is dropped.
     */
    private final Map<String, Bitmap> memory = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_MEMORY_IMAGES;
        }
    };
    /**
     * Weak keys let a view that is no longer used be collected even though the map holds it, and a
     * view is bound to only one url at a time.
     */
    private final Map<ImageView, String> boundUrls = new WeakHashMap<>();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean showLoading = true;
    private boolean paused;
    private boolean stopped;

    /**
     * @param defaultRes the image shown while loading and for no url (0: none)
     * @param fadeIn     whether a loaded image fades in
     * @param radius     the corner radius when not {@code round}
     * @param round      whether images are cut to circles
     */
    public ImageLoader(int defaultRes, TaskInfo taskInfo, ImageCache cache, int size, boolean fadeIn, int radius,
                       boolean round) {
        this.defaultRes = defaultRes;
        this.taskInfo = taskInfo;
        this.cache = cache;
        this.size = size;
        this.fadeIn = fadeIn;
        this.radius = radius;
        this.round = round;
    }

    /** Whether images missing from the caches are downloaded. */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void displayImage(ImageView view, String url) {
        if (view == null) {
            return;
        }
        // The url is bound before anything else, so a load started earlier for another url sees
        // the change and does not overwrite this view.
        boundUrls.put(view, url);
        if (StringUtils.isEmpty(url)) {
            showDefault(view);
            return;
        }
        Bitmap bitmap;
        synchronized (memory) {
            bitmap = memory.get(url);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        // The default image replaces any bitmap the view still shows from an earlier url while the
        // new one loads.
        showDefault(view);
        // After stop or cancellation the view keeps the default image and nothing is queued.
        if (stopped || isCancelled()) {
            return;
        }
        // showLoading is read now, so a load queued during pause keeps the setting that held when
        // it was requested.
        Runnable load = () -> load(view, url, showLoading);
        if (paused) {
            pending.add(load);
        } else {
            executor.execute(load);
        }
    }

    /** Holds new loads back until resume. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (stopped) {
            return;
        }
        // Loads queued during pause start in the order they were requested; the list is cleared
        // after all of them are handed to the pool.
        for (Runnable load : pending) {
            executor.execute(load);
        }
        pending.clear();
    }

    /** Ends every load for good. */
    public void stop() {
        // The flag is set before shutdownNow, so loads still running and main-thread posts already
        // waiting see it and stop; later displayImage calls do not reach the stopped pool.
        stopped = true;
        pending.clear();
        executor.shutdownNow();
    }

    private boolean isCancelled() {
        return taskInfo != null && taskInfo.isCancelled();
    }

    private void showDefault(ImageView view) {
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        } else {
            view.setImageDrawable(null);
        }
    }

    /** Runs on a worker: reads the image from disk, downloading it first if allowed. */
    private void load(ImageView view, String url, boolean download) {
        // A load checks again here because stop or cancellation may have happened while it waited
        // in the pool.
        if (stopped || isCancelled() || cache == null) {
            return;
        }
        // The MD5 of the url is the cache key, so the same url always maps to the same file.
        String key = HashUtils.md5(url);
        String path = cache.getImagePath(key);
        if (!new File(path).isFile()) {
            // Without download permission or with a non-web url, a missing file ends the load and
            // the view keeps the default image.
            if (!download || !DownloadUtils.isHttpUrl(url)) {
                return;
            }
            String fileName = cache.getTempFileName(key);
            // The download uses the same directory and file name that getImagePath gives, so on
            // success path points at the new file.
            if (!DownloadUtils.downloadFile(null, -1, url, null, cache.getTempFilePath(fileName), null, fileName,
                    null, null, null)) {
                return;
            }
        }
        // A size of 0 or less means no limit on the decoded size.
        int maxSide = size > 0 ? size : Integer.MAX_VALUE;
        Bitmap bitmap = BitmapUtils.decodeFile(path, maxSide, maxSide);
        if (bitmap == null) {
            return;
        }
        final Bitmap shaped = shape(bitmap);
        // The image is cached even when the view has since moved to another url, so a later
        // request for this url is served from memory.
        synchronized (memory) {
            memory.put(url, shaped);
        }
        mainHandler.post(() -> {
            // Runs on the main thread; the view is updated only if it is still bound to this url
            // and loading has not been stopped or cancelled.
            if (stopped || isCancelled() || !url.equals(boundUrls.get(view))) {
                return;
            }
            view.setImageBitmap(shaped);
            if (fadeIn) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(200);
                view.startAnimation(animation);
            }
        });
    }

    private Bitmap shape(Bitmap source) {
        // With no circle and no positive radius the decoded bitmap is returned as it is, with no
        // copy.
        if (!round && radius <= 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // For a 300x200 image in round mode the side is 200, the output is 200x200, and the shader
        // is moved by (-50, 0), so the circle of radius 100 shows the middle of the image.
        int side = Math.min(width, height);
        int outWidth = round ? side : width;
        int outHeight = round ? side : height;
        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (round) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setTranslate(-(width - side) / 2f, -(height - side) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        } else {
            paint.setShader(shader);
            // In rounded mode the output keeps the source size and only its corners are cut, using
            // radius as both corner radii.
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        }
        return output;
    }
}
