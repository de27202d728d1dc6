/*
 * Shows one chatroom's messages and sends new ones (text, voice, images, locations and favorites)
 * through the shared ChatroomManager. onCreate reads the arguments, looks up the local Chatroom,
 * fills chatterMap, starts a CursorLoader on the message provider and asks the server for the
 * latest 15 messages. Two ContentObservers on the room's chatroom and summary URIs re-read the
 * chatters and scroll the list, and a preference listener tracks the nickname setting.
 * onCreateView builds the list and adapter around the same chatterMap, mediaPlayer and listener.
 * onActivityCreated builds the input bar, and onDestroy undoes every registration made in
 * onCreate.
 */
package com.welranex.together.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.ChatroomManager;
import com.welranex.together.EntityManager;
import com.welranex.together.ImageSelectionHelper;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.cp.MessageContentProvider;
import com.welranex.together.cp.SummaryContentProvider;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Favorite;
import com.welranex.together.entities.Message;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.SubscribeMenuItem;
import com.welranex.together.log.LogUtils;
import com.welranex.together.ui.view.EnterLayoutAnimSupportContainer;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.ui.view.enter.EmojiFragment;
import com.welranex.together.ui.view.enter.EnterLayout;
import com.welranex.together.ui.view.enter.EnterVoiceLayout;
import com.welranex.together.utils.Global;
import com.welranex.together.utils.ImageUtils;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The hosting activity must implement both TouchEventDispatcher and ChatroomFragmentListener, or
 * onAttach throws. The interfaces implemented here let this fragment receive finished voice
 * recordings, input-bar margin changes and requests for the input layout from the emoji panel.
 */
public class ChatroomFragment extends Fragment implements TouchEventListener,
        EnterVoiceLayout.VoiceRecordCompleteCallback,
        EnterLayoutAnimSupportContainer.OnEnterLayoutBottomMarginChanagedCallBack,
        EmojiFragment.EnterEmojiLayout {

    /**
     * Bundle keys written by newInstance and read back in onCreate and the preference listener.
     */
    public static final String ARG_CHAT_ROOM_ID = "chatroomId";
    public static final String ARG_SUBSCRIBE_ID = "subscribeId";
    public static final String ARG_ADMIN_ANSWER_USER = "adminAnswerUser";
    public static final String VOTE_CHATROOMID = "chatroomid";
    public static final String VOTE_UID = "uid";

    /**
     * Columns the loader fetches; onLoadFinished reads rows by the INDEX_ constants of
     * MessageCursorAdapter, so these positions and those constants must stay in step.
     */
    static final String[] PROJECTION = new String[]{
        "_id",
        "type",
        "chatterId",
        "chatterNickname",
        "chatterAvatar",
        "content",
        "created",
        "sendFlag"
    };

    /**
     * The only message code the observer handler in onCreate reacts to.
     */
    private static final int CHATROOM_CHANGED = 1;
    private XListView messageList;
    private MessageCursorAdapter cursorAdapter;

    private Together together;
    private ChatroomManager chatroomManager;

    private Chatroom chatroom;
    private int subscribeId;
    private Subscribe subscribe;
    /**
     * The row count and first row _id from the previous load, used by onLoadFinished to decide
     * where to put the reader after the rows change.
     */
    private int preMessageCount;
    private long firstMessageId;
    private LinearLayout subscribeMenu;
    private ImageView subscribeMenuOn;
    private PopupWindow subscribePop;
    private EnterVoiceLayout mEnterLayout;

    private TouchEventDispatcher touchEventDispatcher;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallBack;
    private ChatroomFragmentListener listener;

    private Handler mHandler = new Handler();
    private AnimationDrawable mAnimDrawable;
    /**
     * Created eagerly and handed to the adapter. stopMediaPlayer may release it and set it to
     * null, after which playLocalMusic builds a new one.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Chatters of this room keyed by their id. The CHATROOM_CHANGED handler clears and refills
     * this same map object rather than replacing it.
     */
    private HashMap<Integer, Chatroom.Chatter> chatterMap = new HashMap<Integer, Chatroom.Chatter>();
    private Gson gson = new GsonBuilder().create();

    /**
     * Starts as true and is then read from the user profile under "showGroupNickname" plus the
     * room id, with true as the default.
     */
    boolean showNickName = true;
    boolean adminAnswerUser = false;
    public static final int REQUEST_TAKEPHOTO = 1;
    private ContentObserver contentChatroomObserver;
    private ContentObserver contentMessageObserver;

    /**
     * Only the room id is stored, so in onCreate the missing subscribe id reads back as 0 and
     * adminAnswerUser as false, which are the Bundle defaults.
     */
    public static ChatroomFragment newInstance(int chatroomId) {
        ChatroomFragment fragment = new ChatroomFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHAT_ROOM_ID, chatroomId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChatroomFragment newInstance(int chatroomId, int subscribeId, boolean adminAnswerUser) {
        ChatroomFragment fragment = new ChatroomFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHAT_ROOM_ID, chatroomId);
        args.putInt(ARG_SUBSCRIBE_ID, subscribeId);
        args.putBoolean(ARG_ADMIN_ANSWER_USER, adminAnswerUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept final so the handler below can look the room up again by id whenever the observer
        // fires.
        final int chatroomId = getArguments().getInt(ARG_CHAT_ROOM_ID);
        subscribeId = getArguments().getInt(ARG_SUBSCRIBE_ID);
        adminAnswerUser = getArguments().getBoolean(ARG_ADMIN_ANSWER_USER);

        together = Together.getInstance();
        chatroomManager = together.getChatroomManager();

        // The room may be absent locally. In that case chatroom stays null and the loader, the
        // message fetch and the room fetch are all skipped.
        chatroom = chatroomManager.findChatroomInLocal(chatroomId);
        if (chatroom != null) {
            ArrayList<Chatroom.Chatter> chatters = chatroom.getChatters();
            if (chatters != null) {
                for (Chatroom.Chatter chatter : chatters) {
                    chatterMap.put(chatter.get_id(), chatter);
                }
            }

            // The key is per room: for room 42 it is "showGroupNickname42".
            showNickName = together.getUserProfile().getBoolean("showGroupNickname" + chatroom.get_id(), true);

            // Starts the local loader before the network fetch, so rows already stored can be
            // shown without waiting for the server.
            loadData();
            // Asks for at most 15 messages newer than the room's last visit time.
            chatroomManager.fetchLatestMessages(chatroom.get_id(), 15, chatroom.getLastVisited(), new ChatroomManager.FetchMessagesCallback() {
                @Override
                public void onFetchMessages(EntityManager.Result<Message> result, boolean success) {
                    // Only scroll when new messages actually arrived.
                    if (success && result.getRows().size()>0)
                        refreshMessageList();

                }
            });

            // The admin-answering variant of the fetch takes the flag, and the other variant takes
            // the id from the loaded room.
            if (adminAnswerUser) {
                chatroomManager.fetchChatroomById(chatroomId, adminAnswerUser, null);
            } else {
                chatroomManager.fetchChatroomById(chatroom.get_id(), null);
            }
        }

        // Built with the no-argument constructor while onCreate runs on the main thread, so
        // handleMessage and both observers' onChange run on the UI thread and may touch views.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                int type = msg.what;
                switch (type) {
                    case CHATROOM_CHANGED:
                        // Re-reads the room because the observer only says that something changed.
                        // The adapter is redrawn only when the chatter list is non-null.
                        chatroom = chatroomManager.findChatroomInLocal(chatroomId);
                        if (chatroom != null) {
                            ArrayList<Chatroom.Chatter> cs = chatroom.getChatters();
                            chatterMap.clear();
                            if (cs != null) {
                                for (Chatroom.Chatter c : cs) {
                                    chatterMap.put(c.get_id(), c);
                                }

                                cursorAdapter.notifyDataSetChanged();
                                refreshMessageList();
                            }
                        }
                        break;
                }
            }
        };

        // Posts a message rather than doing the work inline, so repeated changes are handled one
        // at a time by handleMessage. The attached Object is never read.
        contentChatroomObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                handler.obtainMessage(CHATROOM_CHANGED, new Object()).sendToTarget();
            }
        };

        // Watches the summary URI for this room, not the message URI. It only redraws and scrolls,
        // and it skips the work until onCreateView has created the adapter.
        contentMessageObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (cursorAdapter != null) {
                    cursorAdapter.notifyDataSetChanged();
                    refreshMessageList();
                }
            }
        };

        // The listener, the ContentResolver registrations and the observers are all removed in
        // onDestroy. Passing false for descendants means only the exact id URI triggers a
        // callback.
        together.getUserProfile().registerOnSharedPreferenceChangeListener(preferenceListener);
        ContentResolver cr = getActivity().getContentResolver();
        cr.registerContentObserver(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), false, contentChatroomObserver);
        cr.registerContentObserver(ContentUris.withAppendedId(SummaryContentProvider.CONTENT_ID_URI_BASE, chatroomId), false, contentMessageObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chatroom, container, false);

        messageList = (XListView) rootView.findViewById(R.id.message_list);
        // Only pulling down, to load older history, is enabled; onLoadMore is left empty.
        messageList.setPullLoadEnable(false);
        messageList.setHeaderStateHint("已加载了所有的历史消息。");
        messageList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Asks for 15 older messages. A successful page of fewer than 15 means history is
                // exhausted, so pulling is turned off; 9 rows, for example, disables it.
                // stopRefresh runs on success and on failure, so the spinner never stays up.
                chatroomManager.fetchOlderMessages(chatroom.get_id(), 15, new ChatroomManager.FetchMessagesCallback() {
                    @Override
                    public void onFetchMessages(EntityManager.Result<Message> result, boolean success) {
                        if (success) {
                            if (result.getRows().size() < 15) {
                                messageList.setPullRefreshEnable(false);
                            }
                        }

                        messageList.stopRefresh();
                    }
                });
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Tapping the list hides the keyboard and any open emoji or voice panel. Returning false
        // lets the list still scroll and receive item clicks.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEnterLayout.hideKeyboard();
                    if (mEnterLayout.isEnterPanelShowing()) {
                        mEnterLayout.closeEnterPanel();
                    }
                }
                return false;
            }
        });

        if (chatroom != null && Chatroom.TYPE_SUBSCRIBE == chatroom.getType()) {
            // An explicit subscribeId wins. Otherwise the room's peer string is parsed as the id,
            // so subscribeId 0 with peer "37" looks up subscribe 37.
            subscribe = Together.getInstance().getSubscribeManager().findSubscribeInLocal(subscribeId != 0 ? subscribeId : Integer.valueOf(chatroom.getPeer()));
        }

        // listener is already set here because onAttach runs before onCreateView, and showNickName
        // is passed as a plain boolean value.
        cursorAdapter = new MessageCursorAdapter(getActivity(), chatroom, subscribe,
                showNickName, adminAnswerUser, chatterMap, mediaPlayer, listener);
        messageList.setAdapter(cursorAdapter);
        messageList.setLongClickable(true);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the adapter's item id for the row, cast to int, not the list position.
                listener.onMessageItemClicked((int)id);
            }
        });
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so a normal click is not also fired.
                listener.onMessageItemLongClicked((int)id);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because it needs the activity, cast to
        // ActionBarActivity. The click handler reads the text into the send call before
        // clearContent empties the input.
        mEnterLayout = new EnterVoiceLayout((ActionBarActivity) getActivity(), this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("=========== :" + mEnterLayout.getContent());
                // The subscribe id is sent only when a subscribe was found and this is an admin
                // answering a user; otherwise 0 is sent. Every send method in this class uses the
                // same rule.
                chatroomManager.sendMessage(chatroom.get_id(), (subscribe != null && adminAnswerUser) ? subscribe.get_id() : 0, Message.TYPE_TEXT, mEnterLayout.getContent(), new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        refreshMessageList();
                    }
                });
                mEnterLayout.clearContent();
            }
        });

        if (subscribe != null) {
            // The second argument is true only when the subscribe id equals 100000.
            mEnterLayout.showHomeButton(subscribe.getHome(), subscribe.get_id() == 100000);
        }
    }

    /**
     * The loader is registered with id 0 on the activity's LoaderManager, not on the fragment's.
     * If that activity already has loader 0, initLoader keeps the existing one.
     */
    private void loadData() {
        loaderCallBack = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Rows are filtered by concatenating the room id into the selection and sorted
                // oldest first, so the newest message is the last row. refreshMessageList relies
                // on that order when it jumps to the end.
                CursorLoader cl = new CursorLoader(getActivity(), MessageContentProvider.CONTENT_URI,
                        PROJECTION, "chatroomId=" + chatroom.get_id(), null, "created COLLATE LOCALIZED ASC");
                cl.setUpdateThrottle(1000); // Update at most every one second.
                return cl;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // A fresh cursor starts before its first row, so this loop sees every row and
                // collects image URLs in display order. It leaves the cursor past the end, which
                // is why moveToFirst is called below.
                ArrayList<String> imageArray = new ArrayList<String>();
                while (data.moveToNext()) {
                    int type = data.getInt(MessageCursorAdapter.INDEX_TYPE);
                    if (type == Message.TYPE_IMAGE) {
                        // An image message's content is a map, parsed by the adapter, whose "url"
                        // entry is the image address.
                        String imageUrl = cursorAdapter.getHashMap(data.getString(MessageCursorAdapter.INDEX_CONTENT)).get("url").toString();
                        imageArray.add(imageUrl);
                    }
                }
                // The image list is set before the cursor swap, so it is already in place when the
                // swap redraws the rows.
                cursorAdapter.setImageArray(imageArray);
                cursorAdapter.swapCursor(data);
                // Keeps the reader's place after older rows are prepended. With 15 rows before and
                // 30 after, the target is 30 - 14 = 16, placed 94 px below the top. On the first
                // load preMessageCount is 0, so the target is count + 1, past the last row. When the
                // first row is the one before, rows were only added after it, and the target is the
                // last row.
                long firstId = data.moveToFirst() ? data.getLong(MessageCursorAdapter.INDEX_ID) : 0;
                messageList.setSelectionFromTop(data.getCount() - (firstId == firstMessageId ? 0 : preMessageCount - 1), 94);
                // Saved only after the position is computed, because the computation compares
                // against the previous load's values.
                firstMessageId = firstId;
                preMessageCount = data.getCount();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Drops the adapter's cursor when the loader is reset, so the adapter stops
                // reading rows from it.
                cursorAdapter.swapCursor(null);
            }
        };

        getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallBack);
    }

    /**
     * Jumps to the last row 200 ms later, which gives the list time to take in rows saved just
     * before. A list with 0 or 1 items is left where it is.
     */
    private void refreshMessageList() {
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (messageList.getCount() > 1) {
                    messageList.setSelection(messageList.getCount() - 1);
                    messageList.refreshDrawableState();
                }
            }
        }, 200);
    }

    /**
     * Builds one equal-width cell per top-level menu item in the given layout; the subscribeMenu
     * parameter shadows the field of the same name. A cell with sub-items opens a popup listing
     * them, and a cell without sub-items asks the subscribe service for a message at once. Nothing
     * is built when the room has no peer, because the peer is parsed as the subscribe id.
     */
    private void initSubscribeMenu(final LinearLayout sendMsgArea, LinearLayout subscribeMenu, ImageView subscribeMenuOn, final List<SubscribeMenuItem> subscribeMenuItems) {

        if (chatroom.getPeer() == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (final SubscribeMenuItem subscribeMenuItem : subscribeMenuItems) {
            final List<SubscribeMenuItem> children = subscribeMenuItem.getSubButton();
            final RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.subscribe_menu_item, null);
            ImageView icon = (ImageView) rl.findViewById(R.id.subscribe_menu_icon);
            TextView textView = (TextView) rl.findViewById(R.id.subscribe_menu_item);
            textView.setText(subscribeMenuItem.getName());

            // One container per top-level item, filled once below and shown again each time that
            // item's popup opens.
            final LinearLayout subMenuContainer = (LinearLayout) layoutInflater.inflate(R.layout.subscribe_sub_menu_container, null);

            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (children != null && children.size() > 0) {
                        // The popup is as wide as the tapped cell and focusable, and it drops 10
                        // px below the cell.
                        subscribePop = new PopupWindow(subMenuContainer, v.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        // 点击弹框外的空白处时关闭弹框
                        subscribePop.setBackgroundDrawable(new ColorDrawable(0));
                        subscribePop.setOutsideTouchable(true);
                        subscribePop.showAsDropDown(v, 0, 10);
                    } else {
                        // A leaf item sends its request with the peer parsed as an int; the result
                        // is only logged.
                        Together.getInstance().getSubscribeManager().getSubscribeMessageWhenMenuClick(
                                Integer.valueOf(chatroom.getPeer()), chatroom, subscribeMenuItem, new SubscribeManager.SubscribeMenuGetMessageCallback() {
                                    @Override
                                    public void onGetSubscribeMessage(boolean success) {
                                        if (success) {
                                            LogUtils.d("获取公众号消息", "获取消息成功");
                                        } else {
                                            LogUtils.d("获取公众号消息", "获取消息失败");
                                        }
                                    }
                                });
                    }
                }
            });
            // The marker icon is shown whenever the child list is non-null, even if it is empty.
            // An empty list still makes the tap send the request directly, because the popup needs
            // at least one child.
            if (children != null) {
                icon.setVisibility(View.VISIBLE);
                // Counts from 1, so a divider follows every child except the last: 3 children give
                // dividers after the first and second.
                int itemCount = 1;
                for (final SubscribeMenuItem subMenuItem : children) {
                    TextView textView1 = new TextView(getActivity());
                    textView1.setGravity(Gravity.CENTER);
                    textView1.setClickable(true);
                    textView1.setTextSize(14);
                    textView1.setText(subMenuItem.getName());
                    textView1.setBackgroundResource(R.drawable.bg_headerbar_spinner);

                    textView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes and forgets the open popup before sending the request for the
                            // chosen sub-item.
                            subscribePop.dismiss();
                            subscribePop = null;
                            Together.getInstance().getSubscribeManager().getSubscribeMessageWhenMenuClick(
                                    Integer.valueOf(chatroom.getPeer()), chatroom, subMenuItem, new SubscribeManager.SubscribeMenuGetMessageCallback() {
                                        @Override
                                        public void onGetSubscribeMessage(boolean success) {
                                            if (success) {
                                                LogUtils.d("获取公众号消息", "获取消息成功");
                                            } else {
                                                LogUtils.d("获取公众号消息", "获取消息失败");
                                            }
                                        }
                                    });
                        }
                    });
                    // Each sub-item row is 110 px tall and as wide as the popup.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 110);
                    subMenuContainer.addView(textView1, llp);

                    /*****************生成一个灰色的分割线******************/
                    if (itemCount != children.size()) {
                        LinearLayout.LayoutParams llpHor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(getActivity(), 1));
                        llpHor.setMargins(30, 0, 30, 0);
                        View horCutLine = new View(getActivity());
                        horCutLine.setBackgroundColor(getResources().getColor(R.color.lightgray));
                        subMenuContainer.addView(horCutLine, llpHor);
                    }
                    itemCount++;
                }
            }

            // Width 0 with weight 1 gives every top-level cell an equal share of the row. A 1 dp
            // divider is added before each cell, including the first.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            /*****************生成一个灰色的分割线******************/
            LinearLayout.LayoutParams llpVer = new LinearLayout.LayoutParams(Utils.dip2px(getActivity(), 1), ViewGroup.LayoutParams.MATCH_PARENT);
            View verCutLine = new View(getActivity());
            verCutLine.setBackgroundColor(getResources().getColor(R.color.lightgray));
            subscribeMenu.addView(verCutLine, llpVer);

            subscribeMenu.addView(rl, llp);
        }
    }

    /**
     * A field initializer, so it already exists when onCreate registers it. onDestroy unregisters
     * the same object.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The room's id from the arguments: chatroom is null once the room is deleted.
            int chatroomId = getArguments().getInt(ARG_CHAT_ROOM_ID);
            if (key.equals("showGroupNickname" + chatroomId)) {
                // Re-reads the flag with the same default of true that onCreate uses.
                showNickName = sharedPreferences.getBoolean("showGroupNickname" + chatroomId, true);
                cursorAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * getActivity is still available here because onDestroy runs before onDetach. The summary
     * update is skipped for admin-answering views and for rooms that were never found locally.
     */
    @Override
    public void onDestroy() {
        together.getUserProfile().unregisterOnSharedPreferenceChangeListener(preferenceListener);

        ContentResolver cr = getActivity().getContentResolver();
        if (contentChatroomObserver != null) {
            cr.unregisterContentObserver(contentChatroomObserver);
        }
        if (contentMessageObserver != null) {
            cr.unregisterContentObserver(contentMessageObserver);
        }

        if (chatroom != null && !adminAnswerUser) {
            chatroomManager.updateSummary(chatroom.get_id(), true);
        }

        // The player can already be null if stopMediaPlayer released it during onPause or onStop.
        // It is still present if it was not playing at that time.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        super.onDestroy();
    }

    /**
     * Stops the animation, shows its first frame again and drops the reference, so a later
     * startVoiceAnim does nothing until a new animation is stored.
     */
    private void stopVoiceAnim() {
        if (mAnimDrawable != null) {
            mAnimDrawable.stop();
            mAnimDrawable.selectDrawable(0);
            mAnimDrawable = null;
        }
    }

    /**
     * Starts whatever animation mAnimDrawable holds, if any.
     */
    private void startVoiceAnim(AnimationDrawable animDrawable) {
        if (mAnimDrawable != null) {
            mAnimDrawable.start();
        }
    }

    private void playMusic(String name, MediaPlayer.OnCompletionListener completeListener) {
        if (!TextUtils.isEmpty(name)) {
            if (name.startsWith("file://")) {
                playLocalMusic(name, completeListener);
            } else if (name.startsWith("http")) {
                int index = name.lastIndexOf("/");
                if (index > 0) {
                    final String amrFilePath = (Together.BASE_PATH + name.substring(index+1)).replace(".jpg", ".amr");
                    File file = new File(amrFilePath);
                    if (file.exists()) {
                        playLocalMusic(amrFilePath, completeListener);
                    } else {
                        // The download runs off the UI thread and playback runs on it in
                        // onPostExecute. The path is returned even if the download failed, in
                        // which case playLocalMusic catches the error and stops the animation.
                        new AsyncTask<Void, Void, String>(){
                            @Override
                            protected String doInBackground(Void... params) {
                                InputStream is = null;
                                FileOutputStream fileOut = null;
                                try {
                                    URL url = new URL(name);
                                    URLConnection conn = url.openConnection();
                                    conn.connect();
                                    is = conn.getInputStream();

                                    fileOut = new FileOutputStream(amrFilePath);
                                    // Copies the stream in 1 KB chunks until read returns -1.
                                    byte[] buf = new byte[1024];
                                    int numread = 0;
                                    while ((numread = is.read(buf)) != -1) {
                                        fileOut.write(buf, 0, numread);
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Closes both streams, and any error raised while closing is
                                    // ignored.
                                    try {
                                        if (is != null) is.close();
                                        if (fileOut != null) fileOut.close();
                                    } catch (IOException e) {
                                    }
                                }
                                return amrFilePath;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    playLocalMusic(result, completeListener);
                                }
                            }
                        }.execute();
                    }
                }
            }
        }

    }

    /**
     * Brings the player back to the idle state with reset before setDataSource, because
     * MediaPlayer accepts a new source only in that state. prepare is synchronous, so start plays
     * at once. Any failure is printed and the voice animation is stopped.
     */
    private void playLocalMusic(String name, MediaPlayer.OnCompletionListener completeListener) {
        startVoiceAnim(mAnimDrawable);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();//把各项参数恢复到初始状态
            mediaPlayer.setDataSource(name);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(completeListener);
        } catch (Exception e) {
            e.printStackTrace();
            stopVoiceAnim();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_TAKEPHOTO:
                File file = new File(ImageUtils.TAKE_PICTURE_TEMP_FILE);
                if (file.exists()) {
                    String destFile = ImageUtils.compressImage(getActivity(), ImageUtils.TAKE_PICTURE_TEMP_FILE, Bitmap.CompressFormat.JPEG);
                    if (!TextUtils.isEmpty(destFile)) {
                        chatroomManager.sendImage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, "file://" + destFile, new ChatroomManager.SendMessageCallback() {
                            @Override
                            public void afterSavedInLocalStore() {
                                refreshMessageList();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Sends using the same subscribe-id rule as the text send, then scrolls to the end once the
     * message is stored locally.
     */
    public void sendLocation(double latitude, double longitude, String location, String imageFile) {
        chatroomManager.sendLocation(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, latitude, longitude, location, imageFile, new ChatroomManager.SendMessageCallback() {
            @Override
            public void afterSavedInLocalStore() {
                refreshMessageList();
            }
        });
    }

    /**
     * Sends one image message per item, in the collection's iteration order, and each one
     * schedules its own delayed scroll.
     */
    public void sendImages(Collection<ImageSelectionHelper.ImageItem> imageItems) {
        for (ImageSelectionHelper.ImageItem imageItem : imageItems) {
            chatroomManager.sendImage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, "file://" + imageItem.imagePath, new ChatroomManager.SendMessageCallback() {
                @Override
                public void afterSavedInLocalStore() {
                    refreshMessageList();
                }
            });
        }
    }

    public void sendImage(String imagePath) {
        chatroomManager.sendImage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, "file://" + imagePath, new ChatroomManager.SendMessageCallback() {
            @Override
            public void afterSavedInLocalStore() {
                refreshMessageList();
            }
        });
    }

    /**
     * Looks up a stored favorite and re-sends it according to its type. A picture's content is a
     * JSON object with "url", and a multi-picture favorite is a JSON array of URLs; a null array
     * sends nothing. A location's map holds "latitude", "longitude", "location" and "imageUrl",
     * and Gson's plain Object maps parse JSON numbers as Double. Unknown types are ignored.
     */
    @SuppressWarnings("unchecked")
    public void sendFavorite(int favoriteId) {
        Favorite favorite = Together.getInstance().getFavoriteManager().findFavoriteInLocal(favoriteId);
        String content = favorite.getContent();
        switch (favorite.getType()) {
            case Favorite.TYPE_TEXT:
                chatroomManager.sendMessage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, Message.TYPE_TEXT, content, new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        refreshMessageList();
                    }
                });
                break;
            case Favorite.TYPE_PICTURE:
                LinkedHashMap<String, Object> imageMap = gson.fromJson(content, new TypeToken<LinkedHashMap<String, Object>>() {
                }.getType());
                chatroomManager.sendImage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, (String) imageMap.get("url"), new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        // Picture and location favorites jump to the last row at once instead of
                        // going through the 200 ms delayed refresh.
                        messageList.setSelection(messageList.getCount() - 1);
                    }
                });
                break;
            case Favorite.TYPE_PICTURES:
                ArrayList<String> pa = gson.fromJson(content, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (pa != null) {
                    for (String imageUrl : pa) {
                        chatroomManager.sendImage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, imageUrl, new ChatroomManager.SendMessageCallback() {
                            @Override
                            public void afterSavedInLocalStore() {
                                messageList.setSelection(messageList.getCount() - 1);
                            }
                        });
                    }
                }
                break;
            case Favorite.TYPE_LINK:
                chatroomManager.sendMessage(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, Message.TYPE_LINK, content, new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        refreshMessageList();
                    }
                });
                break;
            case Favorite.TYPE_LOCATION:
                LinkedHashMap<String, Object> locationMap = gson.fromJson(content, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
                chatroomManager.sendLocation(chatroom.get_id(), subscribe != null && adminAnswerUser ? subscribe.get_id() : 0, (Double) locationMap.get("latitude"), (Double) locationMap.get("longitude"), (String) locationMap.get("location"), (String) locationMap.get("imageUrl"), new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        messageList.setSelection(messageList.getCount() - 1);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Acts only while audio is playing, and then releases the player and sets it to null so the
     * next play builds a fresh one. A player that is not playing is left as it is.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The temporary window of the input bar is removed and any playing audio is stopped. onStop
     * repeats the stop, which does nothing once the player is null or idle.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEnterLayout.removeTempWindow();
        stopMediaPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopMediaPlayer();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Both casts are checked here so a wrong host fails on attach, with a message naming the
     * activity, rather than later. The touch registration is undone in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            touchEventDispatcher = (TouchEventDispatcher) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TouchEventDispatcher");
        }

        try {
            listener = (ChatroomFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatroomFragmentListener");
        }

        touchEventDispatcher.registerTouchListener(this);
    }

    /**
     * The input panel and its temporary window are closed only if the panel is showing at detach
     * time.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        touchEventDispatcher.unRegisterTouchListener(this);
        listener = null;
        if (mEnterLayout != null) {
            if (mEnterLayout.isEnterPanelShowing()) {
                mEnterLayout.closeEnterPanel();
                mEnterLayout.removeTempWindow();
            }
        }
    }

    /**
     * Reports a change when the sizes differ or when any pair at the same index has different
     * toString text. [A, B] against [A, C] is a change, and two empty lists are not.
     */
    private boolean isMenuItemChanged(List<SubscribeMenuItem> source, List<SubscribeMenuItem> target) {
        if (source.size() == target.size()) {
            for (int i = 0; i < source.size(); i++) {
                if (!source.get(i).toString().equals(target.get(i).toString())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 200 dp converted to pixels; onChanage treats a bottom margin of exactly this value or 0 as a
     * resting position.
     */
    private int minBottom = Global.dpToPx(200);

    /**
     * While the keyboard is hidden, a margin change comes from the panel animation, so the list
     * scrolls by minus that change: going from 0 to 300 calls smoothScrollBy(-300, 0). When the
     * margin settles at minBottom or 0, the list jumps to the end.
     */
    @Override
    public void onChanage(int lastBottomMargin, int newBottomMargin) {
        EnterLayoutAnimSupportContainer.SoftKeyBordState mSoftKeyBordState = mEnterLayout.getEnterLayoutAnimSupportContainer().getSoftKeyBordState();
        if (mSoftKeyBordState == EnterLayoutAnimSupportContainer.SoftKeyBordState.Hide) {
            messageList.smoothScrollBy(-(newBottomMargin - lastBottomMargin), 0);
        }
        if (newBottomMargin == minBottom || newBottomMargin == 0) {
            messageList.setSelection(cursorAdapter.getCount());
        }
    }

    @Override
    public void recordFinished(long duration, String voicePath) {
        LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("voiceName", "file://" + voicePath);
        content.put("duration", duration / 1000 + "\"");
        content.put("format", "amr");

        chatroomManager.sendMessage(chatroom.get_id(), ((subscribe == null || !adminAnswerUser) ? 0 : subscribe.get_id()), Message.TYPE_VOICE,
                gson.toJson(content), new ChatroomManager.SendMessageCallback() {
                    @Override
                    public void afterSavedInLocalStore() {
                        refreshMessageList();
                    }
                });
    }

    /**
     * Null until onActivityCreated has built the input bar.
     */
    @Override
    public EnterLayout getEnterLayout() {
        return mEnterLayout;
    }

    // Container Activity must implement this interface
    public interface ChatroomFragmentListener {
        /**
         * Called with the item id from onItemClick, not the list position.
         */
        public void onMessageItemClicked(int position);

        public void onMessageItemLongClicked(int position);

        public void onLocationClicked(HashMap<String, Object> message);
    }
}
