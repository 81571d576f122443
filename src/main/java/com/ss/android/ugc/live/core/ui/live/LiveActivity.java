/*
 * Runs one live room on screen. start stores the room as current and opens the screen with its id.
 * onCreate adds or reuses the interaction overlay and queries the room again, and handleMsg takes
 * that answer, makes it the current room, hands it to the overlay and starts the stream. Status
 * changes from the overlay and the player's own callbacks both go through onStatusChanged, and
 * onDestroy tears down the player, the bus and pending answers.
 */
package com.ss.android.ugc.live.core.ui.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import com.ss.android.common.util.MessageHandler;
import com.ss.android.ugc.live.core.app.AppManager;
import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomManager;
import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.chatroom.event.ChatRoomEvent;
import com.ss.android.ugc.live.core.ui.chatroom.interaction.LiveInteractionFragment;
import com.ss.android.ugc.live.core.user.manager.UserManager;

import de.greenrobot.event.EventBus;

/**
 * A live room: its stream (played by KSYMediaPlayer on the screen's surface), with the interaction
 * overlay (LiveInteractionFragment) shown over it as a dialog. Opened with the room (which becomes the current room) or with its id alone; the room is
 * loaded again and handed to the overlay (ChatRoomEvent 9). The room ending or the user being put out
 * of it closes the screen.
 */
public class LiveActivity extends FragmentActivity implements LiveInteractionFragment.StatusListener,
        MessageHandler.LoadMoreListener {
    public static final String EXTRA_ROOM_ID = "com.bytedance.livestreaming.intent.extra.ROOM_ID";
    /**
     * A boolean passed through to the overlay's arguments; start always sets it to false.
     */
    public static final String EXTRA_LIVE_TYPE = "com.bytedance.livestreaming.intent.extra.LIVE_TYPE";
    private static final String TAG_INTERACTION = "interaction";

    /**
     * Delivers the answers of queryRoom to handleMsg.
     */
    private final MessageHandler handler = new MessageHandler(this);
    private View loadingView;
    private SurfaceView surfaceView;
    private KSYMediaPlayer player;
    private View loadingTextView;

    /** Opens the room as its audience. */
    public static void start(Context context, Room room) {
        // Set before the screen opens, so the current room exists before the reload answers.
        AppManager.getInstance().setCurrentRoom(room);
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, room.getId());
        intent.putExtra(EXTRA_LIVE_TYPE, false);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        loadingView = findViewById(R.id.live_loading_progress_view);
        loadingTextView = findViewById(R.id.live_loading_text_view);
        surfaceView = (SurfaceView) findViewById(R.id.live_surface);
        // the live part hears logins from here on (LoginEvent)
        UserManager.getInstance();
        EventBus.getDefault().register(this);
        // After a recreation the fragment manager restores the overlay under its tag; reusing it
        // keeps a second overlay from being shown.
        LiveInteractionFragment fragment = (LiveInteractionFragment) getSupportFragmentManager().findFragmentByTag(TAG_INTERACTION);
        if (fragment == null) {
            fragment = new LiveInteractionFragment();
            Bundle arguments = new Bundle();
            arguments.putLong(EXTRA_ROOM_ID, roomId());
            arguments.putBoolean(EXTRA_LIVE_TYPE, getIntent().getBooleanExtra(EXTRA_LIVE_TYPE, false));
            fragment.setArguments(arguments);
            fragment.show(getSupportFragmentManager(), TAG_INTERACTION);
        }
        // Set on every create, for a restored fragment too, so status goes to this activity and
        // not to a destroyed one.
        fragment.setStatusListener(this);
        // The answer arrives in handleMsg.
        ChatRoomManager.getInstance().queryRoom(handler, roomId());
    }

    /** The room's id; given as text too (as the start command gives extras). */
    private long roomId() {
        // The id may come as a Long or as any other value read as text: Long 42 gives 42, "42"
        // gives 42, and "abc" or a missing extra gives 0.
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get(EXTRA_ROOM_ID);
        try {
            return id instanceof Long ? (Long) id : id == null ? 0 : Long.parseLong(id.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // The isFinishing check keeps a closing screen from posting the room or building a player.
        if (msg.what == 12 && msg.obj instanceof Room && !isFinishing()) {
            Room room = (Room) msg.obj;
            AppManager.getInstance().setCurrentRoom(room);
            // Posted before play, so the overlay gets the room even when the stream URL is empty
            // and nothing plays.
            EventBus.getDefault().post(new ChatRoomEvent(9, room));
            play(room.getStreamUrl());
        }
    }

    /** Plays the room's stream once; loading shows until it is prepared, and again on an error. */
    private void play(String url) {
        // A second room answer does not build another player, and an empty URL plays nothing.
        if (player != null || StringUtils.isEmpty(url)) {
            return;
        }
        player = new KSYMediaPlayer.Builder(this).build();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Status 2 hides the loading views before playback begins.
                onStatusChanged(2);
                mp.start();
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                onStatusChanged(3);
                // Returning true tells the player the error has been handled here.
                return true;
            }
        });
        player.setDataSource(NetworkUtils.resolveUrl(url, null));
        player.setDisplay(surfaceView.getHolder());
        player.prepareAsync();
    }

    /** 3: the anchor paused (loading shown); 2: the stream goes on. */
    @Override
    public void onStatusChanged(int status) {
        // Any status other than 3 hides the loading views.
        int visibility = status == 3 ? View.VISIBLE : View.GONE;
        loadingView.setVisibility(visibility);
        loadingTextView.setVisibility(visibility);
        // The isPlaying checks keep pause and start from repeating on a player already in that
        // state; before play has built a player, only the visibility changes.
        if (player != null && status == 3 && player.isPlaying()) {
            player.pause();
        } else if (player != null && status == 2 && !player.isPlaying()) {
            player.start();
        }
    }

    public void onEvent(ChatRoomEvent event) {
        // 7: the room ended; 11: the user was put out of it
        if (event.action == 7 || event.action == 11) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no event reaches the destroyed activity.
        EventBus.getDefault().unregister(this);
        // Drops a room answer still pending, so handleMsg never runs after this point.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only when the screen is really closing; a recreation such as a rotation keeps
        // the current room for the new instance.
        if (isFinishing()) {
            AppManager.getInstance().setCurrentRoom(null);
        }
        super.onDestroy();
    }
}
