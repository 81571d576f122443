/*
 * Drives a record, cut, edit, preview and cover flow around one shared MediaFile. A static
 * initializer loads a native media library before the class is used. onCreate reads the launch
 * intent into a Status and prepares the MediaFile for it, and onResume then shows the fragment
 * matching that Status through switchFragment. Fragments reach shared state through getMediaFile,
 * the extras map, the HandlerWorker thread and the SyncReceiver. Each show method sets status
 * before switching, so a later resume restores the same screen, and handleBack walks the same
 * statuses backwards until the activity finishes.
 */
package com.ss.android.essay.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ss.android.common.util.Logger;
import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.stickers.StickerManager;
import com.ss.android.essay.media.utils.MediaInfo;
import com.ss.android.essay.media.utils.MediaUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MediaMakerActivity extends FragmentActivity
{
  private MediaFile mediaFile = new MediaFile();
  private MediaFile backupMediaFile;
  private HashMap<String, Object> extras;
  private HandlerWorker asyncThread;
  private SyncReceiver syncReceiver;
  private Status status = Status.RECORD;
  private Fragment currentFragment = null;
  private int openType;

  /**
   * Runs once when the class is initialized. A directory from getMMLibDir that does not contain
   * "nhmm" selects loading by file path. Otherwise the returned string, or "nhmm_sf" when
   * reflection failed, is loaded as a library name. A link error is rethrown, so class
   * initialization itself fails.
   */
  static
  {
    String lib = null;
    try
    {
      Class<?> clazz = Class.forName("com.ss.android.essay.lib.ffmpeg.FFmpegManager");
      Method method = clazz.getMethod("getMMLibDir");
      // Any reflection failure leaves lib null, which sends control to the loadLibrary branch
      // below.
      lib = (String)method.invoke(null);
    }catch(Exception e)
    {
      e.printStackTrace();
      Logger.e("nhmm", e.toString());
    }

    if(lib != null && !lib.contains("nhmm"))
    {
      // hardware-accelerated library only exists for a few SDK levels
      String  hw_lib   = null;
      final int sdkversion = Build.VERSION.SDK_INT;
      // On SDK 19, for example, the candidate is "libnhmm_hw19.so"; on any other level hw_lib
      // stays null and the loop skips it.
      if(sdkversion == 21 ||
          sdkversion == 19 ||
          sdkversion == 18 ||
          sdkversion == 17)
        hw_lib     = "libnhmm_hw" + String.valueOf(sdkversion) + ".so";
      String libs[] = new String[2];
      libs[0]  = hw_lib;
      libs[1]  = "libnhmm_sf.so";

      // Candidates are tried in order: the SDK-specific file first, then the software one.
      for(String libr  : libs)
      {
        if(libr == null || lib == null) continue;
        // The directory string is concatenated directly, with no separator added.
        String lfile = lib + libr;
        File file;
        try
        {
          file = new File(lfile);
          // A missing file moves on to the next candidate; if neither file exists, nothing is
          // loaded and no error is raised here.
          if(!file.exists())continue;
          if(Config.DEBUG)
          {
            Logger.i(MediaMakerActivity.class.getName(), "load media lib");
          }
          System.load(lfile);
          // The first file that loads ends the loop, so the software library is skipped once the
          // SDK-specific one loads.
          break;
        }catch(UnsatisfiedLinkError e)
        {
          Logger.e(MediaMakerActivity.class.getName(), "WARNING: Could not load library!");
          e.printStackTrace();
          throw e;
        }

      }
    }else{
      if (lib == null)
      {
        lib = "nhmm_sf";
      }
      try
      {
        if(Config.DEBUG)
        {
          Logger.i("nhmm", "load media lib");
        }
        System.loadLibrary(lib);
      }catch(UnsatisfiedLinkError e)
      {
        Logger.e("nhmm", "WARNING: Could not load library!");
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Looks up a fragment by its class name used as the tag, or creates one through the no-argument
   * constructor, and re-attaches a detached one in the same transaction. An already added fragment
   * returns early, leaving currentFragment and its arguments unchanged, so repeated calls from
   * onResume do not rebuild the screen. commitAllowingStateLoss lets the commit proceed even after
   * state has been saved.
   */
  private void switchFragment(Class<?> fragmentClass, Intent intent)
  {
    FragmentManager mgr = getSupportFragmentManager();
    FragmentTransaction ts = mgr.beginTransaction();

    Fragment fragment = mgr.findFragmentByTag(fragmentClass.getName());
    if (fragment == null)
    {
      try
      {
        fragment = (Fragment)fragmentClass.newInstance();
      }catch(Exception e)
      {
        e.printStackTrace();
      }
    }else if (fragment.isDetached())
    {
      ts.attach(fragment);
    }

    if (fragment.isAdded()) return;

    if (intent == null)
    {
      intent = getIntent();
    }

    if (intent != null)
    {
      // Arguments come from the given intent, or the launch intent when none is given, and replace
      // any earlier arguments.
      fragment.setArguments(intent.getExtras());
    }

    currentFragment = fragment;
    // Tagging with the class name is what lets findFragmentByTag return this instance on the next
    // switch.
    ts.replace(R.id.fragment_container, fragment, fragmentClass.getName());
    ts.commitAllowingStateLoss();
  }

  /**
   * open_type 1 means preview, 3 cut and 4 edit. Any other value, including the default 2, keeps
   * RECORD. The explicit file path takes priority over the intent's data URI.
   */
  private void parseIntent()
  {
    Intent intent = getIntent();
    if (intent != null)
    {
      openType = intent.getIntExtra("open_type", 2);
      if (openType == 1)
        status = Status.PREVIEW;
      else if (openType == 3)
        status = Status.CUTTING;
      else if (openType == 4)
        status = Status.EDIT;
      String filePath = intent.getStringExtra("video_file_path");
      String coverPath = intent.getStringExtra("video_cover_path");
      if (filePath != null)
      {
        mediaFile.setPath(filePath);
      } else
      {
        Uri uri = intent.getData();
        if (uri != null) 
          mediaFile.setPath(uri.getPath());
      }
      String pubPath = intent.getStringExtra("video_pub_path");
      if (pubPath != null) 
        mediaFile.setPubPath(pubPath);
      // The cover path is set even when the extra is absent, which stores null.
      mediaFile.setCoverPath(coverPath);
    }
    if (status == Status.RECORD)
    {
      prepareRecording();
      // The default pub path is set only after prepareRecording, so prepareRecording sees the
      // intent's pub path or null.
      if (mediaFile.getPubPath() == null) 
        mediaFile.setPubPath(MediaUtil.getVideoPath(this));
    }else if (status == Status.EDIT)
    {
      prepareForEdit();
    } else if (status == Status.CUTTING)
    {
      prepareForCutting();
    } else if (status == Status.PREVIEW)
    {
      prepareForPreview();
    }
  }

  /**
   * Describes fresh recording targets. Each side of the frame is the display size capped at 480,
   * so a 720x1280 display gives 480x480 and a 320x480 display gives 320x480. The video and audio
   * tracks point at temp files, and the media path becomes a temp path derived from the current
   * pub path, before clear is called.
   */
  private void prepareRecording()
  {
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    VideoFile videoFile = new VideoFile();
    int width = metrics.widthPixels >= 480? 480 : metrics.widthPixels;
    videoFile.setWidth(width);
    int height = metrics.heightPixels >= 480? 480 : metrics.heightPixels;
    videoFile.setHeight(height);
    videoFile.setPath(MediaUtil.getVideoTempPath(this));

    AudioFile audioFile = new AudioFile();
    audioFile.setPath(MediaUtil.getAudioTempPath(this));

    String path = MediaUtil.getMediaPubTempPath(this, mediaFile.getPubPath());
    mediaFile.setVideoFile(videoFile);
    mediaFile.setAudioFile(audioFile);
    mediaFile.setPath(path);
    mediaFile.clear();
  }

  /**
   * Shows a toast, returns RESULT_CANCELED with the current pub path, and finishes the activity.
   */
  private void failOpenFile()
  {
    Toast.makeText(this, R.string.media_maker_open_file_fail_msg, Toast.LENGTH_SHORT).show();
    Intent intent = new Intent();
    intent.putExtra("video_pub_path", mediaFile.getPubPath());
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  private static void runExitTask()
  {
    // Runs ExitTask only outside debug builds; both exit paths call it after finishing.
    if (!Config.DEBUG) new Thread(new ExitTask()).start();
  }

  /**
   * The first probe fills mediaFile. If duration or frame size is still zero, a second probe by
   * path is used, and its duration, width and height are copied back.
   */
  private void checkMediaInfo()
  {
    // A negative probe result or a missing video track fails at once.
    if (MediaUtil.getMediaFileInfo(mediaFile) < 0 || mediaFile.getVideoFile() == null)
    {
      failOpenFile();
    }
    else
    {
      VideoFile videoFile = mediaFile.getVideoFile();
      if (mediaFile.getDuration() == 0 || videoFile == null || videoFile.getWidth() == 0 || videoFile.getHeight() == 0)
      {
        // The second probe reads the file by path when the first one left duration, width or
        // height at zero.
        MediaInfo mediaInfo = MediaUtil.getMediaFileInfo(this, null, mediaFile.getPath());
        if ((mediaInfo == null) || (mediaInfo.getDuration() == 0) || (mediaInfo.getHeight() == 0) || (mediaInfo.getWidth() == 0))
        {
          failOpenFile();
          return;
        }else{
          // The audio track receives the same duration, but only when it exists.
          if (mediaFile.getAudioFile() != null)  mediaFile.getAudioFile().setDuration(mediaInfo.getDuration());
          mediaFile.getVideoFile().setDuration(mediaInfo.getDuration());
          videoFile.setWidth(mediaInfo.getWidth());
          videoFile.setHeight(mediaInfo.getHeight());
        }
      }
      if(Config.DEBUG)
        Logger.i(getClass().getName(), "videofile width:" + videoFile.getWidth() + " height:" + videoFile.getHeight() + " rate:" + videoFile.getRate());
    }
  }

  private void prepareForPreview()
  {
    // The probe runs first, so the swap below acts on the probed frame size.
    checkMediaInfo();
    VideoFile vf = mediaFile.getVideoFile();
    // For any non-zero rotation, swapFrameSize is applied so later layout gets the displayed size.
    if (vf != null && vf.getRotate() != 0)
      vf.swapFrameSize();
  }

  private void prepareForCutting()
  {
    checkMediaInfo();
  }

  /**
   * Replaces mediaFile entirely, dropping whatever parseIntent read from the intent. The new file
   * describes raw temp files: audio at 2 channels, 16 bits and 22050 Hz, and video at 480x480 and
   * 12 fps. Each path is set before getRawFileDuration or getRawFileFrames reads that track, and
   * the video duration copies the audio duration.
   */
  private void prepareForEdit()
  {
    VideoFile videoFile = new VideoFile();
    AudioFile audioFile = new AudioFile();
    mediaFile = new MediaFile();
    mediaFile.setVideoFile(videoFile);
    mediaFile.setAudioFile(audioFile);
    audioFile.setChannel(2);
    audioFile.setBitsPerSampling(16);
    audioFile.setSampling(22050);
    audioFile.setPath(MediaUtil.getAudioTempPath(this));
    audioFile.setDuration(AudioFile.getRawFileDuration(mediaFile.getAudioFile()));
    videoFile.setWidth(480);
    videoFile.setHeight(480);
    videoFile.setPath(MediaUtil.getVideoTempPath(this));
    videoFile.setFrames(VideoFile.getRawFileFrames(mediaFile.getVideoFile()));
    videoFile.setRate(12.0F);
    videoFile.setDuration(audioFile.getDuration());
    mediaFile.setPath(MediaUtil.getMediaTempPath(this));
    mediaFile.setPubPath(MediaUtil.getTempDir(this) + File.separatorChar + "pub.mp4");
  }

  public MediaFile getMediaFile()
  {
    return mediaFile;
  }

  public Object getExtra(String key)
  {
    if (extras == null) return null;
    return extras.get(key);
  }

  /**
   * Both masks share one touch and one click listener. The bottom mask takes the screen height
   * minus the square preview side, the top mask and the bottom panel. For example, a 1080x1920
   * screen with 20 px padding, a 100 px top mask and a 300 px panel gives 1920 - 1040 - 100 - 300
   * = 480. It reads Config.screenWidth and Config.screenHeight, which onCreate sets, and
   * bottomMask must sit in a RelativeLayout.
   */
  public void setupMasks(View topMask, View bottomMask, int bottomPanelHeight)
  {
    int topHeight = getResources().getDimensionPixelSize(R.dimen.video_record_top_mask_height);
    int padding = getResources().getDimensionPixelSize(R.dimen.video_record_padding_horizontal);
    MaskTouchListener touchListener = new MaskTouchListener(this);
    topMask.setOnTouchListener(touchListener);
    bottomMask.setOnTouchListener(touchListener);
    MaskClickListener clickListener = new MaskClickListener(this);
    topMask.setOnClickListener(clickListener);
    bottomMask.setOnClickListener(clickListener);
    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)bottomMask.getLayoutParams();
    int bottomHeight = Config.screenHeight - (Config.screenWidth - 2 * padding) - topHeight - bottomPanelHeight;
    rl.height = bottomHeight;
    bottomMask.setLayoutParams(rl);
  }

  public void setMediaFile(MediaFile mediaFile)
  {
    // Only the first replacement keeps a backup, so later calls still preserve the original file
    // that handleBack restores.
    if (backupMediaFile == null) backupMediaFile = this.mediaFile;
    this.mediaFile = mediaFile;
  }

  public void putExtra(String key, Object value)
  {
    // A null value removes the key instead of storing null, and the map is created only on the
    // first non-null put.
    if (value == null)
    {
      if (extras == null) return;
      extras.remove(key);
      return;
    }
    if (extras == null) extras = new HashMap<String, Object>();
    extras.put(key, value);
  }

  public HandlerWorker getAsyncThread()
  {
    return asyncThread;
  }

  public SyncReceiver getSyncReceiver()
  {
    return syncReceiver;
  }

  public int getOpenType()
  {
    return openType;
  }

  public void resetMedia()
  {
    mediaFile.clear();
    mediaFile.calculateMaxDuration();
  }

  public void showRecordFragment()
  {
    status = Status.RECORD;
    switchFragment(MediaRecordFragment.class, null);
  }

  public void loadCacheMedia()
  {
    mediaFile.loadCache();
    mediaFile.calculateMaxDuration();
  }

  public void showEditFragment()
  {
    // The total duration is copied onto the video track only when it is positive.
    if (mediaFile.getDuration() > 0 && mediaFile.getVideoFile() != null)
      mediaFile.getVideoFile().setDuration(mediaFile.getDuration());
    status = Status.EDIT;
    switchFragment(EditFragment.class, null);
  }

  public void showSeniorFragment()
  {
    status = Status.SENIOR;
    switchFragment(SeniorFragment.class, null);
  }

  public void showPreviewFragment()
  {
    status = Status.PREVIEW;
    switchFragment(PreviewFragment.class, null);
  }

  public void showCutFragment()
  {
    status = Status.CUTTING;
    switchFragment(CutFragment.class, null);
  }

  public void showCoverFragment()
  {
    status = Status.COVER;
    switchFragment(CoverFragment.class, null);
  }

  public void finishWithResult()
  {
    Intent i = new Intent();
    i.putExtra("video_cover_time", mediaFile.getCoverTime());
    i.putExtra("video_pub_path", mediaFile.getPubPath());
    setResult(Activity.RESULT_OK, i);
    finish();
    runExitTask();
  }

  /**
   * From RECORD, clears the media and exits. SENIOR and COVER return to EDIT. EDIT goes back to
   * recording when openType is 2; otherwise it deletes the edited file, restores the backup from
   * setMediaFile and shows the cut screen. PREVIEW and CUTTING fall through to a cancelled exit.
   */
  public void handleBack()
  {
    if (status == Status.RECORD)
      mediaFile.clear();
    else if (status == Status.SENIOR)
    {
      showEditFragment();
      return;
    }else if (status == Status.EDIT)
    {
      if (openType == 2)
      {
        resetMedia();
        showRecordFragment();
        return;
      }
      mediaFile.setPath(null);
      mediaFile.delete();
      mediaFile = backupMediaFile;
      showCutFragment();
      return;
    }else if (status == Status.COVER)
    {
      showEditFragment();
      return;
    }

    setResult(Activity.RESULT_CANCELED);
    super.onBackPressed();
    runExitTask();
  }

  @Override
  public void onBackPressed() {
    if (currentFragment != null)
    {
      // The current fragment must implement BackHandler; canGoBack returning false makes the back
      // press do nothing.
      BackHandler handler = (BackHandler)currentFragment;
      if (!handler.canGoBack()) return;
    }
    handleBack();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onCreate start-------");
    // The window feature is requested before super.onCreate and setContentView, because Android
    // rejects a feature request once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    StickerManager.init(this);
    StickerManager.getInstance().prepare();
    setContentView(R.layout.media_maker_activity);

    // The null checks keep one worker thread and one receiver per activity instance.
    if (asyncThread == null)
    {
      asyncThread = new HandlerWorker("asyner-thread");
      asyncThread.start();
    }
    if (syncReceiver == null) {
      syncReceiver = new SyncReceiver();
    }
    // parseIntent runs before the Config screen sizes below are set, so prepareRecording reads
    // display metrics on its own.
    parseIntent();
    Log.i(getClass().getName(), "-------onCreate end-------");

    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Integer division, so any leftover pixels are dropped from each unit.
    Config.unitWidth = metrics.widthPixels / Config.unitCount;
    Config.screenWidth = metrics.widthPixels;
    Config.screenHeight = metrics.heightPixels;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Stops the worker thread and clears the receiver's messages after the fragments have been
    // torn down.
    asyncThread.quit();
    syncReceiver.clearMessage();
  }

  @Override
  public void onPause()
  {
    long startTime = System.currentTimeMillis();
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onPause start-------");
    super.onPause();
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onPause end-------" + (System.currentTimeMillis() - startTime));
  }

  @Override
  public void onResume()
  {
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onResume start-------");
    super.onResume();
    // Re-shows the fragment for the current status; because switchFragment returns early for an
    // added fragment, a plain resume changes nothing. RECORD also reloads cached media before
    // showing.
    if (status == Status.EDIT)
      showEditFragment();
    else if (status == Status.PREVIEW)
      showPreviewFragment();
    else if (status == Status.SENIOR)
      showSeniorFragment();
    else if (status == Status.CUTTING)
      showCutFragment();
    else if (status == Status.COVER)
      showCoverFragment();
    else if (status == Status.RECORD) {
      loadCacheMedia();
      showRecordFragment();
    }
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onResume end-------");
  }

  @Override
  public void onStop()
  {
    long startTime = System.currentTimeMillis();
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onStop start-------");
    super.onStop();
    if(Config.DEBUG)
      Logger.i(getClass().getName(), "-------onStop end-------" + (System.currentTimeMillis() - startTime));
  }

  /**
   * The screen the activity is on; onResume and handleBack branch on it.
   */
  private static enum Status
  {
    RECORD, EDIT, PREVIEW, SENIOR, CUTTING, COVER;
  }
}
