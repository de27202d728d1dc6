/*
 * Tests the contacts tab, friend requests, user search, profiles, group chats, QR codes, nearby
 * people and invitations under Robolectric. Each test registers its users on the server, logs in
 * as me, works the screens, and checks both what the phone shows and what the server holds, read
 * through the other users' connections. row finds a list row by the text of one of its views,
 * scrolling a ListView so that each row gets laid out. next checks which screen was started and
 * builds it. edit and pickFriends run a child screen and hand its result back to the caller with
 * receiveResult.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.put;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.settled;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbevan.together.AccountHelper;
import com.norbevan.together.HostRows;
import com.norbevan.together.R;
import com.welranex.together.ActionManager;
import com.welranex.together.LongPollService;
import com.welranex.together.Together;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.cp.ContactContentProvider;
import com.welranex.together.cp.NewFriendActionContentProvider;
import com.welranex.together.network.Connection;
import com.welranex.together.ui.sortlistview.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

	/**
	 * My user id, set at log in by each test that uses it, and compared with fromId in requests
	 * and with chatter ids in rooms.
	 */
	private int me;

	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * The main screen on the contacts tab.
	 */
	static MainActivity contactsTab() {
		// Idling after the tap lets the tab's views be created before the caller reads them.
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
				// Cleared on every try so that rows from an earlier try do not add up. Children
				// without a nickname view are skipped, and only laid-out children are read, so
				// count must fit on screen.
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
		// The order follows the pinyin of the nicknames' first characters: a, l, then z.
		assertEquals("[阿明, 李四, 张三]", contacts(list, 3).toString());
		// Child 3 carries the section letter Z for the last contact.
		assertEquals("Z", ((TextView) list.getChildAt(3).findViewById(R.id.contact_catalog)).getText().toString());

		SideBar bar = (SideBar) main.findViewById(R.id.sidebar);
		// The bar is split evenly among LETTERS, and y is the middle of Z's band. For instance,
		// with 27 letters on a 540 px bar and Z at index 25, y is 25.5 × 20 = 510.
		float y = (java.util.Arrays.asList(SideBar.LETTERS).indexOf("Z") + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Touching the letter selects the first row under it and shows the letter in the overlay.
		assertEquals(3, list.getSelectedItemPosition());
		assertEquals("Z", ((TextView) main.findViewById(R.id.sidebar_letter_view)).getText().toString());

		// Someone asks to be my friend: the long poll tells the app, and the tab shows the dot.
		assertEquals(View.GONE, main.findViewById(R.id.contact_check_new_friend).getVisibility());
		// Starts the long poll service with the fetch action and start id 1, as the app would.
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
				// Half a second between tries.
				Thread.sleep(500);
				return false;
			}
		});
		// Stops the service so that it does not go on polling into later tests.
		LongPollService.stop(RuntimeEnvironment.getApplication());
		main.findViewById(R.id.contact_new_friend).performClick();
		// Opening the new friends screen clears the dot.
		assertEquals(View.GONE, main.findViewById(R.id.contact_check_new_friend).getVisibility());
		assertEquals(NewFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The row of the list whose text view of the id shows the text.
	 */
	static View row(final android.view.ViewGroup list, final int id, final String text) {
		final View[] found = new View[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A list shows each of its rows in turn, as a finger scrolls it.
				int rows = list instanceof ListView ? ((ListView) list).getCount() : 1;
				// For a ListView, each position is selected and the looper idled, so that its row
				// becomes a child before the children are checked. Any other group is checked
				// once, as it stands.
				for (int position = 0; position < rows; position++) {
					if (list instanceof ListView) {
						((ListView) list).setSelection(position);
						shadowOf(Looper.getMainLooper()).idle();
					}
					for (int i = 0; i < list.getChildCount(); i++) {
						TextView view = (TextView) list.getChildAt(i).findViewById(id);
						// The first child whose view of that id shows exactly the text wins.
						// Children without the view are passed over, and the wait goes on until
						// one matches.
						if (null != view && text.equals(view.getText().toString())) {
							found[0] = list.getChildAt(i);
							return true;
						}
					}
				}
				return false;
			}
		});
		return found[0];
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless the next started screen is of the given class, then builds that screen from
		// the same intent so it sees the same extras.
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
		// Fetched with the given connection, so the rows are that user's requests.
		return rows(getAs(connection, "https://im-server.example/new_friend_actions"));
	}

	private static Callable<Boolean> friends(final Connection connection, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The server's friend total as the connection's user sees it.
				return count == getAs(connection, "https://im.server.example/friends").get("total").getAsInt();
			}
		};
	}

	/**
	 * The other user holds a request from me.
	 */
	private Callable<Boolean> askedBy(final Connection other) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (JsonObject request : requests(other)) {
					// A request of state 1 from me, as the other user holds it.
					if (1 == request.get("state").getAsInt() && me == request.get("fromId").getAsInt()) {
						return true;
					}
				}
				return false;
			}
		};
	}

	@Test
	public void newFriendsAreListedAcceptedAskedAgainAndDeletedOnThePhone() throws Exception {
		Connection wang = otherPhone("王五");
		Connection li = otherPhone("李四");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(li);
		// The friend then removes me, so my list still holds the earlier request to that friend,
		// and its row offers to ask again.
		put(li, "https://im-server.example/_delete_friend", "{\"uid\":" + me + "}");
		// A second user asks to be my friend with a note before the screens open.
		put(wang, "https://im-server.example/_new_friend", "{\"uid\":" + me + ",\"note\":\"我是王五\"}");
		MainActivity main = contactsTab();
		main.findViewById(R.id.contact_new_friend).performClick();
		NewFriendActivity screen = next(main, NewFriendActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.new_friend_list);

		// Accepting makes the server count one friend for that user, adds a local contact row and
		// switches the row to its added mark.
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

		// Asking again from the old request's row must put a request from me in that user's list.
		row(list, R.id.contact_name, "您已申请加李四为好友").findViewById(R.id.new_friend_request).performClick();
		waitFor(askedBy(li));
		// 王五 removes me later: asking again goes to 王五.
		put(wang, "https://im-server.example/_delete_friend", "{\"uid\":" + me + "}");
		// A fresh screen reads the requests again; after the removal, the accepted row must offer
		// a request once more.
		final ListView again = (ListView) Robolectric.buildActivity(NewFriendActivity.class).setup().get().findViewById(R.id.new_friend_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == row(again, R.id.contact_name, "王五申请加您为好友").findViewById(R.id.new_friend_request).getVisibility();
			}
		});
		row(again, R.id.contact_name, "王五申请加您为好友").findViewById(R.id.new_friend_request).performClick();
		waitFor(askedBy(wang));

		View wangRow = row(list, R.id.contact_name, "王五申请加您为好友");
		// The item long click listener is called directly with the row and its position. Item 0 of
		// the dialog it opens deletes the request from the local provider.
		list.getOnItemLongClickListener().onItemLongClick(list, wangRow, list.getPositionForView(wangRow), 0);
		shadowOf(Looper.getMainLooper()).idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(0, count(NewFriendActionContentProvider.CONTENT_URI, "fromNickname=?", "王五"));
	}

	@Test
	public void aFriendRequestWithARemarkIsAcceptedAndEachSeesTheOther() throws Exception {
		// A freshly numbered name, so the search finds only this user although earlier tests'
		// users remain on the server.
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
		final UserProfileActivity profile = next(search, UserProfileActivity.class);
		// The add button shows only once the profile has loaded for a user who is not yet a
		// friend.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == profile.findViewById(R.id.btnAddFriend).getVisibility();
			}
		});
		profile.findViewById(R.id.btnAddFriend).performClick();
		RequestFriendActivity request = next(profile, RequestFriendActivity.class);
		((TextView) request.findViewById(R.id.request_remark)).setText("");
		request.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		// An empty remark is refused with a toast, and nothing is sent.
		assertEquals("请输入备注信息", ShadowToast.getTextOfLatestToast());
		((TextView) request.findViewById(R.id.request_remark)).setText("我是你同学小红");
		request.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发送成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// The other user accepts with the request's _id. My contacts tab then lists only that
		// user, and that user's first friend is me.
		JsonObject asked = requests(ming).get(0);
		assertEquals("我是你同学小红", asked.get("note").getAsString());
		put(ming, "https://im-server.example/_accept_friend", "{\"actionId\":" + asked.get("_id").getAsInt() + "}");
		assertEquals("[" + name + "]", contacts((ListView) contactsTab().findViewById(android.R.id.list), 1).toString());
		assertEquals(me, rows(getAs(ming, "https://im.server.example/friends")).get(0).get("_id").getAsInt());
	}

	private static JsonObject user(Connection connection, int uid) throws Exception {
		return getAs(connection, "https://im.server.example/users/" + uid);
	}

	/**
	 * Edits a profile field through the edit screen that the click opens, as a user types it.
	 */
	private static void edit(Activity screen, int field, String text) {
		// The click opens CommonEditActivity; the text is typed in, confirmed with the action bar
		// button, and the result is handed back to the screen that asked.
		screen.findViewById(field).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		CommonEditActivity edit = Robolectric.buildActivity(CommonEditActivity.class, open).setup().get();
		((TextView) edit.findViewById(R.id.common_edit_content)).setText(text);
		edit.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		shadowOf(screen).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static void choose(int item) {
		// Idling first lets the dialog appear, and idling after lets the chosen item's work run.
		shadowOf(Looper.getMainLooper()).idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void myOwnProfileEditsNicknamePlaceSignatureGenderAndAvatar() throws Exception {
		// A connection of my own, apart from the app's, reads my saved profile back from the
		// server.
		final Connection mine = Connection.newInstance(register("小红", "secret1"), "secret1");
		me = logIn(mine.getSession().getAccount(), "secret1").getUid();
		// One device image for the avatar picker.
		HostRows.deviceImages("相机");
		// What the personal tab opens: my profile.
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent().putExtra(UserProfileActivity.ARG_USER_ID, me)).setup().get();
		// My own profile hides the add-friend button.
		assertEquals(View.GONE, profile.findViewById(R.id.btnAddFriend).getVisibility());
		edit(profile, R.id.tvNickName, "小红帽");
		edit(profile, R.id.containerLocation, "上海");
		edit(profile, R.id.containerSignature, "天天向上");
		profile.findViewById(R.id.ivGender).performClick();
		// Gender dialog item 1 is the one the later check expects as female.
		choose(1);
		profile.findViewById(R.id.ivAvatar).performClick();
		// Item 0 of the avatar dialog opens the image picker, where one radio button picks the
		// single picture.
		choose(0);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, pick).setup().get();
		android.widget.GridView grid = (android.widget.GridView) picker.findViewById(R.id.gridview);
		grid.getChildAt(0).findViewById(R.id.image_radio_button).performClick();
		shadowOf(picker).clickMenuItem(R.id.image_select_finished);
		shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JsonObject saved = user(mine, me);
				return saved.has("avatar") && saved.get("avatar").getAsString().startsWith("https://") && saved.has("gender")
						&& Together.getInstance().getUserProfile().contains("userGender");
			}
		});
		JsonObject saved = user(mine, me);
		assertEquals("小红帽", saved.get("nickname").getAsString());
		assertEquals("上海", saved.get("location").getAsString());
		assertEquals("天天向上", saved.get("signature").getAsString());
		assertEquals("小红帽", Together.getInstance().getUserProfile().getString("userNickname", null));
		// My QR code, from the personal tab, shows the female icon that I chose.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The QR code dialog is opened from the personal tab and shows my gender icon.
		main.findViewById(R.id.tab_personal).performClick();
		main.findViewById(R.id.user_qrcode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ImageView icon = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.user_gender);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap();
				// The colour is read from the bitmap's centre pixel; NATIVE graphics mode gives
				// bitmaps real pixels to read.
				int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
				// Pink: the female icon (the male one is blue, the placeholder grey).
				return android.graphics.Color.red(center) > android.graphics.Color.blue(center);
			}
		});
	}

	@Test
	public void aFriendsProfileSendsAMessageAndDeletesTheFriend() throws Exception {
		Connection ming = otherPhone("阿明");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(ming);
		MainActivity main = contactsTab();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		View row = row(list, R.id.contact_nickname, "阿明");
		list.performItemClick(row, list.getPositionForView(row), 0);
		UserProfileActivity profile = next(main, UserProfileActivity.class);
		assertEquals(View.GONE, profile.findViewById(R.id.btnAddFriend).getVisibility());
		profile.findViewById(R.id.btnSendMessage).performClick();
		// Send message must start the chat, which is then set up so that it is open while the
		// friend is deleted.
		waitFor(started(profile, ChatroomActivity.class));
		// The chat stays open behind the profile while the friend is deleted.
		Robolectric.buildActivity(ChatroomActivity.class, shadowOf(profile).getNextStartedActivity()).setup();

		// Deleting the friend must bring the other user's friend total to 0 and empty my local
		// contacts and chatrooms.
		shadowOf(profile).clickMenuItem(R.id.action_delete_friend);
		waitFor(friends(ming, 0));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return 0 == count(ContactContentProvider.CONTENT_URI, null) && 0 == count(ChatroomContentProvider.CONTENT_URI, null);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// Writes contactsFetched as 1 into the user profile preferences.
		Together.getInstance().getUserProfile().edit().putLong("contactsFetched", 1).commit();
	}

	@Test
	public void thePhoneBookFindsRegisteredPeopleAddsAcceptsAndInvitesBySms() throws Exception {
		String wangMobile = register("王五", "secret1");
		Connection zhao = Connection.newInstance(register("赵六", "secret1"), "secret1");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		put(zhao, "https://im-server.example/_new_friend", "{\"uid\":" + me + ",\"note\":\"我是赵六\"}");
		List<java.util.Map<String, Object>> book = new ArrayList<java.util.Map<String, Object>>();
		// Four phone book entries: a name starting with @, a registered mobile written with a
		// space after its third digit, another registered one with a +86 prefix, and a number used
		// for the SMS invite. The test expects the spaced and prefixed forms to match their
		// accounts.
		String[][] people = { { "@阿飞", "13800000008" }, { "王五", wangMobile.substring(0, 3) + " " + wangMobile.substring(3) },
				{ "赵六", "+86" + zhao.getSession().getAccount() }, { "孙七", "13800000007" } };
		for (String[] person : people) {
			java.util.Map<String, Object> entry = new java.util.HashMap<String, Object>();
			entry.put(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, person[0]);
			entry.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, person[1]);
			book.add(entry);
		}
		// The entries are registered under the contacts authority's phones path for the screen to
		// read.
		HostRows.register("com.android.contacts", "phones", book);
		MainActivity main = contactsTab();
		main.findViewById(R.id.contact_new_friend).performClick();
		NewFriendActivity newFriends = next(main, NewFriendActivity.class);
		newFriends.findViewById(R.id.mobile_contact).performClick();
		ContactMobileActivity phoneBook = next(newFriends, ContactMobileActivity.class);
		final ListView list = (ListView) phoneBook.findViewById(R.id.contact_mobile_list);
		// The side bar lies beside the rows' buttons, not over them.
		assertTrue(list.getRight() <= phoneBook.findViewById(R.id.sidebar).getLeft());
		// a name that starts with "@" goes after the letters
		assertEquals("@阿飞", ((ActionManager.Contact) list.getItemAtPosition(list.getCount() - 1)).name);

		// The phone book is matched on the server first.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The user who asked me gets an accept button once the book has been matched on
				// the server.
				return View.VISIBLE == row(list, R.id.contact_name, "赵六").findViewById(R.id.new_friend_accept).getVisibility();
			}
		});
		row(list, R.id.contact_name, "赵六").findViewById(R.id.new_friend_accept).performClick();
		waitFor(friends(zhao, 1));
		// Waits for settled() before the row is tapped, and the tap must open the new friend's
		// profile.
		waitFor(settled());
		assertEquals(zhao.getSession().getUid(), opened(phoneBook, list, "赵六"));
		final String wang = wangMobile;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == row(list, R.id.contact_name, "王五").findViewById(R.id.new_friend_request).getVisibility();
			}
		});
		// Asking a registered stranger turns the row to its waiting mark and leaves a request
		// whose note is the phone book invitation text.
		row(list, R.id.contact_name, "王五").findViewById(R.id.new_friend_request).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == row(list, R.id.contact_name, "王五").findViewById(R.id.new_friend_waitting).getVisibility();
			}
		});
		Connection wangPhone = Connection.newInstance(wang, "secret1");
		assertEquals("小红邀请你成为好友", requests(wangPhone).get(0).get("note").getAsString());

		// An unregistered number gets an SMS invite addressed to smsto: and that number, whose
		// body ends with share_url.
		row(list, R.id.contact_name, "孙七").findViewById(R.id.new_friend_request).performClick();
		Intent sms = shadowOf(phoneBook).getNextStartedActivity();
		assertEquals("smsto:13800000007", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith(RuntimeEnvironment.getApplication().getString(R.string.share_url)));

		// 赵六 is a friend now: the row opens 赵六's profile.
		ContactMobileActivity again = Robolectric.buildActivity(ContactMobileActivity.class).setup().get();
		// A fresh screen must show the accepted user as added and still open that user's profile.
		final ListView rows = (ListView) again.findViewById(R.id.contact_mobile_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == row(rows, R.id.contact_name, "赵六").findViewById(R.id.new_friend_added).getVisibility();
			}
		});
		assertEquals(zhao.getSession().getUid(), opened(again, rows, "赵六"));
	}

	/** The user id whose profile a tap on the named row opens. */
	private static int opened(Activity screen, ListView list, String name) {
		// The position is looked up before the click. The returned id is 0 when the started intent
		// has no ARG_USER_ID.
		int position = list.getPositionForView(row(list, R.id.contact_name, name));
		list.performItemClick(row(list, R.id.contact_name, name), position, list.getItemIdAtPosition(position));
		return shadowOf(screen).getNextStartedActivity().getIntExtra(UserProfileActivity.ARG_USER_ID, 0);
	}

	@Test
	public void theAddFriendScreenOpensEachWayToFindPeople() throws Exception {
		String mobile = register("小红", "secret1");
		me = logIn(mobile, "secret1").getUid();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.main_add_friend);
		ActivityController<AddFriendActivity> hubScreen = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AddFriendActivity hub = hubScreen.get();
		// The hub shows my account, which contains my mobile.
		assertTrue(((TextView) hub.findViewById(R.id.user_account)).getText().toString().contains(mobile));
		// Rows and screens pair up by index; each click must start the screen at the same index.
		int[] rows = { R.id.contact_search, R.id.scan_qr_code, R.id.mobile_contact, R.id.subscription_no, R.id.people_nearby };
		Class<?>[] screens = { SearchUsersActivity.class, CaptureActivity.class, ContactMobileActivity.class, SearchSubscribeActivity.class,
				NearbyListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			hub.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
		// The QR button opens a dialog with my nickname, and the screen is then recreated while
		// that dialog is showing.
		hub.findViewById(R.id.btn_qr_code).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("小红", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_nickname)).getText().toString());
		// the screen turns with the code shown
		hubScreen.recreate();
	}

	@Test
	public void usersAreSearchedPageByPageAndBesideSubscriptions() throws Exception {
		String name = "搜" + AccountHelper.NEXT_MOBILE.incrementAndGet() + "号";
		// Twenty-one users share the prefix, one more than the 20 that the first page of the full
		// user list shows.
		for (int i = 0; i < 21; i++) {
			register(name + i, "secret1");
		}
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.main_search);
		final SearchResultActivity search = next(main, SearchResultActivity.class);
		// An empty query is refused with a toast.
		search.onQueryTextSubmit("");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		// A query that matches nobody ends with the empty-result toast.
		search.onQueryTextSubmit("没有这样的人" + name);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "搜索结果为空".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		search.onQueryTextSubmit(name);
		final ListView users = (ListView) search.findViewById(R.id.users_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The result screen shows five users, and the subscriptions area stays hidden
				// because none matched.
				return 5 == users.getAdapter().getCount();
			}
		});
		assertEquals(View.GONE, search.findViewById(R.id.subscribers_list_area).getVisibility());
		search.findViewById(R.id.more_user).performClick();
		SearchUsersActivity all = next(search, SearchUsersActivity.class);
		final ListView pages = (ListView) all.findViewById(R.id.users_list);
		waitFor(items(pages, 20));
		// text typed but not searched for leaves the next page to the search shown
		((EditText) all.findViewById(R.id.search_src_text)).setText("别的人");
		// The last adapter view is clicked to load the next page. It must load page two of the
		// submitted query although other text sits in the field, giving 21 users.
		pages.getAdapter().getView(pages.getAdapter().getCount() - 1, null, pages).performClick();
		waitFor(items(pages, 21));

		// A subscription name shows exactly one subscription.
		search.onQueryTextSubmit("活动助手");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return 1 == ((ListView) search.findViewById(R.id.subscribers_list)).getAdapter().getCount();
			}
		});
	}

	static Callable<Boolean> items(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Headers and footers are subtracted; for example, 20 users and one footer give an
				// adapter count of 21 and a result of 20.
				return count == list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			}
		};
	}

	/**
	 * Picks the friends with the nicknames in the friends picker that the screen started, and hands
	 * the choice back to it.
	 */
	private static void pickFriends(Activity screen, String... nicknames) {
		// The picker is built from the intent the screen started; each nickname's checkbox is
		// ticked, the action bar button confirms, and the result goes back to the screen.
		Intent pick = shadowOf(screen).getNextStartedActivity();
		SelectFriendsActivity picker = Robolectric.buildActivity(SelectFriendsActivity.class, pick).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contact_list);
		for (String nickname : nicknames) {
			row(list, R.id.contact_name, nickname).findViewById(R.id.contact_checkbox).performClick();
		}
		picker.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static android.widget.PopupWindow morePopup(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.main_more);
		// The popup is fetched as the application's latest popup window, so it must be opened
		// right before it is used.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static JsonObject chatter(JsonObject room, int uid) {
		// Returns the member with the given uid, or null when that user is not in the room.
		for (JsonElement chatter : room.getAsJsonArray("chatters")) {
			if (uid == chatter.getAsJsonObject().get("_id").getAsInt()) {
				return chatter.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aGroupChatIsMadeFromThePopupChangedInItsSettingsAndQuit() throws Exception {
		final Connection ming = otherPhone("阿明");
		Connection li = otherPhone("李四");
		Connection zhang = otherPhone("张三");
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		befriend(ming);
		befriend(li);
		befriend(zhang);
		MainActivity main = contactsTab();
		contacts((ListView) main.findViewById(android.R.id.list), 3);
		// Group chat from the popup, with two friends picked, must start the new room's chat.
		morePopup(main).getContentView().findViewById(R.id.tvGroupChat).performClick();
		pickFriends(main, "阿明", "李四");
		waitFor(started(main, ChatroomActivity.class));
		Intent open = shadowOf(main).getNextStartedActivity();
		final int room = open.getIntExtra("chatroomId", 0);
		final String url = "https://chat.example/chatrooms/" + room;
		// Three chatters: me and the two friends picked.
		assertEquals(3, getAs(ming, url).getAsJsonArray("chatters").size());

		// The group list then holds the one room, and tapping it opens the same chatroomId.
		main.findViewById(R.id.contact_group_chat).performClick();
		ChatGroupListActivity groups = next(main, ChatGroupListActivity.class);
		ListView list = (ListView) ((android.view.ViewGroup) groups.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(items(list, 1));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(room, shadowOf(groups).getNextStartedActivity().getIntExtra("chatroomId", 0));

		ChatroomActivity chat = Robolectric.buildActivity(ChatroomActivity.class, open).setup().get();
		shadowOf(chat).clickMenuItem(R.id.chatroom_setting);
		Intent setting = shadowOf(chat).getNextStartedActivity();
		final ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class, setting).setup().get();
		// Five cells before any change: three members, then the add and remove cells.
		final android.widget.GridView members = (android.widget.GridView) settings.findViewById(R.id.chatters_grid_view);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The three members, then the add and remove cells.
				return 5 == members.getChildCount();
			}
		});
		settings.findViewById(R.id.item_group_qrcode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("阿明、李四", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_group_chat_title)).getText().toString());
		// The dialog's QR code is decoded, and its text must end with the room id after cid=.
		assertTrue(shownQrCode((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_group_qrcode)).endsWith("showgroup?cid=" + room));
		edit(settings, R.id.item_group_name, "周末爬山");
		edit(settings, R.id.item_nickname_in_group, "红红");
		((android.widget.CompoundButton) settings.findViewById(R.id.do_not_disturb)).setChecked(true);
		((android.widget.CompoundButton) settings.findViewById(R.id.show_member_nickname)).setChecked(false);
		// The name, my nickname in the group and do-not-disturb reach the server. Hiding member
		// nicknames stays on the phone, under showGroupNickname followed by the room id.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JsonObject shown = getAs(ming, url);
				return "周末爬山".equals(shown.get("name").getAsString()) && "红红".equals(chatter(shown, me).get("nickname").getAsString())
						&& 1 == chatter(shown, me).get("dontDisturb").getAsInt();
			}
		});
		assertTrue(!Together.getInstance().getUserProfile().getBoolean("showGroupNickname" + room, true));
		settings.findViewById(R.id.item_clear_messages).performClick();
		assertEquals("聊天消息已清除", ShadowToast.getTextOfLatestToast());

		// Members: 张三 is added, 李四 taken out.
		members.getChildAt(members.getChildCount() - 2).performClick();
		// The add cell, second from the end, picks a third friend, giving four chatters on the
		// server and six cells.
		pickFriends(settings, "张三");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return 4 == getAs(ming, url).getAsJsonArray("chatters").size() && 6 == members.getChildCount();
			}
		});
		// The last cell switches to removing; tapping a member's cell then takes that member out
		// of the room.
		members.getChildAt(members.getChildCount() - 1).performClick();
		row(members, R.id.griditem_nickname, "李四").performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return null == chatter(getAs(ming, url), li.getSession().getUid());
			}
		});

		// Quitting asks first; button1 confirms, which finishes settings and drops me from the
		// room.
		settings.findViewById(R.id.quit_chatroom_area).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return settings.isFinishing();
			}
		});
		assertEquals(null, chatter(getAs(ming, url), me));
		// The settings' result, handed back to the chat, must finish the chat too.
		shadowOf(chat).receiveResult(setting, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(chat.isFinishing());
	}

	/**
	 * The text of the QR code that the view shows, once it shows one.
	 */
	static String shownQrCode(final ImageView view) {
		final String[] text = new String[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Until a bitmap is shown, the wait goes on.
				if (!(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
					return false;
				}
				// Read as the app's own scanner reads a photo.
				text[0] = CaptureActivity.decode(((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
				// Decode gives null while the bitmap holds no readable code, which keeps the wait
				// going.
				return null != text[0];
			}
		});
		return text[0];
	}

	/**
	 * A QR code of the text, as the camera photographs it.
	 */
	private static void photographQrCode(String text, java.io.File file) throws Exception {
		// A 200×200 code with the UTF-8 hint, so that non-ASCII text such as the second scan
		// survives encoding.
		com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text,
				com.google.zxing.BarcodeFormat.QR_CODE, 200, 200, java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// Set modules are drawn black and the rest white, read from the matrix at (x, y).
				image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		// The camera's target folder may not exist yet, so it is made before writing.
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(image, "png", file);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aScannedCodeOpensItsAddressOrShowsItsText() throws Exception {
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		String[] codes = { "http://mobile.app.example/m/activity/det?aid=7", "周末一起去爬山" };
		for (String text : codes) {
			morePopup(main).getContentView().findViewById(R.id.tvScan).performClick();
			CaptureActivity scan = next(main, CaptureActivity.class);
			// The scan screen starts the camera itself when it opens; the test answers with the
			// photographed code and RESULT_OK.
			Intent camera = shadowOf(scan).getNextStartedActivity();
			photographQrCode(text, new java.io.File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent());
			// An address opens BrowserActivity with that url and finishes the scan screen; any
			// other text is shown on the scan screen.
			if (text.startsWith("http")) {
				Intent page = shadowOf(scan).getNextStartedActivity();
				assertEquals("com.norbevan.together.ui.BrowserActivity", page.getComponent().getClassName());
				assertEquals(text, page.getStringExtra("url"));
				assertTrue(scan.isFinishing());
			} else {
				assertEquals(text, ((TextView) scan.findViewById(R.id.capture_result)).getText().toString());
			}
		}
	}

	private static Connection at(String nickname, double latitude, double longitude) throws Exception {
		Connection phone = otherPhone(nickname);
		// Stores the user's coordinates, province and city on the server.
		put(phone, "https://im.app.example/users", "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"province\":\"上海\",\"city\":\"上海\"}");
		return phone;
	}

	@Test
	public void peopleNearbyAreListedNearestFirst() throws Exception {
		// A place of this test's own: earlier tests' users stay on the server.
		final double latitude = 20 + AccountHelper.NEXT_MOBILE.get() % 1000 / 50.0;
		// One user five degrees away, who is expected to be left out, and two near users 0.0001
		// and 0.01 degrees off.
		at("远在天边", latitude + 5, 100);
		at("隔壁老王", latitude + 0.0001, 100.0001);
		at("街角小李", latitude + 0.01, 100.01);
		final Connection mine = Connection.newInstance(register("小红", "secret1"), "secret1");
		me = logIn(mine.getSession().getAccount(), "secret1").getUid();
		System.setProperty("location.latitude", String.valueOf(latitude));
		System.setProperty("location.longitude", "100");
		MainActivity main;
		try {
			main = Robolectric.setupActivity(MainActivity.class);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Waits until the server holds exactly the latitude that the app read from the
					// property.
					return latitude == user(mine, me).get("latitude").getAsDouble();
				}
			});
		} finally {
			System.clearProperty("location.latitude");
			System.clearProperty("location.longitude");
		}
		morePopup(main).getContentView().findViewById(R.id.tvNearly).performClick();
		NearbyListActivity nearby = next(main, NearbyListActivity.class);
		ListView list = (ListView) nearby.findViewById(R.id.users_list);
		// Only the two near users are listed.
		waitFor(items(list, 2));
		View first = row(list, R.id.user_name, "隔壁老王");
		// The nearer user's row comes before the farther one's.
		assertTrue(list.indexOfChild(first) < list.indexOfChild(row(list, R.id.user_name, "街角小李")));
		list.performItemClick(first, list.getPositionForView(first), list.getItemIdAtPosition(list.getPositionForView(first)));
		assertEquals(UserProfileActivity.class.getName(), shadowOf(nearby).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPhoneWithoutTextMessagesSendsFeedbackAndOneWithThemInvitesFriends() throws Exception {
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Without telephony, the fourth item of the popup is feedback instead of invitation.
		packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, false);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView fourth = (TextView) morePopup(main).getContentView().findViewById(R.id.tvInvite);
		assertEquals("反馈建议", fourth.getText().toString());
		fourth.performClick();
		FeedbackActivity feedback = next(main, FeedbackActivity.class);
		feedback.findViewById(R.id.feedback_btn).performClick();
		// Empty feedback is refused with a toast.
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.feedback_edit)).setText("希望能加个夜间模式");
		feedback.findViewById(R.id.feedback_btn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "您的意见已反馈成功，谢谢！^_^".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the success toast, the feedback screen finishes.
		assertTrue(feedback.isFinishing());

		// With telephony, the same item invites friends.
		packages.setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		fourth = (TextView) morePopup(main).getContentView().findViewById(R.id.tvInvite);
		assertEquals("邀请好友", fourth.getText().toString());
		fourth.performClick();
		InviteThirdActivity invite = next(main, InviteThirdActivity.class);
		String url = invite.getString(R.string.share_url);
		invite.findViewById(R.id.content_SMS).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body ends with share_url, and so does the copied text.
		assertTrue(sms.getStringExtra("sms_body").endsWith(url));
		invite.findViewById(R.id.content_COPY).performClick();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) invite.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getText().toString().endsWith(url));
		// These two share buttons are only clicked, so the test just requires that they do not
		// throw.
		invite.findViewById(R.id.content_WX).performClick();
		invite.findViewById(R.id.content_QQ).performClick();
	}

	@Test
	public void aMemberWithoutTheAppIsInvitedBySms() {
		InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class, new Intent()
				.putExtra(InviteFriendActivity.ARG_USER_NICKNAME, "老周").putExtra(InviteFriendActivity.ARG_USER_MOBILE, "13800000009")).setup().get();
		invite.findViewById(R.id.btn_invite_friend).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals("smsto:13800000009", sms.getDataString());
		// Given a mobile, the invite is an SMS to that number whose body starts with the nickname.
		assertTrue(sms.getStringExtra("sms_body").startsWith("老周"));

		invite = Robolectric.buildActivity(InviteFriendActivity.class, new Intent().putExtra(InviteFriendActivity.ARG_USER_NICKNAME, "老吴")).setup().get();
		invite.findViewById(R.id.btn_invite_friend).performClick();
		// Without a mobile, nothing is started, and a toast naming the person says no number was
		// given.
		assertEquals("老吴没有提供电话号码", ShadowToast.getTextOfLatestToast());
	}
}
