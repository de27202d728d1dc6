package com.norbevan.together.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norbevan.together.R;
import com.welranex.together.utils.ImageUtils;
import com.welranex.together.utils.Utils;

import java.io.File;

/**
 * Scans a QR code: the camera app takes a picture, and the code in it is read. An http or https
 * address opens in the browser; any other text is shown here.
 */
public class CaptureActivity extends ActionBarActivity {

	private static final int REQUEST_TAKEPHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle("扫一扫");
		if (null == savedInstanceState) {
			File photo = new File(ImageUtils.TAKE_PICTURE_TEMP_FILE);
			photo.delete();
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)),
					REQUEST_TAKEPHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_TAKEPHOTO != requestCode) {
			return;
		}
		if (!new File(ImageUtils.TAKE_PICTURE_TEMP_FILE).exists()) {
			finish();
			return;
		}
		String text = decode(BitmapFactory.decodeFile(ImageUtils.TAKE_PICTURE_TEMP_FILE));
		if (null == text) {
			((TextView) findViewById(R.id.capture_result)).setText("未发现二维码");
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			Utils.startBrowser(this, text, null, null);
			finish();
		} else {
			((TextView) findViewById(R.id.capture_result)).setText(text);
		}
	}

	/**
	 * The text of the QR code in the picture, or null when it holds none.
	 */
	static String decode(Bitmap bitmap) {
		if (null == bitmap) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
