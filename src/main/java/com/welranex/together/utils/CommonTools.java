/*
 * Static helpers for screens and images: a loading dialog, a circular avatar crop, loading a
 * bitmap from a URL or file, and shrinking an image file into JPEG bytes. decodeAndCompressBitmap
 * first reads only the image's size to pick a power-of-two sample size. It then decodes the image
 * and hands the bitmap to bmpToByteArray, which compresses and recycles it.
 */
package com.welranex.together.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class CommonTools {

	private static final int TARGET_WIDTH = 720;
	private static final int TARGET_HEIGHT = 1280;

	/**
	 * A modal spinner with the message under it; the caller shows and dismisses it.
	 */
	public static Dialog createLoadingDialog(Context context, String message, boolean cancelable) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// 20 dp of padding, which is 40 px on each side at density 2.
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		// Touches outside never cancel the dialog; with cancelable true, only the back key does.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * The largest centred circle of the bitmap, for avatars.
	 */
	public static Bitmap createCircleImage(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A 300 x 200 source gives size 200 and a square cut from x = 50, y = 0.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Pixels outside the circle stay transparent in the new ARGB_8888 bitmap.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return target;
	}

	/**
	 * Reads a file:// or http(s) image; null when it cannot be read.
	 */
	public static Bitmap GetLocalOrNetBitmap(String url) {
		try {
			// The prefix test accepts both http and https, and the stream is closed even when
			// decoding throws.
			if (url.startsWith("http")) {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			// file: URLs are reduced to their path, and any other string is read as a plain file
			// path. A null url throws at the prefix test, is caught, and gives null.
			return BitmapFactory.decodeFile(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The image at path, shrunk to fit 720x1280 and compressed as JPEG; null when it is no image.
	 */
	public static byte[] decodeAndCompressBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// For 3000 x 4000 the sample size goes 1, 2, 4, 8. At 8 the scaled size of 375 x 500 fits,
		// so the loop stops.
		while (options.outWidth / options.inSampleSize > TARGET_WIDTH || options.outHeight / options.inSampleSize > TARGET_HEIGHT) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return null == bitmap ? null : bmpToByteArray(bitmap, true);
	}

	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compresses as JPEG at quality 89. With needRecycle the bitmap is freed, so callers still
		// drawing it must pass false.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 89, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
