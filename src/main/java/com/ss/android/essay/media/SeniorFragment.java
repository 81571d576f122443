/*
 * Builds the advanced edit screen from the activity's MediaFile. If no edit exists yet, it creates
 * an EditFile with one block per frame and a frame time taken from the video rate. It then opens
 * one YuvReader on the raw video, which both the strip adapter and the large preview read from; it
 * is opened in onCreateView and closed in onDestroyView. Deleting takes two steps: onDeleteClick
 * checks the length that would remain and remembers the frame, then the dialog callback marks its
 * block deleted, removes it from the strip and writes the blocks back.
 */
package com.ss.android.essay.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;
import com.ss.android.essay.media.utils.MediaUtil;
import com.ss.android.essay.media.utils.VideoMuxer;
import com.ss.android.essay.media.widget.ConfirmDialog;
import com.ss.android.essay.media.widget.GraceListView;

/**
 * Advanced edit: the strip of the raw video's frames (VideoFrameAdapter, one block per frame).
 * A tap shows the frame large; its delete button, once confirmed, deletes the frame from the
 * edit. Done or back returns to the edit screen.
 */
public class SeniorFragment extends Fragment implements BackHandler, View.OnClickListener,
        VideoFrameAdapter.OnFrameClickListener, ConfirmDialog.ConfirmListener {
    private static final int DIALOG_DELETE = 3;

    private MediaMakerActivity activity;
    private MediaFile mediaFile;
    private EditFile editFile;
    private FrameBlock[] blocks;
    private final YuvReader reader = new YuvReader();
    private VideoFrameAdapter adapter;
    private ImageView coverView;
    private Bitmap coverBitmap;
    private FrameAdapter.FrameHolder pendingDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_senior_fragment, container, false);
        activity = (MediaMakerActivity) getActivity();
        mediaFile = activity.getMediaFile();
        VideoFile vf = mediaFile.getVideoFile();
        editFile = mediaFile.getEditFile();
        // An EditFile without edit info is treated as absent and replaced by a new one.
        if (editFile == null || editFile.getEditInfo() == null) {
            editFile = new EditFile(vf, mediaFile.getAudioFile());
            editFile.setFrames(MediaUtil.divisionFrames(mediaFile, 0, Config.DivisiType.FRAME_NB).mFrames);
            // Frame time in ms, using 12 frames per second when the rate is unknown; for example,
            // 25 fps gives 40 ms.
            editFile.setFrameUnitTime((int) (1000 / (vf.getRate() > 0 ? vf.getRate() : 12)));
            mediaFile.setEditFile(editFile);
        }
        blocks = editFile.getEditInfo();
        // The muxer is created once and shared through the MediaFile with the adapter.
        if (mediaFile.getVideoMuxer() == null) {
            mediaFile.setVideoMuxer(new VideoMuxer());
        }
        reader.open(vf.getPath(), vf.getWidth(), vf.getHeight(), vf.getFmt());
        adapter = new VideoFrameAdapter(activity, blocks, reader, activity.getAsyncThread(),
                activity.getSyncReceiver(), mediaFile.getVideoMuxer());
        adapter.setListener(this);
        GraceListView frames = (GraceListView) view.findViewById(R.id.video_edit_frames_view);
        frames.setAdapter(adapter);
        coverView = (ImageView) view.findViewById(R.id.video_edit_cover_view);
        view.findViewById(R.id.media_edit_frame_next).setOnClickListener(this);
        view.findViewById(R.id.video_preview_cancel_btn).setOnClickListener(this);
        // The preview bitmap matches the raw frame size; when the size is unknown there is no
        // bitmap and onItemClick does nothing.
        if (vf.getWidth() > 0 && vf.getHeight() > 0) {
            coverBitmap = Bitmap.createBitmap(vf.getWidth(), vf.getHeight(), Bitmap.Config.ARGB_8888);
            // Shows the edit's first frame right away, passing a null view.
            onItemClick(null, editFile.getFirstFrameId());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reader.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_edit_frame_next) {
            activity.showEditFragment();
        } else {
            activity.onBackPressed();
        }
    }

    @Override
    public void onItemClick(View view, int frameId) {
        // Only a read that returns 0 updates the preview; on failure the previous picture stays.
        if (coverBitmap != null && reader.readFrame(frameId, coverBitmap) == 0) {
            coverView.setImageBitmap(coverBitmap);
            coverView.invalidate();
        }
    }

    /** Deleting is refused when the frames left would play shorter than the shortest video. */
    @Override
    public void onDeleteClick(View view, FrameAdapter.FrameHolder frame) {
        if (frame == null) {
            return;
        }
        // Counts the frames left after this deletion as total minus already deleted minus one; for
        // example, 60 frames with 10 deleted at 40 ms each give 49 × 40 = 1960 ms to compare with
        // MIN_DURATION.
        long left = mediaFile.getVideoFile().getFrames() - editFile.getVideoDeletedFrames() - 1;
        if (left * editFile.getFrameUnitTime() < Config.MIN_DURATION) {
            Toast.makeText(activity, R.string.media_record_to_short_to_delete_frame, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept until the dialog answers; a second delete request made before then replaces it.
        pendingDelete = frame;
        ConfirmDialog.showDialog(DIALOG_DELETE, activity.getSupportFragmentManager(),
                R.string.media_edit_delete_frame_title, R.string.media_edit_delete_frame_content,
                R.string.media_edit_frame_delete, this);
    }

    @Override
    public void onDialogButton(DialogInterface dialog, int dialogId, int button) {
        // Only the neutral button of the delete dialog confirms; any other answer returns and
        // leaves pendingDelete as it was.
        if (dialogId != DIALOG_DELETE || button != DialogInterface.BUTTON_NEUTRAL || pendingDelete == null) {
            return;
        }
        pendingDelete.getBlock().setDeleted(true);
        adapter.removeFrame(pendingDelete);
        pendingDelete = null;
        // The same blocks array is passed back, now with one more block flagged as deleted.
        editFile.setFrames(blocks);
    }
}
