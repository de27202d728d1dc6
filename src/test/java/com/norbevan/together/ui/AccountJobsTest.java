/*
 * Drives the account screens in Robolectric against the server that the app's calls reach. Each
 * test builds real activities, types into their fields and clicks their buttons. It then waits
 * with AccountHelper.waitFor for background requests and the main looper to finish before checking
 * the session, preferences, toasts and started intents. setUp logs out so every test begins
 * without a session. tearDown clears the system properties that the QQ and location tests set, so
 * they cannot leak into later tests.
 */
package com.norbevan.together.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norbevan.together.R;
import com.welranex.together.Together;
import com.welranex.together.network.Connection;

import static com.norbevan.together.AccountHelper.NEXT_MOBILE;
import static com.norbevan.together.AccountHelper.saveAccount;
import static com.norbevan.together.AccountHelper.createSession;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.myself;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.verifyCode;
import static com.norbevan.together.AccountHelper.get;
import static com.norbevan.together.AccountHelper.waitFor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The account jobs, from the app's screens to the replacement server and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		logOut();
	}

	@After
	public void tearDown() {
		System.clearProperty("qq.openid");
		System.clearProperty("qq.nickname");
		System.clearProperty("qq.avatar");
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	/**
	 * Sets the text directly, with no key events or focus changes.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void loginWithAccountAndPasswordOpensTheMainScreen() {
		// register leaves the app logged out, so the login below is the one under test.
		String mobile = register("阿明", "secret1");
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.ic_btn_mobile).performClick();
		// getNextStartedActivity removes the intent it returns; the same intent is handed back
		// later with receiveResult.
		Intent loginIntent = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		type(login, R.id.login_user_name, mobile);
		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.ic_btn_login).performClick();
		// The screen finishes only after the server answers, so the test waits for that and not
		// for the click.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertTrue(Together.getInstance().isLogin());
		assertEquals(mobile, prefs.getString("userAccount", null));
		assertEquals("阿明", Together.getInstance().getUserProfile().getString("userNickname", null));

		Intent result = shadowOf(login).getResultIntent();
		// Delivers the login screen's result to the guide as its activity result. With RESULT_OK
		// the guide must start MainActivity and finish itself.
		shadowOf(guide).receiveResult(loginIntent, Activity.RESULT_OK, result);
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void wrongPasswordOrEmptyAccountShowsTheMessage() {
		String mobile = register("阿明", "secret1");
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.ic_btn_login).performClick();
		// The field error is read right after the click with the account field empty, so it is set
		// without waiting for any server answer.
		assertEquals("账号不能为空", ((EditText) login.findViewById(R.id.login_user_name)).getError().toString());

		type(login, R.id.login_user_name, mobile);
		type(login, R.id.login_password, "wrong!!");
		login.findViewById(R.id.ic_btn_login).performClick();
		// The server refuses the wrong password, the screen reports it as a toast, and the screen
		// stays open.
		waitFor(toast("帐号与密码不匹配"));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void registerWithAnSmsCodeLandsLoggedIn() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.ic_btn_register).performClick();
		Intent registerIntent = shadowOf(guide).getNextStartedActivity();
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		// Prefix 138 keeps these numbers apart from register's 139 ones while sharing the same
		// counter.
		String mobile = "138" + String.format("%08d", NEXT_MOBILE.incrementAndGet() % 100000000);
		type(register, R.id.ed_mobile_no, mobile);
		register.findViewById(R.id.btn_get_verify_code).performClick();
		String code = codeOf(register);
		type(register, R.id.ed_verify_code, code);
		type(register, R.id.ed_nich_name, "小红");
		type(register, R.id.ed_login_pass, "secret2");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return register.isFinishing();
			}
		});
		// The registerresult extra must be true, and the session must be named after the mobile
		// number, which shows the screen is logged in.
		assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("registerresult", false));
		assertEquals(mobile, Together.getInstance().getSession().getName());
		assertEquals(mobile, prefs.getString("userAccount", null));
		shadowOf(guide).receiveResult(registerIntent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReplacedOrUnknownCodeIsRefusedWithTheServersText() {
		final RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		String mobile = "137" + String.format("%08d", NEXT_MOBILE.incrementAndGet() % 100000000);
		type(register, R.id.ed_mobile_no, mobile);
		register.findViewById(R.id.btn_get_verify_code).performClick();
		String code = codeOf(register);
		// A second request for the same number replaces the code the screen holds.
		verifyCode(mobile);
		type(register, R.id.ed_verify_code, code);
		type(register, R.id.ed_nich_name, "小红");
		type(register, R.id.ed_login_pass, "secret2");
		register.findViewById(R.id.btn_register).performClick();
		// The screen still holds the first code, so the server refuses it and its text arrives as
		// a toast.
		waitFor(toast("验证码错误"));
		assertTrue(!register.isFinishing());

		// These direct calls check the server's other answers: registering with a code never
		// requested, logging in to a number never registered, and asking for a code for a
		// five-digit number.
		assertEquals("验证码不存在", createSession("13600000001", "secret2", "123456", "无码").getErrorMsg());
		assertEquals("帐号与密码不匹配", createSession("13600000001", "secret2", null, null).getErrorMsg());
		assertEquals("获取验证码失败，请重试", sendCodeFrom(Robolectric.setupActivity(RegisterActivity.class), "12345"));
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Looks only at the latest toast, so an earlier toast with the same text stops
				// counting once another has shown.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/**
	 * The code the server sent to the screen, as a person reads it from the SMS.
	 */
	private static String codeOf(final Activity screen) {
		// Waits until the screen's private code field holds something other than this literal,
		// meaning the server's answer has been stored. Reading it by reflection ties this helper
		// to the field's name in both screens that use it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !"!QAZ".equals(ReflectionHelpers.getField(screen, "mSysVerifyCode"));
			}
		});
		return ReflectionHelpers.getField(screen, "mSysVerifyCode");
	}

	private static String sendCodeFrom(final RegisterActivity register, String mobile) {
		type(register, R.id.ed_mobile_no, mobile);
		register.findViewById(R.id.btn_get_verify_code).performClick();
		// If the server accepted the number instead, no failure toast would come and waitFor would
		// fail after 15 seconds.
		waitFor(toast("获取验证码失败，请重试"));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void resetThePasswordWithACodeThenLogInWithTheNewOne() {
		String mobile = register("阿明", "oldpass");
		final ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
		type(forget, R.id.ed_mobile_no, mobile);
		forget.findViewById(R.id.btn_get_verify_code).performClick();
		String code = codeOf(forget);
		type(forget, R.id.ed_verify_code, code);
		type(forget, R.id.ed_login_pass, "newpass");
		forget.findViewById(R.id.btn_reset_password).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return forget.isFinishing();
			}
		});
		// The reset is checked end to end. The screen must finish with forgetresult true, then
		// after logging out the old password is refused and the new one accepted.
		assertTrue(shadowOf(forget).getResultIntent().getBooleanExtra("forgetresult", false));
		logOut();
		assertEquals("帐号与密码不匹配", createSession(mobile, "oldpass", null, null).getErrorMsg());
		assertNull(createSession(mobile, "newpass", null, null).getErrorMsg());
	}

	@Test
	public void qqLoginCreatesTheSessionThroughTheServer() throws Exception {
		// A 40 by 40 PNG in the cache folder is uploaded first, and the value that
		// Connection.uploadFile returns becomes the avatar property.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qq.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String openId = "openid" + NEXT_MOBILE.incrementAndGet();
		System.setProperty("qq.openid", openId);
		System.setProperty("qq.nickname", "企鹅");
		System.setProperty("qq.avatar", Connection.uploadFile("file://" + picture.getAbsolutePath()));

		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.ic_btn_qq).performClick();
		waitFor(started(guide, MainActivity.class));
		// A QQ session is named "qq:" plus the open id. The server's profile must carry the
		// nickname and an avatar from the file store.
		assertEquals("qq:" + openId, Together.getInstance().getSession().getName());
		assertEquals(GuideActivity.ACCOUNT_QQ, prefs.getInt(GuideActivity.PREFERENCE_LOGIN_TYPE, -1));
		JsonObject me = myself();
		assertEquals("企鹅", me.get("nickname").getAsString());
		assertTrue(me.get("avatar").getAsString().startsWith("https://im.app.example/_files/"));
	}

	@Test
	public void qqLoginCancelledStaysOnTheChooser() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		guide.findViewById(R.id.ic_btn_qq).performClick();
		// No QQ properties are set here. After one second of looper time, nothing has been started
		// and there is no session, so the chooser stayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertTrue(!Together.getInstance().isLogin());
	}

	@Test
	public void theChooserLogsInWithTheSavedAccount() {
		String mobile = register("阿明", "secret1");
		// saveAccount needs a live session for its cookie, so the login comes first. logOut then
		// drops the session, and the guide logs in with the account that saveAccount kept.
		createSession(mobile, "secret1", null, null);
		saveAccount(mobile, "secret1");
		logOut();
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		waitFor(started(guide, MainActivity.class));
		assertEquals(mobile, Together.getInstance().getSession().getName());
	}

	@Test
	public void nextStartLogsInAutomaticallyOrFallsBackToTheChooser() {
		String mobile = register("阿明", "secret1");
		createSession(mobile, "secret1", null, null);
		saveAccount(mobile, "secret1");
		Robolectric.setupActivity(MainActivity.class);
		// Opening MainActivity once must clear the first-login flag before LoadingActivity is
		// tried.
		assertTrue(!prefs.getBoolean(LoadingActivity.FLAG_FIRST_LOGIN, true));
		logOut();
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		waitFor(started(loading, MainActivity.class));
		assertTrue(loading.isFinishing());
		assertEquals(mobile, Together.getInstance().getSession().getName());

		createSession(mobile, "secret1", null, null);
		// Saving a different password makes the next automatic login fail. LoadingActivity then
		// falls back to the guide and shows the server's mismatch toast.
		saveAccount(mobile, "changed");
		logOut();
		loading = Robolectric.setupActivity(LoadingActivity.class);
		waitFor(started(loading, GuideActivity.class));
		assertEquals("帐号与密码不匹配", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiredSessionLogsInAgainSilently() throws Exception {
		String mobile = register("阿明", "secret1");
		createSession(mobile, "secret1", null, null);
		saveAccount(mobile, "secret1");
		Together.getInstance().getHttpHelper().destroySession();
		String oldCookie = Together.getInstance().getHttpHelper().getSession().getCookie();

		// After the helper's session is dropped, the next request is answered 203 with no body. By
		// then the helper holds a different cookie, so the request after it gets 200.
		Object[] expired = get("https://im.app.example/subscribe");
		assertEquals(203, expired[0]);
		assertNull(expired[1]);
		assertTrue(!oldCookie.equals(Together.getInstance().getHttpHelper().getSession().getCookie()));
		assertEquals(200, get("https://im.app.example/subscribe")[0]);
	}

	@Test
	public void theMainScreenUploadsTheCurrentLocation() throws Exception {
		String mobile = register("阿明", "secret1");
		createSession(mobile, "secret1", null, null);
		System.setProperty("location.latitude", "31.23");
		System.setProperty("location.longitude", "121.47");
		Robolectric.setupActivity(MainActivity.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polled because the upload happens after MainActivity starts. The exact
				// comparison needs the server to return the same double it was sent.
				return 31.23 == myself().get("latitude").getAsDouble();
			}
		});
		assertEquals(121.47, myself().get("longitude").getAsDouble(), 0);
		// The location client must have been created when the main screen started.
		assertNotNull(Together.getInstance().mLocationClient);
	}
}
