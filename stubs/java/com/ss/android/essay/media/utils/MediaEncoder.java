// Stand-in for the media engine's encoder: writes the edited raw streams as a RawMedia file and the cover as a JPEG.
package com.ss.android.essay.media.utils;

import android.graphics.Bitmap;

import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * encode(file) writes file.getPubPath(): the frames of the raw video that are not in a deleted
 * block, then the audio: the original sound (when kept) times its volume plus the music times its
 * volume, clipped to 16 bits and cut to the video's length. The picture at the cover time goes to
 * file.getCoverPath(). Returns false when something cannot be written.
 */
public class MediaEncoder {
    public static boolean encode(MediaFile file) {
        VideoFile vf = file.getVideoFile();
        if (vf == null || vf.getPath() == null || file.getPubPath() == null) {
            return false;
        }
        int frameSize = ImageUtil.getImageSize(vf.getFmt(), vf.getWidth(), vf.getHeight(), 1);
        int total = VideoFile.getRawFileFrames(vf);
        EditFile edit = file.getEditFile();
        AudioFile af = file.isOriginal() ? file.getAudioFile() : null;
        AudioFile df = file.getDubFile();
        AudioFile format = af != null ? af : df != null ? df : file.getAudioFile();
        int sampling = format != null ? format.getSamplingHz() : 0;
        int channels = format != null ? format.getChannel() : 0;
        try {
            new File(file.getPubPath()).getParentFile().mkdirs();
            byte[] frame = new byte[frameSize];
            int kept = 0;
            for (int i = 0; i < total; i++) {
                if (!isDeleted(edit, i)) {
                    kept++;
                }
            }
            float rate = vf.getRate() > 0 ? vf.getRate() : 12;
            long samples = sampling > 0 ? (long) kept * sampling / (long) rate : 0;
            try (RandomAccessFile in = new RandomAccessFile(vf.getPath(), "r");
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                         new FileOutputStream(file.getPubPath())))) {
                RawMedia.writeHeader(out, vf.getWidth(), vf.getHeight(), rate, kept, vf.getRotate(), sampling, channels);
                for (int i = 0; i < total; i++) {
                    if (!isDeleted(edit, i)) {
                        in.seek((long) i * frameSize);
                        in.readFully(frame);
                        out.write(vf.getFmt() == ImageUtil.FMT_I420 ? frame : toI420(frame, vf.getWidth(), vf.getHeight()));
                    }
                }
                short[] a = readPcm(af, samples * channels);
                short[] d = readPcm(df, samples * channels);
                for (int i = 0; i < samples * channels; i++) {
                    float v = (a != null && i < a.length ? a[i] * af.getVolume() : 0)
                            + (d != null && i < d.length ? d[i] * df.getVolume() : 0);
                    int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
                    out.write(s & 0xff);
                    out.write((s >> 8) & 0xff);
                }
            }
            writeCover(file, vf);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isDeleted(EditFile edit, int frame) {
        if (edit == null || edit.getEditInfo() == null) {
            return false;
        }
        for (com.ss.android.essay.media.FrameBlock b : edit.getEditInfo()) {
            if (b.isDeleted() && frame >= b.getStartFrame() && frame <= b.getEndFrame()) {
                return true;
            }
        }
        return false;
    }

    private static short[] readPcm(AudioFile f, long max) throws IOException {
        if (f == null || f.getPath() == null || !new File(f.getPath()).isFile()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(f.getPath(), "r")) {
            int n = (int) Math.min(max, in.length() / 2);
            byte[] b = new byte[n * 2];
            in.readFully(b);
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            }
            return s;
        }
    }

    private static byte[] toI420(byte[] nv21, int w, int h) {
        byte[] out = nv21.clone();
        int q = w * h / 4;
        for (int i = 0; i < q; i++) {
            out[w * h + i] = nv21[w * h + 2 * i + 1];
            out[w * h + q + i] = nv21[w * h + 2 * i];
        }
        return out;
    }

    private static void writeCover(MediaFile file, VideoFile vf) throws IOException {
        if (file.getCoverPath() == null) {
            return;
        }
        YuvReader reader = new YuvReader();
        reader.open(vf.getPath(), vf.getWidth(), vf.getHeight(), vf.getFmt());
        Bitmap bmp = Bitmap.createBitmap(vf.getWidth(), vf.getHeight(), Bitmap.Config.ARGB_8888);
        float rate = vf.getRate() > 0 ? vf.getRate() : 12;
        reader.readFrame(Math.min((int) (file.getCoverTime() * rate / 1000), VideoFile.getRawFileFrames(vf) - 1), bmp);
        reader.close();
        new File(file.getCoverPath()).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file.getCoverPath())) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
