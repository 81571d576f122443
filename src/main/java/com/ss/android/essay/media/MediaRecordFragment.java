/*
 * Runs a hold-to-record camera screen: pressing the controller button starts or resumes the
 * recorder, and releasing it pauses the recorder and commits the segment. While recording, a task
 * with id 101 re-queues itself on the HandlerWorker and turns recorder time into packed progress
 * values. It sends these to the SyncReceiver, whose onReceiveTask callback redraws the
 * ProgressView and finishes once audio passes the maximum duration. The recorder is opened only
 * after both onResume has built it and the surface exists. A type 3 reply then enables the
 * controls and starts a stepwise fade of the black mask over the preview.
 */
package com.ss.android.essay.media;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ss.android.common.applog.AppLog2;
import com.ss.android.common.util.Logger;
import com.ss.android.essay.media.io.MediaFile;
import com.ss.android.essay.media.io.VideoFile;
import com.ss.android.essay.media.record.MediaRecorder;
import com.ss.android.essay.media.widget.ConfirmDialog;
import com.ss.android.essay.media.widget.ProgressView;

import java.util.HashMap;

/**
 * Fragment for scheme - record.
 *
 */
public class MediaRecordFragment extends Fragment implements  
								SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, 
								SyncReceiver.TaskCallback, BackHandler, MediaRecorder.RecorderCallback, 
								HandlerWorker.TaskAction, ConfirmDialog.ConfirmListener {
	
	// quartic ease-out curve, turned into a fading alpha value
	private static final int fadeAlpha(float t, float b , float c, float d){  
	        // With b=0, c=255 and d=20: t=0 gives 255 (opaque), t=10 gives (int)(255-239.06)=15,
	        // and t=20 gives 0, so the value falls fast at first and levels out near zero.
	        t = t / d - 1;  
	        return (int)(255 - (-c * (t * (t * t * t) - 1) + b));  
	     }  
	
	/**
	 * Default preview size; initViews passes these same values to refinePreview, which does
	 * nothing when its arguments equal them.
	 */
	public int previewWidth = 480;

    public int previewHeight = 720;

    /**
     * Guarded by lock together with the recorder null check so that the open task is posted from
     * whichever of surfaceCreated or onResume finds the other's condition already met.
     */
    protected boolean surfaceReady = false;
	
	protected MediaMakerActivity activity;
	
	protected ImageButton controllerButton = null, flashButton = null, frontButton = null, cancelButton = null;
	protected LinearLayout progressContainer = null;
	protected SurfaceView previewView =null;
	protected ProgressView progressView = null;
	protected ImageButton deleteButton = null;
	protected Button nextButton;
	protected ImageView recordMask;
	
	protected View maskLeft, maskRight, maskBottom;
	
	/**
	 * Pixel width of the progress bar's parent, measured lazily; zero means not yet known, and no
	 * progress can be computed until it is set.
	 */
	protected int progressWidth = 0;

	protected HandlerWorker worker;
	
	protected SyncReceiver receiver;
	
	protected MediaRecorder recorder;
	
	protected MediaFile mediaFile;
	
	/**
	 * True from touch-down on the controller until touch-up; it keeps the status 2 polling loop
	 * alive after the recorder stops running.
	 */
	private boolean recording = false;
	
	/**
	 * Returns null when the width is unknown or when the bar would move by 3 pixels or less, so
	 * small changes send no message.
	 */
	private Integer progressParameter(long duration){
		if(progressView!=null){
			if(progressWidth <=0){
				if(previewView.getParent() != null)
					progressWidth = ((ViewGroup)progressView.getParent()).getMeasuredWidth();
			}
			if(progressWidth!=0){
				int oldP = progressView.progress;
				// Maps elapsed milliseconds to pixels, e.g. width 720, duration 5000, max 10000
				// gives 360.
				int newP = (int) (progressWidth * duration / mediaFile.getMaxDuration());
					// Type 1 marks the last 2000 ms before the maximum, type 0 any earlier point;
					// the bar value is packed as the parameter.
					if(!(oldP > 0 &&  Math.abs(newP - oldP)<=3 && newP != 0))
						return SyncReceiver.getParameter((duration > mediaFile.getMaxDuration() - 2000)?1:0, newP);
			}
		}
		return null;
	}
	
	
	/**
	 * Statuses 0 and 1 poll progress while the recorder runs; status 2 keeps signalling the
	 * receiver until the user releases the button.
	 */
	private void handleStatus(int status){
		if(status == 0 || status == 1) {
			int maxDuration = mediaFile.getMaxDuration();
			int audioTime = (int) recorder.getAudioTime();
			if(Config.DEBUG)
				Logger.i(getClass().getName(), "asyncProcess start " + "progress:" + recorder.getRecordTime()+",maxDuration:"+maxDuration+",audioTime"+audioTime);
			// Once audio reaches the maximum, a type 1 message is sent instead so the receiver
			// checks whether to finish.
			if(audioTime < maxDuration){
				Integer parameter = progressParameter(recorder.getRecordTime());
				if(parameter != null){
					receiver.send(this, parameter);
				}
			} else {
				receiver.send(this, SyncReceiver.getParameter(1));
			}
			
			// Recorder status 0 is the state stopRecording pauses from; polling repeats every 100
			// ms while running, otherwise it drops to status 2 after 1000 ms if the button is
			// still held.
			if(recorder.getStatus() == 0  && recorder.isRunning()) {
				worker.enqueue(101, this, HandlerWorker.pack(status), 100, true);
			} else if(recording) {
				worker.enqueue(101, this, HandlerWorker.pack(2), 1000, true);
			}
				
		} else if(status == 2) {
			if(recording){
				receiver.send(101, this, SyncReceiver.getParameter(status),0,true);
				worker.enqueue(101, this, HandlerWorker.pack(status), 100, true);
			}
		}
	}
	
	private void updateProgress(int progress, long duration){
		progressView.progress = progress;
		progressView.invalidate();
	}
	
	private void handleReceived(Object data){
		int v = SyncReceiver.getParameterValue(data);
		int type = SyncReceiver.getParameterType(data);
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "v:" + v + ",type" + type);
		
		// Reaching the full bar width or getting type 1 or 2 triggers a check of audio time; with
		// max 10000 ms recording ends at 10250 ms or later, the 250 ms margin letting audio run
		// past the limit.
		if(v == progressWidth || 2 == type || type == 1){
			long endTs = recorder.getAudioTime();
			if(Config.DEBUG)
				Logger.i(getClass().getName(), "audio stop time:" + endTs);
			if(endTs >=  mediaFile.getMaxDuration() + 250){
				recorder.pause();
				syncVideoFile();
				finishRecord();
			}
		}
		
		// Types 0 and 1 draw the reported width; type 2 snaps the bar to full width.
		if(type == 0 || 1 == type){
			if(v > 0){
				updateProgress(v, recorder.getAudioTime());
			}
		} else if(type == 2 && v > 0){
			if(progressView.progress != progressWidth){
				progressView.progress = progressWidth;
				progressView.invalidate();
			}
		} 
		
		if(type != 1 && 2 == type && recording){
		}
	}

	
	private void updateProgressView(){
		
		// Restores the bar from what is already saved; the low 16 bits of the packed parameter are
		// taken as the pixel value, and a zero duration empties the bar.
		long realDuration = mediaFile.getDuration();
		if(realDuration!= 0){
			Integer progressParam = progressParameter(realDuration);
			if(progressParam!=null)
				updateProgress(progressParam.intValue() & 0xFFFF, realDuration);
		} else {
			updateProgress(0, realDuration);
		}
	}

	private void confirmDiscard(){
		ConfirmDialog dialog = ConfirmDialog.newInstance(1);
		dialog.setMessage(R.string.video_discard_current_record_video);
		dialog.setConfirmText(R.string.video_discard_current);
		dialog.setCancelText(R.string.video_cancel_current);
		dialog.setListener(this);
		dialog.show(activity.getSupportFragmentManager());
	}
	
	/**
	 * Zeroes frame and audio counts and clears edit data before stopping, then clears the media
	 * file and resets the recorder for a fresh take.
	 */
	private void discardRecording(){
		if(mediaFile.getVideoFile() != null)
			mediaFile.getVideoFile().setFrames(0);
		
		if(mediaFile.getAudioFile() != null)
			mediaFile.getAudioFile().setDuration(0);
		
		if(mediaFile.getEditFile() != null){
			mediaFile.getEditFile().setFrames(null);
			mediaFile.getEditFile().setVideoEditInfos(null);
		}
		progressView.progress = 0;
		progressView.invalidate();
		recorder.stop(); 
		mediaFile.clear();
		recorder.reset();
	}
	
	private void startRecording(){
		if(Config.DEBUG){
			Logger.i(getClass().getName(),">>>>>start record<<");
		}
		// Recording needs at least 4000 ms of allowed duration; otherwise only a toast is shown.
		if(mediaFile.getMaxDuration() <  4000){
			Toast.makeText(activity, R.string.meida_record_disk_to_min, Toast.LENGTH_SHORT).show();
		} else { 
			recording = true;
			// Status 2 starts a fresh recording and status 1 resumes a paused one; both begin the
			// progress poll at status 0 after 100 ms.
			if(recorder.getStatus() == 2){
				try {
					recorder.start();
					nextButton.setEnabled(false);
					deleteButton.setEnabled(false);
				} catch(Exception e){
					nextButton.setEnabled(false);
					Toast.makeText(activity, R.string.openCarmeErrorMsg, Toast.LENGTH_SHORT).show();
					return;
				}
				worker.enqueue(101, this, HandlerWorker.pack(0), 100, true);
			} else if(recorder.getStatus() == 1) {
				// If the paused take already holds the full duration, the status 2 loop runs
				// instead of resuming.
				if(recorder.getAudioTime() < mediaFile.getMaxDuration()){
					recorder.resume();
					nextButton.setEnabled(false);
					deleteButton.setEnabled(false);
					worker.enqueue(101, this, HandlerWorker.pack(0), 100, true);
				} else {
					worker.enqueue(101, this, HandlerWorker.pack(2), 100, true);
				}
			}
		}
	}
	
	/**
	 * The recorder is paused first so that the synced frame count and audio time, and the
	 * committed segment end, are final; the poll task and its pending messages are dropped before
	 * the bar is redrawn.
	 */
	private void stopRecording(){

		if(null != recorder && recorder.getStatus() == 0){
			recorder.pause();
			nextButton.setEnabled(true);
			deleteButton.setEnabled(true);
			worker.cancel(101);
			receiver.clearMessage(101);
			syncVideoFile();
			recorder.commitSegment(recorder.getAudioTime());
			
			updateProgressView();
		}
		recording = false;
	}
	
	private void exitActivity(){
		if(activity != null)
			this.activity.onBackPressed();
	}
	
	/**
	 * Moves to the edit screen only if the bar reports enough length and the duration is positive,
	 * which also guards the rate division.
	 */
	private void finishRecord(){
		syncVideoFile();
		VideoFile videoFile = mediaFile.getVideoFile();
		long duration = mediaFile.getDuration();
		
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "audio time:" + mediaFile.getAudioFile().getDuration());
		if(progressView.isLongEnough() && duration > 0){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("reference", "take_video");
		    AppLog2.onEventWithParams(activity, "pv_video_edit", params, 0);
		    // Frames per second, e.g. 300 frames over 10000 ms gives 30.
		    videoFile.setRate(videoFile.getFrames() * 1000 / duration);
		    recorder.stop();
			deleteButton.setEnabled(true);
			nextButton.setEnabled(true);
			this.activity.showEditFragment();
		}  else {
			Toast.makeText(activity, R.string.media_record_to_short, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Copies the recorder's frame count and audio time into the media file; the video duration is
	 * then read from the media file.
	 */
	private void syncVideoFile(){
		VideoFile videoFile = mediaFile.getVideoFile();
		videoFile.setFrames(recorder.getFrameCount());
		mediaFile.getAudioFile().setDuration(((int)recorder.getAudioTime()));
		videoFile.setDuration(mediaFile.getDuration());
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(Config.DEBUG){
			Logger.i(getClass().getName(), "---------onActivityCreated-------------");
		}
		
	}

	@Override
	public void onClick(View v) {
		if(Config.DEBUG){
			Logger.i(getClass().getName(), "onClick step 0");
		}
		int buttonId = v.getId();
		if(buttonId == R.id.video_recorder_cancel_btn){
			exitActivity();
		} else if(buttonId == R.id.video_recorder_flash_btn){
			// Flash toggles only on the back camera, and switching to the front camera disables
			// the flash button.
			if(!recorder.isFrontCamera()){
				recorder.toggleFlash();
				flashButton.setSelected(recorder.isFlashOn());
			}
		} else if(buttonId == R.id.video_recorder_front_btn){
			recorder.switchCamera();
			if(recorder.isFrontCamera())
				flashButton.setEnabled(false);
			else flashButton.setEnabled(true);
		} else if(buttonId == R.id.video_recorder_delete_btn){
			confirmDiscard();
		} else if(buttonId == R.id.video_recorder_next_btn){
			finishRecord();
		}
	}
	

	/**
	 * The host must be a MediaMakerActivity, which supplies the shared worker and receiver used by
	 * every task here.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.media_recorder_fragment, container, false);
		previewView = (SurfaceView) v.findViewById(R.id.video_recorder_camera_preview_view);
		previewView.getHolder().addCallback(this);
		this.activity = (MediaMakerActivity) getActivity();
		worker = this.activity.getAsyncThread();
		receiver = this.activity.getSyncReceiver();
		return v;
	}

	/**
	 * Pausing and dropping task 101 stops the progress loop while the fragment is hidden.
	 */
	@Override
	public void onPause() {
		if(Config.DEBUG){
			Logger.i(getClass().getName(), "---------onPause-------------");
		}
		super.onPause();
		recorder.pause();
		receiver.clearMessage(101);
		worker.cancel(101);
	}

	/**
	 * Receiver-side dispatch on the packed message type: 0 to 2 update progress, 3 and 6 report
	 * recorder open success or failure, and 4 and 5 drive the mask fade.
	 */
	@Override
	public void onReceiveTask(Object data) {
		if(data instanceof Integer){
			int type = SyncReceiver.getParameterType(data);
			switch (type) {
				case 0:
				case 1:
				case 2:
					handleReceived(data);
					break;
				// Type 5 resets the mask to opaque black and restarts the fade from step 1.
				case 5:
					int color = fadeAlpha(0, 0, 255, 20);
					recordMask.setBackgroundColor(color << 24);
					receiver.send(this, SyncReceiver.getParameter(4, 1), 100);
					break;
				case 3:
					int width = recorder.getPreviewWidth();
					int height = recorder.getPreviewHeight();
					// At rotation 0 or 180 the camera size is used as is; otherwise width and
					// height are swapped before fitting the preview.
					if(recorder.getPreviewRotation() == 0 ||  recorder.getPreviewRotation() == 180){
						refinePreview(width,height);
					} else {
						refinePreview(height,width);
					}
					controllerButton.setEnabled(true);
					flashButton.setEnabled(true);
					deleteButton.setEnabled(true);
					frontButton.setEnabled(true);
					nextButton.setEnabled(true);
					int initColor = fadeAlpha(0, 0, 255, 20);
					recordMask.setBackgroundColor(initColor << 24);
					if(Config.DEBUG)
						Logger.i(getClass().getName(), "+++++++++++init recorder is ok");
					receiver.send(this, SyncReceiver.getParameter(4, 1), 100);
					break;
				case 4:
					// Keeps the low 8 bits as the fade step; steps 1 to 19 come 100 ms apart, so
					// the mask clears about 2 seconds after the fade starts.
					int alpha = (Integer)data & 0x0FFFFF & 0x00FF;
					if(alpha < 20){
						int maskAlpha = fadeAlpha(alpha, 0, 255, 20);
						recordMask.setBackgroundColor(maskAlpha << 24);
						receiver.send(this, SyncReceiver.getParameter(4, alpha + 1), 100);
					} else {
						recordMask.setVisibility(View.GONE);
						recordMask.setBackgroundColor(android.graphics.Color.BLACK);
					}
					break;
				// On open failure the preview is still sized and covered, but the controls stay
				// disabled and no fade is started.
				case 6: 
					int width1 = recorder.getPreviewWidth();
					int height1 = recorder.getPreviewHeight();
					if(recorder.getPreviewRotation() == 0 ||  recorder.getPreviewRotation() == 180){
						refinePreview(width1,height1);
					} else {
						refinePreview(height1,width1);
					}
					 color = fadeAlpha(0, 0, 255, 20);
					recordMask.setBackgroundColor(color << 24);
					if(Config.DEBUG)
						Logger.i(getClass().getName(), "+++++++++++init recorder is error");
					break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "---------onResume-------------");
		
		// The recorder is null on first resume and after onStop, so each return to the foreground
		// builds a new one.
		if(recorder == null){
			if(Config.DEBUG)
				Logger.i(getClass().getName(), "init");
			recorder = new MediaRecorder(this);
			recorder.setDisplayRotation(activity.getWindowManager().getDefaultDisplay().getRotation());
			synchronized(lock){
				if(surfaceReady){
					if(Config.DEBUG)
						Logger.i(getClass().getName() , "onResume open recorder");
					worker.postDelayed(this, HandlerWorker.pack(TASK_OPEN_RECORDER), 0);
				}
			}
		}
		updateProgressView();
	}

	@Override
	public void onStop() {
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "---------onStop-------------");
		
		super.onStop();
		
		// Releasing and nulling the recorder makes the next onResume rebuild it; all queued
		// messages and tasks are dropped so none touch the released recorder.
		recorder.stop();
		recorder.release();
		recorder = null;
		receiver.clearMessage();
		worker.cancelAll();
		
	}
	
	
	
	/**
	 * Touch-down on the controller starts recording and touch-up stops it, and both return true;
	 * other views, including the preview, return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			int buttonId = v.getId();
			if(buttonId == R.id.video_recorder_controller_btn){
				startRecording();
				return true;
			} 
			break;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			v.performClick();
			buttonId = v.getId();
			if(buttonId == R.id.video_recorder_controller_btn){
				stopRecording();
				return true;
			}	
			break;
		} 
		return false;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "---------onViewCreated-------------");
		View top = view.findViewById(R.id.video_recorder_top_mask);
		View bottom = view.findViewById(R.id.video_recorder_bottom_mask);
		activity.setupMasks(top, bottom, getResources().getDimensionPixelSize(R.dimen.video_record_bottom_panel_height));
		mediaFile = activity.getMediaFile();
		mediaFile.setSurfaceView(previewView);
		initViews();
	}
	
	/**
	 * Views are looked up through the activity; the controls stay disabled until the type 3
	 * message reports the recorder open.
	 */
	public void initViews(){
		maskBottom = activity.findViewById(R.id.video_recorder_bottom_mask);
		maskLeft =  activity.findViewById(R.id.video_recorder_left_mask);
		maskRight = activity.findViewById(R.id.video_recorder_right_mask);
		controllerButton = (ImageButton)activity.findViewById(R.id.video_recorder_controller_btn);
		flashButton = (ImageButton)activity.findViewById(R.id.video_recorder_flash_btn);
		frontButton = (ImageButton)activity.findViewById(R.id.video_recorder_front_btn);
		cancelButton = (ImageButton)activity.findViewById(R.id.video_recorder_cancel_btn);
		deleteButton = (ImageButton)activity.findViewById(R.id.video_recorder_delete_btn);
		progressContainer = (LinearLayout)activity.findViewById(R.id.video_recorder_progress_container);
		previewView.setOnTouchListener(this);
		progressView = (ProgressView) activity.findViewById(R.id.video_recorder_progress);
		nextButton = (Button) activity.findViewById(R.id.video_recorder_next_btn);
		recordMask = (ImageView)activity.findViewById(R.id.media_record_mask_while);
		
		flashButton.setOnClickListener(this);
		frontButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		controllerButton.setOnTouchListener(this);
		
		controllerButton.setEnabled(false);
		flashButton.setEnabled(false);

		deleteButton.setEnabled(false);
		frontButton.setEnabled(false);
		
		progressView.setShowIndicator(true);
		flashButton.setSelected(false);
		
		nextButton.setEnabled(false);
		
		refinePreview(previewWidth, previewHeight);
	}
	
	/**
	 * Fits the preview to the screen width while keeping the camera aspect ratio; a zero size is
	 * ignored.
	 */
	void refinePreview(int width, int height){
		if(previewWidth != width || previewHeight != height){
			if(height == 0 || width == 0)
				return;
			if(Config.DEBUG)
				Logger.i(getClass().getName(), "refinePreviewView");
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			
			final int screenWidth = dm.widthPixels;
			// E.g. a 720x1280 preview on a 1080-pixel-wide screen gives 1280*1080/720 = 1920.
			final int scaledHeight = height * screenWidth /width;
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
			rl.width = screenWidth;
			rl.height = scaledHeight;
			int topMaskHeight = activity.getResources().getDimensionPixelSize(R.dimen.video_record_top_mask_height);
			// Half of the height exceeding a screen-width square, e.g. (1920-1080)/2 = 420; a top
			// mask shorter than this gives a negative margin, clamped to 0.
			int previewOffset = (scaledHeight - screenWidth) / 2;
			int topMargin = topMaskHeight - previewOffset;
			rl.setMargins(0, topMargin<0?0:topMargin, 0, 0);
			// Clearing CENTER_IN_PARENT lets the top margin position the view, and horizontal
			// centering is kept.
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
			previewView.setLayoutParams(rl);
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "-------------surfaceChanged----------------");
	}
	
	/**
	 * Worker task code for opening the recorder, kept apart from the poll statuses 0 to 2.
	 */
	private final static int TASK_OPEN_RECORDER = 3;
	private Object lock = new Object();
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "-------------surfaceCreated----------------");
		synchronized(lock){
			surfaceReady = true;
			if(recorder!=null){
				worker.postDelayed(this, HandlerWorker.pack(TASK_OPEN_RECORDER), 0);
				if(Config.DEBUG)
					Logger.i(getClass().getName(), "surfaceCreated open recorder");
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(Config.DEBUG)
			Logger.i(getClass().getName(), "---------surfaceDestroyed-------------");
		// Cleared without the lock; only the open handshake reads it.
		surfaceReady = false;
	}

	/**
	 * Worker-side handler: statuses 0 to 2 run the progress poll, and TASK_OPEN_RECORDER opens the
	 * camera and reports type 3 on success or type 6 on failure.
	 */
	@Override
	public void accept(Object data) {
		int w = HandlerWorker.unpack(data);
		switch (w) {
			case 0:
			case 1:
			case 2:
				handleStatus(w);
			break;
			case TASK_OPEN_RECORDER:
				try {
					recorder.open(mediaFile);
				} catch(Exception e){
					Toast.makeText(this.activity, R.string.openCarmeErrorMsg, Toast.LENGTH_SHORT).show();
					receiver.send(this, SyncReceiver.getParameter(6));
					return;
				}
				
				receiver.send(this, SyncReceiver.getParameter(3));
			default:
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// When recorded time exceeds 5, a confirm dialog (id 2) is shown and false is returned;
		// otherwise true is returned.
		if(recorder.getRecordTime() > 5){
			ConfirmDialog dialog = ConfirmDialog.newInstance(2);
			dialog.setMessage(R.string.video_discard_current_record_video);
			dialog.setConfirmText(R.string.video_discard_current);
			dialog.setCancelText(R.string.video_cancel_current);
			dialog.setListener(this);
			dialog.show(activity.getSupportFragmentManager());
			return false;
		}
		return true;
	}


	@Override
	public void onConfirm(DialogInterface dialog, int whichDialog, int which) {
		
		// Dialog 1 comes from the delete button, dialog 2 from back.
		if(DialogInterface.BUTTON_NEUTRAL == which){
			// Only the neutral button acts: dialog 1 discards the take and dialog 2 hands back
			// navigation to the activity.
			if(whichDialog == 1)
				discardRecording();
			else if(whichDialog == 2){
				activity.handleBack();
			}
				
		}
		
	}

}
