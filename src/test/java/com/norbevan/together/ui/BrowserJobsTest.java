/*
 * Drives the in-app browser screen under Robolectric, with a shadow for the web icon database. It
 * feeds link URLs straight to the page's WebViewClient and checks which screen each link starts.
 * It then clicks each menu item and checks its effect through started intents, the clipboard, the
 * favorites and messages providers, and the other user's rooms on the chat server. Every test
 * begins logged out, and helpers from ChatJobsTest and ContactJobsTest supply the counting, server
 * reads and list lookups.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ChatJobsTest.count;
import static com.norbevan.together.ui.ChatJobsTest.getAs;
import static com.norbevan.together.ui.ContactJobsTest.contactsTab;
import static com.norbevan.together.ui.ContactJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.norbevan.together.R;
import com.norbevan.together.ShadowWebIconDatabase;
import com.welranex.together.cp.FavoriteContentProvider;
import com.welranex.together.cp.MessageContentProvider;
import com.welranex.together.network.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The plain in-app browser: the links it catches and its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class BrowserJobsTest {

	/**
	 * Base page URL; the first test appends the logged-in uid, so the copy-link check can look for
	 * that uid in the clipboard.
	 */
	private static final String PAGE = "http://mobile.app.example/m/activity/det?aid=1";

	@Before
	public void setUp() {
		// Clearing any session first means each test registers and logs in on its own, whatever
		// the test before it left behind.
		logOut();
	}

	@Test
	public void aPageCatchesProfileAndSubscriptionLinksAndItsMenuSendsCopiesSavesAndShares() throws Exception {
		// The second user's connection is made before logging in, as
		// ChatJobsTest.otherUserThenLogIn explains.
		final Connection ming = otherPhone("阿明");
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(ming);
		contactsTab();
		// setup() runs create, start and resume, so the WebView and options menu exist before the
		// links and menu items are exercised.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", PAGE + "&uid=" + me)
				.putExtra("title", "春季徒步").putExtra("description", "踏青").putExtra("topicImage", "https://im.app.example/_files/t.jpg")).setup().get();
		WebView page = (WebView) browser.findViewById(R.id.webview_id);
		// Feeding the URL to shouldOverrideUrlLoading tests the link catching directly, without
		// loading any page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://mobile.app.example/showuserdetail?uid="
				+ ming.getSession().getUid() + "&haslogonuser=1&nickname=阿明");
		assertEquals(UserProfileActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		// A profile link with haslogonuser=0 and a mobile code leads to the invite screen instead
		// of a profile.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://mobile.app.example/showuserdetail?uid=7&haslogonuser=0&nickname=老周&mobilecode=13800000009");
		assertEquals(InviteFriendActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://mobile.app.example/showsubscriber?cid=900001");
		// This screen starts after a wait rather than at once, so the test polls until it appears.
		waitFor(started(browser, SubscribeSettingActivity.class));
		// Consumes the subscription intent so the menu checks below each read their own started
		// intent.
		shadowOf(browser).getNextStartedActivity();

		shadowOf(browser).clickMenuItem(R.id.browser_copy_link);
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link must not carry the uid appended to PAGE.
		assertFalse(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("uid=" + me));
		shadowOf(browser).clickMenuItem(R.id.browser_Open_in_browser);
		assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
		shadowOf(browser).clickMenuItem(R.id.browser_share_in_moments);
		Intent moment = shadowOf(browser).getNextStartedActivity();
		assertEquals(ShareMomentActivity.class.getName(), moment.getComponent().getClassName());
		// The moments share screen must receive the type extra as 1; the default 0 would fail the
		// check.
		assertEquals(1, moment.getIntExtra("type", 0));
		shadowOf(browser).clickMenuItem(R.id.browser_share_in_others);
		waitFor(started(browser, ShareActivity.class));
		shadowOf(browser).getNextStartedActivity();
		shadowOf(browser).clickMenuItem(R.id.browser_add_favorite);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Adding the page as a favorite must store exactly one favorites row of type 3.
				return 1 == count(FavoriteContentProvider.CONTENT_URI, "type=3");
			}
		});

		shadowOf(browser).clickMenuItem(R.id.browser_send_to_friends);
		Intent pick = shadowOf(browser).getNextStartedActivity();
		// The friend picker is built from the very intent the browser started, so it sees the same
		// extras.
		SelectFriendsActivity picker = Robolectric.buildActivity(SelectFriendsActivity.class, pick).setup().get();
		row((ListView) picker.findViewById(R.id.contact_list), R.id.contact_name, "阿明").findViewById(R.id.contact_checkbox).performClick();
		picker.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		// Passes the picker's result back to the browser by hand, as the system would on return,
		// and this starts the send.
		shadowOf(browser).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Scans every room the other user sees and returns on the first type 5 message;
				// the check passes only if that message's content holds the page path.
				for (JsonElement room : getAs(ming, "https://chat.example/chatrooms").getAsJsonArray("rows")) {
					int id = room.getAsJsonObject().get("_id").getAsInt();
					for (JsonElement message : getAs(ming, "https://chat.example/messages?chatroomId=" + id).getAsJsonArray("rows")) {
						if (5 == message.getAsJsonObject().get("type").getAsInt()) {
							return message.getAsJsonObject().get("content").getAsString().contains("activity/det");
						}
					}
				}
				return false;
			}
		});
		// The link's bubble shows its picture and description.
		ChatroomActivity chat = ChatJobsTest.openTheChat().get();
		waitFor(ChatJobsTest.shows(chat, 1));
		ListView messages = (ListView) chat.findViewById(R.id.message_list);
		// The first data row's child index is the header count minus the first visible position;
		// with one header and position 0 that is child 1.
		View bubble = messages.getChildAt(messages.getHeaderViewsCount() - messages.getFirstVisiblePosition());
		assertEquals("踏青", ((TextView) bubble.findViewById(R.id.link_description)).getText().toString());
		// The stored link message's JSON must hold the topicImage extra as its icon field.
		assertEquals(1, count(MessageContentProvider.CONTENT_URI, "type=5 AND content LIKE ?", "%\"icon\":\"https://im.app.example/_files/t.jpg\"%"));
	}

	@Test
	public void aVoteLinkOpensTheVotePageWhereAVoteIsLaunched() throws Exception {
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		// uid and chatroomid go in as extras rather than in the URL, unlike the first test.
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", "https://im.example/vote/list")
				.putExtra("title", "投票").putExtra("uid", String.valueOf(me)).putExtra("chatroomid", "1001")).setup().get();
		shadowOf(browser).clickMenuItem(R.id.browser_launch_vote);
		// Launching a vote both retitles the action bar and loads the create page checked next.
		assertEquals("发起投票", browser.getSupportActionBar().getTitle().toString());
		WebView page = (WebView) browser.findViewById(R.id.webview_id);
		assertEquals("https://im.app.example/vote/create", page.getUrl());
		// the back key leaves the new vote as the back button does, bringing the menu back
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		shadowOf(page).setCanGoBack(true);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After going back, the launch-vote menu item must be visible again.
		assertTrue(shadowOf(browser).getOptionsMenu().findItem(R.id.browser_launch_vote).isVisible());
	}
}
