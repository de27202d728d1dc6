/*
 * Creates and versions a per-user SQLite database with eight tables, for summaries, chat rooms,
 * messages, contacts, moments, favorites, friend actions and subscriptions. SQLiteOpenHelper opens
 * the file lazily. It calls onCreate when the file is new, or onUpgrade when the stored schema
 * version is below DATABASE_VERSION. onUpgrade discards every table and then delegates back to
 * onCreate, so both paths end with the same schema.
 */
package com.welranex.together;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only for the warning logged in onUpgrade.
     */
    static final String TAG = "DatabaseHelper";
    //数据库版本号
    private static final int DATABASE_VERSION = 2;

    /**
     * Each user gets a separate file, so userId "42" opens together42.db and different accounts
     * never share tables. A null userId is concatenated as the text "null". The file is not opened
     * until a database is first requested from the helper.
     */
    public DatabaseHelper(Context context, String userId) {
        //创建数据库
        super(context, "together" + userId + ".db", null, DATABASE_VERSION);

    }

    /**
     * Runs once per new file, inside the transaction SQLiteOpenHelper opens for creation, so a
     * failing statement leaves no half-built schema. Every table declares _id INTEGER PRIMARY KEY,
     * which SQLite makes an alias of the rowid, so an insert without _id gets an id assigned.
     * BIGINT columns take integer affinity and hold 64-bit values. List-like fields such as
     * leaders, chatters, comments and menus are plain TEXT columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //汇总
        db.execSQL("CREATE TABLE SUMMARY (_id INTEGER PRIMARY KEY," +
                "title TEXT," +
                "icon TEXT," +
                "content TEXT," +
                "newCount INTEGER," +
                "type INTEGER," +
                "peer TEXT," +
                "updated BIGINT);");

        //聊天室
        db.execSQL("CREATE TABLE CHAT_ROOM (_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "defaultName TEXT, " +
                "logo TEXT, " +
                "type INTEGER, " +
                "description TEXT, " +
                "peer INTEGER, " +
                "organizationId INTEGER, " +
                "leaders TEXT, " +
                "chatters TEXT, " +
                "data TEXT, " +
                "sortletter TEXT, " +
                "qrcode TEXT, " +
                "lastVisited BIGINT, " +
                "sendFlag INTEGER, " +
                "answer INTEGER, " +
                "created BIGINT, " +
                "_deleted INTEGER, " +
                "updated BIGINT);");

        //消息
        db.execSQL("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY, " +
                "type INTEGER, " +
                "chatroomId INTEGER, " +
                "chatterId INTEGER, " +
                "chatterNickname TEXT, " +
                "chatterAvatar TEXT, " +
                "content TEXT, " +
                "sendFlag INTEGER, " +
                "created BIGINT);");

        //联系人
        db.execSQL("CREATE TABLE CONTACT (_id INTEGER PRIMARY KEY , " +
                "name TEXT, " +
                "nickname TEXT, " +
                "account TEXT, " +
                "avatar TEXT, " +
                "gender TEXT, " +
                "qrcode TEXT, " +
                "birthday TEXT, " +
                "phone TEXT, " +
                "signature TEXT, " +
                "location TEXT, " +
                "longitude TEXT, " +
                "latitude TEXT, " +
                "created BIGINT, " +
                "updated BIGINT,"+
                "sortletter TEXT);"
               );

        //朋友圈
        db.execSQL("CREATE TABLE MOMENT (_id INTEGER PRIMARY KEY, " +
                "authorId INTEGER, " +
                "fromNickname TEXT, " +
                "fromAvatar TEXT, " +
                "type INTEGER, " +
                "notion TEXT, " +
                "context TEXT, " +
                "content TEXT, " +
                "created BIGINT, " +
                "updated BIGINT, " +
                "comments TEXT, " +
                "praises TEXT, " +
                "sendFlag INTEGER, " +
                "location TEXT);");

        //收藏
        db.execSQL("CREATE TABLE FAVORITE (_id INTEGER PRIMARY KEY, " +
                "authorId INTEGER, " +
                "nickname TEXT, " +
                "avatar TEXT, " +
                "type INTEGER, " +
                "notion TEXT, " +
                "content TEXT, " +
                "created BIGINT);");

        //FriendAction
        db.execSQL("CREATE TABLE NEW_FRIEND_ACTIONS (_id INTEGER PRIMARY KEY, " +
                "fromId INTEGER, " +
                "fromNickname TEXT, " +
                "fromAvatar TEXT, " +
                "toId INTEGER, " +
                "toNickname TEXT, " +
                "toAvatar TEXT, " +
                "note TEXT, " +
                "state INTEGER, "+
                "updated BIGINT, " +
                "created BIGINT);");

        //订阅
        db.execSQL("CREATE TABLE SUBSCRIBE (_id INTEGER PRIMARY KEY, " +
                "nickname TEXT, " +
                "qrcode TEXT, " +
                "signature TEXT, " +
                "avatar TEXT, " +
                "menus TEXT, " +
                "admins TEXT, " +
                "updated BIGINT, " +
                "created BIGINT, " +
                "home TEXT);");



    }

    /**
     * Ignores oldVersion apart from logging it, so any upgrade, from 1 to 2 for example, loses all
     * local rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps each drop from failing when the older schema never had that table.
        db.execSQL("DROP TABLE IF EXISTS SUMMARY");
        db.execSQL("DROP TABLE IF EXISTS CHAT_ROOM");
        db.execSQL("DROP TABLE IF EXISTS MESSAGE");
        db.execSQL("DROP TABLE IF EXISTS CONTACT");
        db.execSQL("DROP TABLE IF EXISTS MOMENT");
        db.execSQL("DROP TABLE IF EXISTS FAVORITE");
        db.execSQL("DROP TABLE IF EXISTS NEW_FRIEND_ACTIONS");
        db.execSQL("DROP TABLE IF EXISTS SUBSCRIBE");
        // Reusing onCreate keeps the fresh-install and upgrade schemas identical. It must come
        // after every drop, because CREATE TABLE fails on a name that still exists.
        onCreate(db);
    }

}
