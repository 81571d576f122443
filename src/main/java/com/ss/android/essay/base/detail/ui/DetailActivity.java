/*
 * Shows one essay and its comments. initContent resolves the essay, builds the adapter with a
 * header copy of it and starts one comment load, whose result comes back to handleMsg through the
 * MessageHandler. Share events arrive through the event bus from registration in initContent until
 * onDestroy. The essay field is set only when resolution succeeds, and onDestroy relies on that to
 * decide whether to unregister.
 */
package com.ss.android.essay.base.detail.ui;

import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.detail.comment.CommentAdapter;
import com.ss.android.essay.base.event.CommentShareEvent;
import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.ui.ShareHotCommentActivity;
import com.ss.android.newmedia.app.ActionListener;
import com.ss.android.sdk.ActionSource;
import com.ss.android.sdk.ItemKey;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.activity.BaseActivity;
import com.ss.android.sdk.activity.CommentActivity.CommentMode;
import com.ss.android.sdk.app.CommentLoadTask;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.CommentRequest;
import com.ss.android.theme.NightModeHelper;

import de.greenrobot.event.EventBus;

/**
 * The essay detail screen: the essay as the header row of its comment list, then its hot and its
 * recent comments in two sections (the first page of each), through the essay comment adapter. The
 * essay is the one the session holds for the screen (the feed sets it when a row is tapped), else
 * the one the app holds under the "group_id" extra; without one the screen closes. A comment's share
 * opens the comment share screen.
 */
public class DetailActivity extends BaseActivity implements ActionListener, MessageHandler.LoadMoreListener,
        CommentAdapter.HostCallback, DetailUiCallback {
    public static final String EXTRA_GROUP_ID = "group_id";

    private final MessageHandler handler = new MessageHandler(this);
    CommentAdapter adapter;
    private Essay essay;

    @Override
    protected int getLayoutId() {
        return R.layout.essay_detail_activity;
    }

    @Override
    protected void initContent() {
        super.initContent();
        // With the extra missing the id is 0, which then matches only a session source whose
        // groupId is also 0.
        long groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
        ActionSource source = SessionManager.getInstance().getActionSource();
        // The session's source is kept only when it is an Essay for this very group id; with no
        // source the instanceof test fails first, so groupId is never read from null.
        if (!(source instanceof Essay) || source.groupId != groupId) {
            source = appData.getActionSource(new ItemKey(groupId), ItemType.ESSAY);
        }
        // Neither lookup gave an Essay, so the screen closes before registering on the event bus;
        // essay stays null, which onDestroy checks.
        if (!(source instanceof Essay)) {
            finish();
            return;
        }
        essay = (Essay) source;
        titleView.setText(R.string.essay_detail_title);
        adapter = new CommentAdapter(this, CommentMode.DUAL_SECTION, false, this, this);
        // The header row gets a new AdEssay built by header, not the essay object the session or
        // app data hold.
        adapter.setEssayHeader(header(essay));
        adapter.setActionSource(essay);
        // The essay's own comment count is shown until a loaded request reports a non-negative
        // total.
        adapter.setTotalCount(essay.commentCount);
        attachAdapter(adapter);
        ListView listView = (ListView) findViewById(R.id.detail_page_listview);
        adapter.bindListView(listView);
        listView.setAdapter(adapter);
        // With the adapter as recycler listener, it is told when rows move to the scrap heap.
        listView.setRecyclerListener(adapter);
        EventBus.getDefault().register(this);
        // This is the only load this class starts; its result reaches handleMsg on the handler.
        new CommentLoadTask(this, handler, new CommentRequest(1, essay, -1, 0, 20, 0, false)).start();
    }

    /** The header row's copy of the essay: its author, text and counts. */
    private static AdEssay header(Essay essay) {
        AdEssay header = new AdEssay(essay.groupId);
        header.userName = essay.userName;
        header.content = essay.content;
        header.diggCount = essay.diggCount;
        header.buryCount = essay.buryCount;
        header.commentCount = essay.commentCount;
        return header;
    }

    @Override
    public void handleMsg(Message msg) {
        // A result that arrives after the activity is destroyed is dropped, so the adapter is not
        // touched.
        if (hasBeenDestroyed()) {
            return;
        }
        CommentRequest request = (CommentRequest) msg.obj;
        // Any message other than 1003 is treated as a failure: errorCode 12 picks the no-network
        // text, every other code the generic one.
        if (msg.what != 1003) {
            ToastUtils.showToast(this, request.errorCode == 12 ? R.string.ss_comment_section_error_no_network
                    : R.string.ss_comment_section_error_unknown);
            return;
        }
        // A missing list is passed on as null rather than skipped, so both sections are set on
        // every successful load.
        adapter.setHotComments(request.hotList == null ? null : request.hotList.comments);
        adapter.setRecentComments(request.recentList == null ? null : request.recentList.comments);
        // A negative total keeps the count taken from the essay.
        if (request.totalCount >= 0) {
            adapter.setTotalCount(request.totalCount);
        }
        adapter.notifyDataSetChanged();
    }

    public void onEvent(CommentShareEvent event) {
        Intent intent = new Intent(this, ShareHotCommentActivity.class);
        // A comment without a positive group id falls back to the shown essay's id.
        intent.putExtra("group_id", event.comment.groupId > 0 ? event.comment.groupId : essay.groupId);
        intent.putExtra("comment_id", event.comment.id);
        startActivity(intent);
    }

    @Override
    public void showToast(int iconId, int textId) {
        ToastUtils.showToast(this, iconId, textId);
    }

    @Override
    public void onSwitchNightMode() {
        // The new mode is the opposite of the current global one; the screen is then redrawn in
        // it.
        appData.setNightMode(!NightModeHelper.isNightMode());
        refreshTheme();
    }

    @Override
    protected void onDestroy() {
        // Registration happened only after essay was set, so the same test keeps a screen that
        // closed early from unregistering a subscriber that never registered.
        if (essay != null) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
