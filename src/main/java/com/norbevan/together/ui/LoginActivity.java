/*
 * Shows a user name and password form for signing in through Together and reports the outcome to
 * the calling activity. onCreate fills the form from default preferences, decoding the stored
 * password with the same prefix-and-shift scheme LoadingActivity uses. attemptLogin checks the
 * fields and the network, then shows the progress view and calls createSession. A successful
 * session saves the re-encoded credentials in both preference stores and finishes with RESULT_OK
 * and "loginresult"; the forgotten-password button finishes with RESULT_OK and "forgetpassword".
 * The loader callbacks put cursor rows into the user name autocomplete list.
 */
package com.norbevan.together.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Session;
import com.welranex.together.utils.NetworkUtils;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	/**
	 * Stops a second submission while a session request is pending; each branch of attemptLogin
	 * clears it.
	 */
	private boolean isLanding=false;
	private AutoCompleteTextView userNameView;
	private EditText passwordView;
	private View progressView;
	private View loginFormView;
	private ToggleButton isShowPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// 设置标题栏
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("登录");
		userNameView = (AutoCompleteTextView) findViewById(R.id.login_user_name);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String userName = sp.getString("userAccount", "");
		if (!TextUtils.isEmpty(userName)) {
			userNameView.setText(userName);
		}
		passwordView = (EditText) findViewById(R.id.login_password);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Submits when the action matches R.id.login or is IME_NULL, which is the value
				// used for a hardware Enter key. Any other action is left to default handling.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		Button mLoginButton = (Button) findViewById(R.id.ic_btn_login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		findViewById(R.id.btn_forgetpassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				// Leaves without logging in and tells the caller, through this extra, that the
				// user chose password recovery.
				intent.putExtra("forgetpassword", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		loginFormView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		String tmpPass = sp.getString("userPassword", "");
		String loginPass = "";
		// The first 8 characters are the cookie prefix written on a successful login. A stored
		// value of 8 characters or fewer fills in no password.
		if (tmpPass.length() > 8) {
			loginPass = tmpPass.substring(8);
		}
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(loginPass)) {
			StringBuffer tmp = new StringBuffer("");
			// Undoes the save-time shift by subtracting 1 at even indexes and 2 at odd ones.
			for (int i = 0; i < loginPass.length(); i++) {
				char ch = loginPass.charAt(i);
				ch -= ((i % 2) == 0 ? 1 : 2);
				tmp.append(ch);
			}
			passwordView.setText(tmp.toString());
		}
	}

	@Override
	public void onClick(View v) {
	}

	private void populateAutoComplete() {
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Attempts to sign in with the account specified by the login form. If there are form errors (missing fields, etc.), the errors are presented
	 * and no actual login attempt is made.
	 */
	public void attemptLogin() {
		if(!isLanding){
			isLanding=true;
			userNameView.setError(null);
			passwordView.setError(null);
			String userName = userNameView.getText().toString();
			String password = passwordView.getText().toString();
			boolean cancel = false;
			View focusView = null;
			// isPasswordValid returns true for every input, so this branch never sets cancel. An
			// empty password passes through to createSession.
			if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
				passwordView.setError("密码不能为空");
				focusView = passwordView;
				cancel = true;
			}
			// Checked after the password, so when both fields fail, focus goes to the user name
			// field.
			if(TextUtils.isEmpty(userName)){
				userNameView.setError("账号不能为空");
				focusView = userNameView;
				cancel = true;
			}
			if (cancel) {
				// There was an error; don't attempt login and focus the first form field with an error.
				focusView.requestFocus();
				isLanding=false;
			} else {
				boolean isNetwork = NetworkUtils.isNetworkAvailable(this);
				if (!isNetwork) {
					Toast toast=Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Resetting the flag here lets the user retry once a network is available.
					isLanding=false;
				}else{
					// Hides the form until the callback runs; both callbacks call
					// showProgress(false).
					showProgress(true);
					Together.getInstance().createSession(userName, password, new Together.CreateSessionCallBack() {
						@Override
						public void onCreateSessionSucceed(Session session) {
							showProgress(false);
							Together.getInstance().getSubscribeManager().mySubscribes(new SubscribeManager.FetchSubscribesCallBack());
							String padding = "";
							String token = session.getCookie();
							// A cookie of 8 characters or fewer gives an empty prefix; otherwise
							// its first 8 characters become the prefix.
							if (token.length() > 8) {
								padding = token.substring(0, 8);
							}
							StringBuffer tmp = new StringBuffer("");
							// Adds 1 at even indexes and 2 at odd ones, so "ab" is stored as "bd"
							// after the prefix.
							for (int i = 0; i < password.length(); i++) {
								char ch = password.charAt(i);
								ch += ((i % 2) == 0 ? 1 : 2);
								tmp.append(ch);
							}
							SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
							// Writes the same account and encoded password that LoadingActivity
							// later decodes for automatic login.
							generalEditor.putInt("userId", session.getUid()).putString("userAccount", session.getName())
							.putString("userPassword", padding + tmp.toString()).putInt("lastLoginAccount", 0).commit();
							SharedPreferences.Editor editor = Together.getInstance().getUserProfile().edit();
							editor.putInt("userId", session.getUid()).putString("userAccount", session.getName()).
							putString("userNickname", session.getNickname()).putString("userAvatar", session.getAvatar()).
							putString("userPassword", padding + tmp.toString()).putString("userQrCode", session.getQrcode()).
							putString("userSignature", session.getSignature()).putInt("lastLoginAccount", 0).commit();
							Intent intent=new Intent();
							// The caller reads this extra from the RESULT_OK intent to learn that
							// the login succeeded.
							intent.putExtra("loginresult", true);
							setResult(RESULT_OK, intent);
							finish();
							isLanding=false;
						}

						@Override
						public void onCreateSessionFail(Session session) {
							showProgress(false);
							// Shows the server's error text in a centered toast; the form is
							// visible again for another attempt.
							display(session.getErrorMsg());
							isLanding=false;
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The settings item is consumed with no action.
		case R.id.action_settings:
			return true;
		case android.R.id.home: // 返回
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean isUserNameValid(String userName) {
		return true;
	}

	private boolean isPasswordValid(String password) {
		return true;
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On API 13 and above, visibility is set at once and set again when each fade ends, so the
		// final state holds even after an interrupted animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Older platforms only swap visibility, with no fade.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		List<String> emails = new ArrayList<String>();
		// Reads column ProfileQuery.ADDRESS (index 0) from every row in order and builds the
		// dropdown list from them.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			emails.add(cursor.getString(ProfileQuery.ADDRESS));
			cursor.moveToNext();
		}
		addUserToAutoComplete(emails);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {

	}
	private void addUserToAutoComplete(List<String> userNameCollection) {
		// Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, userNameCollection);
		userNameView.setAdapter(adapter);
	}

	private interface ProfileQuery {
		/**
		 * ADDRESS and IS_PRIMARY are positions in PROJECTION and must stay in the same order as
		 * its entries.
		 */
		String[] PROJECTION = { "data1", "is_primary", };
		int ADDRESS = 0;
		int IS_PRIMARY = 1;
	}
	public void display(String content) {
		// Short toast centered on screen; used for errors returned by the login callback.
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
