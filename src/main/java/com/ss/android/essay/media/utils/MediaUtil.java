/*
 * Resolves the maker's file paths under one temp directory, describes source media, draws covers
 * and divides a video into FrameBlocks. Every temp path call goes through getTempDir, which
 * creates the directory and records it in sTempDir. deleteRawTempFiles relies on that record, so
 * it only cleans up after some path has been asked for. Source probing and covers go through
 * RawMedia, while getMediaFileInfo(Context, Uri, String) uses the platform's
 * MediaMetadataRetriever. divisionFrames is plain arithmetic on the rate, frame count and
 * duration.
 */
package com.ss.android.essay.media.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ss.android.essay.media.Config;
import com.ss.android.essay.media.FrameBlock;
import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Paths of the maker's files, probing of source videos, covers, and the division of a video into
 * frame blocks. Raw streams live in the temp directory: video.yuv, audio.pcm, preview.yuv and the
 * decoded music *.pcm.
 */
public class MediaUtil {
    private static volatile File sTempDir;

    public static String getTempDir(Context context) {
        // Prefers the app's external files directory and falls back to internal storage when
        // external storage is unavailable (null).
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "media_temp");
        // The result of mkdirs is not checked; a directory that already exists is fine.
        dir.mkdirs();
        // Recorded so that deleteRawTempFiles can find the directory without a Context.
        sTempDir = dir;
        return dir.getAbsolutePath();
    }

    private static String temp(Context context, String name) {
        return getTempDir(context) + File.separatorChar + name;
    }

    public static String getVideoTempPath(Context context) {
        return temp(context, "video.yuv");
    }

    public static String getAudioTempPath(Context context) {
        return temp(context, "audio.pcm");
    }

    public static String getVideoPreviewPath(Context context) {
        return temp(context, "preview.yuv");
    }

    public static String getMediaTempPath(Context context) {
        return temp(context, "media.tmp");
    }

    /** Where the output is written before it moves to the pub path. */
    public static String getMediaPubTempPath(Context context, String pubPath) {
        // With no pub path, the pending output goes to pub.tmp in the temp directory.
        return pubPath != null ? pubPath + ".tmp" : temp(context, "pub.tmp");
    }

    /** A new output path in the app's video directory. */
    public static String getVideoPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "video");
        }
        dir.mkdirs();
        // Named after the current time in ms, so two calls within the same millisecond return the
        // same path.
        return new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    public static String getDubTempPath(Context context) {
        return temp(context, "dub.pcm");
    }

    public static String getDubTempPath(Context context, String name) {
        return temp(context, name);
    }

    /** The decoded music file name for a music source path. */
    public static String getDubTempName(String path) {
        // Derived from the path's hash, so the same source always maps to the same file; different
        // paths with equal hashes share one file.
        return "dub_" + Integer.toHexString(path.hashCode()) + ".pcm";
    }

    /** The music's name: its file name without extension. */
    public static String getDubName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The dot > 0 test keeps a name that starts with its only dot whole; for example, ".mp3"
        // stays ".mp3" and "song.mp3" gives "song".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Deletes the raw streams left in the temp directory. */
    public static void deleteRawTempFiles() {
        File dir = sTempDir;
        // Nothing is deleted before any temp path has been resolved or when the directory cannot
        // be listed.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            // Any file in the directory with another extension is left alone.
            if (name.endsWith(".yuv") || name.endsWith(".pcm") || name.endsWith(".tmp")) {
                f.delete();
            }
        }
    }

    /**
     * Probes the source at file.getPath() and describes it in new video and audio files (audio
     * null when it has none). Returns -1 when it is not a readable source.
     */
    public static int getMediaFileInfo(MediaFile file) {
        RawMedia m = RawMedia.open(file.getPath());
        if (m == null) {
            return -1;
        }
        VideoFile vf = new VideoFile();
        vf.setWidth(m.width);
        vf.setHeight(m.height);
        vf.setRate(m.rate);
        vf.setFrames(m.frames);
        vf.setRotate(m.rotate);
        vf.setDuration(m.getVideoDuration());
        file.setVideoFile(vf);
        AudioFile af = null;
        // Audio counts only when it has both bytes and a sampling rate; otherwise the audio file
        // is set to null, replacing any earlier one.
        if (m.audioBytes > 0 && m.sampling > 0) {
            af = new AudioFile();
            af.setSampling(m.sampling);
            af.setChannel(m.channels);
            af.setDuration(m.getAudioDuration());
        }
        file.setAudioFile(af);
        return 0;
    }

    /** The platform's view of a media file (size and duration), or null when it has none. */
    public static MediaInfo getMediaFileInfo(Context context, android.net.Uri uri, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null) {
                // A Uri needs the Context to resolve; otherwise the plain path is used.
                retriever.setDataSource(context, uri);
            } else {
                retriever.setDataSource(path);
            }
            return new MediaInfo(parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    parse(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            // Unreadable sources make the retriever throw a RuntimeException, which yields null.
            return null;
        } finally {
            // release runs in every case, and its own failure is swallowed so it cannot replace
            // the return value.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int parse(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Draws the source's first picture into bitmap; > 0 on success. */
    public static int getCover(String path, Bitmap bitmap) {
        RawMedia m = RawMedia.open(path);
        // Returns -1 when there is no source, no frame, or a frame of zero bytes.
        if (m == null || m.frames == 0 || m.frameSize() == 0) {
            return -1;
        }
        try {
            // The first raw frame is written to a temp file because YuvReader reads from a path;
            // format index 0 (I420) is assumed for it.
            File raw = File.createTempFile("cover", ".yuv");
            try {
                try (FileOutputStream out = new FileOutputStream(raw)) {
                    out.write(m.readFrame(0));
                }
                YuvReader reader = new YuvReader();
                reader.open(raw.getPath(), m.width, m.height, ImageUtil.getFmt(0));
                int r = reader.readFrame(0, bitmap);
                reader.close();
                // The reader's 0 becomes 1 here, to match the rule that success is greater than 0.
                return r == 0 ? 1 : -1;
            } finally {
                // The temp file is deleted even when the read fails.
                raw.delete();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Splits the video into blocks: SECOND_NB gives one block per unit ms (frameUnit = unit),
     * FRAME_NB one block per frame (frameUnit = one frame's ms). A block's edit info is its start
     * time.
     */
    public static DivisionInfo divisionFrames(MediaFile file, int unit, Config.DivisiType type) {
        VideoFile vf = file.getVideoFile();
        // The duration comes from the MediaFile's own value first, then from the video's.
        int duration = file.getDuration() > 0 ? file.getDuration() : vf.getDuration();
        float rate = vf.getRate() > 0 ? vf.getRate() : 12;
        // Without a frame count, the count is estimated from the duration; for example, 5000 ms at
        // 12 fps gives 60 frames.
        long total = vf.getFrames() > 0 ? vf.getFrames() : (long) (duration * rate / 1000);
        DivisionInfo info = new DivisionInfo();
        if (type == Config.DivisiType.FRAME_NB) {
            // The time per frame is truncated; for example, 30 fps gives 33 ms.
            info.mFrameUnit = (int) (1000 / rate);
            info.mFrames = new FrameBlock[(int) total];
            for (int i = 0; i < total; i++) {
                // Each block is a single frame, starting at i × 1000 / rate ms; for example, frame
                // 3 at 30 fps starts at 100 ms.
                info.mFrames[i] = new FrameBlock(i, i, (int) (i * 1000 / rate));
            }
            return info;
        }
        // Ceiling division with at least one block, so unit must be positive here; for example,
        // 4500 ms in 1000 ms units gives 5 blocks.
        int n = Math.max(1, (duration + unit - 1) / unit);
        info.mFrameUnit = unit;
        info.mFrames = new FrameBlock[n];
        for (int i = 0; i < n; i++) {
            int start = (int) ((long) i * unit * rate / 1000);
            // Each block ends one frame before the next block starts, clipped to the last frame.
            // For example, with 1000 ms units at 30 fps and 135 frames, block 0 is 0 to 29 and
            // block 4 is 120 to 134. A block that starts past the last frame ends up empty (end
            // below start).
            int end = (int) Math.min((long) ((i + 1L) * unit * rate / 1000) - 1, total - 1);
            info.mFrames[i] = new FrameBlock(start, end, i * unit);
        }
        return info;
    }
}
