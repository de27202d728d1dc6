/*
 * Drives the app's own Together instance and Connection objects to make, log in and link accounts,
 * then blocks until their asynchronous callbacks answer. Each callback writes into a one-element
 * array, and waitFor polls that array while advancing the Robolectric main looper so that posted
 * answers run. register and otherPhone leave the app logged out. saveAccount and logIn need a live
 * session, because saveAccount reads its cookie.
 */
package com.norbevan.together;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welranex.together.ActionManager;
import com.welranex.together.Together;
import com.welranex.together.entities.NewFriendAction;
import com.welranex.together.entities.Session;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accounts on the replacement server, made and used through the app's own calls, for the tests.
 */
public class AccountHelper {

	/**
	 * Seeded from nanoTime so that separate runs start at different numbers. Each caller takes the
	 * next value with incrementAndGet.
	 */
	public static final AtomicInteger NEXT_MOBILE = new AtomicInteger((int) (System.nanoTime() % 100000000));

	/**
	 * Ends the session only when one exists, but always resets the user profile and the database
	 * helper.
	 */
	public static void logOut() {
		if (Together.getInstance().isLogin()) {
			Together.getInstance().destroySession();
		}
		Together.getInstance().resetUserProfile();
		Together.getInstance().resetDatabaseHelper();
	}

	public static void waitFor(Callable<Boolean> condition) {
		// The condition gets up to 15 seconds of wall-clock time. A timeout reports the latest
		// toast so the failure shows what the screen said last.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
				}
				// idleFor advances the main looper's clock by 50 ms and runs whatever falls due.
				// The real sleep gives background threads time to make progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * True once no AsyncTask is running or waiting and the main looper has run their answers.
	 */
	public static Callable<Boolean> settled() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				// All three must hold together, because a task that has just finished may still
				// have its result queued on the main looper.
				return 0 == pool.getActiveCount() && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			}
		};
	}

	public static Callable<Boolean> started(final Activity activity, final Class<?> next) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peeking leaves the intent in place, so a test can still take it later with
				// getNextStartedActivity.
				Intent intent = shadowOf(activity).peekNextStartedActivity();
				return null != intent && next.getName().equals(intent.getComponent().getClassName());
			}
		};
	}

	public static String verifyCode(String mobile) {
		final String[] code = new String[1];
		Together.getInstance().getMobileVerifyCode(mobile, new Together.MobileVerifyCodeCallBack() {
			@Override
			public void onMobileVerifyCode(String verifyCode, boolean succeed) {
				// A failure stores an empty string instead of null, so the wait ends either way.
				code[0] = succeed ? verifyCode : "";
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return null != code[0];
			}
		});
		return code[0];
	}

	/**
	 * A new account through the app's own register call, logged out again.
	 */
	public static String register(String nickname, String password) {
		// The counter modulo 100000000, padded to eight digits, keeps the number at eleven digits:
		// 42 gives 13900000042.
		String mobile = "139" + String.format("%08d", NEXT_MOBILE.incrementAndGet() % 100000000);
		Session session = createSession(mobile, password, verifyCode(mobile), nickname);
		assertNull(session.getErrorMsg());
		logOut();
		return mobile;
	}

	/**
	 * Registers when nickname is given, else logs in; returns the session, failed or not.
	 */
	public static Session createSession(String mobile, String password, String code, String nickname) {
		final Session[] result = new Session[1];
		// Both callbacks store the session, so the wait ends on success and on failure. Callers
		// tell the two apart with getErrorMsg.
		Together.CreateSessionCallBack callBack = new Together.CreateSessionCallBack() {
			@Override
			public void onCreateSessionSucceed(Session session) {
				result[0] = session;
			}

			@Override
			public void onCreateSessionFail(Session session) {
				result[0] = session;
			}
		};
		if (null != nickname) {
			Together.getInstance().createSessionForRegister(mobile, nickname, password, code, callBack);
		} else {
			Together.getInstance().createSession(mobile, password, callBack);
		}
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return null != result[0];
			}
		});
		return result[0];
	}

	/**
	 * GET with the app's connection: the status, and the body when it was 200.
	 */
	public static Object[] get(String url) throws Exception {
		final Object[] answer = new Object[2];
		// Slot 0 holds what get returns, which the tests read as the status code. Slot 1 stays
		// null unless afterResponse runs before get returns.
		answer[0] = Together.getInstance().getHttpHelper().get(url, new HttpCallback() {
			@Override
			public void afterResponse(String responseString, int responseCode) {
				answer[1] = JsonParser.parseString(responseString).getAsJsonObject();
			}
		});
		return answer;
	}

	public static JsonObject myself() throws Exception {
		return (JsonObject) get("https://im.server.example/users/" + Together.getInstance().getSession().getUid())[1];
	}


	/**
	 * Logs in and keeps what a login screen keeps: the user's id and profile.
	 */
	public static Session logIn(String mobile, String password) {
		Session session = createSession(mobile, password, null, null);
		assertNull(session.getErrorMsg());
		// Nothing is written unless the assertion passes. saveAccount must come after
		// createSession because it reads the new session's cookie.
		PreferenceManager.getDefaultSharedPreferences(Together.getInstance().getContext()).edit()
				.putInt("userId", session.getUid()).commit();
		saveAccount(mobile, password);
		Together.getInstance().resetUserProfile();
		Together.getInstance().getUserProfile().edit().putInt("userId", session.getUid()).putString("userAccount", session.getName())
				.putString("userNickname", session.getNickname()).putString("userQrCode", session.getQrcode()).commit();
		return session;
	}

	/**
	 * Another user's own connection, as their phone would hold it.
	 */
	public static Connection otherPhone(String nickname) {
		// register logs the app out, so this Connection acts for the new user apart from the app's
		// own session.
		String mobile = register(nickname, "secret1");
		return Connection.newInstance(mobile, "secret1");
	}

	/**
	 * POSTs as the connection's user and gives back the answer.
	 */
	public static JsonObject post(Connection connection, String url, String json) throws Exception {
		final JsonObject[] answer = new JsonObject[1];
		connection.post(url, json, new HttpCallback() {
			@Override
			public void afterResponse(String responseString, int responseCode) {
				answer[0] = JsonParser.parseString(responseString).getAsJsonObject();
			}
		});
		return answer[0];
	}

	/**
	 * What a login keeps: the account, and the password behind 8 characters of the cookie.
	 */
	public static void saveAccount(String mobile, String password) {
		// Starts with the first 8 characters of the current cookie, then raises each password
		// character by 1 at even positions and by 2 at odd ones, so abc becomes bdd. A cookie
		// shorter than 8 characters throws.
		StringBuilder shifted = new StringBuilder(Together.getInstance().getSession().getCookie().substring(0, 8));
		for (int i = 0; i < password.length(); i++) {
			shifted.append((char) (password.charAt(i) + (i % 2 == 0 ? 1 : 2)));
		}
		PreferenceManager.getDefaultSharedPreferences(Together.getInstance().getContext()).edit()
				.putString("userAccount", mobile).putString("userPassword", shifted.toString()).commit();
	}

	/**
	 * The other user, asked from the app, accepts me as a friend.
	 */
	public static void befriend(Connection other) throws Exception {
		final NewFriendAction[] asked = new NewFriendAction[1];
		// The request goes out as the app's logged-in user. The wait ends once the callback passes
		// a non-null action, whatever successed says, and the other user then accepts it by its
		// id.
		Together.getInstance().getActionManager().newFriend(other.getSession().getUid(), "我是小红", new ActionManager.NewFriendCallback() {
			@Override
			public void onNewFriend(NewFriendAction action, boolean successed) {
				asked[0] = action;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return null != asked[0];
			}
		});
		put(other, "https://im-server.example/_accept_friend", "{\"actionId\":" + asked[0].get_id() + "}");
	}

	/**
	 * PUTs as the connection's user and gives back the answer.
	 */
	public static JsonObject put(Connection connection, String url, String json) throws Exception {
		final JsonObject[] answer = new JsonObject[1];
		connection.put(url, json, new HttpCallback() {
			@Override
			public void afterResponse(String responseString, int responseCode) {
				answer[0] = JsonParser.parseString(responseString).getAsJsonObject();
			}
		});
		return answer[0];
	}
}
