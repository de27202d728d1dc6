/*
 * Serves one table through content URIs. The constructor fills uriMatcher from the subclass's
 * authority and table name, and each URI is sorted into the whole table or a single row. For a row
 * URI, where and args add an _id condition in front of the caller's own selection. query, update
 * and delete each pass through both helpers, so the condition string and the argument array always
 * line up. A successful write notifies observers of the changed URI, and a query's cursor watches
 * the URI it was asked for, so open lists reload after a change.
 */
package com.welranex.together.cp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.welranex.together.Together;

/**
 * One table of the signed-in user's database: code 1 is the whole table, code 2 one row by _id.
 * The database is fetched on each call, since it changes with the user.
 */
public abstract class BaseContentProvider extends ContentProvider {

	protected UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	public BaseContentProvider() {
		uriMatcher.addURI(getAuthority(), getTableName(), 1);
		uriMatcher.addURI(getAuthority(), getTableName() + "/#", 2);
	}

	protected abstract String getTableName();

	protected abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase getDatabase() {
		return Together.getInstance().getDatabaseHelper().getWritableDatabase();
	}

	/**
	 * The caller's selection, narrowed to the row's _id for a row URI.
	 */
	private String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return selection;
			case 2:
				return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The caller's selection arguments, after the row's _id for a row URI.
	 */
	private String[] args(Uri uri, String[] selectionArgs) {
		if (2 != uriMatcher.match(uri)) {
			return selectionArgs;
		}
		// The _id comes first to match the first placeholder: selection args {"x"} become {"5",
		// "x"}, and with no args the result is just {"5"}.
		String[] args = new String[1 + (null == selectionArgs ? 0 : selectionArgs.length)];
		args[0] = uri.getLastPathSegment();
		if (null != selectionArgs) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		// An empty projection is passed on as null, which returns every column.
		Cursor cursor = getDatabase().query(getTableName(), null == projection || 0 == projection.length ? null : projection,
				where, args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (1 != uriMatcher.match(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Only the table URI is accepted here. CONFLICT_REPLACE lets a row with an existing key
		// replace the old one instead of failing. A negative id means the insert failed, so null
		// is returned and nothing is notified.
		long rowId = getDatabase().insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = getDatabase().update(getTableName(), values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = getDatabase().delete(getTableName(), where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
