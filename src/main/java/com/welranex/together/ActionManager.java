/*
 * Sends friend requests, acceptances and deletions to a remote server, fetches the "new friend
 * action" records it keeps, and mirrors them into a local content provider; it also reads the
 * phone's contacts. Each network call runs in an AsyncTask: doInBackground sends JSON through an
 * HTTP helper and fills a Result with rows or error codes, then onPostExecute runs on the UI
 * thread to write local data and invoke the caller's callback. The list fetches form a chain:
 * fetchLatestNewFriendActions or fetchOlderNewFriendActions call fetchNewFriendActions, which
 * calls findNewFriendActions, which calls the inherited findEntities; each returned row is then
 * saved locally. Shared state lives in the user-profile SharedPreferences under the three key
 * constants below.
 */
package com.welranex.together;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.NewFriendActionContentProvider;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.NewFriendAction;
import com.welranex.together.network.HttpCallback;
import com.welranex.together.utils.CharacterParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ActionManager extends EntityManager {

	/**
	 * Profile key for a boolean that checkNewFriend sets to whether the server reported more than
	 * zero pending requests.
	 */
	public static final String USER_HAS_NEW_FRIEND = ActionManager.class.getCanonicalName() + ".hasNewFriend";
	
	/**
	 * Profile key for a long timestamp. fetchLatestNewFriendActions reads it as the lower bound on
	 * "updated" and falls back to 0 when it is absent.
	 */
	public static final String ACTION_LAST_VISITED = ActionManager.class.getCanonicalName() + ".lastVisited";
	/**
	 * Profile key for a boolean that updateNewFriendActionCount sets and consumeNewFriendAction
	 * clears.
	 */
	public static final String ACTION_UPDATED = ActionManager.class.getCanonicalName() + ".updated";
	
	public static final String URL_NEW_FRIEND = "https://im-server.example/_new_friend";
	public static final String URL_ACCEPT_FRIEND = "https://im-server.example/_accept_friend";
	public static final String URL_DELETE_FRIEND = "https://im-server.example/_delete_friend";
	public static final String URL_CHECK_CONTACT = "https://im-server.example/check_contact";
	/**
	 * Two requests use this endpoint: checkNewFriend adds "?action=pending" to get a count, and
	 * findNewFriendActions sends paged list queries to it.
	 */
	public static final String URL_NEW_FRIEND_ACTIONS = "https://im-server.example/new_friend_actions";
	public ActionManager(Context context) {
		super(context);
	}
	
	/**
	 * Set of message ids that isUploading checks. It is a plain HashSet and is not synchronized.
	 */
	private HashSet<Integer> uploading = new HashSet<Integer>();
	
	/**
	 * Sends a PUT with uid and note. On a 200 response, the single NewFriendAction that comes back
	 * is inserted locally and passed to the callback. The local insert happens only when a
	 * callback is supplied.
	 */
	public void newFriend(final int uid, final String note, final NewFriendCallback newFriendCallback) {
		new AsyncTask<Void, Void, Result<NewFriendAction>>() {
			
			@Override
			protected Result<NewFriendAction> doInBackground(Void... params) {
				// Final so that the anonymous HttpCallback can fill it in. The same object carries
				// either the parsed row or the error codes back to onPostExecute.
				final Result<NewFriendAction> result = new Result<NewFriendAction>();
				try {
					Map<String, Object> pramas = new HashMap<String, Object>();
					pramas.put("uid", uid);
					pramas.put("note", note);
					getHttpHelper().put(URL_NEW_FRIEND, 
							gson.toJson(pramas), 
							new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode)
								throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								result.getRows().add(gson.fromJson(responseString, NewFriendAction.class));
							} else {
								errorMessage(responseCode, responseString, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(responseCode);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				// Errors are reported here because the callback receives only a boolean, so
				// failures are surfaced before the result is returned.
				if (HttpURLConnection.HTTP_OK != result.getMainCode()) {
					showError(result);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result<NewFriendAction> result) {
				if (newFriendCallback != null) {
					if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
						// Safe on 200, because afterResponse adds exactly one row before it sets
						// mainCode. If fromJson throws, mainCode never becomes 200.
						NewFriendAction action = result.getRows().get(0);
						ContentValues values = new ContentValues();
						values.put("_id", action.get_id());
						values.put("fromId", action.getFromId());
						values.put("fromNickname", action.getFromNickname());
						values.put("fromAvatar", action.getFromAvatar());
						values.put("toId", action.getToId());
						values.put("toNickname", action.getToNickname());
						values.put("toAvatar", action.getToAvatar());
						values.put("state", action.getState());
						values.put("created", action.getCreated());
						values.put("updated", action.getUpdated());
						getContentResolver().insert(NewFriendActionContentProvider.CONTENT_URI, values);
						newFriendCallback.onNewFriend(action, true);
					} else {
						newFriendCallback.onNewFriend(null, false);
					}
				}
			}
			
		}.execute();
	}
	/**
	 * Callback classes in this file have empty default methods, so callers override only what they
	 * need.
	 */
	public static class NewFriendCallback {
		public void onNewFriend(NewFriendAction action, boolean successed) {}
	}
	
	/**
	 * Sends a PUT with actionId. On success it copies state, note and updated from the server's
	 * answer into the local row, then calls back.
	 */
	public void acceptNewFriend(final int actionId, final AcceptFriendCallback acceptFriendCallback) {
		new AsyncTask<Void, Void, Result<NewFriendAction>>() {
			
			@Override
			protected Result<NewFriendAction> doInBackground(Void... params) {
				final Result<NewFriendAction> result = new Result<NewFriendAction>();
				try {
					Map<String, Integer> pramas = new HashMap<String, Integer>();
					pramas.put("actionId", actionId);
					getHttpHelper().put(URL_ACCEPT_FRIEND, 
							gson.toJson(pramas), 
							new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode)
								throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								result.getRows().add(gson.fromJson(responseString, NewFriendAction.class));
							} else {
								errorMessage(responseCode, responseString, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(responseCode);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				if (HttpURLConnection.HTTP_OK != result.getMainCode()) {
					showError(result);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result<NewFriendAction> result) {
				if (acceptFriendCallback != null) {
					if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
						NewFriendAction action = result.getRows().get(0);
						ContentValues vlaues = new ContentValues();
						vlaues.put("state", action.getState());
						vlaues.put("note", action.getNote());
						vlaues.put("updated", action.getUpdated());
						getContentResolver().update(
								ContentUris.withAppendedId(NewFriendActionContentProvider.CONTENT_ID_URI_BASE, actionId), vlaues, null, null);
						acceptFriendCallback.onAcceptFriend(action, true);
					} else {
						acceptFriendCallback.onAcceptFriend(null, false);
					}
				}
			}
			
		}.execute();
	}
	public static class AcceptFriendCallback {
		public void onAcceptFriend(NewFriendAction action, boolean successed) {}
	}
	
	/**
	 * Sends a PUT with uid. This path parses no JSON, so only the IO and catch-all clauses apply,
	 * and mainCode is set before the error check.
	 */
	public void deleteFriend(final int uid, final DeleteFriendCallback deleteFriendCallback) {
		new AsyncTask<Void, Void, Result<Boolean>>() {
			
			@Override
			protected Result<Boolean> doInBackground(Void... params) {
				final Result<Boolean> result = new Result<Boolean>();
				try {
					Map<String, Integer> pramas = new HashMap<String, Integer>();
					pramas.put("uid", uid);
					getHttpHelper().put(URL_DELETE_FRIEND, 
							gson.toJson(pramas), 
							new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode)
								throws Exception {
							result.setMainCode(responseCode);
							if (HttpURLConnection.HTTP_OK != responseCode) {
								errorMessage(responseCode, responseString, result);
							}
						}
					});
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				if (HttpURLConnection.HTTP_OK != result.getMainCode()) {
					showError(result);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				// The local friend is removed on success whether or not a callback was given. The
				// other methods touch local data only inside their callback check.
				if (HttpURLConnection.HTTP_OK == result.getMainCode()) {
					Together.getInstance().getUserManager().deleteFriendInLocal(uid);
				} 
				if (deleteFriendCallback != null) {
					deleteFriendCallback.onDeleteFriend(HttpURLConnection.HTTP_OK == result.getMainCode());
				}
			}
			
		}.execute();
	}
	public static class DeleteFriendCallback {
		public void onDeleteFriend(boolean successed) {}
	}
	
	/**
	 * Asks the server how many requests are pending and stores the answer in USER_HAS_NEW_FRIEND.
	 * If "pending" is missing or null, no row is added and the stored flag is left as it was.
	 */
	public void checkNewFriend() {
		new AsyncTask<Void, Void, Result<Boolean>>() {
			@Override
			protected Result<Boolean> doInBackground(Void... params) {
				final Result<Boolean> result = new Result<Boolean>();
				try {
					getHttpHelper().get(URL_NEW_FRIEND_ACTIONS + "?action=pending",
							new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode) throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								JsonParser parser = new JsonParser();  //创建JSON解析器  
								// A body that is not a JSON object makes this cast throw, and the
								// outer catch-all then maps it to 4001.
								JsonObject json = (JsonObject) parser.parse(responseString);  //创建JsonObject对象
								if (json.has("pending") && !json.get("pending").isJsonNull()) {
									int pending = json.get("pending").getAsInt();
									// For example, pending 3 gives true and pending 0 gives false.
									result.getRows().add(pending > 0 ? true : false);
								}
							} else {
								errorMessage(responseCode, responseString, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(responseCode);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				if (HttpURLConnection.HTTP_OK != result.getMainCode()) {
					showError(result);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				// The isEmpty test is needed: a 200 response without "pending" leaves rows empty,
				// and get(0) would then throw.
				if (result.getMainCode() == HttpURLConnection.HTTP_OK && !result.getRows().isEmpty()) {
					SharedPreferences prefs = Together.getInstance().getUserProfile();
					prefs.edit().putBoolean(USER_HAS_NEW_FRIEND, result.getRows().get(0)).commit();
				}
			}
		}.execute();
	}
	
	/**
	 * Resets the ACTION_UPDATED flag. commit() writes it synchronously before returning.
	 */
	public void consumeNewFriendAction() {
		SharedPreferences sps = Together.getInstance().getUserProfile();
		sps.edit().putBoolean(ACTION_UPDATED, false).commit();
	}
	
	public void updateNewFriendActionCount() {
		// Limit 0 is used here only to learn the server total; whether there is any is written to
		// the profile.
		fetchLatestNewFriendActions(0, new FetchNewFriendActionsCallback() {
			@Override
			public void fetchCompleted(EntityManager.Result<NewFriendAction> result, boolean successed) {
				// On failure the flag keeps its previous value. On success, a total of 4 sets it
				// true and a total of 0 sets it false.
				if (successed) {
					SharedPreferences sps = Together.getInstance().getUserProfile();
					sps.edit().putBoolean(ACTION_UPDATED, result.getTotal() > 0).commit();
				}
			}
		});
	}
	
	/**
	 * Requests actions updated since the stored visit time, newest first, with no upper bound
	 * (-1). The wrapper callback adds a local cleanup step that runs before the rows are saved.
	 */
	public void fetchLatestNewFriendActions(final int limit, final FetchNewFriendActionsCallback fetchNewFriendActionsCallback) {
		SharedPreferences sps = Together.getInstance().getUserProfile();
		// With no stored visit time there is no lower bound, so a first call asks for every action.
		final long lastVisited = sps.getLong(ACTION_LAST_VISITED, 0);
		fetchNewFriendActions(limit, lastVisited, -1, new FetchNewFriendActionsCallback() {
			@Override
			public void beforeSaveToLocalStore(Result<NewFriendAction> result) {
				if (fetchNewFriendActionsCallback != null) {
					fetchNewFriendActionsCallback.beforeSaveToLocalStore(result);
				}
				// Applies only when the page is truncated. For example, with limit 20 and a server
				// total of 35, every local row with updated at or below lastVisited is deleted.
				// This hook runs before fetchNewFriendActions saves the new rows, so the delete
				// happens before the inserts. Limit 0, as used by updateNewFriendActionCount,
				// skips the delete.
				if (limit > 0 && result.getRows().size() < result.getTotal()) {
					getContentResolver().delete(NewFriendActionContentProvider.CONTENT_URI, "updated<=" + lastVisited, null);
				}
			}
			@Override
			public void fetchCompleted(Result<NewFriendAction> result, boolean successed) {
				if (fetchNewFriendActionsCallback != null) {
					fetchNewFriendActionsCallback.fetchCompleted(result, successed);
				}
			}
		});
	}
	
	public void fetchOlderNewFriendActions(int limit, FetchNewFriendActionsCallback fetchNewFriendActionsCallback) {
		// Uses the smallest local "updated" as the upper bound. With an empty store this is
		// Long.MAX_VALUE, which is positive, so it is still sent as endUpdated.
		long minUpdated = minMaxUpdated(0);
		fetchNewFriendActions(limit, -1, minUpdated, fetchNewFriendActionsCallback);
	}
	
	public static class FetchNewFriendActionsCallback {
		public void beforeSaveToLocalStore(Result<NewFriendAction> result) {}
		public void fetchCompleted(Result<NewFriendAction> result, boolean successed) {}
	}
	
	/**
	 * Builds the query from its arguments. limit is sent when it is 0 or more, so 0 is sent.
	 * startUpdated and endUpdated are sent only when positive, so -1 or 0 omits them. Ordering is
	 * always by updated, descending. On 200 it runs beforeSaveToLocalStore, saves each row, and
	 * then reports fetchCompleted; on failure it only reports.
	 */
	public void fetchNewFriendActions(final int limit, long startUpdated, long endUpdated, 
			final FetchNewFriendActionsCallback fetchNewFriendActionsCallback) {
		NameValues nvs = new NameValues();
		if (limit >= 0) {
			nvs.put("limit", limit);
		}
		if (startUpdated > 0) {
			nvs.put("startUpdated", startUpdated);
		}
		if (endUpdated > 0) {
			nvs.put("endUpdated", endUpdated);
		}
		nvs.put("desc", "updated");
		findNewFriendActions(nvs, new FindNewFriendActionsCallback() {
			@Override
			public void onFindNewFriendActions(Result<NewFriendAction> result) {
				if (result.getMainCode() == HttpURLConnection.HTTP_OK) {
					if (fetchNewFriendActionsCallback != null) {
						// Must come before the save loop, because fetchLatestNewFriendActions
						// deletes stale rows in this hook.
						fetchNewFriendActionsCallback.beforeSaveToLocalStore(result);
					}
					for (NewFriendAction action : result.getRows()) {
						saveNewFriendActionInLocal(action);
					}
				}
				if (fetchNewFriendActionsCallback != null) {
					fetchNewFriendActionsCallback.fetchCompleted(result, result.getMainCode() == HttpURLConnection.HTTP_OK);
				}
			}
		});
	}
	
	/**
	 * Hands the parameters to the inherited findEntities and forwards the result to the callback,
	 * if there is one.
	 */
	public void findNewFriendActions(NameValues nvs, final FindNewFriendActionsCallback findNewFriendActionsCallback) {
		findEntities(URL_NEW_FRIEND_ACTIONS, nvs,
				new TypeToken<ArrayList<NewFriendAction>>(){}.getType(), 
				new FindEntitiesCallback<NewFriendAction>() {
			@Override
			public void onFindEntities(Result<NewFriendAction> result) {
				if (findNewFriendActionsCallback != null) {
					findNewFriendActionsCallback.onFindNewFriendActions(result);
				}
			}
		});
	}
	
	public interface FindNewFriendActionsCallback {
		public void onFindNewFriendActions(Result<NewFriendAction> result);
	}
	
	/**
	 * Inserts every column, including the server's _id and the note, so local rows keep the server
	 * ids. Duplicate ids are handled by the provider.
	 */
	private void saveNewFriendActionInLocal(NewFriendAction action) {
		ContentValues values = new ContentValues();
		values.put("_id", action.get_id());
		values.put("fromId", action.getFromId());
		values.put("fromNickname", action.getFromNickname());
		values.put("fromAvatar", action.getFromAvatar());
		values.put("toId", action.getToId());
		values.put("toNickname", action.getToNickname());
		values.put("toAvatar", action.getToAvatar());
		values.put("note", action.getNote());
		values.put("state", action.getState());
		values.put("created", action.getCreated());
		values.put("updated", action.getUpdated());
		getContentResolver().insert(NewFriendActionContentProvider.CONTENT_URI, values);
	}
	
	public static class CheckContactsCallback {
		public void onCheckContacts(Result<NewFriendAction> result) {}
	}
	
	/**
	 * POSTs the list of mobile numbers as a JSON array and reads offset, total and rows from the
	 * response object. Unlike the other methods, it builds its own Gson and uses the
	 * application-wide HTTP helper. The callback receives the Result even when the request fails.
	 */
	public void checkContacts(final ArrayList<String> mobileList, final CheckContactsCallback checkContactsCallback) {
		// Created on the calling thread before the task starts, and filled in from the background
		// thread.
		final Result<NewFriendAction> result = new Result<NewFriendAction>();
		final Gson gson = new GsonBuilder().create(); 
		new AsyncTask<Void, Void, Result<NewFriendAction>>() {
			@Override
			protected Result<NewFriendAction> doInBackground(Void... params) {
				try {
					Together.getInstance().getHttpHelper().post(URL_CHECK_CONTACT, 
							gson.toJson(mobileList), 
							new HttpCallback() {
						@Override
						public void afterResponse(String responseString, int responseCode)
								throws Exception {
							if (HttpURLConnection.HTTP_OK == responseCode) {
								JsonParser jsonParser = new JsonParser();
								JsonElement jsonElement = jsonParser.parse(responseString);
								JsonObject object =  jsonElement.getAsJsonObject();
								//offset
								jsonElement = object.get("offset");
								// A missing offset or total becomes 0. A missing rows array leaves
								// the Result's rows as they were.
								result.setOffset(jsonElement == null ? 0 : jsonElement.getAsInt());
								//total
								jsonElement = object.get("total");
								result.setTotal(jsonElement == null ? 0 : jsonElement.getAsInt());
								//rows
								JsonArray array = object.getAsJsonArray("rows");
								if (array != null) {
									ArrayList<NewFriendAction> entities = gson.fromJson(array, 
											new TypeToken<ArrayList<NewFriendAction>>(){}.getType());
									result.setRows(entities);
								}
							} else {
								errorMessage(responseCode, responseString, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(responseCode);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException | UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				if (HttpURLConnection.HTTP_OK != result.getMainCode()) {
					showError(result);
				}
				return result;
			}
			@Override
			protected void onPostExecute(Result<NewFriendAction> result) {
				if (checkContactsCallback != null) {
					checkContactsCallback.onCheckContacts(result);
				}
			}
		}.execute();
	}
	
	/**
	 * With flag 0 it returns the minimum "updated" in the local store; with any other flag, the
	 * maximum. For example, stored values 100 and 250 give 100 for flag 0 and 250 otherwise. An
	 * empty store, or a 0 read from the row, gives Long.MAX_VALUE for min and Long.MIN_VALUE for
	 * max.
	 */
	private long minMaxUpdated(int flag) {
		long value = Long.MAX_VALUE;
		ContentResolver contentResolver = getContentResolver();
		// The aggregate is written straight into the projection, so the query returns a single row
		// with one column.
		Cursor cursor = contentResolver.query(NewFriendActionContentProvider.CONTENT_URI, 
				new String[] {(flag == 0 ? "min(" : "max(") + "updated" + ")"}, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			value = cursor.getLong(0);
			if (value == 0) {
				value = (flag == 0 ? Long.MAX_VALUE : Long.MIN_VALUE);
			}
			cursor.close();
		} else {
			value = (flag == 0 ? Long.MAX_VALUE : Long.MIN_VALUE);
		}
		return value;
	}
	
	/**
	 * Deletes the single local row whose id is appended to the item URI. It returns true unless
	 * the provider's delete returns -1.
	 */
	public boolean deleteNewFriendActionInLocal(int actionId) {
		return getContentResolver().delete(ContentUris.withAppendedId(NewFriendActionContentProvider.CONTENT_ID_URI_BASE, actionId), null, null) != -1;
	}
	
	/**
	 * Reads every phone-number row from the system contacts, so a contact with two numbers
	 * produces two entries. Rows with an empty number are skipped.
	 */
	public ArrayList<Contact> getMobileContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		ContentResolver resolver = getContentResolver();
		String[] PHONES_PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(phoneCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor.getString(phoneCursor.
						getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				Contact contact = new Contact(contactName, phoneNumber);
				// The first character of the string getSelling returns, upper-cased, becomes
				// sortletter; for example, "abc" gives "A". If the string is empty, sortletter
				// stays null.
				String pinyin = CharacterParser.getInstance().getSelling(contactName);
				if (!TextUtils.isEmpty(pinyin)) {
					String sortString = pinyin.substring(0, 1).toUpperCase();
					contact.sortletter = sortString;
				}
				contacts.add(contact);
			}
			phoneCursor.close();
		}
		return contacts;
	}
	
	/**
	 * Plain holder for one name and number pair. getMobileContacts sets only name, phoneNumber and
	 * sometimes sortletter, and leaves avatar null.
	 */
	public static class Contact {
		public String name;
		public String phoneNumber;
		public String avatar;
		public String sortletter;

		public Contact(String name, String phoneNumber) {
			this.name = name;
			this.phoneNumber = phoneNumber;
		}
	}
	
	/**
	 * True only if messageId is currently in the uploading set.
	 */
	public boolean isUploading(int messageId) {
		return uploading.contains(messageId);
	}
}
