package com.norbevan.together.JsBridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welranex.together.Together;
import com.welranex.together.utils.NetworkUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView whose page and the app call each other's named handlers. Each message is JSON:
 * {handlerName, data, callbackId} for a call, {responseId, responseData} for an answer. The page
 * posts to window.TogetherBridgeNative.postMessage; the app calls
 * WebViewJavascriptBridge._handleMessageFromNative, defined by the script asset that is injected
 * when a page has loaded. Messages for a page that has not loaded yet wait for it.
 */
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

	public interface OnNetworkListener {
		void toggleNetworkWarning(boolean available);
	}

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> callbacks = new HashMap<String, CallBackFunction>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<String> waiting = new ArrayList<String>();
	private BridgeHandler defaultHandler;
	private String script;
	private int nextCallbackId;

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void initContext(final Context ctx, String jsAssetName, BridgeHandler defaultHandler, final OnNetworkListener listener) {
		this.defaultHandler = defaultHandler;
		try {
			InputStream in = ctx.getAssets().open(jsAssetName);
			script = com.welranex.together.utils.TextUtils.readTextFile(in);
		} catch (Exception e) {
			script = "";
		}
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void postMessage(final String message) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						receive(message);
					}
				});
			}
		}, "TogetherBridgeNative");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Messages for the new page wait until it has loaded.
				if (null == waiting) {
					waiting = new ArrayList<String>();
				}
				if (!NetworkUtils.isNetworkAvailable(ctx)) {
					listener.toggleNetworkWarning(false);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadUrl("javascript:" + script);
				List<String> queued = waiting;
				waiting = null;
				for (String message : queued) {
					dispatch(message);
				}
				listener.toggleNetworkWarning(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				listener.toggleNetworkWarning(false);
			}
		});
	}

	/**
	 * Gives the page the session cookie of the signed-in user.
	 */
	public void synCookies(Context ctx, String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (null != Together.getInstance().getSession() && null != Together.getInstance().getSession().getCookie()) {
			cookieManager.setCookie(url, Together.getInstance().getSession().getCookie());
		}
		cookieManager.flush();
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		handlers.put(handlerName, handler);
	}

	/**
	 * Calls the page's handler; cb, when not null, gets its answer.
	 */
	public void callHandler(String data, CallBackFunction cb, String handlerName) {
		post(handlerName, data, cb);
	}

	@Override
	public void send(String data) {
		send(data, null);
	}

	@Override
	public void send(String data, CallBackFunction responseCallback) {
		post(null, data, responseCallback);
	}

	private void post(String handlerName, String data, CallBackFunction cb) {
		try {
			JSONObject message = new JSONObject();
			if (null != handlerName) {
				message.put("handlerName", handlerName);
			}
			message.put("data", data);
			if (null != cb) {
				String callbackId = "native_" + (++nextCallbackId);
				callbacks.put(callbackId, cb);
				message.put("callbackId", callbackId);
			}
			if (null == waiting) {
				dispatch(message.toString());
			} else {
				waiting.add(message.toString());
			}
		} catch (Exception e) {
		}
	}

	private void dispatch(String message) {
		loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message) + ");");
	}

	/**
	 * A message from the page: the answer to one of the app's calls, or a call to a handler here.
	 */
	private void receive(String json) {
		try {
			JSONObject message = new JSONObject(json);
			if (message.has("responseId")) {
				CallBackFunction cb = callbacks.remove(message.getString("responseId"));
				if (null != cb) {
					cb.onCallBack(message.optString("responseData"));
				}
				return;
			}
			final String callbackId = message.optString("callbackId", null);
			BridgeHandler handler = handlers.get(message.optString("handlerName"));
			(null == handler ? defaultHandler : handler).handler(message.optString("data"), new CallBackFunction() {
				@Override
				public void onCallBack(String data) {
					if (null == callbackId) {
						return;
					}
					try {
						dispatch(new JSONObject().put("responseId", callbackId).put("responseData", data).toString());
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
