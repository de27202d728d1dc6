/*
 * Describes one posted moment: author id, nickname and avatar, a type code, note, context and
 * content, its comment and praise lists, a location, a send flag and creation and update times.
 * Constructors chain upward from the three-argument form, each adding fields to the one before,
 * and parseContent turns the content string into an object with Gson. The nested Praise type
 * records one praise with its sender and time and compares by id.
 */
package com.welranex.together.entities;

import android.location.Location;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * 动态类型定义
 */

public class Moment implements BaseColumns {

    /**
     * Values for sendFlag; a new moment starts at FLAG_SUCCESS.
     */
    public static final int FLAG_SUCCESS = 0;

    public static final int FLAG_RESEND = 1;

    /**
     * Codes for the type field; the class does not check values against them.
     */
    public static final int TYPE_PLAIN_TEXT = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_PICTURES = 2;

    public static final String TYPE = "type";
    public static final String NICK_NAME = "fromNickname";
    public static final String AVATAR = "fromAvatar";
    public static final String CONTENT = "content";
    public static final String CREATED = "created";
    public static final String AUTHOR_ID = "authorId";
    public static final String COMMENTS = "comments";
    public static final String SEND_FLAG = "sendFlag";
    public static final String PRAISES = "praises";
    public static final String LOCATION = "location";
    public static final String CONTEXT = "context";
    public static final String NOTION = "notion";
    public static final String UPDATED = "updated";

    /**
     * comments and praises start null, unlike the lists in Chatroom, so callers must check for
     * null or call the setters first.
     */
    private ArrayList<Comment> comments;
    private ArrayList<Praise> praises;
    private int _id;
    private long created;
    private long updated;
    private int type;
    private String content;
    private String context;
    private String notion;
    private String nickname;
    private String avatar;
    private int sendFlag = FLAG_SUCCESS;
    private int authorId; // 这条动态的发布者

    /**
     * No constructor sets it, so it is null until setLocation is called.
     */
    private Location location;

    /**
     * Base of the constructor chain: only type, notion and context are set, every other field
     * keeps its default.
     */
    public Moment(int type, String notion, String context) {
        this.type = type;
        this.notion = notion;
        this.context = context;
    }

    public Moment(int type, String notion, String context, String content) {
        this(type, notion, context);
        this.content = content;
    }

    /**
     * Adds the author fields on top of the four-argument form; _id and created stay 0.
     */
    public Moment(int authorId, String nickname, String avatar, int type,
                  String notion, String context, String content) {
        this(type, notion, context, content);
        this.authorId = authorId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    /**
     * Adds the row id and creation time for a loaded row; updated stays 0 unless the ten-argument
     * form is used.
     */
    public Moment(int _id, int authorId, String nickname, String avatar,
                  int type, String notion, String context, String content, long created) {
        this(authorId, nickname, avatar, type, notion, context, content);
        this._id = _id;
        this.created = created;
    }

    public Moment(int _id, int authorId, String nickname, String avatar,
                  int type, String notion, String context, String content, long created, long updated) {
        this(_id, authorId, nickname, avatar, type, notion, context, content, created);
        this.updated = updated;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * getUid and setUid read and write authorId, the same field as getAuthorId and setAuthorId.
     */
    public int getUid() {
        return authorId;
    }

    public void setUid(int uid) {
        this.authorId = uid;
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

    public String getNotion() {
        return notion;
    }

    public void setNotion(String notion) {
        this.notion = notion;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public int getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    public ArrayList<Praise> getPraises() {
        return praises;
    }

    public void setPraises(ArrayList<Praise> praises) {
        this.praises = praises;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Builds a new default Gson on each call and parses the moment's content as JSON into the
     * given class. A null content yields null, and text that is not valid JSON for clazz makes
     * Gson throw a JsonSyntaxException.
     */
    public static <T> T parseContent(Moment src, Class<T> clazz) {
        final GsonBuilder builderGson = new GsonBuilder();
        final Gson gson = builderGson.create();
        return gson.fromJson(src.getContent(), clazz);
    }

    /**
     * One praise of a moment: the praise's own id, the sender's id, nickname and avatar, and the
     * time; the string constants name the matching keys.
     */
    public static class Praise {
        public static final String ID = "_id";
        public static final String FROM_ID = "fromId";
        public static final String FROM_NICK_NAME = "fromNickname";
        public static final String FROM_AVATAR = "fromAvatar";
        public static final String CREATED = "created";

        private int _id;
        private int fromId;
        private String fromNickname;
        private String fromAvatar;
        private long created;

        /**
         * Leaves every field at 0 or null.
         */
        public Praise() {
        }

        public Praise(int _id) {
            this._id = _id;
        }

        /**
         * Builds a praise that has no id yet: _id stays 0, so by equals below all such praises
         * compare equal to one another.
         */
        public Praise(int fromId, String fromNickname, String fromAvatar) {
            this.fromId = fromId;
            this.fromNickname = fromNickname;
            this.fromAvatar = fromAvatar;
        }

        public Praise(int _id, int fromId, String fromNickname,
                      String fromAvatar, long created) {
            this(fromId, fromNickname, fromAvatar);
            this._id = _id;
            this.created = created;
        }

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
        }

        public int getFromId() {
            return fromId;
        }

        public void setFromId(int fromId) {
            this.fromId = fromId;
        }

        public String getFromNickname() {
            return fromNickname;
        }

        public void setFromNickname(String fromNickname) {
            this.fromNickname = fromNickname;
        }

        public String getFromAvatar() {
            return fromAvatar;
        }

        public void setFromAvatar(String fromAvatar) {
            this.fromAvatar = fromAvatar;
        }

        public long getCreated() {
            return created;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        /**
         * Equality uses only _id, so a list lookup with new Praise(id) finds the stored praise
         * with that id regardless of its other fields.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                result = true;
            } else if (o instanceof Praise) {
                Praise other = (Praise) o;
                if (other._id == this._id) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Returns _id so the hash code stays consistent with equals.
         */
        @Override
        public int hashCode() {
            return _id;
        }

    }

}
