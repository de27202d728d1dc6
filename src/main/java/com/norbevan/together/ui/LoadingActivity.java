/*
 * Decides where the app starts and, when credentials are stored, logs in without showing a form.
 * After a two-second delay, onCreate sends a first-time user to FirstLoginActivity; otherwise
 * doLogin reads the saved account and the encoded password from default preferences and decodes
 * the password. An existing Together login goes straight to MainActivity; otherwise attemptLogin
 * opens a session. On success it re-encodes and saves the credentials and goes to MainActivity; on
 * failure or with no network it shows a toast and opens GuideActivity.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Session;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.NetworkUtils;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class LoadingActivity extends ActionBarActivity {
	/**
	 * Preference key that defaults to true when absent, so a fresh install takes the
	 * FirstLoginActivity path. Only a successful session in attemptLogin writes it as false.
	 */
	public static final String FLAG_FIRST_LOGIN = "first";
	private Together together;
	private Dialog mProgressDialog;
	private SharedPreferences sp;
	private String mUsername;
	private String mPassword;
	/**
	 * Blocks overlapping login attempts; every exit path of attemptLogin resets it so a later
	 * attempt can run.
	 */
	private boolean isLanding=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The posted Runnable runs on the main thread after 2000 ms and reads the flag only then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean isFirst = sp.getBoolean(FLAG_FIRST_LOGIN, true);// 是否是第一次登陆
				if (isFirst) {
					Intent intent = new Intent(LoadingActivity.this, FirstLoginActivity.class);
					startActivity(intent);
				} else {
					doLogin();
				}
			}
		}, 2000);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs the whole login decision again each time the activity receives a new intent.
		doLogin();
	}

	public void doLogin() {
		together = Together.getInstance();
		mProgressDialog = CommonTools.createLoadingDialog(this, "正在登录...", false);
		mUsername = sp.getString("userAccount", "");
		// The stored value is an 8-character prefix taken from the session cookie, followed by the
		// shifted password. A value of 8 characters or fewer leaves loginPass empty.
		String tmpPass = sp.getString("userPassword", "");
		String loginPass = "";
		if (tmpPass.length() > 8) {
			loginPass = tmpPass.substring(8);
		}
		// If either value is empty, mPassword is not assigned and keeps its previous value, which
		// is null on the first call.
		if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(loginPass)) {
			StringBuffer tmp = new StringBuffer("");
			// Reverses the shift used when saving: 1 is subtracted at even indexes and 2 at odd
			// ones, so "bd" decodes to "ab".
			for (int i = 0; i < loginPass.length(); i++) {
				char ch = loginPass.charAt(i);
				ch -= ((i % 2) == 0 ? 1 : 2);
				tmp.append(ch);
			}
			mPassword = tmp.toString();
		}
		// Order matters: a live login wins, then stored credentials, and GuideActivity is the
		// fallback.
		if (together.isLogin()) {
			together.getDatabaseHelper();
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		} else if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
			attemptLogin();
		} else {
			startActivity(new Intent(this, GuideActivity.class));
		}
	}

	private void attemptLogin() {
		if(!isLanding){
			isLanding=true;
			boolean isNetwork = NetworkUtils.isNetworkAvailable(this);
			if (!isNetwork) {
				Utils.showToast(LoadingActivity.this,"请先连接网络", Toast.LENGTH_SHORT);
				isLanding=false;
				startActivity(new Intent(this, GuideActivity.class));
			}else{
				mProgressDialog.show();
				together.createSession(mUsername, mPassword, new Together.CreateSessionCallBack() {
					@Override
					public void onCreateSessionSucceed(Session session) {
						mProgressDialog.dismiss();
						Together.getInstance().getSubscribeManager().mySubscribes(new SubscribeManager.FetchSubscribesCallBack());
						// Uses the first 8 characters of the cookie as the prefix; a cookie of 8
						// characters or fewer gives an empty prefix.
						String padding = "";
						String token = session.getCookie();
						if (token.length() > 8) {
							padding = token.substring(0, 8);
						}
						StringBuffer tmp = new StringBuffer("");
						// Same shift as in doLogin, but added: 'a' at index 0 becomes 'b', and 'b'
						// at index 1 becomes 'd'.
						for (int i = 0; i < mPassword.length(); i++) {
							char ch = mPassword.charAt(i);
							ch += ((i % 2) == 0 ? 1 : 2);
							tmp.append(ch);
						}
						SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit();
						// The same account and encoded password go to the default preferences,
						// which doLogin reads, and to the Together user profile.
						generalEditor.putInt("userId", session.getUid()).putString("userAccount", session.getName())
						.putString("userPassword", padding + tmp.toString()).putInt("lastLoginAccount", 0).commit();
						SharedPreferences.Editor editor = Together.getInstance().getUserProfile().edit();
						editor.putInt("userId", session.getUid()).putString("userAccount", session.getName()).
						putString("userNickname", session.getNickname()).putString("userAvatar", session.getAvatar()).
						putString("userPassword", padding + tmp.toString()).putString("userQrCode", session.getQrcode()).
						putString("userSignature", session.getSignature()).putInt("lastLoginAccount", 0).commit();
						// The first-login flag is cleared only after a successful session, so the
						// next launch logs in automatically.
						generalEditor.putBoolean(FLAG_FIRST_LOGIN, false).commit();
						Intent intent=new Intent(LoadingActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
						isLanding=false;
					}
					@Override
					public void onCreateSessionFail(Session session) {
						mProgressDialog.dismiss();
						Utils.showToast(LoadingActivity.this,session.getErrorMsg(), Toast.LENGTH_LONG);
						isLanding=false;
						startActivity(new Intent(LoadingActivity.this, GuideActivity.class));
					}
				});
			}
		}
	}
}
