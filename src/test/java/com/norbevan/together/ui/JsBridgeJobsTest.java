/*
 * Exercises JsBridgeActivity by posting bridge messages straight into the page's native interface,
 * with no page script running. open starts the browser on an activity page and finishes the load,
 * so the bridge is ready. pageCalls sends a handler call, and pageAnswers replies to the app's
 * last call by pulling its callbackId out of the script the app last loaded. Each test then checks
 * the action bar, started intents, dialogs or popups that a call produces. setUp logs out first.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.norbevan.together.R;
import com.welranex.together.ui.ImagePagerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bridge browser: what the page's calls make the app do, each handed to the bridge as the page
 * sends it (no page runs here).
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeJobsTest {

	/**
	 * open sets these two fields, which the helpers share, so open must run before any pageCalls
	 * or pageAnswers.
	 */
	private JsBridgeActivity browser;
	private WebView page;

	@Before
	public void setUp() {
		logOut();
	}

	private void open() {
		// The url extra is the page the browser loads; its aid of 7 matches the activityId the
		// page later answers with.
		browser = Robolectric.buildActivity(JsBridgeActivity.class, new Intent().putExtra("url", "http://mobile.app.example/m/activity/det?aid=7"))
				.setup().get();
		page = (WebView) browser.findViewById(R.id.webView);
		// Finishing the load injects the bridge, and with the network up it leaves the warning
		// button hidden.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(browser.findViewById(R.id.btnWarning).isShown());
	}

	/**
	 * A message from the page's script: a call of one of the app's handlers, or an answer.
	 */
	private void pagePosts(JSONObject message) throws Exception {
		// postMessage is invoked by reflection and the main looper is then idled, so the handler's
		// work is done before the caller checks it.
		Object bridge = shadowOf(page).getJavascriptInterface("TogetherBridgeNative");
		Method post = bridge.getClass().getMethod("postMessage", String.class);
		post.setAccessible(true);
		post.invoke(bridge, message.toString());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A call carries handlerName and data, while an answer carries responseId and responseData, as
	 * pageAnswers builds it.
	 */
	private void pageCalls(String handler, String data) throws Exception {
		pagePosts(new JSONObject().put("handlerName", handler).put("data", data));
	}

	/**
	 * The page answers the app's last call of its handler with the data.
	 */
	private void pageAnswers(String data) throws Exception {
		// The app's call is a javascript URL with its JSON escaped inside a string, so the pattern
		// matches callbackId followed by backslash-escaped quotes and captures up to the next
		// backslash, which is the id itself.
		Matcher call = Pattern.compile("callbackId\\\\\"\\s*:\\s*\\\\\"([^\\\\]+)").matcher(shadowOf(page).getLastLoadedUrl());
		// The match fails when the app has made no call to the page since the last script load,
		// for example when no menu tap came before.
		assertTrue(call.find());
		pagePosts(new JSONObject().put("responseId", call.group(1)).put("responseData", data));
	}

	private String opened() {
		// Each use consumes one intent from the browser's queue of started activities.
		return shadowOf(browser).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void thePagesCallsDriveTheBarAndOpenPhotosProfilesFriendsAndComments() throws Exception {
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		open();
		pageCalls("hideNavigationBar", "");
		// hideNavigationBar and showNavigationBar toggle the support action bar.
		assertFalse(browser.getSupportActionBar().isShowing());
		pageCalls("showNavigationBar", "");
		assertTrue(browser.getSupportActionBar().isShowing());
		pageCalls("browsePhotos", "{\"index\":1,\"urls\":[\"https://im.app.example/_files/a.jpg\",\"https://im.app.example/_files/b.jpg\"]}");
		Intent photos = shadowOf(browser).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), photos.getComponent().getClassName());
		// Index 1 into the list of two URLs becomes the imageIndex extra of the photo pager.
		assertEquals(1, photos.getIntExtra("imageIndex", 0));
		pageCalls("lookUserProfile", "{\"id\":" + me + "}");
		assertEquals(UserProfileActivity.class.getName(), opened());
		pageCalls("addFrined", "{\"id\":" + me + ",\"name\":\"小红\"}");
		assertEquals(RequestFriendActivity.class.getName(), opened());
		pageCalls("lookSubscribeProfile", "{\"id\":900001}");
		// The subscription profile starts off the main thread; after the wait its intent is
		// drained, so the later checks read their own intents.
		waitFor(started(browser, SubscribeSettingActivity.class));
		shadowOf(browser).getNextStartedActivity();

		// Each showRightButtonFor handler sets what the single menu item filter_action does;
		// tapping it makes the app call the page, and the test answers that call.
		pageCalls("showRightButtonForWriteComment", "");
		shadowOf(browser).clickMenuItem(R.id.filter_action);
		// The answered activityId of 7 becomes the activityid extra of CommentActivity.
		pageAnswers("{\"activityId\":7}");
		Intent comment = shadowOf(browser).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(7, comment.getIntExtra("activityid", 0));
		// writeComment also asks the page for the activity id before opening the screen, and the
		// toNickName extra comes from this call's data.
		pageCalls("writeComment", "{\"commentId\":3,\"toUid\":" + me + ",\"toNickName\":\"小红\",\"content\":\"好\"}");
		pageAnswers("{\"activityId\":7}");
		Intent reply = shadowOf(browser).getNextStartedActivity();
		assertEquals("小红", reply.getStringExtra("toNickName"));
		final CommentActivity writing = Robolectric.buildActivity(CommentActivity.class, reply).setup().get();
		((android.widget.EditText) ((android.view.ViewGroup) writing.findViewById(android.R.id.content)).getChildAt(0)).setText("一起去");
		// The menu item with id 1 is the one this screen sends on.
		writing.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
		// Sending goes to the server in the background, and the screen finishes once it has.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return writing.isFinishing();
			}
		});
		// Handing the editor's result back to the browser makes it pass the new comment to the
		// page through an addedComment call that carries the text.
		shadowOf(browser).receiveResult(reply, shadowOf(writing).getResultCode(), shadowOf(writing).getResultIntent());
		// The page hears of the new comment.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("addedComment"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("一起去"));

		pageCalls("showRightButtonForSearchActivity", "");
		shadowOf(browser).clickMenuItem(R.id.filter_action);
		assertEquals(SearchActivity.class.getName(), opened());
		// goBack ends the browser itself.
		pageCalls("goBack", "");
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aSharedActivityGoesToAFriendAMomentWeChatQqAndWeibo() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		open();
		pageCalls("showRightButtonForShare", "");
		// These are the five targets of the share dialog; each round taps the menu item again and
		// answers again, because a choice closes the dialog.
		int[] targets = { R.id.areaToFriend, R.id.areaToGroup, R.id.areaToWx, R.id.areaToQQ, R.id.areaToWeibo };
		for (int target : targets) {
			shadowOf(browser).clickMenuItem(R.id.filter_action);
			// The page answers the share request with the activity's id, name, url and image, and
			// the name becomes the moment's title.
			pageAnswers("{\"id\":7,\"name\":\"春季徒步\",\"url\":\"http://mobile.app.example/m/activity/det?aid=7\",\"imageUrl\":\"\"}");
			ShadowDialog.getLatestDialog().findViewById(target).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Only the first two targets start a screen that the test inspects; the others are
			// only tapped.
			if (R.id.areaToFriend == target) {
				assertEquals(ChatroomSelectActivity.class.getName(), opened());
			} else if (R.id.areaToGroup == target) {
				Intent moment = shadowOf(browser).getNextStartedActivity();
				assertEquals(ShareMomentActivity.class.getName(), moment.getComponent().getClassName());
				assertEquals("春季徒步", moment.getStringExtra("title"));
			}
		}
	}

	@Test
	public void thePageOpensAGroupFollowsAndChatsWithASubscriptionFiltersMyEnrolmentsAndGetsAPicture() throws Exception {
		// A second account, working through its own connection, creates the group and puts the
		// logged-in user in it as a chatter.
		com.welranex.together.network.Connection ming = com.norbevan.together.AccountHelper.otherPhone("阿明");
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		// The created chatroom's _id is the id the page passes to groupChat, and it must come back
		// as the chatroomId extra.
		int group = com.norbevan.together.AccountHelper.post(ming, "https://chat.example/chatrooms",
				"{\"type\":2,\"name\":\"徒步群\",\"chatters\":[{\"_id\":" + me + "}]}").get("_id").getAsInt();
		open();
		pageCalls("groupChat", "{\"id\":" + group + "}");
		waitFor(started(browser, ChatroomActivity.class));
		assertEquals(group, shadowOf(browser).getNextStartedActivity().getIntExtra("chatroomId", 0));

		// Following is done from the menu item, and the wait polls the subscription manager's
		// local store until the follow is saved.
		pageCalls("showRightButtonForFollowSubscribe", "{\"id\":900001,\"name\":\"一起活动助手\",\"avatar\":\"\"}");
		shadowOf(browser).clickMenuItem(R.id.filter_action);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return com.welranex.together.Together.getInstance().getSubscribeManager().subscribeExistInLocal(900001);
			}
		});
		// Once followed, the chat button opens a chatroom with the subscription; that intent is
		// drained so later checks read their own.
		pageCalls("showRightButtonForChatWithSubscribe", "{\"id\":900001,\"name\":\"一起活动助手\",\"avatar\":\"\"}");
		shadowOf(browser).clickMenuItem(R.id.filter_action);
		waitFor(started(browser, ChatroomActivity.class));
		shadowOf(browser).getNextStartedActivity();

		pageCalls("showRightButtonForMyEnroll", "");
		shadowOf(browser).clickMenuItem(R.id.filter_action);
		// The my-enrolment filter shows as a popup; picking tvStayPay retitles the bar and tells
		// the page through a filterMyEnroll call.
		android.widget.PopupWindow filter = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		filter.getContentView().findViewById(R.id.tvStayPay).performClick();
		assertEquals("我的报名(待支付)", browser.getSupportActionBar().getTitle().toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("filterMyEnroll"));

		final android.net.Uri[] picked = new android.net.Uri[1];
		// openFileChooser is reached by reflection on the chrome client, and the callback records
		// the URI the app hands back.
		Object chrome = shadowOf(page).getWebChromeClient();
		Method choose = chrome.getClass().getMethod("openFileChooser", android.webkit.ValueCallback.class);
		choose.setAccessible(true);
		choose.invoke(chrome, new android.webkit.ValueCallback<android.net.Uri>() {
			@Override
			public void onReceiveValue(android.net.Uri value) {
				picked[0] = value;
			}
		});
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		// The app asks for a file with ACTION_GET_CONTENT, and the URI in the result must reach
		// the page's callback unchanged.
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/1");
		shadowOf(browser).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture, picked[0]);
	}
}
