/*
 * Together is a process-wide singleton that holds shared app state: screen metrics, the feature
 * managers, the image loader, the HTTP connection and the login session. `init` must run first,
 * because it sets the context, the managers and the image loader that almost every other method
 * uses. The login methods build a `Connection` on a background `AsyncTask` and store it with its
 * session. They then report to a `CreateSessionCallBack` on the main thread. The `display*`
 * methods turn relative paths into server URLs and pass them to the one shared `ImageLoader`.
 * `showError` sends messages through a `Handler` so background threads can show toasts.
 */
package com.welranex.together;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.welranex.together.entities.Feedback;
import com.welranex.together.entities.Session;
import com.welranex.together.entities.User;
import com.welranex.together.log.LogUtils;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;
import com.welranex.together.network.NetworkConfig;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.EmojiUtil;
import com.norbevan.together.CrashHandler;
import com.norbevan.together.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Together {

	/**
	 * 路径配置
	 */
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Absolute path under the external storage root. `BASE_IMAGE_CACHE` below is relative instead;
	 * `initImageLoader` resolves it through `StorageUtils.getOwnCacheDirectory`.
	 */
	public static final String BASE_PATH = SD_PATH +"/zxtx/together/cache/";
	public static final String BASE_IMAGE_CACHE = "/zxtx/together/cache/images/";
	/**
	 * Both constants below are 0, but they do not clash. One is a `Handler` message `what`; the
	 * other is an activity request code.
	 */
	private static final int SHOW_ERROR_MESSAGE = 0;
	private static final int TAKE_PICTURE = 0;
	public static final String URL_FEEDBACKS = "https://im.app.example/feedbacks";
	public static final String URL_GET_VERIFY_CODE = "https://im.app.example/_verify_code";
	private Context context;
	private SharedPreferences userProfile;
	private String appid;
	private ChatroomManager chatroomManager;
	private UserManager userManager;
	private MomentManager momentManager;
	private FavoriteManager favoriteManager;
	private ActionManager actionManager;
	private SubscribeManager subscribeManager;
	private ImageSelectionHelper imageSelectionHelper;
	private DatabaseHelper databaseHelper;
	private Session session = null;
	private Connection httpHelper;
    /**
     * These statics stay 0 until `init` fills them from the display metrics of the context passed
     * in.
     */
    public static int sWidthPix;
    public static int sHeightPix;
    public static float sScale;
    public static int sWidthDp;
    public static int sEmojiNormal;
    public static int sEmojiMonkey;
    private ImageLoader imageLoader;
	private static Together instance;
	
	/**
	 * Public and mutable; `init` does not change it, so it keeps this value unless a caller sets
	 * it.
	 */
	public int mStatusBarHeight = 30;
	
	public int mTitleHeight=75;
	//地理位置相关
	public LocationClient mLocationClient;
	public LocationClientOption mLocationOption;
	/**
	 * The location listener writes these fields. They stay empty or 0 until the first usable fix
	 * arrives.
	 */
	public String mLocation="";//地理位置详细信息
	public String mProvince="";//省份
	public String mBaiduCityName="";
	public String mCityName="";//城市
	public double mLongitude=0;//经度
	public double mLatitude=0;//纬度
	
	/**
	 * The field initializer creates this `Handler` inside the constructor. It is therefore bound
	 * to the looper of the thread that first calls `getInstance`, and messages from any thread are
	 * handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_ERROR_MESSAGE :
					// Null or empty messages are dropped, so `showError` with no text shows
					// nothing.
					if (!TextUtils.isEmpty((String) msg.obj)) {
						Toast toast = Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					break;
			}
		}
	};
	
	/**
	 * Lazy creation inside a synchronized static method, so concurrent first calls still produce
	 * one instance.
	 */
	public synchronized static Together getInstance() {
		if (null == instance) {
			instance = new Together();
		}
		return instance;
	}

	/**
	 * Sets up everything the other methods depend on. The image loader is configured near the end,
	 * so no `display*` call may happen before `init` returns. The emoji data loads on a background
	 * thread and may still be loading when `init` returns.
	 */
	public void init(Context context) {
		this.context = context;
		//获得手机的像素比例基数
        sScale = context.getResources().getDisplayMetrics().density;
        sWidthPix = context.getResources().getDisplayMetrics().widthPixels;
        sHeightPix = context.getResources().getDisplayMetrics().heightPixels;
        // Integer truncation of pixels over density. A 1080-pixel-wide screen at density 3.0 gives
        // 360; at density 2.75 it gives 392.7, which truncates to 392.
        sWidthDp = (int) (sWidthPix / sScale);
        //获得emoji大小
        
        sEmojiNormal=context.getResources().getDimensionPixelSize(R.dimen.emoji_normal);
        sEmojiMonkey =context.getResources().getDimensionPixelSize(R.dimen.emoji_monkey);
		setAppid(context.getResources().getString(R.string.app_id));
		//百度地图,位置控件
		SDKInitializer.initialize(context);
	    
		// Runs only the emoji singleton's setup off the calling thread; the result is discarded.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//在后台线程初始化表情
				EmojiUtil.getInstance(Together.this.context);
				return null;
			}
		}.execute((Void) null);
		NetworkConfig.initErrorMap();                                                                                            
		chatroomManager = new ChatroomManager(context);
		momentManager = new MomentManager(context);
		userManager = new UserManager(context);
		favoriteManager = new FavoriteManager(context);
		actionManager = new ActionManager(context);
		subscribeManager = new SubscribeManager(context);
		CrashHandler.getInstance();
		
		initImageLoader();
		         /*log模块*/
		LogUtils.i("together start", "------------------");
        LogUtils.deleteOldLogFile();
	}
	
	public Context getContext(){
		return this.context;
	}

	/**
	 * 开始定位，定位成功后上传坐标
	 */
	public void updateUserLocation(){
	
		// Each call builds a new client and a new listener and overwrites these fields; earlier
		// clients are not stopped here.
		mLocationClient = new LocationClient(context);
	mLocationOption = new LocationClientOption();
	mLocationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置高精度
	mLocationOption.setIsNeedAddress(true);
	mLocationClient.setLocOption(mLocationOption);
	mLocationClient.registerLocationListener(new BDLocationListener() {
		
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if(null==bdLocation)return;
			// Coordinates are stored before the address checks. A fix without an address still
			// updates longitude and latitude, but returns before the upload.
			mLongitude=bdLocation.getLongitude();
			mLatitude=bdLocation.getLatitude();
			mLocation = bdLocation.getAddrStr();
			mProvince = bdLocation.getProvince();
			mBaiduCityName=bdLocation.getCity();
			if(mLocation==null||mProvince==null||mBaiduCityName==null){
				return;
			}
			// The literal text "null" is treated the same as empty and becomes "".
			if(TextUtils.isEmpty(mLocation)||mLocation.equals("null")){
				mLocation="";
			}
			if(TextUtils.isEmpty(mProvince)||mProvince.equals("null")){
				mProvince="";
			}
			if(TextUtils.isEmpty(mBaiduCityName)||mBaiduCityName.equals("null")){
				mBaiduCityName="";
			}
			LogUtils.i("地理位置", "经度:"+mLongitude+", 纬度:"+mLatitude+",\n地址信息 :"+mLocation+",\n城市 :"+mProvince+mBaiduCityName);
			// Stopping after the first complete fix makes this a one-shot request rather than
			// continuous tracking.
			mLocationClient.stop();
			//上传坐标信息
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				
				@Override
				protected Boolean doInBackground(Void... params) {
					int responseCode = -1;
					boolean succeed = false;
					// The upload only happens when a login has stored both the connection and the
					// session. Otherwise `responseCode` stays -1 and the task reports false.
					if(null!=getHttpHelper()&&null!=getSession()){
						JsonObject jsonObject = new JsonObject();
							
								// Only coordinates, province and city are sent; the full address
								// in `mLocation` is kept locally.
								jsonObject.addProperty("longitude", mLongitude);
								jsonObject.addProperty("latitude", mLatitude);
								jsonObject.addProperty("province", mProvince);
								jsonObject.addProperty("city", mBaiduCityName);				
			                	try {
			                		
			                		responseCode = getHttpHelper().put("https://im.app.example/users", jsonObject.toString(), null);
			                   
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

					}
					// Only HTTP 200 counts as success. An exception leaves -1, which also gives
					// false.
					succeed = (200 == responseCode);
					return succeed;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					
					super.onPostExecute(result);
					// The result is not acted on, so a failed upload has no visible effect.
					if(result){
						//上传成功！
					}
				}
			};
			task.execute();
		}
	});
	mLocationClient.start();
	}
	/**
	 * `initDisplayOptions(true)` supplies the default options used by display calls that pass
	 * none. The methods below all pass their own options.
	 */
	private void initImageLoader() {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, BASE_IMAGE_CACHE);
		ImageLoaderConfiguration.Builder imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context);
		// Three download threads at normal priority. Weak references let cached bitmaps be
		// collected under memory pressure.
		imageLoaderConfiguration.threadPoolSize(3);
		imageLoaderConfiguration.threadPriority(Thread.NORM_PRIORITY);
		imageLoaderConfiguration.memoryCache(new WeakMemoryCache());
		// Decoded images kept in memory are limited to 480x800. Only one size of each image is
		// held in memory at a time.
		imageLoaderConfiguration.memoryCacheExtraOptions(480, 800);
		imageLoaderConfiguration.denyCacheImageMultipleSizesInMemory();
		imageLoaderConfiguration.discCache(new UnlimitedDiscCache(cacheDir));
		// The disk cache has no size limit. File names come from the hash code of the URI.
		imageLoaderConfiguration.discCacheFileNameGenerator(new HashCodeFileNameGenerator());
		// Connect and read timeouts are in milliseconds: 10 × 1000 = 10000 and 60 × 1000 = 60000.
		imageLoaderConfiguration.imageDownloader(new BaseImageDownloader(context, 10 * (int) DateUtils.SECOND_IN_MILLIS, 60 * (int) DateUtils.SECOND_IN_MILLIS));
		imageLoaderConfiguration.defaultDisplayImageOptions(initDisplayOptions(true));
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(imageLoaderConfiguration.build());
	}

	/**
	 * When `isShowDefault` is true, the `no_image` drawable is used while loading, for an empty
	 * URI and on failure. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves
	 * bitmap memory.
	 */
	private DisplayImageOptions initDisplayOptions(boolean isShowDefault) {
		DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder();
		displayImageOptions.imageScaleType(ImageScaleType.EXACTLY);
		if (isShowDefault) {
			displayImageOptions.showStubImage(R.drawable.no_image);
			displayImageOptions.showImageForEmptyUri(R.drawable.no_image);
			displayImageOptions.showImageOnFail(R.drawable.no_image);
		}
		displayImageOptions.cacheInMemory(true);
		displayImageOptions.cacheOnDisc(true);
		displayImageOptions.bitmapConfig(Bitmap.Config.RGB_565);
		return displayImageOptions.build();
	}

    /**
     * Avatars are always drawn round, through `showRoundPersonAvatar`.
     */
    public void displayAvatar(String uri, ImageView imageView) {
    	//AVATAR 头像处理
    	showRoundPersonAvatar(uri,imageView);
    }

    public void displayCommonAvatar(String uri, ImageView imageView) {
  	//默认头像
    	if (!TextUtils.isEmpty(uri)&&!uri.startsWith("http")&&!uri.startsWith("file://")) {
  		uri = "https://im.app.example" + uri;
  	}
    	if(!TextUtils.isEmpty(uri)){
    		
    
    		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
    		.showImageForEmptyUri(R.drawable.no_image)
    		.showImageOnFail(R.drawable.no_image) //加载失败
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.considerExifParams(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
    				imageLoader.displayImage(uri, imageView, options);
    	}else{//没有url的时候,显示默认头像drawable
    		imageLoader.displayImage("drawable://" + R.drawable.defaultheader, imageView, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
        		.showImageForEmptyUri(R.drawable.no_image)
        		.showImageOnFail(R.drawable.no_image) //加载失败
        		.cacheInMemory(true)
        		.cacheOnDisk(true)
        		.considerExifParams(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.build());
    	}
	}
    
    /**
     * Loads through the shared loader, then replaces the shown bitmap with a circular copy from
     * `CommonTools.createCircleImage` when loading completes. Until then, the placeholder is shown
     * square.
     */
    public void showRoundPersonAvatar(String imageurl, final ImageView imageview) {
  	  	//默认头像
    	
    	if (!TextUtils.isEmpty(imageurl)&&(!imageurl.startsWith("http"))&&(!imageurl.startsWith("file://"))) {
    		imageurl = "https://im.app.example"+imageurl;
    	}
    	if(!TextUtils.isEmpty(imageurl)){
    		
    		imageLoader.displayImage(imageurl, imageview, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
    		.showImageForEmptyUri(R.drawable.no_image)
    		.showImageOnFail(R.drawable.no_image) //加载失败
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.considerExifParams(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build(),new SimpleImageLoadingListener() {
	      	          @Override
	      	          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	      	              super.onLoadingComplete(imageUri, view, loadedImage);
	      	              Bitmap newRoundBm = CommonTools.createCircleImage(loadedImage);
	      	              imageview.setImageBitmap(newRoundBm);
	      	          }
    		});
    	}else{//没有url的时候,显示默认头像drawable
    		// A load still pending for this view (a recycled cell's) would replace the default.
    		imageLoader.cancelDisplayTask(imageview);
    		// Decodes and crops on the calling thread, so this branch finishes before the method
    		// returns.
    		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_image);
				imageview.setImageBitmap(CommonTools.createCircleImage(bmp));
    		
    	}
  }
    
    /**
     * 显示网络图片
     */
    public void displayImage(String uri, ImageView imageView) {
    	// Same prefix rule as the avatar methods. Unlike them, there is no separate empty branch:
    	// a null or empty URI reaches the loader, and the `showImageForEmptyUri` drawable covers
    	// it.
    	if (!TextUtils.isEmpty(uri)&&!uri.startsWith("http")&&!uri.startsWith("file://")) {
    		uri = "https://im.app.example" + uri;
    	}
    	DisplayImageOptions options = null;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
		.showImageForEmptyUri(R.drawable.no_image)
		.showImageOnFail(R.drawable.no_image) //加载失败
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
				imageLoader.displayImage(uri, imageView, options);
    }

    /**
     * 朋友圈显示默认图片
     */
    public void displayMovementImage(String uri, ImageView imageView) {
    	if (!TextUtils.isEmpty(uri)&&!uri.startsWith("http")&&!uri.startsWith("file://")) {
    		uri = "https://im.app.example" + uri;
    	}
    	// An empty URI shows the `no_image_moment` resource rather than the `no_image` fallback.
    	if(!TextUtils.isEmpty(uri)){
    		
    
    		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
    		.showImageForEmptyUri(R.drawable.no_image)
    		.showImageOnFail(R.drawable.no_image) //加载失败
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.considerExifParams(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
    				imageLoader.displayImage(uri, imageView, options);
    	}else{//没有url的时候,显示默认图片drawable
    		imageLoader.displayImage("drawable://" + R.drawable.no_image_moment, imageView, new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
        		.showImageForEmptyUri(R.drawable.no_image)
        		.showImageOnFail(R.drawable.no_image) //加载失败
        		.cacheInMemory(true)
        		.cacheOnDisk(true)
        		.considerExifParams(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.build());
    	}
    }
    
    /**
     * 显示二维码
     */
    public void displayQrcode(String uri, ImageView imageView) {
    	// Uses the same prefix rule and the same empty-URI handling as `displayImage`.
    	if (!TextUtils.isEmpty(uri)&&!uri.startsWith("http")&&!uri.startsWith("file://")) {
    		uri = "https://im.app.example" + uri;
    	}
    	DisplayImageOptions options = null;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
		.showImageForEmptyUri(R.drawable.no_image)
		.showImageOnFail(R.drawable.no_image) //加载失败
		.cacheInMemory(true)
		.considerExifParams(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
				imageLoader.displayImage(uri, imageView, options);
    }
    
    /**
     * 显示本地图片
     */
    public void displayImageInLocal(String uri, ImageView imageView) {
        DisplayImageOptions options = null;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_image)
		.showImageForEmptyUri(R.drawable.no_image)
		.showImageOnFail(R.drawable.no_image)
		.cacheInMemory(true) 
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
				imageLoader.displayImage(uri, imageView, options);
	}
    
    /**
     * The methods are no-ops, so callers override only the outcome they care about. The failure
     * method receives the session so its error message can be read.
     */
    public static class CreateSessionCallBack {
		public void onCreateSessionSucceed(Session session) {
		}
		public void onCreateSessionFail(Session session) {
		}
    }
    
    /**
     * `succeed` is true exactly when `verifyCode` is non-null.
     */
    public static class MobileVerifyCodeCallBack {
		public void onMobileVerifyCode(String verifyCode, boolean succeed) {
		}
    }

    public ChatroomManager getChatroomManager() {
    	return chatroomManager;
    }
    
    public MomentManager getMomentManager() {
    	return momentManager;
    }
    
    public UserManager getUserManager() {
    	return userManager;
    }
    
    public FavoriteManager getFavoriteManager() {
    	return favoriteManager;
    }
    
    public ActionManager getActionManager() {
    	return actionManager;
    }
    
    public SubscribeManager getSubscribeManager() {
    	return subscribeManager;
    }
    
    /**
     * Replaces the manager built in `init`, and `getSubscribeManager` returns the replacement from
     * then on.
     */
    public void setSubscribeMananager(SubscribeManager subscribeManager) {
    	this.subscribeManager = subscribeManager;
    }
    
    public Session getSession() {
    	return session;
    }
    
    /**
     * Non-null only after one of the `createSession` methods has stored a connection.
     */
    public Connection getHttpHelper() {
    	if (null == httpHelper) {
    	}
    	return httpHelper;
    }
    
    /**
     * The per-user file name uses the id stored in the default preferences. Id 42 gives
     * "userprofile42"; a missing id gives "userprofile-1". The result is cached, so a user switch
     * only takes effect after `resetUserProfile`.
     */
    public SharedPreferences getUserProfile() {
    	if (userProfile == null) {
    		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(context);
    		userProfile= context.getSharedPreferences("userprofile" + sps.getInt("userId", -1), Context.MODE_PRIVATE);
    	}
    	return userProfile;
    }
    
    public String getAppid() {
    	return appid;
    }
    public void setAppid(String appid){
    	this.appid = appid;
    }
    
    public void resetUserProfile() {
    	userProfile = null;
    }
    
    /**
     * Missing keys give id -1, null strings and 0 coordinates.
     */
    public User getMyself() {
    	User user = null;
    	SharedPreferences sps = getUserProfile();
    	user = new User(sps.getInt("userId", -1),  // id
						sps.getString("userAccount", null),  // account
						sps.getString("userAvatar", null),  // avatar
						sps.getString("userQrCode", null),  // qrcode
						sps.getString("userNickname", null),  // nickname
						sps.getString("userGender", null),  // gender
						sps.getString("userSignature", null),  // signature
						sps.getString("userLocation", null),
						sps.getFloat("userLongitude", 0),  // longitude
						sps.getFloat("userLatitude", 0));  // latitude
    	return user;
    }
    
    public <T> void showError(EntityManager.Result<T> result) {
		showError(result.getErrorMessage());
    }
    
    public void showError(String message) {
		// Sending through the `Handler` lets background threads, such as the verify-code task,
		// raise toasts; they are shown on the handler's thread.
		handler.obtainMessage(SHOW_ERROR_MESSAGE, message).sendToTarget();;
    }
    
    //获取手机验证码
    public void getMobileVerifyCode(final String mobile, final MobileVerifyCodeCallBack mobileVerifyCodeCallBack) {
		// POSTs the mobile number on a background thread. The callback puts the "verifyCode" field
		// into the result rows, and the UI-thread callback receives that code or null.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				EntityManager.Result<String> result = new EntityManager.Result<String>();
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("mobile", mobile);

				try {
					Connection con = new Connection();
					con.post(URL_GET_VERIFY_CODE, jsonObject.toString(), new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							try {
								// A response without a "verifyCode" field or with invalid JSON
								// throws here. That skips the code assignment below, and the
								// exception reaches the catches further down.
								JsonParser parser = new JsonParser(); // 创建JSON解析器
								JsonElement je = parser.parse(responseString); // 创建JsonElement对象
								JsonObject jo = je.getAsJsonObject();
								
								result.getRows().add(jo.get("verifyCode").getAsString());
								
							} catch (Throwable e) {
								throw e;
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(responseCode);
							
						}
					});
				} catch (UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					e.printStackTrace();
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}

				// The error toast is raised from the background thread; `showError` forwards it to
				// the handler.
				if (200 != result.getMainCode()) {
					showError(result);
				}
				// Returns the first row only on 200. The callback always adds exactly one row
				// before setting the code, so `get(0)` exists whenever this branch is taken.
				return 200 == result.getMainCode() ? (String) result.getRows().get(0) : null;
			}

			@Override
			protected void onPostExecute(String verifyCode) {
				if (null != mobileVerifyCodeCallBack) {
					mobileVerifyCodeCallBack.onMobileVerifyCode(verifyCode, null != verifyCode);
				}
			}
		}.execute();
    }
    
    public void createSessionWithQQUser(final String token, final String userNickname, final String userAvatar, final CreateSessionCallBack createSessionCallBack) {
    	new AsyncTask<Void, Void, Session>() {
			@Override
			protected Session doInBackground(Void... params) {
				// The connection and session fields are written on the background thread. A
				// session is stored even when it carries an error message, so `isLogin` also sees
				// such a session.
				httpHelper = Connection.newInstanceWithQQUser(token, userNickname, userAvatar);
				return null != httpHelper ? (session = httpHelper.getSession()) : null;
			}
			
			@Override
			protected void onPostExecute(Session session) {
				if (null != createSessionCallBack) {
					// A session whose error message is empty counts as success. Otherwise the same
					// session goes to the failure callback.
					if (TextUtils.isEmpty(session.getErrorMsg())) {
						createSessionCallBack.onCreateSessionSucceed(session);
					} else {
						createSessionCallBack.onCreateSessionFail(session);
					}
				}
			}
		}.execute();
    }
    
    public void createSession(final String userName, final String password, CreateSessionCallBack createSessionCallBack) {
    	// Same login without a verification code.
    	createSession(userName, password, null, createSessionCallBack);
    }

    public void createSession(final String userName, final String password, final String verifyCode, final CreateSessionCallBack createSessionCallBack) {
    	new AsyncTask<Void, Void, Session>() {
			@Override
			protected Session doInBackground(Void... params) {
				// Same flow as the other session factories; only the `Connection` factory differs.
				httpHelper = Connection.newInstance(userName, password, verifyCode);
				return null != httpHelper ? (session = httpHelper.getSession()) : null;
			}
			
			@Override
			protected void onPostExecute(Session session) {
				if (null != createSessionCallBack) {
					if (TextUtils.isEmpty(session.getErrorMsg())) {
						createSessionCallBack.onCreateSessionSucceed(session);
					} else {
						createSessionCallBack.onCreateSessionFail(session);
					}
				}
			}
		}.execute();
    }
    
    
    
    public void createSessionForRegister(final String userName, final String nickName, final String password, final String verifyCode, final CreateSessionCallBack createSessionCallBack) {
    	new AsyncTask<Void, Void, Session>() {
			@Override
			protected Session doInBackground(Void... params) {
				// Registration variant; the nickname is passed to the connection factory along
				// with the credentials and code.
				httpHelper = Connection.newInstanceWithNickName(userName,nickName, password, verifyCode);
				return null != httpHelper ? (session = httpHelper.getSession()) : null;
			}
			
			@Override
			protected void onPostExecute(Session session) {
				if (null != createSessionCallBack) {
					if (TextUtils.isEmpty(session.getErrorMsg())) {
						createSessionCallBack.onCreateSessionSucceed(session);
					} else {
						createSessionCallBack.onCreateSessionFail(session);
					}
				}
			}
		}.execute();
    }
    
    public void createSessionWithNewPassword(final String userName, final String password, final String verifyCode, final CreateSessionCallBack createSessionCallBack) {
    	new AsyncTask<Void, Void, Session>() {
			@Override
			protected Session doInBackground(Void... params) {
				// Variant for setting a new password with a verification code.
				httpHelper = Connection.newInstanceWithNewPassword(userName, password, verifyCode);
				return null != httpHelper ? (session = httpHelper.getSession()) : null;
			}
			
			@Override
			protected void onPostExecute(Session session) {
				if (null != createSessionCallBack) {
					String errorMsg = session.getErrorMsg();
					if (TextUtils.isEmpty(errorMsg)) {
						createSessionCallBack.onCreateSessionSucceed(session);
					} else {
						createSessionCallBack.onCreateSessionFail(session);
					}
					
				}
			}
		}.execute();
    }
    
    /**
     * Needs an existing connection. It destroys the current session, then stores the one returned
     * by the connection's reset.
     */
    public void resetSession() {
    	httpHelper.destroySession();
    	session = httpHelper.resetSession();
    }
    
    /**
     * Keeps the connection object but clears the session, so `isLogin` returns false afterwards.
     */
    public void destroySession() {
    	httpHelper.destroySession();
    	session = null;
    }
	
	/**
	 * Double-checked lazy creation. The database is keyed by the session's uid, or by "" when no
	 * session exists. A helper built before login keeps that key until `resetDatabaseHelper`
	 * closes it and the next call rebuilds it.
	 */
	public DatabaseHelper getDatabaseHelper() {
		if (null == databaseHelper) {
			synchronized (DatabaseHelper.class) {
				if (null == databaseHelper) {
					databaseHelper = new DatabaseHelper(context, null == session ? "" : ("" + session.getUid()));
				}
			}
		}
		return databaseHelper;
	}
	
	public void resetDatabaseHelper() {
		if (null != databaseHelper) {
			databaseHelper.close();
			databaseHelper = null;
		}
	}
	
	/**
	 * Lazily built with the context from `init`, using the same double-checked pattern.
	 */
	public ImageSelectionHelper getImageSelectionHelper() {
		if (null == imageSelectionHelper) {
			synchronized (ImageSelectionHelper.class) {
				if (null == imageSelectionHelper) {
					imageSelectionHelper = new ImageSelectionHelper(context);
				}
			}
		}
		return imageSelectionHelper;
	}
	
	/**
	 * Only tests for a stored session, without checking the session's error message.
	 */
	public boolean isLogin() {
		return null != session;
	}
	
	/**
	 * Clears both the memory and the disk cache of the shared image loader.
	 */
	public void clearCache() {
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}
	/**
	 * Runs the POST on the caller's thread and reads the result right after `post` returns, so it
	 * relies on the callback having run by then. It returns the server's parsed `Feedback` on 200,
	 * and null on any other code or any exception. It needs a logged-in connection.
	 */
	public Feedback sendFeedback(Feedback feedback) {
		final List<Feedback> entities = new ArrayList<Feedback>(1);
		final Gson gson = new GsonBuilder().create();
		try {
			httpHelper.post(URL_FEEDBACKS, gson.toJson(feedback), new HttpCallback() {
				@Override
				public void afterResponse(String responseString, int responseCode) throws Exception {
					if (200 == responseCode) {
						entities.add(gson.fromJson(responseString, Feedback.class));
					}
				}
			});
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0 < entities.size() ? entities.get(0) : null;
	}
	/**
	 * Holds the file path of the latest camera capture, set by `photo`.
	 */
	private String path = "";
	public void photo(Activity context){
		Intent openCameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	     // Each capture gets a new file, named with the current time in milliseconds, under
	     // "myimage" in external storage; `mkdirs` creates the folder first.
	     File file = new File(Environment.getExternalStorageDirectory() + "/myimage/", String.valueOf(System.currentTimeMillis())
	             + ".jpg");
	     file.getParentFile().mkdirs();
	     path=file.getPath();
	     Uri imageUri=Uri.fromFile(file);
	     openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
	     // The camera writes the image to the given URI. The result reaches the given `Activity`'s
	     // `onActivityResult` with request code `TAKE_PICTURE`.
	     context.startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}
	
	/**
	 * 显示自定义的toast
	 */
	public void showMessage(String content) {
		// Unlike `showError`, this calls `Toast` directly on the caller's thread, and it shows
		// empty text too.
		Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
