/*
 * Describes one chat message row: the room it belongs to, the sender's id, nickname and avatar, a
 * type code, its content, a send flag and the creation time. The int constants give type codes,
 * info subtypes and send flags; the string constants name the columns, with _ID from BaseColumns.
 * Three constructors cover a fully loaded row, a bare message with no sender, and a sender's
 * message of default text type.
 */
package com.welranex.together.entities;

import android.provider.BaseColumns;

public class Message implements BaseColumns {

    /**
     * Subtype codes for info messages, numbered apart from the TYPE_ codes below, so for example
     * MSG_INFO_SYSTEM and TYPE_TEXT share the value 0.
     */
    public static final int MSG_INFO_SYSTEM = 0; // 系统提醒信息
    public static final int MSG_INFO_GROUP_CREATED = 1; //群组创建提醒信息
    public static final int MSG_INFO_GROUP_MEMBER_ENTER = 2; // 添加群成员提醒信息
    public static final int MSG_INFO_GROUP_MEMBER_QUIT = 3; // 退出群组提醒信息

    public static final int FLAG_SUCCESS = 0;

    public static final int FLAG_RESEND = 1;

    public static final String CREATED = "created";
    public static final String CHAT_ROOM_ID = "chatroomId";
    public static final String CHATTER_ID = "chatterId";
    public static final String CHATTER_NICK_NAME = "chatterNickname";
    public static final String CHATTER_AVATAR = "chatterAvatar";
    public static final String TYPE = "type";
    public static final String CONTENT = "content";
    public static final String SEND_FLAG = "sendFlag";

    /**
     * Type codes set well apart from the 0 to 10 range of the ordinary message types.
     */
    public static final int TYPE_NEW_FRIEND = 100;

    public static final int TYPE_INFO = 8;

    public static final int TYPE_SUBSCRIBE_MSG = 999;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VOICE = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIEW = 3;
    public static final int TYPE_LOCATION = 4;
    public static final int TYPE_LINK = 5;
    public static final int TYPE_NEWS = 6;
    public static final int TYPE_MUSIC = 7;

    // 活动报名与评论消息
    public static final int TYPE_ACTIVITY_ENROLL = 9;
    public static final int TYPE_ACTIVITY_COMMENT = 10;

    private int _id;
    private int chatroomId;
    private String chatterNickname;
    private String chatterAvatar;
    private long created;
    private String content;
    /**
     * Defaults are TYPE_TEXT and FLAG_SUCCESS, so a constructor that takes no type or flag
     * produces a text message flagged FLAG_SUCCESS.
     */
    private int type = TYPE_TEXT;
    private int sendFlag = FLAG_SUCCESS;

    private int chatterId;

    /**
     * A string uid kept apart from chatterId; no constructor sets it, so it is null until setUid
     * is called.
     */
    private String uid;

    public Message(int _id, int chatroomId, int type, int chatterId,
                   String chatterNickname, String chatterAvatar, String content,
                   long created) {
        this._id = _id;
        this.chatroomId = chatroomId;
        this.type = type;
        this.chatterId = chatterId;
        this.chatterNickname = chatterNickname;
        this.chatterAvatar = chatterAvatar;
        this.content = content;
        this.created = created;
    }

    /**
     * Minimal message with no sender: _id, chatterId and created stay 0, and nickname and avatar
     * stay null.
     */
    public Message(int chatroomId, int type, String content) {
        this.chatroomId = chatroomId;
        this.type = type;
        this.content = content;
    }

    /**
     * Sender's message without a type argument, so type keeps its TYPE_TEXT default; _id stays 0
     * until set.
     */
    public Message(int chatroomId, int chatterId, String chatterNickname,
                   String chatterAvatar, String content, long created) {
        this.chatroomId = chatroomId;
        this.chatterId = chatterId;
        this.chatterNickname = chatterNickname;
        this.chatterAvatar = chatterAvatar;
        this.content = content;
        this.created = created;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getChatroomId() {
        return chatroomId;
    }

    public void setChatroomId(int chatroomId) {
        this.chatroomId = chatroomId;
    }

    public int getChatterId() {
        return chatterId;
    }

    public void setChatterId(int chatterId) {
        this.chatterId = chatterId;
    }

    public String getChatterNickname() {
        return chatterNickname;
    }

    public void setChatterNickname(String chatterNickname) {
        this.chatterNickname = chatterNickname;
    }

    public String getChatterAvatar() {
        return chatterAvatar;
    }

    public void setChatterAvatar(String chatterAvatar) {
        this.chatterAvatar = chatterAvatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
