/*
 * Plays the activity's current media file in a VideoPlayView, with a cover image and a progress
 * bar. onCreateView takes the MediaFile and SyncReceiver from MediaMakerActivity, onViewCreated
 * sizes the views from the video frame, and onResume decodes the cover bitmap. playStatus is kept
 * alongside the view's own isPlaying, and PlaybackListener callbacks from the view update it. Each
 * start or resume schedules a progress task that onReceiveTask reposts while the video plays, and
 * onStop recycles the cover and stops playback.
 */
package com.ss.android.essay.media;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ss.android.common.util.Logger;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.utils.MediaUtil;
import com.ss.android.essay.media.widget.ProgressView;
import com.ss.android.essay.media.widget.VideoPlayView;

public class PreviewFragment extends Fragment
  implements View.OnClickListener, SyncReceiver.TaskCallback, BackHandler, HandlerWorker.TaskAction
{
  private ImageButton playButton, cancelButton;
  private VideoPlayView videoView;
  private MediaMakerActivity activity;
  private ProgressView progressView = null;
  private MediaFile mediaFile;
  private SyncReceiver syncReceiver;
  private int progressWidth = 0;
  private PlayStatus playStatus = PlayStatus.STOPING;
  private Bitmap coverBitmap;
  private ImageView coverView;

  /**
   * Scales the video to the screen width. For a 480x640 video on a 1080x1920 screen with a 100 px
   * top mask, the height is 640*1080/480 = 1440 and the available height is 1820, so top =
   * (1820-1440)/2 + 100 = 290. A video taller than the available height is bottom-aligned, top =
   * screenHeight - height, and one taller than the whole screen starts at 0.
   */
  private void layoutVideo(int width, int height)
  {
    if (activity == null) return;
    int top;
    int topMaskHeight = getResources().getDimensionPixelSize(R.dimen.video_record_top_mask_height);
    int videoViewWidth = Config.screenWidth;
    int videoViewHeight = height * videoViewWidth / width;
    int availableHeight = Config.screenHeight - topMaskHeight;
    //一屏幕以上的视频尺寸处理
    if (videoViewHeight > availableHeight)
    {
      if (videoViewHeight > topMaskHeight + availableHeight)
        top = 0;
      else if (videoViewHeight <= topMaskHeight + availableHeight)
        top = availableHeight - videoViewHeight + topMaskHeight;
      else
        top = topMaskHeight;
    }
    else
      top = (availableHeight - videoViewHeight >> 1) + topMaskHeight;
    // Index 0 must stay the play button, because the loop below treats it differently from the
    // video and cover views.
    View[] views = new View[] { playButton, videoView, coverView };
    for (int i = 0; i < views.length; i++)
    {
      View view = views[i];
      RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)view.getLayoutParams();
      if (i == 0) //play button
      {
        // Centers the button on the full screen, since availableHeight plus the top mask is the
        // screen height; this relies on the button having fixed pixel dimensions in its layout
        // params.
        rl.setMargins(Config.screenWidth - rl.width >> 1, (availableHeight + topMaskHeight >> 1) - (rl.height >> 1), 0, 0);
      }else{
        rl.width = videoViewWidth;
        rl.height = videoViewHeight;
        rl.setMargins(0, top, 0, 0);
      }
      // CENTER_IN_PARENT is cleared so the margins computed above decide the position.
      rl.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
      rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
      view.setLayoutParams(rl);
    }
  }

  /**
   * Decodes only when no bitmap is held; onStop clears it, so each resume after a stop decodes
   * again. The bitmap is 480 wide with its height scaled by the aspect ratio, so a 720x1280 video
   * gives 480x853. A non-positive getCover result recycles the bitmap and shows nothing.
   */
  private void loadCover()
  {
    if ((coverBitmap == null))
    {
      VideoFile videoFile = this.mediaFile.getVideoFile();
      int videoWidth = videoFile.getWidth();
      int videoHeight = videoFile.getHeight();
      int width = 480;
      int height = videoHeight * width / videoWidth;
      coverBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      int coverResult = MediaUtil.getCover(this.mediaFile.getPath(), this.coverBitmap);
      if (coverResult <= 0)
      {
        coverBitmap.recycle();
        coverBitmap = null;
      }else{
        coverView.setImageBitmap(coverBitmap);
      }
    }
  }

  private void startPlayback()
  {
    // Checks both the view and playStatus, so a start already in progress is not repeated.
    if (videoView.isPlaying() || this.playStatus == PlayStatus.PLAYING) return;
    playButton.setVisibility(View.GONE);
    videoView.setVisibility(View.VISIBLE);
    // Below SDK 17 the cover is hidden at once; otherwise onPlayStarted hides it.
    if(Build.VERSION.SDK_INT < 17)
    {
      coverView.setVisibility(View.GONE);
    }
    videoView.start();
    playStatus = PlayStatus.PLAYING;
  }

  /**
   * Also resets the progress bar to zero before stopping the view.
   */
  private void stopPlayback()
  {
    if (playStatus == PlayStatus.STOPING) return;
    playStatus = PlayStatus.STOPING;
    playButton.setVisibility(View.VISIBLE);
    coverView.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.GONE);
    progressView.progress = 0;
    progressView.invalidate();
    videoView.stop();
  }

  private void schedulePlayProgress()
  {
    playStatus = PlayStatus.PLAYING;
    // The first progress tick comes after 350 ms. onReceiveTask then reposts itself with no delay
    // while the video plays.
    syncReceiver.send(this, SyncReceiver.getParameter(0), 350);
  }

  private void pausePlayback()
  {
    // Only PLAYING can pause, so the second call that onPlayPaused makes after a tap-to-pause
    // returns here.
    if (playStatus != PlayStatus.PLAYING) return;
    playStatus = PlayStatus.PAUSING;
    playButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void accept(Object value)
  {
    if(!(value instanceof  Integer))
    {

    }
  }

  @Override
  public boolean canGoBack()
  {
    // Back is never vetoed from this screen.
    return true;
  }

  public void bindClickListeners()
  {
    playButton.setOnClickListener(this);
    videoView.setOnClickListener(this);
    coverView.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    bindClickListeners();
  }

  @Override
  public void onClick(View v)
  {
    int resId = v.getId();
    if (resId == R.id.video_own_play_button)
    {
      startPlayback();
    }else if (resId == R.id.video_own_cancel_btn)
    {
      activity.onBackPressed();
    }else if (resId == R.id.video_own_cover_view)
    {
      startPlayback();
    }else if ((resId == R.id.video_own_video_view) || (resId == R.id.media_prev_root))
    {
      if (this.videoView.isPlaying())
      {
        videoView.pause();
        pausePlayback();
      }else{
        startPlayback();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.media_preview_fragment, container, false);
    activity = (MediaMakerActivity)getActivity();
    videoView = (VideoPlayView)view.findViewById(R.id.video_own_video_view);
    playButton = (ImageButton)view.findViewById(R.id.video_own_play_button);
    progressView = (ProgressView)view.findViewById(R.id.video_won_progress_view);
    coverView = (ImageView)view.findViewById(R.id.video_own_cover_view);
    cancelButton = (ImageButton)view.findViewById(R.id.video_own_cancel_btn);
    mediaFile = activity.getMediaFile();
    syncReceiver = activity.getSyncReceiver();
    videoView.setMediaPath(this.mediaFile.getPath());
    videoView.setPlayListener(new PlaybackListener());
    view.setOnClickListener(this);
    return view;
  }

  @Override
  public void onPause()
  {
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "---------onPause-------------");
    super.onPause();
    if (videoView.isPlaying())
    {
      videoView.pause();
      pausePlayback();
    }
  }


  @Override
  public void onReceiveTask(Object task)
  {
    // Handles only the integer progress task of type 0. Progress in pixels is width * current /
    // duration, so a 1080 px bar at 2500 of 10000 ms gives 270. The bar is redrawn only when it
    // was empty, the new value is 0, or it moved more than 3 px. The width is measured from the
    // parent on first use and cached.
    if ((task instanceof Integer) && (SyncReceiver.getParameterType(task) == 0))
    {
      if (videoView.isPlaying())
      {
        int duration = videoView.getDuration();
        int current = videoView.getCurrentPosition();
        int width = progressWidth;
        int progressCache = 0;
        if ((progressWidth <= 0) && (progressView.getParent() != null))
        {
          width = ((ViewGroup)progressView.getParent()).getMeasuredWidth();
          progressWidth = width;
        }
        if (width != 0)
        {
          progressCache = progressView.progress;
          int progress = width * current / duration;
          if ((progressCache <= 0) || (progress - progressCache > 3) || (progress == 0))
          {
            progressView.progress = progress;
            progressView.invalidate();
          }
        }
      }
      if(videoView.isPlaying())
      {
        // Reposts with no delay while the video plays, and stops rescheduling on its own once
        // playback ends.
        syncReceiver.send(this, SyncReceiver.getParameter(0), 0);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "---------onResume-------------");
    loadCover();
  }

  @Override
  public void onStop()
  {
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "---------onStop-------------");
    super.onStop();
    // The cover is detached from the view before recycling, so the ImageView does not keep a
    // recycled bitmap.
    if(coverBitmap != null)
    {
      coverView.setImageBitmap(null);
      coverBitmap.recycle();
      coverBitmap = null;
    }
    // Stops the view if it still plays or playStatus was not already STOPING.
    if(videoView.isPlaying() || playStatus != PlayStatus.STOPING) videoView.stop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The frame size is read from the activity's MediaFile, which prepareForPreview has already
    // adjusted for rotation.
    layoutVideo(mediaFile.getVideoFile().getWidth(), mediaFile.getVideoFile().getHeight());
    View topMask = view.findViewById(R.id.video_preview_top_mask);
    View bottomMask = view.findViewById(R.id.video_preview_bottom_mask);
    activity.setupMasks(topMask, bottomMask,
        getResources().getDimensionPixelSize(R.dimen.video_record_bottom_panel_height));
  }

  /**
   * Maps player events to the fragment: start and resume schedule progress, pause pauses, and
   * errors, completion and stop all reset to the stopped state.
   */
  public class PlaybackListener
          implements VideoPlayView.PlayViewListener
  {
    public PlaybackListener()
    {
    }

    @Override
    public void onPlayStarted()
    {
      coverView.setVisibility(View.GONE);
      schedulePlayProgress();
    }

    @Override
    public boolean onPlayError(int what, int extra)
    {
      stopPlayback();
      // Returns false after resetting the stopped state.
      return false;
    }

    @Override
    public void onPlayCompleted()
    {
      stopPlayback();
    }

    @Override
    public void onPlayStopped()
    {
      stopPlayback();
    }

    @Override
    public void onSeekCompleted()
    {
    }

    @Override
    public void onPlayResumed()
    {
      schedulePlayProgress();
    }

    @Override
    public void onPlayPaused()
    {
      pausePlayback();
    }
  }

  enum PlayStatus {
    PLAYING, PAUSING, STOPING;
  }
}
