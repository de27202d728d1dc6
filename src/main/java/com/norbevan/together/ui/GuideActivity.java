/*
 * Runs the app's start screen: a three-page image carousel with dot indicators, buttons that open
 * mobile login or registration or start QQ login, and an automatic sign-in attempt 1.5 seconds
 * after creation. Auto sign-in reads the last login type from default SharedPreferences and either
 * resumes a QQ session or restores the saved account and encoded password and calls attemptLogin.
 * Every successful path stores the session fields in both the default preferences and the Together
 * user profile, opens MainActivity and finishes this activity. The static mTencent instance is
 * created in onCreate and must exist before QQLogin, updateUserInfo or isQQReady run.
 */
package com.norbevan.together.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welranex.together.Together;
import com.welranex.together.entities.Session;
import com.welranex.together.ui.view.JazzyViewPager;
import com.welranex.together.ui.view.OutlineContainer;
import com.welranex.together.utils.NetworkUtils;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends ActionBarActivity implements
		View.OnClickListener {
	/**
	 * Preference key whose int value is one of the ACCOUNT_* constants; the delayed task in
	 * onCreate reads it to choose QQ auto-login, and successful logins write it.
	 */
	public static final String PREFERENCE_LOGIN_TYPE = "lastLoginAccount";

	public static final String mQQAppid = "YOUR_QQ_APP_ID";
	/**
	 * Static so that isQQReady can check it without an instance; it stays null until onCreate has
	 * run once.
	 */
	public static Tencent mTencent;
	private static final int LOGIN_RESULT = 1;
	private static final int REGISTER_RESULT = 2;
	private static final int FORGETPASSWORD_RESULT = 3;

	public static final int ACCOUNT_ZXTX_MOBILE = 0;
	public static final int ACCOUNT_ZXTX_EMAIL = 1;
	public static final int ACCOUNT_QQ = 2;

	public static final int QQ_LOGIN_FAILURE = 0;
	public static final int QQ_LOGIN_SUCCESS = 0;

	/**
	 * Filled by the delayed restore in onCreate and read by attemptLogin; mPassword stays null
	 * when no usable saved password exists.
	 */
	private String mUsername;
	private String mPassword;

	/* 轮播部分代码 */
	private static final int PHOTO_CHANGE_TIME = 3000;
	private JazzyViewPager mViewPager = null;
	/**
	 * Holds drawable resource ids, one per carousel page; its size sets the length of both view
	 * arrays and the adapter's page count.
	 */
	private List<Integer> mImageUrls = new ArrayList<Integer>();
	private LinearLayout mIndicator = null;
	private ImageView[] mImageViews;
	private ImageView[] mIndicators;
	private static final int MSG_CHANGE_PHOTO = 1;

	/**
	 * Set by the first back press and cleared 2000 ms later, so only a second press inside that
	 * window leaves the app.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mTencent = Tencent.createInstance(mQQAppid, getApplicationContext());
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		mProgressView = findViewById(R.id.login_progress);
		mLoginFormView = findViewById(R.id.login_form);
		mViewPager = (JazzyViewPager) findViewById(R.id.guide_outdoor_line);
		mIndicator = (LinearLayout) findViewById(R.id.guide_outdoor_line_indicator);
		findViewById(R.id.ic_btn_mobile).setOnClickListener(this);
		findViewById(R.id.ic_btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.ic_btn_register).setOnClickListener(this);
		initPagerView();

		// The auto-login runs after 1500 ms on the main thread, so the carousel and buttons are
		// already shown when login starts or fails silently.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GuideActivity.this);

				// Resumes QQ only when the last login was QQ and a positive userId was saved; any
				// other stored state falls through to account and password login.
				if (sp.getInt(PREFERENCE_LOGIN_TYPE, -1) == ACCOUNT_QQ
						&& sp.getInt("userId", -1) > 0) {
					QQLogin();
				} else {

					mUsername = sp.getString("userAccount", "");
					String tmpPass = sp.getString("userPassword", "");
					String loginPass = "";
					// Strips the first 8 characters, which attemptLogin writes as a prefix taken
					// from the session cookie; a stored value of 8 characters or fewer leaves
					// loginPass empty and skips login.
					if (tmpPass.length() > 8) {
						loginPass = tmpPass.substring(8);
					}

					if (!TextUtils.isEmpty(mUsername)
							&& !TextUtils.isEmpty(loginPass)) {
						// Reverses the encoding in attemptLogin by subtracting 1 from even-index
						// characters and 2 from odd-index ones; for example the stored tail "bd"
						// becomes "ab".
						StringBuffer tmp = new StringBuffer("");
						for (int i = 0; i < loginPass.length(); i++) {
							char ch = loginPass.charAt(i);
							ch -= (i % 2 == 0 ? 1 : 2);
							tmp.append(ch);
						}
						mPassword = tmp.toString();
					}
					// TextUtils.isEmpty treats the null default of mPassword as empty, so no login
					// is tried without both values.
					if (!TextUtils.isEmpty(mUsername)
							&& !TextUtils.isEmpty(mPassword)) {
						attemptLogin();
					}
				}
			}
		}, 1500);
	}

	private void initPagerView() {
		mImageUrls.add(R.drawable.ic_bg_first_1);
		mImageUrls.add(R.drawable.ic_bg_first_2);
		mImageUrls.add(R.drawable.ic_bg_first_3);

		// One indicator dot per page; with one page or none the indicator row is hidden, since
		// there is nothing to switch between.
		mIndicators = new ImageView[mImageUrls.size()];
		if (mImageUrls.size() <= 1) {
			mIndicator.setVisibility(View.GONE);
		}
		// 添加轮播点
		for (int i = 0; i < mIndicators.length; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			// Every dot but the first gets a 25-pixel left margin, and the first starts dark to
			// match page 0.
			if (i != 0)
				params.leftMargin = 25;
			imageView.setLayoutParams(params);

			mIndicators[i] = imageView;
			if (i == 0) {
				mIndicators[i].setBackgroundResource(R.drawable.dot_dark);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.dot_white);
			}
			mIndicator.addView(imageView);
		}
		// 添加轮播图
		mImageViews = new ImageView[mImageUrls.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageViews[i] = imageView;
		}

		mViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
		mViewPager.setCurrentItem(0);
		// The adapter reads mImageViews and mImageUrls, so both arrays must be filled before it is
		// set.
		mViewPager.setAdapter(new MyAdapter());
		mViewPager.setOnPageChangeListener(new MyPageChangeListener());
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so with zero or one page the pager cannot
				// be swiped.
				return mImageUrls.size() == 0 || mImageUrls.size() == 1;
			}
		});

	}

	/**
	 * Applies the token and openid from a QQ login response to mTencent and saves them, with an
	 * absolute expiry time, in both the default preferences and the Together profile. If any of
	 * the three keys is missing, the JSONException is swallowed and nothing is stored.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);

				long qqExpire = 0;
				try {
					// expires_in is in seconds, so "7776000" becomes now plus 7,776,000,000 ms; if
					// parsing fails qqExpire stays 0, and QQLogin later treats that as expired.
					qqExpire = System.currentTimeMillis() + Long.parseLong(expires) * 1000;
				} catch (Exception e) {

				}

				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("qqToken", token)
						.putString("qqOpenId", openId)
						.putLong("qqExpire", qqExpire).commit();
				Together.getInstance().getUserProfile().edit()
				.putString("qqToken", token)
				.putString("qqOpenId", openId)
				.putLong("qqExpire", qqExpire).commit();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reports true only when mTencent exists, its session is valid and its token carries an
	 * openid.
	 */
	public static boolean isQQReady(Context context) {
		boolean ret = false;
		if (mTencent != null && mTencent.isSessionValid()
				&& mTencent.getQQToken().getOpenId() != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * When mTencent has no valid session, runs the interactive QQ login and continues in
	 * initOpenidAndToken and updateUserInfo. Otherwise it rebuilds the session from the saved
	 * openid, token and expiry and asks Together for a server session directly, reusing the saved
	 * nickname and avatar.
	 */
	public void QQLogin() {
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", new IUiListener() {

				public void onComplete(Object response) {
					if (response == null) {
						display("QQ登录失败");
						return;
					}
					JSONObject jsonResponse = (JSONObject) response;
					// A null or empty JSON response counts as a failed login and shows a toast
					// instead of storing credentials.
					if (null != jsonResponse && jsonResponse.length() == 0) {
						display("QQ登录失败");
						return;
					}
					initOpenidAndToken((JSONObject) response);
					updateUserInfo();
				}

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String openid = sp.getString("qqOpenId", "");
			String access_token = sp.getString("qqToken", "");
			// Turns the stored absolute expiry back into seconds remaining; an expiry 90,000 ms
			// ahead gives 90, and a past or zero expiry gives a value of 0 or less.
			long expires_in = (sp.getLong("qqExpire", 0) - System.currentTimeMillis()) / 1000;
			if (TextUtils.isEmpty(openid)
					|| TextUtils.isEmpty(access_token)
					|| expires_in <= 0) {

				// Clears the saved account, password and openid so the next start does not retry
				// the stale QQ login, then asks the user to log in again.
				sp.edit().putString("userId", null).putString("userAccount", null)
				.putString("userPassword", null).putString("qqOpenId", null).commit();

				display("请重新登录QQ");
			} else {
				mTencent.setOpenId(openid);
				mTencent.setAccessToken(access_token, "" + expires_in);
				// The callback only handles success; on success it stores the session in both
				// preference stores and replaces this screen with MainActivity.
				Together.getInstance().createSessionWithQQUser(
						mTencent.getOpenId(),
						sp.getString("userNickname", ""),
						sp.getString("userAvatar", ""),
						new Together.CreateSessionCallBack() {
							@Override
							public void onCreateSessionSucceed(Session session) {
								SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(
										GuideActivity.this).edit();
								generalEditor.putInt("userId", session.getUid())
								.putString("userAccount", session.getName())
								.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_QQ)
								.putString("userNickname", session.getNickname())
								.putString("userAvatar", session.getAvatar())
								.commit();

								SharedPreferences.Editor editor = Together
										.getInstance().getUserProfile().edit();
								editor.putInt("userId", session.getUid())
								.putString("userAccount", session.getName())
								.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_QQ)
								.putString("userQrCode", session.getQrcode())
								.putString("userNickname", session.getNickname())
								.putString("userAvatar", session.getAvatar())
								.putString("userSignature", session.getSignature())
								.commit();

								Intent intent = new Intent(GuideActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							}
						});
			}
		}
	}

	/**
	 * Runs only with a valid QQ session: fetches the QQ profile, saves nickname and avatar, and
	 * then creates the server session with them.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			UserInfo mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(
							GuideActivity.this).edit();

					JSONObject json = (JSONObject) response;
					String nickname = null;
					String avatar = null;
					try {
						// The avatar is read from figureurl_qq_2 but only when figureurl is
						// present; if figureurl_qq_2 is absent, the JSONException skips session
						// creation entirely.
						if (json.has("figureurl")) {
							avatar = json.getString("figureurl_qq_2");
							generalEditor.putString("userAvatar", avatar).commit();
						}
						if (json.has("nickname")) {
							nickname = json.getString("nickname");
							generalEditor.putString("userNickname", nickname).commit();
						}
						// nickname and avatar stay null when the profile lacks them, and are
						// passed on that way.
						Together.getInstance().createSessionWithQQUser(
								mTencent.getOpenId(), nickname, avatar,
								new Together.CreateSessionCallBack() {
									@Override
									public void onCreateSessionSucceed(Session session) {
										SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(
												GuideActivity.this).edit();
										generalEditor.putInt("userId", session.getUid())
										.putString("userAccount", session.getName())
										.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_QQ)
										.putString("userNickname", session.getNickname())
										.putString("userAvatar", session.getAvatar())
										.commit();

										SharedPreferences.Editor editor = Together
												.getInstance().getUserProfile()
												.edit();
										editor.putInt("userId", session.getUid())
										.putString("userAccount", session.getName())
										.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_QQ)
										.putString("userQrCode", session.getQrcode())
										.putString("userSignature", session.getSignature())
										.putString("userNickname", session.getNickname())
										.putString("userAvatar", session.getAvatar())
										.commit();

										Intent intent = new Intent(GuideActivity.this, MainActivity.class);
										startActivity(intent);
										finish();
									}
								});
					} catch (JSONException e1) {
					}
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	/**
	 * Shows a short toast centered on the screen.
	 */
	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// 适配器
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// One page per preallocated ImageView, so the count equals the number of resource ids
			// added in initPagerView.
			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// When the pager hands over an OutlineContainer, its first child is compared with the
			// ImageView returned by instantiateItem; otherwise the view itself is compared.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		/**
		 * Looks up the view registered for this position by instantiateItem rather than removing
		 * the object argument directly.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViewPager
					.findViewFromObject(position));

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Reuses the preallocated ImageView for the position, sets its image and inserts it at
			// index 0 of the container.
			mImageViews[position].setImageResource(mImageUrls.get(position));
			((ViewPager) container).addView(mImageViews[position], 0);
			// Registers the view with the pager so findViewFromObject in destroyItem can find it
			// again.
			mViewPager.setObjectForPosition(mImageViews[position], position);
			return mImageViews[position];
		}
	};

	// 页面切换时调用的方法
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Darkens only the dot at the selected index and whitens the rest, keeping exactly one
			// dark dot.
			for (int i = 0; i < mIndicators.length; i++) {
				if (i == arg0) {
					mIndicators[i].setBackgroundResource(R.drawable.dot_dark);
				} else {
					mIndicators[i].setBackgroundResource(R.drawable.dot_white);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Both register buttons share one request code, so their results are handled the same way
		// in onActivityResult.
		switch (v.getId()) {
		case R.id.ic_btn_mobile:

			intent = new Intent(GuideActivity.this, LoginActivity.class);
			startActivityForResult(intent, LOGIN_RESULT);
			break;
		case R.id.ic_btn_qq:
			QQLogin();
			break;

		case R.id.btn_register:
		case R.id.ic_btn_register:

			intent = new Intent(GuideActivity.this, RegisterActivity.class);
			startActivityForResult(intent, REGISTER_RESULT);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code routes to MainActivity only when the child returns RESULT_OK with its
		// own boolean extra set; cancelled results fall through without action.
		switch (requestCode) {
		case LOGIN_RESULT:
			if (resultCode == RESULT_OK) {
				boolean ret = data.getBooleanExtra("loginresult", false);
				if (ret) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					// A failed login that carries the forgetpassword extra chains to
					// ForgetPasswordActivity, whose result comes back under FORGETPASSWORD_RESULT.
					if (data.getBooleanExtra("forgetpassword", false)) {
						Intent intent = new Intent(this,
								ForgetPasswordActivity.class);
						startActivityForResult(intent, FORGETPASSWORD_RESULT);
					}
				}
			}
			break;
		case FORGETPASSWORD_RESULT:
			if (resultCode == RESULT_OK) {
				boolean ret = data.getBooleanExtra("forgetresult", false);
				if (ret) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			break;
		case REGISTER_RESULT:
			if (resultCode == RESULT_OK) {
				boolean ret = data.getBooleanExtra("registerresult", false);
				if (ret) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	private View mProgressView;
	private View mLoginFormView;

	/**
	 * Needs mUsername and mPassword set first. With no network it shows a toast and does nothing
	 * more; otherwise it shows the spinner and creates a Together session.
	 */
	public void attemptLogin() {

		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast toast = Toast.makeText(this, "请先连接网络", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			
			ActionBar actionBar = getSupportActionBar();
			actionBar.hide();
			
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.

			showProgress(true);

			// Only success is handled: the spinner is hidden, the account data is saved to both
			// stores and MainActivity replaces this screen.
			Together.getInstance().createSession(mUsername, mPassword,
					new Together.CreateSessionCallBack() {
						@Override
						public void onCreateSessionSucceed(Session session) {
							showProgress(false);
							// Up to 8 leading characters of the session cookie are prepended to
							// the encoded password; the reader in onCreate drops exactly 8.
							String padding = "";
							String token = session.getCookie();
							if (token.length() > 8)
								padding = token.substring(0, 8);
							StringBuffer tmp = new StringBuffer("");
							// Adds 1 to even-index and 2 to odd-index characters, so "ab" is
							// stored as padding plus "bd"; onCreate subtracts the same amounts.
							for (int i = 0; i < mPassword.length(); i++) {
								char ch = mPassword.charAt(i);
								ch += (i % 2 == 0 ? 1 : 2);
								tmp.append(ch);
							}

							// The default preferences copy holds what auto-login reads on the next
							// start, while the Together profile also gets nickname, avatar, QR
							// code and signature.
							SharedPreferences.Editor generalEditor = PreferenceManager.getDefaultSharedPreferences(
									GuideActivity.this).edit();
							generalEditor.putInt("userId", session.getUid())
							.putString("userAccount", session.getName())
							.putString("userPassword", padding + tmp.toString())
							.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_ZXTX_MOBILE)
							.commit();

							SharedPreferences.Editor editor = Together
									.getInstance().getUserProfile().edit();
							editor.putInt("userId", session.getUid())
							.putString("userAccount", session.getName())
							.putString("userNickname", session.getNickname())
							.putString("userAvatar", session.getAvatar())
							.putString("userPassword", padding + tmp.toString())
							.putString("userQrCode", session.getQrcode())
							.putString("userSignature", session.getSignature())
							.putInt(PREFERENCE_LOGIN_TYPE, ACCOUNT_ZXTX_MOBILE)
							.commit();

							Intent intent = new Intent(GuideActivity.this,
									MainActivity.class);
							GuideActivity.this.startActivity(intent);
							GuideActivity.this.finish();
						}
					});
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= 13) {
			// Uses the platform's short animation duration so the spinner fades at the system's
			// standard speed.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade and set again when the animation ends, so the
			// spinner ends up in the requested state.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			// The login form is disabled while the spinner shows and enabled again when it hides.
			mLoginFormView.setEnabled(!show);
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setEnabled(!show);
		}
	}

	@Override
	public void onBackPressed() {
		// A second press within the 2000 ms window runs the default back handling, then starts the
		// home screen.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}

		// The first press only arms the flag and shows a toast telling the user to press again to
		// exit.
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "再按一次退出本APP", Toast.LENGTH_SHORT).show();

		// Clears the flag after 2000 ms so an isolated later press starts the cycle over.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);

	}

}
