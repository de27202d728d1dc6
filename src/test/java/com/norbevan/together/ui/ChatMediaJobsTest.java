/*
 * Drives the chat and favorites screens under Robolectric and checks each result from the other
 * side of the room. Each test logs a second user in, opens a room through the helpers, and works
 * the screens with clicks and menu items. Every child screen's result is handed back to its caller
 * with receiveResult, as the system would. What reached the server is read back the way the other
 * user sees the room: mine and saidOnServer keep only my messages of one type. The tests treat
 * type 0 as text, 1 as voice, 2 as picture, 4 as place and 5 as link.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.befriend;
import static com.norbevan.together.HostRows.deviceImages;
import static com.norbevan.together.HostRows.writeImage;
import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.otherPhone;
import static com.norbevan.together.AccountHelper.post;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.waitFor;
import static com.norbevan.together.ui.ChatJobsTest.chatFrom;
import static com.norbevan.together.ui.ChatJobsTest.count;
import static com.norbevan.together.ui.ChatJobsTest.getAs;
import static com.norbevan.together.ui.ChatJobsTest.me;
import static com.norbevan.together.ui.ChatJobsTest.openTheChat;
import static com.norbevan.together.ui.ChatJobsTest.otherUserThenLogIn;
import static com.norbevan.together.ui.ChatJobsTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norbevan.together.R;
import com.welranex.together.FavoriteManager;
import com.welranex.together.Together;
import com.welranex.together.cp.ContactContentProvider;
import com.welranex.together.cp.FavoriteContentProvider;
import com.welranex.together.network.Connection;
import com.welranex.together.ui.ChatroomFragment;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.view.enter.EnterVoiceLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * What a chat sends besides text: pictures, photos, places, voice and favorites, and what a long
 * press on a message offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

	/**
	 * Runs before every test, so no session from an earlier test carries over and each test logs
	 * in its own users.
	 */
	@Before
	public void setUp() {
		logOut();
	}

	/**
	 * The messages of a type that I said in the room, as the other user reads them from the server.
	 */
	private static List<JsonObject> mine(Connection other, int room, int type) throws Exception {
		// Each match is put at the front, so the list runs in the reverse of the server's row
		// order. The favorites test relies on this when it expects the single picture at index 0
		// and the last picture of the two-picture favorite at index 2.
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement row : getAs(other, "https://chat.example/messages?chatroomId=" + room).getAsJsonArray("rows")) {
			JsonObject message = row.getAsJsonObject();
			// Both the sender and the type must match, so the other user's messages and my
			// messages of other types are left out. A room with no such message gives an empty
			// list.
			if (me == message.get("chatterId").getAsInt() && type == message.get("type").getAsInt()) {
				found.add(0, message);
			}
		}
		return found;
	}

	/**
	 * A condition for waitFor that is true only when exactly count matching messages are on the
	 * server. More than count is also false, so one extra send keeps the wait from being met.
	 */
	private static Callable<Boolean> saidOnServer(final Connection other, final int room, final int type, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return count == mine(other, room, type).size();
			}
		};
	}

	/**
	 * The message's content field holds JSON text inside a string, so it is parsed a second time
	 * to reach fields such as url, location or duration.
	 */
	private static JsonObject content(JsonObject message) {
		return JsonParser.parseString(message.get("content").getAsString()).getAsJsonObject();
	}

	/**
	 * The length of what the address serves; -1 when it serves nothing.
	 */
	private static int fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 gives -1. A 200 whose length is unknown also gives -1 from
		// getContentLength, so callers check for a positive value.
		return 200 == connection.getResponseCode() ? connection.getContentLength() : -1;
	}

	private static View messageRow(ChatroomActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.message_list);
		// Turns an adapter position into a child index, because headers count among the adapter's
		// rows and only laid-out rows are children. With one header and the first visible row at
		// 0, position 1 is child 2. A row that is not laid out gives null.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void picturesPickedOnTheDeviceAndACameraPhotoReachTheOtherUser() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other, "你好");
		// Two device images in the same album, so the picker's grid holds exactly two cells.
		deviceImages("相机", "相机");
		ChatroomActivity chat = openTheChat().get();
		waitFor(shows(chat, 1));
		shadowOf(chat).clickMenuItem(R.id.chatroom_send_pictures);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		grid.getChildAt(0).findViewById(R.id.image_checkbox).performClick();
		grid.getChildAt(1).findViewById(R.id.image_checkbox).performClick();
		shadowOf(picker).clickMenuItem(R.id.image_select_finished);
		// The picker's result code and intent are handed to the chat as if the system returned
		// them; without this the chat never learns of the selection.
		shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		shadowOf(chat).clickMenuItem(R.id.chatroom_take_photo);
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is played by writing an image into the file named by EXTRA_OUTPUT before
		// RESULT_OK is reported with an empty intent.
		writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// Two picked pictures plus one photo make three type-2 messages, and every url must then
		// serve a non-empty body.
		waitFor(saidOnServer(other, room, 2, 3));
		for (JsonObject picture : mine(other, room, 2)) {
			assertTrue(fetch(content(picture).get("url").getAsString()) > 0);
		}
	}

	@Test
	public void tappingAPictureShowsTheRoomsPicturesFullScreenFromIt() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The first url serves nothing and the second is an uploaded 400×300 JPEG, so only one
		// page can get its real picture.
		for (String url : new String[] { "https://im.app.example/_files/a.jpg", Connection.uploadFile("file://" + photo) }) {
			post(other, "https://chat.example/messages/", "{\"chatroomId\":" + room + ",\"type\":2,\"content\":\"{\\\"url\\\":\\\"" + url + "\\\"}\"}");
		}
		ChatroomActivity chat = openTheChat().get();
		waitFor(shows(chat, 2));
		// Row 1 is the second picture, so the pager opens on page 2 of 2.
		messageRow(chat, 1).findViewById(R.id.message_container).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());
		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
		assertEquals("2/2", viewer.getSupportActionBar().getTitle());
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The picture, once it has arrived (the other is missing: the 64px placeholder stays), fits the screen.
		final android.widget.ImageView[] loaded = new android.widget.ImageView[1];
		final ViewPager pages = pager;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < pages.getChildCount(); i++) {
					android.widget.ImageView page = (android.widget.ImageView) pages.getChildAt(i);
					// Keeps the last page whose drawable is not 64 px wide, which is the page
					// whose picture arrived; the wait ends as soon as any such page exists.
					loaded[0] = 64 != page.getDrawable().getIntrinsicWidth() ? page : loaded[0];
				}
				return null != loaded[0];
			}
		});
		android.widget.ImageView page = loaded[0];
		android.graphics.RectF drawn = new android.graphics.RectF(page.getDrawable().getBounds());
		// Maps the drawable's bounds through the image matrix to find where the picture is drawn.
		// With one pixel of slack, it must lie inside the view and fill either the view's width or
		// its height.
		page.getImageMatrix().mapRect(drawn);
		assertTrue(drawn + " in " + page.getWidth() + "x" + page.getHeight(), drawn.left >= -1 && drawn.right <= page.getWidth() + 1
				&& drawn.top >= -1 && drawn.bottom <= page.getHeight() + 1 && (drawn.width() >= page.getWidth() - 1 || drawn.height() >= page.getHeight() - 1));
		// Moving to the first page must update the title to 1/2.
		pager.setCurrentItem(0);
		assertEquals("1/2", viewer.getSupportActionBar().getTitle());
	}

	@Test
	public void aPlaceChosenOnTheMapIsSentAndTappingItShowsItOnTheMap() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other, "你在哪");
		// The position is handed in through system properties while the chat opens. The finally
		// clears them even if opening fails, so later tests do not inherit a fixed place.
		System.setProperty("location.latitude", "31.23");
		System.setProperty("location.longitude", "121.47");
		System.setProperty("location.address", "上海市人民广场");
		ChatroomActivity chat;
		try {
			chat = openTheChat().get();
		} finally {
			System.clearProperty("location.latitude");
			System.clearProperty("location.longitude");
			System.clearProperty("location.address");
		}
		shadowOf(chat).clickMenuItem(R.id.chatroom_send_location);
		Intent choose = shadowOf(chat).getNextStartedActivity();
		assertEquals(MapActivity.SELECT_LOCATION, choose.getIntExtra(MapActivity.ARG_VIEW_MODE, 0));
		MapActivity map = Robolectric.buildActivity(MapActivity.class, choose).setup().get();
		// The common button in the map's action bar confirms the chosen place, and its result is
		// passed back to the chat.
		map.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		shadowOf(chat).receiveResult(choose, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// One type-4 message must arrive, with the address, the coordinates and an imageUrl that
		// serves a body.
		waitFor(saidOnServer(other, room, 4, 1));
		JsonObject place = content(mine(other, room, 4).get(0));
		assertEquals("上海市人民广场", place.get("location").getAsString());
		assertEquals(31.23, place.get("latitude").getAsDouble(), 1e-9);
		assertTrue(fetch(place.get("imageUrl").getAsString()) > 0);

		waitFor(shows(chat, 2));
		// Row 1 is the place just sent, after the greeting in row 0; tapping it opens the map with
		// the same longitude and address.
		messageRow(chat, 1).findViewById(R.id.message_container).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(121.47, show.getDoubleExtra(MapActivity.ARG_LONGITUDE, 0), 1e-9);
		assertEquals("上海市人民广场", show.getStringExtra(MapActivity.ARG_LOCATION));

		// The place the other user sends back, saved as a favorite, is sent again from the favorites and
		// opens on the map.
		JsonObject back = new JsonObject();
		// The other user posts the same place content back, so the reopened chat shows three rows
		// and the returned place is row 2.
		back.addProperty("chatroomId", room);
		back.addProperty("type", 4);
		back.addProperty("content", place.toString());
		post(other, "https://chat.example/messages/", back.toString());
		chat = openTheChat().get();
		waitFor(shows(chat, 3));
		// Item 1 of the long-press dialog saves the message as a favorite, and the wait then sees
		// exactly one favorite row.
		longPress(chat, 2, 1);
		waitFor(favorites(1));
		// The stored content is read back so that favoriteRow can find the favorite's row by it.
		Cursor saved = chat.getContentResolver().query(FavoriteContentProvider.CONTENT_URI, new String[] { "content" }, null, null, null);
		saved.moveToFirst();
		String favorite = saved.getString(0);
		saved.close();
		shadowOf(chat).clickMenuItem(R.id.chatroom_send_favorite);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class, pick).setup().get();
		// In the picker started by the chat, tapping the place picture chooses the place, so a
		// second place message must reach the server.
		favoriteRow(favorites, favorite).findViewById(R.id.favorite_location_picture).performClick();
		shadowOf(chat).receiveResult(pick, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());
		waitFor(saidOnServer(other, room, 4, 2));
		// Opened without the picker's intent, the same tap opens the map instead, carrying the
		// saved latitude.
		favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		favoriteRow(favorites, favorite).findViewById(R.id.favorite_location_picture).performClick();
		assertEquals(31.23, shadowOf(favorites).getNextStartedActivity().getDoubleExtra(MapActivity.ARG_LATITUDE, 0), 1e-9);
	}

	@Test
	public void aReceivedVoiceMessagePlaysAndARecordedOneIsSent() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other);
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.amr");
		// These bytes are uploaded as the clip and later compared byte for byte, both with the
		// downloaded copy and with the recorded upload's length.
		byte[] recorded = "#!AMR\n0123456789".getBytes("UTF-8");
		Files.write(clip.toPath(), recorded);
		String url = Connection.uploadVoiceFile("file://" + clip);
		// The content nests JSON inside a string; its duration is 3 followed by a double quote,
		// which the row shows as 3".
		post(other, "https://chat.example/messages/", "{\"chatroomId\":" + room + ",\"type\":1,\"content\":\"{\\\"voiceName\\\":\\\"" + url
				+ "\\\",\\\"duration\\\":\\\"3\\\\\\\"\\\"}\"}");
		// Robolectric's media player needs information for every source it is given, so every
		// source is reported as 3000 ms long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		ChatroomActivity chat = openTheChat().get();
		waitFor(shows(chat, 1));
		final TextView received = (TextView) messageRow(chat, 0).findViewById(R.id.message_content_text);
		assertEquals("3\"", received.getText().toString());
		messageRow(chat, 0).findViewById(R.id.message_container).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Playing shows as the running animation in the text view's left compound
				// drawable.
				return ((AnimationDrawable) received.getCompoundDrawables()[0]).isRunning();
			}
		});
		// Playing also stored the clip under Together.BASE_PATH by the last path segment of its
		// url; a url ending in /c.amr gives BASE_PATH followed by c.amr.
		assertArrayEquals(recorded, Files.readAllBytes(new File(Together.BASE_PATH + url.substring(url.lastIndexOf('/') + 1)).toPath()));

		chat.findViewById(R.id.enter_voice).performClick();
		View record = chat.findViewById(R.id.enter_voice_page);
		long time = SystemClock.uptimeMillis();
		// A touch down on the voice page starts a recording; the matching touch up comes four
		// seconds later.
		record.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The microphone is a device: what it recorded is put where the recorder writes.
		ChatroomFragment fragment = (ChatroomFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chatroom_fragment);
		// With no microphone, the recorder's target file is read by reflection from
		// EnterVoiceLayout's private voiceFile field, and the clip is written there.
		Field voiceFile = EnterVoiceLayout.class.getDeclaredField("voiceFile");
		voiceFile.setAccessible(true);
		Files.write(((File) voiceFile.get(fragment.getEnterLayout())).toPath(), recorded);
		// Advancing the main looper 4 s and lifting at time + 4000 makes a four-second recording,
		// so the sent duration must be 4".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		record.dispatchTouchEvent(MotionEvent.obtain(time, time + 4000, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor(saidOnServer(other, room, 1, 1));
		JsonObject voice = content(mine(other, room, 1).get(0));
		assertEquals("4\"", voice.get("duration").getAsString());
		// The server must serve exactly as many bytes as were written into the recorder's file.
		assertEquals(recorded.length, fetch(voice.get("voiceName").getAsString()));
	}

	/**
	 * These strings are also looked up in list rows and compared with sent messages, so they must
	 * match the stored content exactly.
	 */
	private static final String LINK = "{\"title\":\"周末活动\",\"icon\":\"https://im.app.example/_files/i.jpg\",\"url\":\"http://mobile.app.example/m/activity/det?aid=7\"}";
	private static final String PLACE = "{\"location\":\"人民广场\",\"longitude\":121.47,\"latitude\":31.23,\"imageUrl\":\"https://im.app.example/_files/m.png\"}";
	/**
	 * A favorite of each type, by type: text, picture, pictures, link, place.
	 */
	private static final String[] FAVORITES = { "记下的话", "{\"url\":\"https://im.app.example/_files/p.jpg\"}",
			"[\"https://im.app.example/_files/q1.jpg\",\"https://im.app.example/_files/q2.jpg\"]", LINK, PLACE };

	/**
	 * Each type indexes FAVORITES, so only 0 to 4 are valid. The wait expects the provider to hold
	 * exactly as many favorites as types given, so it only works when the list starts empty.
	 */
	private static void saveFavorites(int... types) {
		for (int type : types) {
			Together.getInstance().getFavoriteManager().createFavorite(me, "小红", null, type, null, FAVORITES[type], null);
		}
		waitFor(favorites(types.length));
	}

	private static Callable<Boolean> favorites(final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A null selection counts every favorite row in the provider.
				return count == count(FavoriteContentProvider.CONTENT_URI, null);
			}
		};
	}

	/**
	 * The row of the favorite whose content is given.
	 */
	private static View favoriteRow(FavoriteListActivity screen, final String content) {
		final ListView list = (ListView) screen.findViewById(R.id.my_favorite_list);
		final View[] row = new View[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int position = 0; position < list.getCount(); position++) {
					Object item = list.getItemAtPosition(position);
					// Column 5 of the list's cursor holds the content that is compared; items that
					// are not cursors are passed over.
					if (item instanceof Cursor && content.equals(((Cursor) item).getString(5))) {
						// Selecting the position scrolls the row into view, and idling lets the
						// list lay it out. The row is then the child at position minus the first
						// visible position; the wait goes on while it is still null.
						list.setSelection(position);
						shadowOf(Looper.getMainLooper()).idle();
						row[0] = list.getChildAt(position - list.getFirstVisiblePosition());
						return null != row[0];
					}
				}
				return false;
			}
		});
		return row[0];
	}

	@Test
	public void aSavedFavoriteOfEachTypeIsSentIntoTheChat() throws Exception {
		Connection other = otherUserThenLogIn("阿明");
		int room = chatFrom(other, "你好");
		saveFavorites(0, 1, 2, 3, 4);
		ChatroomActivity chat = openTheChat().get();
		for (String favorite : FAVORITES) {
			shadowOf(chat).clickMenuItem(R.id.chatroom_send_favorite);
			Intent pick = shadowOf(chat).getNextStartedActivity();
			FavoriteListActivity screen = Robolectric.buildActivity(FavoriteListActivity.class, pick).setup().get();
			// In a picker started by the chat, the delete control of each row is hidden.
			assertEquals(View.GONE, favoriteRow(screen, favorite).findViewById(R.id.tvDelete).getVisibility());
			// Tapping the row chooses that favorite, and the result goes back to the chat once per
			// favorite.
			favoriteRow(screen, favorite).findViewById(R.id.line_favorite).performClick();
			shadowOf(chat).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		// Favorite types are not message types. The single picture and the two-picture favorite
		// become three type-2 messages, the place stays type 4, and the link favorite, type 3,
		// arrives as type 5.
		waitFor(saidOnServer(other, room, 2, 3));
		waitFor(saidOnServer(other, room, 4, 1));
		assertEquals("记下的话", mine(other, room, 0).get(0).get("content").getAsString());
		List<JsonObject> pictures = mine(other, room, 2);
		assertEquals("https://im.app.example/_files/p.jpg", content(pictures.get(0)).get("url").getAsString());
		// Index 2 is the last picture of the two-picture favorite, because mine reverses the
		// server's order.
		assertEquals("https://im.app.example/_files/q2.jpg", content(pictures.get(2)).get("url").getAsString());
		assertEquals(JsonParser.parseString(LINK), content(mine(other, room, 5).get(0)));
		JsonObject place = content(mine(other, room, 4).get(0));
		assertEquals("人民广场", place.get("location").getAsString());
		assertEquals(121.47, place.get("longitude").getAsDouble(), 1e-9);
		assertEquals("https://im.app.example/_files/m.png", place.get("imageUrl").getAsString());
	}

	private static void longPress(ChatroomActivity chat, int position, int action) {
		// The action is the index of the dialog item. Idling first lets the dialog appear, and
		// idling after lets the chosen action run. These tests use 0 to forward and 1 to save as a
		// favorite.
		messageRow(chat, position).findViewById(R.id.message_container).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongPressedMessageIsForwardedToTwoFriendsAndSavedAsAFavorite() throws Exception {
		Connection li = otherPhone("小李");
		Connection ming = otherUserThenLogIn("阿明");
		int room = chatFrom(ming, "明天见");
		befriend(ming);
		befriend(li);
		// The main screen's contacts tab keeps the friends on the phone.
		ChatroomActivity chat = openTheChat().get();
		// Opening the chat fills the contacts provider, and both friends must be there before the
		// friend picker is opened.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return 2 == count(ContactContentProvider.CONTENT_URI, null);
			}
		});
		waitFor(shows(chat, 1));
		longPress(chat, 0, 0);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		SelectFriendsActivity friends = Robolectric.buildActivity(SelectFriendsActivity.class, pick).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.contact_list);
		shadowOf(Looper.getMainLooper()).idle();
		// The first two rows of the picker are ticked, which the test expects to be the two
		// friends.
		list.getChildAt(0).findViewById(R.id.contact_checkbox).performClick();
		list.getChildAt(1).findViewById(R.id.contact_checkbox).performClick();
		friends.getSupportActionBar().getCustomView().findViewById(R.id.btn_common).performClick();
		shadowOf(chat).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		waitFor(saidOnServer(ming, room, 0, 1));
		assertEquals("明天见", mine(ming, room, 0).get(0).get("content").getAsString());
		// The forward to the second friend is looked for in the first room of that friend's
		// chatroom list.
		final int liRoom = getAs(li, "https://chat.example/chatrooms").getAsJsonArray("rows").get(0).getAsJsonObject().get("_id").getAsInt();
		waitFor(saidOnServer(li, liRoom, 0, 1));
		assertEquals("明天见", mine(li, liRoom, 0).get(0).get("content").getAsString());

		longPress(chat, 0, 1);
		waitFor(favorites(1));
		// The saved favorite also reaches the server, where my favorites total is 1.
		assertEquals(1, getAs(me(), FavoriteManager.URL_FAVORITES).get("total").getAsInt());
		FavoriteListActivity saved = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		// The favorite row shows the message text and the nickname of the user who sent it.
		assertEquals("明天见", ((TextView) favoriteRow(saved, "明天见").findViewById(R.id.favorite_notion)).getText().toString());
		assertEquals("阿明", ((TextView) favoriteRow(saved, "明天见").findViewById(R.id.favorite_nick_name)).getText().toString());
	}

	private static Connection me() {
		// The app's own HTTP helper, used here as the connection of the logged-in user.
		return Together.getInstance().getHttpHelper();
	}

	@Test
	public void theFavoritesListOpensEachKindAndDeletesOneAfterTheConfirm() throws Exception {
		// Logs in without another user and stores the uid in the shared me that mine and
		// saveFavorites use.
		me = logIn(register("小红", "secret1"), "secret1").getUid();
		FavoriteListActivity empty = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		// With no favorites, the empty view is shown.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.listview_empty).getVisibility());

		saveFavorites(1, 2, 3, 4);
		FavoriteListActivity screen = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		favoriteRow(screen, FAVORITES[1]).findViewById(R.id.line_favorite_image).performClick();
		Intent picture = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals(1, ((List<?>) picture.getSerializableExtra("imageUrls")).size());
		GridView grid = (GridView) favoriteRow(screen, FAVORITES[2]).findViewById(R.id.line_favorite_pictures);
		// Tapping the second cell of the two-picture grid opens the pager with both urls and
		// starting index 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent pictures = shadowOf(screen).getNextStartedActivity();
		assertEquals(2, ((List<?>) pictures.getSerializableExtra("imageUrls")).size());
		assertEquals(1, pictures.getIntExtra("imageIndex", 0));
		favoriteRow(screen, LINK).findViewById(R.id.line_favorite_link).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(JsBridgeActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://mobile.app.example/m/activity/det?aid=7", page.getStringExtra("url"));
		favoriteRow(screen, PLACE).findViewById(R.id.favorite_location_picture).performClick();
		Intent place = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(31.23, place.getDoubleExtra(MapActivity.ARG_LATITUDE, 0), 1e-9);

		favoriteRow(screen, LINK).findViewById(R.id.tvDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// button2, the negative button, cancels, so all four favorites remain.
		confirm.findViewById(android.R.id.button2).performClick();
		assertEquals(4, count(FavoriteContentProvider.CONTENT_URI, null));
		favoriteRow(screen, LINK).findViewById(R.id.tvDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// button1 confirms, and the link favorite is then gone both from the provider and from the
		// server total, which falls to 3.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor(favorites(3));
		assertEquals(0, count(FavoriteContentProvider.CONTENT_URI, "content=?", LINK));
		assertEquals(3, getAs(me(), FavoriteManager.URL_FAVORITES).get("total").getAsInt());
	}

	@Test
	public void picturesArePickedByAlbumPreviewedAndNoMoreThanNine() throws Exception {
		chatFrom(otherUserThenLogIn("阿明"), "你好");
		// Ten device images: nine in one album and one in another.
		deviceImages("相机", "相机", "相机", "相机", "相机", "相机", "相机", "相机", "相机", "截图");
		ChatroomActivity chat = openTheChat().get();
		shadowOf(chat).clickMenuItem(R.id.chatroom_send_pictures);
		ImageSelectionActivity picker = Robolectric.buildActivity(ImageSelectionActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ActionBar albums = picker.getSupportActionBar();
		// Three navigation items: one with every picture and one for each album.
		assertEquals(3, albums.getNavigationItemCount());
		int[] sizes = new int[3];
		// Runs from last to first so the grid ends on item 0, which holds every picture.
		for (int i = 2; i >= 0; i--) {
			albums.setSelectedNavigationItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			sizes[i] = ((GridView) picker.findViewById(R.id.gridview)).getAdapter().getCount();
		}
		assertEquals(10, sizes[0]);
		assertEquals(10, sizes[1] + sizes[2]);
		// A sum of 10 and a product of 9 make the two albums 9 and 1, in whichever order.
		assertEquals(9, sizes[1] * sizes[2]);

		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		for (int i = 0; i < 10; i++) {
			// getView builds each cell even when the grid has not laid it out. The tenth tick is
			// refused with the limit toast, which leaves nine picked.
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_checkbox).performClick();
		}
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		shadowOf(picker).clickMenuItem(R.id.image_select_preview);
		Intent preview = shadowOf(picker).getNextStartedActivity();
		// The preview unticks one picture; recreate rebuilds the screen as a rotation would, and
		// the untick must survive it, so commit hands back eight.
		ActivityController<ImageSelectionPreviewActivity> previewing = Robolectric.buildActivity(ImageSelectionPreviewActivity.class, preview).setup();
		((CheckBox) previewing.get().findViewById(R.id.preview_selector)).setChecked(false);
		// the untick outlasts a turn of the screen
		ImageSelectionPreviewActivity previewer = previewing.recreate().get();
		shadowOf(previewer).clickMenuItem(R.id.preview_commit);
		shadowOf(picker).receiveResult(preview, shadowOf(previewer).getResultCode(), shadowOf(previewer).getResultIntent());
		shadowOf(picker).clickMenuItem(R.id.image_select_finished);
		List<?> picked = (List<?>) shadowOf(picker).getResultIntent().getSerializableExtra(ImageSelectionActivity.ARG_SELECTION);
		assertEquals(8, picked.size());
	}
}
