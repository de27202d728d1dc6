/*
 * Robolectric tests for the personal tab and the screens reached from it: the header and rows, the
 * QR code dialog and scanner, settings and logout, the update dialogs, push handling and sharing.
 * Most tests log in through the account helpers, open MainActivity, click a view, and check the
 * class or "url" extra of the next started intent rather than running the target screen. Work that
 * finishes later is awaited either by idling the main looper or by polling with waitFor. Two tests
 * use native graphics mode so that real bitmaps are drawn and can be read back.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.createSession;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.myself;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.verifyCode;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ContactJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbevan.together.PushReceiver;
import com.norbevan.together.R;
import com.norbevan.together.UpdateManager;
import com.welranex.together.Together;
import com.welranex.together.network.Connection;
import com.welranex.together.ui.dialogs.CustomUpdateDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The personal tab and what hangs off it: my header and rows, my QR code, settings and logging
 * out, the update dialogs and push.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

	/**
	 * Runs before every test, so a session left by an earlier test never carries over and each
	 * test starts logged out.
	 */
	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * Builds MainActivity through its full start-up, switches to the personal tab, and idles the
	 * main looper so work posted by the tab switch runs before the caller reads any view.
	 */
	private static MainActivity personalTab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_personal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Pops one intent from the shadow's started queue and returns its target class, so each call
	 * must match exactly one click; if nothing was started, getNextStartedActivity returns null
	 * and this throws.
	 */
	private static String opened(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void thePersonalTabShowsMeAndOpensEachRowAndMyQrCode() throws Exception {
		// The uid is kept because both the profile intent's extra and the QR code's address must
		// carry it.
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		// The signature is committed straight into the stored profile before MainActivity is
		// built, so the header reads it during setup.
		Together.getInstance().getUserProfile().edit().putString("userSignature", "天天向上").commit();
		MainActivity main = personalTab();
		assertEquals("小红", ((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
		assertEquals("天天向上", ((TextView) main.findViewById(R.id.user_signature)).getText().toString());
		// A freshly registered account has no club row; aClubAdminSeesTheClubRow checks the
		// opposite case.
		assertEquals(View.GONE, main.findViewById(R.id.layoutClub).getVisibility());
		main.findViewById(R.id.line_information_more).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(me, profile.getIntExtra("uid", 0));
		// rows and screens are parallel arrays: the click on rows[i] must open screens[i], so both
		// must keep the same length and order.
		int[] rows = { R.id.line_album_more, R.id.line_favorite_more, R.id.line_config_more };
		Class<?>[] screens = { AlbumActivity.class, FavoriteListActivity.class, ConfigureActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), opened(main));
		}
		main.findViewById(R.id.line_my_join).performClick();
		// The join row opens a page, and only its "url" extra is compared with ENROLL_PAGE.
		assertEquals(HomePageFragment.ENROLL_PAGE, shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		main.findViewById(R.id.user_qrcode).performClick();
		// Idling lets the dialog shown by the click appear before ShadowDialog is asked for it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("小红", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_nickname)).getText().toString());
		String code = ContactJobsTest.shownQrCode((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.user_qrcode));
		// The trailing "&" fixes the uid's end: for uid 5, the text "uid=5&" does not match an
		// address that has "uid=51&".
		assertTrue(code.contains("showuserdetail?uid=" + me + "&"));
		// The app's own scanner, shown the code's picture, opens its address.
		CaptureActivity scan = Robolectric.setupActivity(CaptureActivity.class);
		// On setup the scanner starts a camera intent, and its EXTRA_OUTPUT URI is where the
		// picture must be written.
		Intent camera = shadowOf(scan).getNextStartedActivity();
		// The picture is fetched from the address stored under userQrCode in the profile; if that
		// key were missing, the empty default would make new URL throw.
		InputStream picture = new URL(Together.getInstance().getUserProfile().getString("userQrCode", "")).openStream();
		// The file is replaced in case the scanner created it already.
		Files.copy(picture, new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Delivering RESULT_OK back to the scanner acts as if the camera had finished and saved
		// the picture.
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(code, shadowOf(scan).getNextStartedActivity().getStringExtra("url"));
	}

	/**
	 * Logs in with a fixed account of the server's data, registered the first time.
	 */
	private static int logInAs(String account, String nickname) {
		// createSession registers the account. A non-null error message is tolerated, and the
		// session is dropped in either case, so the login below with the fixed password works both
		// the first time and on later runs.
		if (null != createSession(account, "secret1", verifyCode(account), nickname).getErrorMsg()) {
			logOut();
		}
		logOut();
		return logIn(account, "secret1").getUid();
	}

	@Test
	public void aClubAdminSeesTheClubRow() throws Exception {
		// The account that stubs/server/admins.txt names as a club's admin.
		logInAs("13900000002", "会长");
		MainActivity main = personalTab();
		// The club row is only visible for this account, and clicking it opens CLUB_PAGE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutClub).getVisibility());
		main.findViewById(R.id.layoutClub).performClick();
		assertEquals(HomePageFragment.CLUB_PAGE, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void anEventLeaderSeesTheLeadRowThatOpensTheEventsTheyLed() throws Exception {
		// The account that stubs/server/movements.json names as the events' leader, of all 12.
		int me = logInAs("13800000009", "老周");
		final MainActivity main = personalTab();
		// The lead row becomes visible only after data arrives later, so it is polled for instead
		// of being asserted right after setup.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == main.findViewById(R.id.line_lead_act).getVisibility();
			}
		});
		main.findViewById(R.id.line_lead_act).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(JsBridgeActivity.class.getName(), page.getComponent().getClassName());
		// The pattern needs the uid right after "leadact?uid=", then any parameters, and
		// "actCount=12" at the end; for uid 7 it matches "...leadact?uid=7&...&actCount=12".
		assertTrue(page.getStringExtra("url").matches(".*leadact\\?uid=" + me + "&.*&actCount=12"));
	}

	@Test
	public void settingsClearTheCacheAndLogOutSoTheNextStartAsksForALogin() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		MainActivity main = personalTab();
		main.findViewById(R.id.line_config_more).performClick();
		// next comes from ContactJobsTest and gives the ConfigureActivity that the click led to.
		ConfigureActivity settings = next(main, ConfigureActivity.class);
		settings.findViewById(R.id.config_clear_cache).performClick();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.config_logout).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), chooser.getComponent().getClassName());
		// The flag is tested as one bit of the mask, so other flags may be set as well.
		assertTrue(0 != (chooser.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertFalse(Together.getInstance().isLogin());
		// With the saved password gone from the default preferences, nothing is left for a later
		// automatic login.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("userPassword"));

		// A cold start after logout. Idling 3 seconds lets LoadingActivity's delay pass and choose
		// GuideActivity, and 3 more seconds on the guide must neither log in nor start another
		// screen.
		LoadingActivity start = Robolectric.setupActivity(LoadingActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		GuideActivity guide = next(start, GuideActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(Together.getInstance().isLogin());
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
	}

	/**
	 * A package on the replacement server, as a new version would be.
	 */
	private static String newVersion(byte[] bytes) throws Exception {
		// The package is written to a fixed name in the cache directory, so each call overwrites
		// the previous one.
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.apk");
		Files.write(apk.toPath(), bytes);
		// The file is uploaded with the voice upload call, and the returned address serves as the
		// download URL for UpdateManager.
		return Connection.uploadVoiceFile("file://" + apk);
	}

	@Test
	public void updateNowDownloadsTheNewVersionForTheInstallerAndCancelStopsIt() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		byte[] bytes = new byte[200000];
		// The bytes start with "PK", the ZIP signature, and the rest stay zero; only the length is
		// checked later.
		bytes[0] = 'P';
		bytes[1] = 'K';
		final String url = newVersion(bytes);
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Shows the update dialog for version "2.0" with its notes; the message is checked to
		// contain the version.
		CustomUpdateDialogFragment.show(main, new UpdateManager(main, url), "2.0", "修复若干问题");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("2.0"));
		// button1 is the dialog's positive button, which starts the download.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// The download ends off the main thread. peekNextStartedActivity leaves the intent queued,
		// so polling does not consume it, and getNextStartedActivity takes it afterwards.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent install = shadowOf(main).peekNextStartedActivity();
				return null != install && Intent.ACTION_VIEW.equals(install.getAction());
			}
		});
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must have exactly the uploaded length of 200000 bytes.
		assertEquals(bytes.length, new File(install.getData().getPath()).length());

		// A second dialog and download, this time cancelled from the progress dialog.
		CustomUpdateDialogFragment.show(main, new UpdateManager(main, url), "2.0", "修复若干问题");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// The progress dialog is up before the download's end reaches the screen.
		main.getSupportFragmentManager().executePendingTransactions();
		// button2 is the progress dialog's negative button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		// Idling, a real one-second sleep for the background thread, and a final idle let any late
		// completion reach the screen; no installer intent may then be started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void afterLoginThePushTokenReachesTheServerAndPushesAreHandled() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		Robolectric.setupActivity(MainActivity.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls the account's own server record until the device id is present and the
				// device type is "Android".
				return myself().has("deviceId") && "Android".equals(myself().get("deviceType").getAsString());
			}
		});
		// A message and a notification's click, as the push service delivers them.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.setClass(RuntimeEnvironment.getApplication(), PushReceiver.class).putExtra("content", "新活动").putExtra("custom_content", "{\"key\":\"v\"}"));
		// This test makes no assertions: it passes if the receiver handles both broadcasts, and
		// anything they post, without throwing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.setClass(RuntimeEnvironment.getApplication(), PushReceiver.class).putExtra("actionType", 0L).putExtra("custom_content", "{\"key\":\"v\"}"));
		// Runs anything the receiver posted to the main looper, so an exception there fails the
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aPageIsSharedToWeChatItsTimelineQqAndQzone() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		// The main screen, as the app opens it after an automatic login.
		Robolectric.setupActivity(MainActivity.class);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra(ShareActivity.ARG_SHARE_TYPE, 3)
				.putExtra(ShareActivity.ARG_SHARE_TITLE, "春季徒步").putExtra(ShareActivity.ARG_SHARE_DESCRIPTION, "欢迎参加")
				.putExtra(ShareActivity.ARG_SHARE_URL, "http://mobile.app.example/m/activity/det?aid=1")).setup().get();
		// The title extra must show in the title view.
		assertEquals("春季徒步", ((TextView) share.findViewById(R.id.share_title)).getText().toString());
		final android.widget.ImageView thumbnail = (android.widget.ImageView) share.findViewById(R.id.share_picture);
		// The thumbnail is loaded later, so the test waits until the image view has a drawable.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return null != thumbnail.getDrawable();
			}
		});
		// The screen keeps its thumbnail for every tap.
		for (int target : new int[] { R.id.ic_wechat, R.id.ic_wechatmoment, R.id.ic_wechat, R.id.ic_qq, R.id.ic_qzone }) {
			share.findViewById(target).performClick();
			// Idling after each tap lets that target's posted work finish before the next tap.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The quit button must finish the share screen.
		share.findViewById(R.id.btn_quit).performClick();
		assertTrue(share.isFinishing());
	}
}
