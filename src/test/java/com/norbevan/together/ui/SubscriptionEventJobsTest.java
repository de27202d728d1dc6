/*
 * Robolectric tests of the events list and its search, the user's own events, and subscription
 * accounts: finding, following, chatting, listing, unfollowing, admin management and paged search,
 * plus the date dialog. Screens are driven with clicks, menu items and search queries. Because
 * lists fill later, tests wait on row counts with items and waitFor, and server state is checked
 * by reading it back through getAs with the app's Connection. The file's own helpers are loadMore,
 * search and shows; the others come from AccountHelper, ContactJobsTest and ChatJobsTest.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.AccountHelper.createSession;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.verifyCode;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ChatJobsTest.getAs;
import static com.norbevan.together.ui.ContactJobsTest.contactsTab;
import static com.norbevan.together.ui.ContactJobsTest.items;
import static com.norbevan.together.ui.ContactJobsTest.next;
import static com.norbevan.together.ui.ContactJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbevan.together.MessageActivity;
import com.norbevan.together.R;
import com.welranex.together.Together;
import com.welranex.together.network.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Events (movements) and subscription accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionEventJobsTest {

	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * Builds a new view for the adapter's last position, the load-more row, and clicks it. A null
	 * convertView gives a fresh view rather than one attached to the list, and the list must have
	 * at least one item.
	 */
	private static void loadMore(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	@Test
	public void theEventsListRefreshesLoadsMoreAndOpensAnEventInTheBrowser() throws Exception {
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		MovementsActivity events = Robolectric.setupActivity(MovementsActivity.class);
		ListView list = (ListView) events.findViewById(android.R.id.list);
		// The first page holds 10 rows, and loading more brings the total to 12.
		waitFor(items(list, 10));
		loadMore(list);
		waitFor(items(list, 12));
		((com.welranex.together.ui.view.XListView) list).startRefresh();
		waitFor(items(list, 12));
		View walk = row(list, R.id.movement_notion, "春季徒步");
		// The item is clicked at the position the list reports for that row view, and at that
		// position's id.
		list.performItemClick(walk, list.getPositionForView(walk), list.getItemIdAtPosition(list.getPositionForView(walk)));
		Intent page = shadowOf(events).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
		// The event's address is opened with "&uid=" and the user's id appended.
		assertEquals("http://mobile.app.example/m/activity/det?aid=1&uid=" + me, page.getStringExtra("url"));
	}

	@Test
	public void eventsAreSearchedByTitleAndAnEmptySearchIsNot() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		SearchMovementActivity search = Robolectric.setupActivity(SearchMovementActivity.class);
		ListView list = (ListView) search.findViewById(R.id.movements_list);
		// Asking for more before any query is typed must only show the prompt toast.
		loadMore(list);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		((SearchView) search.getSupportActionBar().getCustomView().findViewById(R.id.search_view)).setQuery("骑", true);
		waitFor(items(list, 2));
		row(list, R.id.movement_notion, "周末骑行");
		row(list, R.id.movement_notion, "草原骑马");
	}

	@Test
	public void myEventsShowWhatIJoinedAndWhatIStarted() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		MyMovementActivity mine = Robolectric.setupActivity(MyMovementActivity.class);
		// Each menu item switches the list and sets the action bar title, which is checked by its
		// exact text.
		shadowOf(mine).clickMenuItem(R.id.initiated);
		assertEquals("我发起的活动", mine.getSupportActionBar().getTitle().toString());
		shadowOf(mine).clickMenuItem(R.id.take_part_in);
		assertEquals("我参加的活动", mine.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void aSubscriptionIsFoundFollowedChattedWithListedAndUnfollowed() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.main_add_friend);
		AddFriendActivity hub = next(main, AddFriendActivity.class);
		hub.findViewById(R.id.subscription_no).performClick();
		SearchSubscribeActivity search = next(hub, SearchSubscribeActivity.class);
		search.onQueryTextSubmit("活动");
		ListView found = (ListView) search.findViewById(R.id.chatroom_list);
		View account = row(found, R.id.chatroom_name, "一起活动助手");
		found.performItemClick(account, found.getPositionForView(account), found.getItemIdAtPosition(found.getPositionForView(account)));
		final SubscribeSettingActivity profile = next(search, SubscribeSettingActivity.class);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.subscribe_follow).getVisibility());
		// Following is confirmed when the chat button appears.
		profile.findViewById(R.id.subscribe_follow).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == profile.findViewById(R.id.subscribe_chat).getVisibility();
			}
		});
		profile.findViewById(R.id.subscribe_chat).performClick();
		waitFor(started(profile, ChatroomActivity.class));
		// Takes the chatroom intent off the queue so that later checks start from an empty queue.
		shadowOf(profile).getNextStartedActivity();

		// The same MainActivity is reused to reach my subscriptions through the contacts tab.
		main.findViewById(R.id.tab_contact).performClick();
		main.findViewById(R.id.contact_subscribe).performClick();
		MySubscribeActivity mine = next(main, MySubscribeActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.chatroom_list);
		View followed = row(list, R.id.chatroom_name, "一起活动助手");
		list.performItemClick(followed, list.getPositionForView(followed), list.getItemIdAtPosition(list.getPositionForView(followed)));
		waitFor(started(mine, ChatroomActivity.class));

		// Unfollowing happens on the profile screen opened earlier; the follow button coming back
		// confirms it.
		profile.findViewById(R.id.subscribe_unfollow).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == profile.findViewById(R.id.subscribe_follow).getVisibility();
			}
		});
		// The server's subscription list for this account must be empty after the unfollow.
		assertEquals(0, getAs(Together.getInstance().getHttpHelper(), "https://im.example/subscribe").get("total").getAsInt());
	}

	/**
	 * A search from the open screen, delivered as the system delivers it: to that screen when its
	 * launch mode is singleTop, else to a new screen.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T search(ActivityController<T> open, String query) throws Exception {
		// The search intent targets the open screen's own class, as a search started from that
		// screen would.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(open.get(), open.get().getClass()).putExtra(SearchManager.QUERY, query);
		// The launch mode is read from the manifest through PackageManager. For singleTop the
		// intent goes to the existing screen through newIntent, and the same instance is returned.
		if (ActivityInfo.LAUNCH_SINGLE_TOP == open.get().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode) {
			return open.newIntent(intent).get();
		}
		// Any other launch mode gets a new screen built from the search intent.
		return Robolectric.buildActivity((Class<T>) open.get().getClass(), intent).setup().get();
	}

	/**
	 * The list shows just so many rows, and still does a second later.
	 */
	private static void shows(ListView list, int count) throws Exception {
		// After the count is reached, the clock is advanced 1 second and the count is checked
		// again, so a late load that adds or removes rows fails the test.
		waitFor(items(list, count));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(items(list, count).call());
	}

	@Test
	public void theEventsListAndTheSubscriberListAreSearchedInPlace() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		ActivityController<MovementsActivity> events = Robolectric.buildActivity(MovementsActivity.class).setup();
		waitFor(items((ListView) events.get().findViewById(android.R.id.list), 10));
		// Searching the events screen for "骑" must show 2 rows.
		shows((ListView) search(events, "骑").findViewById(android.R.id.list), 2);

		ActivityController<SubscriberListActivity> all = Robolectric.buildActivity(SubscriberListActivity.class).setup();
		final ListView list = (ListView) all.get().findViewById(R.id.subscriber_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// More than 3 subscribers must be loaded before searching, so the later counts
				// reflect filtering and not an empty list.
				return list.getAdapter().getCount() > 3;
			}
		});
		ListView matches = (ListView) search(all, "助手").findViewById(R.id.subscriber_list);
		shows(matches, 1);
		row(matches, R.id.chatroom_name, "一起活动助手");
		// after a search that ended, a new one with a full page can load more
		ListView clubs = (ListView) search(all, "户外俱乐部").findViewById(R.id.subscriber_list);
		// The club search fills a page of 15 rows, and its last row, the load-more row, must be
		// visible.
		shows(clubs, 15);
		assertEquals(View.VISIBLE, clubs.getAdapter().getView(clubs.getAdapter().getCount() - 1, null, clubs).getVisibility());
	}

	@Test
	public void anAdminReadsConsultMessagesAndAddsAndRemovesAdmins() throws Exception {
		Connection friend = otherPhone("阿明");
		// The account that stubs/server/subscriptions.json names as the subscription's admin.
		String admin = "13900000001";
		// Registers or reuses the fixed admin account, then logs in afresh, the same way logInAs
		// does in PersonalJobsTest.
		if (null != createSession(admin, "secret1", verifyCode(admin), "管理员").getErrorMsg()) {
			logOut();
		}
		logOut();
		logIn(admin, "secret1");
		// The friend is added and the contacts tab loaded, so that the friend can be picked as an
		// admin later.
		befriend(friend);
		contactsTab();
		final Connection mine = Together.getInstance().getHttpHelper();
		// Subscription 900001 is read from the server, parsed into a Subscribe and followed, with
		// no callback.
		com.welranex.together.entities.Subscribe account = new com.google.gson.Gson().fromJson(getAs(mine, "https://im.example/subscribe/900001"), com.welranex.together.entities.Subscribe.class);
		Together.getInstance().getSubscribeManager().follow(account, null);
		// The admin status is known only after the follow completes, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Together.getInstance().getSubscribeManager().isSubscribeAdmin(900001);
			}
		});
		final SubscribeSettingActivity profile = Robolectric.buildActivity(SubscribeSettingActivity.class,
				new Intent().putExtra("subscribe", Together.getInstance().getSubscribeManager().findSubscribeInLocal(900001))).setup().get();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.subscribe_admin_area).getVisibility());
		profile.findViewById(R.id.subscribe_consult).performClick();
		Intent consult = shadowOf(profile).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), consult.getComponent().getClassName());
		assertEquals(900001, consult.getIntExtra("subscribeId", 0));

		profile.findViewById(R.id.subscribe_add_admin).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivity();
		// The picker is built from the intent that the profile screen started, so it gets the same
		// extras.
		SelectFriendsActivity picker = Robolectric.buildActivity(SelectFriendsActivity.class, pick).setup().get();
		row((ListView) picker.findViewById(R.id.contact_list), R.id.contact_name, "阿明").findViewById(R.id.contact_checkbox).performClick();
		picker.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		// The picker's result code and data are handed back to the profile screen, as the system
		// would on finish.
		shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		final ListView admins = (ListView) profile.findViewById(R.id.subscribe_admins);
		// After the friend is added there are 2 admins, the account itself and the friend, and the
		// server's list agrees.
		waitFor(items(admins, 2));
		assertEquals(2, getAs(mine, "https://im.example/subscribe/900001").getAsJsonArray("admins").size());
		View added = row(admins, android.R.id.text1, "阿明");
		// The item id is passed as 0, because only the position and the view are needed to pick
		// the row.
		admins.performItemClick(added, admins.getPositionForView(added), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button confirms removing the admin, and the count drops back to 1 both on
		// screen and on the server.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor(items(admins, 1));
		assertEquals(1, getAs(mine, "https://im.example/subscribe/900001").getAsJsonArray("admins").size());
		assertTrue(((TextView) profile.findViewById(R.id.subscribe_nickname)).getText().length() > 0);
	}

	@Test
	public void subscriptionsAreSearchedPageByPageAndMineFiltered() throws Exception {
		logIn(register("小红", "secret1"), "secret1");
		SearchSubscribeActivity search = Robolectric.setupActivity(SearchSubscribeActivity.class);
		((SearchView) search.getSupportActionBar().getCustomView().findViewById(R.id.search_view)).setQuery("户外俱乐部", true);
		ListView found = (ListView) search.findViewById(R.id.chatroom_list);
		// The first page shows 15 results, and loading more brings the total to 16.
		waitFor(items(found, 15));
		loadMore(found);
		waitFor(items(found, 16));
		// opened with a query, as the search results' more row does, it pages that query
		SearchSubscribeActivity more = Robolectric.buildActivity(SearchSubscribeActivity.class,
				new Intent().putExtra(SearchSubscribeActivity.ARG_SEARCH_CONTENT, "户外俱乐部")).setup().get();
		ListView next = (ListView) more.findViewById(R.id.chatroom_list);
		waitFor(items(next, 15));
		loadMore(next);
		waitFor(items(next, 16));

		com.welranex.together.SubscribeManager subscriptions = Together.getInstance().getSubscribeManager();
		// Follows two club subscriptions by id, each read from the server and parsed first.
		for (int id : new int[] { 900101, 900102 }) {
			subscriptions.follow(new com.google.gson.Gson().fromJson(getAs(Together.getInstance().getHttpHelper(), "https://im.example/subscribe/" + id),
					com.welranex.together.entities.Subscribe.class), null);
		}
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the second id is awaited here; the list below then waits for both rows.
				return Together.getInstance().getSubscribeManager().subscribeExistInLocal(900102);
			}
		});
		MySubscribeActivity mine = Robolectric.setupActivity(MySubscribeActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.chatroom_list);
		waitFor(items(list, 2));
		((TextView) mine.findViewById(R.id.chatroom_search_edit)).setText("2号");
		waitFor(items(list, 1));
		row(list, R.id.chatroom_name, "户外俱乐部2号");
	}

	@Test
	public void theDateDialogHandsTheChosenDateToItsField() {
		// A plain FragmentActivity is enough to host the dialog fragment.
		android.support.v4.app.FragmentActivity host = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
		TextView field = new TextView(host);
		com.welranex.together.ui.dialogs.CustomDateDialogFragment.show(host, field);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2027, 4, 1);
		dialog.findViewById(android.R.id.button1).performClick();
		// Only the year is checked in the field's text.
		assertTrue(field.getText().toString().contains("2027"));
	}
}
