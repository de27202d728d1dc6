/*
 * Adds a voice page to the emoji panel. The page's touch listener starts a MediaRecorder on press
 * and stops it on lift or cancel, and a centred hint popup shows while it runs. The length and
 * file path of a finished recording go to the fragment, which must implement
 * VoiceRecordCompleteCallback.
 */
package com.welranex.together.ui.view.enter;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norbevan.together.R;
import com.welranex.together.ui.view.EnterLayoutAnimSupportContainer;
import com.welranex.together.utils.Utils;

import java.io.File;

/**
 * The input bar with emoji and a voice page (R.id.enter_voice_page, opened by R.id.enter_voice):
 * holding the record button records an AMR note, which goes to the fragment when the finger
 * lifts. A subscription room also gets a button (R.id.enter_home) to its home page.
 */
public class EnterVoiceLayout extends EnterEmojiLayout {

	public interface VoiceRecordCompleteCallback {
		void recordFinished(long duration, String voicePath);
	}

	private final VoiceRecordCompleteCallback recordCallback;
	private PopupWindow recordingWindow;
	private MediaRecorder recorder;
	private File voiceFile;
	private long recordStart;

	public EnterVoiceLayout(ActionBarActivity activity, Fragment fragment, View.OnClickListener sendClick) {
		super(activity, fragment, sendClick, Type.Default, EmojiType.Default);
		// Throws a ClassCastException here if the fragment does not implement
		// VoiceRecordCompleteCallback.
		recordCallback = (VoiceRecordCompleteCallback) fragment;
		activity.findViewById(R.id.enter_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnterPanelShowing() && View.VISIBLE == panel.findViewById(R.id.enter_voice_page).getVisibility()) {
					closeEnterPanel();
				} else {
					openEnterPanel(R.id.enter_voice_page);
				}
			}
		});
		activity.findViewById(R.id.enter_voice_page).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
					startRecording(v);
				} else if (MotionEvent.ACTION_UP == event.getActionMasked() || MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
					stopRecording();
				}
				// Returning true keeps the rest of the gesture, including the lift, coming to this
				// listener.
				return true;
			}
		});
	}

	private void startRecording(View anchor) {
		// Each recording gets a new file in the cache directory, named after the current time in
		// milliseconds.
		voiceFile = new File(activity.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs the source, format, encoder and output file set in this order
			// before prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// On any setup failure the recorder is released and cleared and no popup appears, so
			// the later stopRecording returns at once.
			recorder.release();
			recorder = null;
			return;
		}
		// elapsedRealtime is monotonic, so changes to the wall clock do not affect the measured
		// length.
		recordStart = SystemClock.elapsedRealtime();
		TextView hint = new TextView(activity);
		hint.setText("正在录音，松开发送");
		hint.setPadding(40, 40, 40, 40);
		hint.setBackgroundColor(0xCC000000);
		hint.setTextColor(0xFFFFFFFF);
		recordingWindow = new PopupWindow(hint, View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		recordingWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		recordingWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		recordingWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private void stopRecording() {
		// The popup is closed first, so it goes away even when recording never started.
		removeTempWindow();
		if (null == recorder) {
			return;
		}
		// A press at 10000 ms and a lift at 12500 ms since boot give 2500 ms.
		long duration = SystemClock.elapsedRealtime() - recordStart;
		try {
			recorder.stop();
		} catch (RuntimeException tooShort) {
			// stop throws when no audio was captured, as after a very short press, and such a note
			// is not sent.
			duration = 0;
		}
		recorder.release();
		recorder = null;
		if (duration > 0) {
			recordCallback.recordFinished(duration, voiceFile.getAbsolutePath());
		}
	}

	/**
	 * Shows the button to the subscription's home page.
	 */
	public void showHomeButton(final String homeUrl, boolean flag) {
		View home = activity.findViewById(R.id.enter_home);
		home.setVisibility(View.VISIBLE);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each call replaces the tap action, so the last homeUrl given is the one opened.
				Utils.startBrowser(activity, homeUrl, null, null);
			}
		});
	}

	/**
	 * Closes the recording window, if it is up.
	 */
	public void removeTempWindow() {
		if (null != recordingWindow) {
			recordingWindow.dismiss();
			recordingWindow = null;
		}
	}

	public EnterLayoutAnimSupportContainer getEnterLayoutAnimSupportContainer() {
		return container;
	}
}
