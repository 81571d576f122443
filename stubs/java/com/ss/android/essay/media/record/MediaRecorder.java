// Stand-in for the media engine's recorder: camera preview frames (NV21) and microphone PCM become the raw video and audio files.
package com.ss.android.essay.media.record;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;

import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records into the media file's raw video (I420 at the video file's size, the centre of each
 * preview frame) and raw audio (16-bit PCM in the audio file's format). Status: 0 recording,
 * 1 paused, 2 stopped. The microphone is read at its own pace: the audio written never runs ahead
 * of the time spent recording.
 */
public class MediaRecorder implements Camera.PreviewCallback {
    /** What the recorder's owner is; it hears nothing beyond what it polls. */
    public interface RecorderCallback {
    }

    public static final int STATUS_RECORDING = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_STOPPED = 2;

    private final List<Long> segments = new ArrayList<>();
    private Camera camera;
    private int cameraId;
    private boolean flashOn;
    private int displayRotation;
    private int previewWidth;
    private int previewHeight;
    private MediaFile media;
    private volatile int status = STATUS_STOPPED;
    private volatile long recordedMs;
    private volatile long resumedAt;
    private volatile long audioBytes;
    private volatile int frames;
    private OutputStream videoOut;
    private Thread audioThread;
    private AudioRecord audioRecord;

    public MediaRecorder(RecorderCallback callback) {
    }

    public void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    public synchronized void open(MediaFile media) throws IOException {
        this.media = media;
        openCamera();
    }

    private void openCamera() throws IOException {
        camera = Camera.open(cameraId);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        if (media.getSurfaceView() != null) {
            camera.setPreviewDisplay(media.getSurfaceView().getHolder());
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public synchronized void start() throws IOException {
        reset();
        VideoFile vf = media.getVideoFile();
        videoOut = new FileOutputStream(vf.getPath());
        AudioFile af = media.getAudioFile();
        if (af != null) {
            int channelMask = af.getChannel() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int min = AudioRecord.getMinBufferSize(af.getSamplingHz(), channelMask, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(AudioSource.MIC, af.getSamplingHz(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096));
            audioRecord.startRecording();
            final OutputStream audioOut = new FileOutputStream(af.getPath());
            audioThread = new Thread(() -> recordAudio(af, audioOut), "media-recorder-audio");
        }
        resumedAt = SystemClock.uptimeMillis();
        status = STATUS_RECORDING;
        if (audioThread != null) {
            audioThread.start();
        }
    }

    private void recordAudio(AudioFile af, OutputStream out) {
        int frameBytes = af.getChannel() * af.getBitsPerSampling() / 8;
        long byteRate = (long) af.getSamplingHz() * frameBytes;
        byte[] buf = new byte[4096 - 4096 % frameBytes];
        try {
            while (status != STATUS_STOPPED) {
                long due = getRecordTime() * byteRate / 1000 / frameBytes * frameBytes;
                if (status == STATUS_RECORDING && audioBytes < due) {
                    int n = audioRecord.read(buf, 0, (int) Math.min(buf.length, due - audioBytes));
                    if (n > 0) {
                        out.write(buf, 0, n);
                        audioBytes += n;
                    }
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (status != STATUS_RECORDING || videoOut == null) {
            return;
        }
        VideoFile vf = media.getVideoFile();
        try {
            videoOut.write(cropToI420(data, previewWidth, previewHeight, vf.getWidth(), vf.getHeight()));
            frames++;
        } catch (IOException ignored) {
        }
    }

    /** The centre of an NV21 picture with the aspect of dw x dh, scaled to it, as I420. */
    static byte[] cropToI420(byte[] nv21, int sw, int sh, int dw, int dh) {
        int cw = sw, ch = sh;
        if ((long) sw * dh > (long) sh * dw) {
            cw = sh * dw / dh;
        } else {
            ch = sw * dh / dw;
        }
        int x0 = (sw - cw) / 2 & ~1, y0 = (sh - ch) / 2 & ~1;
        byte[] out = new byte[dw * dh * 3 / 2];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = nv21[(y0 + y * ch / dh) * sw + x0 + x * cw / dw];
            }
        }
        int q = dw * dh / 4;
        for (int y = 0; y < dh / 2; y++) {
            for (int x = 0; x < dw / 2; x++) {
                int sy = (y0 + y * 2 * ch / dh) / 2, sx = (x0 + x * 2 * cw / dw) / 2;
                int vu = sw * sh + sy * sw + sx * 2;
                out[dw * dh + y * (dw / 2) + x] = nv21[vu + 1];
                out[dw * dh + q + y * (dw / 2) + x] = nv21[vu];
            }
        }
        return out;
    }

    public void pause() {
        if (status == STATUS_RECORDING) {
            recordedMs += SystemClock.uptimeMillis() - resumedAt;
            status = STATUS_PAUSED;
        }
    }

    public void resume() {
        if (status == STATUS_PAUSED) {
            resumedAt = SystemClock.uptimeMillis();
            status = STATUS_RECORDING;
        }
    }

    public synchronized void stop() {
        pause();
        status = STATUS_STOPPED;
        if (audioThread != null) {
            try {
                audioThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            audioThread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (videoOut != null) {
            try {
                videoOut.close();
            } catch (IOException ignored) {
            }
            videoOut = null;
        }
    }

    /** Forgets the take: counts and segments start again. */
    public void reset() {
        recordedMs = 0;
        audioBytes = 0;
        frames = 0;
        segments.clear();
    }

    public void release() {
        stop();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean isRunning() {
        return status == STATUS_RECORDING;
    }

    /** Ms spent recording, pauses left out. */
    public long getRecordTime() {
        return status == STATUS_RECORDING ? recordedMs + SystemClock.uptimeMillis() - resumedAt : recordedMs;
    }

    /** Ms of sound written. */
    public long getAudioTime() {
        AudioFile af = media == null ? null : media.getAudioFile();
        if (af == null) {
            return getRecordTime();
        }
        return audioBytes * 1000 / ((long) af.getSamplingHz() * af.getChannel() * af.getBitsPerSampling() / 8);
    }

    public int getFrameCount() {
        return frames;
    }

    /** Marks the end of a segment at the given audio time. */
    public void commitSegment(long audioTime) {
        segments.add(audioTime);
    }

    public boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void toggleFlash() {
        if (camera == null) {
            return;
        }
        flashOn = !flashOn;
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /** Opens the next camera; the flash goes off. */
    public synchronized void switchCamera() {
        if (Camera.getNumberOfCameras() < 2 || camera == null) {
            return;
        }
        release();
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        flashOn = false;
        try {
            openCamera();
        } catch (IOException ignored) {
        }
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** Degrees the preview is turned from the screen. */
    public int getPreviewRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return (info.orientation - displayRotation * 90 + 360) % 360;
    }
}
