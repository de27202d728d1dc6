/*
 * Keeps a local content-provider copy of the user's favorites in step with the server's favorites
 * endpoint. Remote queries go through findFavorites, which passes a typed list request to the
 * inherited findEntities. fetchFavorites wraps that call: it writes each returned row into the
 * provider with saveFavoriteInLocal and calls the caller's hooks before and after that write.
 * fetchLatestFavorites pages from a last-visited time read from the user profile, while
 * fetchOlderFavorites pages back from the oldest locally stored created time found by
 * minMaxCreated. Create and delete run the network call on an AsyncTask and change the provider
 * only when that call succeeds.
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
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.FavoriteContentProvider;
import com.welranex.together.entities.Favorite;
import com.welranex.together.entities.NameValues;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;

public class FavoriteManager extends EntityManager {
    public static final String URL_FAVORITES = "https://im.chatapp.example/favorites";
    /**
     * Preference key, namespaced by this class's canonical name, under which the last-visited
     * created time is read from the user profile; a missing key reads as 0.
     */
    private static final String FAVORITE_LAST_VISITED = FavoriteManager.class
            .getCanonicalName() + ".lastVisited";

    private HashSet<Integer> uploading = new HashSet<Integer>();

    public FavoriteManager(Context context) {
        super(context);
    }

    /**
     * Asks the server for up to limit favorites starting at the stored last-visited time. With no
     * stored time, 0 is passed, and fetchFavorites drops it, so the request has no lower bound.
     * The wrapper forwards both hooks to the caller and may prune local rows before the new rows
     * are saved.
     */
    public void fetchLatestFavorites(int limit,
                                     final FetchFavoritesCallback fetchFavoritesCallback) {
        SharedPreferences sps = Together.getInstance().getUserProfile();
        final long lastVisited = sps.getLong(FAVORITE_LAST_VISITED, 0);
        int l = limit;
        fetchFavorites(l, lastVisited, -1,
                new FetchFavoritesCallback() {

                    @Override
                    public void beforeSaveFavoritesInLocal(Result<Favorite> result) {
                        if (fetchFavoritesCallback != null) {
                            fetchFavoritesCallback
                                    .beforeSaveFavoritesInLocal(result);
                        }
                        // 如果服务端有更多记录，那么本地删除创建时间小于等于指定时间的记录
                        if (limit > 0 &&
                                result.getRows().size() < result.getTotal()) {
                            // This runs inside the before-save hook, after the caller's own hook,
                            // so the rows just fetched are inserted after the purge and survive
                            // it. Example: limit 20, 20 rows returned and a total of 57 passes the
                            // test, so local rows created at or before lastVisited are deleted.
                            // When lastVisited is 0, only rows with created at or below 0 match.
                            getContentResolver().delete(
                                    FavoriteContentProvider.CONTENT_URI,
                                    "created" + "<="
                                            + lastVisited, null);
                        }
                    }

                    @Override
                    public void onFetchFavorites(Result<Favorite> result) {
                        if (fetchFavoritesCallback != null) {
                            fetchFavoritesCallback.onFetchFavorites(result);
                        }
                    }
                });
    }

    public void fetchOlderFavorites(int limit,
                                    FetchFavoritesCallback fetchFavoritesCallback) {
        // minMaxCreated(0) gives the smallest local created time, or Long.MAX_VALUE when nothing
        // usable is stored. That value is still positive, so it is sent as endCreated with no
        // start bound.
        long minCreated = minMaxCreated(0);
        fetchFavorites(limit, -1, minCreated, fetchFavoritesCallback);
    }

    /**
     * Bounds are only sent when meaningful: limit when it is 0 or more, startCreated and
     * endCreated only when above 0, so -1 means no bound on that side. The desc=created pair is
     * added to every request.
     */
    public void fetchFavorites(int limit, long startCreated, long endCreated,
                               final FetchFavoritesCallback fetchFavoritesCallback) {
        NameValues nvs = new NameValues();
        if (limit >= 0) {
            nvs.put("limit", limit);
        }
        if (startCreated > 0) {
            nvs.put("startCreated", startCreated);
        }
        if (endCreated > 0) {
            nvs.put("endCreated", endCreated);
        }
        nvs.put("desc", "created");
        findFavorites(nvs, new FindFavoritesCallback() {

            @Override
            public void onFetchFavorites(Result<Favorite> result) {
                // A non-200 result is dropped here: neither hook runs and nothing is saved, so
                // callers get no callback for it.
                if (200 == result.getMainCode()) {
                    if (fetchFavoritesCallback != null) {
                        fetchFavoritesCallback.beforeSaveFavoritesInLocal(result);
                    }

                    // Rows are inserted one at a time through the provider; how an existing _id is
                    // treated is decided by the provider's insert.
                    for (Favorite favorite : result.getRows()) {
                        saveFavoriteInLocal(favorite);
                    }

                    if (fetchFavoritesCallback != null) {
                        fetchFavoritesCallback.onFetchFavorites(result);
                    }
                }
            }
        });
    }

    public void findFavorites(final NameValues nvs,
                              final FindFavoritesCallback findFavoritesCallback) {
        // The anonymous TypeToken subclass captures the generic ArrayList<Favorite> type so
        // Gson-based parsing can build Favorite objects from the response rows.
        Type t = new TypeToken<ArrayList<Favorite>>() {
        }.getType();
        findEntities(URL_FAVORITES, nvs, t,
                new FindEntitiesCallback<Favorite>() {

                    @Override
                    public void onFindEntities(Result<Favorite> result) {
                        if (findFavoritesCallback != null) {
                            findFavoritesCallback.onFetchFavorites(result);
                        }
                    }
                });
    }

    /**
     * The Favorite is built from the arguments and posted off the main thread. onPostExecute then
     * runs on the main thread: it shows a centered short toast, stores the Favorite returned by
     * createEntity locally and fires the callback. A null return skips all three, so the callback
     * never hears of a failure.
     */
    public boolean createFavorite(final int userId, final String nickname, final String avatar,
                                  final int type, final String notion, final String content, final CreateFavoriteCallback callback) {
        new AsyncTask<Void, Void, Favorite>() {

            @Override
            protected Favorite doInBackground(Void... params) {
                Favorite favorite = new Favorite(userId, nickname, avatar, type, notion, content);
                return createEntity(URL_FAVORITES, favorite, Favorite.class);
            }

            @Override
            protected void onPostExecute(Favorite favorite) {
                if (favorite != null) {
                    Toast toast = Toast.makeText(context, "已收藏", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    saveFavoriteInLocal(favorite);
                    if (callback != null) {
                        callback.onCreateFavorite(favorite);
                    }
                }
            }
        }.execute();
        return false;
    }

    /**
     * Copies every Favorite field, including the server _id, into provider columns of the same
     * names. Because the id is kept, findFavoriteInLocal and deleteFavoriteInLocal can address the
     * row through CONTENT_ID_URI_BASE. Returns the Uri the provider's insert gives.
     */
    private Uri saveFavoriteInLocal(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("_id",
                favorite.get_id());
        values.put("authorId",
                favorite.getAuthorId());
        values.put("nickname",
                favorite.getNickname());
        values.put("avatar",
                favorite.getAvatar());
        values.put("notion",
                favorite.getNotion());
        values.put("type",
                favorite.getType());
        values.put("content",
                favorite.getContent());
        values.put("created",
                favorite.getCreated());
        return getContentResolver().insert(FavoriteContentProvider.CONTENT_URI, values);
    }

    /**
     * Reads one row by appending the id to CONTENT_ID_URI_BASE. Returns null when the query yields
     * no cursor or zero rows. The id is not in the projection, so the passed favoriteId is used
     * for the result.
     */
    public Favorite findFavoriteInLocal(int favoriteId) {
        Favorite favorite = null;
        String[] PROJECTION = new String[]{
                "authorId",
                "nickname",
                "avatar",
                "type",
                "notion",
                "content",
                "created"
        };
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(
                FavoriteContentProvider.CONTENT_ID_URI_BASE, favoriteId), PROJECTION, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Columns are found by name, so the projection order does not matter, but every name
            // read here must be listed in PROJECTION.
            favorite = new Favorite(favoriteId, cursor.getInt(
                    cursor.getColumnIndex("authorId")),
                    cursor.getString(
                            cursor.getColumnIndex("nickname")),
                    cursor.getString(
                            cursor.getColumnIndex("avatar")),
                    cursor.getInt(
                            cursor.getColumnIndex("type")),
                    cursor.getString(
                            cursor.getColumnIndex("notion")),
                    cursor.getString(
                            cursor.getColumnIndex("content")),
                    cursor.getLong(
                            cursor.getColumnIndex("created")));
        }
        // Closed on both the found and the not-found path.
        if (cursor != null) {
            cursor.close();
        }
        return favorite;
    }

    /**
     * Deletes on the server first, at URL_FAVORITES/favoriteId, and removes the local row only
     * when that returns true. The callback receives the server result either way.
     */
    public void deleteFavorite(final int favoriteId, final DeleteFavoriteCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteEntity(URL_FAVORITES + "/" + favoriteId);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    deleteFavoriteInLocal(favoriteId);
                }
                if (callback != null) {
                    callback.onDeleteFavorite(result);
                }
            }
        }.execute((Void) null);
    }

    /**
     * Removes only the local row addressed by the id; no server call is made.
     */
    public void deleteFavoriteInLocal(int favoriteId) {
        Uri uri = ContentUris.withAppendedId(FavoriteContentProvider.CONTENT_ID_URI_BASE,
                favoriteId);
        getContentResolver().delete(uri, null, null);
    }

    /**
     * Returns the smallest created time in the local table when minOrMax is 0, or the largest for
     * any other value, through a min() or max() aggregate projection. A 0 result becomes
     * Long.MAX_VALUE for min and Long.MIN_VALUE for max, which keeps the value usable as a bound;
     * a row whose real created is 0 is treated the same way.
     */
    public long minMaxCreated(int minOrMax) {
        long created = Long.MAX_VALUE;
        ContentResolver cursolver = getContentResolver();
        Cursor cursor = cursolver.query(
                FavoriteContentProvider.CONTENT_URI,
                new String[]{(minOrMax == 0 ? "min(" : "max(")
                        + "created" + ")"},
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            created = cursor.getLong(0);
            if (created == 0) {
                if (minOrMax == 0) {
                    created = Long.MAX_VALUE;
                } else {
                    created = Long.MIN_VALUE;
                }
            }
            cursor.close();
        } else {
            // With no cursor or no rows, min keeps Long.MAX_VALUE and max becomes Long.MIN_VALUE,
            // matching the mapping above.
            if (minOrMax != 0) {
                created = Long.MIN_VALUE;
            }
        }
        return created;
    }

    /**
     * A class with empty methods rather than an interface, so callers override only the hook they
     * need. beforeSaveFavoritesInLocal runs before the rows are written locally and
     * onFetchFavorites runs after.
     */
    public static class FetchFavoritesCallback {
        public void onFetchFavorites(Result<Favorite> result) {
        }

        public void beforeSaveFavoritesInLocal(Result<Favorite> result) {
        }
    }

    /**
     * Receives server results whatever their code; nothing is saved locally on this path.
     */
    public interface FindFavoritesCallback {
        void onFetchFavorites(Result<Favorite> result);
    }

    public interface CreateFavoriteCallback {
        void onCreateFavorite(Favorite favorite);
    }

    public interface DeleteFavoriteCallback {
        void onDeleteFavorite(boolean result);
    }
}
