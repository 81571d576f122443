/*
 * Binds one recommended user into a row and handles taps on it. The constructor finds the views,
 * picks the avatar filter once from the current night mode and listens for clicks on the whole
 * row. bind stores the user that a tap will act on, and release clears the avatar image. The
 * source, id and type given at construction go into the stats event of every tap.
 */
package com.ss.android.essay.base.feed.adapter.multipart;

import android.content.Context;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.feed.data.RecommendUser;
import com.ss.android.essay.base.profile.ui.OtherHomePageActivity;

/**
 * A row of the recommended users: avatar (dimmed by the filter at night), name and description; a tap
 * opens the user's page and is counted for the source the row was shown in.
 */
public class RecommendUserViewHolder implements ReleasableHolder, View.OnClickListener {
    private final Context context;
    private final String source;
    private final int sourceId;
    private final int sourceType;
    private final SimpleDraweeView avatar;
    private final TextView name;
    private final TextView description;
    private RecommendUser user;

    public RecommendUserViewHolder(Context context, View view, String source, int sourceId, int sourceType,
                                   ColorFilter dimFilter) {
        this.context = context;
        this.source = source;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        avatar = (SimpleDraweeView) view.findViewById(R.id.recommend_user_avatar);
        name = (TextView) view.findViewById(R.id.recommend_user_name);
        description = (TextView) view.findViewById(R.id.recommend_user_desc);
        // Night mode is read only here, so a row built before a mode switch keeps its old filter.
        avatar.setColorFilter(AppData.getInstance().isNightMode() ? dimFilter : null);
        view.setOnClickListener(this);
    }

    public void bind(RecommendUser user) {
        this.user = user;
        name.setText(user.name);
        description.setText(user.description);
        // An empty description hides its view, so rows without one lose that space.
        description.setVisibility(StringUtils.isEmpty(user.description) ? View.GONE : View.VISIBLE);
        // An empty avatar URL clears the image rather than keeping the previous user's avatar on a
        // reused row.
        avatar.setImageURI(StringUtils.isEmpty(user.avatarUrl) ? null : Uri.parse(user.avatarUrl));
    }

    /** Drops the avatar image. */
    @Override
    public void release() {
        avatar.setImageURI((Uri) null);
    }

    @Override
    public void onClick(View v) {
        // A tap before the first bind does nothing.
        if (user == null) {
            return;
        }
        AppLog2.onSimpleEvent(context, "recommend_user", source, sourceId, sourceType);
        OtherHomePageActivity.open(context, user.userId, user.name, user.avatarUrl, source);
    }
}
