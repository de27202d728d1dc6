/*
 * Hosts a bridged web view that loads a per-user page, sending the session uid as a query
 * parameter and the uid and app id as request headers. The page calls into native code through
 * three registered handler names. Two of them parse a JSON payload's "id" and open a native
 * user-profile or subscription screen. The third asks the hosting activity to show search, so the
 * activity must implement HomePageFragmentListener, which onAttach checks. The options menu's
 * filter action reloads the page, and a network listener swaps the web view for a warning panel
 * with a retry button.
 */
package com.norbevan.together.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.utils.Utils;
import com.norbevan.together.JsBridge.BridgeHandler;
import com.norbevan.together.JsBridge.BridgeWebView;
import com.norbevan.together.JsBridge.CallBackFunction;
import com.norbevan.together.JsBridge.DefaultHandler;
import com.norbevan.together.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 主页
 */
@SuppressLint("NewApi")
public class HomePageFragment extends Fragment {

	/**
	 * Key for the title, both in the arguments bundle and in saved state.
	 */
	private static final String ARG_TITLE = "title";
	private String title;
	/**
	 * 用户端注册页面URL
	 */
	public static final String ENROLL_PAGE = String.format("%s%s", "http://mobile.app.example/m", "/client/enroll");

	public static final String ENROLL_PAGE_FLAG = "/m/enroll/write?";

	/**
	 * 用户俱乐部页面
	 */
	public static final String CLUB_PAGE = String.format("%s%s", "http://mobile.app.example/m", "/appclub/index");

	/**
	 * 投保页面
	 */
	public static final String INSURANCE_URL = "/insurance/main";

	private BridgeWebView webView;
	private SharedPreferences sp;

	/**
	 * The title goes into the arguments bundle because the framework recreates fragments through
	 * the empty constructor, and the arguments survive that.
	 */
	public static HomePageFragment newInstance(String title) {
		HomePageFragment fragment = new HomePageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public HomePageFragment() {
	}

	public String getTitle() {
		return title;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is made once, at attach time, so a wrong host fails at once and the bridge
			// handler can call listener without a type check.
			listener = (HomePageFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HomePageFragmentListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
		}
		// Runs after the argument read, so a saved title under the same key wins; if the key is
		// absent, the argument value is kept as the default.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(ARG_TITLE, title);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
		setHasOptionsMenu(true);
		sp = Together.getInstance().getUserProfile();
		webView = (BridgeWebView) rootView.findViewById(R.id.webView);
		HashMap<String, String> header = new HashMap<String, String>();
		// The same uid string goes into both the header map and the query string of the page URL.
		String uid =  String.valueOf(Together.getInstance().getSession().getUid());
		header.put("uid", uid);
		header.put("appId", getString(R.string.app_id));
		String url =  "https://mobile.app.example/static/index.html?uid="+uid;
		//启用本地存储
		webView.getSettings().setDomStorageEnabled(true);
		//设置最大缓存
		webView.getSettings().setAppCacheMaxSize(8*1024*1024);
		//获取缓存路径
		String appcachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
		//设置缓存路径
		webView.getSettings().setAppCachePath(appcachePath);
		// File access stays on for the view, while the two settings below keep JavaScript in file
		// URLs from reading other file or cross-origin content.
		webView.getSettings().setAllowFileAccess(true);
		//设置启用缓存
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		// The listener shows the warning panel and hides the web view when the network is
		// unavailable, and does the reverse when it is available. Each call installs a fresh retry
		// click listener, which replaces the previous one; retry hides the warning and reloads the
		// page.
		webView.initContext(getActivity(), "WebViewJavascriptBridge.js.txt", new DefaultHandler(), new BridgeWebView.OnNetworkListener() {
			@Override
			public void toggleNetworkWarning(boolean available) {
				final View warning = rootView.findViewById(R.id.layoutWarning);
				warning.setVisibility(available ? View.GONE : View.VISIBLE);
				webView.setVisibility(available ?  View.VISIBLE : View.GONE);
				final View button = rootView.findViewById(R.id.btnWarning);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						warning.setVisibility(View.GONE);
						webView.reload();
					}
				});
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {});
		// Handlers are registered before the page loads, so the page's first bridge calls find
		// them.
		registerHandlers();
		// Cookies are synced for the URL before loadUrl, so the first request already carries
		// them.
		webView.synCookies(getActivity(),url);
		webView.loadUrl(url,header);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.filter_action:
				webView.reload();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Moves back one page only when the web view has history; otherwise it does nothing.
	 */
	private void nativeGoBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}
	protected void lookUserProfile(String data){
		try {
			JSONObject jsonObject=new JSONObject(data);
			// optInt yields 0 when "id" is missing or not numeric, so the profile screen is then
			// opened for uid 0; malformed JSON is only logged.
			int uid=jsonObject.optInt("id");
			jsonObject.optString("name");
			jsonObject.optString("avatar");
			Utils.showUserProfile(getActivity(), uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void lookSubscribeProfile(String data){
		try {
			JSONObject jsonObject=new JSONObject(data);
			int uid=jsonObject.optInt("id");
			jsonObject.optString("name");
			jsonObject.optString("avatar");
			SubscribeManager subscribeManager = Together.getInstance().getSubscribeManager();
			// Tries the local copy first. Only on a miss does it fetch asynchronously, and the
			// callback then uses whatever activity is attached when the fetch completes.
			final Subscribe subscribe = subscribeManager.findSubscribeInLocal(uid);
			if(subscribe!= null){
				Utils.showSubscribeSetting(getActivity(), subscribe);
			}else {
				subscribeManager.fetchSubscribeById(uid, new SubscribeManager.FetchSubscribeByIdCallback() {
					@Override
					public void onFetchSubscribeById(Subscribe s) {
						Utils.showSubscribeSetting(getActivity(), s);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Passes data to the page-side handler "searchActivity" without a response callback.
	 */
	public void searchActivityPager(String data){
			//调用web端方法
			webView.callHandler(data,null,"searchActivity");
	}
	/**
	 * None of the three handlers invokes its CallBackFunction, so the page receives no reply to
	 * these calls.
	 */
	public void registerHandlers(){
		webView.registerHandler("lookUserProfile", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				lookUserProfile(data);
			}
		});
		webView.registerHandler("lookSubscribeProfile", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				lookSubscribeProfile(data);
			}
		});
		webView.registerHandler("showSearchActivity", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				listener.onShowSearchActivity();
			}
		});
	}

	public interface HomePageFragmentListener {
		public void onShowSearchActivity();
	}

	private HomePageFragmentListener listener;
}
