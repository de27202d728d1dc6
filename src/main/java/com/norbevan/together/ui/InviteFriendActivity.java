/*
 * Shows one member's nickname and round avatar, both taken from intent extras. A button opens an
 * SMS app with an invitation addressed to that member's mobile number. The message body joins the
 * nickname, a fixed invitation sentence and the share link from resources.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.Together;
import com.norbevan.together.R;

public class InviteFriendActivity extends ActionBarActivity {

	/**
	 * Extra keys read once in onCreate; only the mobile number gets a fallback when it is missing.
	 */
	public static final String ARG_USER_MOBILE = "userMobile";
	public static final String ARG_USER_NICKNAME = "userNickname";
	public static final String ARG_USER_AVATAR = "userAvatar";

	private String userMobile, userNickname, userAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_invite);

		final ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("会员详情");

		userMobile = getIntent().getStringExtra(ARG_USER_MOBILE);
		userNickname = getIntent().getStringExtra(ARG_USER_NICKNAME);
		userAvatar = getIntent().getStringExtra(ARG_USER_AVATAR);

		// A missing number becomes the empty string, so the smsto URI below cannot end up reading
		// smsto:null.
		if (TextUtils.isEmpty(userMobile)) {
			userMobile = "";
		}

		((TextView) findViewById(R.id.user_nickname)).setText(userNickname);
		Together.getInstance().showRoundPersonAvatar(userAvatar, (ImageView) findViewById(R.id.user_avatar));

		findViewById(R.id.btn_invite_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(userMobile)) {
					display(userNickname + "没有提供电话号码");
				}

				// ACTION_SENDTO with an smsto URI goes to SMS apps, and the sms_body extra
				// prefills the message text.
				Uri smsToUri = Uri.parse("smsto:" + userMobile);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", userNickname + ", 我正在使用众行天下参与户外活动, 你也来吧," + getString(R.string.share_url));
				startActivity(intent);
			}
		});
	}

	/**
	 * Nothing is inflated, so no menu items appear, while the home button is still handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Shows the message in the middle of the screen instead of at the default bottom position.
	 */
	public void display(String message){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
