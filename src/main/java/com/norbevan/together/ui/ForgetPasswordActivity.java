/*
 * Lets a user reset a forgotten password with a mobile number and an SMS verification code. Asking
 * for a code starts a 60-second countdown on the send button and requests a code from Together,
 * keeping the returned code in a field. Resetting checks the number, compares the typed code to
 * that field, checks the new password, then asks Together to create a session with the new
 * password. On success the session details are saved to two preference stores, and the activity
 * finishes with an OK result that carries a forgetresult flag.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.Together;
import com.welranex.together.entities.Session;
import com.norbevan.together.R;

public class ForgetPasswordActivity extends ActionBarActivity implements
		android.view.View.OnClickListener {
	private EditText mUserMobile,mVerifyCode,mLoginPassword;
	private TextView mSendingVerify;
	/**
	 * Holds the code last returned by getMobileVerifyCode; the reset branch requires the typed
	 * code to equal it.
	 */
	private String mSysVerifyCode = "!QAZ";
	/**
	 * Created once in initView, so start and cancel in onClick always act on this one timer.
	 */
	private TimeCount time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initView();
	}

	protected void initView() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("忘记密码");
		mSendingVerify = (TextView) findViewById(R.id.btn_get_verify_code);
		findViewById(R.id.btn_get_verify_code).setOnClickListener(this);
		findViewById(R.id.btn_reset_password).setOnClickListener(this);
		mUserMobile = (EditText) findViewById(R.id.ed_mobile_no);
		mVerifyCode = (EditText) findViewById(R.id.ed_verify_code);
		mLoginPassword = (EditText) findViewById(R.id.ed_login_pass);
		// A 60000 ms total with 1000 ms ticks updates the button label once a second for one
		// minute.
		time = new TimeCount(60000, 1000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	public void display(String content) {
	    Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_get_verify_code:
			final String userMobile = mUserMobile.getText().toString();
			if(TextUtils.isEmpty(userMobile)){
				display("请输入手机号码");
			}else{
				// The countdown starts before the reply arrives, so the button stays locked while
				// the request is pending; a failed reply cancels the countdown and re-enables the
				// button at once.
				time.start();
				Together.getInstance().getMobileVerifyCode(userMobile, new Together.MobileVerifyCodeCallBack() {
					
					@Override
					public void onMobileVerifyCode(String verifyCode, boolean result) {
						if(result){
							mSysVerifyCode = verifyCode;
							display("获取验证码成功，请查询短信");
						}else{
							display("请输入正确的手机号码");
							time.cancel();
							mSendingVerify.setText("发送验证码");
							mSendingVerify.setClickable(true);
						}
					}
				});
			}
			break;
		case R.id.btn_reset_password:
			final String userMobile1 = mUserMobile.getText().toString();
			if(TextUtils.isEmpty(userMobile1)){
				display("请输入手机号码");
			}else{
				final String verifyCode1 = mVerifyCode.getText().toString();
				// An empty code, or one that differs from the last code received, stops the reset
				// here before any request is sent.
				if(TextUtils.isEmpty(verifyCode1) || !verifyCode1.equals(mSysVerifyCode)){
					display("请输入正确的验证码");
				}else{
					final String loginPassword1 = mLoginPassword.getText().toString();
					if(TextUtils.isEmpty(loginPassword1)){
						display("请设置新密码");
					}else if(loginPassword1.trim().length()<6){
						display("新密码长度至少6位并且不能为空格");
					}else{
						// The untrimmed password is sent, along with the number and the code that
						// was just checked.
						Together.getInstance().createSessionWithNewPassword(userMobile1, loginPassword1, verifyCode1, 
								new Together.CreateSessionCallBack() {
							
							@Override
							public void onCreateSessionSucceed(Session session) {
								display("密码重置成功!");
								// 以 cookie 前 8 位为前缀，密码字符按奇偶位置分别偏移 1 或 2
				                String ps = "";
				                String c = session.getCookie();
				                if (c.length() > 8) {
				                	ps = c.substring(0, 8);
				                }
				                StringBuffer tmp = new StringBuffer("");
				                for (int i = 0; i < loginPassword1.length(); i++) {
				                	char item = loginPassword1.charAt(i);
				                	if(i % 2 == 0){
				                		item++;
				                	}else{
				                		item += 2;
				                	}
				                	tmp.append(item);
				                }
								
				                //保存信息;
				                SharedPreferences.Editor edLoginState = PreferenceManager.getDefaultSharedPreferences(ForgetPasswordActivity.this).edit();
				                // The default preferences get the account id, name and stored
				                // password, with lastLoginAccount set to 0.
				                edLoginState.putInt("userId", session.getUid()).putString("userAccount", session.getName())
				                .putString("userPassword", ps + tmp.toString()).putInt("lastLoginAccount", 0).commit();
				                
				                // The user profile store gets the same values, plus nickname,
				                // avatar, QR code and signature from the session.
				                SharedPreferences.Editor editor = Together.getInstance().getUserProfile().edit();
				                editor.putInt("userId", session.getUid())
				                        .putString("userAccount", session.getName())
				                        .putString("userNickname", session.getNickname())
				                        .putString("userAvatar", session.getAvatar())
				                        .putString("userPassword", ps + tmp.toString())
				                        .putString("userQrCode", session.getQrcode())
				                        .putString("userSignature", session.getSignature())
				                        .putInt("lastLoginAccount", 0)
				                        .commit();
				                
							  // The calling screen can read the forgetresult extra from this
							  // RESULT_OK intent.
							  Intent intent = new Intent();
							  intent.putExtra("forgetresult", true);
							  setResult(RESULT_OK,intent);
							  finish();
							}
							
							@Override
							public void onCreateSessionFail(Session session) {
								// On failure the server's error message is shown and the screen
								// stays open for another try.
								display(session.getErrorMsg());
							}
						});
					}
				}
			}
			break;
		}
		
	}
	
	 /**
	  * Controls the send button's label and clickability while a code request is cooling down.
	  */
	 class TimeCount extends CountDownTimer {
         public TimeCount(long millisInFuture, long countDownInterval) {
                 super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
         }

         @Override
         public void onFinish() {// 计时完毕时触发
        	 // When the minute runs out, the button is enabled again and shows a resend label.
        	 mSendingVerify.setText("重新发送验证码");
             mSendingVerify.setClickable(true);
         }

         @Override
         public void onTick(long millisUntilFinished){// 计时过程显示
        	 // Clickability is cleared on every tick, so the button stays locked until the timer
        	 // finishes or is cancelled.
        	 mSendingVerify.setClickable(false);
        	 mSendingVerify.setText(millisUntilFinished / 1000 + "秒");
         }
}
 	
}
