/*
 * Drives the chat screens under Robolectric against a second user whose connection posts rooms and
 * messages to the chat server. Static helpers set up the data: otherUserThenLogIn stores my uid in
 * me, and chatFrom and the assertions read it later. Other helpers simulate touches and return the
 * Callables that waitFor polls. The tests cover the summary list, long polling, paging and sending
 * in a chat, resending a failed message, reusing private chats, and a subscription admin's inbox.
 * Results are checked through the local content providers, the server's JSON and the views.
 * BrowserJobsTest reuses several of these helpers.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.createSession;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.post;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.settled;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.verifyCode;
import static com.norbevan.together.AccountHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbevan.together.MessageActivity;
import com.norbevan.together.R;
import com.google.gson.JsonParser;
import com.welranex.together.LongPollService;
import com.welranex.together.Together;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.cp.MessageContentProvider;
import com.welranex.together.cp.SummaryContentProvider;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;
import com.welranex.together.ui.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The chat jobs, between the app and a second user on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * The logged-in user's uid, shared by the static helpers and the tests. It is set only by
	 * otherUserThenLogIn, so that must run before chatFrom or any check that reads me.
	 */
	static int me;

	@Before
	public void setUp() {
		// Logging out before each test lets every test register and log in again from a known
		// state.
		logOut();
	}

	/**
	 * The other user first, since making an account logs the app out; then I log in.
	 */
	static Connection otherUserThenLogIn(String nickname) {
		Connection other = otherPhone(nickname);
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		return other;
	}

	/**
	 * A private chat that the other user opens with me, and says text in.
	 */
	static int chatFrom(Connection other, String... texts) throws Exception {
		// Creates a type 1 room with me as the other chatter and takes its id from the server's
		// _id; the same call is reused further down to show the server hands back an existing
		// private room.
		int room = post(other, "https://chat.example/chatrooms", "{\"type\":1,\"chatters\":[{\"_id\":" + me + "}]}").get("_id").getAsInt();
		for (String text : texts) {
			say(other, room, text);
		}
		return room;
	}

	static JsonObject say(Connection other, int room, String text) throws Exception {
		// Posts a type 0 message; text goes into the JSON as given, and the server's reply object
		// is returned, so callers can read the new message's _id.
		return post(other, "https://chat.example/messages/", "{\"chatroomId\":" + room + ",\"type\":0,\"content\":\"" + text + "\"}");
	}

	static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Requiring both the adapter count and the child count means the rows are not just
				// loaded but also laid out, so getChildAt works after the wait.
				return count == list.getAdapter().getCount() && count == list.getChildCount();
			}
		};
	}

	static void drag(View view, float fromX, float toX) {
		// All events share one timestamp, so they form a single gesture.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		for (int step = 1; step <= 4; step++) {
			// The four moves land at even quarters; from 600 to 100 they are 475, 350, 225 and
			// 100, and idling after each lets the swipe layout run its posted work.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chatListShowsEachRoomWithItsUnreadCountAndSwipesToDelete() throws Exception {
		chatFrom(otherUserThenLogIn("阿明"), "你好", "在吗");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.lvSummary);
		waitFor(rows(list, 1));
		View row = list.getChildAt(0);
		assertEquals("阿明", ((TextView) row.findViewById(R.id.summary_title)).getText().toString());
		assertEquals("在吗", ((TextView) row.findViewById(R.id.summary_content)).getText().toString());
		// Two messages from the other user give an unread count of 2 on the row and on the chat
		// tab's badge.
		assertEquals("2", ((TextView) row.findViewById(R.id.summary_new_count)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.tab_chat_badge)).getText().toString());
		// The tab bar is toggled through static methods, and these checks read the running
		// activity's view.
		MainActivity.HideTabBar();
		assertEquals(View.GONE, main.findViewById(R.id.tab_bar).getVisibility());
		MainActivity.showTabBar();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar).getVisibility());

		// A leftward drag of 500 pixels opens the row, and the negative translation below confirms
		// the content moved.
		drag(row.findViewById(R.id.swipeLayout), 600, 100);
		assertTrue(row.findViewById(R.id.contentLayout).getTranslationX() < 0);
		// The room id is read before the delete, while row 0 still exists, for the local delete
		// below.
		long room = list.getItemIdAtPosition(0);
		row.findViewById(R.id.textDelete).performClick();
		waitFor(rows(list, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivEmpty).getVisibility());

		// A room left while its summary is refreshed gets no row back.
		Together.getInstance().getChatroomManager().refreshSummaryList();
		Together.getInstance().getChatroomManager().deleteChatroomInLocal((int) room);
		waitFor(settled());
		assertEquals(0, list.getCount());
	}

	@Test
	public void aMessageFromAnotherUserArrivesByLongPoll() throws Exception {
		final Connection other = otherUserThenLogIn("阿明");
		final int room = chatFrom(other);
		// Starts the service with the fetch action through startCommand, as the system would
		// deliver it.
		Robolectric.buildService(LongPollService.class, new Intent(RuntimeEnvironment.getApplication(), LongPollService.class)
				.setAction("com.norbevan.action.FetchMessages")).create().startCommand(0, 1);
		// What is said before the stream is open does not reach it, so say it until it does.
		final String[] said = new String[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (null != said[0] && 1 == count(MessageContentProvider.CONTENT_URI, "_id=?", said[0])) {
					return true;
				}
				said[0] = say(other, room, "到了吗").get("_id").getAsString();
				Thread.sleep(500);
				return false;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The arrived message must also raise the room's unread count in its summary row.
				return 0 < count(SummaryContentProvider.CONTENT_URI, "_id=? AND newCount>0", String.valueOf(room));
			}
		});
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("消息", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
		// Stops the long poll so it does not keep running after this test.
		LongPollService.stop(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theScreenComingOnStartsTheLongPoll() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling the main looper delivers the broadcast to its receiver before the started service
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LongPollService.class.getName(), started.getComponent().getClassName());
	}

	static int count(android.net.Uri uri, String where, String... args) {
		// Only _id is projected, since only the row count is needed; the cursor is closed before
		// returning.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "_id" }, where, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	static void tap(View view) {
		long time = SystemClock.uptimeMillis();
		// A down and an up at one point and one time make a tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * Starts the app's main screen and opens the one chat of its list, as a tap on the row does.
	 */
	static ActivityController<ChatroomActivity> openTheChat() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.lvSummary);
		// Waiting for exactly one row makes child 0 the only chat.
		waitFor(rows(list, 1));
		tap(list.getChildAt(0).findViewById(R.id.swipeLayout));
		// Tapping only records the intent under Robolectric, so the chat activity is built from it
		// here.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatroomActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(ChatroomActivity.class, open).setup();
	}

	static Callable<Boolean> shows(final ChatroomActivity room, final int messages) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) room.findViewById(R.id.message_list);
				// Header and footer views are subtracted, leaving only message rows; shows(room,
				// 15) holds once 15 messages are loaded.
				return messages == list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			}
		};
	}

	@Test
	public void openingAChatShowsItsLatestMessagesOlderOnesOnPullAndLeavingMarksItRead() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other);
		// Twenty messages plus the empty room; opening loads the newest 15, numbers 6 to 20, so
		// number 5 is absent from the provider and number 6 is present.
		for (int i = 1; i <= 20; i++) {
			say(other, room, "第" + i + "条");
		}
		ActivityController<ChatroomActivity> controller = openTheChat();
		ChatroomActivity chat = controller.get();
		assertEquals("阿明", chat.getSupportActionBar().getTitle());
		waitFor(shows(chat, 15));
		assertEquals(0, count(MessageContentProvider.CONTENT_URI, "content=?", "第5条"));
		assertEquals(1, count(MessageContentProvider.CONTENT_URI, "content=?", "第6条"));

		((XListView) chat.findViewById(R.id.message_list)).startRefresh();
		waitFor(shows(chat, 20));
		assertEquals(1, count(MessageContentProvider.CONTENT_URI, "content=?", "第1条"));

		// A message sent now keeps the list at the newest row.
		((EditText) chat.findViewById(R.id.enter_content)).setText("第21条");
		chat.findViewById(R.id.enter_send).performClick();
		waitFor(shows(chat, 21));
		waitFor(settled());
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		// getCount includes headers and footers, so the last visible position equal to count minus
		// one means the newest row is on screen.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());

		// Destroying the chat activity must clear the room's unread count in its summary.
		controller.pause().stop().destroy();
		assertEquals(0, count(SummaryContentProvider.CONTENT_URI, "_id=? AND newCount>0", String.valueOf(room)));
	}

	@Test
	public void aPrivateChatsSettingsShowThePeerBesideTheAddCell() throws Exception {
		chatFrom(otherUserThenLogIn("阿明"), "你好");
		ChatroomActivity chat = openTheChat().get();
		shadowOf(chat).clickMenuItem(R.id.chatroom_setting);
		ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		waitFor(settled());
		GridView members = (GridView) settings.findViewById(R.id.chatters_grid_view);
		// Two cells, the first of which shows the peer's nickname.
		assertEquals(2, members.getAdapter().getCount());
		assertEquals("阿明", ((TextView) members.getChildAt(0).findViewById(R.id.griditem_nickname)).getText().toString());
	}

	@Test
	public void textTypedInAChatIsSentAndAnEmptyOneIsNot() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		final int room = chatFrom(other, "你好");
		ChatroomActivity chat = openTheChat().get();
		waitFor(shows(chat, 1));
		// Sending with the text box empty must add no message, leaving only the one from chatFrom.
		chat.findViewById(R.id.enter_send).performClick();
		assertEquals(1, count(MessageContentProvider.CONTENT_URI, "chatroomId=?", String.valueOf(room)));

		((EditText) chat.findViewById(R.id.enter_content)).setText("[smile]好的");
		chat.findViewById(R.id.enter_send).performClick();
		// The box is cleared at once on send, before the upload finishes.
		assertEquals("", ((EditText) chat.findViewById(R.id.enter_content)).getText().toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// sendFlag=0 is the state reached once the upload has succeeded.
				return 1 == count(MessageContentProvider.CONTENT_URI, "chatroomId=? AND content=? AND sendFlag=0", String.valueOf(room), "[smile]好的");
			}
		});
		// desc=created&limit=1 fetches only the newest message, which must be the text sent and be
		// from me.
		JsonObject page = getAs(other, "https://chat.example/messages?chatroomId=" + room + "&desc=created&limit=1");
		assertEquals("[smile]好的", page.getAsJsonArray("rows").get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(me, page.getAsJsonArray("rows").get(0).getAsJsonObject().get("chatterId").getAsInt());
	}

	@Test
	public void aMessageThatFailedToSendIsSentAgainFromItsBubble() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		final int room = chatFrom(other, "你好");
		ChatroomActivity chat = openTheChat().get();
		waitFor(shows(chat, 1));
		// Logged out elsewhere: this send fails, and the app logs in again by itself.
		Together.getInstance().getHttpHelper().destroySession();
		((EditText) chat.findViewById(R.id.enter_content)).setText("还在吗");
		chat.findViewById(R.id.enter_send).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The failed message is stored with sendFlag=1; the wait also requires its upload
				// to have stopped before the resend control is looked for.
				return 1 == count(MessageContentProvider.CONTENT_URI, "content=? AND sendFlag=1", "还在吗")
						&& !Together.getInstance().getChatroomManager().isMessageUploading(pending());
			}
		});
		final ListView list = (ListView) chat.findViewById(R.id.message_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The control may not exist yet, so it is checked for null before its visibility.
				View resend = list.findViewById(R.id.upload_indicator_reupload);
				return null != resend && View.VISIBLE == resend.getVisibility();
			}
		});
		list.findViewById(R.id.upload_indicator_reupload).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return 1 == count(MessageContentProvider.CONTENT_URI, "content=? AND sendFlag=0", "还在吗");
			}
		});
		// The server then holds two messages: the greeting and the resent text.
		assertEquals(2, getAs(other, "https://chat.example/messages?chatroomId=" + room).get("total").getAsInt());
	}

	static int pending() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MessageContentProvider.CONTENT_URI,
				new String[] { "_id" }, "sendFlag=1", null, null);
		// Returns the id of the first row with sendFlag=1, or 0 when there is none.
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return id;
	}

	@Test
	public void aPrivateChatWithAUserIsMadeOnceThenReusedAndOpens() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int peer = other.getSession().getUid();
		// Opens the chat from a fresh page twice and keeps both room ids; both must be the same
		// nonzero id, there must be one local private room with the peer, and the server must
		// return that id for a new private room.
		int[] opened = new int[2];
		for (int i = 0; i < 2; i++) {
			// A page's "chat" call, as the web pages of movements make it.
			JsBridgeActivity page = Robolectric.buildActivity(JsBridgeActivity.class,
					new Intent().putExtra("url", "http://mobile.app.example/m")).setup().get();
			page.chat("{\"id\":" + peer + ",\"name\":\"阿明\"}");
			waitFor(started(page, ChatroomActivity.class));
			opened[i] = shadowOf(page).getNextStartedActivity().getIntExtra("chatroomId", 0);
		}
		assertTrue(0 != opened[0]);
		assertEquals(opened[0], opened[1]);
		assertEquals(1, count(ChatroomContentProvider.CONTENT_URI, "type=1 AND peer=?", String.valueOf(peer)));
		assertEquals(opened[0], post(other, "https://chat.example/chatrooms", "{\"type\":1,\"chatters\":[{\"_id\":" + me + "}]}").get("_id").getAsInt());

		// The share screen, opened with nothing to share, still asks before it sends to the chat.
		ChatroomSelectActivity share = Robolectric.setupActivity(ChatroomSelectActivity.class);
		ListView rooms = (ListView) share.findViewById(R.id.chatroom_list);
		// Waits for one list item, not counting headers and footers, before clicking it.
		waitFor(items(rooms, 1));
		rooms.performItemClick(rooms.getChildAt(0), 0, rooms.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The share dialog fragment must be present after the click, found by its tag.
		assertTrue(null != share.getSupportFragmentManager().findFragmentByTag(com.welranex.together.ui.dialogs.CustomShareToFriendsDialogFragment.TAG));
	}

	/**
	 * GETs as the other user's connection.
	 */
	static JsonObject getAs(Connection connection, String url) throws Exception {
		final JsonObject[] answer = new JsonObject[1];
		// The answer is read as soon as get returns, so it is set only if the callback has run by
		// then; otherwise null is returned.
		connection.get(url, new HttpCallback() {
			@Override
			public void afterResponse(String responseString, int responseCode) {
				answer[0] = JsonParser.parseString(responseString).getAsJsonObject();
			}
		});
		return answer[0];
	}

	@Test
	public void anAdminReadsWhatUsersAskedTheSubscriptionPageByPageAndOpensTheirChat() throws Exception {
		Connection user = otherPhone("小李");
		// A type 3 room from the user to the subscription 900001, filled with 16 messages for
		// paging.
		int room = post(user, "https://chat.example/chatrooms", "{\"type\":3,\"chatters\":[{\"_id\":900001}]}").get("_id").getAsInt();
		for (int i = 1; i <= 16; i++) {
			say(user, room, "咨询" + i);
		}
		// Someone else's pull is refused, and the list stops refreshing.
		logIn(register("小红", "secret1"), "secret1");
		MessageActivity refused = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("subscribeId", 900001)).setup().get();
		XListView pulled = (XListView) refused.findViewById(R.id.message_list_view);
		// A non-admin user pulls to refresh; once the call settles, the header's first child must
		// show its pull label again.
		pulled.startRefresh();
		waitFor(settled());
		assertEquals("下拉刷新", ((TextView) ((ViewGroup) pulled.getAdapter().getView(0, null, pulled)).getChildAt(0)).getText().toString());
		logOut();
		// The account that stubs/server/subscriptions.json names as the subscription's admin.
		String admin = "13900000001";
		// The admin account is made first, then the app logs out and logs in as that account.
		createSession(admin, "secret1", verifyCode(admin), "管理员");
		logOut();
		logIn(admin, "secret1");
		MessageActivity consult = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("subscribeId", 900001)).setup().get();
		final ListView list = (ListView) consult.findViewById(R.id.message_list_view);
		// The first page shows 15 of the 16 messages; onLoadMore brings the last one.
		waitFor(items(list, 15));
		consult.onLoadMore();
		waitFor(items(list, 16));

		// Clicks child and position 1, and the chat it opens must be the user's room with
		// adminAnswerUser set.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		waitFor(started(consult, ChatroomActivity.class));
		Intent open = shadowOf(consult).getNextStartedActivity();
		assertEquals(room, open.getIntExtra("chatroomId", 0));
		assertTrue(open.getBooleanExtra("adminAnswerUser", false));
		ChatroomActivity chat = Robolectric.buildActivity(ChatroomActivity.class, open).setup().get();
		waitFor(shows(chat, 15));
	}

	static Callable<Boolean> items(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts data rows only, like shows, for any list view.
				return count == list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			}
		};
	}
}
