/*
 * Drives an account settings screen for the logged-in session. It shows and edits the avatar,
 * username, description and gender, and lists each linked platform as a row that binds or unbinds
 * it. onCreateView loads the platform list from SessionManager, builds one row per item tagged
 * with its index, and sizes unbindPending to match. onActivityCreated then wires the
 * AccountBinder, the avatar loader and the gender group. Results come back through handleMsg and
 * through callbacks such as onUserUpdate and onAccountRefresh, which update the rows and views in
 * place, while small static listener classes forward clicks to the fragment's methods.
 */
package com.ss.android.essay.base.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.theme.NightModeHelper;
import com.ss.android.common.app.CommonActivity;
import com.ss.android.common.app.CommonFragment;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.ViewUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.mobile.MobileBindUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ImageCache;
import com.ss.android.newmedia.ImageLoader;
import com.ss.android.sdk.activity.AuthorizeActivity;
import com.ss.android.sdk.app.AccountBinder;
import com.ss.android.sdk.app.LoginFailListener;
import com.ss.android.sdk.app.LoginStateListener;
import com.ss.android.sdk.app.ProfileUpdateRequest;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.app.UnbindRequest;
import com.ss.android.sdk.callback.ResultListener;
import com.ss.android.sdk.platform.PlatformItem;

/**
 * Implements four callback interfaces so the session, the binder and the unbind path can all
 * report to this one instance. The callbacks that touch views first check isViewValid, so a result
 * arriving after the view is gone is dropped.
 */
public class AccountSettingFragment extends CommonFragment implements MessageHandler.LoadMoreListener, AccountBinder.BindListener, LoginFailListener, ResultListener
{
    /**
     * Read from the use_anim argument in onActivityCreated and only passed on to
     * SessionManager.showLoginDupAlert.
     */
    private boolean useAnim;
    /**
     * Read from the use_swipe argument in onActivityCreated and, like useAnim, only passed to
     * showLoginDupAlert.
     */
    private boolean useSwipe;
    /**
     * Last gender value this fragment recorded, seeded from the session in onActivityCreated.
     * saveGender compares it with the session's value so an unchanged gender is not sent again.
     */
    private int gender;
    private ImageView headImage;
    private Activity hostActivity;
    private View userDescView;
    /**
     * Input filters from BaseAppData, fetched once in the constructor and applied to the username
     * field of every rename dialog.
     */
    private final InputFilter[] nameFilters;
    /**
     * Shown in place of headImage by onLoadMoreStart, and hidden again when handleMsg gets 1023 or
     * 1024.
     */
    private ProgressBar headProgress;

    // true while an unbind request for the item at that index is pending
    protected boolean[] unbindPending;
    /**
     * Parent of the platform rows. Each child row carries an Integer tag that indexes accountItems
     * and unbindPending.
     */
    protected LinearLayout accountsContainer;
    /**
     * Session singleton obtained in onCreateView, and the source of the user name, description,
     * avatar URL, gender and platform list.
     */
    protected SessionManager accountManager;
    /**
     * Created in onActivityCreated. It shows the avatar and description dialogs and gets the first
     * chance at every activity result.
     */
    AccountBinder accountBinder;
    TextView nameText;
    ProgressBar nameProgress;
    private ProgressBar descProgress;
    /**
     * Platform list in display order. Array positions match the row tags and the unbindPending
     * slots, so replacing it also requires rebuilding the rows and unbindPending.
     */
    protected PlatformItem[] accountItems;
    /**
     * One listener instance shared by every platform row, which tells rows apart by their tags.
     */
    protected final View.OnClickListener accountItemClickListener = new AccountItemClickListener(this);
    /**
     * Loads the avatar into headImage. It is paused in onStop, resumed in onResume and stopped in
     * onDestroy.
     */
    private ImageLoader avatarLoader;
    RadioGroup genderGroup;
    /**
     * Attached only after onActivityCreated checks the initial radio button, so that setup check
     * does not trigger saveGender.
     */
    final RadioGroup.OnCheckedChangeListener genderChangeListener = new GenderChangeListener(this);
    /**
     * Handler given to UnbindRequest, MobileBindUtils.unbindMobile and AccountBinder. handleMsg
     * switches on the what codes 1019 to 1024 that it receives.
     */
    final MessageHandler uiHandler = new MessageHandler(this);
    /**
     * Shared with avatarLoader and cancelled in onDestroy.
     */
    private TaskInfo bitmapProcessor;
    private ImageCache imageCache;
    private TextView descText;
    /**
     * Custom toast view that showToast builds on first use and reuses for every later toast.
     */
    private View toastView;
    /**
     * Set by onActivityResult from the repeat_bind_error extra of a cancelled bind. onResume reads
     * it and then clears it.
     */
    private boolean repeatBindError = false;
    protected View rootView;
    private BaseAppData appConfig;
    /**
     * Hidden in onActivityCreated when account2_show_layout_avatar is false, and its click opens
     * the avatar dialog.
     */
    private View avatarLayout;
    /**
     * Hidden in onActivityCreated when account2_show_layout_name is false, and its click opens the
     * rename dialog.
     */
    private View nameLayout;

    public AccountSettingFragment()
    {
        super();
        // Fetched once per fragment instance, so every rename dialog shares the same filter array.
        nameFilters = BaseAppData.getInputFilters();
    }

    /**
     * Builds the fixed-size view for showToast: 190 by 120 dp on the lock_toast background, with
     * 15 dp horizontal padding and 16sp text, converted to pixels through ToastUtils.dip2Px.
     */
    private View createToastView(Context context)
    {
        TextView tips = new TextView(context);
        ViewUtils.setBackground(tips, context.getResources().getDrawable(R.drawable.lock_toast));
        tips.setWidth((int) ToastUtils.dip2Px(context, 190.0f));
        tips.setHeight((int) ToastUtils.dip2Px(context, 120.0f));
        // 17 is Gravity.CENTER, which centers the message on both axes.
        tips.setGravity(17);
        int padding = (int) ToastUtils.dip2Px(context, 15.0f);
        tips.setPadding(padding, 0, padding, 0);
        tips.setTextSize(16.0f);
        // -1 as an ARGB int is opaque white.
        tips.setTextColor(-1);
        return tips;
    }

    /**
     * Sends the gender only when the session's gender differs from the last value recorded here
     * and the device is online, and logs the chosen gender either way. GenderChangeListener sets
     * the session gender first, so this comparison sees the new value. this.gender is updated
     * before the network check, so an offline change is recorded but not sent.
     */
    private void saveGender(int gender)
    {
        if (accountManager.isLogin() && this.gender != accountManager.getGender())
        {
            this.gender = accountManager.getGender();
            FragmentActivity activity = getActivity();
            if (NetworkUtils.isNetworkAvailable(activity))
            {
                new ProfileUpdateRequest(activity, null, null, this.gender, 3).send();
            }
        }
        // Example: gender 1 logs "male", 2 logs "female", and 0 or any other value logs "x".
        String genderLabel;
        if (gender == 1)
        {
            genderLabel = "male";
        }
        else
        {
            if (gender != 2)
            {
                genderLabel = "x";
            }
            else
            {
                genderLabel = "female";
            }
        }
        AppLog2.onEvent(getActivity(), "profile_setting", genderLabel);
    }

    /**
     * Starts a bind flow for one platform. The mobile item goes through
     * MobileBindUtils.bindMobile, and every other platform goes through AuthorizeActivity with its
     * name in the "platform" extra. Both use request code 10005, which onActivityResult checks for
     * the repeat-bind flag.
     */
    private void bindAccount(PlatformItem accountItem)
    {
        // Items are matched by name against PlatformItem.MOBILE, not by reference.
        if (StringUtils.equal(accountItem.name, PlatformItem.MOBILE.name))
        {
            AppLog2.onEvent(getActivity(), "login", "account_setting_mobile");
            MobileBindUtils.bindMobile(getActivity(), 10005);
            return;
        }
        // Example: an item named "abc" logs the label account_setting_abc.
        AppLog2.onEvent(getActivity(), "login", "account_setting_" + accountItem.name);
        Intent intent = new Intent(getActivity(), AuthorizeActivity.class);
        intent.putExtra("platform", accountItem.name);
        startActivityForResult(intent, 10005);
    }

    /**
     * Sends the unbind for one platform, by the mobile path or by UnbindRequest. Both are handed
     * uiHandler, whose 1019 and 1020 messages reach onUnbindResult.
     */
    private void unbindAccount(View accountItem, PlatformItem platformItem)
    {
        if (StringUtils.equal(platformItem.name, PlatformItem.MOBILE.name))
            MobileBindUtils.unbindMobile(hostActivity, uiHandler);
        else
            new UnbindRequest(getActivity(), uiHandler, platformItem.name).send();
    }

    /**
     * Shows msg in the shared custom view at screen center and creates that view on first use.
     * Only the code 114 paths in onUserUpdate and handleMsg use it in place of a plain ToastUtils
     * toast.
     */
    private void showToast(String tipsMsg)
    {
        Activity activity = getActivity();
        Toast toast = new Toast(activity);
        if (this.toastView == null)
            this.toastView = createToastView(activity);
        // createToastView always returns a TextView, so the text is set on every call made from
        // this class.
        if ((this.toastView instanceof TextView))
            ((TextView)this.toastView).setText(tipsMsg);
        toast.setView(this.toastView);
        toast.setGravity(17, 0, 0);
        toast.show();
    }

    /**
     * Inflates one row per platform into accountsContainer and picks a layout by position so the
     * rows are styled as one group. A single item uses the sole layout; otherwise the first uses
     * head, the last end and the rest center. Example with three items: index 0 head, 1 center, 2
     * end. An empty list adds no rows.
     */
    protected void addAccountItems(LayoutInflater inflater)
    {
        int maxIndex = accountItems.length;
        if (maxIndex > 0)
        {
            int index = 0;
            for (PlatformItem item : accountItems)
            {
                int layoutId;
                if (maxIndex == 1)
                    layoutId = R.layout.ss_account_item_sole;
                else if (index == 0)
                    layoutId = R.layout.ss_account_item_head;
                else
                {
                    if (index == maxIndex - 1)
                        layoutId = R.layout.ss_account_item_end;
                    else
                        layoutId = R.layout.ss_account_item_center;
                }
                // attachToRoot is false, so the row gets the container's layout params without
                // being attached, and the next line adds it exactly once.
                View accountItem = inflater.inflate(layoutId, accountsContainer, false);
                accountsContainer.addView(accountItem);
                accountItem.setOnClickListener(accountItemClickListener);
                ImageView icon = (ImageView)accountItem.findViewById(R.id.ss_icon);
                icon.setImageResource(item.iconRes);
                TextView nameView = (TextView)accountItem.findViewById(R.id.ss_name);
                nameView.setText(item.labelRes);
                // Every lookup from a row back to its PlatformItem and its unbindPending slot goes
                // through this tag, so it must stay the position in accountItems.
                accountItem.setTag(Integer.valueOf(index));
                updateAccountItem(accountItem, item);
                index += 1;
            }
        }
    }

    /**
     * Resolves the clicked row through its tag and ignores rows whose tag is missing, not an
     * Integer, or outside accountItems. An unbound platform starts binding at once. A bound one
     * asks for confirmation, unless an unbind for that index is still pending, and then the click
     * does nothing.
     */
    void onAccountItemClick(View v)
    {
        if (getActivity() == null)
            return;
        Object obj = v.getTag();
        if (obj == null)
            return;
        if (!(obj instanceof Integer))
            return;
        int index = ((Integer) obj).intValue();
        if ((index < 0) || (index >= accountItems.length))
            return;
        PlatformItem accountItem = accountItems[index];
        if (!accountItem.isLogin)
        {
            bindAccount(accountItem);
            return;
        }
        if (!unbindPending[index])
            confirmUnbind(v, getString(accountItem.labelRes));
    }

    /**
     * Renders one row from its PlatformItem. A bound item shows its label with the nickname, the
     * cancel-bind hint in the selected state, and the extra button only on the mobile row. An
     * unbound item shows the click-to-bind hint unselected and hides the button. Example: label
     * "Mail" with nickname "amy" reads "Mail(amy)".
     */
    protected void updateAccountItem(View accountItem, PlatformItem platformItem)
    {
        TextView hintView = (TextView)accountItem.findViewById(R.id.ss_hint);
        TextView nameView = (TextView)accountItem.findViewById(R.id.ss_name);
        TextView bindBtn = (TextView)accountItem.findViewById(R.id.addtion_btn);
        // Cleared on every render, so the button does not keep a selected state from an earlier
        // render.
        bindBtn.setSelected(false);
        if (platformItem.isLogin)
        {
            String nickname = platformItem.nickname;
            if (nickname == null)
                nickname = "";
            // The name is reset to the bare label first because the builder below reads it back.
            // Repeated refreshes therefore append the nickname once instead of stacking it.
            nameView.setText(platformItem.labelRes);
            if ((nickname != null) && (!StringUtils.isEmpty(nickname)))
            {
                StringBuilder sb = new StringBuilder();
                sb.append(nameView.getText().toString()).append("(");
                sb.append(nickname).append(")");
                nameView.setText(sb.toString());
            }
            else
            {
                nameView.setText(platformItem.labelRes);
            }
            hintView.setText(R.string.account_account_cancel_bind);
            hintView.setSelected(true);
            if (StringUtils.equal(platformItem.name, PlatformItem.MOBILE.name))
            {
                bindBtn.setVisibility(View.VISIBLE);
                // A new listener for each render holds this item, so the mobile row's button can
                // start another bind without unbinding.
                bindBtn.setOnClickListener(new BindToggleClickListener(this, platformItem));
            }
            else
            {
                bindBtn.setVisibility(View.GONE);
            }
        }
        else
        {
            hintView.setText(R.string.account_account_click_bind);
            hintView.setSelected(false);
            bindBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The platform name fills the placeholder in ss_confirm_unbind. Confirming passes the row view
     * on to startUnbind.
     */
    protected void confirmUnbind(View rowView, String name)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        String tip = getString(R.string.ss_confirm_unbind);
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setTitle(R.string.ss_hint);
        builder.setMessage(String.format(tip, name));
        // The negative button has no listener, so cancelling only closes the dialog and leaves the
        // row and unbindPending unchanged.
        builder.setNegativeButton(R.string.ss_cancel, null);
        builder.setPositiveButton(R.string.ss_confirm, new UnbindClickListener(rowView));
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Stores the requested name in the username field before sending. onUserUpdate can then quote
     * it in error texts, and showModifyNameDialog can refill it on a retry. A detached fragment
     * sends nothing.
     */
    protected void changeUsername(String username)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        AppLog2.onEvent(activity, "xiangping", "account_setting_username");
        this.username = username;
        accountManager.sendUserInfoRequest(activity, username);
    }

    /**
     * Re-renders every row after a session refresh. If the session is no longer logged in, the
     * host is finished only when it is a CommonActivity that allows it. Otherwise a failed refresh
     * shows errorRes as a toast, but only while the fragment is resumed.
     */
    @Override
    public void onAccountRefresh(boolean success, int errorRes)
    {
        if (!isViewValid())
        {
            return;
        }
        else
        {
            refreshAccountItems();
            if (!accountManager.isLogin())
            {
                finishIfNeeded(false);
                return;
            }
            else
            {
                Activity activity = getActivity();
                if (activity != null && isResumed() && !success)
                {
                    ToastUtils.displayToast(activity, errorRes);
                }
                return;
            }
        }
    }

    /**
     * Finishes a rename by hiding the progress that ModifyNameClickListener showed. Success shows
     * the session's new name and logs changed_name. On failure an empty server message gets a
     * fallback: 106 and 107 quote the attempted name with the exists and invalid strings, 114 uses
     * the locked string in the custom toast, and any other code uses the retry string. Every
     * failure except 114 reopens the dialog in retry mode.
     */
    @Override
    public void onUserUpdate(boolean success, int errorCode, String message)
    {
        if (!isViewValid() || getActivity() == null)
        {
            return;
        }
        else
        {
            nameProgress.setVisibility(View.INVISIBLE);
            if (success)
            {
                String username = accountManager.getUserName();
                // ss_modify_success takes the new name as its single placeholder.
                String tip = String.format(getString(R.string.ss_modify_success), new Object[]{username});
                showMessage(tip);
                nameText.setText(username);
                trackEvent("changed_name");
            }
            else
            {
                switch (errorCode)
                {
                    case 106:
                        if (StringUtils.isEmpty(message))
                        {
                            // With no local username in this branch, username is the field set by
                            // changeUsername, which is the name just rejected.
                            message = String.format(getString(R.string.ss_username_exists), new Object[]{username});
                        }
                        showModifyNameDialog(true, message);
                        break;
                    case 107:
                        if (StringUtils.isEmpty(message))
                        {
                            message = String.format(getString(R.string.ss_username_invalid), new Object[]{username});
                        }
                        showModifyNameDialog(true, message);
                        break;
                    case 114:
                        if (StringUtils.isEmpty(message))
                        {
                            message = getString(R.string.ss_user_info_locked);
                        }
                        showToast(message);
                        break;
                    default:
                        if (StringUtils.isEmpty(message))
                        {
                            message = getString(R.string.ss_modify_retry);
                        }
                        showModifyNameDialog(true, message);
                }
            }
        }
    }

    /**
     * isRetry marks a retry after a failed rename. The message then gets the modify_failed
     * prefix and the field is refilled with the last attempted username; otherwise the field
     * starts from the name currently shown.
     */
    protected void showModifyNameDialog(boolean isRetry, String errorMessage)
    {
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            AlertDialogBuilder.Builder dialogBuilder = NightModeHelper.getThemedDialogBuilder(activity);
            dialogBuilder.setTitle(R.string.ss_modify_username);
            if (isRetry && !StringUtils.isEmpty(errorMessage))
            {
                dialogBuilder.setMessage(getString(R.string.ss_modify_failed) + errorMessage);
            }
            else
            {
                dialogBuilder.setMessage(R.string.ss_modify_tip);
            }
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.ss_modify_username, null);
            dialogBuilder.setView(dialogView);
            EditText nameEdit = (EditText)dialogView.findViewById(R.id.input);
            // Example: after "ab" is rejected, a retry refills "ab". A first open, or a retry
            // before any name was sent, starts from what nameText shows.
            String name = nameText.getText().toString();
            if (isRetry && !StringUtils.isEmpty(username))
            {
                name = username;
            }
            nameEdit.setText(name);
            if (!StringUtils.isEmpty(name))
            {
                // The cursor is placed after the last character, so typing continues the existing
                // name.
                nameEdit.setSelection(name.length());
            }
            nameEdit.setFilters(nameFilters);
            dialogBuilder.setPositiveButton(R.string.ss_modify_confirm, new ModifyNameClickListener(this, nameEdit));
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            AlertDialogBuilder alertDialog = dialogBuilder.create();
            // The show listener only requests focus for the field, and only while the fragment's
            // view is valid.
            alertDialog.setOnShowListener(new ModifyNameShowListener(this, nameEdit));
            alertDialog.show();
            // The watcher is added only when the dialog returns a positive button. From then on
            // each edit enables that button at two or more characters.
            Button confirmBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (confirmBtn != null)
            {
                nameEdit.addTextChangedListener(new ButtonEnablingWatcher(confirmBtn));
            }
        }
    }

    /**
     * Applies an unbind result to the row whose item name equals platform. It finds the row by
     * scanning the container's children through their tags, clears that row's pending flag and
     * stops at the first match. An empty platform changes no row. The failure code picks the error
     * text: 12, 14 and 15 map to the no-connection, timeout and network-error strings, and any
     * other value to the unknown-failure string.
     */
    protected void onUnbindResult(boolean isOk, String platform, int message)
    {
        if (!isViewValid() || getActivity() == null)
        {
            return;
        }
        else
        {
            if (!StringUtils.isEmpty(platform))
            {
                // errorRes stays 0 on success and is read only on the failure path.
                int errorRes = 0;
                if (!isOk)
                {
                    switch (message)
                    {
                        case 12:
                            errorRes = R.string.ss_unbind_fail_no_connection;
                            break;
                        case 14:
                            errorRes = R.string.ss_unbind_fail_network_timeout;
                            break;
                        case 15:
                            errorRes = R.string.ss_unbind_fail_network_error;
                            break;
                        default:
                            errorRes = R.string.ss_unbind_fail_unknown;
                            break;
                    }
                }
                int count = accountsContainer.getChildCount();
                for (int i = 0; i < count; i++)
                {
                    View accountItemView = accountsContainer.getChildAt(i);
                    Object tag = accountItemView.getTag();
                    if (tag == null || !(tag instanceof Integer))
                    {
                        continue;
                    }
                    int index = (Integer) tag;
                    if (index < 0 || index >= accountItems.length)
                    {
                        continue;
                    }
                    PlatformItem item = accountItems[index];
                    if (!item.name.equals(platform))
                    {
                        continue;
                    }
                    unbindPending[index] = false;
                    TextView hintView = (TextView) accountItemView.findViewById(R.id.ss_hint);
                    TextView nameView = (TextView) accountItemView.findViewById(R.id.ss_name);
                    // The name is reset to the bare label first so the nickname below is appended
                    // once, matching what updateAccountItem builds.
                    nameView.setText(item.labelRes);
                    if (isOk)
                    {
                        // Only a confirmed success flips isLogin. startUnbind changed the look but
                        // left the flag set.
                        item.isLogin = false;
                        hintView.setText(R.string.account_account_click_bind);
                        hintView.setSelected(false);
                    }
                    else
                    {
                        // Restores the "Name(screenName)" form that updateAccountItem shows for a
                        // bound account, or the bare name when there is no screen name.
                        if (!StringUtils.isEmpty(item.nickname))
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append(nameView.getText().toString()).append("(");
                            sb.append(item.nickname).append(")");
                            nameView.setText(sb.toString());
                        }
                        hintView.setText(R.string.account_account_cancel_bind);
                        hintView.setSelected(true);
                        showMessage(getString(errorRes));
                    }
                    // The mobile row's extra button comes back only on failure, when the number is
                    // still bound, and stays hidden after a success.
                    if (StringUtils.equal(item.name, PlatformItem.MOBILE.name))
                    {
                        TextView bindBtn = (TextView) accountItemView.findViewById(R.id.addtion_btn);
                        if (bindBtn != null)
                        {
                            bindBtn.setVisibility(isOk ? View.GONE : View.VISIBLE);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs once an unbind is confirmed. It marks the row pending in unbindPending and shows the
     * unbound look before the request is sent. item.isLogin stays true until onUnbindResult reports
     * success, and a failure there restores the bound look.
     */
    protected void startUnbind(View rowView)
    {
        if (rowView == null)
        {
            return;
        }
        else if (getActivity() != null)
        {
            Object tag = rowView.getTag();
            if (tag != null && (tag instanceof Integer))
            {
                int index = (Integer) tag;
                if (index >= 0 && index < accountItems.length)
                {
                    PlatformItem item = accountItems[index];
                    // An item that is no longer bound sends nothing and leaves its row and pending
                    // flag as they are.
                    if (item.isLogin)
                    {
                        unbindPending[index] = true;
                        TextView hintView = (TextView) rowView.findViewById(R.id.ss_hint);
                        TextView nameView = (TextView) rowView.findViewById(R.id.ss_name);
                        TextView addtionBtn = (TextView) rowView.findViewById(R.id.addtion_btn);
                        // Hides the mobile row's extra button while the request runs.
                        // onUnbindResult shows it again if the unbind fails.
                        if ((addtionBtn != null) && (addtionBtn.getVisibility() == View.VISIBLE))
                        {
                            addtionBtn.setVisibility(View.GONE);
                        }
                        nameView.setText(item.labelRes);
                        hintView.setText(R.string.account_account_click_bind);
                        hintView.setSelected(false);
                        unbindAccount(rowView, item);
                    }
                }
            }
        }
    }

    /**
     * Keeps the new text in signature and shows the description progress, which handleMsg hides on
     * 1021 or 1022. If the save fails, 1022 reopens the dialog with this text.
     */
    @Override
    public void onSignatureChanged(String newSignature)
    {
        if (!isViewValid())
        {
            return;
        }
        else
        {
            descProgress.setVisibility(View.VISIBLE);
            signature = newSignature;
            return;
        }
    }

    /**
     * With force, the host finishes unless it is already finishing. Without force, only a
     * CommonActivity whose canFinish() returns true is finished. A detached fragment does nothing.
     */
    protected void finishIfNeeded(boolean force)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            if (force)
            {
                if (!activity.isFinishing())
                {
                    activity.finish();
                }
            }
            else
            {
                if (!(activity instanceof CommonActivity))
                {
                    return;
                }
                else
                {
                    CommonActivity commonActivity = (CommonActivity) activity;
                    if (commonActivity.canFinish() && !commonActivity.isFinishing())
                    {
                        commonActivity.finish();
                    }
                }
            }
        }
    }

    /**
     * Plain toast through ToastUtils, skipped when the fragment is detached.
     */
    protected void showMessage(String msg)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            ToastUtils.displayToast(activity, msg);
        }
    }

    /**
     * Last name passed to changeUsername. onUserUpdate quotes it in error texts and
     * showModifyNameDialog refills it on a retry.
     */
    String username;
    /**
     * Last text passed to onSignatureChanged. It is preferred over the session description when a
     * failed update reopens the description dialog.
     */
    String signature;

    /**
     * Overridable source of the platform rows. onCreateView calls it once, before the rows and
     * unbindPending are built from its result.
     */
    protected PlatformItem[] loadAccountItems()
    {
        return accountManager.getOrderedPlatforms();
    }

    /**
     * Asks before logging out. Only the positive button acts, by calling signOut.
     */
    protected void showLogoutDialog()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(activity);
        builder.setMessage(R.string.ss_logout_long_tip);
        builder.setTitle(R.string.ss_logout_confirm);
        builder.setPositiveButton(R.string.ss_logout_confirm1, new LogoutClickListener(this));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Logs under hostActivity, which is set in onActivityCreated, so calls belong after that
     * point.
     */
    protected void trackEvent(String label)
    {
        AppLog2.onEvent(hostActivity, "xiangping", label);
    }

    /**
     * Logging out needs a connection: offline, it only shows the no-connection toast and returns.
     * Online, it logs account_setting_signout and calls the session's logout.
     */
    protected void signOut()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity))
        {
            ToastUtils.displayToast(activity, R.string.ss_error_no_connections);
            return;
        }
        AppLog2.onEvent(getActivity(), "xiangping", "account_setting_signout");
        accountManager.logout();
    }

    /**
     * Re-renders each tagged row from its PlatformItem and reuses the existing views. Untagged
     * children are skipped, and the loop ends at the first tag outside accountItems.
     */
    protected void refreshAccountItems()
    {
        int count = accountsContainer.getChildCount();
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                View accountItem = accountsContainer.getChildAt(i);
                Object tag = accountItem.getTag();
                if (tag != null && (tag instanceof Integer))
                {
                    int index = (Integer) tag;
                    if (index < 0 || index >= accountItems.length)
                    {
                        return;
                    }
                    PlatformItem item = accountItems[index];
                    updateAccountItem(accountItem, item);
                }
            }
        }
    }

    /**
     * Dispatches result messages by what code: 1019 and 1020 are the unbind results, 1021 and 1022
     * are description update success and failure, and 1023 and 1024 are avatar upload success and
     * failure. The description and avatar branches first hide their progress views.
     */
    @Override
    public void handleMsg(Message msg)
    {
        if (!isViewValid())
        {
            return;
        }
        else
        {
            switch (msg.what)
            {
                // unbind succeeded (1019) or failed (1020)
                case 1019:
                case 1020:
                {
                    // Only a String obj is used as the platform name. arg1 is the failure reason
                    // that onUnbindResult maps to an error string.
                    String platform = (msg.obj instanceof String) ? (String) msg.obj : null;
                    onUnbindResult(msg.what == 1019, platform, msg.arg1);
                    break;
                }
                case 1021:
                    descProgress.setVisibility(View.GONE);
                    ToastUtils.displayToast(hostActivity, R.string.account_update_desc_success);
                    if ((msg.obj instanceof String))
                    {
                        String desc = (String) msg.obj;
                        // The new description is saved in accountManager as well as shown, so
                        // later getDescription calls return it.
                        accountManager.setDescription(desc);
                        descText.setText(desc);
                    }
                    trackEvent("changed_signature");
                    break;
                case 1022:
                {
                    descProgress.setVisibility(View.GONE);
                    // When obj carries no text, a local string is used. For example, arg1 114 with
                    // no text shows ss_user_info_locked in the custom toast, and any other arg1
                    // reopens the description dialog in retry mode with ss_modify_retry.
                    String msgTxt = null;
                    if (msg.obj instanceof String)
                    {
                        msgTxt = (String) msg.obj;
                    }
                    if (StringUtils.isEmpty(msgTxt))
                    {
                        int errorRes;
                        if (msg.arg1 == 114)
                        {
                            errorRes = R.string.ss_user_info_locked;
                        }
                        else
                        {
                            errorRes = R.string.ss_modify_retry;
                        }
                        msgTxt = getString(errorRes);
                    }
                    if (msg.arg1 == 114)
                    {
                        showToast(msgTxt);
                    }
                    else
                    {
                        // Prefers the text last passed to onSignatureChanged, so the retry dialog
                        // keeps what was typed, and falls back to the saved session description.
                        String desc = signature;
                        if (StringUtils.isEmpty(signature))
                        {
                            desc = accountManager.getDescription();
                        }
                        accountBinder.showDescriptionDialog(true, desc, msgTxt);
                    }
                    break;
                }
                case 1023:
                    // The progress bar and the avatar swap back, undoing onLoadMoreStart.
                    headProgress.setVisibility(View.GONE);
                    headImage.setVisibility(View.VISIBLE);
                    ToastUtils.displayToast(hostActivity, R.string.account_upload_avatar_success);
                    String avatarUrl = null;
                    if ((msg.obj instanceof String))
                    {
                        avatarUrl = (String) msg.obj;
                    }
                    // The URL is cached only when non-empty, but displayImage is called either way.
                    if (!StringUtils.isEmpty(avatarUrl))
                    {
                        accountManager.setAvatarUrl(avatarUrl);
                    }
                    avatarLoader.displayImage(headImage, avatarUrl);
                    trackEvent("changed_avatar");
                    break;
                case 1024:
                {
                    headProgress.setVisibility(View.GONE);
                    headImage.setVisibility(View.VISIBLE);
                    // Starts empty rather than null, so a non-String obj takes the fallback
                    // branches below.
                    String errorMsg = "";
                    if ((msg.obj instanceof String))
                    {
                        errorMsg = (String) msg.obj;
                    }
                    // Code 114 shows the custom toast with the server text or ss_user_info_locked.
                    // Any other code shows a plain toast with the server text, or
                    // account_upload_avatar_fail if there is none.
                    if (msg.arg1 == 114)
                    {
                        if (StringUtils.isEmpty(errorMsg))
                        {
                            errorMsg = getString(R.string.ss_user_info_locked);
                        }
                        showToast(errorMsg);
                    }
                    else if (StringUtils.isEmpty(errorMsg))
                    {
                        ToastUtils.displayToast(hostActivity, R.string.account_upload_avatar_fail);
                    }
                    else
                    {
                        ToastUtils.displayToast(hostActivity, errorMsg);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public int getLoadMoreMode()
    {
        return 0;
    }

    @Override
    public void onLoadMore()
    {
    }

    /**
     * Replaces the avatar with its progress bar. The 1023 and 1024 branches of handleMsg swap them
     * back.
     */
    @Override
    public void onLoadMoreStart()
    {
        if (!isViewValid())
        {
            return;
        }
        headProgress.setVisibility(View.VISIBLE);
        headImage.setVisibility(View.GONE);
    }

    /**
     * Second setup stage, after onCreateView has found the views. It registers with the session,
     * creates AccountBinder and the avatar loader, hides sections turned off by boolean resources,
     * reads use_anim and use_swipe from the arguments, and checks the radio button for the stored
     * gender before its listener is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        accountManager.addLoginStateListener(this);
        accountManager.addLoginFailListener(this);
        // Seeds the recorded gender from the session so the first saveGender call sends only a
        // real change.
        gender = accountManager.getGender();
        hostActivity = getActivity();
        appConfig = BaseAppData.getInstance();
        accountBinder = new AccountBinder(getActivity(), this, uiHandler, this);
        Resources resources = hostActivity.getResources();
        if (!resources.getBoolean(R.bool.account2_show_layout_avatar))
        {
            avatarLayout.setVisibility(View.GONE);
        }
        if (!resources.getBoolean(R.bool.account2_show_layout_name))
        {
            nameLayout.setVisibility(View.GONE);
        }
        if (!resources.getBoolean(R.bool.account2_show_layout_desc))
        {
            userDescView.setVisibility(View.GONE);
        }
        int avatarSize = resources.getDimensionPixelSize(R.dimen.social_list_avatar_size);
        int avatarCorner = resources.getDimensionPixelSize(R.dimen.social_list_avatar_corner);
        boolean isCircular = resources.getBoolean(R.bool.account2_avatar_make_circular);
        bitmapProcessor = new TaskInfo();
        imageCache = new ImageCache(hostActivity);
        // Sized from social_list_avatar_size and social_list_avatar_corner, and circular when
        // account2_avatar_make_circular is true.
        avatarLoader = new ImageLoader(R.drawable.default_round_head, bitmapProcessor, imageCache, avatarSize, false, avatarCorner, isCircular);
        avatarLoader.displayImage(headImage, accountManager.getAvatarUrl());
        avatarLayout.setOnClickListener(new AvatarClickListener(this));
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            useAnim = bundle.getBoolean("use_anim", false);
            useSwipe = bundle.getBoolean("use_swipe", false);
        }
        // Example: a stored gender of 2 checks the female button, and any value other than 1 or 2
        // checks the unknown button.
        if (gender == 1)
        {
            genderGroup.check(R.id.gender_male_button);
        }
        else
        {
            if (gender == 2)
            {
                genderGroup.check(R.id.gender_famale_button);
            }
            else
            {
                genderGroup.check(R.id.gender_unknown_button);
            }
        }
        genderGroup.setOnCheckedChangeListener(genderChangeListener);
        trackEvent("enter");
    }

    /**
     * AccountBinder handles its own request codes first. Only results it declines reach the checks
     * below, and any request code other than 10005 goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!accountBinder.onActivityResult(requestCode, resultCode, data))
        {
            // 10005 is the request code used when starting a bind flow
            if (requestCode != 10005)
            {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // onResume runs after onActivityResult and reads the flag set here, so the
            // duplicate-login alert shows once and the flag is then cleared.
            if (resultCode == Activity.RESULT_CANCELED && data != null)
            {
                repeatBindError = data.getBooleanExtra("repeat_bind_error", false);
            }
        }
    }

    /**
     * Looks up the views, attaches the click listeners, fills the name and description from the
     * session and builds the platform rows. The gender group is only found here; onActivityCreated
     * sets its initial check and listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.ss_account_fragment2, container, false);
        accountManager = SessionManager.getInstance();
        accountItems = loadAccountItems();
        nameLayout = rootView.findViewById(R.id.account_user_name);
        nameLayout.setOnClickListener(new NameClickListener(this));
        headImage = (ImageView) rootView.findViewById(R.id.account_head_image);
        headProgress = (ProgressBar) rootView.findViewById(R.id.account_head_progress);
        avatarLayout = rootView.findViewById(R.id.account_user_head);
        nameProgress = (ProgressBar) rootView.findViewById(R.id.account_name_progress);
        userDescView = rootView.findViewById(R.id.account_user_desc);
        userDescView.setOnClickListener(new DescClickListener(this));
        descText = (TextView) rootView.findViewById(R.id.account_desc_text);
        descProgress = (ProgressBar) rootView.findViewById(R.id.account_desc_progress);
        descText.setText(accountManager.getDescription());
        rootView.findViewById(R.id.logout).setOnClickListener(new LogoutButtonListener(this));
        nameText = (TextView) rootView.findViewById(R.id.account_name_text);
        nameText.setText(accountManager.getUserName());
        accountsContainer = (LinearLayout) rootView.findViewById(R.id.ss_accounts_container);
        // Sized from accountItems, so accountItems must be loaded first. onAccountItemClick,
        // onUnbindResult and startUnbind index both arrays with the same row tag.
        unbindPending = new boolean[accountItems.length];
        for (int i = 0; i < unbindPending.length; i++)
        {
            unbindPending[i] = false;
        }
        // Runs after accountsContainer is found, since each row is added to it as it is inflated.
        addAccountItems(inflater);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.gender_group);
        return rootView;
    }

    /**
     * The null checks cover a fragment destroyed before onActivityCreated created the loader and
     * processor.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bitmapProcessor != null)
        {
            bitmapProcessor.cancel();
        }
        if (avatarLoader != null)
        {
            avatarLoader.stop();
        }
    }

    /**
     * Unregisters the login-fail listener that onActivityCreated added.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (accountManager != null)
        {
            accountManager.removeLoginFailListener(this);
        }
    }

    /**
     * Positive button of the unbind confirmation: it closes the dialog and starts the unbind for
     * the row it was built with.
     */
    class UnbindClickListener implements DialogInterface.OnClickListener
    {
        final View view;

        public UnbindClickListener(View v)
        {
            super();
            view = v;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            AccountSettingFragment.this.startUnbind(view);
        }
    }

    /**
     * Keeps the rename confirm button enabled only while the text has at least two characters.
     * Example: "a" disables it and "ab" enables it. The raw text is counted, before the trim that
     * ModifyNameClickListener applies on send.
     */
    static class ButtonEnablingWatcher implements TextWatcher
    {

        private final Button button;

        public ButtonEnablingWatcher(Button button)
        {
            this.button = button;
        }

        public void afterTextChanged(Editable s)
        {
            button.setEnabled(s.length() >= 2);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // If the user is not logged in on resume, the host is finished unconditionally.
        // onAccountRefresh instead leaves that choice to CommonActivity.canFinish.
        if (!accountManager.isLogin())
        {
            finishIfNeeded(true);
        }
        if (avatarLoader != null)
        {
            // Resumes the loader that onStop paused.
            avatarLoader.resume();
        }
        if (repeatBindError)
        {
            SessionManager.showLoginDupAlert(hostActivity, useAnim, useSwipe);
        }
        repeatBindError = false;
        // In day mode the filter is null, which clears a night tint set on an earlier resume.
        ColorFilter cf = null;
        if (NightModeHelper.isNightMode())
        {
            cf = BaseAppData.getNightColorFilter();
        }
        headImage.setColorFilter(cf);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (avatarLoader != null)
        {
            // Pauses avatar loading while the fragment is not visible, and onResume resumes it.
            avatarLoader.pause();
        }
    }

    /** A platform row: binds the platform, or asks to unbind it when bound. */
    static class AccountItemClickListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;

        AccountItemClickListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            fragment.onAccountItemClick(v);
        }
    }

    /** The mobile row's extra button: binds another number. */
    static class BindToggleClickListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;
        private final PlatformItem item;

        BindToggleClickListener(AccountSettingFragment fragment, PlatformItem item)
        {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            // Binds again with the same item, through the mobile bind path.
            fragment.bindAccount(item);
        }
    }

    /** The picked gender becomes the session's and is saved. */
    static class GenderChangeListener implements RadioGroup.OnCheckedChangeListener
    {
        private final AccountSettingFragment fragment;

        GenderChangeListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Maps the checked button to a gender: male is 1, female is 2, and anything else, such
            // as the unknown button, is 0. The session is updated before saveGender so its
            // comparison sees the new value.
            int gender = 0;
            if (checkedId == R.id.gender_male_button)
            {
                gender = 1;
            }
            else if (checkedId == R.id.gender_famale_button)
            {
                gender = 2;
            }
            fragment.accountManager.setGender(gender);
            fragment.saveGender(gender);
        }
    }

    /**
     * Opens AccountBinder's avatar dialog.
     */
    static class AvatarClickListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;

        AvatarClickListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            fragment.accountBinder.showAvatarDialog();
        }
    }

    /**
     * Opens the rename dialog fresh, not in retry mode, so it starts from the shown name.
     */
    static class NameClickListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;

        NameClickListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            fragment.showModifyNameDialog(false, null);
        }
    }

    /**
     * Opens the description dialog with the saved session description, not in retry mode. The 1022
     * branch of handleMsg instead passes true and the last typed text.
     */
    static class DescClickListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;

        DescClickListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            fragment.accountBinder.showDescriptionDialog(false, fragment.accountManager.getDescription(), null);
        }
    }

    /**
     * Logout button: it only opens the confirmation dialog.
     */
    static class LogoutButtonListener implements View.OnClickListener
    {
        private final AccountSettingFragment fragment;

        LogoutButtonListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            fragment.showLogoutDialog();
        }
    }

    /**
     * Confirm button of the logout dialog, which runs signOut.
     */
    static class LogoutClickListener implements DialogInterface.OnClickListener
    {
        private final AccountSettingFragment fragment;

        LogoutClickListener(AccountSettingFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            fragment.signOut();
        }
    }

    /** Sends the typed name; the name row shows its progress until the result. */
    static class ModifyNameClickListener implements DialogInterface.OnClickListener
    {
        private final AccountSettingFragment fragment;
        private final EditText input;

        ModifyNameClickListener(AccountSettingFragment fragment, EditText input)
        {
            this.fragment = fragment;
            this.input = input;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The progress is shown before sending, and onUserUpdate hides it. The name is
            // trimmed, so " ab " is sent as "ab".
            fragment.nameProgress.setVisibility(View.VISIBLE);
            fragment.changeUsername(input.getText().toString().trim());
        }
    }

    /** Puts the cursor in the name field once the dialog shows. */
    static class ModifyNameShowListener implements DialogInterface.OnShowListener
    {
        private final AccountSettingFragment fragment;
        private final EditText input;

        ModifyNameShowListener(AccountSettingFragment fragment, EditText input)
        {
            this.fragment = fragment;
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            // Focus is requested only while the fragment's view is still valid, since the dialog
            // can outlive it.
            if (fragment.isViewValid())
            {
                input.requestFocus();
            }
        }
    }
}
