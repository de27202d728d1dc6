/*
 * Sends a friend request to the user whose uid arrives in the intent. The action bar gets a custom
 * "发送" button on the right, and it is the only click this activity handles. The remark starts as
 * "我是" plus the cached nickname. Sending needs a non-blank remark and goes through
 * ActionManager.newFriend; success toasts and closes the screen, failure toasts and stays.
 */
package com.norbevan.together.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welranex.together.ActionManager;
import com.welranex.together.Together;
import com.welranex.together.entities.NewFriendAction;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class RequestFriendActivity extends ActionBarActivity implements
		OnClickListener {

	private TextView mAddFriendBtn;
	private EditText mRemark;
	private ToggleButton mMomentShare;

	/**
	 * Target user id from the "uid" extra; 0 when the extra is absent.
	 */
	private int uid;
	/**
	 * Mirrors the toggle through its change listener; it starts false, matching the toggle's
	 * initial unchecked state.
	 */
	private boolean isMomentShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_friend);
		uid = getIntent().getIntExtra("uid", 0);
		initView();
	}

	protected void initView() {
		ActionBar actionBar = getSupportActionBar();

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, then placed by the LayoutParams at the right and centred
		// vertically.
		View titleView = inflater.inflate(R.layout.common_top_right_button,
				null);
		actionBar.setCustomView(titleView, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		// Looked up from the custom view, not the content view, because the button lives in the
		// action bar.
		mAddFriendBtn = (TextView) actionBar.getCustomView().findViewById(
				R.id.btn_common);
		mAddFriendBtn.setOnClickListener(this);
		mAddFriendBtn.setText("发送");
		// Custom view, home and title are all enabled together so the back arrow, title and send
		// button appear at the same time.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("朋友验证");

		mRemark = ((EditText) findViewById(R.id.request_remark));
		mMomentShare = ((ToggleButton) findViewById(R.id.request_moment_share));
		mMomentShare.setChecked(false);
		mMomentShare.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isMomentShare = isChecked;
			}
		});

		SharedPreferences shp = Together.getInstance().getUserProfile();
		// Prefilled remark; with no cached nickname it is just "我是", which still passes the blank
		// check.
		mRemark.setText("我是" + shp.getString("userNickname", ""));
	}

	/**
	 * Inflates the shared search_result menu and then hides every item, so the bar shows only the
	 * custom button.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_result, menu);
		menu.findItem(R.id.action_search_hide).setVisible(false);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_common:
			// Trimmed first, so a remark of only spaces counts as empty and nothing is sent.
			String remark = mRemark.getText().toString().trim();
			if (TextUtils.isEmpty(remark)) {
				this.display("请输入备注信息");
				return;
			}
			// The request runs in the background. Only success finishes the activity; on failure
			// the screen and remark stay so the user can press send again.
			Together.getInstance()
					.getActionManager()
					.newFriend(uid, remark,
							new ActionManager.NewFriendCallback() {
								@Override
								public void onNewFriend(NewFriendAction action,
										boolean succeed) {
									if (succeed) {
										Utils.showToast(RequestFriendActivity.this, "发送成功", 1);
										finish();
									} else {
										Utils.showToast(RequestFriendActivity.this, "发送失败,请重试", 1);
									}
								}
							});
			break;
		}

	}

	/**
	 * Centred short toast used for the input check; the request's result uses Utils.showToast
	 * instead.
	 */
	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
