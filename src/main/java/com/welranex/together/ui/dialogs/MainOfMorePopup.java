/*
 * A popup menu for the main screen offers four entries: group chat, a nearby list, a scanner, and
 * a fourth entry whose label and target both depend on the constructor's flag. Each tap closes the
 * popup and then starts an activity from the owning main activity. The flag is stored before the
 * view is built, so the fourth entry's label matches the screen that onClick opens for it.
 */
package com.welranex.together.ui.dialogs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norbevan.together.R;
import com.norbevan.together.ui.CaptureActivity;
import com.norbevan.together.ui.FeedbackActivity;
import com.norbevan.together.ui.InviteThirdActivity;
import com.norbevan.together.ui.MainActivity;
import com.norbevan.together.ui.NearbyListActivity;
import com.norbevan.together.ui.SelectFriendsActivity;

public class MainOfMorePopup extends PopupWindow implements OnClickListener {

	private MainActivity mainActivity;
	private boolean hasInvite;

	public MainOfMorePopup(MainActivity activity,boolean invite) {
		super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainActivity = activity;
		// Must be set before initView runs, because initView reads it to choose the fourth entry's
		// label.
		hasInvite = invite;
		setOutsideTouchable(true);
		setTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_filter_action));
		View v = LayoutInflater.from(activity).inflate(R.layout.popupwindow_main_more, null);
		initView(v);
		setContentView(v);

	}

	private void initView(View v) {
		v.findViewById(R.id.tvGroupChat).setOnClickListener(this);
		v.findViewById(R.id.tvNearly).setOnClickListener(this);
		v.findViewById(R.id.tvScan).setOnClickListener(this);
		TextView tvFourth = (TextView)v.findViewById(R.id.tvInvite);
		tvFourth.setOnClickListener(this);
		// True shows the invite-friends label and false shows the feedback label; onClick uses the
		// same flag to pick the matching screen.
		if (hasInvite){
			tvFourth.setText("邀请好友");
		}else{
			tvFourth.setText("反馈建议");
		}
	}

	@Override
	public void onClick(View v) {
		
		// Runs before the switch, so every tap closes the popup, including one on a view whose id
		// matches no case.
		dismiss();
		
		switch (v.getId()) {
		case R.id.tvGroupChat:
			Intent intent = new Intent(mainActivity,SelectFriendsActivity.class);
			// Only this entry starts for a result, with request code 1, so the main activity gets
			// a result back from friend selection.
			mainActivity.startActivityForResult(intent, 1);
			break;
		case R.id.tvNearly:
			Intent i = new Intent(mainActivity,NearbyListActivity.class);
			mainActivity.startActivity(i);
			break;
		case R.id.tvScan:
			Intent scanIntent = new Intent(mainActivity,CaptureActivity.class);
			mainActivity.startActivity(scanIntent);
			break;
		case R.id.tvInvite:
			Intent inviteIntent = null;
			// Same test as in initView, so the screen opened always matches the label shown.
			if (hasInvite){
				inviteIntent = new Intent(mainActivity,InviteThirdActivity.class);
			}else{
				inviteIntent = new Intent(mainActivity,FeedbackActivity.class);
			}
			mainActivity.startActivity(inviteIntent);
			break;
		}

	}

}
