/*
 * Fetches user and friend records from the server through the inherited EntityManager helpers, and
 * keeps a copy of the friend list in the contact content provider. fetchFriends writes each
 * returned friend into the CONTACT table with a sort letter taken from the nickname's pinyin, then
 * stores the newest update time and the friend count in the user profile preferences.
 * findUserByIdInLocal and findUsersInLocal read those rows back into User objects. Network results
 * reach callers only through the nested callback interfaces. updateUser and submitReply run their
 * requests in an AsyncTask and report back from onPostExecute, which runs on the main thread.
 */
package com.welranex.together;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.ContactContentProvider;
import com.welranex.together.entities.Action;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Reply;
import com.welranex.together.entities.User;
import com.welranex.together.entities.UserInfo;
import com.welranex.together.network.Connection;
import com.welranex.together.utils.CharacterParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class UserManager extends EntityManager {
    public static final String URL_USERS = "https://im.server.example/users";
    public static final String URL_FRIENDS = "https://im.server.example/friends";
    /**
     * Preference key for the largest updated value seen in the latest successful friend sync.
     */
    private static final String USER_LAST_UPDATED = "UserLastUpdated";
    /**
     * Preference key that holds a friend count, not a time: the size of the last non-null friend
     * list.
     */
    public static final String USER_FRIENS_UPDATED = "UserFriendsUpdated";
    /**
     * Message ids checked by isUploading; nothing in this class adds to the set.
     */
    private HashSet<Integer> uploading = new HashSet<>();

    public UserManager(Context context) {
        super(context);
    }

    /**
     * With reload true, the request asks for every row with limit Integer.MAX_VALUE, and the
     * stored timestamp is ignored. Otherwise no limit is sent, so the server's default applies.
     */
    public void fetchFriends(final boolean reload) {
        NameValues nvs = new NameValues();
        final SharedPreferences sp = Together.getInstance().getUserProfile();

        if (reload)
            nvs.put("limit", Integer.MAX_VALUE);
        // Asks the server to order results by the updated field, descending.
        nvs.put("desc", "updated");

        findEntities(URL_FRIENDS, nvs, new TypeToken<ArrayList<User>>() {
        }.getType(), new FindEntitiesCallback<User>() {
            @Override
            public void onFindEntities(Result<User> result) {

                // On any code other than 200, neither the provider nor the preferences are
                // touched.
                if (result.getMainCode() == 200) {
                    CharacterParser characterParser = CharacterParser.getInstance();
                    ContentResolver cr = context.getContentResolver();
                    ArrayList<User> users = result.getRows();
                    // Previous count, or 0 if none has been stored yet.
                    int oldFriends = sp.getInt(USER_FRIENS_UPDATED, 0);
                    SharedPreferences.Editor editor = sp.edit();

                    // Running maximum of updated. For example, with 1000 stored, friends updated
                    // 900 and 1200 leave 1200. With reload true the start is Long.MIN_VALUE, so
                    // even older values replace it.
                    long lastUpdated = reload ? Long.MIN_VALUE : sp.getLong(USER_LAST_UPDATED, Long.MIN_VALUE);

                    if (users != null) {
                        for (User user : users) {
                            ContentValues values = new ContentValues();
                            // The row id is the server's user id, so deleteFriendInLocal and
                            // findUserByIdInLocal address the same row by that uid.
                            values.put("_id", user.get_id());
                            values.put("avatar", user.getAvatar());
                            values.put("nickname", user.getNickname());
                            values.put("qrcode", user.getQrcode());
                            values.put("gender", user.getGender());
                            values.put("account", user.getAccount());
                            values.put("location", user.getLocation());
                            values.put("signature", user.getSignature());

                            // first pinyin letter of the nickname, used for alphabetical grouping
                            String pinyin = characterParser.getSelling(user.getNickname());
                            // An empty pinyin leaves sortletter out of the inserted values.
                            if (!TextUtils.isEmpty(pinyin))
                                values.put("sortletter", pinyin.substring(0, 1).toUpperCase(Locale.getDefault()));

                            // Keeps the largest updated value among the returned friends.
                            if (lastUpdated < user.getUpdated())
                                lastUpdated = user.getUpdated();

                            cr.insert(ContactContentProvider.CONTENT_URI, values);
                        }

                        // The count is written only when it changes. For example, a stored 3 and 5
                        // returned rows stores 5, and an empty list with a stored 3 stores 0.
                        if (oldFriends != users.size())
                            editor.putInt(USER_FRIENS_UPDATED, users.size()).commit();
                    }

                    // Runs even when rows is null. In that case the stored value is written back
                    // unchanged, or Long.MIN_VALUE is written on reload.
                    editor.putLong(USER_LAST_UPDATED, lastUpdated).commit();
                }
            }
        });
    }

    /**
     * Returns the number of rows the provider reports deleted, which is 0 when no row has that id.
     */
    public int deleteFriendInLocal(int uid) {
        Uri uri = ContentUris.withAppendedId(ContactContentProvider.CONTENT_ID_URI_BASE, uid);
        return context.getContentResolver().delete(uri, null, null);
    }

    public interface FetchUsersCallBack {
        void onFetchUsers(Result<User> result);
    }

    /**
     * Forwards every result whatever its code. A null callback simply drops it.
     */
    public void fetchUsers(final NameValues nvs, final FetchUsersCallBack fetchUsersCallBack) {
        findEntities(URL_USERS, nvs, new TypeToken<ArrayList<User>>() {
        }.getType(), new FindEntitiesCallback<User>() {
            @Override
            public void onFindEntities(Result<User> result) {
                if (fetchUsersCallBack != null)
                    fetchUsersCallBack.onFetchUsers(result);
            }
        });
    }

    public interface FetchUserInfoCallBack {
        void onFetchUserInfo(UserInfo userInfo);
    }

    public interface FetchUserCallBack {
        void onFetchUser(User user);
    }

    /**
     * The callback fires only for code 200 with at least one row, so a failure gives the caller no
     * call at all.
     */
    public void fetchUserById(int uid, final FetchUserCallBack fetchUserCallBack) {
        findEntityById(URL_USERS, uid, User.class, new FindEntityByIdCallback<User>() {
            @Override
            public void onFindEntityById(Result<User> result) {
                if (fetchUserCallBack != null && result.getMainCode() == 200 && result.getRows().size() > 0)
                    fetchUserCallBack.onFetchUser(result.getRows().get(0));
            }
        });
    }

    public interface FetchActionCallBack {
        void onFetchAction(Action action);
    }

    /**
     * Requests URL_USERS/uid with nvs as parameters and passes back only the first row, under the
     * same 200-and-non-empty rule.
     */
    public <T> void fetchUserByIdWithAction(int uid, NameValues nvs, final FetchUserInfoCallBack fetchUserCallBack) {
        findEntityWithParam(URL_USERS + "/" + uid, nvs, UserInfo.class, new FindEntityByIdCallback<UserInfo>() {
            @Override
            public void onFindEntityById(Result<UserInfo> result) {
                if (fetchUserCallBack != null && result.getMainCode() == 200 && result.getRows().size() > 0) {
                    UserInfo userInfo = result.getRows().get(0);
                    fetchUserCallBack.onFetchUserInfo(userInfo);
                }
            }
        });
    }

    /**
     * The id is appended to the caller's url as a path segment, and only the first returned Action
     * is delivered.
     */
    public void fetchLastActionById(String url, int id, NameValues nvs, final FetchActionCallBack fetchActionCallBack) {
        findEntityWithParam(url + "/" + id, nvs, Action.class, new FindEntityByIdCallback<Action>() {
            @Override
            public void onFindEntityById(Result<Action> result) {
                if (fetchActionCallBack != null && result.getMainCode() == 200 && result.getRows().size() > 0) {
                    fetchActionCallBack.onFetchAction(result.getRows().get(0));
                }
            }
        });
    }

    public interface UpdateUserCallBack {
        void updatedCompleted(HashMap<String, String> properties, boolean status);
    }

    /**
     * properties is changed in place: a given avatar path is replaced by the uploaded URL, and the
     * same map goes to the callback. The status is true when updateEntity returned a non-null
     * User.
     */
    public void updateUser(final int uid, final HashMap<String, String> properties, final UpdateUserCallBack updateUserCallBack) {
        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... params) {
                // a local avatar path is uploaded first and replaced by the resulting URL
                if (properties.containsKey("avatar")) {
                    // The upload runs on the background thread before the update, so the JSON body
                    // already carries the returned URL.
                    String imageUrl = Connection.uploadFile(properties.get("avatar"));
                    properties.put("avatar", imageUrl);
                }

                return updateEntity(URL_USERS + "/" + uid, gson.toJson(properties), User.class);
            }

            @Override
            protected void onPostExecute(User user) {
                if (updateUserCallBack != null) {
                    updateUserCallBack.updatedCompleted(properties, user != null);
                }
            }
        }.execute();
    }

    public interface SubmitReplyCallBack {
        void onSubmit(Reply reply);
    }

    /**
     * The callback receives createEntity's result as it is, so it must cope with whatever that
     * returns on failure.
     */
    public void submitReply(final String url, final Reply reply, final SubmitReplyCallBack submitReplyCallBack) {
        new AsyncTask<Void, Void, Reply>() {
            @Override
            protected Reply doInBackground(Void... voids) {
                return createEntity(url, reply, Reply.class);
            }

            @Override
            protected void onPostExecute(Reply result) {
                if (submitReplyCallBack != null) {
                    submitReplyCallBack.onSubmit(result);
                }
            }
        }.execute();
    }

    /**
     * Returns null when the cursor is null or empty. The id comes from the argument, so _id is not
     * in the projection.
     */
    public User findUserByIdInLocal(int uid) {
        User user = null;

        String[] PROJECTION = new String[]{
                "account",
                "nickname",
                "avatar",
                "qrcode",
                "gender",
                "signature",
                "location",
                "longitude",
                "latitude",
                "sortletter",};

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContentUris.withAppendedId(ContactContentProvider.CONTENT_ID_URI_BASE, uid), PROJECTION, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            // Only the first row is read, since the URI addresses a single id.
            cursor.moveToFirst();
            user = new User(
                    uid,
                    cursor.getString(cursor.getColumnIndex("account")),
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("qrcode")),
                    cursor.getString(cursor.getColumnIndex("nickname")),
                    cursor.getString(cursor.getColumnIndex("gender")),
                    cursor.getString(cursor.getColumnIndex("signature")),
                    cursor.getString(cursor.getColumnIndex("location")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude"))
            );

            user.setSortletter(cursor.getString(cursor.getColumnIndex("sortletter")));
        }

        // The cursor is closed on both the found and not-found paths.
        if (cursor != null) {
            cursor.close();
        }

        return user;
    }

    /**
     * selection, selectionArgs and sortOrder pass straight to the provider. The result is an empty
     * list when the cursor is null or has no rows.
     */
    public ArrayList<User> findUsersInLocal(String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<User> users = new ArrayList<>();

        String[] PROJECTION = new String[]{
                "_id",
                "account",
                "nickname",
                "avatar",
                "qrcode",
                "gender",
                "signature",
                "location",
                "longitude",
                "latitude",
                "sortletter"
        };

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactContentProvider.CONTENT_URI, PROJECTION, selection, selectionArgs, sortOrder);

        // A null cursor ends the loop at once, and moveToNext advances from before the first row.
        while (cursor != null && cursor.moveToNext()) {
            User user = new User(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("account")),
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("qrcode")),
                    cursor.getString(cursor.getColumnIndex("nickname")),
                    cursor.getString(cursor.getColumnIndex("gender")),
                    cursor.getString(cursor.getColumnIndex("signature")),
                    cursor.getString(cursor.getColumnIndex("location")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getDouble(cursor.getColumnIndex("latitude"))
            );

            user.setSortletter(cursor.getString(cursor.getColumnIndex("sortletter")));

            users.add(user);
        }

        if (cursor != null) {
            cursor.close();
        }

        return users;
    }

    /**
     * Only checks membership in the set.
     */
    public boolean isUploading(int messageId) {
        return uploading.contains(messageId);
    }
}
