/*
 * Keeps a streaming subscription open with an iComet server and turns pushed messages into local
 * chat data and notifications. A start intent is handled on the IntentService worker thread: it
 * checks for a session and a network, takes the user id from the intent or the stored profile,
 * then configures and connects the shared static client. The connection callbacks start the comet
 * stream once connected, and the channel allocator subscribes to a channel named by that user id.
 * The comet callback parses each data message, saves it through the chatroom manager and may post
 * a notification. The client and user id are static and shared by every service instance and
 * callback.
 */
package com.welranex.together;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.kyleduo.icomet.Channel;
import com.kyleduo.icomet.ChannelAllocator;
import com.kyleduo.icomet.ICometCallback;
import com.kyleduo.icomet.ICometClient;
import com.kyleduo.icomet.ICometConf;
import com.kyleduo.icomet.IConnCallback;
import com.kyleduo.icomet.message.Message;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.utils.NetworkUtils;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class LongPollService extends IntentService {
    public static final String NAME = LongPollService.class.getCanonicalName();
    private static final String ACTION_FETCH_MESSAGES = "com.norbevan.action.FetchMessages";
    /**
     * Static so that the static callbacks and stop() reach the same client across service
     * instances; each constructor reassigns it from getInstance.
     */
    private static ICometClient mClient;
    /**
     * Used both as the channel name and as the user id compared with the session in the comet
     * callback. It is set before connecting, so the allocator reads the current value.
     */
    private static String uname;

    public LongPollService() {
        super("LongPollService");
        mClient = ICometClient.getInstance();
    }

    /**
     * Only queues an intent; the session and network checks happen later, in onHandleIntent.
     */
    public static void startActionFetchMessages(Context context) {
        Intent intent = new Intent(context, LongPollService.class);
        intent.setAction(ACTION_FETCH_MESSAGES);
        context.startService(intent);
    }

    /**
     * Stops any running instance, sets uname and starts a new one whose intent carries uid, so
     * handleActionFetchMessages uses this id instead of the profile value.
     */
    public static void reConnectWithUid(Context context, int uid) {
        Intent intent = new Intent(context, LongPollService.class);
        context.stopService(intent);
        uname = String.valueOf(uid);
        context.startService(intent.setAction(ACTION_FETCH_MESSAGES).putExtra("uid", uid));
    }

    /**
     * Stops the comet stream and then the connection on a new thread, then stops the service at
     * once without waiting for that thread.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, LongPollService.class);
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (mClient != null) {
                    mClient.stopComet();
                    mClient.stopConnect();
                }
            }
        }).start();
        context.stopService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Together together = Together.getInstance();
            if (together.getSession() == null) {
                return;
            }
            final String action = intent.getAction();
            if (ACTION_FETCH_MESSAGES.equals(action)) {
                handleActionFetchMessages(intent);
            }
        }
    }

    /**
     * Each call builds a new configuration with new callback objects and prepares the shared
     * client before connecting; the stream itself is started only from the connection callbacks.
     */
    private static void clientConnect() {
        ICometConf conf = new ICometConf();
        conf.host = "http://comet.chatapp.example";
        conf.port = "80";
        conf.url = "sub/stream";
        conf.iConnCallback = new MyConnCallback();
        conf.iCometCallback = new MyCometCallback();
        conf.channelAllocator = new MyChannelAllocator();
        mClient.prepare(conf);
        mClient.connect();
    }

    private void handleActionFetchMessages(Intent intent) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        Together together = Together.getInstance();
        SharedPreferences sps = together.getUserProfile();
        // A uid in the intent wins; otherwise the profile's userId is used, or -1 when the profile
        // has none, which becomes the channel name "-1".
        int uid = intent.getIntExtra("uid", sps.getInt("userId", -1));
        uname = String.valueOf(uid);
        clientConnect();
    }

    private static void log(String msg) {
        Log.d("SERVICE", msg);
    }

    static class MyChannelAllocator implements ChannelAllocator {

        /**
         * Reads uname at allocation time, so the id set last before connecting decides which
         * channel is subscribed.
         */
        @Override
        public Channel allocate() {
            Channel c = new Channel();
            // 频道名称
            log("uname: " + uname);
            c.cname = uname;
            // 初始消息序号
            c.seq = 0;
            // 频道token
            c.token = "";
            return c;
        }

    }

    static class MyCometCallback implements ICometCallback {

        /**
         * The content is parsed from JSON into the app's Message, and a null result is ignored.
         * Type 100 only sets the ACTION_UPDATED flag in the user profile and stops there. Any
         * other type is saved locally, its chatroom is fetched or its summary updated, and a
         * notification may follow.
         */
        @Override
        public void onDataMsgArrived(Message message) {
            log("onDataMsgArrived:" + message.toString());
            com.welranex.together.entities.Message msg = new Gson().fromJson(
                    message.content, com.welranex.together.entities.Message.class);
            if (msg != null) {
                if (msg.getType() == 100) {
                    SharedPreferences sps = Together.getInstance().getUserProfile();
                    // commit writes synchronously, so the flag is stored before the callback
                    // returns.
                    sps.edit().putBoolean(ActionManager.ACTION_UPDATED, true).commit();
                } else {
                    final ChatroomManager chatroomManager = Together.getInstance().getChatroomManager();
                    chatroomManager.saveMessageInLocal(msg);
                    final int chatroomId = msg.getChatroomId();
                    Chatroom chatroom = chatroomManager.findChatroomInLocal(chatroomId);
                    if (chatroom == null) {
                        // flag is true when the session uid differs from the channel's user id and
                        // false when they match. The missing chatroom is fetched with that flag,
                        // and after a non-null fetch with flag false the summary is updated.
                        final boolean flag = Together.getInstance().getSession().getUid() == Integer.valueOf(uname).intValue() ? false : true;
                        chatroomManager.fetchChatroomById(
                                chatroomId, flag,
                                new ChatroomManager.FetchChatroomByIdCallback() {

                                    @Override
                                    public void onFetchChatroomById(
                                            Chatroom chatroom) {
                                        if (chatroom != null && !flag) {
                                            chatroomManager.updateSummary(chatroomId, false);
                                        }
                                    }
                                });
                    } else {
                        // For a chatroom already stored locally, the summary is updated only when
                        // its answer equals ANSWER_FALSE.
                        if (chatroom.getAnswer() == Chatroom.ANSWER_FALSE) {
                            chatroomManager.updateSummary(chatroomId, false);
                        }
                    }
                    StringBuffer content = new StringBuffer();
                    // Only types 0, 1, 2, 4, 5, 6 and 8 get a bracketed label; any other type
                    // leaves content empty, so no notification is shown.
                    switch (msg.getType()) {
                        case 0:
                            content.append("[消息]");
                            break;
                        case 1:
                            content.append("[语音]");
                            break;
                        case 2:
                            content.append("[图片]");
                            break;
                        case 4:
                            content.append("[位置]");
                            break;
                        case 5:
                            content.append("[链接]");
                            break;
                        case 6:
                            content.append("[资讯]");
                            break;
                        case 8:
                            content.append("[提示]");
                            break;
                        default:
                            content = new StringBuffer();
                            break;
                    }
                    if (content.length() > 0) {
                        // The title and text are fixed, so each notification reports one new
                        // message; only the label varies.
                        Utils.showNotification(
                                R.drawable.ic_launcher, "消息", "你有1条新消息",
                                content.toString());
                    }
                }

            }
        }

        @Override
        public void onErrorMsgArrived(Message message) {
            log("onErrorMsgArrived:" + message.toString());
        }

        @Override
        public void onMsgArrived(Message message) {
            log("onMsgArrived:" + message.toString());
        }

        @Override
        public void onMsgFormatError() {
            log("format error");
        }

    }

    static class MyConnCallback implements IConnCallback {

        @Override
        public void onDisconnect() {
            log("disconnect");
        }

        @Override
        public void onFail(String arg0) {
            log("FAIL:" + arg0);
        }

        /**
         * Only logs the attempt count and returns false for every attempt; the client library
         * decides what that return value means.
         */
        @Override
        public boolean onReconnect(int arg0) {
            log("reconnect, times: " + arg0);
            return false;
        }

        @Override
        public void onReconnectSuccess(int arg0) {
            log("reconnect success, times: " + arg0);
            // 通道建立后开始接收消息
            mClient.comet();
        }

        @Override
        public void onStop() {
            log("stop");
        }

        /**
         * Both this and onReconnectSuccess call comet, so the stream starts after the first
         * connect and again after every successful reconnect.
         */
        @Override
        public void onSuccess() {
            log("success");
            // 连接成功后通道初始化
            mClient.comet();
        }

    }
}
