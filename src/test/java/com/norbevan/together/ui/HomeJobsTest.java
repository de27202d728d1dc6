/*
 * Drives the home tab: a registered user logs in, and the test checks the address and header that
 * MainActivity's web page is loaded with. It then drops the network to show the offline warning
 * and its retry. pageSays pushes messages into the page's native bridge by reflection, as the page
 * script would. The test then checks which screens the app starts and what it loads back into the
 * page. setUp logs out first, so each test works from its own new account.
 */
package com.norbevan.together.ui;

import static com.norbevan.together.AccountHelper.logIn;
import static com.norbevan.together.AccountHelper.logOut;
import static com.norbevan.together.AccountHelper.register;
import static com.norbevan.together.AccountHelper.started;
import static com.norbevan.together.AccountHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.norbevan.together.R;
import com.norbevan.together.JsBridge.BridgeWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * The home tab: its page with the user's headers, the warning when offline, and what the page asks
 * of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Before
	public void setUp() {
		// With no session left over, the register and logIn calls below start clean.
		logOut();
	}

	/**
	 * What the page posts to the app through the bridge, as its script does.
	 */
	private static void pageSays(WebView page, String handler, String data) throws Exception {
		// The shadow keeps the JavaScript interfaces added to the WebView, so the bridge object
		// can be reached by its script name without any page running.
		Object bridge = shadowOf(page).getJavascriptInterface("TogetherBridgeNative");
		Method post = bridge.getClass().getMethod("postMessage", String.class);
		// setAccessible lets the reflective call reach postMessage even when the interface's class
		// is not public.
		post.setAccessible(true);
		// The bridge takes one JSON object naming the handler, with data as a JSON string, which
		// may be empty.
		post.invoke(bridge, new org.json.JSONObject().put("handlerName", handler).put("data", data).toString());
		// Handlers run on the main looper, so idling it lets their effects, such as started
		// activities, be seen before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theHomeTabLoadsItsPageWarnsOfflineAndAnswersThePagesCalls() throws Exception {
		int me = logIn(register("小红", "secret1"), "secret1").getUid();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tab_home).performClick();
		BridgeWebView page = (BridgeWebView) main.findViewById(R.id.webView);
		// The uid travels both as a query parameter of the page address and, in the next check, as
		// a uid HTTP header.
		assertEquals("https://mobile.app.example/static/index.html?uid=" + me, shadowOf(page).getLastLoadedUrl());
		assertEquals(String.valueOf(me), shadowOf(page).getLastAdditionalHttpHeaders().get("uid"));
		// The page has loaded: its script can take the app's calls.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// Once the page finishes, the app injects its bridge script through loadUrl, so the last
		// loaded URL becomes that script text rather than the page address.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("window.TogetherBridgeNative.postMessage"));

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see the device as offline the next time the page
		// starts loading.
		shadowOf(network).setActiveNetworkInfo(null);
		// Restarting the load on the same URL runs the connectivity check that shows the warning
		// layout.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutWarning).getVisibility());
		main.findViewById(R.id.btnWarning).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layoutWarning).getVisibility());
		// Tapping the warning button hides it and reloads the page exactly once.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// The page loads again and shows.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.getVisibility());

		// A user profile opens at once, so its intent is already queued when the test reads it.
		pageSays(page, "lookUserProfile", "{\"id\":" + me + "}");
		assertEquals(UserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		pageSays(page, "lookSubscribeProfile", "{\"id\":900001}");
		// The subscription profile starts only after a step off the main thread, so the test waits
		// for it before taking the intent.
		waitFor(started(main, SubscribeSettingActivity.class));
		final SubscribeSettingActivity account = Robolectric.buildActivity(SubscribeSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Viewed, not followed: it can be followed from here.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The chat button stays hidden because the account is only viewed, not followed,
				// and the follow button checked next is shown instead.
				return View.GONE == account.findViewById(R.id.subscribe_chat).getVisibility();
			}
		});
		assertEquals(View.VISIBLE, account.findViewById(R.id.subscribe_follow).getVisibility());
		pageSays(page, "showSearchActivity", "");
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// The search screen returns its selection as a JSON string under ARG_SELECTION, and the
		// app hands it to the page, so the keyword shows up in the next loaded script.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(SearchActivity.ARG_SELECTION, "{\"keyword\":\"徒步\"}"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("徒步"));
	}
}
