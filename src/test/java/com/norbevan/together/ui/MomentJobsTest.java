/*
 * Tests moments end to end against the server. Accounts are made through helper connections, and
 * moments are posted with say straight to FEED. The app's screens are then driven to check what
 * they show and what they change on the server: the main moments tab, share, picture picker,
 * album, detail and resend screens. Server state is read back as the friend's connection through
 * moments and theMoment. waitFor polls because the app's requests finish in the background, and
 * setUp logs out so each test registers its own users.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.post;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ChatJobsTest.getAs;
import static com.norbevan.together.ui.ContactJobsTest.items;
import static com.norbevan.together.ui.ContactJobsTest.next;
import static com.norbevan.together.ui.ContactJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norbevan.together.HostRows;
import com.norbevan.together.R;
import com.welranex.together.Together;
import com.welranex.together.network.Connection;
import com.welranex.together.ui.ImagePagerActivity;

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
 * The moments: the feed of my friends and me, posting, likes and comments, deleting, resending, a
 * moment's detail and a user's album.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentJobsTest {

	/**
	 * FEED is the base of the moments API: a single moment lives at FEED/id, and its comments at
	 * FEED/id/comments.
	 */
	private static final String FEED = "https://api.together.example/moments";

	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * A friend, then me logged in.
	 */
	private Connection friendThenLogIn() throws Exception {
		// befriend takes only the friend's connection, so it runs after logIn, linking that user
		// with the one now logged into the app.
		Connection ming = otherPhone("阿明");
		logIn(register("小红", "secret1"), "secret1");
		befriend(ming);
		return ming;
	}

	/**
	 * In these tests type 0 goes with no content, 1 with a link JSON object and 2 with a JSON
	 * array of picture URLs, always carried as a string in content.
	 */
	private static JsonObject say(Connection phone, int type, String notion, String content) throws Exception {
		JsonObject moment = new JsonObject();
		moment.addProperty("type", type);
		moment.addProperty("notion", notion);
		moment.addProperty("content", content);
		// post returns the server's answer, whose _id the tests use to find the moment again.
		return post(phone, FEED, moment.toString());
	}

	private static MainActivity momentsTab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_moment).performClick();
		// Idling after the tab tap lets the tab show and start loading its feed.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView feed(MainActivity main) {
		return (ListView) main.findViewById(R.id.moment_list);
	}

	/**
	 * The moments as the connection's user reads them from the server, newest first.
	 */
	private static List<JsonObject> moments(Connection phone, String url) throws Exception {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		// The server lists the moments under rows, and they are kept in its order.
		for (JsonElement row : getAs(phone, url).getAsJsonArray("rows")) {
			rows.add(row.getAsJsonObject());
		}
		return rows;
	}

	static String notionAt(ListView list, int child) {
		// child counts the list's views on screen, not adapter positions, so the index depends on
		// where the list is scrolled.
		return ((TextView) list.getChildAt(child).findViewById(R.id.moment_notion)).getText().toString();
	}

	private static Callable<Boolean> badgeShows(MainActivity main, final String count) {
		// The badge is looked up once, and the callable checks both text and visibility, so a
		// stale count and a hidden badge both read false.
		final TextView badge = (TextView) main.findViewById(R.id.tab_moment_badge);
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count.equals(badge.getText().toString()) && View.VISIBLE == badge.getVisibility();
			}
		};
	}

	@Test
	public void theFeedShowsMyFriendsMomentsAndMineNewestFirstAndOlderOnesAfter() throws Exception {
		// The stranger is no friend, so that moment stays out of the feed: 30 numbered moments,
		// one with pictures, one with a link and one of mine make the 33 on the badge.
		Connection stranger = otherPhone("路人");
		Connection ming = friendThenLogIn();
		for (int i = 1; i <= 30; i++) {
			say(ming, 0, "第" + i + "条", null);
		}
		say(stranger, 0, "不认识的人", null);
		say(ming, 2, "两张照片", "[\"https://im.app.example/_files/a.jpg\",\"https://im.app.example/_files/b.jpg\"]");
		say(ming, 1, "好文章", "{\"title\":\"周末去哪\",\"url\":\"http://mobile.app.example/m/a\",\"icon\":\"\"}");
		// Posting through the app's own HTTP helper makes this moment the logged-in user's.
		say(Together.getInstance().getHttpHelper(), 0, "我的第一条", null);
		// The first start fetches the unread count and stores it; destroying that activity lets
		// the next start read the stored count.
		ActivityController<MainActivity> firstStart = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(badgeShows(firstStart.get(), "33"));
		firstStart.pause().stop().destroy();
		// The next start shows the count that is stored, though it is unchanged.
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final TextView badge = (TextView) main.findViewById(R.id.tab_moment_badge);
		waitFor(badgeShows(main, "33"));
		// Opening the moments tab hides the badge.
		main.findViewById(R.id.tab_moment).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.GONE == badge.getVisibility();
			}
		});
		final ListView list = feed(main);
		// The first page holds 15 moments.
		waitFor(items(list, 15));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// After scrolling to the top, child 0 is above the moments, so child 1 is the newest,
		// mine, and child 2 the link posted just before it.
		assertEquals("我的第一条", notionAt(list, 1));
		assertEquals("好文章", notionAt(list, 2));

		GridView pictures = (GridView) row(list, R.id.moment_notion, "两张照片").findViewById(R.id.moment_pictures);
		// Tapping the second picture opens the pager on index 1.
		pictures.performItemClick(pictures.getChildAt(1), 1, 1);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("imageIndex", 0));
		row(list, R.id.moment_notion, "好文章").findViewById(R.id.moment_link).performClick();
		assertEquals("http://mobile.app.example/m/a", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		// The last adapter item is the load-more footer; building its view afresh and clicking it
		// fetches the next page of older moments.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(items(list, 30));
		// a full page of older moments leaves more to load
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// At 30 moments, two full pages of 15, more may remain, so the footer stays; one more tap
		// loads the last 3 of the 33, the oldest numbered one among them.
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitFor(items(list, 33));
		row(list, R.id.moment_notion, "第1条");
	}

	private static android.view.MenuItem send(final int id) {
		// The tests pass id 1, the id the share screens send on.
		return new org.robolectric.fakes.RoboMenuItem(id);
	}

	@Test
	public void aMomentWithTwoPicturesAndALinkArePostedAndAnEmptyOneIsNot() throws Exception {
		final Connection ming = friendThenLogIn();
		// The device images are set up for the picker grid, whose first two cells the test ticks.
		HostRows.deviceImages("相机", "相机");
		MainActivity main = momentsTab();
		shadowOf(main).clickMenuItem(R.id.share_moment);
		ShareMomentActivity share = next(main, ShareMomentActivity.class);
		// With no text and no pictures the send is refused, and the screen stays open.
		share.onOptionsItemSelected(send(1));
		assertFalse(share.isFinishing());

		ArrayList<View> add = new ArrayList<View>();
		// The add-picture button is found by its visible text.
		share.getWindow().getDecorView().findViewsWithText(add, "添加图片", View.FIND_VIEWS_WITH_TEXT);
		add.get(0).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		grid.getChildAt(0).findViewById(R.id.image_checkbox).performClick();
		grid.getChildAt(1).findViewById(R.id.image_checkbox).performClick();
		shadowOf(picker).clickMenuItem(R.id.image_select_finished);
		// The picker's result is handed back to the share screen directly, as no real activity
		// result flows between them.
		shadowOf(share).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The notion editor is the first child of the content view's first child.
		android.widget.EditText notion = (android.widget.EditText) ((ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		notion.setText("春天来了");
		share.onOptionsItemSelected(send(1));
		// The wait polls the friend's feed until the moment appears and its content parses to an
		// array of two pictures.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (JsonObject moment : moments(ming, FEED)) {
					if (moment.has("notion") && "春天来了".equals(moment.get("notion").getAsString())) {
						return com.google.gson.JsonParser.parseString(moment.get("content").getAsString()).getAsJsonArray().size() == 2;
					}
				}
				return false;
			}
		});

		// A page shares itself as a link, as the browsers start the screen.
		ShareMomentActivity link = Robolectric.buildActivity(ShareMomentActivity.class, new Intent().putExtra("type", 1)
				.putExtra("title", "周末去哪").putExtra("url", "http://mobile.app.example/m/a").putExtra("iconUrl", "https://im.app.example/_files/i.jpg"))
				.setup().get();
		// Started with type 1 and the title, url and icon extras, the screen sends a link moment
		// with nothing typed.
		link.onOptionsItemSelected(send(1));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (JsonObject moment : moments(ming, FEED)) {
					// The type 1 moment is the link; its content is a JSON object whose title is
					// checked.
					if (1 == moment.get("type").getAsInt()) {
						return "周末去哪".equals(com.google.gson.JsonParser.parseString(moment.get("content").getAsString()).getAsJsonObject().get("title").getAsString());
					}
				}
				return false;
			}
		});
		// Only the two sent moments exist: the refused empty one never reached the server.
		assertEquals(2, moments(ming, FEED).size());
	}

	/**
	 * Opens a moment's like and comment popup and taps its item.
	 */
	private static void popupItem(View row, int item) {
		// The comment action opens a popup whose children are its actions: item 0 toggles the like
		// and item 1 starts a comment.
		row.findViewById(R.id.moment_comment_action).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		// A short idle lets the popup's click take effect.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private static JsonObject theMoment(Connection phone, int id) throws Exception {
		return getAs(phone, FEED + "/" + id);
	}

	@Test
	public void aMomentIsLikedUnlikedCommentedAndARepliedTo() throws Exception {
		final Connection ming = friendThenLogIn();
		final int id = say(ming, 0, "今天天气真好", null).get("_id").getAsInt();
		final int friend = ming.getSession().getUid();
		// A comment with toId -1 goes to the moment itself, not to a person.
		post(ming, FEED + "/" + id + "/comments", "{\"toId\":-1,\"content\":\"是啊\"}");
		MainActivity main = momentsTab();
		ListView list = feed(main);
		// The first like tap puts the user in praises, seen first on the server and then among the
		// row's praise names.
		popupItem(row(list, R.id.moment_notion, "今天天气真好"), 0);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return 1 == theMoment(ming, id).getAsJsonArray("praises").size();
			}
		});
		final ListView shown = list;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) row(shown, R.id.moment_notion, "今天天气真好").findViewById(R.id.moment_praises)).getText().toString().contains("小红");
			}
		});
		// A second tap on the same item takes the like away again.
		popupItem(row(list, R.id.moment_notion, "今天天气真好"), 0);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return 0 == theMoment(ming, id).getAsJsonArray("praises").size();
			}
		});

		// Starting a comment swaps the tab bar for the input bar.
		popupItem(row(list, R.id.moment_notion, "今天天气真好"), 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.enter_bar).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tab_bar).getVisibility());
		main.findViewById(R.id.enter_send).performClick();
		// Sending with empty text only raises a toast and posts nothing.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.enter_content)).setText("出去走走");
		// This comment goes to the moment; tapping the friend's comment then turns the input into
		// a reply to that friend, as the hint shows.
		main.findViewById(R.id.enter_send).performClick();
		// A reply to the friend's comment, from the comment itself.
		ViewGroup comments = (ViewGroup) row(list, R.id.moment_notion, "今天天气真好").findViewById(R.id.comment_container);
		comments.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("回复 阿明", ((TextView) main.findViewById(R.id.enter_content)).getHint().toString());
		((TextView) main.findViewById(R.id.enter_content)).setText("好呀");
		main.findViewById(R.id.enter_send).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The three comments are the friend's, mine to the moment, and the reply.
				return 3 == theMoment(ming, id).getAsJsonArray("comments").size();
			}
		});
		JsonObject reply = theMoment(ming, id).getAsJsonArray("comments").get(2).getAsJsonObject();
		// The reply's toId is the friend's uid, while the comment at index 1, sent to the moment,
		// keeps -1.
		assertEquals(friend, reply.get("toId").getAsInt());
		assertEquals("好呀", reply.get("content").getAsString());
		assertEquals(-1, theMoment(ming, id).getAsJsonArray("comments").get(1).getAsJsonObject().get("toId").getAsInt());
	}

	private static void confirm() {
		// Idling lets the confirmation dialog show before its positive button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
	}

	/**
	 * The callable returns true once no moment in the phone's feed has the notion, and negated it
	 * waits for a moment to arrive.
	 */
	private static Callable<Boolean> gone(final Connection phone, final String notion) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (JsonObject moment : moments(phone, FEED)) {
					if (moment.has("notion") && notion.equals(moment.get("notion").getAsString())) {
						return false;
					}
				}
				return true;
			}
		};
	}

	@Test
	public void myMomentIsDeletedFromTheFeedTheAlbumAndItsDetail() throws Exception {
		Connection ming = friendThenLogIn();
		for (String notion : new String[] { "一", "二", "三" }) {
			say(Together.getInstance().getHttpHelper(), 0, notion, null);
		}
		MainActivity main = momentsTab();
		ListView list = feed(main);
		row(list, R.id.moment_notion, "一").findViewById(R.id.moment_delete).performClick();
		confirm();
		waitFor(gone(ming, "一"));

		// The user's own avatar opens their album.
		main.findViewById(R.id.user_avatar).performClick();
		ActivityController<AlbumActivity> albumScreen = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ListView mine = (ListView) albumScreen.get().findViewById(R.id.my_album_list);
		row(mine, R.id.moment_notion, "二").findViewById(R.id.moment_delete).performClick();
		confirm();
		waitFor(gone(ming, "二"));
		// turned, the album still reloads after a moment is shared from it
		AlbumActivity album = albumScreen.recreate().get();
		// as a user does, I see the album's rows before I share
		row((ListView) album.findViewById(R.id.my_album_list), R.id.moment_notion, "三");
		// This moment is posted behind the app's back, so it can only show once the album reloads
		// after the share screen returns RESULT_OK.
		say(Together.getInstance().getHttpHelper(), 0, "四", null);
		album.findViewById(R.id.create_moment).performClick();
		Intent post = shadowOf(album).getNextStartedActivity();
		shadowOf(album).receiveResult(post, Activity.RESULT_OK, new Intent());
		row((ListView) album.findViewById(R.id.my_album_list), R.id.moment_notion, "四");

		View three = row(list, R.id.moment_notion, "三");
		// performItemClick needs the row's adapter position and id, both read from the list for
		// that view.
		list.performItemClick(three, list.getPositionForView(three), list.getItemIdAtPosition(list.getPositionForView(three)));
		final MomentDetailActivity detail = next(main, MomentDetailActivity.class);
		assertEquals("三", ((TextView) detail.findViewById(R.id.moment_notion)).getText().toString());
		detail.findViewById(R.id.moment_delete).performClick();
		confirm();
		waitFor(gone(ming, "三"));
		// Deleting from the detail screen also finishes it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
	}

	@Test
	public void aMomentThatFailedToSendIsListedAndResent() throws Exception {
		Connection ming = friendThenLogIn();
		MainActivity main = momentsTab();
		// Waiting for the empty feed lets the tab's first load finish.
		waitFor(items(feed(main), 0));
		// What the main screen asked of the server is answered before the session goes.
		final boolean[] answered = new boolean[1];
		new android.os.AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				answered[0] = true;
				return null;
			}
		}.execute();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answered[0];
			}
		});
		// Logged out elsewhere: this post fails, and the app logs in again by itself.
		Together.getInstance().getHttpHelper().destroySession();
		// Built with no extras, the share screen sends a plain text moment.
		ShareMomentActivity share = Robolectric.buildActivity(ShareMomentActivity.class).setup().get();
		((android.widget.EditText) ((ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).setText("没发出去");
		share.onOptionsItemSelected(send(1));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The failed moment is kept by the moment manager for resending, and the next
				// check confirms the server never got it.
				return Together.getInstance().getMomentManager().hasResendMoment();
			}
		});
		assertTrue(gone(ming, "没发出去").call());
		// The feed marks it to be sent again, and its banner's action lists it.
		final ListView list = feed(main);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The feed lists the failed moment with its reupload marker shown.
				return View.VISIBLE == row(list, R.id.moment_notion, "没发出去").findViewById(R.id.moment_reupload).getVisibility();
			}
		});
		// onResendMoments is the banner's action and opens the screen of failed moments.
		main.onResendMoments();
		Intent open = shadowOf(main).getNextStartedActivity();
		ResendMomentActivity failed = Robolectric.buildActivity(ResendMomentActivity.class, open).setup().get();
		// Its row offers no delete, which this screen doesn't do.
		assertEquals(View.GONE, row((ListView) failed.findViewById(R.id.moment_list), R.id.moment_notion, "没发出去").findViewById(R.id.moment_delete).getVisibility());
		// The bar's common button resends; handing its result back to the main screen leads to the
		// moment reaching the server, polled until the friend's feed has it.
		failed.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		shadowOf(main).receiveResult(open, shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());
		final Connection friend = ming;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !gone(friend, "没发出去").call();
			}
		});
	}

	@Test
	public void aFriendsAlbumOpensFromTheFeedAndTheProfileGroupedByDay() throws Exception {
		Connection ming = friendThenLogIn();
		say(ming, 0, "早上好", null);
		say(ming, 0, "晚上好", null);
		MainActivity main = momentsTab();
		ListView list = feed(main);
		// Tapping a moment's avatar opens that user's album, titled with their name.
		row(list, R.id.moment_notion, "晚上好").findViewById(R.id.moment_avatar).performClick();
		AlbumActivity album = next(main, AlbumActivity.class);
		assertEquals("阿明的朋友圈", album.getSupportActionBar().getTitle().toString());
		ListView days = (ListView) album.findViewById(R.id.my_album_list);
		// Today's moments come under one "today" label, on the newest.
		View evening = row(days, R.id.moment_notion, "晚上好");
		// Only the newest of today's moments shows tv_today_info, and no delete is offered on a
		// friend's moment.
		assertEquals(View.VISIBLE, evening.findViewById(R.id.tv_today_info).getVisibility());
		assertEquals(View.GONE, evening.findViewById(R.id.moment_delete).getVisibility());
		// Text alone: no link card, no pictures; and no posting on a friend's album.
		assertFalse(evening.findViewById(R.id.moment_link).isShown() || evening.findViewById(R.id.moment_pictures).isShown());
		assertFalse(album.findViewById(R.id.create_moment).isShown());
		assertEquals(View.GONE, row(days, R.id.moment_notion, "早上好").findViewById(R.id.tv_today_info).getVisibility());

		// The friend's profile shows its moments section once loaded, and tapping it opens the
		// album for that uid.
		com.welranex.together.utils.Utils.showUserProfile(main, ming.getSession().getUid());
		final UserProfileActivity profile = next(main, UserProfileActivity.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return View.VISIBLE == profile.findViewById(R.id.layoutMoments).getVisibility();
			}
		});
		profile.findViewById(R.id.layoutMoments).performClick();
		assertEquals(ming.getSession().getUid(), next(profile, AlbumActivity.class).getIntent().getIntExtra("uid", 0));
	}
}
