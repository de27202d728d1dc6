package com.norbevan.together;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.Map;

/**
 * Rows that the device's own content providers (the media store, the phone book) give, as the host
 * would: each query of a path that holds the given one answers them, column by column, and any
 * other path answers none.
 */
public class HostRows extends ContentProvider {

	private final String path;
	private final List<Map<String, Object>> rows;

	private HostRows(String path, List<Map<String, Object>> rows) {
		this.path = path;
		this.rows = rows;
	}

	public static void register(String authority, String path, List<Map<String, Object>> rows) {
		ShadowContentResolver.registerProviderInternal(authority, new HostRows(path, rows));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; uri.getPath().contains(path) && i < rows.size(); i++) {
			Object[] values = new Object[projection.length];
			for (int column = 0; column < projection.length; column++) {
				values[column] = rows.get(i).get(projection[column]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
