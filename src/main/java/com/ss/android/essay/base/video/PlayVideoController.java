/*
 * Builds its view lazily inside the holder and drives one playback at a time. The player is either
 * a TT MediaPlayer made per play or the layout's VideoView, whichever play picks. Both players'
 * callbacks lead into the same prepared, info, completion and error handlers, which report to the
 * current VideoStatistics and refresh the controls. A main-thread Runnable redraws position, bar
 * and button every 500 ms while playing. Each player method tries ttPlayer first and falls back to
 * the VideoView, so a non-null ttPlayer is what marks the TT path as active.
 */
package com.ss.android.essay.base.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.newmedia.statistics.VideoStatistics;
import com.ss.ttm.player.MediaPlayer;

import java.util.Locale;

/**
 * The video player of a screen: its view (the given layout) is put in the holder the first time a
 * video plays. The player is the TT player when the server's enable_ttplayer is on, else the
 * platform's (the layout's VideoView). It shows the position, plays and pauses, seeks by its bar,
 * shows an error when the video fails, and reports each play to VideoStatistics (video_playq). Its
 * full-screen button spreads the holder over the screen in landscape; back leaves full screen; its
 * close button stops the video.
 */
public class PlayVideoController implements VideoController, VideoPlayer {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Activity activity;
    private final FrameLayout holder;
    private final int layoutId;
    /**
     * Main-looper handler: the progress tick and the view updates it drives run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws once, then schedules itself again only while a player reports playing, so a pause,
     * completion or error ends the chain after at most one more redraw.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };
    private View root;
    private VideoView videoView;
    private SurfaceView surfaceView;
    private TextView errorView;
    private TextView playPause;
    private TextView progressView;
    private SeekBar seekBar;
    /** The TT player of the video playing; null on the platform player or when none plays. */
    private MediaPlayer ttPlayer;
    /**
     * Report of the current play; set to null once it is stopped, finished or failed, which keeps
     * a play from being reported twice.
     */
    private VideoStatistics statistics;
    private Object playingItem;
    /**
     * Whether the holder is currently spread over the screen; setFullScreen keeps this in step
     * with the layout height and orientation.
     */
    private boolean fullScreen;

    public PlayVideoController(Activity activity, FrameLayout holder, int layoutId) {
        this.activity = activity;
        this.holder = holder;
        this.layoutId = layoutId;
    }

    private void createView() {
        // Inflated without attaching so the holder's layout params are built, then added by hand;
        // createView runs once, from the first play.
        root = LayoutInflater.from(activity).inflate(layoutId, holder, false);
        holder.addView(root);
        videoView = (VideoView) root.findViewById(R.id.video_view);
        surfaceView = (SurfaceView) root.findViewById(R.id.video_surface);
        errorView = (TextView) root.findViewById(R.id.video_error);
        playPause = (TextView) root.findViewById(R.id.video_play_pause);
        progressView = (TextView) root.findViewById(R.id.video_progress);
        seekBar = (SeekBar) root.findViewById(R.id.video_seekbar);
        root.findViewById(R.id.video_full_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(!fullScreen);
            }
        });
        root.findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ends the play the same way stop does, including leaving full screen.
                stop();
            }
        });
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    resume();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; showProgress's own setProgress calls come with fromUser
                // false, so redraws never trigger a seek.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The VideoView's listeners are set once here, while each TT player gets its own in play
        // because a new one is made for every video.
        videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                onVideoPrepared();
            }
        });
        videoView.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                onVideoInfo(what, extra);
                // false: the info is only observed, not treated as handled.
                return false;
            }
        });
        videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                onVideoCompletion();
            }
        });
        videoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                onVideoError(what);
                // true marks the error handled, so the platform player neither shows its own error
                // dialog nor calls the completion listener.
                return true;
            }
        });
    }

    /** Plays the video at url (the item's) in the holder; a video still playing is stopped first. */
    @Override
    public void play(Object item, String url) {
        // The view exists from here on; stop and showProgress do nothing before the first play.
        if (root == null) {
            createView();
        }
        // Reports the earlier play as not completed and frees its player before the new statistics
        // replace the old.
        endPlay(false);
        playingItem = item;
        root.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        String source = NetworkUtils.resolveUrl(url, null);
        // Statistics are keyed by the essay's group id, or by the raw url for any other item.
        String videoId = item instanceof Essay ? String.valueOf(((Essay) item).groupId) : url;
        statistics = new VideoStatistics(activity, videoId);
        statistics.setVideoUrl(source);
        statistics.recordPlayTime();
        // The switch is read on every play, so a changed server flag takes effect on the next
        // video.
        if (AppData.getInstance().isEnableTtPlayer()) {
            videoView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            ttPlayer = MediaPlayer.create(activity);
            ttPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepareAsync only prepares, so the TT player is started here once it is
                    // ready.
                    mp.start();
                    onVideoPrepared();
                }
            });
            ttPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    onVideoInfo(what, extra);
                    return false;
                }
            });
            ttPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    showProgress();
                }
            });
            ttPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onVideoCompletion();
                }
            });
            ttPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    onVideoError(what);
                    return true;
                }
            });
            // Surface, listeners and data source are all set before prepareAsync, so its prepared
            // and error callbacks reach them.
            ttPlayer.setDisplay(surfaceView.getHolder());
            ttPlayer.setScreenOnWhilePlaying(true);
            ttPlayer.setDataSource(source);
            ttPlayer.prepareAsync();
        } else {
            surfaceView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(source));
            // VideoView.start before preparation only marks the video to start once it is ready.
            videoView.start();
        }
        // Draws the controls at once, before any prepared callback arrives.
        showProgress();
    }

    private void onVideoPrepared() {
        if (statistics != null) {
            statistics.onPrepared();
        }
        // Removing before posting keeps a single tick chain even when prepare and resume both
        // start one.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void onVideoInfo(int what, int extra) {
        if (statistics != null) {
            statistics.onPlayerInfo(what, extra);
        }
    }

    private void onVideoCompletion() {
        if (statistics != null) {
            statistics.onPlaybackStop(true);
            // Cleared so a later endPlay or stop does not report this play a second time.
            statistics = null;
        }
        showProgress();
    }

    /** -110 is a timed-out connection: the statistics then diagnose the CDN. */
    private void onVideoError(int what) {
        if (statistics != null) {
            // Only -110 gets the timeout report; every code is still stored and the play is
            // finished as failed.
            if (what == -110) {
                statistics.onNetworkTimeout();
            }
            statistics.setErrorCode(what);
            statistics.finishPlay(false);
            statistics = null;
        }
        // Releases the TT player and stops the tick; the VideoView is left until the next play or
        // stop.
        releasePlayer();
        // The error code is passed as the format argument of the video_error string.
        errorView.setText(activity.getString(R.string.video_error, what));
        errorView.setVisibility(View.VISIBLE);
        showProgress();
    }

    /** Ends the current play: it is reported (unless already) and its player let go. */
    private void endPlay(boolean completed) {
        if (statistics != null) {
            statistics.onPlaybackStop(completed);
            statistics = null;
        }
        releasePlayer();
        if (videoView != null) {
            // stopPlayback is called on both paths, so a VideoView from an earlier platform play
            // is halted as well.
            videoView.stopPlayback();
        }
    }

    private void releasePlayer() {
        // The tick is removed first so no queued redraw reads a released player.
        handler.removeCallbacks(progressTick);
        if (ttPlayer != null) {
            ttPlayer.release();
            // Nulling it turns every player method back to the VideoView path.
            ttPlayer = null;
        }
    }

    /** Stops the video, leaves full screen and hides the player. */
    public void stop() {
        if (root == null) {
            return;
        }
        // Full screen is left before the view is hidden, restoring the holder's height and free
        // orientation.
        setFullScreen(false);
        endPlay(false);
        playingItem = null;
        root.setVisibility(View.GONE);
    }

    public void pause() {
        // The tick stays posted; its next run sees isPlaying false and stops itself.
        if (ttPlayer != null) {
            ttPlayer.pause();
        } else if (videoView != null) {
            videoView.pause();
        }
        showProgress();
    }

    public void resume() {
        if (ttPlayer != null) {
            ttPlayer.start();
        } else if (videoView != null) {
            videoView.start();
        }
        // Resume restarts the tick that pause let lapse.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void seekTo(int msec) {
        if (ttPlayer != null) {
            ttPlayer.seekTo(msec);
        } else if (videoView != null) {
            videoView.seekTo(msec);
        }
        showProgress();
    }

    /** The video's length in ms, 0 while unknown. */
    public int getDuration() {
        if (ttPlayer != null) {
            return ttPlayer.getDuration();
        }
        // VideoView gives -1 while no video is ready; max turns that into 0.
        return videoView == null ? 0 : Math.max(0, videoView.getDuration());
    }

    private void showProgress() {
        if (root == null) {
            return;
        }
        int position = getPlayPosition();
        int duration = getDuration();
        progressView.setText(activity.getString(R.string.video_progress, time(position), time(duration)));
        // Max and progress are both in ms, so the bar's scale is the video's length.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        playPause.setText(isPlaying() ? R.string.video_pause : R.string.video_play);
    }

    private static String time(int ms) {
        // Truncates to whole seconds: 125,999 ms gives 125 s, shown as 2:05; Locale.US keeps ASCII
        // digits.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    void setFullScreen(boolean full) {
        // Same state returns early, so stop's setFullScreen(false) does nothing when not in full
        // screen.
        if (full == fullScreen) {
            return;
        }
        fullScreen = full;
        ViewGroup.LayoutParams lp = holder.getLayoutParams();
        lp.height = full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.setLayoutParams(lp);
        activity.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed only in full screen; otherwise it is left to the screen.
        if (fullScreen) {
            setFullScreen(false);
            return true;
        }
        return false;
    }

    @Override
    public Object getPlayingItem() {
        return playingItem;
    }

    @Override
    public boolean isPlaying() {
        if (ttPlayer != null) {
            return ttPlayer.isPlaying();
        }
        // The visibility check makes a hidden VideoView, as on the TT path after its player was
        // released, count as not playing.
        return videoView != null && videoView.getVisibility() == View.VISIBLE && videoView.isPlaying();
    }

    @Override
    public int getPlayPosition() {
        if (ttPlayer != null) {
            return ttPlayer.getCurrentPosition();
        }
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }
}
