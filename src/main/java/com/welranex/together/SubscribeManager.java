/*
 * Connects the app's subscription accounts to a remote service and to a local content provider.
 * Listing, lookup and search go through the inherited findEntities and findEntityById helpers.
 * Follow, unfollow, admin changes, menu loading and menu clicks each run an AsyncTask: the shared
 * HTTP helper is called in doInBackground, and local database changes are applied in onPostExecute
 * on the main thread. Successful fetches and follows write rows through saveSubcribeInLocal, and
 * the local query methods rebuild Subscribe objects from the same ten columns. Consult-message
 * paging can be bounded by a per-subscribe timestamp kept in the user profile preferences.
 */
package com.welranex.together;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.SubscribeContentProvider;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Leader;
import com.welranex.together.entities.Message;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.SubscribeMenuItem;
import com.welranex.together.network.HttpCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理所有与订阅有关的操作，包括：
 * 获取消息，搜索订阅号等...
 *  Key:
 *      subscribe 表示url path中的订阅号ID
 */
public class SubscribeManager extends EntityManager {
    /**
     * Format pattern for a user-profile preference key; %s takes the subscribe ID, so each
     * subscribe has its own stored timestamp, which getLastConsultMessage and getOldConsultMessage
     * read with a default of 0.
     */
    public static final String SUBSCRIBE_CONSULT_MESSAGE_LAST_UPDATED = "SUBSCRIBE%s_CONSULT_MESSAGE_LAST_UPDATED";

    /////////////////////////////////
    //定义网络地址相关的常量
    public static final String URL_SUBSCRIBE_SERVICE_MESSAGE = "http://web.example/m/appsubmsg?sub_uid=";
    /**
     * Collection address: fetchSubscribes lists from it, and fetchSubscribeById passes it with the
     * ID to findEntityById.
     */
    public static final String URL_SUBSCRIBE = "https://im.example/subscribe";
    /**
     * Used only by searchSubscribes, which adds paging and the encoded keyword as parameters.
     */
    public static final String URL_SUBSCRIBE_SEARCH = "https://im.example/subscribe/0/all";
    /**
     * The templates from here on take the subscribe ID through String.format; the admin-removal
     * template also takes the admin ID as its second %s.
     */
    public static final String URL_SUBSCRIBE_FOLLOW = "https://im.example/subscribe/%s/follow";
    public static final String URL_SUBSCRIBE_UNFOLLOW = "https://im.example/subscribe/%s/unfollow";
    public static final String URL_SUBSCRIBE_ADD_ADMIN = "https://im.example/subscribe/%s/admins";
    public static final String URL_SUBSCRIBE_REMOVE_ADMIN = "https://im.example/subscribe/%s/unadmins/%s";
    public static final String URL_SUBSCRIBE_MENUS = "https://im.example/subscribe/%s/menus";
	public static final String URL_SUBSCRIBE_CONSULT_MESSAGE = "https://im.example/subscribe/%s/messages";
    /**
     * This template uses %d rather than %s, so it must be formatted with an integer, as
     * getSubscribeMessageWhenMenuClick does with subscribeId; a string argument would make
     * String.format throw IllegalFormatConversionException.
     */
    public static final String URL_SUBSCRIBE_MENU_CLICK = "https://im.example/subscribe/%d/click";

	/**
	 * The context, contentResolver, gson and HTTP helper used below are not declared in this class
	 * and come from EntityManager.
	 */
	public SubscribeManager(Context context) {
		super(context);
	}


	/**
	 * 查询订阅号列表，查询成功后把结果保存到本地。
	 * @param limit    返回记录的最大数量。
	 * @param startCreated
	 * @param endCreated
	 * @param fetchSubscribeCallBack
	 */
	public void fetchSubscribes(int limit, long startCreated, long endCreated, final FetchSubscribesCallBack fetchSubscribeCallBack) {
		// A filter is sent only when it is meaningful: a negative limit and timestamps of zero or
		// less are left out, so fetchSubscribes(-1, 0, 0, cb) sends only the desc parameter.
		NameValues pramas = new NameValues();
		if(limit >= 0)
			pramas.put("limit", limit);

		if(startCreated > 0)
			pramas.put("startCreated", startCreated);

		if(endCreated > 0)
			pramas.put("endCreated", endCreated);

		// The desc parameter is always set to created, whatever filters were given.
		pramas.put("desc", "created");
		findEntities(URL_SUBSCRIBE, pramas, new TypeToken<ArrayList<Subscribe>>(){}.getType(), new FindEntitiesCallback<Subscribe>() {
			@Override
			public void onFindEntities(Result<Subscribe> result) {
				// Only a 200 result reaches beforeSaveToLocalStore and gets stored;
				// onFetchSubscribes still runs for every result, failures included, so the caller
				// must check the main code itself.
				if(HttpURLConnection.HTTP_OK == result.getMainCode()) {
					if(fetchSubscribeCallBack != null)
						fetchSubscribeCallBack.beforeSaveToLocalStore(result);

					// 查询成功，需要把查询结果保存到本地
					for(Subscribe subscribe : result.getRows()){
						// Each row is inserted separately through the content provider; what
						// happens to an _id that is already stored depends on the provider's
						// insert.
						saveSubcribeInLocal(subscribe);
					}
				}

				if(fetchSubscribeCallBack != null)
					fetchSubscribeCallBack.onFetchSubscribes(result);
			}
		});
	}

	//我的订阅列表
	public void mySubscribes(FetchSubscribesCallBack fetchSubscribesCallBack){
		// Fixed cap of 1000 with no time bounds; the rows are stored locally exactly as in
		// fetchSubscribes.
		fetchSubscribes(1000, 0, 0, fetchSubscribesCallBack);
	}
	/**
	 * 根据指定的查询条件在远程服务器上搜索订阅号。
	 * @param pageNo  当前页号
	 * @param keyWord 模糊搜索的关键字。
	 * @param fetchSubscribeCallBack 回调函数
	 */
	public void searchSubscribes(int pageNo, String keyWord, final FetchSubscribesCallBack fetchSubscribeCallBack) {

		// Callers count pages from 1: pageNo 1 and anything below become index 0, so pageNo 3
		// gives start 2 * 15 = 30.
		pageNo = (pageNo -1) < 0 ? 0: (pageNo-1);
		int start = pageNo* 15;

		NameValues pramas = new NameValues();
		// A null keyword is searched as an empty one.
		if(keyWord == null)
			keyWord = "";

		String name = "";
		try {
			// The keyword is URL-encoded before it goes into the parameters; UTF-8 is a charset
			// every Java platform must support, so the catch is not reached in practice, and name
			// would stay empty if it were.
			name = URLEncoder.encode(keyWord, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		pramas.put("start", start); // 15条记录为一页
		pramas.put("limit", 15); // 15条记录为一页
		pramas.put("name", name); // 模糊搜索关键字



		// Search results are passed straight to onFetchSubscribes: unlike fetchSubscribes, nothing
		// is saved locally and beforeSaveToLocalStore is not called.
		findEntities(URL_SUBSCRIBE_SEARCH, pramas, new TypeToken<ArrayList<Subscribe>>(){}.getType(), new FindEntitiesCallback<Subscribe>() {

            @Override
            public void onFindEntities(Result<Subscribe> result) {
                if(fetchSubscribeCallBack != null)
                    fetchSubscribeCallBack.onFetchSubscribes(result);
            }
        });
	}

	/**
	 * 回调接口，给异步方法返回结果用。
	 * @see #fetchSubscribes
	 * @see #searchSubscribes
	 */
	public static class FetchSubscribesCallBack {
		/**
		 * 查询成功时调用，此时结果还没有保存到本地。
		 */
		public void beforeSaveToLocalStore(Result<Subscribe> result) { }

		/**
		 * 查询结果返回。
		 * @param result
		 */
		public void onFetchSubscribes(Result<Subscribe> result) { }
	}

	/**
	 * 按ID从远程服务器查询订阅号信息，读到后保存到本地。
	 * @param subscribeId    订阅号ID
	 * @param fetchSubscribeByIdCallback 异步回调接口
	 */
	public void fetchSubscribeById(final int subscribeId, final FetchSubscribeByIdCallback fetchSubscribeByIdCallback) {
        // Only on 200 is the first row taken and saved; the callback fires only when a subscribe
        // was obtained, so on failure the caller is not called at all.
        findEntityById(URL_SUBSCRIBE, subscribeId, Subscribe.class, new FindEntityByIdCallback<Subscribe>() {
            @Override
            public void onFindEntityById(Result<Subscribe> result) {
                Subscribe subscribe = null;
                if(result.getMainCode() == HttpURLConnection.HTTP_OK) {
                    subscribe = result.getRows().get(0);
                    saveSubcribeInLocal(subscribe);
                }

                if(fetchSubscribeByIdCallback != null && subscribe!=null)
                    fetchSubscribeByIdCallback.onFetchSubscribeById(subscribe);
            }
        });

    }

	/**
	 * Both methods are empty hooks meant to be overridden; fetchSubscribeById calls only
	 * onFetchSubscribeById and never beforeSaveToLocalStore.
	 */
	public static class FetchSubscribeByIdCallback {

		public void beforeSaveToLocalStore(Subscribe subscribe) { }

		public void onFetchSubscribeById(Subscribe subscribe) { }
	}

	/**
	 * 关注指定的订阅号
	 * @param subscribe 需要关注的订阅号
	 */
	public void follow(final Subscribe subscribe, final FollowSubscribeCallback followSubscribeCallback) {
		// The POST goes out with no body; its callback records the response code as the main code
		// and, for any code other than 200, lets errorMessage fill the result from the response
		// text.
		AsyncTask<Void, Void, Result<Subscribe>> a = new AsyncTask<Void, Void, Result<Subscribe>>() {
			@Override
			protected Result<Subscribe> doInBackground(Void... params) {
				final Result<Subscribe> result = new Result<>();
				try {
					getHttpHelper().post(String.format(URL_SUBSCRIBE_FOLLOW, subscribe.get_id()), null, new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							result.setMainCode(responseCode);
							if (HttpURLConnection.HTTP_OK != responseCode) {
								errorMessage(responseCode, responseString, result);
							}
						}
					});
				} catch (JsonIOException e) { /* 读取JSON错误 */
					// Exceptions map to a minor code and message by type: JSON read 5001, JSON
					// syntax or encoding 5002, I/O 4002, anything else 4001.
					// UnsupportedEncodingException is itself an IOException, so its clause has to
					// come before the IOException one.
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) { /*JSON格式错误*/
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) { /* 数据读取错误 */
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) { /* 系统错误 */
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}

				// showError is called from doInBackground, so off the main thread, for every
				// outcome whose main code is not 200.
				if (HttpURLConnection.HTTP_OK != result.getMainCode())
					showError(result);

				return result;
			}

			@Override
			protected void onPostExecute(Result<Subscribe> result) {
				super.onPostExecute(result);

				// The local row is written only after the server accepts the follow, from the
				// caller's object as passed; the callback receives a plain success flag.
				if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
					saveSubcribeInLocal(subscribe);
					if (followSubscribeCallback != null)
						followSubscribeCallback.onFollowSubscribe(true);
				} else {
					if (followSubscribeCallback != null)
						followSubscribeCallback.onFollowSubscribe(false);
				}
			}
		};
		a.execute();
	}

	/**
	 * 取消关注指定的订阅号，如果取消关注成功，订阅记录从本地数据库中删除。
	 * @param subscribe              需要取消关注的订阅号
	 * @param unfollowSubscribeCallback 回调接口
	 */
	public void unfollow(final Subscribe subscribe, final FollowSubscribeCallback unfollowSubscribeCallback) {
		AsyncTask<Void, Void, Result<Subscribe>> a = new AsyncTask<Void, Void, Result<Subscribe>>() {
			@Override
			protected Result<Subscribe> doInBackground(Void... params) {
				final Result<Subscribe> result = new Result<>();
				try {
					// Same shape as follow, but the request is an HTTP DELETE with no body, and
					// generic exceptions are also printed.
					getHttpHelper().delete(String.format(URL_SUBSCRIBE_UNFOLLOW, subscribe.get_id()), new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							result.setMainCode(responseCode);
							if (HttpURLConnection.HTTP_OK != responseCode) {
								errorMessage(responseCode, responseString, result);
							}
						}
					});
				} catch (JsonIOException e) { /* 读取JSON错误 */
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) { /*JSON格式错误*/
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) { /* 数据读取错误 */
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) { /* 系统错误 */
					e.printStackTrace();
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}

				if (HttpURLConnection.HTTP_OK != result.getMainCode())
					showError(result);

				return result;
			}

			@Override
			protected void onPostExecute(Result<Subscribe> result) {
				super.onPostExecute(result);

				if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
                    // The local row is removed on 200 before the caller is told, so a callback
                    // that queries local data no longer sees this subscribe; both outcomes are
                    // reported through onUnfollowSubscribe, not onFollowSubscribe.
                    deletebySubcribeId(subscribe.get_id());
					if (unfollowSubscribeCallback != null) {
					    unfollowSubscribeCallback.onUnfollowSubscribe(true);}
				} else {
					if (unfollowSubscribeCallback != null) {
					    unfollowSubscribeCallback.onUnfollowSubscribe(false);}
				}
			}
		};
		a.execute();
	}

	/**
	 * 异步回调接口。
	 */
	public static class FollowSubscribeCallback {
		/**
		 * Both methods are empty hooks; follow reports through onFollowSubscribe and unfollow
		 * through onUnfollowSubscribe, so one subclass can serve both calls.
		 */
		public void onFollowSubscribe(boolean isSuccess) {
		}

		public void onUnfollowSubscribe(boolean isSuccess) {
		}
	}

	/**
	 * 把订阅号元素保存到本地存储
	 * @param subscribe 要保存的订阅号
	 */
	private Uri saveSubcribeInLocal(Subscribe subscribe) {
		// Each Subscribe field maps to the column of the same name that the query methods read
		// back.
		ContentValues values = new ContentValues();

		values.put("_id", subscribe.get_id());
		values.put("nickname", subscribe.getNickname());
		values.put("qrcode", subscribe.getQrcode());
		values.put("signature", subscribe.getSignature());
		values.put("avatar", subscribe.getAvatar());
		values.put("created", subscribe.getCreated());
		values.put("updated", subscribe.getUpdated());
		values.put("home", subscribe.getHome());
		// Menus and admins are stored as JSON text, and only when present; a null list leaves that
		// column out of the insert rather than writing null.
		if(subscribe.getMenus() != null)
			values.put("menus", gson.toJson(subscribe.getMenus(), new TypeToken<List<SubscribeMenuItem>>(){}.getType()));
		if(subscribe.getAdmins() != null)
			values.put("admins", gson.toJson(subscribe.getAdmins(), new TypeToken<List<Leader>>() {}.getType()));

		// Returns the URI the provider gives for the inserted row; the callers in this class
		// ignore it.
		return context.getContentResolver().insert(SubscribeContentProvider.CONTENT_URI, values);
	}

	/**
	 * 根据订阅ID 删除订阅号
	 * @param subscribeId 要删除的订阅号ID
	 */
	private void deletebySubcribeId(int subscribeId) {

		String tag = "adsf";
		// Deletes with a _id selection on the whole-table URI rather than an ID-appended URI; the
		// count of removed rows is only logged.
		int id = context.getContentResolver().delete(SubscribeContentProvider.CONTENT_URI, "_id= ?", new String[]{String.valueOf(subscribeId)});
		Log.d("",tag+id);
	}

	/**
	 * 返回SQLLite实现的cursorloader
	 * @return cursor
	 */
	public CursorLoader getAllSubscribeCursorLoader() {
        // Same ten columns as getAllSubcribe, sorted by nickname with SQLite's LOCALIZED
        // collation, which on Android orders text by the device locale.
        String[] projection = { "_id", "nickname", "qrcode", "signature", "avatar", "menus", "admins", "created", "updated", "home" };
        CursorLoader cl = new CursorLoader(context, SubscribeContentProvider.CONTENT_URI, projection, null, null, "nickname COLLATE LOCALIZED ASC");
        // Change notifications reload the cursor at most once every 2000 ms.
        cl.setUpdateThrottle(2000);
        return  cl;
    }

	/**
	 * 获取本地存储内的所有订阅号
	 * @return List 本地订阅号列表
     */
	public List<Subscribe> getAllSubcribe(){
        String[] projection = { "_id", "nickname", "qrcode", "signature", "avatar", "menus", "admins", "created", "updated", "home" };
        // Queries all rows with no selection and no sort order, so the list comes back in whatever
        // order the provider returns.
        Cursor cursor = contentResolver.query(SubscribeContentProvider.CONTENT_URI, projection, null, null, null);
        List<Subscribe> subscribeList = new ArrayList<>();
        while (cursor.moveToNext())
        {
            // The menus and admins columns are handed to the Subscribe constructor as the raw JSON
            // strings that were stored.
            Subscribe subscribe = new Subscribe(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("nickname")),
                    cursor.getString(cursor.getColumnIndex("qrcode")),
                    cursor.getString(cursor.getColumnIndex("signature")),
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("menus")),
                    cursor.getString(cursor.getColumnIndex("admins")),
                    cursor.getLong(cursor.getColumnIndex("created")),
                    cursor.getLong(cursor.getColumnIndex("updated")),
                    cursor.getString(cursor.getColumnIndex("home")));
            // 加入到列表
            subscribeList.add(subscribe);
        }
        // The cursor is closed once the loop has read every row; with no rows the returned list is
        // empty, never null.
        if (cursor != null) {
            cursor.close();
        }
        return subscribeList;
    }

	/**
	 * 判断订阅号是否已经关注
	 * @param subscribeId 订阅号ID
	 * @return true 已关注 false 未关注
     */
    public boolean subscribeExistInLocal(int subscribeId) {
		boolean exits = false;
		String[] projection = {"_id"};

        // Asks the ID-appended URI for just the _id column; any returned row makes the result
        // true.
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribeId),
                projection, null, null, null);
		if (cursor.moveToNext()) {
			exits = true;
		}
		cursor.close();
		return exits;
	}

	/**
	 * 根据订阅号ID查找本地存储，获得订阅号信息
	 * @param subscribeId 订阅号ID
	 * @return null 未关注  subscribe not null 已关注及订阅号信息
     */
    public Subscribe findSubscribeInLocal(int subscribeId) {
		Subscribe subscribe = null;
		String[] projection = {"_id", "nickname", "qrcode", "signature", "avatar", "menus", "admins", "created", "updated", "home"};

		// A null cursor and an empty result both give null.
		Cursor cursor = contentResolver.query(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribeId),
				projection, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
            subscribe = new Subscribe(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("nickname")),
                    cursor.getString(cursor.getColumnIndex("qrcode")),
                    cursor.getString(cursor.getColumnIndex("signature")),
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("menus")),
                    cursor.getString(cursor.getColumnIndex("admins")),
                    cursor.getLong(cursor.getColumnIndex("created")),
                    cursor.getLong(cursor.getColumnIndex("updated")),
                    cursor.getString(cursor.getColumnIndex("home")));
		}
		if (cursor != null)
			cursor.close();
		return subscribe;
	}

	/**
	 * 是否是订阅号的管理员
	 * @param subscribeId 订阅号ID
	 * @return true 当前登录用户在本地保存的管理员列表中
	 */
	public boolean isSubscribeAdmin(int subscribeId) {
		boolean isAdmin = false;
		Subscribe subscribe = findSubscribeInLocal(subscribeId);
		if (subscribe != null && subscribe.getAdmins() != null) {
			for (Leader leader : subscribe.getAdmins()) {
				// Stops at the first stored admin whose ID equals the current session's uid; the
				// answer comes from the local copy, so it is only as current as the last save or
				// admin update.
				if (leader.get_id() == Together.getInstance().getSession().getUid()) {
					isAdmin = true;
					break;
				}
			}
		}
		return isAdmin;
	}

	/**
	 * 增加订阅号管理员。
	 * @param subscribe                  订阅号
	 * @param needAddAdmins          需要增加的管理员
	 * @param subscribeAdminsCallback          异步回调接口
	 */
	public void addAdmins(final Subscribe subscribe, final List<Leader> needAddAdmins, final SubscribeAdminsCallback subscribeAdminsCallback) {
		// A local Gson with default settings serialises the admin list both for the request body
		// and for the stored column.
		final Gson gson = new GsonBuilder().create();
		AsyncTask<Void, Void, Result<Subscribe>> a = new AsyncTask<Void, Void, Result<Subscribe>>() {
			@Override
			protected Result<Subscribe> doInBackground(Void... params) {
				final Result<Subscribe> result = new Result<>();
				try {
					// The body is the whole list of admins to add, written as one JSON array.
					getHttpHelper().post(String.format(URL_SUBSCRIBE_ADD_ADMIN, subscribe.get_id()), gson.toJson(needAddAdmins), new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							result.setMainCode(responseCode);
							if (HttpURLConnection.HTTP_OK != responseCode) {
								errorMessage(responseCode, responseString, result);
							}
						}
					});
				} catch (JsonIOException e) { /* 读取JSON错误 */
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) { /*JSON格式错误*/
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) { /* 数据读取错误 */
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) { /* 系统错误 */
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}

				if (HttpURLConnection.HTTP_OK != result.getMainCode())
					showError(result);

				return result;
			}

			@Override
			protected void onPostExecute(Result<Subscribe> result) {
				super.onPostExecute(result);

				if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
					// The caller's Subscribe object has its admin list changed in place before it
					// is written back, so the caller sees the new admins without reloading.
					// A subscribe without an admin list gets one here.
					List<Leader> leaders = subscribe.getAdmins();
					if (leaders == null) {
						leaders = new ArrayList<Leader>();
						subscribe.setAdmins(leaders);
					}
					// Appended without any duplicate check, so adding an admin who is already
					// listed stores that admin twice.
					leaders.addAll(needAddAdmins);
					ContentValues values = new ContentValues();
					values.put("admins", gson.toJson(leaders));
					// Only the admins column of the row addressed by the subscribe's ID is
					// rewritten, with the full merged list.
					context.getContentResolver().update(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribe.get_id()), values, null, null);
					if (subscribeAdminsCallback != null)
						subscribeAdminsCallback.onAddedAdmins(true);
				} else {
					if (subscribeAdminsCallback != null)
						subscribeAdminsCallback.onAddedAdmins(false);
				}
			}
		};
		a.execute();
	}

	/**
	 * 异步回调接口。
	 */
	public static class SubscribeAdminsCallback {
		public void onAddedAdmins(boolean isSuccess) {}
		public void onRemoveedAdmins(boolean isSuccess) {}
	}

	/**
	 * 删除订阅号管理员。
	 * @param subscribe 订阅号
	 * @param admin 要移除的管理员。
	 * @param subscribeAdminsCallback 移除结果回调
	 */
	public void removeAdmin(final Subscribe subscribe, final Leader admin,
							final SubscribeAdminsCallback subscribeAdminsCallback) {
		final Gson gson = new GsonBuilder().create();
		AsyncTask<Void, Void, Result<Subscribe>> a = new AsyncTask<Void, Void, Result<Subscribe>>() {
			@Override
			protected Result<Subscribe> doInBackground(Void... params) {
				final Result<Subscribe> result = new Result<>();
				try {
					// The admin's ID goes into the path, and the admin is also sent as the JSON
					// body of a POST.
					getHttpHelper().post(String.format(URL_SUBSCRIBE_REMOVE_ADMIN, subscribe.get_id(), admin.get_id()), gson.toJson(admin), new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							result.setMainCode(responseCode);
							if (HttpURLConnection.HTTP_OK != responseCode) {
								errorMessage(responseCode, responseString, result);
							}
						}
					});
				} catch (JsonIOException e) { /* 读取JSON错误 */
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) { /*JSON格式错误*/
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) { /* 数据读取错误 */
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) { /* 系统错误 */
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}

				if (HttpURLConnection.HTTP_OK != result.getMainCode())
					showError(result);

				return result;
			}

			@Override
			protected void onPostExecute(Result<Subscribe> result) {
				super.onPostExecute(result);

				if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
					List<Leader> leaders = subscribe.getAdmins();
					// List.remove finds the admin through Leader's equals; the list is changed in
					// place on the caller's object and then stored whole.
					leaders.remove(admin);
					ContentValues values = new ContentValues();
					values.put("admins", gson.toJson(leaders));
					context.getContentResolver().update(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribe.get_id()), values, null, null);
					if(subscribeAdminsCallback!=null)
						subscribeAdminsCallback.onRemoveedAdmins(true);
				} else {
					if(subscribeAdminsCallback!=null)
						subscribeAdminsCallback.onRemoveedAdmins(false);
				}
			}
		};
		a.execute();
	}

	/**
	 * 返回订阅号菜单列表
	 * <p>异步从远程服务器读取菜单并更新本地保存；这个方法只返回本地已保存的菜单列表。</p>
	 * @param subscribeId               订阅号ID
	 * @param subscribeMenuCallback 读取远程服务器数据时的异步回调。
	 */
	public List<SubscribeMenuItem> getMenus(final int subscribeId, final SubscribeMenuCallback subscribeMenuCallback) {
		final Gson gson = new GsonBuilder().create();
		// The network refresh is started but not awaited, so the value returned below comes from
		// the row as stored at query time, and fresh menus arrive only through the callback.
		AsyncTask<Void, Void, String> a = new AsyncTask<Void, Void, String>() {
			// Holds the body of a 200 response; any other code or an exception leaves it null.
			String result = null;
			@Override
			protected String doInBackground(Void... params) {
				try {
					getHttpHelper().get(String.format(URL_SUBSCRIBE_MENUS, subscribeId), new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								result = responseString;
							}
						}
					});
				} catch (Exception ex) { ex.printStackTrace();}

				return result;
			}

			@Override
			protected  void onPostExecute(String result) {
				super.onPostExecute(result);

				// A null or empty body skips both the store update and the callback, so a failed
				// refresh is silent.
				if (!TextUtils.isEmpty(result)) {
					ContentValues values = new ContentValues();
					// The response text is stored unchanged as the menus column, the same JSON
					// form saveSubcribeInLocal writes.
					values.put("menus", result);
					context.getContentResolver().update(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribeId), values, null, null);
					if(subscribeMenuCallback != null) {
						// Parsed only when a callback exists; the stored text is the same either
						// way.
						List<SubscribeMenuItem> menus = gson.fromJson(result, new TypeToken<List<SubscribeMenuItem>>(){}.getType());
						subscribeMenuCallback.onGetSubscribeMenus(menus);
					}
				}
			}
		};
		a.execute();

		List<SubscribeMenuItem> menus = null;
		// 尝试读取本地保存的菜单
		String[] projection = {"menus"};
		Cursor cursor = contentResolver.query(ContentUris.withAppendedId(SubscribeContentProvider.CONTENT_ID_URI_BASE, subscribeId), projection, null, null, null);
		// With no local row menus stays null, and a row whose menus column is null also gives
		// null, because Gson returns null for null input.
		if (cursor.moveToNext()) {
			String menusJsonString = cursor.getString(cursor.getColumnIndex("menus"));
			menus = gson.fromJson(menusJsonString, new TypeToken<List<SubscribeMenuItem>>(){}.getType());
		}
		if (cursor != null)
			cursor.close();

		return menus;
	}
	public static class SubscribeMenuCallback {
		public void onGetSubscribeMenus(List<SubscribeMenuItem> menus){}
	}

	/**
	 * Sends the clicked item's type and key as the act and key parameters; on 200 the response
	 * body becomes a new message in the given chatroom.
	 */
	public void getSubscribeMessageWhenMenuClick(final int subscribeId, final Chatroom chatroom, final SubscribeMenuItem menuItem,
												 final SubscribeMenuGetMessageCallback subscribeMenuGetMessageCallback) {

		final NameValues pramas = new NameValues();
		pramas.put("act", menuItem.getType());
		pramas.put("key", menuItem.getKey());

		AsyncTask<Void, Void, String> a = new AsyncTask<Void, Void, String>() {
			String result = null;
			// the answer's outcome, handed to the callback on the main thread
			Boolean success = null;
			@Override
			protected String doInBackground(Void... params) {
				try {
					getHttpHelper().get(String.format(URL_SUBSCRIBE_MENU_CLICK, subscribeId), pramas, new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								// The message gets a temporary ID from the chatroom manager and
								// the device clock as its creation time, and it is saved inside
								// the HTTP callback on the background thread, before onPostExecute
								// runs.
								int messageId = Together.getInstance().getChatroomManager().getTempMessageId();
								Message message = new Message(chatroom.get_id(), 999, responseString);
								message.set_id(messageId);
								message.setCreated(System.currentTimeMillis());

								Together.getInstance().getChatroomManager().saveMessageInLocal(message);
								success = true;
							}
							else    { // 响应码不正常
								success = false;
							}
						}
					});
				} catch (Exception ex) { ex.printStackTrace();}

				return result;
			}

			@Override
			protected  void onPostExecute(String result) {
				// success stays null when the request threw before any response, and then the
				// callback is skipped entirely; otherwise it reports whether the code was 200.
				if (success != null && subscribeMenuGetMessageCallback != null)
					subscribeMenuGetMessageCallback.onGetSubscribeMessage(success);
			}
		};
		a.execute();
	}
	/**
	 * Empty hook; the flag is true only when a 200 reply was received and saved as a message.
	 */
	public static class SubscribeMenuGetMessageCallback {
		public void onGetSubscribeMessage(boolean success){}
	}

	////////////////////////////////////////////////////////////////////////////
	// 订阅号会话相关

	/**
	 * 从远程服务器分页获取订阅号会话消息。
	 * @param fetchMessagesCallback 从远程服务器加载消息资料时异步回调
	 */
	public void getConsultMessage(int pageNo, int subscribeId, final ChatroomManager.FetchMessagesCallback fetchMessagesCallback) {
		// A limit of 0 here becomes 15 in the full overload, and no time bounds are sent.
		getConsultMessage(pageNo, 0, subscribeId, fetchMessagesCallback);
	}


	///////下面是订阅号助手上新消息通知接口，有三版本
	///// 第一版本
    public void getConsultMessage(int pageNo, int limit, final int subscribeId, final ChatroomManager.FetchMessagesCallback fetchMessagesCallback) {
		getConsultMessage(pageNo, limit, 0, 0, subscribeId, fetchMessagesCallback);
	}

	////////第二版本
	public void getLastConsultMessage(int pageNo, int limit, final int subscribeId, final ChatroomManager.FetchMessagesCallback fetchMessagesCallback) {
		// The stored per-subscribe timestamp becomes startCreated, so only messages from that
		// point on are asked for; with nothing stored the value is 0 and the bound is left out.
		SharedPreferences sharedPreferences = Together.getInstance().getUserProfile();
		final String key = String.format(SUBSCRIBE_CONSULT_MESSAGE_LAST_UPDATED, subscribeId);
		long lastUpdated = sharedPreferences.getLong(key, 0);
		getConsultMessage(pageNo, limit, lastUpdated, 0, subscribeId, fetchMessagesCallback);
	}
	//////////第三版本
	public void getOldConsultMessage(int pageNo, int limit, final int subscribeId, final ChatroomManager.FetchMessagesCallback fetchMessagesCallback) {
		SharedPreferences sharedPreferences = Together.getInstance().getUserProfile();
		final String key = String.format(SUBSCRIBE_CONSULT_MESSAGE_LAST_UPDATED, subscribeId);
		long lastUpdated = sharedPreferences.getLong(key, 0);

		// The same timestamp is used as endCreated instead, bounding the request from the other
		// side.
		getConsultMessage(pageNo, limit, 0, lastUpdated, subscribeId, fetchMessagesCallback);
	}

	/**
	 * 根据开始和结束时间，直接获取某个订阅号的消息。
	 * @param pageNo
	 * @param limit
	 * @param startCreated
	 * @param endCreated
	 * @param subscribeId
	 * @param fetchMessagesCallback
     */
	public void getConsultMessage(int pageNo, int limit, long startCreated, long endCreated, final int subscribeId,
								   final ChatroomManager.FetchMessagesCallback fetchMessagesCallback) {
		NameValues pramas = new NameValues();
		// pageNo counts from 1 and a limit of 0 means 15: pageNo 2 with limit 0 gives start 15 and
		// limit 15, while pageNo 2 with limit 20 gives start 20.
		pageNo = (pageNo -1) < 0 ? 0: (pageNo-1);
		limit = limit == 0 ? 15 : limit;
		int start = pageNo * limit;

		pramas.put("start", start);
		pramas.put("limit", limit); // 默认15条记录为一页

		// Timestamps of 0 or less are left out, which is how the overloads without bounds pass 0.
		if(startCreated >0)
			pramas.put("startCreated", startCreated);
		if(endCreated >0)
			pramas.put("endCreated", endCreated);

		pramas.put("desc", "created");

		// The subscribe ID fills the path, rows are parsed as Message entities, and nothing is
		// stored locally here.
		findEntities(String.format(URL_SUBSCRIBE_CONSULT_MESSAGE, subscribeId), pramas, new TypeToken<ArrayList<Message>>(){}.getType(), new FindEntitiesCallback<Message>() {
			@Override
			public void onFindEntities(Result<Message> result) {
				// The result is passed on in every case; the second argument tells the callback
				// whether the main code was 200.
				if (fetchMessagesCallback != null)
					fetchMessagesCallback.onFetchMessages(result, (HttpURLConnection.HTTP_OK == result.getMainCode()));
			}
		});
	}
}
