/*
 * Stand-in for the WeChat SDK (a sharing service, not served by any registry): a picture as compressed bytes, for a share's thumbnail.
 */
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}
}
