package com.ss.android.essay.base.message;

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
import com.ss.android.sdk.app.SessionManager;

/**
 * The message tab: the signed-in user's new followers, new likes and unread messages, with the
 * notifications badge the main screen fills; the message lists go into message_list_container.
 * Signed out, it asks the user to log in.
 */
public class MessageFragment extends Fragment implements RefreshableFragment, FollowFansInfo.FollowFansListener {
    private TextView badgeView;
    private TextView loginHint;
    private TextView followersView;
    private TextView likesView;
    private TextView unreadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_fragment, container, false);
        badgeView = (TextView) root.findViewById(R.id.message_badge);
        loginHint = (TextView) root.findViewById(R.id.message_login_hint);
        followersView = (TextView) root.findViewById(R.id.message_new_followers);
        likesView = (TextView) root.findViewById(R.id.message_new_likes);
        unreadView = (TextView) root.findViewById(R.id.message_unread);
        loginHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.getInstance().promptLogin(getActivity());
            }
        });
        return root;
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
        loginHint.setVisibility(login ? View.GONE : View.VISIBLE);
        int counts = login ? View.VISIBLE : View.GONE;
        followersView.setVisibility(counts);
        likesView.setVisibility(counts);
        unreadView.setVisibility(counts);
        followersView.setText(getString(R.string.message_new_followers, info.followCount));
        likesView.setText(getString(R.string.message_new_likes, info.likeCount));
        unreadView.setText(getString(R.string.message_unread, info.messageCount));
    }
}
