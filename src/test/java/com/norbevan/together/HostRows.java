package com.norbevan.together;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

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

	/**
	 * A JPEG on the device, as a camera leaves it.
	 */
	public static File writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * A picture for each bucket named, in the rows that the device's media store gives.
	 */
	public static void deviceImages(String... buckets) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < buckets.length; i++) {
			File file = writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + i + ".jpg"));
			Map<String, Object> row = new HashMap<String, Object>();
			row.put(MediaStore.Images.Media._ID, i + 1);
			row.put(MediaStore.Images.Media.DATA, file.getPath());
			row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			row.put(MediaStore.Images.Media.BUCKET_ID, buckets[i].hashCode());
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, buckets[i]);
			rows.add(row);
		}
		register("media", "images/media", rows);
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
