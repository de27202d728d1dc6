package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.post;
import static com.norbevan.together.AccountHelper.register;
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbevan.together.R;
import com.welranex.together.LongPollService;
import com.welranex.together.cp.MessageContentProvider;
import com.welranex.together.cp.SummaryContentProvider;
import com.welranex.together.network.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The chat jobs, between the app and a second user on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private int me;

	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * The other user first, since making an account logs the app out; then I log in.
	 */
	private Connection otherUserThenLogIn(String nickname) {
		Connection other = otherPhone(nickname);
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		return other;
	}

	/**
	 * A private chat that the other user opens with me, and says text in.
	 */
	private int chatFrom(Connection other, String... texts) throws Exception {
		int room = post(other, "https://chat.example/chatrooms", "{\"type\":1,\"chatters\":[{\"_id\":" + me + "}]}").get("_id").getAsInt();
		for (String text : texts) {
			say(other, room, text);
		}
		return room;
	}

	private static JsonObject say(Connection other, int room, String text) throws Exception {
		return post(other, "https://chat.example/messages/", "{\"chatroomId\":" + room + ",\"type\":0,\"content\":\"" + text + "\"}");
	}

	private static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count == list.getAdapter().getCount() && count == list.getChildCount();
			}
		};
	}

	private static void drag(View view, float fromX, float toX) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		for (int step = 1; step <= 4; step++) {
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
		assertEquals("2", ((TextView) row.findViewById(R.id.summary_new_count)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.tab_chat_badge)).getText().toString());
		MainActivity.HideTabBar();
		assertEquals(View.GONE, main.findViewById(R.id.tab_bar).getVisibility());
		MainActivity.showTabBar();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar).getVisibility());

		drag(row.findViewById(R.id.swipeLayout), 600, 100);
		assertTrue(row.findViewById(R.id.contentLayout).getTranslationX() < 0);
		row.findViewById(R.id.textDelete).performClick();
		waitFor(rows(list, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivEmpty).getVisibility());
	}

	@Test
	public void aMessageFromAnotherUserArrivesByLongPoll() throws Exception {
		final Connection other = otherUserThenLogIn("阿明");
		final int room = chatFrom(other);
		Robolectric.buildService(LongPollService.class, new Intent(RuntimeEnvironment.getApplication(), LongPollService.class)
				.setAction("com.norbevan.action.FetchMessages")).create().startCommand(0, 1);
		// What is said before the stream is open does not reach it, so say it until it does.
		final String[] said = new String[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (null != said[0] && 1 == count(MessageContentProvider.CONTENT_URI, "_id=" + said[0])) {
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
				return 0 < count(SummaryContentProvider.CONTENT_URI, "_id=" + room + " AND newCount>0");
			}
		});
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("消息", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
		LongPollService.stop(RuntimeEnvironment.getApplication());
	}

	private static int count(android.net.Uri uri, String where) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "_id" }, where, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
