/*
 * Describes one chat room as stored in the CHATROOM table and passed between components by Java
 * serialization. The string constants name its columns and content provider authority, the int
 * constants give the allowed values of type, sendFlag, answer and _deleted, and the fields hold
 * one row plus its leader and member lists. The nested Chatter, Data and SubscribeMenuItem types
 * carry the members of a room and, for subscription rooms, a tree of menu entries. getPeer is the
 * only method with logic: it fills the peer field lazily from the chatter list and the current
 * session's user id.
 */
package com.welranex.together.entities;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.welranex.together.Together;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 聊天室类
 * TYPE_PRIVATE: 一对一对话模式, 对方的id存在peer字段中
 * TYPE_GROUP: 多人在同一间聊天室中进行讨论
 * TYPE_SUBSCRIBE: 订阅号聊天室
 */
public class Chatroom implements BaseColumns, Serializable {
    /**
     * Fixed serial id; keeping it unchanged lets previously serialized rooms still be read after
     * compatible field changes.
     */
    private static final long serialVersionUID = 2298593040660548027L;

    public static final String AUTHORITY = "com.norbevan.together.ChatroomContentProvider";

    /**
     * Values stored in the answer field; a new room starts at ANSWER_FALSE.
     */
    public static final int ANSWER_FALSE = 0;

    public static final int ANSWER_TRUE = 1;

    /**
     * Values for sendFlag; a new room starts at FLAG_SUCCESS.
     */
    public static final int FLAG_SUCCESS = 0;

    public static final int FLAG_RESEND = 1;

    /**
     * Values for the _deleted field and DELETED column; the field starts at 0, which equals
     * DELETED_NORMAL.
     */
    public static final int DELETED_TRUE = 1;
    public static final int DELETED_NORMAL = 0;

    /**
     * 私聊
     */
    public static final int TYPE_PRIVATE = 1;

    /**
     * 群聊
     */
    public static final int TYPE_GROUP = 2;

    /**
     * 订阅号类型的聊天室
     */
    public static final int TYPE_SUBSCRIBE = 3;

    public static final String DEFAULT_NAME = "defaultName";

    public static final String LAST_VISITED = "lastVisited";

    public static final String LEADERS = "leaders";

    public static final String CHATTERS = "chatters";

    /**
     * 订阅聊天室的数据
     */
    public static final String DATA = "data";

    /**
     * Table and column names for a room row; the _ID column comes from BaseColumns. DEAD_LINE maps
     * to a column named lastDeletedTime, which has no matching field in this class.
     */
    public static final String TABLE_NAME = "CHATROOM";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String ORGANIZATION_ID = "organizationId";
    public static final String LOGO = "logo";
    public static final String DESCRIPTION = "description";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String PEER = "peer";
    public static final String SORT_LETTER = "sortletter";
    public static final String QRCODE = "qrcode";
    public static final String DEAD_LINE = "lastDeletedTime";
    public static final String SEND_FLAG = "sendFlag";
    public static final String ANSWER = "answer";
    public static final String DELETED = "_deleted";

    private int _id;
    private String name;

    private String defaultName;

    /**
     * 聊天室的类型
     */
    private int type;

    /**
     * 私聊对方的id
     */
    private String peer;
    private String sortLetter;
    private String qrcode;

    private int organizationId;

    /**
     * Both lists start empty, so their getters return a non-null list until a setter stores null.
     */
    private ArrayList<Leader> leaders = new ArrayList<Leader>();
    private ArrayList<Chatter> chatters = new ArrayList<Chatroom.Chatter>();
    private int sendFlag = FLAG_SUCCESS;
    private int answer = ANSWER_FALSE;
    /**
     * 删除标记
     */
    private int _deleted = 0;
    /**
     * Menu payload for subscription rooms; null until setData is called.
     */
    private Data data;

    /**
     * Long.MIN_VALUE is below every real timestamp, so a room never given a visit time compares as
     * older than any visited one.
     */
    private long lastVisited = Long.MIN_VALUE;

    /**
     * 创建时间
     */
    private long created;
    private long updated;

    private String logo, description;

    /**
     * Leaves _id at 0 and every string null; the remaining fields are filled in through the
     * setters.
     */
    public Chatroom(int type) {
        this.type = type;
    }

    public Chatroom(int _id, String name, String logo, int type,
                    String description) {
        this._id = _id;
        this.name = name;
        this.logo = logo;
        this.type = type;
        this.description = description;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Resolves the other party lazily. The scan runs only when peer is null or empty and chatters
     * is non-null: a group room stops at the first element without setting anything, otherwise the
     * first chatter whose id differs from the session user's id is written into peer and kept for
     * later calls. Example: type TYPE_PRIVATE, chatters with ids 7 and 12, session uid 7 gives
     * peer "12". An empty list, or one holding only the session user, returns peer unchanged.
     */
    public String getPeer() {
        if (TextUtils.isEmpty(peer) && this.chatters != null) {
            for (Chatter chatter : this.chatters) {
                // 群聊没有对方，peer保持不变
                if (type == TYPE_GROUP)
                    break;

                // The session is consulted only while peer is still empty; once a peer has been
                // cached, later calls return it without touching the session.
                if (chatter.get_id() != Together.getInstance().getSession()
                        .getUid()) {
                    peer = String.valueOf(chatter.get_id());
                    break;
                }

            }
        }
        return peer;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(int organizationId) {
        this.organizationId = organizationId;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public ArrayList<Leader> getLeaders() {
        return leaders;
    }

    /**
     * Stores the given list itself, replacing the initial empty one; passing null makes getLeaders
     * return null.
     */
    public void setLeaders(ArrayList<Leader> leaders) {
        this.leaders = leaders;
    }

    public ArrayList<Chatter> getChatters() {
        return chatters;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * A null list is tolerated by getPeer, which then skips its scan; a peer already cached from
     * an earlier list is not recomputed.
     */
    public void setChatters(ArrayList<Chatter> chatters) {
        this.chatters = chatters;
    }

    public long getLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(long lastVisited) {
        this.lastVisited = lastVisited;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public int getSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(int sendFlag) {
        this.sendFlag = sendFlag;
    }

    public int get_deleted() {
        return _deleted;
    }

    public void set_deleted(int _deleted) {
        this._deleted = _deleted;
    }

    /**
     * Payload of a subscription room: an ordered list of top-level menu entries, null until set.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = -5691325042237037925L;
        private LinkedList<SubscribeMenuItem> menu;

        public LinkedList<SubscribeMenuItem> getMenu() {
            return menu;
        }

        public void setMenu(LinkedList<SubscribeMenuItem> menu) {
            this.menu = menu;
        }
    }

    /**
     * One node of a menu tree: a title, a target url and an optional list of child entries of the
     * same type, so menus can nest to any depth; children stays null unless set.
     */
    public static class SubscribeMenuItem implements Serializable {
        private static final long serialVersionUID = 1465801064680721976L;

        private String title;
        private String url;
        private LinkedList<SubscribeMenuItem> children;

        public SubscribeMenuItem(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public LinkedList<SubscribeMenuItem> getChildren() {
            return children;
        }

        public void setChildren(LinkedList<SubscribeMenuItem> children) {
            this.children = children;
        }

    }

    /**
     * Member of a room, identified by _id; nickname and avatar are filled only by the constructors
     * that take them, and the string constants name the matching keys.
     */
    public static class Chatter implements Serializable {
        private static final long serialVersionUID = 2004411006952348623L;

        public static final String _ID = "_id";
        public static final String NICK_NAME = "nickname";
        public static final String AVATAR = "avatar";
        public static final String DONT_DISTURB = "dontDisturb";

        private String nickname;
        private String avatar;
        private int _id;
        /**
         * Every constructor leaves this at 0.
         */
        private int dontDisturb = 0; // 是否勿打扰

        public Chatter(int _id) {
            this._id = _id;
        }

        public Chatter(int _id, String nickname) {
            this._id = _id;
            this.nickname = nickname;
        }

        public Chatter(int _id, String nickname, String avatar) {
            this._id = _id;
            this.nickname = nickname;
            this.avatar = avatar;
        }

        public int get_id() {
            return _id;
        }

        public void set_id(int _id) {
            this._id = _id;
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

        public int getDontDisturb() {
            return dontDisturb;
        }

        public void setDontDisturb(int dontDisturb) {
            this.dontDisturb = dontDisturb;
        }

        /**
         * Two chatters are equal when their ids match, whatever their nickname, avatar or
         * dontDisturb, so list lookups such as contains or remove find a member by id alone.
         */
        @Override
        public boolean equals(Object o) {
            return this == o
                    || o instanceof Chatter && this._id == ((Chatter) o).get_id();
        }

        /**
         * Returns the id so that equal chatters always share a hash code, as hash-based
         * collections require.
         */
        @Override
        public int hashCode() {
            return _id;
        }
    }
}
