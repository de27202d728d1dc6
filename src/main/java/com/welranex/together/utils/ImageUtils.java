/*
 * Helpers for the app's pictures: opening an image pager, saving bitmaps to the media store,
 * scaling and compressing images, and downloading a bitmap over HTTP. The compress path decodes a
 * file, scales it to fit within the TARGET_WIDTH by TARGET_HEIGHT box using getCenterCropScale,
 * then writes it under ORIGINAL_IMAGE_PATH. The path constants are built once from the external
 * storage directory when the class loads.
 */
package com.welranex.together.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welranex.together.ui.ImagePagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ImageUtils {
    /**
     * 存放拍照临时文件的地址
     */
    public static final String TAKE_PICTURE_TEMP_FILE = Environment
    		.getExternalStorageDirectory() + "/temp.jpg";

    /**
     * 图片根目录
     */
    public static final String BASE_IMAGE_PATH = Environment
    		.getExternalStorageDirectory() + "/zxtx/images";

    /**
     * 原图片目录
     */
    public static final String ORIGINAL_IMAGE_PATH = BASE_IMAGE_PATH + "/original";

    /**
     * 缩略图目录
     */
    public static final String THUMBS_IMAGE_PATH = BASE_IMAGE_PATH + "/thumbs";

    /**
     * 目标宽度
     */
    public static final int TARGET_WIDTH = 720;

    /**
     * 目标高度
     */
    public static final int TARGET_HEIGHT = 1280;

    /**
     * 用大图方式显示图片
     */
    public static void showImages(Activity activity, ArrayList<String> urls) {
    	Intent intent = new Intent(activity, ImagePagerActivity.class);
    	intent.putExtra("imageUrls", urls);
    	activity.startActivity(intent);
    }

    /**
     * 用大图方式显示图片，从指定位置开始
     */
    public static void showImages(Activity activity, ArrayList<String> urls, int index) {
    	// The index goes under the "imageIndex" extra, next to the URL list under "imageUrls".
    	Intent intent = new Intent(activity, ImagePagerActivity.class);
    	intent.putExtra("imageUrls", urls);
    	intent.putExtra("imageIndex", index);
    	activity.startActivity(intent);
    }

    /**
     * 保存Bitmap图片到本地
     */
    public static String saveImageInLocalStore(Context context, Bitmap bitmap) {
        ContentResolver cr = context.getContentResolver();
        // The picture is titled with the current milliseconds and given an empty description; the
        // result is a content URI string, not a file path.
        String url = MediaStore.Images.Media.insertImage(cr, bitmap, System
                .currentTimeMillis() + "", "");
        // the store refuses the picture, e.g. without the storage permission
        if (url == null) {
            return null;
        }

        Uri uri = Uri.parse(url);
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // Asks the media store for the DATA column of the new row to turn the content URI into a
        // file-system path.
        Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return "file://" + picturePath;
    }

    /**
     * 图片等比例缩放到指定宽度
     *
     * @return 大小合适的图片
     */
    public static Bitmap resizeImageByWidth(Bitmap defaultBitmap, int width) {
    	int srcWidth = defaultBitmap.getWidth();
    	int srcHeight = defaultBitmap.getHeight();
    	// Height is scaled in proportion to width: a 1000x500 source at width 500 gives 250.
    	float targetHeight = ((float) width * srcHeight)/srcWidth;
    	float scaleWidth = ((float) width)/srcWidth;
    	float scaleHeight = targetHeight/srcHeight;

    	Matrix matrix = new Matrix();
    	// Both factors equal width/srcWidth, so the scale is uniform (0.5 in the example above)
    	// and the order of the arguments has no effect.
    	matrix.postScale(scaleHeight, scaleWidth);

    	Bitmap rBitmap = Bitmap.createBitmap(defaultBitmap, 0, 0, srcWidth, srcHeight,
	matrix, true);

    	return rBitmap;
    }

	/**
	 * JPG压缩
	 */
	public static String compressImage(Context context, String srcPath, Bitmap.CompressFormat format) {
		// decodeFile yields null for a missing or undecodable file, and the overload below then
		// returns null.
		final Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		String returnVal = compressImage(context, bitmap, format);
		if (bitmap != null) {
			// The decoded source is freed here because this method created it; the scaled copy has
			// already been written.
			bitmap.recycle();
		}
		return returnVal;
	}

	/**
	 * 将图片缩放到目标尺寸以内并压缩保存，返回保存路径
	 */
	public static String compressImage(Context context, Bitmap bitmap, Bitmap.CompressFormat format) {
		if (bitmap == null) {
			return null;
		}
		String targetPath;
		try {
            final Matrix matrix = new Matrix();
            // Shrinks to fit inside 720x1280 and never enlarges. A 1440x1920 source gets 0.5 and
            // becomes 720x960.
            final float scale = getCenterCropScale(TARGET_WIDTH, TARGET_HEIGHT, bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            final Bitmap destImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // The file name is the current milliseconds plus the format name in lower case, for
            // example "jpeg" for JPEG.
            targetPath = ImageUtils.ORIGINAL_IMAGE_PATH + "/" + System.currentTimeMillis() + "." + format.toString().toLowerCase(Locale.getDefault());
            File targetFile = new File(targetPath);
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
            final FileOutputStream out = new FileOutputStream(targetPath, false);
            int quality = 89;
            destImg.compress(format, quality, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while scaling or writing makes the method return null instead of a path.
            targetPath = null;
        }
        return targetPath;
    }


    /**
     * 基于中心剪切比例，取宽高缩放比例中较小者，原图不超过目标尺寸时为1
     */
    public static float getCenterCropScale(int tw, int th, int sw, int sh) {
        float scale;
        // A source that already fits the target box keeps scale 1, so small images are never
        // enlarged.
        if (sw <= tw && sh <= th) {
            scale = 1;
        } else {
            final float scaleW = (float) tw / sw;
            final float scaleH = (float) th / sh;

            // The smaller factor wins so that both sides fit. For 2000x1000 into 720x1280, scaleW
            // is 0.36 and scaleH is 1.28, so 0.36 gives 720x360.
            if (scaleW < scaleH) {
                scale = scaleW;
            } else {
                scale = scaleH;
            }
        }
        return scale;
    }

    /**
     * 通过URL拿到Bitmap
     */
    public static Bitmap getBitmapWithUrl(String imgUrl) {
    	Bitmap bitmap = null;
    	if (!TextUtils.isEmpty(imgUrl)) {
    		// Plain http URLs are rewritten to https before the request is made.
    		if (imgUrl.startsWith("http://")) {
    			imgUrl = imgUrl.replace("http://", "https://");
    		}
    		try {
    			URL url = new URL(imgUrl);
    			HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
                // The connect timeout is 5000 ms; no read timeout is set.
                conn.setConnectTimeout(5000);  
                conn.setRequestMethod("GET");  
                conn.connect();  
				InputStream inputStream = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, so null covers empty input,
				// network errors and undecodable content.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return bitmap;
    }
}
