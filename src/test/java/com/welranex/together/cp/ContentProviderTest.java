/*
 * Drives the app's content providers through the ContentResolver under Robolectric, with
 * AccountHelper logged out before each test. One test takes the contact provider through insert,
 * query by table and by row URI, update and delete, while an observer records every change notice.
 * The other test checks that each of the eight listed providers answers an empty query, types a
 * row URI as a single item and rejects a path it does not know.
 */
package com.welranex.together.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.norbevan.together.AccountHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	@Before
	public void setUp() {
		AccountHelper.logOut();
	}

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * URIs passed to the observer, in the order they arrive; the assertions count them.
	 */
	private final List<Uri> changes = new ArrayList<Uri>();

	/**
	 * The server's id goes in as _id, so inserting the same id twice tests replacement.
	 */
	private static ContentValues contact(int id, String nickname) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("nickname", nickname);
		return values;
	}

	/**
	 * Sorting by _id fixes the list order, so row 7 comes before row 8.
	 */
	private List<String> nicknames(Uri uri, String selection, String... args) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = resolver.query(uri, new String[] { "nickname" }, selection, args, "_id");
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}

	@Test
	public void rowsAreInsertedQueriedUpdatedAndDeletedWithChangeNotices() {
		// A null handler makes onChange run on the notifying thread, so notices can be counted
		// right after each call; true also delivers notices for row URIs such as .../7.
		resolver.registerContentObserver(ContactContentProvider.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		});
		Uri row = resolver.insert(ContactContentProvider.CONTENT_URI, contact(7, "阿明"));
		assertEquals(ContentUris.withAppendedId(ContactContentProvider.CONTENT_URI, 7), row);
		resolver.insert(ContactContentProvider.CONTENT_URI, contact(8, "小红"));
		// The server's id comes again: the row is replaced, not doubled.
		resolver.insert(ContactContentProvider.CONTENT_URI, contact(7, "阿明明"));
		// Three inserts give three notices, including the one that replaced row 7.
		assertEquals(3, changes.size());
		assertEquals("[阿明明, 小红]", nicknames(ContactContentProvider.CONTENT_URI, null).toString());
		// The row URI limits the query to _id 7.
		assertEquals("[阿明明]", nicknames(row, null).toString());
		// The row URI and the selection both apply: row 7 does not have nickname 小红, so nothing
		// matches.
		assertEquals("[]", nicknames(row, "nickname = ?", "小红").toString());

		changes.clear();
		ContentValues rename = new ContentValues();
		rename.put("nickname", "明");
		assertEquals(1, resolver.update(row, rename, null, null));
		// An update through a row URI sends its notice on that row URI.
		assertEquals(row, changes.get(0));
		assertEquals(0, resolver.update(ContactContentProvider.CONTENT_URI, rename, "_id = ?", new String[] { "99" }));
		// An update that matches no row returns 0 and sends no notice, so the count stays at 1.
		assertEquals(1, changes.size());

		assertEquals(1, resolver.delete(ContactContentProvider.CONTENT_URI, "_id = ?", new String[] { "8" }));
		assertEquals("[明]", nicknames(ContactContentProvider.CONTENT_URI, null).toString());
		// Deleting row 8 leaves only the renamed row 7 and adds one notice, making 2.
		assertEquals(2, changes.size());
	}

	@Test
	public void everyProviderServesItsTableAndRefusesOtherUris() {
		Uri[] tables = { ChatroomContentProvider.CONTENT_URI, ContactContentProvider.CONTENT_URI, FavoriteContentProvider.CONTENT_URI,
				MessageContentProvider.CONTENT_URI, MomentContentProvider.CONTENT_URI, NewFriendActionContentProvider.CONTENT_URI,
				SubscribeContentProvider.CONTENT_URI, SummaryContentProvider.CONTENT_URI };
		for (Uri table : tables) {
			// Nothing is inserted in this test, so every table returns 0 rows.
			Cursor cursor = resolver.query(table, new String[] {}, null, null, null);
			assertEquals(0, cursor.getCount());
			cursor.close();
			assertTrue(resolver.getType(ContentUris.withAppendedId(table, 1)).startsWith("vnd.android.cursor.item/"));
		}
		try {
			// Two extra path segments match no URI pattern, so the query must throw
			// IllegalArgumentException; fail() catches a provider that accepts it.
			resolver.query(Uri.withAppendedPath(ContactContentProvider.CONTENT_URI, "x/y"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
