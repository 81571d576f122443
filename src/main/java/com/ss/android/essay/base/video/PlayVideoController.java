package com.ss.android.essay.base.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.essay.base.R;

/**
 * The video player of a screen: its view (the given layout) is put in the holder the first time a
 * video plays. Its full-screen button spreads the holder over the screen in landscape; back leaves
 * full screen; its close button stops the video.
 */
public class PlayVideoController implements VideoController, VideoPlayer {
    private final Activity activity;
    private final FrameLayout holder;
    private final int layoutId;
    private View root;
    private VideoView videoView;
    private Object playingItem;
    private boolean fullScreen;

    public PlayVideoController(Activity activity, FrameLayout holder, int layoutId) {
        this.activity = activity;
        this.holder = holder;
        this.layoutId = layoutId;
    }

    /** Plays the video at url (the item's) in the holder. */
    public void play(Object item, String url) {
        if (root == null) {
            root = LayoutInflater.from(activity).inflate(layoutId, holder, false);
            holder.addView(root);
            videoView = (VideoView) root.findViewById(R.id.video_view);
            root.findViewById(R.id.video_full_screen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFullScreen(!fullScreen);
                }
            });
            root.findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();
                }
            });
        }
        playingItem = item;
        root.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(NetworkUtils.resolveUrl(url, null)));
        videoView.start();
    }

    /** Stops the video, leaves full screen and hides the player. */
    public void stop() {
        if (root == null) {
            return;
        }
        setFullScreen(false);
        videoView.stopPlayback();
        playingItem = null;
        root.setVisibility(View.GONE);
    }

    void setFullScreen(boolean full) {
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
        return videoView != null && videoView.isPlaying();
    }

    @Override
    public int getPlayPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }
}
