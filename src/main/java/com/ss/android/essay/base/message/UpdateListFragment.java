package com.ss.android.essay.base.message;

import android.content.Context;

import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.app.AppData;

import java.util.List;

/**
 * The message tab's list: the signed-in user's update messages (comments and diggs on their
 * essays), from the notify loader AppData keeps for them; pull to refresh, more at the bottom.
 */
public class UpdateListFragment extends BaseListFragment<UpdateMessage, UpdateListAdapter> {
    /** The notify loader type of the update messages. */
    static final int NOTIFY_TYPE = 4;

    public UpdateListFragment() {
        super(true);
    }

    @Override
    protected ListDataManager<UpdateMessage> createDataManager(Context context) {
        return AppData.getInstance().getNotifyLoader(context, NOTIFY_TYPE);
    }

    @Override
    protected UpdateListAdapter createAdapter(Context context, List<UpdateMessage> items) {
        return new UpdateListAdapter(context, items);
    }

    @Override
    protected void showTip(String tip) {
        showHint(tip);
    }

    @Override
    protected void onStateChanged(boolean state) {
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected int getFooterLayoutId() {
        return R.layout.message_list_footer;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_list_fragment;
    }

    @Override
    protected void prepareLoad() {
    }

    @Override
    public void showToast(int iconId, int textId) {
        ToastUtils.showToast(getActivity(), iconId, textId);
    }

    @Override
    public void onSwitchNightMode() {
        checkNightMode();
    }
}
