/*
 * Lets the user choose a time range of a source video, preview and play that range, and then cut
 * it for the edit step. onCreateView takes the source file, worker, sync receiver and views from
 * the hosting activity and opens the processor. onViewCreated sizes the views, onActivityCreated
 * splits the source into strip frames and wires the listeners, and onResume starts decoding a
 * small preview that yuvReader later reads still frames from. The section bar thumbs and the
 * scroll position of the frame strip are turned into a millisecond range by getSelectRange, which
 * both playback and the cut use. Processor notifications and timed SyncReceiver messages drive
 * progress, completion, cancellation and restart, coordinated through playStatus, cutInProgress,
 * restartPending and previewReady.
 */
package com.ss.android.essay.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.FileUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.io.YuvReader;
import com.ss.android.essay.media.utils.DivisionInfo;
import com.ss.android.essay.media.utils.ImageUtil;
import com.ss.android.essay.media.utils.MediaUtil;
import com.ss.android.essay.media.utils.Processor;
import com.ss.android.essay.media.widget.ConfirmDialog;
import com.ss.android.essay.media.widget.DialogClickListener;
import com.ss.android.essay.media.widget.GraceListView;
import com.ss.android.essay.media.widget.ProgressDialog2;
import com.ss.android.essay.media.widget.SectionBar;
import com.ss.android.essay.media.widget.SectionBar.LimitState;
import com.ss.android.essay.media.widget.TouchEventListener;
import com.ss.android.essay.media.widget.VideoCoverView;
import com.ss.android.essay.media.widget.VideoPlayView;

import java.io.File;
import java.util.HashMap;

public class CutFragment extends Fragment implements View.OnClickListener, SyncReceiver.TaskCallback, BackHandler,
        HandlerWorker.Task, Processor.NotifyHandler, GraceListView.OnItemScrollListener,
        ConfirmDialog.ConfirmListener, TouchEventListener, DialogClickListener {
    /**
     * Playback state machine. STOPING is the start state. PAUSING means a later start resumes
     * instead of restarting, and initProgressBar then leaves the bar where it was.
     */
    enum PlayStatus {
        PLAYING, PAUSING, STOPING
    }

    public static int sampleCount = 5;
    /**
     * Time covered by one FRAME_WIDTH cell of the strip, in the same millisecond units as the
     * durations. getSelectRange and onSectionChanged multiply pixel lengths by it and divide by
     * FRAME_WIDTH.
     */
    public int frameUnit;
    private String selectedTimeFormat;
    private MediaMakerActivity activity;
    /**
     * Set in initialize. It is handed to the adapter, stored on the source file, and its edit
     * infos seed the preview's EditFile.
     */
    private FrameBlock[] frames;
    private GraceListView framesView;
    private FramesAdapter framesAdapter;
    private HandlerWorker decoder;
    /**
     * A single instance is reused throughout: opened in onCreateView, closed on each completion or
     * stop notification, then reopened for a cut or a preview re-decode.
     */
    private Processor processor = new Processor();
    /**
     * Opened on the first preview frame notification in processerNotify. showFrame reads decoded
     * preview frames from it into frameBitmap.
     */
    private YuvReader yuvReader = new YuvReader();
    private SyncReceiver syncReceiver;

    private VideoPlayView playView;
    private ProgressDialog2 progressDialog;
    private ImageButton playButton;
    private VideoCoverView coverView;
    private LinearLayout nextButton;
    private ImageButton cancelButton;
    private SectionBar sectionBar;
    private TextView timeRangeText;
    private View progressBar;

    private long processStartTime;
    /**
     * sourceFile comes from the activity. previewFile is its downscaled clone, decoded in preview
     * mode. cutFile is cloned from previewFile with the chosen range and handed back to the
     * activity.
     */
    private MediaFile sourceFile;
    private MediaFile previewFile;
    private MediaFile cutFile;
    /**
     * Sized to the preview video and created lazily by showFrame. onStop recycles it and nulls it
     * so it can be recreated.
     */
    private Bitmap frameBitmap;

    /**
     * Set when a cut is requested while the processor is still busy. The stop notification (type
     * 2) then starts the cut instead of cleaning up.
     */
    private boolean restartPending = false;

    private PlayStatus playStatus = PlayStatus.STOPING;
    /**
     * Pixel x where the progress bar starts, and the distance it travels across the selection. -1
     * means not yet computed.
     */
    private float progressLeft;
    private float progressWidth;

    /**
     * True at start and while the selection sits on a max limit. goNextStep then replaces the end
     * time instead of using the dragged thumb.
     */
    private boolean limitDuration = true;

    /**
     * Set once the preview decode completes. If a cut is cancelled before that, the preview is
     * decoded again.
     */
    private boolean previewReady = false;
    /**
     * -1 forces the next showFrame to read a frame even if the index repeats. onPause resets it
     * because onStop may recycle the bitmap.
     */
    private int currentFrameIndex;
    private ConfirmDialog confirmDialog;
    /**
     * First visible strip item and its window x, recorded in onFirstItemChanged. showFrame(-1)
     * starts its scan from them.
     */
    private int lastPosition;
    private int lastLeftOffset;

    /**
     * Blocks repeated taps on Next. Cleared on a disk shortage, a processor failure, a stop, or
     * before a finished cut is checked.
     */
    private boolean cutInProgress;

    /**
     * -1 sentinels mark the frame index and progress geometry as not yet known.
     */
    public CutFragment() {
        this.currentFrameIndex = -1;
        cutInProgress = false;
        this.progressLeft = -1f;
        this.progressWidth = -1f;
    }

    /**
     * Positions the bar only through its left margin, so the offset is truncated to whole pixels.
     */
    private void moveProgressBar(float curOffset) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        params.leftMargin = (int) curOffset;
        progressBar.setLayoutParams(params);
    }

    /**
     * Puts a preview frame on the cover view. index -1 means the index is derived from the left
     * thumb: its centre is matched against strip cells walked from the last recorded first item
     * and offset.
     */
    private void showFrame(int index) {
        if (this.frameBitmap == null) {
            VideoFile file = previewFile.getVideoFile();
            this.frameBitmap = Bitmap.createBitmap(file.getWidth(), file.getHeight(),
                    Bitmap.Config.RGB_565);
        }
        if (index == -1) {
            float f0 = sectionBar.getThumbPercent(0);
            if (f0 == Float.NaN)
                f0 = 0;
            // Thumb centre in strip pixels: percent of a track VISIBLE_FRAMES-1 cells wide, plus
            // half a cell. Example: FRAME_WIDTH 100, VISIBLE_FRAMES 7, thumb at 25 percent gives
            // 150 + 50 = 200.
            int center = (int) (f0 * Config.FRAME_WIDTH * (Config.VISIBLE_FRAMES - 1) / 100)
                    + (Config.FRAME_WIDTH >> 1);
            int tFirstItem;
            int left = lastLeftOffset, count = framesAdapter.getItemCount();
            // Strip item 0 is half a cell wide and the others are full cells. The loop stops at
            // the first item whose span (left, left+width] holds the centre.
            for (tFirstItem = lastPosition; tFirstItem < count; left += (tFirstItem == 0) ? (Config.FRAME_WIDTH >> 1)
                    : Config.FRAME_WIDTH, tFirstItem++) {
                if (center > left) {
                    if (tFirstItem == 0) {
                        if (center <= left + (Config.FRAME_WIDTH >> 1))
                            break;
                    } else if (center <= left + Config.FRAME_WIDTH)
                        break;
                }
            }
            // no item holds the thumb center
            if (tFirstItem >= count)
                tFirstItem = 0;
            // Strip positions are one ahead of frame indices because of the half-width lead item.
            // A centre inside the lead item, or one that matches no item, ends at -1 and leaves
            // the cover as it was.
            tFirstItem--;
            if (tFirstItem == -1)
                return;
            else
                index = tFirstItem;
        }
        // Reading only on a change avoids decoding the same frame again for every scroll or drag
        // event.
        if (this.currentFrameIndex != index) {
            this.currentFrameIndex = index;
            yuvReader.readFrame(index, this.frameBitmap);
            coverView.setImageBitmap(this.frameBitmap);
        }
    }

    /**
     * Scales the video to full screen width and places the play button, player and cover above the
     * bottom panel. Also sizes the section bar and the two side masks to the strip's cell width.
     */
    private void layoutCutFrame(int videoWidth, int videoHeight) {
        // A zero dimension falls back to a square so the scaling below cannot divide by zero.
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = Config.PREVIEW_WIDTH;
            videoHeight = Config.PREVIEW_WIDTH;
        }
        int w = Config.screenWidth;
        // Height scaled to full width. Example: a 720x1280 video on a 1080-wide screen gives h =
        // 1280*1080/720 = 1920.
        int h = videoHeight * w / videoWidth;
        int topMaskHeight = getResources().getDimensionPixelSize(R.dimen.video_record_top_mask_height);
        int panelHeight = getResources().getDimensionPixelSize(R.dimen.media_cut_panel_height);
        int top = 0;
        int middleHeight = Config.screenHeight - topMaskHeight - panelHeight;
        // When taller than the area between mask and panel: if it also exceeds mask plus area it
        // is pinned to the top, otherwise its bottom is aligned with the panel's top edge.
        if (h > middleHeight) {
            if (h > topMaskHeight + middleHeight) {
                top = 0;
            } else if (h <= topMaskHeight + middleHeight) {
                top = middleHeight - h + topMaskHeight;
            }
        } else {
            // Shift binds looser than minus, so this is (middleHeight - h) / 2. Example:
            // middleHeight 1000, h 600 gives 200 + topMaskHeight.
            top = (middleHeight - h >> 1) + topMaskHeight;
        }

        int index = 0;
        // Index 0 (play button) keeps its own size and is centred in the mask-plus-middle area.
        // The player and cover both get the scaled size and the computed top.
        View[] views = new View[] { playButton, playView, coverView };
        for (index = 0; index < views.length; index++) {
            View child = views[index];
            RelativeLayout.LayoutParams pLayoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (index == 0) {
                int mid = middleHeight;
                mid = mid + topMaskHeight;
                mid >>= 1;
                int halfHeight = pLayoutParams.height;
                halfHeight >>= 1;
                mid -= halfHeight;
                int leftMargin = Config.screenWidth;
                leftMargin = leftMargin - pLayoutParams.width;
                leftMargin >>= 1;
                pLayoutParams.setMargins(leftMargin, mid, 0, 0);
            } else {
                pLayoutParams.width = w;
                pLayoutParams.height = h;
                pLayoutParams.setMargins(0, top, 0, 0);
            }
            // Passing 0 removes CENTER_IN_PARENT, so the explicit margins set above take effect.
            pLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            pLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            child.setLayoutParams(pLayoutParams);
        }

        ViewGroup.LayoutParams pdLayoutParams = sectionBar.getLayoutParams();
        // The bar width of screen minus one cell matches the full range that onSectionReset
        // restores.
        pdLayoutParams.height = Config.FRAME_WIDTH + 12;
        pdLayoutParams.width = Config.screenWidth - Config.FRAME_WIDTH;

        int[] viewIds = new int[] { R.id.video_cut_frame_left_mask, R.id.video_cut_frame_right_mask };
        for (index = 0; index < viewIds.length; index++) {
            View v = activity.findViewById(viewIds[index]);
            ViewGroup.LayoutParams plp = v.getLayoutParams();
            // Each mask is half a cell wide, the same width as the half-width lead item of the
            // strip.
            plp.width = Config.FRAME_WIDTH >> 1;
            v.setLayoutParams(plp);
        }
    }

    /**
     * Shows "prefix + whole seconds + s". At init, or when the size is not at a limit, it is all
     * white. At the source duration, MAX_DURATION or MIN_DURATION, only the number is red.
     * Example: prefix "Selected ", curSize 60000 gives a red "60". Seconds are truncated by
     * integer division.
     */
    private void updateTimeText(String prefix, int curSize, boolean fromInit) {
        if (fromInit || !(curSize == sourceFile.getDuration() || curSize == Config.MAX_DURATION
                || curSize == Config.MIN_DURATION)) {
            timeRangeText.setTextColor(getResources().getColor(R.color.white));
            timeRangeText.setText(prefix + (curSize / 1000) + "s");
        } else {
            String number = String.valueOf(curSize / 1000);
            SpannableStringBuilder style = new SpannableStringBuilder(prefix + number + "s");
            style.setSpan(new ForegroundColorSpan(Color.WHITE), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.RED), 0 + prefix.length(), 0 + prefix.length() + number.length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.WHITE), 0 + prefix.length() + number.length(), 0 + prefix.length()
                    + number.length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            timeRangeText.setText(style);
        }
    }

    public void initialize() {
        // Splits the source into strip frames and returns the time per cell, which all later
        // pixel-to-time conversions use.
        DivisionInfo info = MediaUtil.divisionFrames(sourceFile, Config.DIVISION_UNIT, Config.DivisiType.SECOND_NB);
        frames = info.mFrames;
        frameUnit = info.mFrameUnit;
        playButton.setOnClickListener(this);

        coverView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sectionBar.setOnSectionBarListener(new SectionListener());
        sectionBar.setOnAllTouchEvent(this);
        playView.setPlayListener(new PlayListener());
        playView.setOnClickListener(this);
        framesAdapter = new FramesAdapter(activity, frames, yuvReader, decoder, syncReceiver);
        framesView.setAdapter(framesAdapter);
        framesView.setOnItemScrollListener(this);
        activity.findViewById(R.id.video_cut_bottom_panel).setOnClickListener(this);
        // show the initial selectable time and the minimum section range
        int maxTime = Config.MAX_DURATION;
        // With no positive duration, neither the time text nor a minimum range is set.
        if (sourceFile.getDuration() > 0) {
            float duration = sourceFile.getDuration();

            // Minimum selection as a percent of the source. Example: MIN_DURATION 3000 over a
            // 30000 ms source gives 10. Sources longer than MAX_DURATION use a fixed 6 percent and
            // show MAX_DURATION as the selectable time.
            float minRangePercent = Config.MIN_DURATION * 100 / duration;
            if (duration > Config.MAX_DURATION) {
                minRangePercent = 6;
            } else {
                maxTime = (int) duration;
            }
            updateTimeText(selectedTimeFormat, maxTime, true);
            sectionBar.setMinRange(minRangePercent);
        }
    }

    /**
     * Only the neutral button is acted on. It stops any running processor whichever dialog was
     * open; the stored dialog reference is dropped first.
     */
    @Override
    public void onDialogButton(DialogInterface dialog, int dialogId, int button) {
        confirmDialog = null;
        switch (button) {
            case DialogInterface.BUTTON_NEUTRAL:
                AppLog2.onEvent(activity, "Video_cut", "cancel");
                if (processor != null) {
                    processor.stop();
                }
                // Discard on back (0) and the not-seekable notice (-2) leave the cut screen.
                if (dialogId == 0 || dialogId == -2) {
                    releaseFiles();
                    activity.handleBack();
                }
                break;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (playView.isPlaying() && MotionEvent.ACTION_DOWN == event.getAction()) {
            pausePlayback();
        }
    }

    /**
     * Turns thumb movement into the selected time text, cover refreshes and throttled limit
     * toasts.
     */
    private class SectionListener implements SectionBar.SectionBarListener {
        private long lastMaxToastTime = 0;
        private long lastMinToastTime = 0;
        private LimitState lastLimit;

        /**
         * Restores the full bar range, 0 to screenWidth - FRAME_WIDTH. The pointer and x arguments
         * are not used.
         */
        @Override
        public void onSectionReset(int pointerId, float xValue) {
            float mPadding = Config.screenWidth - Config.FRAME_WIDTH;
            sectionBar.setSectionRange(new float[] { 0, mPadding });
        }

        @Override
        public void onSectionChanged(int pointerId, float xValue, LimitState state) {
            float[] sRange = sectionBar.getSectionRange();
            // Pixel length times time per cell over FRAME_WIDTH*1000 gives seconds. The int cast
            // truncates, so the result is whole seconds. Example: 350 px, frameUnit 1000,
            // FRAME_WIDTH 100 gives 3.5, shown as 3000.
            float b = sRange[1] - sRange[0];
            b *= frameUnit;
            b /= Config.FRAME_WIDTH * 1000;
            // record seconds
            int curSize = (int) (b) * 1000;
            // Sizes under the minimum, and min states, show MIN_DURATION. Max states show the cap
            // (MAX_DURATION or the whole source) and set limitDuration. Any other move clears it.
            if (curSize >= Config.MIN_DURATION
                    && state != LimitState.MinLeftState
                    && state != LimitState.MinRightState) {
                if (state == LimitState.MaxLeftState || state == LimitState.MaxRightState) {
                    if (sourceFile.getDuration() > Config.MAX_DURATION) {
                        curSize = Config.MAX_DURATION;
                    } else {
                        curSize = sourceFile.getDuration();
                    }
                    limitDuration = true;
                } else {
                    limitDuration = false;
                }
            } else {
                curSize = Config.MIN_DURATION;
            }
            updateTimeText(selectedTimeFormat, curSize, false);
            // While paused, the cover is shown again so the still frame follows the dragged thumb.
            if (coverView.getVisibility() != View.VISIBLE &&
                    playStatus == PlayStatus.PAUSING) {
                coverView.setVisibility(View.VISIBLE);
            }
            // Only pointer 0 refreshes the frame, matching showFrame's use of thumb 0.
            switch (pointerId) {
                case 0:
                    showFrame(-1);
            }
        }

        @Override
        public void onLimitReached(LimitState state, boolean isRequestedTowards) {
            if (isRequestedTowards) {
                String errMsg;
                if (state == LimitState.MinLeftState || state == LimitState.MinRightState) {
                    if (Config.DEBUG)
                        Logger.i(getClass().getName(), "min");
                    if (System.currentTimeMillis() - lastMinToastTime < 5000 && state == lastLimit) {
                        return;
                    }
                    errMsg = getResources().getString(R.string.select_media_time_is_min);
                    lastMinToastTime = System.currentTimeMillis();
                } else {
                    if (Config.DEBUG)
                        Logger.i(getClass().getName(), "max");
                    if (System.currentTimeMillis() - lastMaxToastTime < 5000 && state == lastLimit) {
                        return;
                    }
                    errMsg = getResources().getString(R.string.select_media_time_is_max,
                            sourceFile.getDuration() > Config.MAX_DURATION ? 60 : sourceFile.getDuration() / 1000);
                    lastMaxToastTime = System.currentTimeMillis();
                }
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                lastLimit = state;
            }
            timeRangeText.setTextColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onScrollStateChanged2(GraceListView view, int scrollState) {
        // Only scroll state 0 is logged.
        if (scrollState == 0) {
            AppLog2.onEvent(activity, "Video_cut", "move_progress_bar");
        }
    }

    @Override
    public void onFirstItemChanged(GraceListView view, int firstItem, int visibleItems) {
        if (view == null || framesAdapter.getItemCount() == 0) {
            return;
        }
        if (playStatus == PlayStatus.PLAYING) {
            return;
        }
        FrameAdapter.FrameHolder holder = (FrameAdapter.FrameHolder) framesAdapter.getHolder(firstItem);
        FrameAdapter.FrameHolder2 rf = holder.getFrameHolder();
        View child = rf == null ? null : rf.frameView;
        if (child == null) {
            return;
        }
        int[] location = new int[2];
        child.getLocationInWindow(location);
        // An unchanged index and offset means the thumb still covers the same frame, so no read is
        // needed.
        if (location[0] == lastLeftOffset && lastPosition == firstItem) {
            return;
        }
        if (coverView.getVisibility() != View.VISIBLE &&
                playStatus == PlayStatus.PAUSING) {
            coverView.setVisibility(View.VISIBLE);
        }
        lastLeftOffset = location[0];
        lastPosition = firstItem;
        showFrame(-1);

    }

    /**
     * Bridges player events to the fragment. Resume and progress schedule a type 0 tick after 350
     * ms, which onReceiveTask routes to onPlayTick. Errors, end and stop all go to stopPlayback,
     * and the first frame hides the cover to reveal the video.
     */
    private class PlayListener implements VideoPlayView.PlayViewListener {
        @Override
        public boolean onPlayError(int errType, int errorCode) {
            stopPlayback();
            return false;
        }

        @Override
        public void onPlayResume() {
            playStatus = PlayStatus.PLAYING;
            syncReceiver.send(CutFragment.this, SyncReceiver.getParameter(0), 350);
        }

        @Override
        public void onPlayProgress() {
            syncReceiver.send(CutFragment.this, SyncReceiver.getParameter(0), 350);
        }

        @Override
        public void onPlayPause() {
            pausePlayback();
        }

        @Override
        public void onFirstFrame() {
            coverView.setVisibility(View.GONE);
        }

        @Override
        public void onPlayEnd() {
            stopPlayback();
        }

        @Override
        public void onPlayStop() {
            stopPlayback();
        }
    }

    @Override
    public void accept(Object arg0) {
        if (!(arg0 instanceof Integer)) {
            return;
        }
        Integer value = (Integer) arg0;
        switch (value.intValue()) {
            case 1:
                File file = new File(sourceFile.getPubPath());
                boolean keepGoing = FileUtils.copyFile(sourceFile.getPath(), file
                        .getParent(), file.getName());
                syncReceiver.send(this, (keepGoing ? 1 : 0) | 1048576);
                break;

            default:
                break;
        }
    }

    /**
     * Starts the cut of the selected range. It logs events, builds cutFile from the preview with
     * the source's frame rate rules, checks free space, shows progress, and then starts the
     * processor or queues a restart.
     */
    private void goNextStep() {
        if (cutInProgress) {
            return;
        }
        cutInProgress = true;
        stopPlayback();
        AppLog2.onEvent(activity, "Video_cut", "Next_step");
        float selectRange[] = getSelectRange();

        // At a limit the dragged end is replaced: the whole duration for short sources, otherwise
        // start + MAX_DURATION.
        if (limitDuration) {
            if (sourceFile.getDuration() <= Config.MAX_DURATION) {
                selectRange[1] = sourceFile.getDuration();
            } else {
                selectRange[1] = selectRange[0] + Config.MAX_DURATION;
            }
        }
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "time0:" + selectRange[0] + " time1:" + selectRange[1]);
        cutFile = previewFile.clone();

        VideoFile video = sourceFile.getVideoFile();
        cutFile.setStartTime((int) selectRange[0]);
        cutFile.setEndTime((int) selectRange[1]);
        float length = selectRange[1] - selectRange[0];
        HashMap hashMap = new HashMap();
        // "use" means the selection is within 1 ms of the whole source.
        if (Math.abs(length - sourceFile.getDuration()) <= 1) {
            hashMap.put("type", "use");
        } else {
            hashMap.put("type", "no_use");
        }
        AppLog2.onEventWithParams(activity, "ac_cut_video", hashMap, 0);
        hashMap.clear();
        hashMap.put("reference", "video_cut");
        AppLog2.onEventWithParams(activity, "pv_video_edit", hashMap, 0);
        AppLog2.onEvent(activity, "Video_cut", "cut_video_time", (long) length, 0L);
        VideoFile video2 = cutFile.getVideoFile();
        boolean changesVideoRate = false;
        if (video != null) {
            // A source rate above chooseVideoRate is capped to it. Otherwise the source rate is
            // kept and changesVideoRate is set; on a fresh start the rate becomes 0, and finishCut
            // then restores the source rate.
            int rate = video.chooseVideoRate();
            if (video.getRate() > rate) {
                video2.setRate(rate);
            } else {
                changesVideoRate = true;
                video2.setRate(video.getRate());
            }
            // Rotated sources get their frame size swapped here. finishCut swaps it again for the
            // same sources.
            if (video.getRotate() != 0) {
                video2.swapFrameSize();
            }
            video2.setPath(MediaUtil.getVideoTempPath(activity));
            video2.setFmt(ImageUtil.getFmt(0));
        }
        // -1 means enough space. Any other value is treated as a byte count whose magnitude is
        // reported as the shortfall.
        long left = cutFile.isEnoughFree();
        if (left == -1) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog2.create(activity, R.style.media_video_progress_dialog,
                        this, R.string.media_cut_progress_title);
            }
            progressDialog.show();

            cutFile.setModel(MediaFile.DECODE_RANGE_MODEL);
            AudioFile audio = cutFile.getAudioFile();
            if (audio != null) {
                audio.setBitsPerSampling(AudioFile.getDefaultBitsPerSample());
                if (audio.getChannel() > 2) {
                    audio.setChannel(AudioFile.getDefaultChannel());
                }
                audio.setPath(MediaUtil.getAudioTempPath(activity));
            }
            // If the processor is still running (for example, the preview decode), it is stopped
            // first. The type 2 stop notification sees restartPending and calls startCutProcess.
            if (processor == null || !processor.isOpen()) {
                if (changesVideoRate) {
                    video2.setRate(0);
                }
                startCutProcess();
            } else {
                processor.stop();
                restartPending = true;
            }
        } else {
            cutInProgress = false;
            // Shown in whole megabytes, at least 1. Example: a 300 KB shortfall divides to 0 and
            // is shown as 1.
            long shortfallMb = Math.abs(left);
            shortfallMb = shortfallMb / (1024 * 1024L);
            if (shortfallMb < 1) {
                shortfallMb = 1;
            }
            String errMsg = getResources().getString(R.string.media_disk_is_not_enough,
                    (int) shortfallMb);
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first progress poll (type 2) runs after 300 ms and then repeats from onReceiveTask. The
     * start stamp becomes an elapsed time in finishCut.
     */
    private void startCutProcess() {
        processor.open(syncReceiver, this);
        processor.decode(cutFile);
        syncReceiver.send(this, SyncReceiver.getParameter(2), 300);
        processStartTime = System.currentTimeMillis();
    }

    /**
     * Fills in cutFile's final metadata after a successful decode and hands it to the activity.
     * Returns 0, or -1 when no positive video duration can be found.
     */
    private int finishCut() {
        cutFile.setPath(MediaUtil.getMediaTempPath(activity));
        VideoFile video2 = cutFile.getVideoFile();
        AudioFile tAudioFile = cutFile.getAudioFile();
        if (tAudioFile != null) {
            // Audio length is measured from the raw output. An empty track is dropped from
            // cutFile.
            tAudioFile.setDuration(AudioFile.getRawFileDuration(tAudioFile));
            if (tAudioFile.getDuration() == 0) {
                cutFile.setAudioFile(null);
                tAudioFile = null;
            }
        }
        if (video2 != null) {
            if (video2.getRate() == 0) {
                video2.setRate(sourceFile.getVideoFile().getRate());
            }
            video2.setFrames(VideoFile.getRawFileFrames(video2));
            // Duration comes from audio if present, else from cutFile, else from frames over rate.
            // The rate is then recomputed as frames per second. Example: 150 frames over 6000 ms
            // gives 25.
            if (tAudioFile != null && tAudioFile.getDuration() != 0) {
                video2.setDuration(tAudioFile.getDuration());
            } else {
                int duration = cutFile.getDuration();
                if (duration > 0) {
                    video2.setDuration(duration);
                } else {
                    if (video2.getFrames() > 0) {
                        video2.setDuration((int) (1000 * video2.getFrames() / video2.getRate()));
                    }
                }
            }
            long duration = video2.getDuration();
            if (duration <= 0) {
                return -1;
            } else {
                video2.setRate((1000 * video2.getFrames() / duration));
            }
        }
        if (sourceFile.getVideoFile() != null && sourceFile.getVideoFile().getRotate() != 0)
            video2.swapFrameSize();
        activity.setMediaFile(cutFile);
        processStartTime = System.currentTimeMillis() - processStartTime;
        AppLog2.onEvent(activity, "Video_cut", "cut_processing_time", processStartTime / 1000L, 0L);
        return 0;
    }

    /**
     * On the first resume it builds and decodes the downscaled preview. Later resumes only show
     * frame 0 again.
     */
    private void prepareCutPreview() {
        if (previewFile != null) {
            showFrame(0);
        } else {
            sourceFile.setPrevFrames(frames);
            VideoFile video1 = sourceFile.getVideoFile();
            int previewWidth = Config.PREVIEW_WIDTH;
            int width = video1.getWidth();
            int height = video1.getHeight();
            previewFile = sourceFile.clone();
            VideoFile video2 = previewFile.getVideoFile();
            int previewHeight;
            // Width and height are swapped for rotated sources so the preview height is computed
            // in display orientation.
            if (video1.getRotate() != 0) {
                previewHeight = width;
                width = height;
                height = previewHeight;
            }
            previewHeight = previewWidth * height / width;
            // Rounds down to a multiple of 16. Example: previewWidth 480 with 1280x720 gives 270,
            // masked to 256.
            previewHeight &= 0xffff0;

            // Rotated previews are stored sideways with rotate 0. processerNotify swaps the size
            // back before opening the reader.
            if (video1.getRotate() != 0) {
                video2.setWidth(previewHeight);
                video2.setHeight(previewWidth);

            } else {
                video2.setWidth(previewWidth);
                video2.setHeight(previewHeight);
            }
            video2.setRotate(0);
            if (Config.DEBUG)
                Logger.i("new file size:" + getClass().getName(), "width:" + previewWidth + " height:" + previewHeight);
            // Each strip frame's edit info goes into the preview's EditFile. DECODE_PREV_MODEL
            // lets the completion notification tell a preview from a cut.
            if (previewFile.getEditFile() == null && frames != null) {
                EditFile editFile = new EditFile(previewFile.getVideoFile(), previewFile.getAudioFile());

                previewFile.setEditFile(editFile);
                video2.setPath(MediaUtil.getVideoPreviewPath(activity));
                int[] edits = new int[frames.length];
                int i = 0, count = frames.length;
                for (i = 0; i < count; i++) {
                    edits[i] = frames[i].getEditInfo();
                }
                previewFile.setModel(MediaFile.DECODE_PREV_MODEL);
                editFile.setVideoEditInfos(edits);
            }

            video2.setFmt(ImageUtil.getFmt(7));

            video2.setRate(0);
            AudioFile audio = previewFile.getAudioFile();
            if (audio != null) {
                audio.setPath(null);
            }
            processor.decode(previewFile);
        }
    }

    /**
     * Converts the section bar's pixel range, shifted by how far the strip has scrolled, into
     * milliseconds. The start is clamped to 0 and the span is kept at least 4000.
     */
    private float[] getSelectRange() {
        float[] mSectionRange = sectionBar.getSectionRange();
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "start:" + mSectionRange[0] + " end:" + mSectionRange[1]);
        int firstPosition = framesView.getFirstVisiblePosition();
        FrameAdapter.FrameHolder holder = (FrameAdapter.FrameHolder) framesAdapter.getHolder(firstPosition);
        FrameAdapter.FrameHolder2 fholder = holder.getFrameHolder();
        View view = fholder.frameView;
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        // Pixels of items before the first visible one, counted as full cells after the lead item.
        // Minus the item's window x, this gives the scroll amount. Example: firstPosition 3,
        // FRAME_WIDTH 100, x -40 gives 240. A thumb at 50 px then gives 290 px, which is 2900 ms
        // when frameUnit is 1000.
        float mVisLen = firstPosition > 0 ? (firstPosition - 1) * Config.FRAME_WIDTH : 0;
        float mLeftPadding = mVisLen - pos[0] + 0;
        float[] selectRange = new float[2];
        for (int i = 0; i < 2; i++) {
            selectRange[i] = mLeftPadding + mSectionRange[i];
            selectRange[i] = (float) frameUnit * selectRange[i] / Config.FRAME_WIDTH;

        }
        if (selectRange[0] < 0) {
            selectRange[0] = 0;
        }

        if (selectRange[1] - selectRange[0] < 4000) {
            selectRange[1] = selectRange[0] + 4000;
        }
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "selectRange:["
                    + mSectionRange[0] + ":" + mSectionRange[1]
                    + "] firstVisibleItem:" + firstPosition + "fv:["
                    + pos[0] + ":" + pos[1] + "] left"
                    + mLeftPadding);
        return selectRange;
    }

    /**
     * Plays or resumes the selected range. It returns early if playback is already running, and
     * reports failure with a toast after resetting through stopPlayback.
     */
    private void startPlayback() {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "start video");
        if (playView.isPlaying()
                || playStatus == PlayStatus.PLAYING) {
            return;
        }
        AppLog2.onEvent(activity, "Video_cut", "play_video");
        playView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        // The cover is hidden at once only when resuming with it shown, or on SDKs below
        // JELLY_BEAN_MR1. Otherwise onFirstFrame hides it.
        if ((playStatus == PlayStatus.PAUSING && coverView.getVisibility() != View.GONE)
                || VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR1) {
            coverView.setVisibility(View.GONE);
        }
        boolean sameState = playStatus == PlayStatus.PAUSING;
        // PLAYING is set before any initProgressBar call, so that method's PAUSING guard passes.
        // This matters on a resume with a changed range, where the bar must be re-placed.
        playStatus = PlayStatus.PLAYING;
        if (!sameState)
            initProgressBar();
        float[] mRange = getSelectRange();
        int startPosition = (int) mRange[0];
        int endPosition = (int) mRange[1];
        boolean started = false;
        if (sameState) {
            if (playView.getStartPosition() == startPosition &&
                    playView.getEndPosition() == endPosition) {
                started = playView.resume();
            } else {
                initProgressBar();
                started = playView.resume(startPosition, endPosition);
            }
        } else {
            started = playView.play(startPosition, endPosition);
        }
        if (!started) {
            stopPlayback();
            Toast.makeText(activity, R.string.media_cut_play_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns at once when already stopped. It resets the bar geometry so the next start measures
     * the thumbs again.
     */
    private void stopPlayback() {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "stoped");
        if (playStatus == PlayStatus.STOPING) {
            return;
        }
        playStatus = PlayStatus.STOPING;
        coverView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressLeft = -1f;
        playView.stop();
    }

    /**
     * Acts only while playing. It leaves the cover hidden; drags or scrolls re-show it.
     */
    private void pausePlayback() {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "pause");
        if (playStatus == PlayStatus.PLAYING) {
            playStatus = PlayStatus.PAUSING;
            playView.pause();
            playButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every type 0 tick. It loops playback at the range end, schedules the next tick after
     * 200 ms while playing, and moves the bar linearly. Example: start 2000, end 6000, current
     * 4000, width 300, left 80 gives 230. A position of 0 leaves the bar where it is.
     */
    private void onPlayTick() {
        if (playStatus == PlayStatus.PLAYING) {
            int cur_pos = playView.getCurrentPosition();
            int start_pos = playView.getStartPosition();
            int end_pos = playView.getEndPosition();
            if (cur_pos >= end_pos) {
                if (Config.DEBUG)
                    Logger.i(getClass().getName(), "i will restart");
                playView.restart();
            }
            if (playView.isPlaying()) {
                syncReceiver.send(this, SyncReceiver.getParameter(0), 200);
            }
            if (cur_pos == 0) {
                return;
            }
            moveProgressBar((cur_pos - start_pos) * progressWidth / (end_pos - start_pos)
                    + progressLeft);
        }
    }

    /**
     * Bar starts half a cell right of the left thumb's inner edge. It travels the gap between the
     * thumbs minus one thumb width. When paused it is left unchanged.
     */
    private void initProgressBar() {
        if (playStatus != PlayStatus.PAUSING) {
            float xOffset = sectionBar.getThumbWidth();
            progressLeft = (int) sectionBar.getThumbPosition(0);
            progressWidth = (int) sectionBar.getThumbPosition(1) - progressLeft - xOffset;
            progressLeft += xOffset + (Config.FRAME_WIDTH >> 1);
            moveProgressBar(progressLeft);
            if (Config.DEBUG)
                Logger.i(getClass().getName(), "mProgressLeft:" + progressLeft + " mProgressCount:" + progressWidth);
        }
    }

    @Override
    public boolean handleBackPressed() {
        confirmDialog = ConfirmDialog.showDialog(0, activity
                .getSupportFragmentManager(), R.string.media_cut_title,
                R.string.video_discard_current_cut_video, R.string.video_discard_current,
                this);
        return false;
    }

    @Override
    public boolean releaseFiles() {
        if (previewFile != null) {
            previewFile.setPath(null);
            previewFile.delete();
        }
        if (cutFile != null) {
            cutFile.setPath(null);
            cutFile.delete();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    @Override
    public void onClick(View v) {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "onClick");
        switch (v.getId()) {
            case R.id.video_cut_play_button:
                startPlayback();
                break;
            case R.id.video_cut_next_button:
                goNextStep();
                break;
            case R.id.video_cut_cancel_btn:
                AppLog2.onEvent(activity, "Video_cut", "back");
                activity.onBackPressed();
                break;
            case R.id.video_cut_cover_view:
                startPlayback();
                break;
            case R.id.video_cut_play_view:
                if (playView.isPlaying()) {

                    pausePlayback();
                } else {
                    startPlayback();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.DEBUG)
            Logger.i(getClass().getSimpleName(), "--------onCreateView");

        View fragmentView = inflater.inflate(R.layout.media_cut_fragment, container, false);
        activity = (MediaMakerActivity) getActivity();
        sourceFile = activity.getMediaFile();
        decoder = activity.getAsyncThread();
        syncReceiver = activity.getSyncReceiver();
        playView = (VideoPlayView) fragmentView.findViewById(R.id.video_cut_play_view);
        coverView = (VideoCoverView) fragmentView.findViewById(R.id.video_cut_cover_view);
        playButton = (ImageButton) fragmentView.findViewById(R.id.video_cut_play_button);
        nextButton = (LinearLayout) fragmentView.findViewById(R.id.video_cut_next_button);
        framesView = (GraceListView) fragmentView.findViewById(R.id.video_cut_frames_view);
        cancelButton = (ImageButton) fragmentView.findViewById(R.id.video_cut_cancel_btn);
        sectionBar = (SectionBar) fragmentView.findViewById(R.id.video_cut_section_range_View);
        timeRangeText = (TextView) fragmentView.findViewById(R.id.video_cut_time_range);
        progressBar = fragmentView.findViewById(R.id.video_cut_play_progress_bar);
        playView.setMediaPath(sourceFile.getPath());
        processor.open(syncReceiver, this);
        selectedTimeFormat = getResources().getString(R.string.media_cut_selected_time);

        AppLog2.onEvent(activity, "Video_cut", "enter");
        fragmentView.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onPause() {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "---------onPause-------------");
        super.onPause();
        if (playView.isPlaying()) {
            playView.pause();
            pausePlayback();
        }
        currentFrameIndex = -1;
    }

    @Override
    public void onReceiveTask(Object args) {
        if (args instanceof Integer) {
            int type = SyncReceiver.getParameterType(args);
            switch (type) {
                case 0:
                    onPlayTick();
                    break;
                case 2:
                    if (processor == null || !processor.isOpen() ||
                            !progressDialog.isShowing()) {
                        return;
                    }
                    double process_percent = processor.getPosition() * 100.0F;
                    int value = Double.valueOf(Math.ceil(process_percent)).intValue();
                    progressDialog.updateProgress(value);
                    syncReceiver.send(this, args, 500);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "---------onResume-------------");
        prepareCutPreview();
    }

    @Override
    public void onStop() {
        if (Config.DEBUG)
            Logger.i(getClass().getName(), "---------onStop-------------");
        super.onStop();
        if (frameBitmap != null) {
            coverView.setImageBitmap(null);
            frameBitmap.recycle();
            frameBitmap = null;
        }

        if (playView.isPlaying() || playStatus != PlayStatus.STOPING) {
            playView.stop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (sourceFile.getVideoFile().getRotate() == 0) {
            layoutCutFrame(sourceFile.getVideoFile().getWidth(),
                    sourceFile.getVideoFile().getHeight());
        } else {
            layoutCutFrame(sourceFile.getVideoFile().getHeight(),
                    sourceFile.getVideoFile().getWidth());
        }
    }

    @Override
    public void processerNotify(int reason, int type, long value) {
        switch (type) {
            case 1:
                if (value != -100) {
                    if (!yuvReader.isOpen()) {
                        VideoFile vf = previewFile.getVideoFile();
                        // The reader is opened once, with the preview's dimensions swapped back
                        // for rotated sources. Frame 0 is shown if nothing has been shown yet.
                        if (sourceFile.getVideoFile().getRotate() != 0
                                && vf.getRotate() == 0) {
                            vf.swapFrameSize();
                        }
                        yuvReader.open(vf.getPath(), vf.getWidth(), vf.getHeight(),
                                vf.getFmt(), vf.getRotate());
                        if (currentFrameIndex == -1)
                            showFrame(0);
                    }
                    framesAdapter.onFramesDecoded((int) value);
                } else {
                    confirmDialog = ConfirmDialog
                            .showDialog(-2, activity
                                    .getSupportFragmentManager(),
                                    R.string.media_cut_title, R.string.media_is_not_support_seek_msg,
                                    R.string.media_button_is_ok_title, -1, this);
                }
                break;
            case 0:
                MediaFile processedFile = (MediaFile) processor.getProcessNode();
                processor.close();
                if (processedFile.getModel() == MediaFile.DECODE_PREV_MODEL) {
                    previewReady = true;
                    break;
                }
                cutInProgress = false;
                // A negative value is a failed cut. Partial video and audio outputs are deleted
                // and the user can retry.
                if (value < 0) {
                    AppLog2.onEvent(activity, "Video_cut", "process_error");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (cutFile.getVideoFile() != null) {
                        cutFile.getVideoFile().delete();
                    }
                    if (cutFile.getAudioFile() != null) {
                        cutFile.getAudioFile().delete();
                    }
                    Toast.makeText(activity, R.string.media_cut_fail_msg, Toast.LENGTH_SHORT).show();
                    break;
                }
                int code = finishCut();
                progressDialog.dismiss();
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
                VideoFile video = processedFile.getVideoFile();
                // A failed finish, a missing video or zero frames keeps the user on this screen.
                // Otherwise the edit fragment is opened.
                if (code != 0 || video == null || video.getFrames() <= 0) {
                    Toast.makeText(activity, R.string.media_cut_fail_msg, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                cutFile.setEditFile(null);
                activity.showEditFragment();
                break;
            case 2:
                if (processor != null) {
                    processor.close();
                }
                // A cut queued by goNextStep starts here, once the previous run has stopped.
                if (restartPending) {
                    restartPending = false;
                    startCutProcess();
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                cutInProgress = false;
                if (processor != null && processor.getProcessType() == 2) {
                    if (cutFile.getVideoFile() != null) {
                        cutFile.getVideoFile().delete();
                    }
                    if (cutFile.getAudioFile() != null) {
                        cutFile.getAudioFile().delete();
                    }

                    // When the stopped run was cut type 2 and the preview never completed, the
                    // reader is closed, the preview output deleted, and the preview decoded again
                    // from scratch.
                    if (!previewReady) {
                        if (yuvReader.isOpen()) {
                            yuvReader.close();
                        }
                        VideoFile vf = previewFile.getVideoFile();
                        if (sourceFile.getVideoFile().getRotate() != 0
                                && vf.getRotate() == 0) {
                            vf.swapFrameSize();
                        }
                        previewFile.getVideoFile().delete();
                        processor.open(syncReceiver, this);
                        processor.decode(previewFile);
                    }
                }
                break;
        }

    }
}
