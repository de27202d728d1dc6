/*
 * Holds the application key, callback page and permission scope list used when authorizing the app
 * with a microblog service.
 */
package com.welranex.together.entities;

public interface Constants {
    /**
     * 新浪微博应用key
     */
    String APP_KEY = "YOUR_APP_KEY";
    /**
     * 应用回调页
     */
    String REDIRECT_URL = "http://www.sina.com";
    /**
     * 应用权限
     */
    String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
}
