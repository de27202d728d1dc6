/*
 * Shows the user's joined or published activity pages in a WebView, switched from the options
 * menu, and sets the stored session cookie for each URL before loading it. The WebViewClient hands
 * mail, map and phone links to other apps, turns chatroom links into enterChatroom calls and loads
 * every other link in place. Load errors hide the page and show a refresh button. errorCode
 * carries the last error from onReceivedError to onPageFinished and is reset in onPageStarted.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.ChatroomManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class MyMovementActivity extends ActionBarActivity {
	public static final String OBJECT_IN_WEBVIEW = "webobject";
	/**
	 * Appended after the uid parameter, so it starts with "&".
	 */
	public static final String TAG_SRC_APP = "&fromsrc=app";
	public static final String ARG_URL = "url";
	
	private boolean firstPage = true;
	private WebView webView;
	private TextView progressTitle;
	private ImageView refreshBtn;
	/**
	 * 0 means no error has been reported since the current page started loading.
	 */
	private int errorCode = 0;
	
	private String takePartInUrl;
	private String initiatedUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		
		int myId = Together.getInstance().getUserProfile().getInt("userId", -1);
		// For example, userId 42 gives "?uid=42&fromsrc=app". With no stored userId it gives
		// "?uid=-1&fromsrc=app".
		String userTag = "?uid=" + myId + TAG_SRC_APP;
		takePartInUrl = "http://mobile.service.example/m/appactivity/join" + userTag;
		initiatedUrl = "http://mobile.service.example/m/appactivity/publish" + userTag;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setTitle("我参加的活动");
		
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_movements, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			return true;
		// Each item reloads the WebView with the cookie set and renames the action bar. The method
		// then breaks out, so super's return value is returned.
		case R.id.take_part_in:
			loadUrl(takePartInUrl);
			getSupportActionBar().setTitle("我参加的活动");
			break;
		case R.id.initiated:
			loadUrl(initiatedUrl);
			getSupportActionBar().setTitle("我发起的活动");
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	protected void initView() {
		progressTitle = (TextView)findViewById(R.id.progress_title);
		refreshBtn = (ImageView)findViewById(R.id.ic_btn_refresh);
		// Reloads the current page, which runs onPageStarted again and hides this button.
		refreshBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				webView.reload();
			}});
		
		//1.initial webview;
		webView = (WebView)findViewById(R.id.webview_id);
		WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
			}

		});
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mail, map and phone links go to other apps; chatroom links open the chatroom
				if(url.startsWith("mailto:") 
						|| url.startsWith("geo:") 
						|| url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else if (url.contains("enterchatroom?chatroomid=")){
					
					// For example, "...enterchatroom?chatroomid=37" splits at the last "=" to give
					// "37", so enterChatroom(37) runs. Non-numeric or non-positive ids are
					// ignored, and parse errors are swallowed.
					int index = url.lastIndexOf("=");
					if(index > 0){
						String cidstr = url.substring(index+1);
						if(!TextUtils.isEmpty(cidstr)){
							try{
							int cid = Integer.parseInt(cidstr);
							if(cid > 0){
								enterChatroom(cid);
							}
							}catch(Exception e){}
						}
					}
					
				} else {
					view.loadUrl(url);
				}
				// Returning true means the WebView never handles a link itself; every branch above
				// decides what happens.
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				super.onPageStarted(view, url, icon);
				// Clears the previous page's error so that onPageFinished judges only this load.
				errorCode = 0;
				refreshBtn.setVisibility(View.GONE);
				progressTitle.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After a host lookup failure the page stays hidden. After any other error the
				// page is shown again, while the refresh button and message set in onReceivedError
				// stay visible.
				if(MyMovementActivity.this.errorCode == WebViewClient.ERROR_HOST_LOOKUP){
					webView.setVisibility(View.GONE);
				} else {
					webView.setVisibility(View.VISIBLE);
					progressTitle.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Saved for onPageFinished, which runs after this for the same load.
				MyMovementActivity.this.errorCode = errorCode;
				webView.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
				progressTitle.setVisibility(View.VISIBLE);
				progressTitle.setText("请连接网络后点击刷新");
			}
			
		});
		loadUrl(takePartInUrl);
	}
	
	@SuppressWarnings("deprecation")
	private void loadUrl(String url){
		// CookieSyncManager.getInstance below needs createInstance to have run first.
		CookieSyncManager.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		Together together = Together.getInstance();
		String sessionCookie = together.getSession().getCookie();
		// With no session cookie, the URL loads without one.
		if (sessionCookie != null) {
			cookieManager.setCookie(url, sessionCookie);
			CookieSyncManager.getInstance().sync();
		}
		
		webView.loadUrl(url);
		webView.requestFocus();
	}
	
	@JavascriptInterface
	@SuppressWarnings("unused")
	public void enterChatroom(int chatroomID) {
		final SharedPreferences userProfile = Together.getInstance().getUserProfile();
		final Together together = Together.getInstance();
		final ChatroomManager chatroomManager = together.getChatroomManager();
		final Chatroom chatroom = chatroomManager.findChatroomInLocal(chatroomID);
		if (chatroom != null) {
			Utils.startChatroom(this, chatroomID);
		} else {
			chatroomManager.joinInChatroom(MyMovementActivity.this, chatroomID, userProfile.getInt("userId", -1),
				new ChatroomManager.JoinInChatroomCallback(){
					@Override
					public void onJoinInChatroom(int chatroomId) {
						Utils.startChatroom(MyMovementActivity.this, chatroomId);
					}
				});
		}
	}

	@JavascriptInterface
	public void returnHome() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	    if (webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	webView.goBack();
	    } else if (!webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !firstPage ){
	    	firstPage = true;
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
}
