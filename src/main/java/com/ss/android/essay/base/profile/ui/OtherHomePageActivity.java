package com.ss.android.essay.base.profile.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.R;

/** Another user's home page: the name and the avatar it is opened with. */
public class OtherHomePageActivity extends FragmentActivity {
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_USER_NAME = "user_name";
    private static final String EXTRA_AVATAR_URL = "avatar_url";
    private static final String EXTRA_SOURCE = "source";

    public static void open(Context context, long userId, String userName, String avatarUrl, String source) {
        context.startActivity(buildIntent(context, userId, userName, avatarUrl, source));
    }

    public static Intent buildIntent(Context context, long userId, String userName, String avatarUrl, String source) {
        Intent intent = new Intent(context, OtherHomePageActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_USER_NAME, userName);
        intent.putExtra(EXTRA_AVATAR_URL, avatarUrl);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_home_page);
        ((TextView) findViewById(R.id.other_home_name)).setText(getIntent().getStringExtra(EXTRA_USER_NAME));
        String avatarUrl = getIntent().getStringExtra(EXTRA_AVATAR_URL);
        ((SimpleDraweeView) findViewById(R.id.other_home_avatar))
                .setImageURI(StringUtils.isEmpty(avatarUrl) ? null : Uri.parse(avatarUrl));
    }
}
