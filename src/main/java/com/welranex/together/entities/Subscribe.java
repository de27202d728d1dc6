/*
 * Describes a subscription account as stored in the SUBSCRIBE table and served through the named
 * content provider authority: nickname, signature, avatar, QR code, home, admins, menu tree and
 * times. The full constructor receives the menus and admins as JSON strings and parses them with
 * Gson into typed lists. Separate fields can also carry raw JSON strings for menus and admins, and
 * the class does not keep them in step with the parsed lists.
 */
package com.welranex.together.entities;

import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.entities.Chatroom.SubscribeMenuItem;

import java.io.Serializable;
import java.util.List;

/**
 * 订阅号类型
 */
public class Subscribe implements BaseColumns, Serializable {

    private static final long serialVersionUID = -5086470211981609550L;

    public static final String AUTHORITY = "com.norbevan.together.SubscribeContentProvider";
    public static final String TABLE_NAME = "SUBSCRIBE";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String MENUS = "menus";
    public static final String NICKNAME = "nickname";
    public static final String QRCODE = "qrcode";
    public static final String SIGNATURE = "signature";
    public static final String AVATAR = "avatar";
    public static final String ADMINS = "admins";
    public static final String CLUBHOME = "home";

    private int _id;
    private long updated;
    private long created;
    private List<SubscribeMenuItem> menus;
    private String nickname;
    private String qrcode;
    private String home;
    private String signature;
    private String avatar;
    private List<Leader> admins;
    private String menusJsonString;
    private String adminsJsonString;

    /**
     * Leaves every field null or 0; values are then filled in through the setters.
     */
    public Subscribe() {

    }

    /**
     * Maps a stored row into an object, turning the menus and admins JSON into lists with a new
     * Gson instance. A null menus or admins string gives a null list, and malformed JSON makes
     * Gson throw a JsonSyntaxException; the raw strings are not copied into menusJsonString or
     * adminsJsonString.
     */
    public Subscribe(int _id, String nickname, String qrcode, String signature,
                     String avatar, String menus, String admins, long created, long updated,
                     String home) {
        final GsonBuilder builderGson = new GsonBuilder();
        builderGson.enableComplexMapKeySerialization();
        final Gson gson = builderGson.create();
        this._id = _id;
        this.nickname = nickname;
        this.qrcode = qrcode;
        this.signature = signature;
        this.avatar = avatar;
        // The anonymous TypeToken subclass captures the full generic type List<SubscribeMenuItem>,
        // which a plain class literal would lose to erasure, so Gson builds SubscribeMenuItem
        // objects, nested children included, rather than generic maps.
        this.menus = gson.fromJson(menus,
                new TypeToken<List<SubscribeMenuItem>>() {
                }.getType());
        // Same pattern for admins, producing a list of Leader objects.
        this.admins = gson.fromJson(admins, new TypeToken<List<Leader>>() {
        }.getType());
        this.created = created;
        this.updated = updated;
        this.home = home;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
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

    public List<SubscribeMenuItem> getMenus() {
        return menus;
    }

    public void setMenus(List<SubscribeMenuItem> menus) {
        this.menus = menus;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public List<Leader> getAdmins() {
        return admins;
    }

    public void setAdmins(List<Leader> admins) {
        this.admins = admins;
    }

    /**
     * Raw JSON strings for menus and admins, filled only through these setters; the getters return
     * null until then.
     */
    public String getMenusJsonString() {
        return menusJsonString;
    }

    public void setMenusJsonString(String menusJsonString) {
        this.menusJsonString = menusJsonString;
    }

    public String getAdminsJsonString() {
        return adminsJsonString;
    }

    public void setAdminsJsonString(String adminsJsonString) {
        this.adminsJsonString = adminsJsonString;
    }

}
