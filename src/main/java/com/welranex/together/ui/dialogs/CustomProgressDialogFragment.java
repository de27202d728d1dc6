/*
 * Shows the software update progress dialog. show keeps the activity and UpdateManager in static
 * fields. build inflates the progress layout and hands its ProgressBar to the manager's mProgress
 * field, so the manager can drive it. Cancel sets the manager's cancelUpdate flag and then closes
 * the dialog.
 */
package com.welranex.together.ui.dialogs;

import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norbevan.together.R;
import com.norbevan.together.UpdateManager;

public class CustomProgressDialogFragment extends SimpleDialogFragment {
	public static String TAG = "progress";
	private static ActionBarActivity mActivity;
	private static UpdateManager mUpdateManager;
	
	public static CustomProgressDialogFragment show(ActionBarActivity activity, UpdateManager updateManager) {
		mActivity = activity;
		mUpdateManager = updateManager;
		CustomProgressDialogFragment dlg = new CustomProgressDialogFragment();
		dlg.show(activity.getSupportFragmentManager(), TAG);
		return dlg;
	}
	
	@Override
	public Builder build(Builder b) {
		LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.softupdate_progress, null);
		// The manager receives this ProgressBar only once build runs, which is after show.
		mUpdateManager.mProgress = (ProgressBar)customLayout.findViewById(R.id.update_progress);
		
		b.setTitle(R.string.soft_updating);  
		b.setView(customLayout);
		b.setNegativeButton(R.string.soft_update_cancel, new View.OnClickListener() { 
			@Override  
			public void onClick(View view) {  
			// 设置取消状态  
				mUpdateManager.cancelUpdate = true;
				dismiss();
			} 
		});
		return b;
	}
}
