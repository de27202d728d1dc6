/*
 * Shows a share sheet built from intent extras: an editable title and description, a thumbnail
 * and, for picture shares, a grid of picture URLs. The sheet sends the content to WeChat chat or
 * timeline or to QQ and QZone. onCreate registers the WeChat API and then calls initView, which
 * reads the extras, starts a background thumbnail download and wires one click handler per target.
 * The download fills shareTopicImage and shareImageExist later on the main thread, so a click that
 * comes before it finishes takes the fallback icon or logo path. WeChat picture shares go through
 * shareFirstBitmap, which downloads the first picture and then sends the request itself, while
 * every QQ and QZone share goes through doShareToQQ.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.welranex.together.Together;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.CommonTools;
import com.norbevan.together.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ShareActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Thumbnails are forced to 150x150 pixels whatever their aspect ratio, so an 800x600 image is
	 * squashed to a square.
	 */
	private static final int THUMB_SIZE = 150;
	public static final String ZXTX_LOGO_URL = "http://www.vendor.example/static/web/images/logo.png";
	/**
	 * Side length in pixels of each grid cell. It is computed at the end of initView and read by
	 * the grid adapter when cells are bound.
	 */
	private int pictureWidth;
	private int screenWidth;
	/**
	 * Parses the pictures extra, a JSON array of URL strings, in the grid setup, the QQ and QZone
	 * handlers and shareFirstBitmap.
	 */
	final Gson gson = new Gson();

	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Only TYPE_PICTURES and TYPE_LINK are handled by the share buttons. For other types the
	 * WeChat handlers do nothing, and the QQ handlers still call doShareToQQ with an empty Bundle.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PICTURE = 1;
	public static final int TYPE_PICTURES = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_LOCATION = 4;
	public static final int TYPE_MUSIC = 5;

	public static final String ARG_SHARE_TITLE = "shareTitle";
	public static final String ARG_SHARE_IMAGE = "shareImage";
	public static final String ARG_SHARE_PICTURES = "sharePictures";
	public static final String ARG_SHARE_DESCRIPTION = "shareDescription";
	public static final String ARG_SHARE_URL = "shareUrl";

	public static final String ARG_SHARE_TYPE = "shareType";

	private IWXAPI api;
	/**
	 * Null until the download task's onPostExecute runs. After that it holds either the scaled
	 * download or the app icon, and WeChat link shares reuse it as the thumbnail.
	 */
	private Bitmap shareTopicImage = null;
	/**
	 * True only when the download decoded a bitmap. QQ link shares then send shareImage as the
	 * image URL, and otherwise the logo URL.
	 */
	private boolean shareImageExist = false;
	IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
		}

		@Override
		public void onError(UiError e) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The API object must exist before initView runs, because the WeChat click handlers call
		// api.sendReq.
		api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
		api.registerApp(WECHAT_APP_ID);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_share);
		initView();

		// Dispatches to onReq or onResp when the launching intent carries a WeChat callback. Both
		// are no-ops here.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent for later getIntent calls. initView is not rerun, so the
		// views keep the extras from the first launch.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		default:
			break;
		}
	}

	private void initView() {
		String shareTitle = getIntent().getStringExtra(ARG_SHARE_TITLE);
		String imageUri = getIntent().getStringExtra(ARG_SHARE_IMAGE);
		final String sharePictures = getIntent().getStringExtra(ARG_SHARE_PICTURES);
		String shareDescription = getIntent().getStringExtra(ARG_SHARE_DESCRIPTION);
		final String shareUrl = getIntent().getStringExtra(ARG_SHARE_URL);

		// A missing type extra falls back to a link share.
		final int sharetType = getIntent().getIntExtra(ARG_SHARE_TYPE, TYPE_LINK);

		final EditText shareTitleEd = (EditText) findViewById(R.id.share_title);
		final EditText shareDescriptionEd = (EditText) findViewById(R.id.share_description);
		ImageView shareImageBox = (ImageView) findViewById(R.id.share_picture);
		
		// relative image paths live on the image server
        if (!TextUtils.isEmpty(imageUri) && !imageUri.startsWith("http") && !imageUri.startsWith("file://")) {
            imageUri = "https://img.vendor.example" + imageUri;
        }
        // Copied into a final local so the anonymous task and handlers can capture the adjusted
        // value.
        final String shareImage = imageUri;

		
		// Runs even when no image was given. Any failure to parse the URL, open it or decode the
		// stream yields a null result and takes the fallback branch.
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp = null;
				try {
					bmp = BitmapFactory.decodeStream(new URL(shareImage).openStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null) {
					// Only the scaled copy is kept, and the full-size download is recycled right
					// away.
					shareTopicImage = Bitmap.createScaledBitmap(result, THUMB_SIZE, THUMB_SIZE, true);
					result.recycle();
					shareImageExist = true;
					// The preview is loaded again through the shared image loader from the URL,
					// separately from the bitmap just decoded.
					Together.getInstance().displayImage(shareImage, shareImageBox);
				} else {
					// Gives WeChat shares a thumbnail even without a download. Setting the flag to
					// false makes QQ shares use the logo URL.
					shareTopicImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					shareImageExist = false;
					Together.getInstance().displayImageInLocal("drawable://2130837817", shareImageBox );
				}
			}
		}.execute();

		if (sharetType == TYPE_PICTURES) {
			// Gson returns null for a null string, so a missing pictures extra leaves the grid
			// hidden and the text line shown.
			final ArrayList<String> pa = gson.fromJson(sharePictures, new TypeToken<ArrayList<String>>() {
			}.getType());
			if (pa != null) {
				NoScrollGridView sharePicturesLine = (NoScrollGridView) findViewById(R.id.line_share_pictures);
				// Picture shares replace the text line with the grid.
				findViewById(R.id.line_share_text).setVisibility(View.GONE);
				sharePicturesLine.setVisibility(View.VISIBLE);
				sharePicturesLine.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return pa.size();
					}

					@Override
					public Object getItem(int position) {
						return pa.get(position);
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						ImageViewHolder vh;
						if (convertView == null) {
							vh = new ImageViewHolder();
							convertView = View.inflate(ShareActivity.this, R.layout.griditem_moment, null);
							vh.imageView = (ImageView) convertView.findViewById(R.id.moment_image);
							convertView.setTag(vh);
						} else {
							vh = (ImageViewHolder) convertView.getTag();
						}
						
						// Recycled cells are rebound to a new position, so the image is requested
						// again on every bind.
						Together.getInstance().displayImage(pa.get(position), vh.imageView);

						// Makes each cell a square of pictureWidth pixels.
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(pictureWidth, pictureWidth);
						convertView.setLayoutParams(param);
						return convertView;
					}

					class ImageViewHolder {
						private ImageView imageView;

					}
				});

				// Tapping a cell opens the pager with the whole URL list, starting at the tapped
				// index.
				sharePicturesLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(ShareActivity.this, ImagePagerActivity.class);
						intent.putExtra("imageUrls", pa);
						intent.putExtra("imageIndex", position);
						intent.putExtra("momentNotion", shareTitle);
						startActivity(intent);
					}
				});
			}
		}

		// The handlers read these fields at click time, so whatever the user types is what gets
		// sent.
		shareTitleEd.setText(shareTitle);
		shareDescriptionEd.setText(shareDescription);

		findViewById(R.id.ic_wechat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (sharetType) {
				case TYPE_PICTURES: {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = shareTitleEd.getText().toString();
					msg.description = shareDescriptionEd.getText().toString();

					// No request is sent here. shareFirstBitmap sends it after it has set the
					// thumbnail.
					shareFirstBitmap(sharePictures, msg, SendMessageToWX.Req.WXSceneSession);
				}
					break;
				case TYPE_LINK: {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = shareTitleEd.getText().toString();
					msg.description = shareDescriptionEd.getText().toString();

					if (shareTopicImage != null) {
						msg.thumbData = CommonTools.bmpToByteArray(shareTopicImage, false);
					} else {
						Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
						msg.thumbData = CommonTools.bmpToByteArray(thumb, true);
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Produces "webpage" followed by the current millisecond count, for example
					// "webpage1234" at 1234 ms.
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					// WXSceneSession targets a chat, while the timeline handler below uses
					// WXSceneTimeline.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);

				}
					break;

				default:
					break;
				}
			}
		});

		// Builds the same messages as the chat handler and differs only in the WeChat scene.
		findViewById(R.id.ic_wechatmoment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (sharetType) {
				case TYPE_PICTURES: {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = shareTitleEd.getText().toString();
					msg.description = shareDescriptionEd.getText().toString();

					shareFirstBitmap(sharePictures, msg, SendMessageToWX.Req.WXSceneTimeline);
				}
					break;
				case TYPE_LINK: {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = shareTitleEd.getText().toString();
					msg.description = shareDescriptionEd.getText().toString();

					if (shareTopicImage != null) {
						msg.thumbData = CommonTools.bmpToByteArray(shareTopicImage, false);
					} else {
						Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
						msg.thumbData = CommonTools.bmpToByteArray(thumb, true);
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req);

				}
					break;

				default:
					break;
				}
			}
		});

		findViewById(R.id.ic_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				switch (sharetType) {
				case TYPE_PICTURES: {
					params.putString("title", shareTitleEd.getText().toString());
					params.putString("targetUrl", shareUrl);
					params.putString("summary", shareDescriptionEd.getText().toString());
					// Uses the first picture URL. A missing extra, or JSON that parses to null,
					// falls back to the logo URL.
					if (!TextUtils.isEmpty(sharePictures)) {
						final ArrayList<String> imageUrls = gson.fromJson(sharePictures,
								new TypeToken<ArrayList<String>>() {
								}.getType());
						if (imageUrls != null) {
							params.putString("imageUrl", imageUrls.get(0));
						} else {
							params.putString("imageUrl", ZXTX_LOGO_URL);
						}
					} else {
						params.putString("imageUrl", ZXTX_LOGO_URL);
					}
					params.putString("appName", "示例应用");
					params.putInt("req_type", 1);
					params.putInt("cflag", 0);
				}
					break;
				case TYPE_LINK: {
					params.putString("title", shareTitleEd.getText().toString());
					params.putString("targetUrl", shareUrl);
					params.putString("summary", shareDescriptionEd.getText().toString());
					// A click before the download succeeds sends the logo URL, not shareImage.
					params.putString("imageUrl", shareImageExist ? shareImage : ZXTX_LOGO_URL);
					params.putString("appName", "示例应用");
					params.putInt("req_type", 1);
					params.putInt("cflag", 0);
				}
					break;
				default:
					break;
				}
				// Runs for every share type, including types whose case added no keys.
				doShareToQQ(params);
			}
		});

		// Sets the same keys as the QQ handler except appName and cflag, and also sends through
		// doShareToQQ.
		findViewById(R.id.ic_qzone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				switch (sharetType) {
				case TYPE_PICTURES: {
					params.putInt("req_type", 1);
					params.putString("title", shareTitleEd.getText().toString());
					params.putString("summary", shareDescriptionEd.getText().toString());
					params.putString("targetUrl", shareUrl);
					if (!TextUtils.isEmpty(sharePictures)) {
						final ArrayList<String> imageUrls = gson.fromJson(sharePictures,
								new TypeToken<ArrayList<String>>() {
								}.getType());
						if (imageUrls != null) {
							params.putString("imageUrl", imageUrls.get(0));
						} else {
							params.putString("imageUrl", ZXTX_LOGO_URL);
						}
					} else {
						params.putString("imageUrl", ZXTX_LOGO_URL);
					}
				}
					break;
				case TYPE_LINK: {
					params.putInt("req_type", 1);
					params.putString("title", shareTitleEd.getText().toString());
					params.putString("summary", shareDescriptionEd.getText().toString());
					params.putString("targetUrl", shareUrl);
					params.putString("imageUrl", shareImageExist ? shareImage : ZXTX_LOGO_URL);
				}
					break;
				default:
					break;
				}
				doShareToQQ(params);
			}
		});
		
		findViewById(R.id.btn_quit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
	    screenWidth = display.getWidth();
	    // For example, a 1080 px screen at density 3 gives Dp2Px 270 and 15, so (1080 - 270 - 30)
	    // / 3 = 260 px. It is set before the first layout, which is when getView first reads it.
	    pictureWidth = (screenWidth - Dp2Px(this, 90) - Dp2Px(this, 5) * 2) / 3;
	}

	/**
	 * Hands local files directly to WeChat's timeline screen through an explicit component with
	 * ACTION_SEND_MULTIPLE and file Uris. startActivity throws ActivityNotFoundException if that
	 * component is absent.
	 */
	private void shareMultiplePictureToTimeLine(ArrayList<File> files, String title) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (File f : files) {
			imageUris.add(Uri.fromFile(f));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		intent.putExtra("Kdescription", title);
		startActivity(intent);
	}

	/**
	 * Works the same way as the timeline method but targets WeChat's image-share screen.
	 */
	private void shareToFriend(ArrayList<File> files, String title) {
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(componentName);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (File f : files) {
			imageUris.add(Uri.fromFile(f));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		intent.putExtra("Kdescription", title);
		startActivity(intent);
	}
	
    /**
     * Shows a short toast centred on the screen.
     */
    public void display(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

	/**
	 * shareType carries a WeChat scene value, not one of the TYPE_ constants.
	 */
	private void shareFirstBitmap(final String sharePictures, final WXMediaMessage msg, final int shareType) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// Parsing and the download both run off the main thread, and only the first URL is
				// fetched.
				final ArrayList<String> pa = gson.fromJson(sharePictures, new TypeToken<ArrayList<String>>() {
				}.getType());
				Bitmap bmp = null;
				if (pa != null) {
					try {
						bmp = BitmapFactory.decodeStream(new URL(pa.get(0)).openStream());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null) {
					Bitmap thumbBmp = Bitmap.createScaledBitmap(result, THUMB_SIZE, THUMB_SIZE, true);
					result.recycle();
					msg.thumbData = CommonTools.bmpToByteArray(thumbBmp, true);
				} else {
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					msg.thumbData = CommonTools.bmpToByteArray(thumb, true);
				}

				// Sending happens in onPostExecute, after thumbData has been set on either branch.
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = shareType;
				api.sendReq(req);
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		default:
			break;
		}
	}

	private String buildTransaction(final String type) {
		// A null type yields just the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private void doShareToQQ(Bundle params) {
		// Relies on the static GuideActivity.mTencent, which must be set before any QQ or QZone
		// button is tapped.
		GuideActivity.mTencent.shareToQQ(this, params, qqShareListener);
	}
	
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer, for example
     * 90 dp at density 2.0 gives 180.5, which becomes 180.
     */
    public static int Dp2Px(Context context, float dp) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dp * scale + 0.5f);  
    }
}
