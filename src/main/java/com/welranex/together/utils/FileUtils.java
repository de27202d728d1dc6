package com.welranex.together.utils;

import android.net.Uri;

import com.welranex.together.Together;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {

	/**
	 * A compressed copy of the image at this file:// URI, http(s) address or path, in the cache
	 * folder; the file itself when it is no image. Never null.
	 */
	public static File compressFile(String uriOrPath) {
		String src = uriOrPath.startsWith("file:") ? Uri.parse(uriOrPath).getPath() : uriOrPath;
		File dst = new File(Together.getInstance().getContext().getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		File file = compressFile(src, dst.getAbsolutePath());
		return null != file ? file : new File(src);
	}

	/**
	 * Writes the image at srcPath (a path or an http(s) address), shrunk and compressed, to
	 * dstPath; null when it cannot be read.
	 */
	public static File compressFile(String srcPath, String dstPath) {
		try {
			if (srcPath.startsWith("http")) {
				File download = new File(dstPath + ".download");
				copy(new URL(srcPath).openStream(), download);
				srcPath = download.getAbsolutePath();
			}
			byte[] bytes = CommonTools.decodeAndCompressBitmap(srcPath);
			if (null == bytes) {
				return null;
			}
			File dst = new File(dstPath);
			dst.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dst);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return dst;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean delFile(String path) {
		File file = new File(path);
		return file.exists() && file.delete();
	}

	private static void copy(InputStream in, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
