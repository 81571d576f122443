/*
 * Lets the user pick a cover frame, then hands the finished video to the encoder. onCreateView
 * opens a YuvReader on the maker's raw video, sizes the bar to the cut duration and shows the
 * frame at the stored cover time; each move of the bar stores the new time and redraws. Next posts
 * the media file to the activity's worker thread, where accept runs MediaEncoder.encode. The
 * outcome comes back through the sync receiver to onReceiveTask, which either finishes the maker
 * or turns Next back on.
 */
package com.ss.android.essay.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;
import com.ss.android.essay.media.utils.MediaEncoder;

/**
 * Cover choice, the maker's last step: the bar picks the cover time and shows that frame. Next
 * writes the video (with the chosen music and volumes) to the pub path and the cover picture,
 * then the maker returns the cover time and pub path.
 */
public class CoverFragment extends Fragment implements BackHandler, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, HandlerWorker.TaskAction, SyncReceiver.TaskCallback {
    private MediaMakerActivity activity;
    private MediaFile mediaFile;
    /**
     * Opened for each view in onCreateView and closed in onDestroyView.
     */
    private final YuvReader reader = new YuvReader();
    private ImageView coverView;
    private View nextButton;
    private Bitmap coverBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_cover_fragment, container, false);
        activity = (MediaMakerActivity) getActivity();
        mediaFile = activity.getMediaFile();
        VideoFile vf = mediaFile.getVideoFile();
        reader.open(vf.getPath(), vf.getWidth(), vf.getHeight(), vf.getFmt());
        coverView = (ImageView) view.findViewById(R.id.video_cover_cover_view);
        nextButton = view.findViewById(R.id.video_cover_next_button);
        nextButton.setOnClickListener(this);
        view.findViewById(R.id.video_cover_cancel_btn).setOnClickListener(this);
        SeekBar bar = (SeekBar) view.findViewById(R.id.video_cover_select_cover_view);
        // Bar values are in ms: a 5000 ms cut gives a maximum of 4999, and a zero duration gives 0
        // instead of -1.
        bar.setMax(Math.max(0, mediaFile.getModifyDuration() - 1));
        // A stored cover time beyond the new cut is pulled back to the last ms.
        bar.setProgress(Math.min(mediaFile.getCoverTime(), bar.getMax()));
        bar.setOnSeekBarChangeListener(this);
        // No bitmap is made when the size is unknown; showCover then only stores the time.
        if (vf.getWidth() > 0 && vf.getHeight() > 0) {
            coverBitmap = Bitmap.createBitmap(vf.getWidth(), vf.getHeight(), Bitmap.Config.ARGB_8888);
        }
        showCover(bar.getProgress());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reader.close();
    }

    /** Shows the frame of the raw video at time ms. */
    private void showCover(int time) {
        // The time is stored even when the frame cannot be drawn, so encoding still uses it.
        mediaFile.setCoverTime(time);
        float rate = mediaFile.getVideoFile().getRate() > 0 ? mediaFile.getVideoFile().getRate() : 12;
        // The frame index is the time multiplied by the frame rate: 1500 ms at 24 fps gives frame
        // 36, and with no rate 12 is used, giving 18. The view changes only when readFrame returns
        // 0.
        if (coverBitmap != null && reader.readFrame((int) (time * rate / 1000), coverBitmap) == 0) {
            coverView.setImageBitmap(coverBitmap);
            coverView.invalidate();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showCover(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_cover_next_button) {
            // Stays disabled until the encoder answers, so a second tap cannot post the same work
            // again.
            nextButton.setEnabled(false);
            activity.getAsyncThread().post(this, mediaFile);
        } else {
            activity.onBackPressed();
        }
    }

    /** Worker thread: writes the output. */
    @Override
    public void accept(Object file) {
        boolean done = MediaEncoder.encode((MediaFile) file);
        // Passing the result to the sync receiver leads to onReceiveTask, which is where the
        // button and the toast are handled.
        activity.getSyncReceiver().send(this, done);
    }

    @Override
    public void onReceiveTask(Object done) {
        if (Boolean.TRUE.equals(done)) {
            // Ends the maker with its result.
            activity.finishWithResult();
        } else {
            nextButton.setEnabled(true);
            Toast.makeText(activity, R.string.media_cut_fail_msg, Toast.LENGTH_SHORT).show();
        }
    }
}
