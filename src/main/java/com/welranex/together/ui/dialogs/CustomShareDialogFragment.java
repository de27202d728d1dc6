/*
 * Shows a share chooser dialog with six tappable areas. Each tap dismisses the dialog and calls
 * the matching method of the onShareListener set through setOnShareListener, so a listener must be
 * set before the user taps. onStart sizes the window to 90% of the screen width and removes its
 * background.
 */
package com.welranex.together.ui.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

import com.norbevan.together.R;

public class CustomShareDialogFragment extends DialogFragment implements View.OnClickListener{
	public static String TAG = "share";
	private LinearLayout areaToFriend, areaToWx, areaToWxTimeLine, areaToGroup, areaToQQ, areaToWeibo;
	
	private onShareListener mListener;
	
	/**
	 * The arguments bundle is left empty.
	 */
	public static CustomShareDialogFragment newInstance(Context context){
		CustomShareDialogFragment dlg = new CustomShareDialogFragment();
		Bundle args = new Bundle();
		dlg.setArguments(args);
		return dlg;
	}
	
	public void setOnShareListener(onShareListener listener){
		this.mListener = listener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is 90% of the screen width, truncated to whole pixels: 1080 px gives 972 px.
		// Height wraps the content.
		getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.9),LayoutParams.WRAP_CONTENT);
		// A BitmapDrawable without a bitmap draws nothing, so only the layout's own background
		// shows.
		getDialog().getWindow().setBackgroundDrawable(new BitmapDrawable());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_share, null);
		initView(root);
		// Runs in onCreateView, before the dialog's content is set, which requestWindowFeature
		// requires.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
		return root;
	}

	private void initView(View root) {
		areaToFriend = (LinearLayout)root.findViewById(R.id.areaToFriend);
		areaToWx = (LinearLayout)root.findViewById(R.id.areaToWx);
		areaToWxTimeLine = (LinearLayout)root.findViewById(R.id.areaToWxTimeLine);
		areaToGroup = (LinearLayout)root.findViewById(R.id.areaToGroup);
		areaToQQ = (LinearLayout)root.findViewById(R.id.areaToQQ);
		areaToWeibo = (LinearLayout)root.findViewById(R.id.areaToWeibo);
		
		areaToFriend.setOnClickListener(this);
		areaToWx.setOnClickListener(this);
		areaToWxTimeLine.setOnClickListener(this);
		areaToGroup.setOnClickListener(this);
		areaToQQ.setOnClickListener(this);
		areaToWeibo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog closes first, then the tapped area's id picks the listener method;
		// areaToGroup maps to onToMoment.
		dismiss();
		switch (v.getId()) {
		case R.id.areaToFriend:
			mListener.onToFriend();
			break;
		case R.id.areaToWx:
			mListener.onToWx();
			break;
		case R.id.areaToWxTimeLine:
			mListener.onToWxTimeLine();
			break;
		case R.id.areaToGroup:
			mListener.onToMoment();
			break;
		case R.id.areaToQQ:
			mListener.onToQQ();
			break;
		case R.id.areaToWeibo:
			mListener.onToWeibo();
			break;
		default:
			break;
		}
	}
	
	/**
	 * One callback per share area in the dialog.
	 */
	public interface onShareListener{
		public void onToFriend();
		public void onToWx();
		public void onToWxTimeLine();
		public void onToMoment();
		public void onToQQ();
		public void onToWeibo();
	}
}
