package com.ss.android.essay.base.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.essay.base.R;
import com.ss.android.essay.base.followfans.data.FollowFansInfo;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.main.RefreshableFragment;
import com.ss.android.essay.base.user.AccountActivity;
import com.ss.android.sdk.app.SessionManager;

/**
 * The message tab: the signed-in user's new followers, new likes and unread messages and the way to
 * their account settings, with the notifications badge the main screen fills, over the list of update messages (UpdateListFragment,
 * the child in message_list_container, which also shows the logged-out and offline states).
 */
public class MessageFragment extends Fragment implements RefreshableFragment, FollowFansInfo.FollowFansListener {
    private TextView badgeView;
    private TextView followersView;
    private TextView likesView;
    private TextView unreadView;
    private View accountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_fragment, container, false);
        badgeView = (TextView) root.findViewById(R.id.message_badge);
        followersView = (TextView) root.findViewById(R.id.message_new_followers);
        likesView = (TextView) root.findViewById(R.id.message_new_likes);
        unreadView = (TextView) root.findViewById(R.id.message_unread);
        // the signed-in user's account settings (AppData.createAccountFragment in its screen)
        accountView = root.findViewById(R.id.message_account);
        accountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AccountActivity.class));
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the list is made once; when the tab comes back it shows what its loader kept
        if (getChildFragmentManager().findFragmentById(R.id.message_list_container) == null) {
            Bundle args = new Bundle();
            args.putBoolean("use_cached_list", true);
            UpdateListFragment list = new UpdateListFragment();
            list.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.message_list_container, list).commitNow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FollowFansInfo info = FollowFansManager.getInstance().getInfo();
        info.listeners.add(this);
        onFollowFansChanged(info);
    }

    @Override
    public void onPause() {
        super.onPause();
        FollowFansManager.getInstance().getInfo().listeners.remove(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        badgeView = null;
    }

    @Override
    public TextView getBadgeView() {
        return badgeView;
    }

    @Override
    public void onFollowFansChanged(FollowFansInfo info) {
        if (getView() == null) {
            return;
        }
        boolean login = SessionManager.getInstance().isLogin();
        int counts = login ? View.VISIBLE : View.GONE;
        followersView.setVisibility(counts);
        likesView.setVisibility(counts);
        unreadView.setVisibility(counts);
        accountView.setVisibility(counts);
        followersView.setText(getString(R.string.message_new_followers, info.followCount));
        likesView.setText(getString(R.string.message_new_likes, info.likeCount));
        unreadView.setText(getString(R.string.message_unread, info.messageCount));
    }
}
