/*
 * Drives a screen for composing a post made of text plus either several images or one video, and
 * sends it through a PublishManager and an EssayUploader. initViews wires the widgets, then
 * initData resolves the target channel from the launch extras, restores any saved draft and fills
 * the thumbnail grid. The shared mediaList and isVideoMode fields record the current attachments.
 * Pickers, editors and the media maker are started for results with request codes from 2099 to
 * 2105, and onActivityResult and handleMsg fold their output back into mediaList before
 * refreshMedia redraws the grid and re-derives the channel tag. submit checks network, login and
 * channel rules before uploading, and the outcome arrives through onSubmitResult or
 * onSubmitSuccess.
 */
package com.ss.android.essay.base.publish.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.dialog.AlertDialogBuilder;
import com.ss.android.common.util.FileUtils;
import com.ss.android.common.util.ListUtils;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.essay.base.activity.ActivityCache;
import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.app.PublishRules;
import com.ss.android.essay.base.channel.ChannelRepository;
import com.ss.android.essay.base.channel.data.ChannelItem;
import com.ss.android.essay.base.publish.FfmpegConfirmDialog;
import com.ss.android.essay.base.publish.controller.ChannelPublishStrategy;
import com.ss.android.essay.base.publish.draft.PublishManager;
import com.ss.android.essay.base.widget.FfmpegProgressDialog;
import com.ss.android.essay.lib.ffmpeg.FFmpegManager;
import com.ss.android.essay.lib.media.chooser.MediaChooser;
import com.ss.android.essay.lib.media.chooser.MediaFile2;
import com.ss.android.essay.lib.media.chooser.MediaSelectionManager;
import com.ss.android.essay.lib.publish.model.EssayDraft;
import com.ss.android.essay.lib.publish.model.GroupDraft;
import com.ss.android.essay.lib.publish.model.MediaItem;
import com.ss.android.essay.lib.publish.model.PublishDraft;
import com.ss.android.essay.lib.publish.upload.EssayUploader;
import com.ss.android.essay.lib.publish.upload.UploadTask;
import com.ss.android.essay.media.MediaMakerActivity;
import com.ss.android.sdk.activity.BaseActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.theme.NightModeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class UgcPublishEssayActivity extends BaseActivity implements MessageHandler.LoadMoreListener, EssayUploader.UploadListener {

    /**
     * Substrings checked by isVideoPath. A path counts as video when it contains any of them
     * anywhere, not only as its extension.
     */
    private static final String[] VIDEO_EXTENSIONS = new String[]{"mp4", "mpeg", "3gp", "avi"};
    AppData appConfig;
    EditText inputEditText;
    TextView secretSwitchView;
    PublishManager publishManager;
    EssayUploader uploader;
    ProgressDialog progressDialog;
    FfmpegProgressDialog ffmpegProgressDialog;
    FfmpegConfirmDialog ffmpegConfirmDialog;
    private ChannelItem channelItem;
    /*
     * 如果categoryId>0，那么category是一个固定的子分类，否则根据用户的操作变动，带入到下面的publishChannel里面
     */
    private int categoryId = -1;
    /**
     * initData assigns publishChannel the very object held in channelItem, so writes through
     * either name, as in loadDraft and onChannelPicked, change one shared ChannelItem.
     * updateBarTag, checkBarRule and the ChannelPublishStrategy limits all read that ChannelItem's
     * id and rule_id.
     */
    private ChannelItem publishChannel;
    private long activityId;
    private PublishDraft draft;
    String contentText = "";
    /**
     * Set once a channel comes from the channel picker or from a saved draft. From then on
     * updateBarTag stops auto-choosing the tag and leaves publishChannel's id and rule_id as they
     * are.
     */
    private boolean tagChosen;
    /**
     * True when mediaList holds a single video rather than images. It caps the grid at one item,
     * selects picker mode 7, shows the video badge on thumbnails, and decides which submit and
     * failure events are logged.
     */
    boolean isVideoMode = false;
    /**
     * Attachments in display order. The field is final and is only ever cleared and refilled, so
     * the draft builder and the picker helpers always see the current contents through the same
     * reference.
     */
    final List<MediaItem> mediaList = new ArrayList<MediaItem>();
    /**
     * Cover time passed to buildDraft on submit. It is read from the media maker or chooser
     * result, and reset to 0 whenever a video arrives through onVideoPicked.
     */
    int coverTime = 0;
    /**
     * Registered for the ffmpeg progress broadcast in onStart and unregistered in onStop, so
     * progress updates reach the dialog only while the screen is started.
     */
    private DownloadProgressReceiver downloadReceiver = new DownloadProgressReceiver();

    private GridView photoGrid;
    private PublishPhotoGridAdapter photoAdapter;
    private TextView tagView;
    private View changeHintView;
    private TextView activityNameView;
    private View takePictureView;
    private View takeVideoView;
    private TextView limitTextView;
    private ForegroundColorSpan limitSpan = null;
    private View editScrollView;
    private AlertDialogBuilder confirmDialog;
    private SessionManager userManager;
    private boolean sentBrotherSticker;
    private boolean sentCharacter;
    private View.OnTouchListener touchListener = new TouchListener(this);
    private MediaChooser.MediaChooserListener mediaChooserListener = new MediaChooserListenerImpl(this);

    /**
     * Output paths generated by startMediaMaker. videoPubPath is later handed to processMedia in
     * onCoverPicked, and coverPath becomes the thumbnail when handleMsg receives the processed
     * video.
     */
    private String videoPubPath;
    private String coverPath;

    /**
     * Delivers the results of the MediaChooser.processMedia calls made in onCoverPicked and
     * onImageEdited to handleMsg.
     */
    private MessageHandler messageHandler = new MessageHandler(this);


    /**
     * Runs from onCreate before initData, which writes to every view looked up here, so the order
     * of those two calls matters.
     */
    private void initViews() {
        initTitleBar();
        editScrollView = findViewById(R.id.edit_scroll_view);
        inputEditText = (EditText) findViewById(R.id.ugc_publish_essay_input_text);
        tagView = (TextView) findViewById(R.id.pub_bar_tag);
        changeHintView = findViewById(R.id.pub_bar_change_hint);
        limitTextView = (TextView) findViewById(R.id.ugc_publish_essay_limit_text);
        activityNameView = (TextView) findViewById(R.id.activity_name);
        secretSwitchView = (TextView) findViewById(R.id.secret_switch);
        takePictureView = findViewById(R.id.take_picture);
        takeVideoView = findViewById(R.id.take_video);
        photoGrid = (GridView) findViewById(R.id.publish_thumb_grid);

        // The same touch listener instance is shared by the scroll area and the thumbnail grid.
        editScrollView.setOnTouchListener(touchListener);
        photoGrid.setOnTouchListener(touchListener);

        takePictureView.setOnClickListener(new ClickListener(this));
        takeVideoView.setOnClickListener(new TakeVideoListener(this));
        tagView.setOnClickListener(new TagClickListener(this));

        // Caps typed and pasted text at PublishDraft.MAX_TEXT_LENGTH characters, the same bound
        // that loadDraft and setLimitText count against.
        inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PublishDraft.MAX_TEXT_LENGTH)});

        // A non-empty placeholder from app config replaces the layout hint. initData may override
        // it again with the channel's own place_holder.
        String ugcPlaceholder = appConfig.getUgcPlaceholder();
        if (!StringUtils.isEmpty(ugcPlaceholder)) {
            inputEditText.setHint(ugcPlaceholder);
        }


        limitTextView = (TextView) findViewById(R.id.ugc_publish_essay_limit_text);
        inputEditText.addTextChangedListener(new TextWatcherImpl(this));
        secretSwitchView.setOnClickListener(new SecretSwitchListener(this));

        // Raises the soft keyboard after a delay, 500 ms under the newer layout flag and 300 ms
        // otherwise, by posting the runnable to the edit text.
        if (appConfig.isUgcPublishEssayNew()) {
            inputEditText.postDelayed(new DelayedShowKeyboard(this), 500);
        } else {
            inputEditText.postDelayed(new DelayedShowKeyboardShort(this), 300);
        }
    }

    /**
     * Shows a guide image in a focusable popup that closes on outside touch, anchored just above
     * the anonymous switch. The activity window is dimmed while the popup is up.
     */
    final void showSecretGuide() {
        ImageView guideView = new ImageView(this);
        guideView.setImageResource(R.drawable.ic_publish_secret_guide);

        final PopupWindow popupWindow = new PopupWindow(guideView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));

        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Lowers the whole activity window to 60% alpha. The same attribute object and window are
        // handed to the dismiss listener.
        params.alpha = 0.6f;
        window.setAttributes(params);

        popupWindow.setOnDismissListener(new SecretGuideDismissListener(this, params, window));
        guideView.setOnClickListener(new SecretGuideClickListener(this, popupWindow));

        int locationXY[] = {0, 0};
        secretSwitchView.getLocationInWindow(locationXY);

        Resources resources = getResources();
        int height = resources.getDrawable(R.drawable.ic_publish_secret_guide).getIntrinsicHeight();
        int y = locationXY[1];
        int statusBarHeight = ToastUtils.getStatusBarHeight(this);
        int margin = resources.getDimensionPixelOffset(R.dimen.publish_secret_switch_margin_right);

        // With RIGHT|TOP gravity, x is an offset from the right edge, and y is the switch's top
        // minus the guide height plus the status bar height. For example, a switch at y 800, a 120
        // px guide and a 50 px status bar give y 730, so the image sits directly above the switch.
        popupWindow.showAtLocation(inputEditText, Gravity.RIGHT | Gravity.TOP, margin, y - height + statusBarHeight);
    }

    /**
     * Shows the commit label on the title bar's right text and attaches the commit click handler
     * to it.
     */
    private void initTitleBar() {
        titleView.setText(R.string.ugc_title_publish_essay);
        rightText.setText(R.string.label_commit);
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(new CommitClickListener(this));
    }

    /**
     * Built on first use and then reused, so the listener and message are attached only once.
     */
    final void showFfmpegConfirm() {
        if (ffmpegConfirmDialog == null) {
            ffmpegConfirmDialog = new FfmpegConfirmDialog(this);
            ffmpegConfirmDialog.setMessage(getString(R.string.confirm_download_ffmpeg));
            ffmpegConfirmDialog.setConfirmListener(new FfmpegConfirmListener(this));
        }
        ffmpegConfirmDialog.show();
    }

    /**
     * Also built lazily and reused. DownloadProgressReceiver updates this same instance while the
     * download runs.
     */
    final void showFfmpegDownloading() {
        if (ffmpegProgressDialog == null) {
            ffmpegProgressDialog = new FfmpegProgressDialog(this);
            ffmpegProgressDialog.setMessage(getString(R.string.ffmpeg_downloading_tips));
            ffmpegProgressDialog.setDownloadListener(new FfmpegDownloadListener(this));
        }
        ffmpegProgressDialog.show();
    }

    /**
     * Restores a saved draft, if any, into the text box, the character counter, mediaList and the
     * video flag. It runs inside initData before photoAdapter exists, so the restored media first
     * appear when initData calls refreshMedia.
     */
    private void loadDraft() {
        draft = publishManager.loadDraft();
        if (draft != null) {
            contentText = draft.getText();
            inputEditText.setText(contentText);
            // The counter shows the characters left, for example 300 minus a 20-character draft
            // gives 280.
            setLimitText(PublishDraft.MAX_TEXT_LENGTH - contentText.length());
            int textSelectionPosition = inputEditText.getText().length();
            // The cursor goes to the end of the text, except that a draft filling the whole limit
            // puts it at MAX_TEXT_LENGTH - 1.
            inputEditText.setSelection(textSelectionPosition >= PublishDraft.MAX_TEXT_LENGTH ? PublishDraft.MAX_TEXT_LENGTH - 1 : textSelectionPosition);
            // An EssayDraft carries at most one media item and always switches the screen into
            // video mode, even when that item is null.
            if (draft instanceof EssayDraft) {
                mediaList.clear();
                MediaItem item = ((EssayDraft) draft).getMedia();
                if (item != null) {
                    mediaList.add(item);
                }
                isVideoMode = true;
            }
            // A GroupDraft carries a list of images and switches the screen into image mode.
            if (draft instanceof GroupDraft) {
                mediaList.clear();
                mediaList.addAll(((GroupDraft) draft).getMediaList());
                isVideoMode = false;
            }
            // The draft's channel is applied only when categoryId is negative. A fixed category,
            // or a category of exactly 0, keeps its channel. A non-empty draft channel name also
            // marks the tag as chosen.
            if (categoryId < 0) {
                int channelId = draft.getChannelId();
                String channelName = draft.getChannelName();
                if (channelItem != null && channelId > 0) {
                    channelItem.id = channelId;
                }
                if (publishChannel != null && channelId > 0) {
                    publishChannel.id = channelId;
                }
                if (!TextUtils.isEmpty(channelName)) {
                    publishChannel.name = channelName;
                    tagChosen = true;
                    tagView.setText(channelName);
                }
            }
        }
    }

    /**
     * Auto-selects the channel tag from the current content unless the category is fixed or a tag
     * was already chosen. Empty content resets to the generic tag with id -1 and rule 15. Text
     * alone picks id 1 and rule 1. Images of media type 3 pick id 10 and rule 4, other images pick
     * id 2 and rule 6, and video picks id 65 and rule 8. Each branch also sets the text shown in
     * tagView.
     */
    final void updateBarTag() {
        if (categoryId > 0) {
            changeHintView.setVisibility(View.GONE);
            return;
        }

        // Once a tag is chosen, by the picker or a draft, content changes no longer overwrite it.
        if (tagChosen) {
            // do nothing.
        } else if (ListUtils.isEmpty(mediaList)) {
            if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                tagView.setText(getString(R.string.ugc_publish_bar_tag_text));
                publishChannel.id = -1;
                publishChannel.rule_id = 15;
                changeHintView.setVisibility(View.GONE);
            } else {
                tagView.setText(getString(R.string.ugc_bar_neihan_essay));
                publishChannel.id = 1;
                publishChannel.rule_id = 1;
                changeHintView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!isVideoMode) {
                if (PublishRules.getMediaType(mediaList) == 3) {
                    tagView.setText(getString(R.string.ugc_bar_baoxiao_gif));
                    publishChannel.id = 10;
                    publishChannel.rule_id = 4;
                    changeHintView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setText(getString(R.string.ugc_bar_gaoxiao_pic));
                    publishChannel.id = 2;
                    publishChannel.rule_id = 6;
                    changeHintView.setVisibility(View.VISIBLE);
                }
            } else {
                tagView.setText(getString(R.string.ugc_bar_gaoxiao_video));
                publishChannel.id = 65;
                publishChannel.rule_id = 8;
                changeHintView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pushes the thumbnail paths to the grid adapter, sets its capacity, re-derives the tag and
     * highlights the active picker button. Call it after every change to mediaList or isVideoMode.
     */
    final void refreshMedia() {
        List<String> paths = new ArrayList<String>();
        if (!ListUtils.isEmpty(mediaList)) {
            for (MediaItem item : mediaList) {
                // Items without a thumbnail path are left out of the grid, so the grid can show
                // fewer cells than mediaList holds.
                if (!StringUtils.isEmpty(item.thumbPath)) {
                    paths.add(item.thumbPath);
                }
            }
        }
        photoAdapter.setItems(paths);

        int maxCount = ChannelPublishStrategy.getMaxMediaCount(publishChannel);
        // Video mode always allows a single cell, whatever limit the channel strategy reports.
        if (isVideoMode) {
            maxCount = 1;
        }
        photoAdapter.setMaxCount(maxCount);
        photoAdapter.notifyDataSetChanged();
        updateBarTag();

        takeVideoView.setSelected(isVideoMode);
        takePictureView.setSelected(isVideoMode ? false : true);
    }

    /**
     * Publishes the current content after the checks below. Without network it only shows a toast.
     * Without login it opens login for request 2099, and a successful login re-enters submit
     * through onActivityResult.
     */
    final void submit() {
        if (!NetworkUtils.isNetworkAvailable(UgcPublishEssayActivity.this)) {
            ToastUtils.showToast(UgcPublishEssayActivity.this, R.string.network_unavailable);
            return;
        } else if (!SessionManager.getInstance().isLogin()) {
            // show a toast
            ToastUtils.showCustomToast(UgcPublishEssayActivity.this, R.string.ugc_toast_setting_need_login, Gravity.CENTER);
            startActivityForResult(new Intent(UgcPublishEssayActivity.this, LoginActivity.class), 2099);
            return;
        }

        // A channel whose rules reject the current content stops here after checkBarRule has shown
        // its toast.
        if (checkBarRule()) {
            boolean isAnonymous = secretSwitchView.isSelected();
            String text = inputEditText.getText().toString();
            // The draft is rebuilt from the live text, mediaList, video flag and coverTime, so
            // earlier edits never leak into the upload.
            draft = publishManager.buildDraft(text, mediaList, isVideoMode, coverTime);
            int anonymousStat = isAnonymous ? 1 : 0;
            publishManager.setAnonymous(anonymousStat);

            Pair<Boolean, String> validatePair = draft.validate(UgcPublishEssayActivity.this);
            // A null result from validate ends submit silently, with no toast and no upload.
            if (validatePair != null) {
                if (!validatePair.first) {
                    ToastUtils.showToast(this, validatePair.second);
                    return;
                } else {
                    String param = 1 == anonymousStat ? "submit_anonymous" : "submit";
                    AppLog2.onEvent(this, "publish", param);
                    if (!ListUtils.isEmpty(mediaList)) {
                        if (isVideoMode) {
                            AppLog2.onEvent(this, "publish", "submit_video");
                        } else {
                            AppLog2.onEvent(this, "publish", "submit_pic");
                        }
                    } else {
                        AppLog2.onEvent(this, "publish", "submit_word");
                    }
                    reportPublish();
                    // The progress dialog is shown only when upload reports it has started. The
                    // outcome later arrives in onSubmitResult or onSubmitSuccess.
                    if (uploader.upload(UgcPublishEssayActivity.this)) {
                        showProgress();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when publishChannel's rule_id contains every bit from getRuleFlags. On
     * failure it shows the channel's rule description prefixed with a "this bar" string, or a
     * generic error when there is no description.
     */
    private boolean checkBarRule() {
        if (publishChannel == null) {
            return false;
        }
        int rules = getRuleFlags();
        // Example: a video gives flags 8, and a channel with rule_id 6 yields 6 & 8 = 0, which is
        // not 8, so it fails. The default rule_id 15 contains bits 1, 2, 4 and 8 and passes any
        // single kind of content.
        if ((publishChannel.rule_id & rules) != rules) {
            String error = PublishRules.getRuleDescription(UgcPublishEssayActivity.this, publishChannel);
            if (TextUtils.isEmpty(error)) {
                error = getString(R.string.ugc_bar_content_error);
            } else {
                error = getString(R.string.ugc_this_bar) + error;
            }
            ToastUtils.showToast(this, error);
            return false;
        }
        return true;
    }


    /**
     * Encodes the current content as bits. Text alone gives 1, media type 2 gives 2, type 3 gives
     * 4, type 4 gives 6 (2|4), and video gives 8. Empty text with no media gives 0, which every
     * channel accepts in checkBarRule. Text is not counted once media exist.
     */
    private int getRuleFlags() {
        int rules = 0;
        String text = inputEditText.getText().toString();
        if (ListUtils.isEmpty(mediaList)) {
            if (!TextUtils.isEmpty(text)) {
                rules |= 1;
            }
        } else if (!isVideoMode) {
            int type = PublishRules.getMediaType(mediaList);
            if (type == 3) {
                rules |= 4;
            } else if (type == 2) {
                rules |= 2;
            } else if (type == 4) {
                rules |= 6;
            }
        } else {
            rules |= 8;
        }
        return rules;
    }

    /**
     * Classifies the content for the reference logging parameter. For example, text plus three
     * images gives "pics_txt", and a video without text gives "video". Empty text with no media
     * matches no branch and yields an empty string.
     */
    private String getReferenceType() {
        boolean containText = !StringUtils.isEmpty(inputEditText.getText().toString());
        boolean containSinglePic = !isVideoMode && mediaList.size() == 1;
        boolean containMultiPics = !isVideoMode && mediaList.size() > 1;
        boolean containVideo = isVideoMode && !ListUtils.isEmpty(mediaList);
        if (containText && !containSinglePic && !containMultiPics && !containVideo) {
            return "txt";
        } else if (containText && containSinglePic) {
            return "pic_txt";
        } else if (!containText && containSinglePic) {
            return "pic";
        } else if (containText && containMultiPics) {
            return "pics_txt";
        } else if (!containText && containMultiPics) {
            return "pics";
        } else if (!containText && containVideo) {
            return "video";
        } else if (containText && containVideo) {
            return "post_video_txt";
        }
        return "";
    }

    /**
     * Sends the content kind from getReferenceType with the publish event, just before the upload
     * starts.
     */
    private void reportPublish() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reference", getReferenceType());
        AppLog2.onEventWithParams(this, "ac_publish_post", params, 0);
    }

    /**
     * Dismisses the dialog only when it exists and is showing, so calling this repeatedly does no
     * harm.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Built once and reused. Because setCancelable is false, back cannot close it, and the only
     * exit is the negative button.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = NightModeHelper.createProgressDialog(this, appData.isNightMode());
            progressDialog.setTitle(R.string.tip);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.ugc_toast_publish_commiting));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_cancel), new CancelCommitListener(this));
        }
        progressDialog.show();
    }

    /**
     * Built once and shown again on later back presses. The negative button leads to discarding
     * and the positive button to saving.
     */
    private void showExitConfirm() {
        if (confirmDialog == null) {
            AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
            builder.setTitle(R.string.tip).setMessage(R.string.ugc_toast_exit_save).
                    setNegativeButton(R.string.ugc_button_not_save, new DiscardDraftListener(this)).
                    setPositiveButton(R.string.ugc_button_save, new SaveDraftListener(this));
            confirmDialog = builder.create();
        }
        confirmDialog.show();
    }

    /**
     * Starts the image picker after clearing the shared selection. When a video is already
     * attached, it asks first and leaves the mode change to the dialog's confirm listener.
     */
    final void pickImage() {
        AppLog2.onEventWithParams(this, "ac_publish_pic", null, 0);

        // The warning appears only when switching away from a non-empty video selection. An empty
        // list switches mode at once.
        boolean needWarning = isVideoMode && !ListUtils.isEmpty(mediaList);
        if (!needWarning) {
            isVideoMode = false;
            MediaSelectionManager.getInstance().clear();
            launchPicker();
        } else {
            AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
            builder.setMessage(R.string.publish_switch_to_image);
            builder.setPositiveButton(getString(R.string.label_ok), new SwitchToImageListener(this));
            builder.setNegativeButton(getString(R.string.label_cancel), null);
            builder.show();
        }
    }

    /**
     * Starts the video picker, but first requires the ffmpeg library. A download already in
     * progress shows its progress dialog, otherwise the user is asked to download.
     * DownloadProgressReceiver calls this method again when the download reaches 100.
     */
    final void pickVideo() {
        AppLog2.onEventWithParams(this, "ac_publish_video", null, 0);
        FFmpegManager manager = FFmpegManager.getInstance(UgcPublishEssayActivity.this);
        if (manager.needToDownloadFFmpeg()) {
            if (manager.isDownloading()) {
                showFfmpegDownloading();
            } else {
                showFfmpegConfirm();
            }
        } else {
            // Mirrors pickImage: existing images prompt before switching to video, and an empty
            // list switches immediately.
            boolean needWarning = !isVideoMode && !ListUtils.isEmpty(mediaList);
            if (!needWarning) {
                isVideoMode = true;
                MediaSelectionManager.getInstance().clear();

                launchPicker();
            } else {
                AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
                builder.setMessage(R.string.publish_switch_to_video);
                builder.setPositiveButton(getString(R.string.label_ok), new SwitchToVideoListener(this));
                builder.setNegativeButton(getString(R.string.label_cancel), null);
                builder.show();
            }
        }
    }

    /**
     * A fixed category keeps the tag locked. Otherwise the channel list opens with the current
     * rule flags, and its result returns under request 2105 to onChannelPicked.
     */
    final void chooseChannel() {
        if (categoryId > 0) {
            // can't change
        } else {
            UgcPublishChannelsActivity.startForResult(this, getRuleFlags(), 2105);
        }
    }

    /**
     * Returns 1 only for image mode when the channel allows more than one media item, and 0
     * otherwise.
     */
    private int getMediaPickFlag() {
        if (isVideoMode) {
            return 0;
        }
        int maxCount = ChannelPublishStrategy.getMaxMediaCount(publishChannel);
        return maxCount > 1 ? 1 : 0;
    }

    /**
     * Video mode always uses picker mode 7. Image mode asks ChannelPublishStrategy for the
     * channel's media type.
     */
    private int getPickerMode() {
        if (isVideoMode) {
            return 7;
        }

        return ChannelPublishStrategy.getMediaType(publishChannel, true);
    }

    /**
     * Opens MediaChooser for request 2101 with the mode, pick flag and channel limit, and logs a
     * video-pick entry for modes 6 and 7.
     */
    final void launchPicker() {
        int mode = getPickerMode();
        int maxCount = ChannelPublishStrategy.getMaxMediaCount(publishChannel);

        if (6 == mode || 7 == mode) {
            AppLog2.onEvent(this, "Pick_video", "enter");
        }

        // In image mode the paths already attached are passed to the chooser. In video mode null
        // is passed instead.
        String[] mediaPaths = null;
        if (!isVideoMode) {
            int count = mediaList.size();
            mediaPaths = new String[count];
            for (int i = 0; i < count; i ++) {
                mediaPaths[i] = mediaList.get(i).path;
            }
        }

        MediaChooser.startChooser(UgcPublishEssayActivity.this, null, 2101, mode, getMediaPickFlag(), maxCount, mediaPaths);
    }

    /**
     * Replaces mediaList with whatever the shared MediaSelectionManager holds as selected, then
     * redraws.
     */
    private void syncMediaFromChooser() {
        List<MediaFile2> files = MediaSelectionManager.getInstance().getSelectedFiles();
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaFile2 file : files) {
            items.add(new MediaItem(file.getPath(), file.getThumbPath()));
        }

        mediaList.clear();
        if (!ListUtils.isEmpty(items)) {
            mediaList.addAll(items);
        }
        refreshMedia();
    }

    /**
     * Formats the remaining-count label and colors the characters from index 4 onward, as many as
     * the number has digits. For example, 120 colors indexes 4 through 6.
     */
    void setLimitText(int left) {
        SpannableString hintSpan = new SpannableString(String.format(getString(R.string.publish_limit_label), left));
        hintSpan.setSpan(limitSpan, 4, 4 + String.valueOf(left).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        limitTextView.setText(hintSpan);
    }

    /**
     * Shown when an upload reports an existing group id. One button goes to that group, the other
     * offers to publish again. Outside touches do not close it.
     */
    private void showDuplicateGroupDialog(final long groupId, String message) {
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.publish_duplicate_group_go, new DuplicateGroupGoListener(this, groupId));
        builder.setPositiveButton(R.string.publish_duplicate_group_publish_again, new DuplicateGroupPublishListener(this));
        AlertDialogBuilder dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Logs the publish entry with its reference, then opens the screen with both the reference and
     * a category id. initData reads both, and a positive id locks the channel.
     */
    public static void startWithCategory(Context context, int categoryId, String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reference", category);
        AppLog2.onEventWithParams(context, "ac_publish", params, 0);

        Intent intent = new Intent(context, UgcPublishEssayActivity.class);
        intent.putExtra("bundle_reference", category);
        intent.putExtra("category_id", categoryId);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for an activity. initData looks the id up in ActivityCache and, when the
     * activity is found, takes its category id.
     */
    public static void startWithActivity(Context context, long id, String topic) {
        Intent intent = new Intent(context, UgcPublishEssayActivity.class);
        intent.putExtra("topic_string", topic);
        intent.putExtra("activity_id", id);
        context.startActivity(intent);
    }

    /**
     * Like startWithCategory but without a category id, so initData falls back to -1 and the
     * channel stays selectable.
     */
    public static void startWithReference(Context context, String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reference", category);
        AppLog2.onEventWithParams(context, "ac_publish", params, 0);

        Intent intent = new Intent(context, UgcPublishEssayActivity.class);
        intent.putExtra("bundle_reference", category);
        context.startActivity(intent);
    }

    /**
     * Sends the chosen video to MediaMakerActivity with open type 3 and generated output paths
     * under MEDIA_DIR, named after the current time. The result comes back as request 2104 to
     * onCoverPicked.
     */
    private void startMediaMaker(Intent intent) {
        String videoPath = intent.getStringExtra("media_path");
        videoPubPath = MediaChooser.MEDIA_DIR + File.separator + System.currentTimeMillis() + ".mp4";
        coverPath = MediaChooser.MEDIA_DIR + File.separator + System.currentTimeMillis() + ".jpg";

        Intent mediaMakerIntent = new Intent(UgcPublishEssayActivity.this, MediaMakerActivity.class);
        mediaMakerIntent.putExtra("open_type", 3);
        mediaMakerIntent.putExtra("video_file_path", videoPath);
        mediaMakerIntent.putExtra("video_pub_path", videoPubPath);
        mediaMakerIntent.putExtra("video_cover_path", coverPath);
        startActivityForResult(mediaMakerIntent, 2104);
    }

    /**
     * Opens the media maker with no result expected, so nothing here updates mediaList afterwards.
     */
    void openMediaMaker(String filePath, Uri uri, int type) {
        Intent mediaMakerIntent = new Intent(UgcPublishEssayActivity.this, MediaMakerActivity.class);
        mediaMakerIntent.putExtra("open_type", type);
        mediaMakerIntent.putExtra("video_file_path", filePath);
        mediaMakerIntent.setData(uri);
        startActivity(mediaMakerIntent);
    }

    /**
     * Makes mediaList hold exactly one item, with the given thumbnail, and redraws. Used for every
     * video attachment.
     */
    private void setSingleMedia(String videoPath, String coverPath) {
        MediaItem item = new MediaItem(videoPath, coverPath);
        mediaList.clear();
        mediaList.add(item);
        refreshMedia();
    }

    final void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Drops the item at the given grid position and removes its path from the shared selection, so
     * the next picker launch no longer shows it. A position at or past the end does nothing.
     */
    void removeMedia(int position) {
        if (position >= mediaList.size()) {
            return;
        }
        List<MediaItem> temp = new ArrayList<MediaItem>();
        for (int i = 0; i < mediaList.size(); i ++) {
            MediaItem item = mediaList.get(i);
            String path = item.path;
            if (i != position) {
                temp.add(item);
            } else {
                MediaSelectionManager.getInstance().removeFile(path);
            }
        }
        mediaList.clear();
        mediaList.addAll(temp);
        refreshMedia();
    }

    /**
     * Records the cover time chosen in the media maker, then hands the maker's output video to
     * processMedia. The processed file arrives in handleMsg as type 1.
     */
    private void onCoverPicked(Intent intent) {
        if (intent != null) {
            coverTime = intent.getIntExtra("video_cover_time", 0);
        }
        MediaChooser.processMedia(UgcPublishEssayActivity.this, null, videoPubPath, messageHandler, 1, 1, false);
    }

    /**
     * Returns false for null or empty input. For example, "/sdcard/clip.mp4" is true, and so is
     * any path containing "avi" inside a folder name.
     */
    public static boolean isVideoPath(String path) {
        if (!StringUtils.isEmpty(path)) {
            int count = VIDEO_EXTENSIONS.length;
            for (int i = 0; i < count; i ++) {
                if (path.contains(VIDEO_EXTENSIONS[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the picked channel into the shared ChannelItem and shows its name. Setting tagChosen
     * stops updateBarTag from replacing it later.
     */
    private void onChannelPicked(Intent intent) {
        if (intent != null) {
            Object extra = intent.getSerializableExtra("channel");
            if (extra instanceof ChannelItem) {
                ChannelItem item = (ChannelItem) extra;
                if (channelItem != null) {
                    channelItem.updateFields(item);
                }
                if (publishChannel != null) {
                    publishChannel.updateFields(item);
                }
                tagView.setText(item.name);
                changeHintView.setVisibility(View.VISIBLE);
                tagChosen = true;
            }
        }
    }

    /**
     * Checks the image before opening the editor for request 2103. The edited copy is written
     * beside the original with an "essay_edit_" name prefix, which handleMsg later uses to spot
     * edited files.
     */
    void openImageEditor(String path) {
        if (StringUtils.isEmpty(path)) {
            ToastUtils.showToast(this, R.string.photo_error_no_photo);
            return;
        }

        File file = new File(path);
        // File.length returns 0 for a missing file, so a missing path passes the size check and is
        // caught by the existence check that follows.
        long fileSize = file.length();
        if (fileSize > PublishDraft.MAX_IMAGE_SIZE) {
            ToastUtils.showCustomToast(this, R.string.photo_too_big);
            return;
        }

        if (!file.exists()) {
            ToastUtils.showToast(this, R.string.photo_error_no_photo);
            return;
        }

        FileUtils.checkFile(path);
        UgcEditImageActivity.startForResult(this, path, file.getParent(), "essay_edit_" + System.currentTimeMillis()
                + "." + FileUtils.getExtension(path), FileUtils.getFileType(file), 2103);
    }

    /**
     * Uses the picked path as both the video and its thumbnail, and clears any earlier cover time.
     */
    private void onVideoPicked(Intent intent) {
        if (intent != null) {
            coverTime = 0;
            String path = intent.getStringExtra("media_path");
            setSingleMedia(path, path);
        }
    }

    /**
     * Logs the outcome type, such as "success" or "post_fail", together with the current content
     * kind.
     */
    private void reportPostResult(String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reference", getReferenceType());
        params.put("type", type);
        AppLog2.onEventWithParams(this, "ac_post_result", params, 0);
    }

    /**
     * Takes the editor's edited and final paths and passes them to processMedia. The result
     * reaches handleMsg as type 0.
     */
    private void onImageEdited(Intent intent) {
        if (intent == null) {
            return;
        }

        String editedImage = intent.getStringExtra("intent_result_edit_path");
        String finalImage = intent.getStringExtra("intent_result_final_path");
        MediaChooser.processMedia(UgcPublishEssayActivity.this, editedImage, finalImage, messageHandler, 1, 0, false);
    }

    /**
     * The retry button re-runs the publish through RetryListener. Cancel simply closes the dialog.
     */
    private void showRetryDialog(String message) {
        AlertDialogBuilder.Builder builder = NightModeHelper.getThemedDialogBuilder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.label_retry), new RetryListener(this));
        builder.setNegativeButton(getString(R.string.label_cancel), null);
        AlertDialogBuilder dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Only video mode reads the source extra. Image mode always rebuilds mediaList from the shared
     * selection, whatever the intent holds.
     */
    private void onMediaChosen(Intent intent) {
        if (isVideoMode) {
            int videoSource = intent != null ? intent.getIntExtra("media_source", 1) : 1;
            // A missing extra counts as source 1, which routes through the media maker when an
            // intent is present. Source 0 uses the first selected file directly, with the cover path
            // and time taken from the intent.
            if (1 == videoSource && intent != null) {
                startMediaMaker(intent);
            } else if (0 == videoSource) {
                List<MediaFile2> files = MediaSelectionManager.getInstance().getSelectedFiles();
                if (files.size() > 0) {
                    if (intent != null) {
                        coverPath = intent.getStringExtra("video_cover_path");
                        coverTime = intent.getIntExtra("video_cover_time", 0);
                    }

                    // coverPath is kept from the previous pick when no intent is supplied.
                    setSingleMedia(files.get(0).getPath(), coverPath);
                }
            }
        } else {
            // 其他媒体
            syncMediaFromChooser();
        }
    }

    /**
     * Resolves the category, channel and draft state after initViews has looked up the views. The
     * order matters: the channel must exist before publishManager and the uploader are built, and
     * the draft must load before the preset text check and refreshMedia.
     */
    private void initData() {
        userManager = SessionManager.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave both ids at -1, which means no fixed category and no activity.
            categoryId = intent.getIntExtra("category_id", -1);
            activityId = intent.getLongExtra("activity_id", -1);

            String reference = intent.getStringExtra("bundle_reference");
            Map<String, String> params = new HashMap<String, String>();
            params.put("reference", reference);
            AppLog2.onEventWithParams(this, "pv_publish", params, 0);
        }

        // An activity found in the cache replaces the category id with its own. An id that is not
        // cached leaves the category from the intent.
        if (-1 != activityId) {
            ActivityInfo activityInfo = ActivityCache.getInstance(UgcPublishEssayActivity.this).getActivity(activityId);
            if (null != activityInfo) {
                activityNameView.setText(activityInfo.title);
                activityNameView.setVisibility(View.VISIBLE);
                categoryId = activityInfo.categoryId;
            }
        }

        // A known channel decides which picker buttons become visible. A positive category id
        // shows the channel name and disables tag selection.
        ChannelItem channelItem = ChannelRepository.getInstance(UgcPublishEssayActivity.this).getChannel(categoryId);
        if (channelItem != null) {
            boolean canPic = channelItem.allowImagePic();
            boolean canGif = channelItem.allowImageGif();
            boolean canVideo = channelItem.allowVideo();

            if (canPic || canGif) {
                takePictureView.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.VISIBLE);
            }

            if (canVideo) {
                takeVideoView.setVisibility(View.VISIBLE);
                photoGrid.setVisibility(View.VISIBLE);
            }

            if (categoryId <= 0) {
                tagView.setText(getString(R.string.ugc_publish_bar_tag_text));
                tagView.setEnabled(true);
            } else {
                tagView.setText(channelItem.name);
                tagView.setEnabled(false);
            }
            this.channelItem = channelItem;
        } else {
            // An unknown category gets a placeholder channel with rule_id 15, which accepts text,
            // images or video, and shows both picker buttons.
            this.channelItem = new ChannelItem(categoryId);
            this.channelItem.rule_id = 15;

            tagView.setText(getString(R.string.ugc_publish_bar_tag_text));
            tagView.setEnabled(true);

            takePictureView.setVisibility(View.VISIBLE);
            takeVideoView.setVisibility(View.VISIBLE);
            photoGrid.setVisibility(View.VISIBLE);
        }

        // Below API level 14 the video button is hidden and a toast explains that video posting is
        // unsupported.
        if (!(Build.VERSION.SDK_INT >= 14)) {
            ToastUtils.showToast(this, R.string.not_support_post_video);
            takeVideoView.setVisibility(View.INVISIBLE);
        }

        // From here on publishChannel and channelItem name the same object, and publishManager is
        // bound to it.
        publishChannel = this.channelItem;
        publishManager = PublishManager.getInstance(publishChannel);
        publishManager.setCategoryId(categoryId);
        if (activityId > 0) {
            publishManager.setActivityId(activityId);
        }

        // The anonymous switch starts selected only for channel id 6. submit reads the switch's
        // selected state as the anonymous flag.
        boolean forceAnonymous = 6 == publishChannel.id;
        secretSwitchView.setSelected(forceAnonymous);
        uploader = EssayUploader.create(publishManager);

        loadDraft();

        // Preset text is used only when no draft text was restored.
        if (StringUtils.isEmpty(contentText)) {
            String presetText = appConfig.getUgcPresetText();
            if (!StringUtils.isEmpty(presetText)) {
                inputEditText.setText(presetText);
                moveCursorToEnd();
            }
        }

        // The adapter is created only here, after loadDraft, so the first refreshMedia shows any
        // restored media.
        photoAdapter = new PublishPhotoGridAdapter(this);
        photoGrid.setAdapter(photoAdapter);
        // The limit-counter highlight color comes from the current theme attribute, which keeps it
        // in step with night mode.
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.ssCommentInputLimitText, value, true);
        limitSpan = new ForegroundColorSpan(value.data);
        refreshMedia();

        // A visible channel with a non-empty placeholder overrides the hint set in initViews.
        if (channelItem != null && channelItem.isVisible && !StringUtils.isEmpty(channelItem.place_holder)) {
            inputEditText.setHint(channelItem.place_holder);
        }

        // 设置媒体数据最短时长与最大时长
        MediaChooser.getInstance().setDurationRange(4000, 600000);
        // Connects the chooser to this screen's listener. onDestroy clears it again.
        MediaChooser.getInstance().setListener(mediaChooserListener);
        AppLog2.onEvent(this, "publish", "enter");
    }

    /**
     * Does nothing on empty text, and clamps the cursor to MAX_TEXT_LENGTH - 1 when the text fills
     * the limit.
     */
    private void moveCursorToEnd() {
        int length = inputEditText.getText().length();
        if (length > 0) {
            inputEditText.setSelection(length >= PublishDraft.MAX_TEXT_LENGTH ? PublishDraft.MAX_TEXT_LENGTH - 1 : length);
        }
    }

    // UI响应部分
    @Override
    public void onSubmitResult(String message, Message msg) {
        // All UI work is skipped when isViewValid() is false.
        if (!isViewValid()) {
            return;
        }
        // The progress dialog closes first, whatever the result.
        dismissProgress();
        boolean isFail = true;
        // An UploadResult carrying a positive group id counts as a duplicate rather than a
        // failure, and opens the duplicate dialog instead of the retry dialog.
        if (msg.obj instanceof UploadTask.UploadResult) {
            UploadTask.UploadResult uploadResult = (UploadTask.UploadResult) msg.obj;
            if (uploadResult.groupId > 0) {
                showDuplicateGroupDialog(uploadResult.groupId, message);
                isFail = false;
            } else {
                showRetryDialog(message);
                reportPostResult("post_fail");
            }
        } else {
            showRetryDialog(message);
            if (isVideoMode) {
                reportPostResult("video_fail");
            } else {
                reportPostResult("pic_fail");
            }
        }

        // Failure events go out once per result, split by the kind of content that was being sent.
        if (isFail) {
            AppLog2.onEvent(this, "publish", "submit_failed");
            if (!ListUtils.isEmpty(mediaList)) {
                if (isVideoMode) {
                    AppLog2.onEvent(this, "publish", "submit_video_failed");
                } else {
                    AppLog2.onEvent(this, "publish", "submit_pic_failed");
                }
            } else {
                AppLog2.onEvent(this, "publish", "submit_word_failed");
            }
        }
    }

    /**
     * Handles message 1 from processMedia. Type 0 carries an edited image and type 1 carries a
     * processed video. A null or foreign object only shows an error toast.
     */
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 1:
                // The selection manager is told processing has ended before the result is
                // inspected, so this happens even when the result is an error.
                MediaSelectionManager.getInstance().finishProcessing();
                if (msg.obj instanceof MediaFile2) {
                    MediaFile2 file = (MediaFile2) (msg.obj);
                    int mode = file.getType();
                    if (mode == 0) {
                        MediaSelectionManager.getInstance().setFileState(0, 1, file);
                        String newPath = file.getPath();
                        String oldPath = file.getOriginalPath();
                        // Only files whose new path contains "essay_edit_", the name given in
                        // openImageEditor, are merged back into mediaList.
                        if (!StringUtils.isEmpty(newPath) && newPath.contains("essay_edit_")) {
                            int count1 = mediaList.size();
                            String[] paths = new String[count1];
                            for (int i = 0; i < count1; i++) {
                                paths[i] = mediaList.get(i).path;
                            }
                            // The selection is first reset to the paths currently in mediaList, so
                            // positions in the selection line up with the grid.
                            MediaSelectionManager.getInstance().setSelectedPaths(Arrays.asList(paths));

                            List<MediaFile2> files = MediaSelectionManager.getInstance().getSelectedFiles();
                            if (!TextUtils.isEmpty(oldPath)) {
                                int count = files.size();
                                for (int i = 0; i < count; i++) {
                                    if (oldPath.equals(files.get(i).getPath())) {
                                        // Every selected entry whose path equals the pre-edit path
                                        // is swapped for the edited file, which keeps that image's
                                        // position in the list.
                                        MediaSelectionManager.getInstance().replaceFile(i, file);
                                    }
                                }
                            }

                            // mediaList is rebuilt from the updated selection, which gives the
                            // edited image its new path and thumbnail.
                            mediaList.clear();
                            for (MediaFile2 newFile : MediaSelectionManager.getInstance().getSelectedFiles()) {
                                mediaList.add(new MediaItem(newFile.getPath(), newFile.getThumbPath()));
                            }
                            refreshMedia();
                        }
                    } else if (mode == 1) {
                        // A processed video replaces the whole attachment, with the cover path
                        // stored by startMediaMaker or onMediaChosen.
                        MediaSelectionManager.getInstance().setFileState(0, 4, file);
                        setSingleMedia(file.getPath(), coverPath);
                    }
                } else {
                    ToastUtils.showToast(this, R.string.publish_edit_media_error);
                }
                break;
        }
    }

    @Override
    public int getHeaderStyle() {
        return -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ugc_publish_essay_activity;
    }

    /**
     * Logs a publish page view for every returning result, then routes successful results by
     * request code. Canceled results only log or clean up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reference", "other");
        AppLog2.onEventWithParams(this, "pv_publish", params, 0);
        switch (resultCode) {
            case RESULT_OK: {
                switch (requestCode) {
                    case 2099:
                        submit();
                        break;
                    case 2101: {
                        // A missing intent or upload-type extra counts as 0 and goes to
                        // onMediaChosen. Type 1 goes to onVideoPicked.
                        int uploadType = data != null ? data.getIntExtra("media_upload_type", 0) : 0;
                        if (uploadType == 1) {
                            onVideoPicked(data);
                        } else {
                            onMediaChosen(data);
                        }
                        break;
                    }
                    case 2105:
                        onChannelPicked(data);
                        break;
                    case 2104:
                        onCoverPicked(data);
                        break;
                    case 2103:
                        onImageEdited(data);
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
            }
            // Backing out of the video picker is logged. Canceling the media maker clears the
            // shared selection, and mediaList is left as it was.
            default: {
                if (2101 == requestCode && isVideoMode) {
                    AppLog2.onEvent(this, "Pick_video", "back_out");
                }

                if (2104 == requestCode) {
                    MediaSelectionManager.getInstance().clear();
                }
            }
        }
    }

    /**
     * With no text and no media, the draft is cleared and the screen closes at once. Otherwise
     * back toggles the save-or-discard dialog, and a second back press while it shows just
     * dismisses it.
     */
    @Override
    public void onBackPressed() {
        AppLog2.onEvent(this, "publish", "back");
        String text = inputEditText == null ? "" : inputEditText.getText().toString();
        if (StringUtils.isEmpty(text) && mediaList.isEmpty()) {
            publishManager.clearDraft();
            finish();
        } else if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        } else {
            showExitConfirm();
        }
    }

    /**
     * appConfig must be set before initViews, which reads the placeholder and layout flags from
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = AppData.getInstance();

        initViews();
        initData();
    }

    /**
     * Clears the process-wide selection and chooser listener so nothing outlives this screen, and
     * detaches from the uploader.
     */
    @Override
    protected void onDestroy() {
        MediaSelectionManager.getInstance().clear();
        uploader.removeListener(this);
        MediaChooser.getInstance().setListener(null);
        super.onDestroy();
    }

    /**
     * The uploader listener is added on every start. The ffmpeg broadcast receiver is registered
     * here and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        uploader.addListener(this);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(UgcPublishEssayActivity.this);
        IntentFilter intentFilter = new IntentFilter("com.ss.android.lib.ffmpeg");
        localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(UgcPublishEssayActivity.this).unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    @Override
    protected int getDisplayMode() {
        return 1;
    }

    /**
     * Ignores the callback when the views are no longer valid. Otherwise it logs the success
     * events, clears the saved draft, toasts with the channel name when there is one, and closes
     * the screen.
     */
    @Override
    public void onSubmitSuccess() {
        if (!isViewValid()) {
            return;
        }

        reportPostResult("success");

        AppLog2.onEvent(this, "publish", "submit_success");
        if (!ListUtils.isEmpty(mediaList)) {
            if (isVideoMode) {
                AppLog2.onEvent(this, "publish", "submit_video_success");
            } else {
                AppLog2.onEvent(this, "publish", "submit_pic_success");
            }
        } else {
            AppLog2.onEvent(this, "publish", "submit_word_success");
        }
        // Each one-shot flag is reset right after its event is logged, so the event fires once per
        // flag.
        if (sentBrotherSticker) {
            sentBrotherSticker = false;
            AppLog2.onEvent(this, "publish", "submit_success_brother_sticker", userManager.getUserId(), 0L);
        }
        if (sentCharacter) {
            sentCharacter = false;
            AppLog2.onEvent(this, "publish", "submit_success_character", userManager.getUserId(), 0L);
        }

        dismissProgress();
        publishManager.clearDraft();
        String channelName = publishChannel.name;
        String text = !StringUtils.isEmpty(channelName) ?
                getString(R.string.ugc_toast_bar_publish_success, channelName) : getString(R.string.ugc_toast_publish_success);
        Toast.makeText(UgcPublishEssayActivity.this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Hides the soft keyboard, then posts the finish runnable 300 ms later.
     */
    @Override
    protected void hideKeyboardBeforeExit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        new Handler().postDelayed(new DelayedFinishRunnable(this), 300);
    }

    /*************************
     * inner classes *
     *************************/
    class PublishPhotoGridAdapter extends BaseAdapter {

        /**
         * The adapter's thumbnail paths come from refreshMedia through setItems. maxCount controls
         * whether a trailing add cell is shown.
         */
        private Context context;
        private int maxCount = 0;
        private List<String> items = new ArrayList<String>();
        private int thumbSize = 0;
        private int spareSlot = 0;

        public PublishPhotoGridAdapter(Context context) {
            this.context = context;
            initSizes(context);
        }

        /**
         * Shrinks the columns when three default-size cells plus spacing overflow the screen. For
         * example, 100 px cells with 11 px spacing and 16 px padding need 354 px. On a 320 px
         * screen that gives (320 - 32 - 22) / 3 = 88 px columns, and thumbnails 88 minus half the
         * delete button width.
         */
        private void initSizes(Context context) {
            Resources resources = context.getResources();
            thumbSize = resources.getDimensionPixelOffset(R.dimen.publish_photo_thumb_size);
            int thumbSpace = resources.getDimensionPixelOffset(R.dimen.publish_photo_thumb_space) + 1;
            int thumbPadding = resources.getDimensionPixelOffset(R.dimen.publish_photo_thumb_padding) + 1;
            int layoutThumbSize = resources.getDimensionPixelOffset(R.dimen.publish_photo_thumb_layout_size);
            int screenWidth = ToastUtils.getScreenWidth(context);
            if (layoutThumbSize * 3 + 2 * thumbSpace + 2 * thumbPadding > screenWidth) {
                int widthDiff = screenWidth - 2 * thumbPadding - 2 * thumbSpace;
                int gridItemWidth = widthDiff / 3;
                photoGrid.setColumnWidth(gridItemWidth);
                thumbSize = gridItemWidth - resources.getDimensionPixelOffset(R.dimen.publish_photo_thumb_delete_width) / 2;
            }
        }

        /**
         * The add cell appears only when there is at least one item and room for more in a
         * multi-item channel. For example, 3 items with a maximum of 9 show 4 cells. An empty list
         * shows no cells, and the picker buttons handle adding.
         */
        private boolean hasAddPlaceholder() {
            int count = items.size();
            return count > 0 && count < maxCount && maxCount > 1;
        }

        public void setMaxCount(int max) {
            this.maxCount = max;
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not affect the grid.
         */
        public void setItems(List<String> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        // 1: thumbnail, 2: trailing "add" slot
        public int getItemType(int position) {
            // Only the last position can be the add cell, and only when hasAddPlaceholder holds.
            if (hasAddPlaceholder() && position == getCount() - 1) {
                return 2;
            }
            return 1;
        }

        public String getItemPath(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            if (hasAddPlaceholder()) {
                return items.size() + 1;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemPath(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are inflated once and reused through the holder in the view tag. Each bind
            // rewrites every child's state because recycled views keep their old values.
            int type = getItemType(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_publish_material, null);
                ThumbViewHolder holder = new ThumbViewHolder();
                holder.rootView = convertView;
                holder.thumbView = (SimpleDraweeView) convertView.findViewById(R.id.thumb);
                holder.videoIndicator = (ImageView) convertView.findViewById(R.id.video_indicator);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            }
            ThumbViewHolder viewHolder = (ThumbViewHolder) convertView.getTag();

            if (1 == type) {
                String path = getItemPath(position);
                // Fresco decodes each local file resized to the thumbnail size. Reusing the old
                // controller lets a recycled cell switch images without a second controller.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + path)).setResizeOptions(new ResizeOptions(
                        thumbSize, thumbSize)).build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(viewHolder.thumbView.getController()).setImageRequest(request).build();
                viewHolder.thumbView.setController(controller);
                viewHolder.videoIndicator.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                int resId = appConfig.isNightMode() ? R.drawable.ugc_publish_upload_icon_night : R.drawable.ugc_publish_upload_icon;
                viewHolder.thumbView.setImageResource(resId);
                viewHolder.videoIndicator.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
            // Both listeners are recreated on every bind so they carry the cell's current position
            // and type, not those of an earlier use of the recycled view.
            viewHolder.deleteButton.setOnClickListener(new DeleteThumbListener(this, position));
            viewHolder.rootView.setOnClickListener(new ThumbClickListener(this, type, position));

            return convertView;
        }
    }

    /**
     * Caches the cell's child views so getView looks them up only when inflating.
     */
    private static class ThumbViewHolder {
        View rootView;
        SimpleDraweeView thumbView;
        ImageView videoIndicator;
        ImageView deleteButton;
    }

    /**
     * Reacts to ffmpeg download progress broadcasts. A negative value means failure: a toast
     * appears and the dialog closes.
     */
    class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("download_progress", 0);
            if (progress < 0) {
                // 下载失败
                ToastUtils.showToast(context, R.string.downloading_failed);
                if (ffmpegProgressDialog != null) {
                    ffmpegProgressDialog.dismiss();
                }
            } else {
                if (ffmpegProgressDialog != null) {
                    ffmpegProgressDialog.setProgress(progress);
                }
                // At 100 the dialog closes and pickVideo runs again, now past the ffmpeg check.
                // This happens only when the progress dialog was created.
                if (progress == 100) {
                    if (ffmpegProgressDialog != null) {
                        ffmpegProgressDialog.dismiss();
                        pickVideo();
                    }
                }
            }
        }
    }
}
