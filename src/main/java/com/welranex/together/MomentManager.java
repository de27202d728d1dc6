/*
 * Keeps moments in step between a server REST API and a local content provider. Fetches go through
 * the inherited findEntities and findEntityById, then saveMomentInLocal writes each returned row
 * into the provider, and only then are the caller's callbacks run. A new moment is first stored
 * locally under a temporary id with the resend flag set, then uploaded in an AsyncTask; on success
 * the temporary row is deleted and the server's moment is inserted in its place. Praises and
 * comments are JSON arrays held in columns of the moment row, and they are rewritten only after
 * the server confirms a change. Last-visited times and unread counts live in the user profile
 * SharedPreferences.
 */
package com.welranex.together;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.MomentContentProvider;
import com.welranex.together.entities.Comment;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.User;
import com.welranex.together.network.Connection;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Relies on EntityManager for the context, gson, getContentResolver and the HTTP helpers
 * (createEntity, deleteEntity, findEntities). The uploading set is the only mutable state held by
 * the manager itself.
 */
public class MomentManager extends EntityManager {
    /**
     * Base path for every moment endpoint. Single moments, praises and comments are reached by
     * appending "/id", "/id/praises" or "/id/comments".
     */
    public static final String URL_MOMENTS = "https://api.together.example/moments";
    public static final String URL_COMMENTS = "https://api.together.example/comments";

    /**
     * Both methods are empty defaults, so a caller overrides only the one it needs.
     */
    public static class UploadMomentCallBack {
        /**
         * Only newMoment calls this, after the local insert and before the upload starts.
         * resendMoment goes straight to the upload and never calls it.
         */
        public void afterSavedInLocalStore() {

        }

        /**
         * @param moment
         * @param succeed  上传的过程是否成功
         *                 当succeed = true moment,表示成功,可以拿到生成的moment.而后就可以通知UI界面了
         *                 当succeed = false moment 表示失败,但是本地保存成功了.UI上需要提示,供用户重新发送. 而后可以通过resend 机制重新发送
         */
        public void uploadCompleted(Moment moment, boolean succeed) {

        }
    }

    /**
     * A concrete class with no-op methods, so fetchLatestMoments can wrap a caller's callback and
     * override only what it needs.
     */
    public static class FetchMomentsCallBack {
        /**
         * 在数据传入UI之前触发这个方法.用户数据的先期处理
         *
         * @param result
         */
        public void beforeSaveToLocalStore(Result<Moment> result) {

        }

        /**
         * Runs for every response, failures included, so implementations must check getMainCode
         * themselves.
         */
        public void onFetchMoments(Result<Moment> result) {
        }
    }


    /**
     * fetchMomentById calls only onFetchMomentById; the before-save hook is not called by the code
     * here.
     */
    public static class FetchMomentByIdCallback {
        public void beforeSaveToLocalStore(Moment moment) {

        }

        /**
         * Called only when the server answered 200 and the moment has already been saved locally.
         * On any other code the caller hears nothing.
         */
        public void onFetchMomentById(Moment moment) {
        }
    }

    /**
     * succeed is the outcome of the server delete. The local row is removed only when it is true.
     */
    public static class OnDeleteMomentCallback {
        public void onExecute(boolean succeed) {

        }
    }

    public MomentManager(Context context) {
        super(context);
    }

    /**
     * On a 200 response the first returned row is taken as the moment and written to the provider
     * before the callback runs, so a listener that re-reads the store already sees it.
     */
    public void fetchMomentById(int momentId, final FetchMomentByIdCallback fetchMomentByIdCallback) {
        findEntityById(URL_MOMENTS, momentId, Moment.class, new FindEntityByIdCallback<Moment>() {
            @Override
            public void onFindEntityById(Result<Moment> result) {
                Moment moment = null;
                if (result.getMainCode() == 200) {
                    moment = result.getRows().get(0);
                    saveMomentInLocal(moment);
                }
                if (fetchMomentByIdCallback != null && moment != null) {
                    fetchMomentByIdCallback.onFetchMomentById(moment);
                }
            }
        });
    }

    /**
     * Same as the three-argument form, with no caller callback.
     */
    public void fetchLatestMoments(int limit, final long lastVisited) {
        fetchLatestMoments(limit, lastVisited, null);
    }

    /**
     * Fetches moments created after lastVisited, newest first, with no upper bound (endCreated
     * -1). It wraps the caller's callback so gap handling can run before the rows are saved.
     */
    public void fetchLatestMoments(final int limit, final long lastVisited, final FetchMomentsCallBack fetchMomentCallBack) {
        fetchMoments(limit, lastVisited, -1, new FetchMomentsCallBack() {
            @Override
            public void beforeSaveToLocalStore(Result<Moment> result) {
                if (fetchMomentCallBack != null) {
                    fetchMomentCallBack.beforeSaveToLocalStore(result);
                }
                // When the server holds more new moments than were returned, the local list would
                // have a hole between the fetched page and older rows. Those older rows are
                // deleted first, before the new page is inserted. Example: limit 20, total 35 → 20
                // rows arrive, so every row created at or before lastVisited is dropped. A limit
                // of 0, as used for unread counting, never deletes.
                if (limit > 0 && result.getRows().size() < result.getTotal()) {
                    // 本地数据和服务器数据有间隙,
                    getContentResolver().delete(MomentContentProvider.CONTENT_URI, "created<=" + lastVisited, null);
                }
            }

            @Override
            public void onFetchMoments(Result<Moment> result) {
                if (fetchMomentCallBack != null) {
                    fetchMomentCallBack.onFetchMoments(result);
                }
            }
        });
    }

    /**
     * Pages backwards from the oldest local moment. On an empty store minMaxCreated(0) gives
     * Long.MIN_VALUE, which fails the > 0 test in fetchMoments, so no endCreated is sent and the
     * newest moments are fetched instead.
     */
    public void fetchOlderMoments(int limit, FetchMomentsCallBack fetchMomentCallBack) {
        fetchMoments(limit, -1, minMaxCreated(0), fetchMomentCallBack);
    }

    /**
     * A negative limit and non-positive timestamps are left out of the query, so -1 means
     * "unbounded" for each of them. Results are always ordered by created, descending.
     */
    public void fetchMoments(int limit, long startCreated, long endCreated, final FetchMomentsCallBack fetchMomentCallBack) {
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

        findEntities(URL_MOMENTS, nvs, new TypeToken<ArrayList<Moment>>() {
            }.getType(),
                new FindEntitiesCallback<Moment>() {
                    @Override
                    public void onFindEntities(Result<Moment> result) {
                        // Rows are saved only for 200 responses, and the before-save hook sees the
                        // result first, so it can delete local rows or adjust the result before
                        // insertion.
                        if (200 == result.getMainCode()) {
                            if (fetchMomentCallBack != null) {
                                fetchMomentCallBack.beforeSaveToLocalStore(result);
                            }
                            for (Moment moment : result.getRows()) {
                                saveMomentInLocal(moment);
                            }
                        }
                        // Runs whatever the response code, after any saves.
                        if (fetchMomentCallBack != null) {
                            fetchMomentCallBack.onFetchMoments(result);
                        }
                    }
                });
    }

    /**
     * Reads the stored fields back in projection order (type, notion, context, content) and
     * uploads them again under the same id and row Uri. On success that local row is then deleted.
     * If no row exists for momentId, nothing is sent and the callback is not called.
     */
    public void resendMoment(int momentId, UploadMomentCallBack uploadMomentCallBack) {
        ContentResolver cr = context.getContentResolver();
        Uri momentUri = android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId);
        Cursor cursor = cr.query(momentUri, new String[]{
            "type",
            "notion",
            "context",
            "content"}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int type = cursor.getInt(0);
            String notion = cursor.getString(1);
            String source = cursor.getString(2);
            String content = cursor.getString(3);
            User user = Together.getInstance().getMyself();
            sendMoment(type, notion, source, content, user, momentId, momentUri, uploadMomentCallBack);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * @param uploadMomentCallBack 在该方法的触发过程中，上传完成将会多次触发uploadMomentCallBack里的uploadCompleted方法
     */
    public void resendAllMoment(UploadMomentCallBack uploadMomentCallBack) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MomentContentProvider.CONTENT_URI,
                new String[]{"_id"},
                "sendFlag=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                resendMoment(cursor.getInt(0), uploadMomentCallBack);
            }
            cursor.close();
        }
    }

    /**
     * True as soon as one row has sendFlag 1. Either branch closes a non-null cursor.
     */
    public boolean hasResendMoment() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MomentContentProvider.CONTENT_URI,
                new String[]{"_id"},
                "sendFlag=1", null, null);
        boolean hasResendMoment = false;
        if (cursor != null && cursor.moveToFirst()) {
            hasResendMoment = true;
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return hasResendMoment;
    }

    /**
     * Keys in the user profile preferences. The two last-visited entries hold created timestamps,
     * and the two count entries hold totals from the last successful server query.
     */
    private static final String MOMENT_LAST_VISITED = "MomentLastVisited";

    private static final String COMMENT_LAST_VISITED = "CommentLastVisited";

    public static final String UNREAD_COMMENTS_COUNT = "UnreadCommentsCount";

    private static final String UNREAD_MOMENTS_COUNT = "UnreadMomentsCount";

    /**
     * Moments created before this time count as seen in the unread count.
     */
    public void saveMomentLastVisited(long lastVisited) {
        // commit writes synchronously, so the value is stored before the method returns.
        Together.getInstance().getUserProfile().edit().putLong(MOMENT_LAST_VISITED, lastVisited).commit();
    }

    public void saveCommentLastVisited(long lastVisited) {
        SharedPreferences sp = Together.getInstance().getUserProfile();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(COMMENT_LAST_VISITED, lastVisited).commit();
    }

    /**
     * A stored -1 means "never set". The first call seeds the value with the newest local moment's
     * created time and persists it, so later unread-comment counts start from there. On an empty
     * store minMaxCreated(1) yields Long.MAX_VALUE, and that is what gets saved.
     */
    public long getCommentLastVisited() {
        SharedPreferences sp = Together.getInstance().getUserProfile();
        long lastVisited = sp.getLong(COMMENT_LAST_VISITED, -1);
        if (lastVisited == -1) {
            lastVisited = minMaxCreated(1);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(COMMENT_LAST_VISITED, lastVisited).commit();
        }
        return lastVisited;
    }

    public static interface NewMomentCallBack {
        /**
         * moment存储到本地存储器完成后触发该调用.表面用户界面可以显示了.等待网络上传回执
         */
        public void afterSavedInLocalStore();
    }

    /**
     * Does nothing when both notion and content are empty. Otherwise the moment gets a temporary
     * id, the current time as created, and the resend flag, and it is stored before the upload
     * starts. If the upload fails, the row stays behind for resendMoment.
     */
    public void newMoment(int type, String notion, String source, String content, UploadMomentCallBack uploadMomentCallBack) {
        User user = Together.getInstance().getMyself();
        if (!TextUtils.isEmpty(notion) || !TextUtils.isEmpty(content)) {
            int momentId = getTempMomentId();
            Moment moment = new Moment(momentId
                , user.get_id()
                , user.getNickname()
                , user.getAvatar()
                , type, notion, source, content, System.currentTimeMillis());
            moment.setSendFlag(Moment.FLAG_RESEND);

            Uri rowUri = saveMomentInLocal(moment);

            if (uploadMomentCallBack != null) {
                uploadMomentCallBack.afterSavedInLocalStore();
            }

            //通过网络上传
            sendMoment(type, notion, source, content, user, momentId, rowUri, uploadMomentCallBack);
        }
    }

    /**
     * onFetchMoments carries comments here; it receives every response unfiltered.
     */
    public static interface FetchCommentsCallBack {
        /**
         * 服务器返回后就将数据传入UI,毫无保留
         *
         * @param result
         */
        public void onFetchMoments(Result<Comment> result);
    }

    /**
     * 获取comments 信息 ,
     *
     * @param limit              获取的最大行数
     * @param startCreated       最小的时间戳
     * @param endCreated         最大的时间戳
     * @param fetchCommentsCallBack
     */
    public void fetchComments(int limit, long startCreated, long endCreated, final FetchCommentsCallBack fetchCommentsCallBack) {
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

        findEntities(URL_COMMENTS, nvs, new TypeToken<ArrayList<Comment>>() {
            }.getType(),
                new FindEntitiesCallback<Comment>() {
                    @Override
                    public void onFindEntities(Result<Comment> result) {
                        if (fetchCommentsCallBack != null) {
                            fetchCommentsCallBack.onFetchMoments(result);
                        }

                    }
                });
    }

    /**
     * 上传有时间过程. 进行异步处理
     *
     * @param type
     * @param notion
     * @param source
     * @param content
     * @param user
     * @param tempMomentId      临时的id 用于多个moment 上传时标识id
     * @param uploadMomentCallBack
     */
    private void sendMoment(final int type, final String notion, final String source, final String content, final User user, final int tempMomentId, final Uri rowUri, final UploadMomentCallBack uploadMomentCallBack) {
        // Marked before the task starts, so isUploading(tempMomentId) is true from the moment
        // sendMoment returns until onPostExecute runs.
        uploading.add(tempMomentId);
        new AsyncTask<Void, Void, Moment>() {
            // Captured when the task object is built on the calling thread, and then used from
            // both the background and UI phases.
            ContentResolver cr = context.getContentResolver();

            @Override
            protected Moment doInBackground(Void... params) {
                getHttpHelper();
                boolean uploadAll = true;
                String serializedContent = null;
                // Only link and picture moments get extra processing. Any other type leaves
                // serializedContent null.
                switch (type) {
                    // A local file icon is uploaded first, and the row's content is rewritten with
                    // the returned path. If the icon upload returns null, the link goes as it was
                    // given.
                    case Moment.TYPE_LINK: {
                        Link link = null;
                        link = gson.fromJson(content, Link.class);
                        String iconPath = link.getIcon();
                        // The link goes as it is unless its icon is a file that uploads.
                        serializedContent = content;
                        if (!TextUtils.isEmpty(iconPath)) {
                            // Only icons with a file scheme are uploaded. Once the icon upload
                            // succeeds, the row is rewritten with the new icon path, so a later
                            // resend finds a remote path and does not upload it again.
                            if (TextUtils.equals("file", Uri.parse(iconPath).getScheme())) {
                                iconPath = Connection.uploadFile(iconPath);
                                if (iconPath != null) {
                                    link.setIcon(iconPath);
                                    serializedContent = gson.toJson(link);
                                    ContentValues values = new ContentValues();
                                    values.put("content", serializedContent);
                                    cr.update(rowUri, values, null, null);
                                }
                            } else if (TextUtils.equals("http", Uri.parse(iconPath).getScheme())) {
                                serializedContent = content;
                                ContentValues values = new ContentValues();
                                values.put("content", serializedContent);
                                cr.update(rowUri, values, null, null);
                            }
                        }
                    }

                    break;
                    // content must be a JSON array of image strings.
                    case Moment.TYPE_PICTURES: {
                        ArrayList<String> imgs = gson.fromJson(content, new TypeToken<ArrayList<String>>() {
                            }.getType());
                        for (int i = 0; i < imgs.size(); i++) {
                            String img = imgs.get(i);
                            // Only file-scheme entries are uploaded. After each success the array
                            // is stored back in the row at once, so a resend after a partial
                            // failure uploads only the entries still pointing at files.
                            if (TextUtils.equals("file", Uri.parse(img).getScheme())) {
                                img = Connection.uploadFile(img);
                                if (!TextUtils.isEmpty(img)) {
                                    imgs.set(i, img);
                                    serializedContent = gson.toJson(imgs);
                                    ContentValues values = new ContentValues();
                                    values.put("content", serializedContent);
                                    cr.update(rowUri, values, null, null);
                                } else {
                                    uploadAll = false;
                                }
                            }
                        }
                        // uploadAll stays true when every file uploaded or when no entry was a
                        // file. Example: two entries that are already remote paths → nothing is
                        // uploaded, and the array is reserialized unchanged.
                        if (uploadAll) {
                            serializedContent = gson.toJson(imgs);
                        }
                    }
                    break;
                }
                Moment moment = null;
                // Types other than 1 and 2, or pictures of which no upload went through, reach this
                // point with no content, so the three-argument constructor is used.
                if (serializedContent == null) {
                    moment = new Moment(type, notion, source);
                } else {
                    moment = new Moment(type, notion, source, serializedContent);
                }
                // Posts the moment to the server. A null result is treated as a failed upload in
                // onPostExecute.
                moment = createEntity(URL_MOMENTS, moment, Moment.class);
                return moment;
            }

            @Override
            protected void onPostExecute(Moment moment) {
                // Cleared on the UI thread whatever the outcome, so isUploading turns false before
                // the callback runs.
                uploading.remove(tempMomentId);
                // On success the temporary row is deleted and the returned moment is inserted
                // under the server's id. The author fields and the caller's type, notion, context
                // and content are copied on first.
                if (moment != null) {
                    cr.delete(rowUri, null, null);
                    moment.setAuthorId(user.get_id());
                    moment.setNickname(user.getNickname());
                    moment.setAvatar(user.getAvatar());
                    moment.setType(type);
                    moment.setNotion(notion);
                    moment.setContext(source);
                    moment.setContent(content);
                    saveMomentInLocal(moment);
                } else {
                    // On failure the flagged row stays, and observers of the moment Uri are still
                    // notified so they re-query and can show it as unsent.
                    cr.notifyChange(MomentContentProvider.CONTENT_URI, null);
                }
                if (uploadMomentCallBack != null) {
                    // succeed is simply whether the server returned a moment.
                    uploadMomentCallBack.uploadCompleted(moment, (moment != null));
                }
            }
        }.execute((Void) null);
    }

    /**
     *
     * @param momentId  删除的moment id
     * @param callback 回调方法
     */
    public void deleteMoment(final int momentId, final OnDeleteMomentCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                String url = URL_MOMENTS + "/" + momentId;
                boolean succeed = deleteEntity(url);
                return succeed;
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                if (succeed) {
                    ContentResolver cr = context.getContentResolver();
                    cr.delete(MomentContentProvider.CONTENT_URI
                        , "_id=?"
                        , new String[]{String.valueOf(momentId)});
                }
                if (callback != null) {
                    callback.onExecute(succeed);
                }

            }
        }.execute();
    }

    /**
     * Posts an empty praise and uses the server's reply, which carries the praise id. The reply is
     * filled with the current user's details, appended to the row's praises array, and the whole
     * array is written back.
     */
    public void addPraise(final int momentId) {
        final User user = Together.getInstance().getMyself();
        new AsyncTask<Void, Void, Moment.Praise>() {
            @Override
            protected Moment.Praise doInBackground(Void... params) {
                String url = URL_MOMENTS + "/" + momentId + "/praises";
                Moment.Praise praise = new Moment.Praise();
                praise = createEntity(url, praise, Moment.Praise.class);
                return praise;
            }

            @Override
            protected void onPostExecute(Moment.Praise praise) {
                if (praise != null) {
                    ArrayList<Moment.Praise> praises = findPraisesInLocal(momentId);
                    // A missing row or an empty praises column decodes to null, so the list starts
                    // fresh.
                    if (praises == null) {
                        praises = new ArrayList<Moment.Praise>();
                    }
                    //填充当前用户的信息
                    praise.setFromNickname(user.getNickname());
                    praise.setFromId(user.get_id());
                    praise.setFromAvatar(user.getAvatar());

                    praises.add(praise);
                    ContentValues cvs = new ContentValues();
                    cvs.put("praises", gson.toJson(praises));
                    getContentResolver().update(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId), cvs, null, null);
                }
            }
        }.execute((Void) null);
    }

    /**
     * The server path ends with the session's uid, while praiseId is used only to drop the praise
     * from the local array. That removal matches by equals on a Praise built from praiseId.
     */
    public void cancelPraise(final int momentId, final int praiseId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URL_MOMENTS + "/" + momentId + "/praises/" + Together.getInstance().getSession().getUid();
                boolean succeed = deleteEntity(url);
                return succeed;
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                if (succeed) {
                    ArrayList<Moment.Praise> praises = findPraisesInLocal(momentId);
                    praises.remove(new Moment.Praise(praiseId));
                    ContentValues cvs = new ContentValues();
                    cvs.put("praises", gson.toJson(praises));
                    getContentResolver().update(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId), cvs, null, null);
                }
            }
        }.execute((Void) null);
    }

    /**
     * Decides purely from local data. getPraiseId returns -1 when the current user has no praise
     * on the row. Example: a local praise with id 42 from this user → cancelPraise(momentId, 42);
     * none found → addPraise.
     */
    public void togglePraise(int momentId) {
        User user = Together.getInstance().getMyself();
        int praiseId = getPraiseId(momentId, user.get_id());
        if (praiseId >= 0) {
            cancelPraise(momentId, praiseId);
        } else {
            addPraise(momentId);
        }
    }

    /**
     * Posts the comment and, on success, appends the server copy to the row's comments array. The
     * sender is filled in from the current user.
     */
    public void addComment(final int momentId, final int toUid, final String toNickname, final String content) {
        final User user = Together.getInstance().getMyself();
        new AsyncTask<Void, Void, Comment>() {
            @Override
            protected Comment doInBackground(Void... params) {
                String url = URL_MOMENTS + "/" + momentId + "/comments";
                Comment comment = new Comment(toUid, content);
                comment = createEntity(url, comment, Comment.class);
                return comment;
            }

            @Override
            protected void onPostExecute(Comment comment) {
                if (comment != null) {
                    ArrayList<Comment> comments = findCommentsInLocal(momentId);
                    if (comments == null) {
                        comments = new ArrayList<Comment>();
                    }
                    //填充当前用户的信息
                    comment.setFromId(user.get_id());
                    comment.setFromNickname(user.getNickname());

                    // Target fields are set only when replying to someone else. When toUid is the
                    // user's own id they are left unset.
                    if (user.get_id() != toUid) {
                        comment.setToId(toUid);
                        comment.setToNickname(toNickname);
                    }
                    comment.setContent(content);
                    comments.add(comment);
                    ContentValues cvs = new ContentValues();
                    cvs.put("comments", gson.toJson(comments));
                    getContentResolver().update(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId), cvs, null, null);
                }
            }
        }.execute();
    }

    /**
     * Removes the comment locally only after the server confirms the delete. The match is by
     * equals on a Comment built from commentId.
     */
    public void deleteComment(final int momentId, final int commentId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = URL_MOMENTS + "/" + momentId + "/comments/" + commentId;
                boolean succeed = deleteEntity(url);
                return succeed;
            }

            @Override
            protected void onPostExecute(Boolean succeed) {
                if (succeed) {
                    ArrayList<Comment> comments = findCommentsInLocal(momentId);
                    comments.remove(new Comment(commentId));
                    ContentValues cvs = new ContentValues();
                    cvs.put("comments", gson.toJson(comments));
                    getContentResolver().update(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId), cvs, null, null);
                }
            }
        }.execute();
    }

    /**
     * Returns null when no row matches momentId, or when the praises column is null, since Gson
     * returns null for null input.
     */
    private ArrayList<Moment.Praise> findPraisesInLocal(int momentId) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId)
            , new String[]{"praises"}
            , null, null, null);
        ArrayList<Moment.Praise> praises = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            praises =
                gson.fromJson(cursor.getString(0), new TypeToken<ArrayList<Moment.Praise>>() {
                }.getType());

        }
        if (cursor != null) {
            cursor.close();
        }
        return praises;
    }

    /**
     * Returns the id of the first praise in the row from uid, or -1 when there is none or the row
     * has no praises.
     */
    public int getPraiseId(int momentId, int uid) {
        ArrayList<Moment.Praise> praises = findPraisesInLocal(momentId);
        int praiseId = -1;
        if (praises != null) {
            for (Moment.Praise praise : praises) {
                if (praise.getFromId() == uid) {
                    praiseId = praise.get_id();
                    break;
                }
            }
        }
        return praiseId;
    }

    /**
     * Same lookup as findPraisesInLocal, but on the comments column. It returns null in the same
     * cases.
     */
    private ArrayList<Comment> findCommentsInLocal(int momentId) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId)
            , new String[]{"comments"}
            , null, null, null);
        ArrayList<Comment> comments = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            comments =
                gson.fromJson(cursor.getString(0), new TypeToken<ArrayList<Comment>>() {
                }.getType());

        }
        if (cursor != null) {
            cursor.close();
        }
        return comments;
    }

    /**
     * Rebuilds a moment from one row, reading columns by name so their order in the projection
     * does not matter. Praises and comments are decoded from their JSON columns. Returns null when
     * no row has this id.
     */
    public Moment findMomentInLocal(int momentId) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(android.content.ContentUris.withAppendedId(MomentContentProvider.CONTENT_ID_URI_BASE, momentId)
            , new String[]{"authorId", "fromNickname"
            , "fromAvatar"
            , "notion"
            , "context"
            , "type"
            , "content"
            , "created"
            , "updated"
            , "sendFlag"
            , "praises"
            , "comments"

        }
            , null, null, null);
        Moment moment = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            moment = new Moment(momentId
                , cursor.getInt(cursor.getColumnIndex("authorId"))
                , cursor.getString(cursor.getColumnIndex("fromNickname"))
                , cursor.getString(cursor.getColumnIndex("fromAvatar"))
                , cursor.getInt(cursor.getColumnIndex("type"))
                , cursor.getString(cursor.getColumnIndex("notion"))
                , cursor.getString(cursor.getColumnIndex("context"))
                , cursor.getString(cursor.getColumnIndex("content"))
                , cursor.getLong(cursor.getColumnIndex("created"))
                , cursor.getLong(cursor.getColumnIndex("updated"))
            );
            ArrayList<Moment.Praise> praises =
                gson.fromJson(cursor.getString(cursor.getColumnIndex("praises")), new TypeToken<ArrayList<Moment.Praise>>() {
                }.getType());
            moment.setPraises(praises);

            ArrayList<Comment> comments =
                gson.fromJson(cursor.getString(cursor.getColumnIndex("comments")), new TypeToken<ArrayList<Comment>>() {
                }.getType());
            moment.setComments(comments);
        }
        if (cursor != null) {
            cursor.close();
        }
        return moment;
    }

    /**
     * 仅仅在fetch 服务器数据和主动出发服务器时时候才出触发。 不包括用户在本地的读取浏览
     *
     * @return
     */
    private Uri saveMomentInLocal(Moment moment) {
        ContentValues values = new ContentValues();
        values.put("_id", moment.get_id());
        values.put("authorId", moment.getUid());
        values.put("fromNickname", moment.getNickname());
        values.put("fromAvatar", moment.getAvatar());
        values.put("notion", moment.getNotion());
        values.put("context", moment.getContext());
        values.put("type", moment.getType());
        values.put("content", moment.getContent());
        values.put("created", moment.getCreated());
        values.put("updated", moment.getUpdated());
        values.put("sendFlag", moment.getSendFlag());
        if(moment.getPraises() != null){
            values.put("praises",gson.toJson(moment.getPraises(), new TypeToken<ArrayList<Moment.Praise>>() {}.getType()));
        }
        if (moment.getComments() != null){
            values.put("comments",gson.toJson(moment.getComments(), new TypeToken<ArrayList<Comment>>() {}.getType()));
        }
        Uri rowUri = context.getContentResolver().insert(MomentContentProvider.CONTENT_URI, values);
        return rowUri;
    }

    /**
     * Temporary ids whose upload has started and whose onPostExecute has not run yet.
     */
    private HashSet<Integer> uploading = new HashSet<Integer>();

    public boolean isUploading(int tempMomentId) {
        return uploading.contains(tempMomentId);
    }

    /**
     * Counts moments on the server created after the last visit. Passing limit 0 means
     * fetchLatestMoments does no gap deletion. If no visit was saved, Long.MIN_VALUE fails the > 0
     * test, no startCreated is sent, and the total covers all moments. The count is stored only on
     * a 200 response.
     */
    public void updateUnreadMomentsCount() {
        SharedPreferences sps = Together.getInstance().getUserProfile();
        long lastVisited = sps.getLong(MOMENT_LAST_VISITED, Long.MIN_VALUE);

        fetchLatestMoments(0, lastVisited, new FetchMomentsCallBack() {

            @Override
            public void onFetchMoments(Result<Moment> result) {
                if (result.getMainCode() == 200) {
                    SharedPreferences.Editor editor = sps.edit();
                    editor.putInt(UNREAD_MOMENTS_COUNT, result.getTotal());
                    editor.commit();
                }
            }
        });
    }

    /**
     * The value from the last successful updateUnreadMomentsCount, or 0 if there has been none.
     */
    public int unreadMomentsCount() {
        SharedPreferences sps = Together.getInstance().getUserProfile();
        int unreadMomentsCount = sps.getInt(UNREAD_MOMENTS_COUNT, 0);
        return unreadMomentsCount;
    }

    /**
     * Counts comments created after getCommentLastVisited, which seeds that time on first use. A
     * stored Long.MAX_VALUE still passes the > 0 test and is sent as startCreated.
     */
    public void updateUnreadCommentsCount() {
        long lastVisited = getCommentLastVisited();
        fetchComments(0, lastVisited, -1, new FetchCommentsCallBack() {
            @Override
            public void onFetchMoments(Result<Comment> result) {
                if (result.getMainCode() == 200) {
                    SharedPreferences.Editor editor = Together.getInstance().getUserProfile().edit();
                    editor.putInt(UNREAD_COMMENTS_COUNT, result.getTotal());
                    editor.commit();
                }
            }
        });
    }

    /**
     * The value from the last successful updateUnreadCommentsCount, or 0 if there has been none.
     */
    public int unreadCommentsCount() {
        SharedPreferences sps = Together.getInstance().getUserProfile();
        int unreadMomentsCount = sps.getInt(UNREAD_COMMENTS_COUNT, 0);
        return unreadMomentsCount;
    }

    /**
     * Temporary ids are placed at or above a fixed base, so they are not mixed with ids below it.
     * Each new one is one past the largest id stored. Example: largest id 500 → 2147483392;
     * largest id 2147483392 → 2147483393. A NULL maximum reads as 0, as the comment in
     * minMaxCreated notes, and also falls below the base. Only a null or empty cursor yields 0.
     */
    private int getTempMomentId() {
        int tempMomentId = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MomentContentProvider.CONTENT_URI, new String[]{"max(_id)"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            tempMomentId = cursor.getInt(0);
            // 临时id从该基数开始分配
            if (tempMomentId < 2147483392) {
                tempMomentId = 2147483392;
            } else {
                tempMomentId++;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return tempMomentId;
    }

    /**
     * flag 0 asks for the oldest created time, and any other value for the newest. An empty store,
     * or a NULL result read as 0, maps to Long.MIN_VALUE or Long.MAX_VALUE. Those values fall
     * outside any real time, so callers can tell "no data" apart. fetchOlderMoments and
     * getCommentLastVisited rely on this.
     */
    private long minMaxCreated(int flag) {
        final long min = Long.MIN_VALUE;
        final long max = Long.MAX_VALUE;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MomentContentProvider.CONTENT_URI, new String[]{(flag == 0 ? "min(" : "max(") + "created" + ")"}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long time = cursor.getLong(0);
            if (time == 0l) {//如果该属性值在SQLite中被设置成null.取出将是0.这将是BUG,本程序不该出现创建时间为0的moment
                if (flag == 0) {
                    time = Long.MIN_VALUE;
                } else {
                    time = Long.MAX_VALUE;
                }
            }
            cursor.close();
            long created = time;
            return created;
        } else {

            // Reached when the query returns no cursor or no rows. It applies the same fallback
            // extremes as the NULL case.
            return flag == 0 ? min : max;
        }
    }
}
