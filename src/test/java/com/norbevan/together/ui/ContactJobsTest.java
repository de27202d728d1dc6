package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.put;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ChatJobsTest.count;
import static com.norbevan.together.ui.ChatJobsTest.getAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbevan.together.AccountHelper;
import com.norbevan.together.R;
import com.welranex.together.LongPollService;
import com.welranex.together.Together;
import com.welranex.together.cp.ContactContentProvider;
import com.welranex.together.cp.NewFriendActionContentProvider;
import com.welranex.together.network.Connection;
import com.welranex.together.ui.sortlistview.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The contacts tab, friend requests, searching for people and their profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	private int me;

	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * The main screen on the contacts tab.
	 */
	static MainActivity contactsTab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * The nicknames the contacts list shows, in order, once it shows as many as given.
	 */
	static List<String> contacts(final ListView list, final int count) {
		final List<String> names = new ArrayList<String>();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				names.clear();
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contact_nickname);
					if (null != name) {
						names.add(name.getText().toString());
					}
				}
				return count == names.size();
			}
		});
		return names;
	}

	@Test
	public void theContactsTabListsFriendsByPinyinJumpsToALetterAndShowsANewRequest() throws Exception {
		Connection zhang = otherPhone("张三");
		Connection ming = otherPhone("阿明");
		Connection li = otherPhone("李四");
		final Connection wang = otherPhone("王五");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(zhang);
		befriend(ming);
		befriend(li);
		final MainActivity main = contactsTab();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals("[阿明, 李四, 张三]", contacts(list, 3).toString());
		assertEquals("Z", ((TextView) list.getChildAt(3).findViewById(R.id.contact_catalog)).getText().toString());

		SideBar bar = (SideBar) main.findViewById(R.id.sidebar);
		float y = (java.util.Arrays.asList(SideBar.LETTERS).indexOf("Z") + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getSelectedItemPosition());
		assertEquals("Z", ((TextView) main.findViewById(R.id.sidebar_letter_view)).getText().toString());

		// Someone asks to be my friend: the long poll tells the app, and the tab shows the dot.
		assertEquals(View.GONE, main.findViewById(R.id.contact_check_new_friend).getVisibility());
		Robolectric.buildService(LongPollService.class, new Intent(RuntimeEnvironment.getApplication(), LongPollService.class)
				.setAction("com.norbevan.action.FetchMessages")).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (View.VISIBLE == main.findViewById(R.id.contact_check_new_friend).getVisibility()) {
					return true;
				}
				// What is said before the stream is open does not reach it, so ask until it does.
				put(wang, "https://im-server.example/_new_friend", "{\"uid\":" + me + ",\"note\":\"我是王五\"}");
				Thread.sleep(500);
				return false;
			}
		});
		LongPollService.stop(RuntimeEnvironment.getApplication());
		main.findViewById(R.id.contact_new_friend).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.contact_check_new_friend).getVisibility());
		assertEquals(NewFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The row of the list whose text view of the id shows the text.
	 */
	static View row(final ListView list, final int id, final String text) {
		final View[] found = new View[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView view = (TextView) list.getChildAt(i).findViewById(id);
					if (null != view && text.equals(view.getText().toString())) {
						found[0] = list.getChildAt(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static List<JsonObject> rows(JsonObject page) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement row : page.getAsJsonArray("rows")) {
			rows.add(row.getAsJsonObject());
		}
		return rows;
	}

	/**
	 * The requests that the connection's user sees, as its phone reads them.
	 */
	private static List<JsonObject> requests(Connection connection) throws Exception {
		return rows(getAs(connection, "https://im-server.example/new_friend_actions"));
	}

	private static Callable<Boolean> friends(final Connection connection, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return count == getAs(connection, "https://im.server.example/friends").get("total").getAsInt();
			}
		};
	}

	@Test
	public void newFriendsAreListedAcceptedAskedAgainAndDeletedOnThePhone() throws Exception {
		Connection wang = otherPhone("王五");
		Connection li = otherPhone("李四");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(li);
		put(li, "https://im-server.example/_delete_friend", "{\"uid\":" + me + "}");
		put(wang, "https://im-server.example/_new_friend", "{\"uid\":" + me + ",\"note\":\"我是王五\"}");
		MainActivity main = contactsTab();
		main.findViewById(R.id.contact_new_friend).performClick();
		NewFriendActivity screen = next(main, NewFriendActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.new_friend_list);

		row(list, R.id.contact_name, "王五申请加您为好友").findViewById(R.id.new_friend_accept).performClick();
		waitFor(friends(wang, 1));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return 1 == count(ContactContentProvider.CONTENT_URI, "nickname=?", "王五");
			}
		});
		final ListView shown = list;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == row(shown, R.id.contact_name, "王五申请加您为好友").findViewById(R.id.new_friend_added).getVisibility();
			}
		});

		row(list, R.id.contact_name, "您已申请加李四为好友").findViewById(R.id.new_friend_request).performClick();
		final Connection liPhone = li;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (JsonObject request : requests(liPhone)) {
					if (1 == request.get("state").getAsInt() && me == request.get("fromId").getAsInt()) {
						return true;
					}
				}
				return false;
			}
		});

		View wangRow = row(list, R.id.contact_name, "王五申请加您为好友");
		list.getOnItemLongClickListener().onItemLongClick(list, wangRow, list.getPositionForView(wangRow), 0);
		shadowOf(Looper.getMainLooper()).idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(0, count(NewFriendActionContentProvider.CONTENT_URI, "fromNickname=?", "王五"));
	}

	@Test
	public void aFriendRequestWithARemarkIsAcceptedAndEachSeesTheOther() throws Exception {
		String name = "阿明" + AccountHelper.NEXT_MOBILE.incrementAndGet();
		Connection ming = otherPhone(name);
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.main_search);
		SearchResultActivity search = next(main, SearchResultActivity.class);
		search.onQueryTextSubmit(name);
		ListView users = (ListView) search.findViewById(R.id.users_list);
		View found = row(users, R.id.user_name, name);
		users.performItemClick(found, users.getPositionForView(found), users.getItemIdAtPosition(users.getPositionForView(found)));
		UserProfileActivity profile = next(search, UserProfileActivity.class);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btnAddFriend).getVisibility());
		profile.findViewById(R.id.btnAddFriend).performClick();
		RequestFriendActivity request = next(profile, RequestFriendActivity.class);
		((TextView) request.findViewById(R.id.request_remark)).setText("");
		request.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		assertEquals("请输入备注信息", ShadowToast.getTextOfLatestToast());
		((TextView) request.findViewById(R.id.request_remark)).setText("我是你同学小红");
		request.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发送成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		JsonObject asked = requests(ming).get(0);
		assertEquals("我是你同学小红", asked.get("note").getAsString());
		put(ming, "https://im-server.example/_accept_friend", "{\"actionId\":" + asked.get("_id").getAsInt() + "}");
		assertEquals("[" + name + "]", contacts((ListView) contactsTab().findViewById(android.R.id.list), 1).toString());
		assertEquals(me, rows(getAs(ming, "https://im.server.example/friends")).get(0).get("_id").getAsInt());
	}
}
