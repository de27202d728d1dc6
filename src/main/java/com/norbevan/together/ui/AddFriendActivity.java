/*
 * Shows the add-friend screen. It has a search entry that opens the user search, plus rows for
 * showing one's own QR code, scanning a code, phone contacts, subscriptions and nearby people. The
 * search row has its own listener. The other five rows share the activity's onClick, which
 * switches on the clicked view's id. The QR-code row builds a card from the current user's profile
 * and shows it in CustomDialogFragment, a nested dialog that displays a given view with a close
 * button.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.Together;
import com.welranex.together.entities.User;
import com.welranex.together.ui.dialogs.BaseDialogFragment;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.norbevan.together.R;

public class AddFriendActivity extends ActionBarActivity implements
		View.OnClickListener {

	private static final int CAPTURE_RESULT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		
        // Enables the custom back indicator as the Up button, which onOptionsItemSelected turns
        // into a Back press.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("添加朋友");
        
        
		// 打开搜索框
		View contactSearch = findViewById(R.id.contact_search);
		contactSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddFriendActivity.this, SearchUsersActivity.class);
				startActivity(intent);
			}
		});
		
		// 显示自己的二维码
		View btnQcode = findViewById(R.id.btn_qr_code);
		// This and the next four rows all route to onClick below, which dispatches on the view id.
		btnQcode.setOnClickListener(this);

		// 扫二维码
		View btnScan = findViewById(R.id.scan_qr_code);
		btnScan.setOnClickListener(this);

		// 通讯录朋友
		View btnContact = findViewById(R.id.mobile_contact);
		btnContact.setOnClickListener(this);

		// 公众号
		View btnFollow = findViewById(R.id.subscription_no);
		btnFollow.setOnClickListener(this);

		// 附近的人
		View btnNearby = findViewById(R.id.people_nearby);
		btnNearby.setOnClickListener(this);

		SharedPreferences shp = Together.getInstance().getUserProfile();
		TextView tvAccount = (TextView) findViewById(R.id.user_account);
		// Reads userAccount from the stored user profile; if it is absent, the label ends with an
		// empty account.
		tvAccount.setText("我的帐号: " + shp.getString("userAccount", ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		// The Up button acts like Back and the event is reported as handled; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_qr_code:
	        final Together mApp = Together.getInstance();
			View view = LayoutInflater.from(this).inflate(R.layout.user_qrcode,null);
			
			// The card is filled from the current user: nickname, location, avatar, QR code image
			// and gender icon.
			User me = Together.getInstance().getMyself();
			((TextView)view.findViewById(R.id.user_nickname)).setText(me.getNickname());
			((TextView)view.findViewById(R.id.user_location)).setText(me.getLocation());
			
			mApp.displayAvatar(me.getAvatar(), (ImageView)view.findViewById(R.id.user_avatar));
			mApp.displayQrcode(me.getQrcode(), (ImageView)view.findViewById(R.id.user_qrcode));
			
	        // 显示用户性别
	        int genderResId = R.drawable.gender_male;
	        String userGender = me.getGender();
	        // Gender defaults to the male icon. Only a non-empty value equal to MM ignoring case,
	        // for example mm, selects the female icon; null or any other text stays male.
	        if (!TextUtils.isEmpty(userGender)) {
	            if (userGender.equalsIgnoreCase("MM")) {
	                genderResId = R.drawable.gender_female;
	            }
	        }
	        mApp.displayImageInLocal("drawable://" + genderResId, (ImageView)view.findViewById(R.id.user_gender));
			
			// The constructor shows the dialog itself with an empty title, so no reference to it
			// is kept here.
			new CustomDialogFragment(this, "", view);
			break;
		case R.id.scan_qr_code:
			Intent it = new Intent(AddFriendActivity.this, CaptureActivity.class);
			// Scanning runs for a result tagged CAPTURE_RESULT, which onActivityResult matches on.
			startActivityForResult(it, CAPTURE_RESULT);
			break;
		case R.id.mobile_contact:
			Intent itMobile = new Intent(AddFriendActivity.this, ContactMobileActivity.class);
			startActivity(itMobile);
			break;
		case R.id.subscription_no:
			Intent itSubscription = new Intent(AddFriendActivity.this, SearchSubscribeActivity.class);
			startActivity(itSubscription);
			break;
		case R.id.people_nearby:
			Intent itNearby = new Intent(AddFriendActivity.this, NearbyListActivity.class);
			startActivity(itNearby);
			break;
		}

	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAPTURE_RESULT:
			break;
		}
	}

	/**
	 * 显示对话框
	 */
	public static class CustomDialogFragment extends SimpleDialogFragment {
		public static final String TAG = "customdialog";

		/**
		 * Activity whose support fragment manager the dialog is shown through.
		 */
		private ActionBarActivity mActivity;
		private String mTitle;
		private View mCustomView;

		/**
		 * The framework re-creates a shown dialog with this one after a rotation. Its view is
		 * gone then, so the re-created fragment shows no dialog.
		 */
		public CustomDialogFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only the three-argument constructor sets a view, so the dialog flag follows whether
			// one was given.
			setShowsDialog(mCustomView != null);
		}

		/**
		 * 构造函数
		 * 
		 * @param activity
		 *            Activity
		 * @param title
		 *            标题
		 * @param view
		 *            弹出窗口中显示的view
		 */
		public CustomDialogFragment(ActionBarActivity activity, String title,
				View view) {
			mActivity = activity;
			mTitle = title;
			mCustomView = view;
			show(mActivity.getSupportFragmentManager(), TAG);
		}

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			// The dialog body is the prepared card; its only button, labelled close (关闭),
			// dismisses the fragment.
			builder.setView(mCustomView);
			builder.setPositiveButton("关闭", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			
			return builder;
		}
	}
}
