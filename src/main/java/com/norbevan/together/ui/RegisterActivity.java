/*
 * Handles sign-up by phone number. The verify-code button starts a 60-second countdown that locks
 * the button and asks the server to text a code, keeping the returned code to check against. The
 * register button checks mobile, nickname, code and password in that order; the first failure
 * shows a centred toast and stops. It then calls createSessionForRegister. On success it stores
 * the account and an encoded password in both the default preferences and the user profile, and
 * finishes with RESULT_OK and "registerresult" set to true.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.Together;
import com.welranex.together.entities.Session;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class RegisterActivity extends ActionBarActivity implements OnClickListener {

	protected Together mTogether;
	protected Session mSession;

	private Dialog mProgressDialog;

	/**
	 * Holds the code that the registration check compares against; a successful verify-code
	 * callback replaces it with the server's value.
	 */
	private String mSysVerifyCode = "!QAZ";
	private EditText mUserMobile;
	private EditText mNichName;
	private EditText mVerifyCode;
	private TextView mSendingVerify;
	private EditText mLoginPassword;

	private boolean mRegisterResult;
	/**
	 * Countdown that locks the verify-code button; created once in initView and restarted on each
	 * request.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	protected void initView() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("注册");

		// Not cancelable by touch or back, so the user waits for the request; both session
		// callbacks dismiss it.
		mProgressDialog = CommonTools.createLoadingDialog(this, "正在注册...", false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		mSendingVerify = (TextView) findViewById(R.id.btn_get_verify_code);
		findViewById(R.id.btn_get_verify_code).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.user_protocol).setOnClickListener(this);
		((TextView) findViewById(R.id.user_protocol)).getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG); // 下划线

		mUserMobile = ((EditText) findViewById(R.id.ed_mobile_no));
		mNichName = ((EditText) findViewById(R.id.ed_nich_name));
		mVerifyCode = ((EditText) findViewById(R.id.ed_verify_code));
		mLoginPassword = ((EditText) findViewById(R.id.ed_login_pass));

		// 60000 ms in total, ticking every 1000 ms, so the button shows about sixty counts before
		// it re-enables.
		time = new TimeCount(60000, 1000); // 构造CountDownTimer对象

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
		}
		return result;
	}

	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_verify_code:
			String userMobile = mUserMobile.getText().toString();
			if (TextUtils.isEmpty(userMobile)) {
				display("请输入手机号码");
				return;
			}
			// The timer starts before the request so the button locks at once. The failure branch
			// cancels it and restores the label and clickability, because onFinish will not run
			// after cancel.
			time.start();
			Together.getInstance().getMobileVerifyCode(userMobile,
					new Together.MobileVerifyCodeCallBack() {
						public void onMobileVerifyCode(String verifyCode,
								boolean success) {
							if (success) {
								mSysVerifyCode = verifyCode;
								display("获取验证码成功，请查询短信");
							} else {
								display("获取验证码失败，请重试");
								time.cancel();
								mSendingVerify.setText("获取验证码");
								mSendingVerify.setClickable(true);
							}
						}
					});

			break;
		case R.id.btn_register:
			userMobile = mUserMobile.getText().toString();
			if (TextUtils.isEmpty(userMobile)) {
				display("请输入手机号码");
				return;
			}
			String nickName = mNichName.getText().toString();
			if (TextUtils.isEmpty(nickName)) {
				display("请输入昵称");
				return;
			}

			final String verifyCode = mVerifyCode.getText().toString();
			// The input must match the stored code exactly, case and whitespace included, since
			// nothing is trimmed.
			if (TextUtils.isEmpty(verifyCode)
					|| !verifyCode.equals(mSysVerifyCode)) {
				display("请输入正确的验证码");
				return;
			}

			final String loginPassword = mLoginPassword.getText().toString();
			if (TextUtils.isEmpty(loginPassword)) {
				display("请设置登录密码");
				return;
			}

			// Length is measured after trimming, so "  ab  " counts as 2 and is rejected. The
			// untrimmed value is what gets sent and stored.
			if (loginPassword.trim().length() < 6) {
				String error = "登录密码长度至少6位并且不能为空格";
				display(error);
				return;
			}
			mProgressDialog.show();
			Together.getInstance().createSessionForRegister(userMobile, nickName,
					loginPassword, verifyCode,
					new Together.CreateSessionCallBack() {
						@Override
						public void onCreateSessionSucceed(Session session) {
							mProgressDialog.dismiss();
							// The prefix is the first 8 characters of the session cookie, and only
							// when the cookie is longer than 8; a cookie of 8 or fewer characters
							// adds no prefix.
							String padding = "";
							String token = session.getCookie();
							if (token.length() > 8) {
								padding = token.substring(0, 8);
							}
							// shift each password character by 1 or 2 alternately
							StringBuffer tmp = new StringBuffer("");
							// Even indexes gain 1 and odd indexes gain 2, so "abc" becomes "bdd",
							// and the stored value is prefix plus "bdd".
							for (int i = 0; i < loginPassword
									.length(); i++) {
								char ch = loginPassword.charAt(i);
								ch += (i % 2 == 0 ? 1 : 2);
								tmp.append(ch);
							}

							// The same user id, account and encoded password go into both the
							// default preferences and the profile, each with lastLoginAccount 0.
							// The profile also gets the display fields PersonalFragment reads.
							SharedPreferences.Editor generalEditor = PreferenceManager
									.getDefaultSharedPreferences(
											RegisterActivity.this).edit();
							generalEditor
									.putInt("userId", session.getUid())
									.putString("userAccount",
											session.getName())
									.putString("userPassword",
											padding + tmp.toString())
									.putInt("lastLoginAccount", 0).commit();

							// 记录用户资料
							SharedPreferences.Editor editor = Together.getInstance()
									.getUserProfile().edit();
							editor.putInt("userId", session.getUid())
									.putString("userAccount",
											session.getName())
									.putString("userNickname",
											session.getNickname())
									.putString("userAvatar",
											session.getAvatar())
									.putString("userQrCode",
											session.getQrcode())
									.putString("userSignature",
											session.getSignature())
									.putString("userPassword",
											padding + tmp.toString())
									.putInt("lastLoginAccount", 0).commit();
							// The caller learns of the success through RESULT_OK and the
							// "registerresult" extra.
							Intent intent = new Intent();
							intent.putExtra("registerresult", true);
							setResult(RESULT_OK, intent);
							finish();
						}

						@Override
						public void onCreateSessionFail(Session session) {
							mProgressDialog.dismiss();
							display(session.getErrorMsg());
						}
					});
			break;

		case R.id.user_protocol:
			// Opens the user agreement through the shared browser helper with the title "用户协议".
			Utils.startBrowser(RegisterActivity.this,
					"http://mobile.partner.example/m/app/agreement", "用户协议", null);
			break;
		}
	}



	/**
	 * Inner class, so it can reach mSendingVerify directly; it only touches the button's label and
	 * clickability.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval); // 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			mSendingVerify.setText("重新发送验证码");
			mSendingVerify.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			mSendingVerify.setClickable(false);
			// Integer division truncates, so 45500 ms left shows "45秒".
			mSendingVerify.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
