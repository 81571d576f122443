/*
 * Drives MediaMakerActivity through its record, cut, edit, cover and preview screens, choosing the
 * first screen by the open_type extra. Sources are written with MediaFiles, or as the raw temp
 * streams that the record step leaves. Work moves between the activity's async worker thread and
 * the main thread, so idle runs both loopers, and the tests wrap it in Loop.until wherever a
 * result needs several hops. shown reads the fragment in the container, and confirm accepts the
 * latest dialog after checking its message.
 */
package com.ss.android.essay.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.record.MediaRecorder;

import org.robolectric.RuntimeEnvironment;

import com.ss.android.essay.media.utils.MediaUtil;
import com.ss.android.essay.media.utils.RawMedia;
import com.ss.android.essay.media.widget.BGMListView;
import com.ss.android.testing.Loop;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The 720dp width is what the preview test's expected height, 720 * 48 / 64, is based on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w720dp-h1280dp")
public class MediaMakerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Open types as the tests use them: 1 preview, 2 record, 3 cut, 4 edit from the temp streams;
     * both outputs go under files/out.
     */
    private MediaMakerActivity open(int type, String path) {
        Intent intent = new Intent(app, MediaMakerActivity.class).putExtra("open_type", type)
                .putExtra("video_file_path", path)
                .putExtra("video_pub_path", new File(app.getFilesDir(), "out/pub.mp4").getPath())
                .putExtra("video_cover_path", new File(app.getFilesDir(), "out/cover.jpg").getPath());
        return Robolectric.buildActivity(MediaMakerActivity.class, intent).setup().get();
    }

    /** A 10 s source: 100 frames of 64x48 at 10 fps, with mono sound at 8000 Hz. */
    private File tenSecondSource() throws Exception {
        // 100 frames at 10 fps and 10000 ms of audio, so picture and sound both last 10 s; every
        // sample is 100.
        return MediaFiles.source(new File(app.getFilesDir(), "in/src.mp4"), 64, 48, 10, 100, 8000, 1, 10000,
                (short) 100);
    }

    /** The cut screen on the 10 s source, with this many free storage blocks, once its cover shows. */
    private MediaMakerActivity openCut(int freeBlocks) throws Exception {
        // The same count is passed as the total, free and available blocks; with Robolectric's
        // 4096-byte blocks, 256 blocks give 1 MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
        MediaMakerActivity activity = open(3, tenSecondSource().getPath());
        ImageView cover = activity.findViewById(R.id.video_cut_cover_view);
        // The cover loads asynchronously, so the loop keeps idling until a drawable is set.
        Loop.until(() -> {
            idle(activity);
            return cover.getDrawable() != null;
        });
        return activity;
    }

    private static Class<?> shown(MediaMakerActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(f);
        return f.getClass();
    }

    private static void idle(MediaMakerActivity activity) {
        // The worker's looper is idled first so that results it posts to the main thread are run
        // by the main-looper idle that follows.
        shadowOf(activity.getAsyncThread().getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action) {
        // A single pointer at (1,1) with down time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void recordingWritesTheFramesAndSoundThenMovesToEdit() throws Exception {
        // 1 << 20 blocks of 4096 bytes is 4 GiB free, which is enough that the storage check
        // passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        MediaMakerActivity activity = open(2, null);
        MediaRecordFragment fragment = (MediaRecordFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        SurfaceView preview = activity.findViewById(R.id.video_recorder_camera_preview_view);
        // The test delivers surfaceCreated itself, then waits for the controller button to become
        // enabled.
        fragment.surfaceCreated(preview.getHolder());
        Loop.until(() -> {
            idle(activity);
            return activity.findViewById(R.id.video_recorder_controller_btn).isEnabled();
        });

        View controller = activity.findViewById(R.id.video_recorder_controller_btn);
        touch(controller, MotionEvent.ACTION_DOWN);
        MediaRecorder recorder = fragment.recorder;
        // One blank NV21 frame sized to the recorder's preview (width * height * 3 / 2), which is
        // fed 30 times.
        byte[] nv21 = new byte[recorder.getPreviewWidth() * recorder.getPreviewHeight() * 3 / 2];
        for (int k = 0; k < 30; k++) {
            recorder.onPreviewFrame(nv21, null);
        }
        // The clock moves 5 s, and the up event waits until the recorder reports at least that
        // much audio.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        Loop.until(() -> recorder.getAudioTime() >= 5000);
        touch(controller, MotionEvent.ACTION_UP);
        idle(activity);
        activity.findViewById(R.id.video_recorder_next_btn).performClick();
        idle(activity);

        assertEquals(EditFragment.class, shown(activity));
        MediaFile media = activity.getMediaFile();
        assertEquals(30, media.getVideoFile().getFrames());
        // 30 frames of 480x480 I420 at 345600 bytes each is 10,368,000 bytes.
        assertEquals(30L * 480 * 480 * 3 / 2, new File(media.getVideoFile().getPath()).length());
        int duration = media.getAudioFile().getDuration();
        // The audio may run a little past 5000 ms before the up event stops it, hence the range.
        assertTrue(duration >= 5000 && duration < 5200);
        assertEquals(duration, AudioFile.getRawFileDuration(media.getAudioFile()));
        // The rate is frames per second of audio, in integer arithmetic: 5000 ms gives 30000 /
        // 5000 = 6 and 5100 ms gives 5.
        assertEquals(30 * 1000 / duration, media.getVideoFile().getRate(), 0f);

        activity.onBackPressed();
        // Going back from edit asks before discarding, and the neutral button confirms.
        confirm(R.string.video_discard_current_record_video);
        idle(activity);
        assertEquals(MediaRecordFragment.class, shown(activity));
        // The raw video is emptied; File.length would also give 0 if the file had been deleted.
        assertEquals(0, new File(media.getVideoFile().getPath()).length());
        // With nothing recorded, back on the record screen finishes without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * All three events share one timestamp; the pointer moves along x at y = 10.
     */
    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void cuttingKeepsTheChosenRange() throws Exception {
        MediaMakerActivity activity = openCut(1 << 20);

        ImageView cover = activity.findViewById(R.id.video_cut_cover_view);
        Bitmap first = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The cover is frame 0; its last column x = 63 has luma 16 + 126 = 142, which is gray 147.
        assertEquals(MediaFiles.gray(16 + 2 * 63), first.getPixel(first.getWidth() - 1, 0));
        View bar = activity.findViewById(R.id.video_cut_section_range_View);
        assertEquals(640, bar.getWidth());
        // The end handle is dragged first and then the start handle; by the assertions below this
        // keeps source frames 10 to 59, i.e. 1 s to 6 s.
        drag(bar, 640, 480);
        drag(bar, 0, 80);
        TextView time = activity.findViewById(R.id.video_cut_time_range);
        assertEquals(app.getString(R.string.media_cut_selected_time) + "5s", time.getText().toString());
        activity.findViewById(R.id.video_cut_next_button).performClick();
        Loop.until(() -> {
            idle(activity);
            return shown(activity) == EditFragment.class;
        });

        MediaFile cut = activity.getMediaFile();
        File raw = new File(cut.getVideoFile().getPath());
        int w = cut.getVideoFile().getWidth(), h = cut.getVideoFile().getHeight();
        assertEquals(50, cut.getVideoFile().getFrames());
        // Luma is read from the first pixel (x = 0), so it equals 16 + the source frame index: the
        // cut starts at frame 10 and ends at frame 59.
        assertEquals(16 + 10, MediaFiles.luma(raw, w, h, 0));
        assertEquals(16 + 59, MediaFiles.luma(raw, w, h, 49));
        // 50 frames at 10 fps give 5000 ms, matching the cut audio.
        assertEquals(5000, cut.getAudioFile().getDuration());
    }

    /** Raw temp streams as the record step leaves them: frame k has luma 16 + k, sound is pcm. */
    private void writeRawTemp(int frames, int audioMs, short pcm) throws Exception {
        // Frames are 480x480, the size the record step writes; the sound is 22050 Hz stereo
        // 16-bit.
        try (FileOutputStream v = new FileOutputStream(MediaUtil.getVideoTempPath(app));
             FileOutputStream a = new FileOutputStream(MediaUtil.getAudioTempPath(app))) {
            for (int k = 0; k < frames; k++) {
                v.write(MediaFiles.frame(480, 480, 16 + k));
            }
            // audioMs * 22050 / 1000 * 2 samples, so 2000 ms gives 88200 samples, or 176400 bytes.
            for (int i = 0; i < audioMs * 22050L / 1000 * 2; i++) {
                a.write(pcm & 0xff);
                // write keeps only the low 8 bits of pcm >> 8, which for the positive values used
                // here is the high byte.
                a.write(pcm >> 8);
            }
        }
    }

    @Test
    public void editMixesTheMusicAndReturnsCoverTimeAndOutput() throws Exception {
        // A sound-only music file (0 frames, 0x0) of 5000 ms at 22050 Hz stereo with every sample
        // 2000, placed where the music list looks.
        MediaFiles.source(new File(BGMListView.getMusicDir(app), "rain.mp4"), 0, 0, 0, 0, 22050, 2, 5000,
                (short) 2000);
        writeRawTemp(24, 2000, (short) 1000);
        MediaMakerActivity activity = open(4, null);
        ViewGroup music = activity.findViewById(R.id.video_preview_music_choose_list_view);
        music.getChildAt(2).performClick();
        Loop.until(() -> {
            idle(activity);
            // Waits for the dialog shown while the chosen music is prepared to close.
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        SeekBar volume = activity.findViewById(R.id.video_preview_seekbar_view);
        volume.setProgress(25);
        activity.findViewById(R.id.video_preview_finish_btn).performClick();
        idle(activity);
        assertEquals(CoverFragment.class, shown(activity));
        SeekBar coverTime = activity.findViewById(R.id.video_cover_select_cover_view);
        // The progress value chosen here comes back unchanged as video_cover_time.
        coverTime.setProgress(1000);
        activity.findViewById(R.id.video_cover_next_button).performClick();
        Loop.until(() -> {
            idle(activity);
            return activity.isFinishing();
        });

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1000, result.getIntExtra("video_cover_time", 0));
        RawMedia out = RawMedia.open(result.getStringExtra("video_pub_path"));
        assertEquals(24, out.frames);
        byte[] sample = new byte[2];
        out.readPcm(0, sample);
        // The assertion expects the recorded sample halved plus the music sample, 1000 / 2 + 2000
        // = 2500; the low byte is masked to unsigned and the high byte keeps its sign.
        assertEquals(1000 / 2 + 2000, (sample[0] & 0xff) | (sample[1] << 8));
        // The output length follows the 2000 ms recording, not the 5000 ms music.
        assertEquals(2000, out.getAudioDuration());
    }

    /**
     * Returns null while the item is not laid out or its image is not yet a bitmap, which makes it
     * usable as a Loop.until condition.
     */
    private static Bitmap thumbnail(RecyclerView strip, int position) {
        View item = strip.getLayoutManager().findViewByPosition(position);
        ImageView image = item == null ? null : item.findViewById(R.id.video_preview_frame_image);
        return image != null && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /**
     * Idles first so that the dialog is showing; these dialogs confirm with the neutral button.
     */
    private static void confirm(int message) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    @Test
    public void cutIsRefusedWithoutRoomForItsRawStreams() throws Exception {
        MediaMakerActivity activity = openCut(256);
        activity.findViewById(R.id.video_cut_next_button).performClick();
        idle(activity);

        // Need: 100 frames of 480x352 I420 (25,344,000 bytes), plus 10 s of 8000 Hz 16-bit mono
        // (160,000), plus 5 MiB (5,242,880), which totals 30,746,880 bytes.
        long need = 480L * 352 * 3 / 2 * 100 + 10000L * 2 * 8000 / 1000 + 5242880;
        // Free space is 256 * 4096 = 1,048,576; the difference of -29,698,304 is truncated to
        // whole KiB (-29,698,048), and its absolute value in whole MiB is 28.
        long missing = Math.abs((256L * 4096 - need) / 1024 * 1024) / (1024 * 1024);
        assertEquals(app.getString(R.string.media_disk_is_not_enough, (int) missing), ShadowToast.getTextOfLatestToast());
        assertEquals(CutFragment.class, shown(activity));
    }

    @Test
    public void frameStripShowsTheFramesAndDeletesOne() throws Exception {
        // 60 frames with 5000 ms of silence.
        writeRawTemp(60, 5000, (short) 0);
        MediaMakerActivity activity = open(4, null);
        activity.findViewById(R.id.video_preview_senior_btn).performClick();
        idle(activity);
        RecyclerView strip = activity.findViewById(R.id.video_edit_frames_view);
        Loop.until(() -> {
            idle(activity);
            return thumbnail(strip, 1) != null && thumbnail(strip, 2) != null;
        });
        // Strip item 1 shows frame 1, so its top-left pixel has luma 17.
        assertEquals(MediaFiles.gray(16 + 1), thumbnail(strip, 1).getPixel(0, 0));

        // The item is selected first; its delete button is then clicked and the deletion
        // confirmed.
        strip.getLayoutManager().findViewByPosition(1).performClick();
        strip.getLayoutManager().findViewByPosition(1).findViewById(R.id.media_frame_delete_btn).performClick();
        confirm(R.string.media_edit_delete_frame_content);
        idle(activity);

        EditFile edit = activity.getMediaFile().getEditFile();
        assertEquals(59, strip.getAdapter().getItemCount());
        assertEquals(1, edit.getVideoDeletedFrames());
        assertEquals(EditFile.FRAME_IS_DELETED, edit.getFramesState()[3]);
        assertEquals(EditFile.FRAME_IS_NORMAL, edit.getFramesState()[6]);
        // Frame 2 (luma 18) moves into position 1 once frame 1 is gone.
        assertEquals(MediaFiles.gray(16 + 2), thumbnail(strip, 1).getPixel(0, 0));
    }

    @Test
    public void backOnEachStepAsksToDiscard() throws Exception {
        MediaMakerActivity activity = openCut(1 << 20);
        activity.findViewById(R.id.video_cut_next_button).performClick();
        Loop.until(() -> {
            idle(activity);
            return shown(activity) == EditFragment.class;
        });

        // Going back from an edit reached through cut asks with the cut message and returns to cut
        // with the media path set back to the source.
        activity.onBackPressed();
        idle(activity);
        confirm(R.string.video_discard_current_cut_video);
        idle(activity);
        assertEquals(CutFragment.class, shown(activity));
        assertEquals(new File(app.getFilesDir(), "in/src.mp4").getPath(), activity.getMediaFile().getPath());

        activity.onBackPressed();
        idle(activity);
        confirm(R.string.video_discard_current_cut_video);
        idle(activity);
        assertTrue(activity.isFinishing());
        // Discarding on the first screen finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewTakesTheProbedSizeWhenTheStreamStatesNone() throws Exception {
        // Width, height and frame count are 0, so the size has to come from the metadata
        // registered below.
        File src = MediaFiles.source(new File(app.getFilesDir(), "in/nosize.mp4"), 0, 0, 0, 0, 8000, 1, 3000,
                (short) 0);
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        MediaMakerActivity activity = open(1, src.getPath());

        assertEquals(PreviewFragment.class, shown(activity));
        assertEquals(64, activity.getMediaFile().getVideoFile().getWidth());
        assertEquals(48, activity.getMediaFile().getVideoFile().getHeight());
        View video = activity.findViewById(R.id.video_own_video_view);
        // Scaled to the 720-wide screen: 720 * 48 / 64 = 540.
        assertEquals(720 * 48 / 64, video.getLayoutParams().height);
    }

    @Test
    public void opensTheScreenOfItsOpenType() throws Exception {
        File src = tenSecondSource();
        assertEquals(MediaRecordFragment.class, shown(open(2, null)));
        assertEquals(CutFragment.class, shown(open(3, src.getPath())));
        assertEquals(PreviewFragment.class, shown(open(1, src.getPath())));

        try (FileOutputStream v = new FileOutputStream(MediaUtil.getVideoTempPath(app));
             FileOutputStream a = new FileOutputStream(MediaUtil.getAudioTempPath(app))) {
            for (int k = 0; k < 24; k++) {
                v.write(MediaFiles.frame(480, 480, 16 + k));
            }
            // At 22050 Hz with 4 bytes per stereo 16-bit sample pair, 22050 * 4 * 2 bytes of
            // silence last 2 s, which the edit screen reads as a duration of 2000.
            a.write(new byte[22050 * 4 * 2]);
        }
        MediaMakerActivity edit = open(4, null);
        assertEquals(EditFragment.class, shown(edit));
        assertEquals(24, edit.getMediaFile().getVideoFile().getFrames());
        assertEquals(2000, edit.getMediaFile().getDuration());
    }
}
