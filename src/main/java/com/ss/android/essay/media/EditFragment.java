/*
 * Runs the video edit screen. It previews the recorded clip through NXPlayer, lets the user pick
 * background music, and balances original sound against that music with one seek bar. Edit state
 * lives in an EditInfo that travels through the activity's "edit_info" extra, so it survives
 * leaving for senior editing and a pause/resume. Lifecycle order matters: onCreateView builds the
 * player and views, onViewCreated wires listeners, onActivityCreated lays out the preview, onStart
 * loads EditInfo and opens the player, onResume restores playback and runs any deferred decode,
 * onPause stashes state, and onStop closes everything. A chosen track is decoded by Processor,
 * whose processerNotify installs the result through applyDubFile. finishEdit copies the final
 * sound settings onto the activity's media file.
 */
package com.ss.android.essay.media;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.essay.media.io.AudioFile;
import com.ss.android.essay.media.io.EditFile;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.play.NXPlayer;
import com.ss.android.essay.media.utils.MediaUtil;
import com.ss.android.essay.media.utils.Processor;
import com.ss.android.essay.media.widget.BGMListView;
import com.ss.android.essay.media.widget.ConfirmDialog;
import com.ss.android.essay.media.widget.MediaProgressDialog;
import com.ss.android.essay.media.widget.VideoGLView;
import com.ss.android.newmedia.ImageCache;
import com.ss.android.newmedia.ImageLoader;

import java.io.File;
import java.util.HashMap;

/**
 * Besides clicks, it answers BGM list actions, processor notifications, back presses and the
 * discard confirmation; accept and onReceiveTask return early on non-Integer tasks and otherwise
 * do nothing.
 */
public class EditFragment extends Fragment implements OnClickListener,
		SyncReceiver.TaskCallback, BackHandler, HandlerWorker.TaskAction,
		Processor.NotifyHandler, BGMListView.BgmActionListener,
		ConfirmDialog.ConfirmListener {

	/**
	 * 音量状态
	 * 
	 * 
	 * 
	 */
	private static enum VolumeType {
		/**
		 * updateVolume acts only on OriClose, which saves the bar value and zeroes it, and on
		 * OriOpen, which can restore that saved value; DubAdd only logs, and DubChange and
		 * DubClose have no branch, so all three leave the bar unchanged.
		 */
		OriClose, OriOpen, DubAdd, DubChange, DubClose;
	}

	// controllers
	private MediaMakerActivity activity;
	/**
	 * Taken from the activity; onStop cancels it.
	 */
	private HandlerWorker session;
	/**
	 * Passed to the processor as its receiver; onStop clears its queued messages.
	 */
	private SyncReceiver syncReceiver;
	/**
	 * Created lazily by startDubProcess and reopened for each decode.
	 */
	private Processor processor;
	/**
	 * Built in onCreateView, opened on editInfo.sourceMedia in onStart and closed in onStop.
	 */
	private NXPlayer player;

	// datas

	/**
	 * 编辑信息类
	 * 
	 * 
	 * 
	 */
	private class EditInfo {
		// 音量记忆
		protected int progress = -1;
		// 未关闭原声前原声音量
		protected int savedVolume = -1;
		// 音乐源媒体信息
		protected MediaFile sourceMedia;
		// 音乐视频信息
		protected MediaFile dubMedia;
		// 音乐列表状态
		protected Object bgmInfo;
	}

	/**
	 * The activity's shared media object; only finishEdit writes edit results back to it, while
	 * all other edits go to the clones inside editInfo.
	 */
	private MediaFile mediaFile;
	private EditInfo editInfo;
	/**
	 * Set when music is chosen while the fragment is not resumed; restorePlayer then starts the
	 * decode and clears it.
	 */
	private boolean dubPending = false;

	// views
	private VideoGLView videoView;
	private ImageButton playButton;
	private View finishButton;
	private ImageButton cancelButton;
	private TextView seniorButton;
	private BGMListView bgmList;
	private SeekBar volumeSeekBar;
	private MediaProgressDialog progressDialog;

	// settings
	private void layoutVideoPreview(int videoWidth, int videoHeight) {
		if (activity == null) {
			return;
		}

		// calculate height
		int topButtonHeight = getResources().getDimensionPixelSize(
				R.dimen.video_record_top_mask_height);

		int bottomHeight = getResources().getDimensionPixelSize(
				R.dimen.video_preview_bottom_panel_height);

		int videoPreviewWidth = Config.screenWidth;

		// A zero video width throws ArithmeticException here.
		int videoPreviewHeight = videoHeight * videoPreviewWidth / videoWidth;

		int backHeight = Config.screenHeight - topButtonHeight - bottomHeight;

		int topMargin;

		if (videoPreviewHeight > backHeight) {
			if (videoPreviewHeight > (backHeight + topButtonHeight)) {
				topMargin = 0;
			} else if (videoPreviewHeight <= (backHeight + topButtonHeight)) {
				topMargin = backHeight - videoPreviewHeight + topButtonHeight;
			} else {
				topMargin = topButtonHeight;
			}
		} else {
			topMargin = ((backHeight - videoPreviewHeight) >> 1)
					+ topButtonHeight;
		}

		View[] views = new View[] { playButton, videoView };

		for (int i = 0; i < views.length; i++) {
			LayoutParams params = (LayoutParams) views[i].getLayoutParams();

			// The play button is centered in the area above the bottom panel, whatever the video
			// size.
			if (i == 0) {
				int playHeight = params.height;
				params.setMargins((Config.screenWidth - params.width) >> 1,
						((backHeight + topButtonHeight) >> 1)
								- (playHeight >> 1), 0, 0);
			} else {
				params.width = videoPreviewWidth;
				params.height = videoPreviewHeight;
				params.setMargins(0, topMargin, 0, 0);
			}
			// Passing 0 removes CENTER_IN_PARENT so the top margin takes effect, while horizontal
			// centering is kept.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			views[i].setLayoutParams(params);
		}
	}

	/**
	 * 更新音量控制条数值与媒体状态
	 * 
	 * @param type
	 */
	private void updateVolume(VolumeType type) {
		// 调整音量
		int volumeValue = volumeSeekBar.getProgress();

		// The current value is saved so that reopening the original can put it back.
		if (VolumeType.OriClose == type) {
			editInfo.savedVolume = volumeValue;

			volumeValue = 0;

			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "setVolumeValue close ori");
			}

		} else if ((VolumeType.OriOpen == type)
				|| (VolumeType.DubAdd == type)) {

			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "setVolumeValue open ori");
			}

			// Restores only when the bar sits at 0 and a value was saved; -1 means nothing was
			// saved.
			if (VolumeType.OriOpen == type && volumeValue == 0
					&& editInfo.savedVolume != -1) {
				volumeValue = editInfo.savedVolume;
			}
		}

		// If the value changes, SeekBar calls VolumeChangeListener, which pushes the new volumes
		// to the files and player.
		volumeSeekBar.setProgress(volumeValue);
	}

	// =================
	// volume control
	// =================
	/**
	 * 音量滑动Listener
	 */
	public class VolumeChangeListener implements OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {

			// Progress 0..100 maps to two capped volumes: 50 gives both 1.0, 25 gives video 0.5
			// and dub 1.0, 80 gives video 1.0 and dub 0.4. Only progress 0 silences the original
			// and only 100 silences the dub.
			float percent = progress * 1.0f / 100;

			// 进度50时原声与配乐音量均为1，向一侧滑动时另一侧音量减小
			float videoVolumePercent = percent * 2;

			float dubVolumePercent = (1 - percent) * 2;

			videoVolumePercent = videoVolumePercent >= 1 ? 1
					: videoVolumePercent;

			dubVolumePercent = dubVolumePercent >= 1 ? 1 : dubVolumePercent;

			// Reaching zero switches the original off in both the list and sourceMedia; any
			// nonzero value switches it back on, so the bar and the toggle stay in step.
			if (videoVolumePercent == 0) {
				if (editInfo.sourceMedia.isOriginal()) {
					bgmList.setOriginalOpen(false);
					editInfo.sourceMedia.setOriginalStatus(false);
				}

			} else {
				if (!editInfo.sourceMedia.isOriginal()) {
					bgmList.setOriginalOpen(true);
					editInfo.sourceMedia.setOriginalStatus(true);
				}
			}

			AudioFile dubFile = editInfo.sourceMedia.getDubFile();
			AudioFile audioFile = editInfo.sourceMedia.getAudioFile();

			// Without a dub track only the original volume is stored.
			if (dubFile != null) {
				if (audioFile != null) {
					audioFile.setVolume(videoVolumePercent);
				}
				dubFile.setVolume(dubVolumePercent);

			} else if (audioFile != null) {
				audioFile.setVolume(videoVolumePercent);
			}

			// The live player is updated only while open; the AudioFile volumes above are set
			// either way.
			if (player.isOpen()) {
				// 设置音量
				player.setVolume(0, videoVolumePercent);
				player.setVolume(1, dubVolumePercent);

			}

			// Saved so loadEditInfo can put the bar back after returning.
			editInfo.progress = progress;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {

			AppLog2.onEvent(activity, "Video_edit", "move_sound_bar");
		}

	}

	/**
	 * 加载控制器及时间轴
	 */
	private void setupViews() {
		// 设置音量滑动条拖拽
		playButton.setOnClickListener(this);
		videoView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		bgmList.setActionClickListener(this);
		seniorButton.setOnClickListener(this);
		// The listener reads editInfo, so it must not fire before loadEditInfo has set it in
		// onStart.
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());

		int avatarSize = getResources().getDimensionPixelSize(R.dimen.bgm_avatar_size);
		ImageLoader imageLoader = new ImageLoader(0, new TaskInfo(),
				new ImageCache(getActivity()), avatarSize, false, avatarSize >> 1, true);
		bgmList.setAvatarLoader(imageLoader);
	}

	private void loadEditInfo() {

		// Reuses an EditInfo stored by onPause, onBgmRemoved, onBgmSelected or openSeniorEditing;
		// if the extra is empty, the field keeps its current value, and only a null field builds
		// fresh state.
		Object obj = activity.getExtra("edit_info");

		if (obj != null && obj instanceof EditInfo) {
			editInfo = (EditInfo) obj;
		}

		// 初始化配音数据
		if (editInfo == null) {
			editInfo = new EditInfo();

			// Cloned so edits leave mediaFile untouched until finishEdit.
			editInfo.sourceMedia = mediaFile.clone();

			if (editInfo.sourceMedia.getAudioFile() != null) {
				editInfo.sourceMedia.setOriginalStatus(true);
				editInfo.sourceMedia.getAudioFile().setVolume(1);
			} else {
				editInfo.sourceMedia.setOriginalStatus(false);
			}

			// dubMedia is the decode job for the chosen music: a copy without video, whose audio
			// output goes to a temp path.
			editInfo.dubMedia = editInfo.sourceMedia.clone();
			editInfo.dubMedia.setVideoFile(null);

			AudioFile audioFile = editInfo.dubMedia.getAudioFile();

			if (audioFile == null) {
				audioFile = new AudioFile();
				editInfo.dubMedia.setAudioFile(audioFile);
			}

			audioFile.setPath(MediaUtil.getDubTempPath(activity));

			// The decoded music copies the source audio format when the clip has sound, otherwise
			// the AudioFile defaults.
			if (mediaFile.getAudioFile() != null) {
				AudioFile sourceAudio = mediaFile.getAudioFile();
				// init
				audioFile.setChannel(sourceAudio.getChannel());
				audioFile.setSampling(sourceAudio.getSamplingHz());
				audioFile.setBitsPerSampling(sourceAudio.getBitsPerSampling());
			} else {
				audioFile.setChannel(AudioFile.getDefaultChannel());
				audioFile.setSampling(AudioFile.getDefaultSampling());
				audioFile.setBitsPerSampling(AudioFile
						.getDefaultBitsPerSample());
			}

			editInfo.dubMedia.setModel(MediaFile.DECODE_RANGE_MODEL);

			// 50 is the point where both volumes are 1.0.
			editInfo.progress = 50;
		}

		// The extra is cleared once consumed; later onStart calls keep the field as it is.
		activity.putExtra("edit_info", null);

		// Restores the saved list state, or starts the list from the clip duration.
		if (editInfo.bgmInfo != null) {
			bgmList.setState(editInfo.bgmInfo);
		} else {
			bgmList.updateState(mediaFile.getDuration(), true, -1, 0, null);
		}

		volumeSeekBar.setProgress(editInfo.progress);

		if (editInfo.sourceMedia.getEditFile() == null) {
			editInfo.sourceMedia.setEditFile(mediaFile.getEditFile());
		}
	}

	/**
	 * 恢复状态并播放视频
	 */
	private void restorePlayer() {

		EditFile file = mediaFile.getEditFile();

		// With deleted frames the player gets the frame state and the audio end position;
		// otherwise it gets frame state only when a video muxer exists, and end position 0.
		if (file != null && file.getVideoDeletedFrames() > 0) {
			player.setFramesInfo(file.getFramesState());
			player.setEndPosition(file.getAudioEndPosition());

		} else {
			player.setFramesInfo(mediaFile.getVideoMuxer() != null && file != null ? file
					.getFramesState() : null);
			player.setEndPosition(0);
		}

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "step 0");
		}

		// Runs the decode that onBgmSelected deferred because the fragment was not resumed.
		if (dubPending) {
			startDubProcess();
			dubPending = false;
		}

		player.showCover();

		if (playButton.getVisibility() != View.VISIBLE) {
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private void togglePlayback() {
		if (!player.isOpen()) {
			return;
		}

		// isPlaying returns 1 while playing.
		if (player.isPlaying() == 1) {
			pausePlayback();
		} else {
			playVideo();
		}
	}

	private void showProgressDialog() {

		// Locks editInfo, as processerNotify does when dismissing, so creating and dismissing the
		// dialog cannot interleave.
		synchronized (editInfo) {
			if (progressDialog == null) {
				progressDialog = new MediaProgressDialog(activity,
						R.style.media_video_progress_dialog,
						R.layout.media_dub_dialog_layout, null);

				int size = getResources().getDimensionPixelOffset(
						R.dimen.media_loop_progress_dialog_size);

				progressDialog.setSize(size, size);
				progressDialog.setStyle(MediaProgressDialog.STYLE_NO_TOUCH);
			}
			progressDialog.show();
		}
	}

	private void finishEdit() {
		AppLog2.onEvent(activity, "Video_edit", "Next_step");

		// Picks the analytics event: a local track, a named track with a dub file, or no music.
		if (bgmList.isBgmSelected()) {
			AppLog2.onEvent(activity, "Video_edit", "local_use");

		} else if (editInfo.sourceMedia.getDubFile() != null
				&& bgmList.getBgmPath() != null) {
			AppLog2.onEvent(activity, "Video_edit", "music_"
					+ MediaUtil.getDubName(bgmList.getBgmPath()) + "_use");

		} else {
			AppLog2.onEvent(activity, "Video_edit", "music_无配乐_use");
		}

		// From here the edits are written back to the shared media file.
		mediaFile.setOriginalStatus(editInfo.sourceMedia.isOriginal());

		AudioFile awaitDubMedia = editInfo.sourceMedia.getDubFile();

		if (awaitDubMedia != null) {
			mediaFile.setDubFile(editInfo.sourceMedia.getDubFile());

			// Same formula as the listener: progress 30 gives original 0.6 and dub 1.0. With the
			// original closed, the dub plays at full volume.
			if (mediaFile.isOriginal()) {
				int progress = volumeSeekBar.getProgress();
				float oriVolume = (progress * 1.0f / 100) * 2;
				float dubVolume = (1 - progress * 1.0f / 100) * 2;

				oriVolume = oriVolume > 1 ? 1 : oriVolume;
				dubVolume = dubVolume > 1 ? 1 : dubVolume;

				awaitDubMedia.setVolume(dubVolume);

				if (mediaFile.getAudioFile() != null) {
					mediaFile.getAudioFile().setVolume(oriVolume);
				}
			} else {
				awaitDubMedia.setVolume(1);
			}

		} else if (mediaFile.getAudioFile() != null) {
			mediaFile.getAudioFile().setVolume(1);
		}

		activity.showCoverFragment();
	}

	/**
	 * 加载配置编辑模块
	 */
	private void openSeniorEditing() {
		AppLog2.onEvent(activity, "Video_edit", "advanced_editing");

		// Saves the list state and puts EditInfo in the extras, so loadEditInfo restores it when
		// this fragment starts again.
		editInfo.bgmInfo = bgmList.getState();

		activity.putExtra("edit_info", editInfo);
		activity.showSeniorFragment();
	}

	private void playVideo() {
		AppLog2.onEvent(activity, "Video_edit", "play_video");

		// Status 3 goes through rePlay; any other status calls play.
		if (player.getStatues() == 3) {
			player.rePlay();
		} else {
			player.play();
		}

		if (playButton.getVisibility() != View.GONE) {
			playButton.setVisibility(View.GONE);
		}
	}

	private void pausePlayback() {
		if (player.isPlaying() == 1) {
			player.pause();

			if (playButton.getVisibility() != View.VISIBLE) {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void applyDubFile() {

		// Cloned so sourceMedia owns its own AudioFile, while dubMedia's instance is reused and
		// renamed by the next startDubProcess.
		AudioFile dubFile = editInfo.dubMedia.getAudioFile().clone();

		AudioFile originalDubFile = editInfo.sourceMedia.getDubFile();

		// Replacing music keeps the previous music volume; first-time music takes it from the bar,
		// e.g. progress 75 gives 0.5 and 50 gives 1.0.
		if (originalDubFile != null) {
			dubFile.setVolume(originalDubFile.getVolume());
		} else {
			// 如果之前无配乐则为默认音量
			float dubVolume = (100 - volumeSeekBar.getProgress()) / 100.0f * 2;
			dubVolume = dubVolume > 1 ? 1 : dubVolume;
			dubFile.setVolume(dubVolume);
		}

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "set dub file");
		}

		editInfo.sourceMedia.setDubFile(dubFile);

		// A decode that finishes while the player is closed needs no redo on resume: sourceMedia
		// holds its result, which onStart opens.
		if (player.isOpen()) {
			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "set dub file player is open");
			}
			player.setDubSource(dubFile);

			// Starts playback if stopped; otherwise restarts so the new track plays from the
			// beginning.
			if (player.isPlaying() == 0) {
				playVideo();
			} else {
				player.rePlay();
			}
		}

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "set dub file step");
		}

		if (originalDubFile == null) {
			updateVolume(VolumeType.DubAdd);
		}

		if (!volumeSeekBar.isEnabled()) {
			volumeSeekBar.setEnabled(true);
		}

		// The old dub file is deleted only after sourceMedia and the player have switched to the
		// new one.
		if (originalDubFile != null) {
			originalDubFile.delete();
		}
	}

	@Override
	public void onBgmRemoved() {
		// Stores the list state in the extras so a later onStart restores it.
		editInfo.bgmInfo = bgmList.getState();
		activity.putExtra("edit_info", editInfo);
	}

	/**
	 * 删除视频
	 */
	@Override
	public void onDialogClick(DialogInterface dialog, int requestType,
			int buttonId) {

		// Only the neutral button acts; request type 2 is the one handleBackPressed shows.
		if (DialogInterface.BUTTON_NEUTRAL != buttonId) {
			return;
		}

		switch (requestType) {
		case 2:
			if (player.isPlaying() == 1) {
				player.stop();
			}
			HashMap<String, String> contents = new HashMap<String, String>();
			contents.put("reference", "video_edit");
			AppLog2.onEventWithParams(activity, "pv_cut_video", contents, 0);
			// With editInfo null, onPause stores null, so loadEditInfo builds fresh state next
			// time.
			editInfo = null;
			activity.handleBack();
			break;
		}

	}

	@Override
	public void accept(Object task) {
		if (!(task instanceof Integer)) {
			return;
		}
	}

	@Override
	public boolean handleBackPressed() {
		FragmentManager manager = activity.getSupportFragmentManager();
		// Leaving always asks first; the text depends on whether open type is 3, and the discard
		// itself happens in onDialogClick.
		ConfirmDialog.show(
				2,
				manager,
				activity.getOpenType() == 3 ? R.string.video_discard_current_cut_video
						: R.string.video_discard_current_record_video, this);
		return false;
	}

	@Override
	public void onBgmSelected(String bgmPath, int startTime, int defDubIndex) {

		// A null path removes the music from both sourceMedia and the player.
		if (bgmPath == null) {
			editInfo.sourceMedia.setDubFile(null);
			player.setDubSource(null);
			return;
		}

		File file = new File(bgmPath);

		if (!file.exists()) {
			Toast.makeText(activity, R.string.media_file_not_exist,
					Toast.LENGTH_SHORT).show();
			return;

		}
		// The decode window is the clip's length from the chosen start: start 10000 with duration
		// 15000 ends at 25000.
		editInfo.dubMedia.setStartTime(startTime);
		editInfo.dubMedia.setEndTime(startTime + mediaFile.getDuration());
		editInfo.dubMedia.setPath(bgmPath);

		// When resumed, the decode starts at once; otherwise it is deferred and EditInfo goes to
		// the extras so onStart reloads the job.
		if (isResumed()) {
			startDubProcess();
			editInfo.bgmInfo = bgmList.getState();
		} else {
			dubPending = true;
			editInfo.bgmInfo = bgmList.getState();
			activity.putExtra("edit_info", editInfo);
		}
	}

	public void startDubProcess() {
		// The output file name comes from the music path.
		editInfo.dubMedia.getAudioFile().setPath(
				MediaUtil.getDubTempPath(activity,
						MediaUtil.getDubTempName(editInfo.dubMedia.getPath())));

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "on dub change");
		}

		// A dialog appears only while the player is open; otherwise it is nulled, so
		// processerNotify has nothing to dismiss.
		if (player.isOpen()) {
			showProgressDialog();
		} else {
			progressDialog = null;
		}

		if (processor == null) {
			processor = new Processor();
		}
		// A decode still running is closed before the new one is opened.
		if (processor.isOpen()) {
			processor.close();
		}
		processor.open(syncReceiver, this);
		processor.decode(editInfo.dubMedia);
	}

	@Override
	public void onOriginalSoundToggled(boolean originalOpen) {
		// A clip without audio has no original sound to toggle.
		if (mediaFile.getAudioFile() == null) {
			return;
		}

		if (!originalOpen) {

			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "close ori");
			}

			editInfo.sourceMedia.setOriginalStatus(false);

		} else {

			editInfo.sourceMedia.setOriginalStatus(true);

			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "open ori");
			}
		}

		updateVolume(originalOpen ? VolumeType.OriOpen : VolumeType.OriClose);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 这里填写video view参数
		layoutVideoPreview(mediaFile.getVideoFile().getWidth(), mediaFile
				.getVideoFile().getHeight());
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.video_preview_cancel_btn:
			AppLog2.onEvent(activity, "Video_edit", "back");
			activity.onBackPressed();
			break;

		case R.id.video_preview_finish_btn:
			finishEdit();
			break;

		case R.id.video_preview_senior_btn:
			openSeniorEditing();
			break;

		case R.id.video_preview_play_button:
			// The play button pauses directly; otherwise togglePlayback, which does nothing while
			// the player is closed.
			if (player.isPlaying() == 1) {
				player.pause();
				playButton.setVisibility(View.VISIBLE);
			} else {
				togglePlayback();
			}
			break;

		case R.id.video_preview_video_view:
			togglePlayback();
			break;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "--------onCreateView");
		}

		View view = inflater
				.inflate(R.layout.media_edit_fragment, container, false);
		// config controllers
		activity = (MediaMakerActivity) getActivity();
		mediaFile = activity.getMediaFile();
		// The player is bound to the activity's media file and then to the GL view below.
		player = new NXPlayer(mediaFile);
		session = activity.getAsyncThread();
		syncReceiver = activity.getSyncReceiver();

		videoView = (VideoGLView) view
				.findViewById(R.id.video_preview_video_view);
		player.setView(videoView);
		playButton = (ImageButton) view
				.findViewById(R.id.video_preview_play_button);
		finishButton = view.findViewById(R.id.video_preview_finish_btn);
		cancelButton = (ImageButton) view
				.findViewById(R.id.video_preview_cancel_btn);
		seniorButton = (TextView) view.findViewById(R.id.video_preview_senior_btn);
		bgmList = (BGMListView) view
				.findViewById(R.id.video_preview_music_choose_list_view);
		volumeSeekBar = (SeekBar) view
				.findViewById(R.id.video_preview_seekbar_view);

		AppLog2.onEvent(activity, "Video_edit", "enter");
		return view;
	}

	@Override
	public void onPause() {
		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "---->start onPause---------");
		}

		super.onPause();

		// Playback stops and EditInfo is stashed before the view is hidden; onResume shows it
		// again.
		player.stop();

		activity.putExtra("edit_info", editInfo);
		videoView.setVisibility(View.GONE);

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "---->end onPause---------");
		}
	}

	@Override
	public void onReceiveTask(Object task) {
		if (!(task instanceof Integer)) {
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "--------onResume");
		}

		activity = (MediaMakerActivity) getActivity();

		if (videoView.getVisibility() != View.VISIBLE) {
			videoView.setVisibility(View.VISIBLE);
		}

		restorePlayer();
	}

	@Override
	public void onStart() {

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "--------onStart");
		}

		super.onStart();
		loadEditInfo();

		// The player opens on the edited clone with its music; the muxer comes from the shared
		// media file.
		if (!player.isOpen() && editInfo.sourceMedia != null) {
			player.open(editInfo.sourceMedia);
			player.setVideoMuxer(mediaFile.getVideoMuxer());

			if (Config.DEBUG) {
				Logger.i(getClass().getName(), "onstart open player");
			}
		}
	}

	@Override
	public void onStop() {

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "---->start onStop---------");
		}

		super.onStop();

		// Closes the player, drops queued receiver messages and cancels the async session, in that
		// order.
		player.close();
		syncReceiver.clearMessage();
		session.cancel();

		if (Config.DEBUG) {
			Logger.i(getClass().getName(), "---->end onStop---------");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews();
	}

	@Override
	public void processerNotify(int process, int status, long duration) {
		// Acts only on status 0 from process type 2: it dismisses the dialog under the editInfo
		// lock, closes the processor, then installs the decoded file.
		if (status == 0 && processor.getProcessType() == 2) {

			synchronized (editInfo) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			processor.close();
			applyDubFile();
		}
	}
}
