/*
 * Runs the full-screen overlay of a live room: the owner header, a strip of viewer avatars, the
 * chat list, and an input bar that switches between plain chat and a barrage (danmu) mode.
 * onActivityCreated resolves the room id and chooses the broadcaster or viewer layout. It then
 * builds the presenters, which call back into the view interfaces this class implements. Requests
 * are given the shared handler, and their replies reach handleMsg, which branches on msg.what and
 * on the type of msg.obj. Gift, digg, screen and member-enter messages go to LiveCocos2dEngine,
 * while other signals travel over the default EventBus, registered in onResume and unregistered in
 * onDestroy. The callbacks that touch views return early once isViewValid is false.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.MessageHandler;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.ugc.live.core.app.AppManager;
import com.ss.android.ugc.live.core.app.GuideSettings;
import com.ss.android.ugc.live.core.app.LiveSettings;
import com.ss.android.ugc.live.core.app.api.exceptions.server.ApiServerException;
import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomManager;
import com.ss.android.ugc.live.core.chatroom.bl.ChatRoomSocketManager;
import com.ss.android.ugc.live.core.chatroom.bl.MessageBuilder;
import com.ss.android.ugc.live.core.chatroom.model.Barrage;
import com.ss.android.ugc.live.core.chatroom.model.ChatResult;
import com.ss.android.ugc.live.core.chatroom.model.Room;
import com.ss.android.ugc.live.core.chatroom.model.message.BaseMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ChatMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ControlMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.DiggMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.GiftMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.MemberMessage;
import com.ss.android.ugc.live.core.chatroom.model.message.ScreenMessage;
import com.ss.android.ugc.live.core.chatroom.presenter.FollowPresenter;
import com.ss.android.ugc.live.core.chatroom.presenter.LiveStatusPresenter;
import com.ss.android.ugc.live.core.chatroom.presenter.MemberPresenter;
import com.ss.android.ugc.live.core.chatroom.presenter.OnlineUserPresenter;
import com.ss.android.ugc.live.core.chatroom.presenter.RoomPresenter;
import com.ss.android.ugc.live.core.chatroom.presenter.TextMessagePresenter;
import com.ss.android.ugc.live.core.chatroom.textmessage.AbsTextMessage;
import com.ss.android.ugc.live.core.chatroom.textmessage.TextMessageFactory;
import com.ss.android.ugc.live.core.chatroom.view.IControlMessageView;
import com.ss.android.ugc.live.core.chatroom.view.IFollowView;
import com.ss.android.ugc.live.core.chatroom.view.IMemberMessageView;
import com.ss.android.ugc.live.core.chatroom.view.IMessageView;
import com.ss.android.ugc.live.core.chatroom.view.IOnlineUserView;
import com.ss.android.ugc.live.core.chatroom.view.ITextMessageView;
import com.ss.android.ugc.live.core.chatroom.view.IUnreadCountView;
import com.ss.android.ugc.live.core.follow.event.FollowEvent;
import com.ss.android.ugc.live.core.follow.model.FollowPair;
import com.ss.android.ugc.live.core.gift.GiftManager;
import com.ss.android.ugc.live.core.gift.model.Gift;
import com.ss.android.ugc.live.core.image.ImageModel;
import com.ss.android.ugc.live.core.profile.api.ProfileManager;
import com.ss.android.ugc.live.core.ui.R;
import com.ss.android.ugc.live.core.ui.account.event.LoginEvent;
import com.ss.android.ugc.live.core.ui.account.guide.LoginGuideHelper;
import com.ss.android.ugc.live.core.ui.app.FrescoHelper;
import com.ss.android.ugc.live.core.ui.app.UiModule;
import com.ss.android.ugc.live.core.ui.auth.LoginHelper;
import com.ss.android.ugc.live.core.ui.base.BaseDialogFragment;
import com.ss.android.ugc.live.core.ui.chatroom.debug.DebugMessageCounter;
import com.ss.android.ugc.live.core.ui.chatroom.event.ChatRoomEvent;
import com.ss.android.ugc.live.core.ui.chatroom.event.UserClickEvent;
import com.ss.android.ugc.live.core.ui.chatroom.widget.CountDownView;
import com.ss.android.ugc.live.core.ui.chatroom.widget.SizeChangeFrameLayout;
import com.ss.android.ugc.live.core.ui.gift.GiftDialog;
import com.ss.android.ugc.live.core.ui.profile.dialog.UserProfileDialogs;
import com.ss.android.ugc.live.core.ui.share.dialog.ShareDialog;
import com.ss.android.ugc.live.core.ui.ticket.TicketListActivity;
import com.ss.android.ugc.live.core.ui.widget.VHeadView;
import com.ss.android.ugc.live.core.user.manager.UserManager;
import com.ss.android.ugc.live.core.user.model.RoomAttrs;
import com.ss.android.ugc.live.core.user.model.User;
import com.ss.android.ugc.live.core.wallet.WalletManager;
import com.ss.android.websocket.ws.WebSocketManager;
import com.ss.android.websocket.ws.WebSocketStatus;
import com.ss.android.websocket.ws.output.WebSocketStatusEvent;
import com.ss.ugc.live.cocos2dx.LiveCocos2dEngine;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * One instance is the view for every presenter built in onActivityCreated and the
 * TextMessageFactory handed to TextMessagePresenter, so messages, member changes, unread counts
 * and follow results all land in this class.
 */
public class LiveInteractionFragment extends BaseDialogFragment implements MessageHandler.LoadMoreListener, IFollowView, IMessageView, IControlMessageView, IMemberMessageView, IOnlineUserView, ITextMessageView, IUnreadCountView, TextMessageFactory {
  static final String TAG = LiveInteractionFragment.class.getName();
  View danmuInputLayout;
  FrameLayout danmuInputContainer;
  TextView danmuInput;
  View toolbar;
  /**
   * Colour of the count span in buildOnlineText. It is read from hs_s4 in onActivityCreated and
   * stays 0 before that.
   */
  int highlightColor;
  /**
   * Pixel size used when binding the owner avatar in refreshOwnerInfo, read from a dimension
   * resource in onActivityCreated.
   */
  int headSize;
  /**
   * Optional. onControlMessage passes 3 for control action 1 and 2 for action 2, and skips the
   * call when this is null.
   */
  protected StatusListener statusListener;
  /**
   * Set from the LIVE_TYPE argument. When true, the action icons become flashlight and camera, the
   * follow and report views are hidden, and fling, tap-digg and input-hint updates are turned off.
   */
  private boolean isLiveBroadcast;
  private Room room;
  /**
   * Resolved once in onActivityCreated: the current room's id overrides the argument, and a value
   * of 0 or below finishes the activity.
   */
  long roomId;
  /**
   * Colour for local digg animations, taken from a handleMsg reply with what 4. It is 0 until that
   * reply arrives.
   */
  private int diggColor;
  /**
   * Given to every ChatRoomManager and ProfileManager request made here. It also runs
   * diggRunnable, and onDestroy clears its queue.
   */
  MessageHandler handler = new MessageHandler(this);
  /**
   * Blocks a second barrage while one is in flight. sendChatMessage clears it on send, and any
   * handleMsg call with what 18 sets it again, whether the send succeeded or failed.
   */
  private boolean canSendBarrage = true;

  TextMessagePresenter textMessagePresenter;
  OnlineUserPresenter onlinePresenter;
  private RoomPresenter roomPresenter;
  private MemberPresenter memberPresenter;
  private FollowPresenter followPresenter;
  private WatchUserAdapter watchUserAdapter;
  private MessageAdapter messageAdapter;
  private LiveStatusPresenter liveStatusPresenter;
  /**
   * Screen width in pixels. A fling to the right moves the overlay to this x, and a width under
   * 500 caps the owner name width.
   */
  private int screenWidth;
  View interactionLayout;
  int keyboardRightMargin;
  int rightMargin;
  GestureDetector gestureDetector;
  /**
   * Created on the first showGiftDialog and reused after that. onResume refreshes its diamonds
   * while it is showing, and onDestroy releases it.
   */
  private GiftDialog giftDialog;
  private ShareDialog shareDialog;
  /**
   * Created only when updateFocusState finds no login. It is shown again in onResume, dismissed in
   * onPause, and force-dismissed in releasePresenters.
   */
  private LoginGuideHelper loginGuideHelper;

  // views
  TextView giftMsgNumber;
  TextView chatMsgNumber;
  TextView diggMsgNumber;
  TextView memberMsgNumber;
  private TextView uidView;
  private TextView didView;
  private TextView websocketStatusView;
  /**
   * Exists only when DebugMessageCounter.isEnabled() was true in onCreateView; onDestroy releases
   * it when present.
   */
  private DebugMessageCounter debugPanel;
  /**
   * When true, the next onResume posts ChatRoomEvent 3 once and then clears the flag.
   */
  boolean pendingRefresh;
  /**
   * Set in onPause and cleared only at the end of onResume, after the pending refresh is handled.
   */
  boolean isPaused;

  private View.OnClickListener clickListener = new InteractionClickListener(this);

  private DialogInterface.OnKeyListener keyListener = new DialogKeyListener(this);

  private TextWatcher textWatcher = new InputTextWatcher(this);

  /**
   * Local copies of the camera state, flipped each time event 1 or 2 is posted. They start with
   * the flashlight off and the front camera on, and they feed the log labels and the action1View
   * enabled state.
   */
  private boolean flashlightOn = false;
  private boolean frontCamera = true;

  private View.OnTouchListener touchListener = new InteractionTouchListener(this);

  /**
   * Incremented for each single tap that dispatches a local digg; batching is controlled by
   * diggPending.
   */
  int tapCount;
  /**
   * Seconds between the first tap of a batch and diggRunnable running. It defaults to 2 and is
   * replaced from LiveSettings in onActivityCreated.
   */
  int diggIntervalSeconds = 2;
  /**
   * True while diggRunnable is scheduled, so further taps only raise tapCount and do not post the
   * runnable again.
   */
  boolean diggPending = false;
  private Runnable diggRunnable = new DiggRunnable(this);
  SizeChangeFrameLayout parentView;
  View userLayout;
  View ticketLayout;
  CountDownView countDownView;
  View closeView;
  RecyclerView watchUserList;
  RecyclerView messagesView;
  EditText editText;
  VHeadView headView;
  TextView userName;
  TextView onlineInfo;
  TextView ticketNumber;
  View followLayout;
  TextView followView;
  ProgressBar followProgress;
  View reportView;
  ImageView action1View;
  ImageView action2View;
  View actionLayout;
  TextView sendMessageView;
  TextView messagesHintView;
  LinearLayout messagesHintLayout;
  View guideLayout;
  SimpleDraweeView guideView;
  protected TextView livePauseText;

  /**
   * Animates between two colour resources over 100 ms with ArgbEvaluator, and ColorUpdateListener
   * receives each step. It does nothing once the view is invalid. expandDanmuInput and
   * collapseDanmuInput call it with the same colour pair in opposite order.
   */
  private void animateColor(int fromColorRes, int toColorRes) {
    if(!this.isViewValid()) {
      return;
    } else {
      int fromColor = this.getResources().getColor(fromColorRes);
      int toColor = this.getResources().getColor(toColorRes);
      ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), new Object[]{fromColor, toColor});
      animator.setDuration(100L);
      animator.addUpdateListener(new ColorUpdateListener(this));
      animator.start();
    }
  }

  /**
   * Binds the view fields from the inflated layout and gives every clickable view the same
   * clickListener, so that one listener receives all taps on the header, toolbar, input and hint.
   * onCreateView calls it before any other view is used.
   */
  private void findViews(View view) {
    this.interactionLayout = view.findViewById(R.id.interaction_layout);
    this.parentView = (SizeChangeFrameLayout)view.findViewById(R.id.parent_view);
    this.userLayout = view.findViewById(R.id.user_layout);
    this.ticketLayout = view.findViewById(R.id.ticket_layout);
    this.countDownView = (CountDownView)view.findViewById(R.id.count_down_view);
    this.closeView = view.findViewById(R.id.close);
    this.watchUserList = (RecyclerView)view.findViewById(R.id.watch_user_list_view);
    this.messagesView = (RecyclerView)view.findViewById(R.id.messages_view);
    this.editText = (EditText)view.findViewById(R.id.edit_text);
    this.headView = (VHeadView)view.findViewById(R.id.head);
    this.userName = (TextView)view.findViewById(R.id.user_name);
    this.onlineInfo = (TextView)view.findViewById(R.id.online_info);
    this.ticketNumber = (TextView)view.findViewById(R.id.ticket_number);
    this.followLayout = view.findViewById(R.id.follow_layout);
    this.followView = (TextView)view.findViewById(R.id.follow);
    this.followProgress = (ProgressBar)view.findViewById(R.id.follow_progress);
    this.reportView = view.findViewById(R.id.report);
    this.action1View = (ImageView)view.findViewById(R.id.action1);
    this.action2View = (ImageView)view.findViewById(R.id.action2);
    this.actionLayout = view.findViewById(R.id.action_layout);
    this.sendMessageView = (TextView)view.findViewById(R.id.send_message);
    this.messagesHintView = (TextView)view.findViewById(R.id.messages_hint_view);
    this.messagesHintLayout = (LinearLayout)view.findViewById(R.id.messages_hint_layout);
    this.guideLayout = view.findViewById(R.id.guide_layout);
    this.guideView = (SimpleDraweeView)view.findViewById(R.id.guide);
    this.livePauseText = (TextView)view.findViewById(R.id.live_pause_text_view);
    this.danmuInputLayout = view.findViewById(R.id.danmu_input_layout);
    this.danmuInputContainer = (FrameLayout)view.findViewById(R.id.danmu_input_container);
    this.danmuInput = (TextView)view.findViewById(R.id.danmu_input);
    this.toolbar = view.findViewById(R.id.toolbar);
    this.danmuInputContainer.setOnClickListener(this.clickListener);
    this.followView.setOnClickListener(this.clickListener);
    this.editText.setOnClickListener(this.clickListener);
    this.headView.setOnClickListener(this.clickListener);
    this.ticketLayout.setOnClickListener(this.clickListener);
    this.sendMessageView.setOnClickListener(this.clickListener);
    this.guideLayout.setOnClickListener(this.clickListener);
    this.action1View.setOnClickListener(this.clickListener);
    this.action2View.setOnClickListener(this.clickListener);
    this.closeView.setOnClickListener(this.clickListener);
    this.messagesHintLayout.setOnClickListener(this.clickListener);
  }

  /**
   * Applies only on the viewer side; the broadcaster's input is left alone. Both branches clear
   * the typed text. The banned hint string set here is how hideDanmuInput, collapseDanmuInput and
   * onDanmuToggle later tell that the user is muted.
   */
  private void updateInputHint(boolean banStatus) {
    if(!this.isLiveBroadcast) {
      if(banStatus) {
        this.editText.setText("");
        this.editText.setHint(R.string.live_user_text_banned);
        this.editText.setEnabled(false);
      } else {
        this.editText.setText("");
        if(this.isDanmuMode()) {
          this.editText.setHint(R.string.danmu_hint);
        } else {
          this.editText.setHint(R.string.live_send_hint);
        }

        this.editText.setEnabled(true);
      }

    }
  }

  // True when the text contains at least one non-whitespace character.
  boolean hasVisibleText(String text) {
    boolean found = false;
    for(int index = 0; index < text.length(); index++) {
      if(!Character.isWhitespace(text.charAt(index))) {
        found = true;
        break;
      }
    }

    // An empty string gives false, because the loop never runs.
    return found && text.length() > 0;
  }

  /**
   * Writes 1 or 0 into the current user's RoomAttrs and does nothing when there are no attrs.
   * getCurUser must return a user at this point.
   */
  private void setAdminFlag(boolean admin) {
    RoomAttrs attrs = UserManager.getInstance().getCurUser().getRoomAttrs();
    if(attrs != null) {
      attrs.setAdminFlag(admin ? 1 : 0);
    }

  }

  /**
   * Wraps the action code in a ChatRoomEvent on the default bus. This class's own
   * onEvent(ChatRoomEvent) acts only on action 9, so the other codes posted here are handled
   * elsewhere.
   */
  final void postEvent(int action) {
    EventBus.getDefault().post(new ChatRoomEvent(action));
  }

  /**
   * Shared by refreshOwnerInfo, MEMBER messages and updateOnlineCount. The string comes from the
   * application context held by AppManager, not from this fragment's resources.
   */
  private Spannable buildOnlineText(int count) {
    Spannable text = new SpannableString(AppManager.getInstance().getContextHolder().getContext().getResources().getString(R.string.online_number, new Object[]{Integer.valueOf(count)}));
    // The span assumes the formatted string puts the count at offset 2. For count 1234 it colours
    // characters 2 to 6. The resource text must be at least 2 + digit-count characters long, or
    // setSpan throws.
    text.setSpan(new ForegroundColorSpan(this.highlightColor), 2, String.valueOf(count).length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    return text;
  }

  /**
   * Fills the header from the room owner and does nothing when the room or owner is null. The
   * follow layout is only hidden here: a non-zero follow status hides it, and status 0 leaves its
   * visibility unchanged.
   */
  private void refreshOwnerInfo() {
    if(this.room != null && this.room.getOwner() != null) {
      User owner = this.room.getOwner();
      this.headView.setVAble(owner.isVerified());
      int userCount = this.room.getUserCount();
      this.onlineInfo.setText(this.buildOnlineText(userCount));
      this.userName.setText(owner.getNickName());
      this.ticketNumber.setText(String.valueOf(owner.getFanTicketCount()));
      FrescoHelper.bindImage(this.headView, owner.getAvatarThumb(), this.headSize, this.headSize);
      if(owner.getFollowStatus() != 0) {
        this.followLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * When logged out, the edit text cannot take focus and a single LoginGuideHelper is created and
   * shown. When logged in, the edit text takes focus and the guide is dismissed. It runs at the
   * end of onActivityCreated and again after a successful login.
   */
  private void updateFocusState() {
    if(SessionManager.getInstance().isLogin()) {
      this.editText.setFocusable(true);
      this.editText.setFocusableInTouchMode(true);
      if(this.loginGuideHelper != null) {
        this.loginGuideHelper.dismiss();
      }
    } else {
      this.editText.setFocusable(false);
      if(this.loginGuideHelper == null) {
        this.loginGuideHelper = new LoginGuideHelper(this.getActivity());
      }

      this.loginGuideHelper.show();
    }

  }

  private void hideKeyboard() {
    // The string "input_method" is the value of Context.INPUT_METHOD_SERVICE. The window token of
    // interactionLayout identifies which window's keyboard is closed.
    InputMethodManager inputMethodManager = (InputMethodManager)this.getActivity().getSystemService("input_method");
    inputMethodManager.hideSoftInputFromWindow(this.interactionLayout.getWindowToken(), 0);
  }

  /**
   * Shows the mode toggle and sets the hint for the current mode. In danmu mode the text is cut to
   * 15 characters with the caret at the end; for example, 20 typed characters keep the first 15
   * and selection 15.
   */
  final void showDanmuInput() {
    this.danmuInputContainer.setVisibility(View.VISIBLE);
    if(this.isDanmuMode()) {
      this.editText.setHint(R.string.danmu_hint);
      if(!TextUtils.isEmpty(this.editText.getText()) && this.editText.getText().length() > 15) {
        this.editText.setText(this.editText.getText().subSequence(0, 15));
        this.editText.setSelection(15);
      }
    } else if(this.isLiveBroadcast) {
      this.editText.setHint(R.string.broadcast_send_hint);
    } else {
      this.editText.setHint(R.string.live_send_hint);
    }

  }

  /**
   * Hiding the container makes isDanmuMode false even when danmuInput stays selected. The hint
   * then depends only on the broadcaster flag and on whether the edit text is enabled, which is
   * how a muted user keeps the banned hint.
   */
  final void hideDanmuInput() {
    this.danmuInputContainer.setVisibility(View.GONE);
    if(this.isLiveBroadcast) {
      this.editText.setHint(R.string.broadcast_send_hint);
    } else {
      this.editText.setHint(this.editText.isEnabled()?R.string.live_send_hint:R.string.live_user_text_banned);
    }

  }

  /**
   * Enters barrage mode: the label is selected and coloured, the text is cut to 15 characters, the
   * background transition starts, and the label slides right 16.5 dp over 100 ms.
   * collapseDanmuInput undoes each step with the same offset and duration, so the two must
   * alternate or the label drifts; onDanmuToggle keeps them alternating by checking isSelected.
   */
  private void expandDanmuInput() {
    this.danmuInput.setSelected(true);
    this.danmuInput.setTextColor(this.getResources().getColor(R.color.hs_s4));
    this.editText.setHint(R.string.danmu_hint);
    if(this.editText.getText() != null && this.editText.getText().length() >= 15) {
      this.editText.setText(this.editText.getText().subSequence(0, 15));
      this.editText.setSelection(15);
    }

    ((TransitionDrawable)this.danmuInputLayout.getBackground()).startTransition(100);
    this.animateColor(R.color.hs_s7, R.color.hs_s4);
    this.danmuInput.animate().translationXBy(ToastUtils.dip2Px(this.getActivity(), 16.5F)).setDuration(100L).start();
  }

  private void collapseDanmuInput() {
    this.danmuInput.setSelected(false);
    this.danmuInput.setTextColor(this.getResources().getColor(R.color.hs_s7));
    if(this.isLiveBroadcast) {
      this.editText.setHint(R.string.broadcast_send_hint);
    } else {
      this.editText.setHint(this.editText.isEnabled()?R.string.live_send_hint:R.string.live_user_text_banned);
    }

    this.animateColor(R.color.hs_s4, R.color.hs_s7);
    ((TransitionDrawable)this.danmuInputLayout.getBackground()).reverseTransition(100);
    this.danmuInput.animate().translationXBy(-ToastUtils.dip2Px(this.getActivity(), 16.5F)).setDuration(100L).start();
  }

  /**
   * True only when the toggle container is visible and the label is selected. Before findViews
   * runs, the null checks make it false.
   */
  final boolean isDanmuMode() {
    return this.danmuInputContainer != null && this.danmuInput != null && this.danmuInputContainer.getVisibility() == View.VISIBLE && this.danmuInput.isSelected();
  }

  /**
   * Shown by sendChatMessage when a barrage is attempted with no diamonds.
   * NotEnoughDiamondOkListener and NotEnoughDiamondCancelListener handle the two buttons.
   */
  private void showNoDiamondDialog() {
    if(this.isViewValid()) {
      (new AlertDialog.Builder(this.getActivity())).setTitle(this.getActivity().getString(R.string.not_enough_diamond)).setPositiveButton(R.string.ok, new NotEnoughDiamondOkListener(this)).setNegativeButton(R.string.cancel, new NotEnoughDiamondCancelListener(this)).show();
    }
  }

  /**
   * Logged-out users are sent to login. Otherwise the button is swapped for a progress bar before
   * the result arrives. onFollowFailed puts the button back, and a non-zero result hides the whole
   * layout.
   */
  public void onFollowClick() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else if(this.room != null && this.room.getOwner() != null) {
      User owner = this.room.getOwner();
      this.followPresenter.follow(owner.getId());
      this.followView.setVisibility(View.GONE);
      this.followProgress.setVisibility(View.VISIBLE);
      int statsExtra = AppManager.getInstance().getStatsExtra();
      AppLog2.onEvent(this.getActivity(), "follow", "live", owner.getId(), statsExtra);
    }
  }

  @Override
  public void onFollowResult(int status) {
    if(this.isViewValid()) {
      if(status != 0) {
        ToastUtils.displayToast(this.getActivity(), R.string.live_follow_success);
        this.followLayout.setVisibility(View.GONE);
      }

      User owner = this.room.getOwner();
      if(owner != null) {
        owner.setFollowStatus(status);
      }

    }
  }

  @Override
  public void onMessage(BaseMessage baseMessage) {
    if(this.isViewValid()) {
      switch(baseMessage.getType()) {
      case GIFT:
        GiftMessage giftMessage = (GiftMessage)baseMessage;
        this.ticketNumber.setText(String.valueOf(giftMessage.getFanTicketCount()));
        long msgId = giftMessage.getBaseMessage().messageId;
        long giftId = giftMessage.getGiftId();
        long msgRoomId = giftMessage.getBaseMessage().roomId;
        long senderId = giftMessage.getFromUser().getId();
        String nickName = giftMessage.getFromUser().getNickName();
        int fanTicketCount = giftMessage.getFanTicketCount();
        int repeatCount = giftMessage.getRepeatCount();
        ImageModel avatar = giftMessage.getFromUser().getAvatarThumb();
        String avatarUrl = "";
        if(avatar != null) {
          // Only the first avatar URL is used, so a present avatar must hold at least one URL.
          avatarUrl = avatar.getUrls().get(0);
        }

        // Gifts that GiftManager does not know are not dispatched, and the case falls to break.
        Gift gift = GiftManager.getInstance().findGift(giftMessage.getGiftId());
        if(gift != null) {
          String describe = gift.getDescribe();
          String giftImageUrl = gift.getImage().getUrls().get(0);
          // Passed to the engine as the inverse of gift.isShowLocalAnimation().
          boolean noAnimation = !gift.isShowLocalAnimation();
          LiveCocos2dEngine.dispatchGiftMessage(msgId, giftId, msgRoomId, senderId, nickName, avatarUrl, fanTicketCount, describe, giftImageUrl, repeatCount, noAnimation);

          // Ticket text that is not numeric raises NumberFormatException, which is swallowed and
          // leaves the text as it is.
          try {
            if(!TextUtils.isEmpty(this.ticketNumber.getText()) && Integer.valueOf(this.ticketNumber.getText().toString()).intValue() >= giftMessage.getFanTicketCount()) {
              return;
            }

            this.ticketNumber.setText(String.valueOf(giftMessage.getFanTicketCount()));
            return;
          } catch (NumberFormatException ex) {
            return;
          }
        }
        break;
      case DIGG:
        // Digg messages from the current user are skipped, because onSingleTapUp already
        // dispatched a local digg for each of the user's taps.
        if(baseMessage instanceof DiggMessage && ((DiggMessage)baseMessage).isCurUser()) {
          return;
        }

        DiggMessage digg = (DiggMessage)baseMessage;
        LiveCocos2dEngine.dispatchDiggMessage(digg.getBaseMessage().messageId, digg.getBaseMessage().roomId, digg.getColor(), digg.getDuration());
        break;
      case MEMBER:
        MemberMessage member = (MemberMessage)baseMessage;
        int count = member.getCount();
        this.onlineInfo.setText(this.buildOnlineText(count));
        // With fewer than 15 viewers, each member message forces a refresh of the avatar list;
        // larger rooms rely on the polling started in onResume.
        if(count < 15) {
          this.onlinePresenter.refresh(this.roomId, true);
        }

        User user = member.getUser();
        // Only actions about the current user change local state. Actions 3 and 9 disable input, 4
        // and 10 re-enable it, 5 and 6 set the admin flag on and off, and 7 posts event 11. Each
        // matched action returns, so at most one applies.
        if(user != null && user.getId() == UserManager.getInstance().getCurUserId()) {
          if(3 == member.getAction() || 9 == member.getAction()) {
            this.updateInputHint(true);
            return;
          }

          if(4 == member.getAction() || 10 == member.getAction()) {
            this.updateInputHint(false);
            return;
          }

          if(5 == member.getAction()) {
            this.setAdminFlag(true);
            return;
          }

          if(6 == member.getAction()) {
            this.setAdminFlag(false);
            return;
          }

          if(7 == member.getAction()) {
            this.postEvent(11);
            return;
          }
        }
        break;
      case SCREEN:
        // Danmaku messages are not added to the chat list here. The engine receives the ids, the
        // sender's details with the first avatar URL or "", and the content.
        ScreenMessage message = (ScreenMessage)baseMessage;
        long messageId = message.getBaseMessage().messageId;
        long chatId = message.getChatId();
        long roomId = message.getBaseMessage().roomId;
        long fromUserId = message.getUserInfo().getId();
        String fromUserNickname = message.getUserInfo().getNickName();
        ImageModel imageModel = message.getUserInfo().getAvatarThumb();
        String fromUserAvatarUrl = "";
        if(imageModel != null) {
          fromUserAvatarUrl = imageModel.getUrls().get(0);
        }

        LiveCocos2dEngine.dispatchDanmakuMessage(messageId, chatId, roomId, fromUserId, fromUserNickname, fromUserAvatarUrl, message.getContent());
      }

    }
  }

  @Override
  public void onControlMessage(ControlMessage e) {
    if(this.isViewValid()) {
      int action = e.getAction();
      if(3 == action) {
        this.postEvent(7);
      } else if(4 == action) {
        this.postEvent(7);
        if(!StringUtils.isEmpty(e.getTips())) {
          Toast.makeText(this.getActivity(), e.getTips(), Toast.LENGTH_LONG).show();
        }
      } else if(1 == action) {
        if(this.statusListener != null) {
          this.statusListener.onStatusChanged(3);
        }

        if(this.livePauseText.getVisibility() == View.GONE) {
          this.livePauseText.setVisibility(View.VISIBLE);
        }
      } else if(2 == action) {
        if(this.statusListener != null) {
          this.statusListener.onStatusChanged(2);
        }

        this.livePauseText.setVisibility(View.GONE);
      }
    }

  }

  public void setStatusListener(StatusListener statusListener) {
    this.statusListener = statusListener;
  }

  @Override
  public void onMemberEnter(MemberMessage e) {
    if(this.isViewValid()) {
      long messageId = e.getBaseMessage().messageId;
      long msgRoomId = e.getBaseMessage().roomId;
      long id = e.getUser().getId();
      String nickName = e.getUser().getNickName();
      // As in the gift and screen paths, an absent avatar falls back to "". A present avatar must
      // hold at least one URL.
      String url = "";
      ImageModel avatar = e.getUser().getAvatarThumb();
      if(avatar != null) {
        url = avatar.getUrls().get(0);
      }
      // The top-user flag arrives as an int, and only the value 1 counts as true.
      boolean isTopUser = e.getIsTopUser() == 1;
      LiveCocos2dEngine.dispatchUserEnterMessage(messageId, msgRoomId, id, nickName, url, isTopUser, e.isSetToAdmin(), e.getTopUserNo(), e.getUser().getTopVipNo());
    }
  }

  @Override
  public void onMemberChanged(MemberMessage e) {
    if(this.isViewValid()) {
      this.onlinePresenter.refresh(this.roomId, true);
    }
  }

  @Override
  public void onFollowFailed(Exception e) {
    if(this.isViewValid()) {
      ToastUtils.displayToast(this.getActivity(), R.string.live_follow_failed);
      this.followView.setVisibility(View.VISIBLE);
      this.followProgress.setVisibility(View.GONE);
    }
  }

  @Override
  public void onOnlineUsersFailed(Exception e) {
  }

  /**
   * Follows the icon pair set in onActivityCreated: on the broadcaster side it posts event 1 and
   * flips the local flag for logging, and on the viewer side the same slot opens the share dialog.
   */
  public void toggleFlashlight() {
    if(this.isLiveBroadcast) {
      this.postEvent(1);
      this.flashlightOn = !this.flashlightOn;
      AppLog2.onEvent(this.getActivity(), "flashlight", this.flashlightOn?"open":"close");
    } else {
      this.showShareDialog();
    }

  }

  /**
   * The broadcaster's flashlight button (action1View) is enabled only while the back camera is
   * active. It starts disabled in onActivityCreated because frontCamera starts true. On the viewer
   * side this slot opens the gift dialog.
   */
  public void toggleCamera() {
    if(this.isLiveBroadcast) {
      this.postEvent(2);
      this.frontCamera = !this.frontCamera;
      this.action1View.setEnabled(!this.frontCamera);
      AppLog2.onEvent(this.getActivity(), "swith_camera", this.frontCamera?"front":"back");
    } else {
      this.showGiftDialog();
    }

  }

  public void showGiftPanel() {
    this.postEvent(6);
  }

  /**
   * Requires login. The dialog is built once for roomId, can be closed by tapping outside it, and
   * is reused on later calls.
   */
  public void showGiftDialog() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else {
      AppLog2.onEvent(this.getActivity(), "gift", "show", this.roomId, 0L);
      if(this.giftDialog == null) {
        this.giftDialog = UiModule.provider.getGiftDialogFactory().create(this.getActivity(), this.roomId);
        this.giftDialog.setCanceledOnTouchOutside(true);
      }

      this.giftDialog.show();
    }
  }

  /**
   * Requires login and a room with an owner. The dialog is built from the room held at the first
   * call and reused afterwards.
   */
  public void showShareDialog() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else if(this.room != null && this.room.getOwner() != null) {
      if(this.shareDialog == null) {
        this.shareDialog = UiModule.provider.getShareDialogFactory().create(this.getActivity(), this.room);
        this.shareDialog.setCanceledOnTouchOutside(true);
      }

      this.shareDialog.show();
    }
  }

  /**
   * The room id sent is 0 whenever room is null, even if roomId is known. Empty text, or a barrage
   * still in flight, makes this do nothing. Barrages need diamonds above 0 and close
   * canSendBarrage until the what 18 reply arrives; plain chat has no such gate. The input is
   * cleared only by the success branches in handleMsg.
   */
  public void sendChatMessage() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else {
      long id = this.room != null?this.roomId:0L;
      String text = this.editText.getText().toString();
      if(!StringUtils.isEmpty(text) && this.canSendBarrage) {
        if(this.isDanmuMode()) {
          if(WalletManager.getInstance().getDiamonds() <= 0) {
            this.showNoDiamondDialog();
            return;
          }

          ChatRoomManager.getInstance().sendBarrage(this.handler, text, id);
          this.canSendBarrage = false;
          AppLog2.onEvent(this.getActivity(), "barrage", "send", this.roomId, 0L);
        } else {
          ChatRoomManager.getInstance().sendChat(this.handler, id, text);
          AppLog2.onEvent(this.getActivity(), "audience_live_message", "send", this.roomId, 0L);
        }

      }
    }
  }

  /**
   * Requires login and a room owner, and opens the ticket list for the owner's id.
   */
  public void openTicketList() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else if(this.room != null && this.room.getOwner() != null) {
      TicketListActivity.start(this.getActivity(), this.room.getOwner().getId());
      AppLog2.onEvent(this.getActivity(), "meal_contribution_list", "live");
    }
  }

  @Override
  public void onUnreadCountChanged(int count) {
    if(this.isViewValid()) {
      if(count >= 0) {
        if(count == 0) {
          this.messagesHintLayout.setVisibility(View.INVISIBLE);
        } else {
          if(this.messagesHintLayout.getVisibility() == View.INVISIBLE) {
            AppLog2.onEvent(this.getActivity(), "audience_live_message_new_notice", "show");
            TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
            animation.setDuration(100L);
            this.messagesHintLayout.startAnimation(animation);
          }

          String tips = "99+";
          if(count < 100) {
            tips = "" + count;
          }

          this.messagesHintLayout.setVisibility(View.VISIBLE);
          this.messagesHintView.setText(this.getResources().getString(R.string.chat_message_hint, new Object[]{tips}));
        }

      }
    }
  }

  @Override
  public void handleMsg(Message msg) {
    if(this.isViewValid()) {
      if(msg.what == 18) {
        this.canSendBarrage = true;
      }

      if(msg.obj instanceof ApiServerException) {
        ApiServerException serverError = (ApiServerException)msg.obj;
        int errorCode = serverError.getErrorCode();
        // Code 30003 posts event 7, 50001 switches the input to its banned state, and 50002 posts
        // event 10. Any other code only reaches the toast below.
        if(30003 == errorCode) {
          this.postEvent(7);
        } else if(50001 == errorCode) {
          this.updateInputHint(true);
        } else if(50002 == errorCode) {
          this.postEvent(10);
        }

        if(2 == msg.what) {
          ToastUtils.displayToast(this.getActivity(), serverError.getPrompt());
          AppLog2.onEvent(this.getActivity(), "audience_live_message", "send_fail", this.roomId, errorCode);
        } else if(18 == msg.what) {
          ToastUtils.displayToast(this.getActivity(), serverError.getPrompt());
          AppLog2.onEvent(this.getActivity(), "barrage", "send_fail_" + serverError.getErrorMsg(), this.roomId, 0L);
        }
      } else if(msg.obj instanceof Exception) {
        Exception ex = (Exception)msg.obj;
        Logger.d(TAG, "unknown exception " + ex.toString());
      } else {
        int what = msg.what;
        if(2 == what) {
          // A successful chat is added to the local list straight away from the server result and
          // the input is cleared.
          ChatResult chatResult = (ChatResult)msg.obj;
          ChatMessage message = MessageBuilder.buildChatMessage(this.roomId, chatResult);
          this.textMessagePresenter.addMessage(message);
          this.editText.setText("");
          int messageId = AppManager.getInstance().getStatsExtra();
          AppLog2.onEvent(this.getActivity(), "audience_live_message", "send_success", this.roomId, messageId);
        } else if(4 == what) {
          this.diggColor = (Integer)msg.obj;
          this.postEvent(12);
        } else if(what != 0 && 302 != what) {
          if(303 == what) {
            User owner = (User)msg.obj;
            // Replies with what 303 carry the owner's profile and need room to be set. The follow
            // layout is shown again with its button when the status is 0.
            this.room.setOwner(owner);
            if(owner.getFollowStatus() != 0) {
              this.followLayout.setVisibility(View.GONE);
            } else {
              this.followView.setVisibility(View.VISIBLE);
              this.followProgress.setVisibility(View.GONE);
              this.followLayout.setVisibility(View.VISIBLE);
            }
          } else if(12 == what) {
            // Stores the room in AppManager as well, so a recreated fragment takes its id in
            // onActivityCreated.
            this.room = (Room)msg.obj;
            AppManager.getInstance().setCurrentRoom(this.room);
          } else if(18 == msg.what) {
            int messageId = AppManager.getInstance().getStatsExtra();
            AppLog2.onEvent(this.getActivity(), "barrage", "send_success", this.roomId, messageId);
            Barrage barrage = (Barrage)msg.obj;
            // A successful barrage updates the wallet from the remaining diamonds in the reply,
            // clears the input, and adds the barrage to the chat list as a screen message.
            WalletManager.getInstance().setDiamonds(barrage.getLeftDiamond());
            this.editText.setText("");
            ScreenMessage screenMessage = MessageBuilder.buildScreenMessage(this.roomId, barrage);
            this.textMessagePresenter.addMessage(screenMessage);
          }
        } else {
          RoomAttrs attrs = ((User)msg.obj).getRoomAttrs();
          if(attrs != null) {
            this.updateInputHint(attrs.getSilenceFlag() == 1);
          }
        }
      }

    }
  }

  @Override
  public AbsTextMessage createTextMessage(BaseMessage baseMessage) {
    return new RoomTextMessage(baseMessage);
  }

  /**
   * Posts a UserClickEvent that this class's own onEvent(UserClickEvent) receives, which opens the
   * owner's profile dialog. room must not be null.
   */
  public void showUserCard() {
    User owner = this.room.getOwner();
    if(owner != null) {
      EventBus.getDefault().post(new UserClickEvent(owner));
    }

  }

  public void hideGuide() {
    this.guideLayout.setVisibility(View.GONE);
    this.guideView.setVisibility(View.GONE);
  }

  /**
   * Only logs the tap when logged in; logged-out users are sent to login instead.
   */
  public void onInputClick() {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else {
      AppLog2.onEvent(this.getActivity(), "audience_live_message", "input", this.roomId, 0L);
    }
  }

  /**
   * onlinePresenter must exist, which means onActivityCreated must have passed its room-id check.
   * The guide is force-dismissed so that a later onResume does not show it again.
   */
  public void releasePresenters() {
    if(this.loginGuideHelper != null) {
      this.loginGuideHelper.setForceDismiss(true);
      this.loginGuideHelper.dismiss();
    }

    this.onlinePresenter.stopPolling();
  }

  // Switches between barrage and plain chat input, unless the user is muted.
  public void onDanmuToggle() {
    // Mute is detected by comparing the hint to the banned string set by updateInputHint(true). An
    // empty hint counts as not muted.
    if(TextUtils.isEmpty(this.editText.getHint()) || !this.editText.getHint().toString().equals(this.getResources().getString(R.string.live_user_text_banned))) {
      if(this.danmuInput.isSelected()) {
        this.collapseDanmuInput();
      } else {
        this.expandDanmuInput();
      }

    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = this.getActivity();
    this.highlightColor = this.getResources().getColor(R.color.hs_s4);
    this.headSize = this.getResources().getDimensionPixelOffset(R.dimen.live_room_owner_head_size);
    Bundle arguments = this.getArguments();
    this.room = AppManager.getInstance().getCurrentRoom();
    long roomId = arguments.getLong("com.bytedance.livestreaming.intent.extra.ROOM_ID");
    if(this.room != null) {
      roomId = this.room.getId();
    }

    this.roomId = roomId;
    if(this.roomId <= 0L) {
      Logger.e(TAG, "room id is not valid!!!");
      activity.finish();
    } else {
      // Runs before the branch below so the container starts hidden, after which each side sets
      // its own hint.
      this.hideDanmuInput();
      this.isLiveBroadcast = arguments.getBoolean("com.bytedance.livestreaming.intent.extra.LIVE_TYPE");
      if(this.isLiveBroadcast) {
        this.action1View.setImageResource(R.drawable.ic_flashlight_selector);
        this.action2View.setImageResource(R.drawable.ic_reverse_selector);
        this.action1View.setEnabled(false);
        this.reportView.setVisibility(View.GONE);
        this.followLayout.setVisibility(View.GONE);
        this.editText.setHint(R.string.broadcast_send_hint);
        this.countDownView.setVisibility(View.VISIBLE);
        this.countDownView.setCountDownListener(new BroadcastCountDownListener(this));
        this.countDownView.start();
        this.editText.setHint(R.string.broadcast_send_hint);
      } else {
        this.action1View.setImageResource(R.drawable.ic_share);
        this.action2View.setImageResource(R.drawable.ic_gift);
        // Only viewers query the room; the reply with what 12 replaces room.
        ChatRoomManager.getInstance().queryRoom(this.handler, this.roomId);
        this.editText.setHint(R.string.live_send_hint);
      }

      // The guide appears at most once: never for broadcasters, and for viewers the flag is stored
      // as soon as it is first bound.
      boolean guidePrompted = GuideSettings.getInstance().isGuideShown() || this.isLiveBroadcast;
      if(guidePrompted) {
        this.guideLayout.setVisibility(View.GONE);
        this.guideView.setVisibility(View.GONE);
      } else {
        FrescoHelper.bindDrawableResource(this.guideView, R.drawable.ic_live_guide);
        GuideSettings.getInstance().setGuideShown(true);
      }

      this.diggIntervalSeconds = LiveSettings.getInstance().getDiggInterval();
      this.screenWidth = ToastUtils.getScreenWidth(activity);
      Resources resources = this.getResources();
      this.keyboardRightMargin = resources.getDimensionPixelSize(R.dimen.toolbar_keyboard_right_margin);
      this.rightMargin = resources.getDimensionPixelSize(R.dimen.toolbar_right_margin);
      this.gestureDetector = new GestureDetector(activity, new LiveInteractionFragment.GestureListener());
      this.onlinePresenter = new OnlineUserPresenter(this);
      this.textMessagePresenter = new TextMessagePresenter(this, this, this.roomId, this);
      this.roomPresenter = new RoomPresenter(this, this.roomId);
      this.memberPresenter = new MemberPresenter(this, this.roomId);
      this.followPresenter = new FollowPresenter(this);
      this.liveStatusPresenter = new LiveStatusPresenter(this.roomId, this);
      this.watchUserAdapter = new WatchUserAdapter(activity);
      // Horizontal for the viewer avatars, vertical for chat.
      this.watchUserList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
      this.watchUserList.addItemDecoration(new SpaceItemDecoration(0, (int)ToastUtils.dip2Px(activity, 8.0F)));
      this.watchUserList.setAdapter(this.watchUserAdapter);
      this.watchUserList.setOnScrollListener(new WatchUserScrollListener(this));
      this.messageAdapter = new MessageAdapter(activity);
      this.messagesView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
      this.messagesView.addItemDecoration(new SpaceItemDecoration(1, (int)ToastUtils.dip2Px(activity, 2.0F)));
      this.messagesView.setAdapter(this.messageAdapter);
      this.messagesView.setOnScrollListener(new MessagesScrollListener(this));
      this.refreshOwnerInfo();
      // On screens narrower than 500 px, the owner name is capped at 100 px.
      if(this.screenWidth < 500) {
        this.userName.setMaxWidth(100);
      }

      if(SessionManager.getInstance().isLogin()) {
        User user = UserManager.getInstance().getCurUser();
        // The reply carries the user's RoomAttrs, whose silence flag sets the input state in
        // handleMsg.
        ProfileManager.getInstance().queryUser(this.handler, user.getId(), this.roomId);
      }

      // The dialog is not cancelable (see onCreate), so key presses, including back, are left to
      // keyListener.
      this.getDialog().setOnKeyListener(this.keyListener);
      this.updateFocusState();
      // Reset here so a recreated fragment never starts with barrage sending blocked.
      this.canSendBarrage = true;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(STYLE_NO_TITLE, R.style.full_screen_dialog);
    this.setCancelable(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_live_interaction, container, false);
    this.findViews(view);
    Window window = this.getDialog().getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0));
    // The keyboard starts hidden, and opening it resizes the window that parentView's size
    // listener watches.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // The same touchListener is set on the root and on the chat list, so touches over the messages
    // are handled like touches on the overlay.
    view.setOnTouchListener(this.touchListener);
    this.messagesView.setOnTouchListener(this.touchListener);
    this.parentView.setOnSizeChangedListener(new ParentSizeChangedListener(this));
    this.editText.addTextChangedListener(this.textWatcher);
    // The debug panel is inflated only when the counter is enabled. Otherwise the debug views stay
    // null, which onEvent(WebSocketStatusEvent) checks for.
    if(DebugMessageCounter.isEnabled()) {
      ((ViewStub)view.findViewById(R.id.debug_view)).inflate();
      this.giftMsgNumber = (TextView)view.findViewById(R.id.gift_msg_number);
      this.chatMsgNumber = (TextView)view.findViewById(R.id.chat_msg_number);
      this.diggMsgNumber = (TextView)view.findViewById(R.id.digg_msg_number);
      this.memberMsgNumber = (TextView)view.findViewById(R.id.member_msg_number);
      this.uidView = (TextView)view.findViewById(R.id.uid);
      this.didView = (TextView)view.findViewById(R.id.did);
      this.websocketStatusView = (TextView)view.findViewById(R.id.websocket_status);
      this.websocketStatusView.setText(WebSocketManager.INSTANCE.getConnectState(ChatRoomSocketManager.getInstance().getSocketKey()).toString());
      this.debugPanel = new DebugMessageCounter();
      this.debugPanel.setListener(new DebugCountListener(this));
      this.debugPanel.setUserId(UserManager.getInstance().getCurUserId());
      this.uidView.setText(String.valueOf(UserManager.getInstance().getCurUserId()));
      this.didView.setText(AppLog.getDeviceId());
    }

    return view;
  }

  @Override
  public void onDestroy() {
    if(this.memberPresenter != null) {
      this.memberPresenter.release();
    }

    if(this.roomPresenter != null) {
      this.roomPresenter.release();
    }

    if(this.textMessagePresenter != null) {
      this.textMessagePresenter.release();
    }

    if(this.debugPanel != null) {
      this.debugPanel.release();
    }

    if(this.liveStatusPresenter != null) {
      this.liveStatusPresenter.release();
    }

    // Passing null drops every queued reply and the scheduled diggRunnable, so none of them runs
    // against a destroyed fragment.
    this.handler.removeCallbacksAndMessages(null);
    if(EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

    if(this.giftDialog != null) {
      this.giftDialog.release();
    }

    super.onDestroy();
  }

  /**
   * Keeps the follow button in step when the owner's follow state changes elsewhere: non-zero
   * hides it, and 0 restores the button and hides the progress bar. room must not be null.
   */
  public void onEvent(FollowEvent event) {
    FollowPair followPair = event.getFollowPair();
    if(this.room.getOwner() != null && followPair.getUserId() == this.room.getOwner().getId()) {
      if(followPair.getFollowStatus() != 0) {
        this.followLayout.setVisibility(View.GONE);
      } else {
        this.followView.setVisibility(View.VISIBLE);
        this.followProgress.setVisibility(View.GONE);
        this.followLayout.setVisibility(View.VISIBLE);
      }

      User owner = this.room.getOwner();
      if(owner != null) {
        owner.setFollowStatus(followPair.getFollowStatus());
      }
    }

  }

  /**
   * Only action 9 is handled: it replaces room with the event's room and redraws the header.
   */
  public void onEvent(ChatRoomEvent event) {
    switch(event.action) {
    case 9:
      this.room = event.getRoom();
      this.refreshOwnerInfo();
      break;
    }

  }

  /**
   * Requires login. The broadcaster sees the anchor-self dialog for their own avatar and a user
   * dialog for others. A viewer sees the self dialog for themselves, the anchor dialog for the
   * owner, and a user dialog for everyone else. Every case except the viewer's own avatar is
   * logged.
   */
  public void onEvent(UserClickEvent event) {
    if(!SessionManager.getInstance().isLogin()) {
      LoginHelper.startLogin();
    } else {
      FragmentActivity activity = this.getActivity();
      User user = event.getUser();
      boolean isSelf = user.getId() == UserManager.getInstance().getCurUserId();
      if(this.isLiveBroadcast) {
        if(isSelf) {
          AppLog2.onEvent(activity, "live_click_user", "anchor_c_anchor", user.getId(), 0L);
          UserProfileDialogs.showAnchorSelfDialog(activity, user, this.roomId);
        } else {
          AppLog2.onEvent(activity, "live_click_user", "anchor_c_audience", user.getId(), 0L);
          UserProfileDialogs.showUserDialog(activity, this.room, user);
        }
      } else if(isSelf) {
        UserProfileDialogs.showSelfDialog(activity, this.room, user);
      } else if(this.room.getOwner() != null && this.room.getOwner().getId() == user.getId()) {
        AppLog2.onEvent(activity, "live_click_user", "audience_c_anchor", user.getId(), 0L);
        UserProfileDialogs.showAnchorDialog(activity, this.room, user);
      } else {
        AppLog2.onEvent(activity, "live_click_user", "audience_c_audience", user.getId(), 0L);
        UserProfileDialogs.showUserDialog(activity, this.room, user);
      }

    }
  }

  /**
   * Acts only when the session is logged in. It re-queries the room, the user's own profile (what
   * 302) and, when known, the owner's profile (what 303), then makes the input focusable.
   */
  public void onEvent(LoginEvent event) {
    if(SessionManager.getInstance().isLogin()) {
      long userId = SessionManager.getInstance().getUserId();
      ChatRoomManager.getInstance().queryRoom(this.handler, this.roomId);
      ProfileManager.getInstance().queryUser(this.handler, userId, this.roomId, 302);
      if(this.room != null && this.room.getOwner() != null) {
        ProfileManager.getInstance().queryUser(this.handler, this.room.getOwner().getId(), this.roomId, 303);
      }

      this.updateFocusState();
    }
  }

  /**
   * Used only when the debug panel exists; a null status is shown as CLOSED.
   */
  public void onEvent(WebSocketStatusEvent event) {
    if(DebugMessageCounter.isEnabled() && this.websocketStatusView != null) {
      if(event.status != null) {
        this.websocketStatusView.setText(event.status.toString());
      } else {
        this.websocketStatusView.setText(WebSocketStatus.ConnectState.CLOSED.toString());
      }

    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if(this.onlinePresenter != null) {
      this.onlinePresenter.stopPolling();
    }
    if(this.loginGuideHelper != null) {
      this.loginGuideHelper.dismiss();
    }

    this.isPaused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if(!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    if(this.onlinePresenter != null) {
      this.onlinePresenter.startPolling(this.roomId, 10000);
    }
    if(this.giftDialog != null && this.giftDialog.isShowing()) {
      this.giftDialog.updateDiamonds(WalletManager.getInstance().getDiamonds());
    }

    if(this.loginGuideHelper != null) {
      this.loginGuideHelper.show();
    }

    if(this.pendingRefresh) {
      this.postEvent(3);
      this.pendingRefresh = false;
    }

    this.isPaused = false;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void updateOnlineCount(int onlineCount) {
    if(this.isViewValid()) {
      this.onlineInfo.setText(this.buildOnlineText(onlineCount));
    }
  }

  @Override
  public void onTextMessagesChanged(boolean userChanged, boolean listChanged) {
    if(this.isViewValid()) {
      List data = this.textMessagePresenter.getMessages();
      this.messageAdapter.setData(data);
      if(listChanged) {
        this.messageAdapter.notifyDataSetChanged();
      }

      if(userChanged) {
        this.messagesView.smoothScrollToPosition(data.size());
      }

    }
  }

  @Override
  public void onOnlineUsersLoaded(List<User> data) {
    if(this.isViewValid()) {
      this.watchUserAdapter.setData(data);
      this.watchUserAdapter.notifyDataSetChanged();
    }
  }

  private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private GestureListener() {
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Every touch-down closes the keyboard, so tapping the overlay dismisses it.
      LiveInteractionFragment.this.hideKeyboard();
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if(!LiveInteractionFragment.this.isLiveBroadcast && e1 != null && e2 != null) {
        FragmentActivity activity = LiveInteractionFragment.this.getActivity();
        boolean swipeOut = e2.getX() - e1.getX() > 0.0F;
        if(Math.abs(e2.getX() - e1.getX()) > 200.0F && Math.abs(velocityX) > 100.0F) {
          if(swipeOut) {
            AppLog2.onEvent(activity, "live_drawing_left_right", "right", LiveInteractionFragment.this.roomId, 0L);
            LiveInteractionFragment.this.interactionLayout.animate().x(LiveInteractionFragment.this.screenWidth).start();
            LiveCocos2dEngine.nativeOnSwipeOut();
          } else {
            AppLog2.onEvent(activity, "live_drawing_left_right", "left", LiveInteractionFragment.this.roomId, 0L);
            LiveInteractionFragment.this.interactionLayout.animate().x(0.0F).start();
            LiveCocos2dEngine.nativeOnSwipeIn();
          }

          return true;
        }
      }

      return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if(LiveInteractionFragment.this.isLiveBroadcast) {
        return false;
      } else if(!SessionManager.getInstance().isLogin()) {
        return false;
      } else {
        LiveCocos2dEngine.dispatchDiggMessage(1L, 1L, LiveInteractionFragment.this.diggColor, 1);
        ++LiveInteractionFragment.this.tapCount;
        if(!LiveInteractionFragment.this.diggPending) {
          LiveInteractionFragment.this.diggPending = true;
          LiveInteractionFragment.this.handler.postDelayed(LiveInteractionFragment.this.diggRunnable, LiveInteractionFragment.this.diggIntervalSeconds * 1000);
        }

        return true;
      }
    }
  }

  /**
   * onControlMessage calls it with 3 when control action 1 arrives and 2 when action 2 arrives.
   */
  public interface StatusListener {
    void onStatusChanged(int status);
  }
}
