/*
 * Describes a saved favorite: its author id, nickname and avatar, a type code, a note and the
 * content, plus row id and creation time. The string constants name the matching columns, with _ID
 * taken from BaseColumns.
 */
package com.welranex.together.entities;

import android.provider.BaseColumns;

/**
 * 收藏类型定义
 */
public class Favorite implements BaseColumns {
    /**
     * Codes stored in type; the class itself does not check that a value is one of these.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_PICTURES = 2;
    public static final int TYPE_LINK = 3;
    public static final int TYPE_LOCATION = 4;
    public static final int TYPE_MUSIC = 5;

    public static final String CREATED = "created";
    public static final String TYPE = "type";
    public static final String AUTHOR_ID = "authorId";
    public static final String NICK_NAME = "nickname";
    public static final String AVATAR = "avatar";
    public static final String CONTENT = "content";
    public static final String NOTION = "notion";

    private int _id;
    private int authorId;
    private String nickname;
    private String avatar;
    private String content;
    private String notion;
    private int type;
    private long created;

    /**
     * Builds an unsaved favorite: _id and created stay 0 until set or until the fuller constructor
     * is used.
     */
    public Favorite(int authorId, String nickname, String avatar, int type,
                    String notion, String content) {
        this.authorId = authorId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.type = type;
        this.notion = notion;
        this.content = content;
    }

    /**
     * Used for a loaded row; delegates the shared fields to the shorter constructor, then adds the
     * id and creation time.
     */
    public Favorite(int _id, int authorId, String nickname, String avatar,
                    int type, String notion, String content, long created) {
        this(authorId, nickname, avatar, type, notion, content);
        this._id = _id;
        this.created = created;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * getCreatorId and setCreatorId read and write the same authorId field as getAuthorId and
     * setAuthorId, so either pair gives the same value.
     */
    public int getCreatorId() {
        return authorId;
    }

    public void setCreatorId(int creatorId) {
        this.authorId = creatorId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getNotion() {
        return notion;
    }

    public void setNotion(String notion) {
        this.notion = notion;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
