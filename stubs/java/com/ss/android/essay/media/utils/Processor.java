// Stand-in for the media engine's decoder: turns a RawMedia source into raw YUV frames and 16-bit PCM on a worker thread.
package com.ss.android.essay.media.utils;

import com.ss.android.essay.media.SyncReceiver;
import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * decode(node) reads the source at node.getPath(). Model 1 (preview) writes one picture per entry
 * of the edit file's info array (a time in ms) at the video file's size and format, reporting
 * type 1 with the count written so far (-100 when the source has no frames to seek to). Model 2
 * (range) writes the frames and PCM between the start and end times at the video file's rate and
 * the audio file's format. The end is reported as type 0 (value: frames written, or -1 on error),
 * a stop as type 2; each on the UI thread through the receiver.
 */
public class Processor {
    public interface NotifyHandler {
        void processerNotify(int reason, int type, long value);
    }

    private SyncReceiver receiver;
    private NotifyHandler handler;
    private volatile boolean open;
    private volatile boolean stopped;
    private volatile float position;
    private volatile Object node;
    private Thread thread;

    public void open(SyncReceiver receiver, NotifyHandler handler) {
        this.receiver = receiver;
        this.handler = handler;
        this.open = true;
        this.stopped = false;
        this.position = 0;
    }

    public boolean isOpen() {
        return open;
    }

    public Object getProcessNode() {
        return node;
    }

    /** The model of the file being processed (1 preview, 2 range). */
    public int getProcessType() {
        return node instanceof MediaFile ? ((MediaFile) node).getModel() : -1;
    }

    /** Share of the job done, 0 to 1. */
    public float getPosition() {
        return position;
    }

    public void stop() {
        stopped = true;
    }

    /** Ends the job without a notice. */
    public void close() {
        open = false;
        stopped = true;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        thread = null;
    }

    public void decode(final MediaFile file) {
        if (!open) {
            return;
        }
        node = file;
        stopped = false;
        position = 0;
        thread = new Thread(() -> run(file), "media-processor");
        thread.start();
    }

    private void notifyHandler(final int type, final long value) {
        final NotifyHandler h = handler;
        final int model = file().getModel();
        receiver.post(() -> {
            if (open) {
                h.processerNotify(model, type, value);
            }
        });
    }

    private MediaFile file() {
        return (MediaFile) node;
    }

    private void run(MediaFile file) {
        try {
            RawMedia src = RawMedia.open(file.getPath());
            if (src == null) {
                notifyHandler(0, -1);
                return;
            }
            long written = file.getModel() == MediaFile.DECODE_PREV_MODEL ? decodePreview(file, src) : decodeRange(file, src);
            if (written == -100) {
                notifyHandler(1, -100);
            } else if (stopped) {
                if (open) {
                    notifyHandler(2, 0);
                }
            } else {
                position = 1;
                notifyHandler(0, written);
            }
        } catch (IOException e) {
            notifyHandler(0, -1);
        }
    }

    private long decodePreview(MediaFile file, RawMedia src) throws IOException {
        VideoFile vf = file.getVideoFile();
        int[] times = file.getEditFile().getFramesState();
        if (src.frames == 0 || src.frameSize() == 0) {
            return -100;
        }
        int n = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(vf.getPath()))) {
            for (int t : times) {
                if (stopped) {
                    break;
                }
                int idx = Math.min((int) (t * src.rate / 1000), src.frames - 1);
                out.write(RawMedia.scale(src.readFrame(idx), src.width, src.height, vf.getWidth(), vf.getHeight(),
                        vf.getFmt()));
                n++;
                out.flush();
                position = n / (float) times.length;
                notifyHandler(1, n);
            }
        }
        return n;
    }

    private long decodeRange(MediaFile file, RawMedia src) throws IOException {
        int start = file.getStartTime();
        int end = file.getEndTime() > start ? file.getEndTime() : Math.max(src.getVideoDuration(), src.getAudioDuration());
        VideoFile vf = file.getVideoFile();
        AudioFile af = file.getAudioFile();
        long frames = 0;
        if (vf != null && vf.getPath() != null && src.frames > 0 && src.frameSize() > 0) {
            float rate = vf.getRate() > 0 ? vf.getRate() : src.rate;
            int w = vf.getWidth() > 0 ? vf.getWidth() : src.width;
            int h = vf.getHeight() > 0 ? vf.getHeight() : src.height;
            int n = (int) ((end - start) * rate / 1000);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(vf.getPath()))) {
                for (int k = 0; k < n && !stopped; k++) {
                    int idx = (int) ((start + k * 1000f / rate) * src.rate / 1000);
                    if (idx >= src.frames) {
                        break;
                    }
                    out.write(RawMedia.scale(src.readFrame(idx), src.width, src.height, w, h, vf.getFmt()));
                    frames++;
                    position = (k + 1) / (n * 2f);
                }
            }
        }
        if (af != null && af.getPath() != null && src.audioBytes > 0 && !stopped) {
            writePcm(src, af, start, end);
        }
        return frames;
    }

    /** Resamples (nearest sample) and remixes the source PCM of [start, end) ms into af's format. */
    private void writePcm(RawMedia src, AudioFile af, int start, int end) throws IOException {
        int inCh = src.channels, outCh = af.getChannel(), outS = af.getSamplingHz();
        long first = (long) start * src.sampling / 1000;
        long last = Math.min((long) end * src.sampling / 1000, src.audioBytes / (2L * inCh));
        if (last <= first) {
            return;
        }
        byte[] in = new byte[(int) ((last - first) * 2 * inCh)];
        int got = src.readPcm(first * 2 * inCh, in);
        long inFrames = got / (2L * inCh);
        long outFrames = inFrames * outS / src.sampling;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(af.getPath()))) {
            byte[] sample = new byte[2 * outCh];
            for (long n = 0; n < outFrames && !stopped; n++) {
                int i = (int) (n * src.sampling / outS);
                for (int c = 0; c < outCh; c++) {
                    int ic = Math.min(c, inCh - 1);
                    int off = (i * inCh + ic) * 2;
                    sample[c * 2] = in[off];
                    sample[c * 2 + 1] = in[off + 1];
                }
                out.write(sample);
            }
        }
    }
}
