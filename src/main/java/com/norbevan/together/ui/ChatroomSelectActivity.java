/*
 * Lets the user pick a chat room to share a link into, taking a JSON description of the item from
 * the launching intent's "content" extra. The target comes from one of three paths: a friend
 * picked in SelectFriendsActivity (a private room is opened first), a group picked in
 * ChatGroupListActivity, or a row tapped in the local room list, which first shows a confirmation
 * dialog. Each path turns the same content into a link message through parseToMessage and sends it
 * via the shared ChatroomManager, finishing the screen only when the send reports success. The
 * room list is fed by a CursorLoader on the chat room content provider, and the adapter's filter
 * provider can requery it by name. initView must run first, since it sets the content, Gson
 * instance and inflater that the callbacks and the adapter use.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.ChatroomManager;
import com.welranex.together.Together;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Message;
import com.welranex.together.entities.User;
import com.welranex.together.ui.dialogs.CustomShareToFriendsDialogFragment;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatroomSelectActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Intent extra key under which the caller passes the item to share as a JSON string;
     * parseToMessage reads its id, name and imageUrl, and onItemClick reads its name and imageUrl.
     */
    public static final String REQUEST_CONTENT = "content";
    /**
     * Request codes for the two pickers; onActivityResult tells their results apart by these
     * values.
     */
    public static final int REQUEST_SELECT_FRIEND = 1;
    public static final int REQUEST_SELECT_GROUP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_select);
        // Must come after setContentView, because initView looks up the views by id.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A result other than OK, a null intent or an unknown request code falls through with
        // nothing sent and the screen still open.
        switch(requestCode)
        {
        case REQUEST_SELECT_FRIEND:
            if(resultCode == RESULT_OK && intent != null)
            {
                // The friend picker returns the chosen User as a serializable "selection" extra.
                Serializable ser = intent.getSerializableExtra("selection");
                if(ser != null)
                {
                    User selection = (User)ser;
                    // A private chat needs a room id first; startPrivateChatting supplies it
                    // through the callback, and only then is the message sent into that room.
                    Together.getInstance().getChatroomManager().startPrivateChatting(this, selection.get_id(),
                            selection.getNickname(), selection.getAvatar(), new ChatroomManager.PrivateChattingCallback()
                            {
                                @Override
                                public void onPrivateChatting(final int chatroomId)
                                {
                                    // With no content there is nothing to share, so the room is
                                    // opened but no message goes out and the screen stays.
                                    if(!TextUtils.isEmpty(content))
                                    {
                                        String sendContent = parseToMessage(content);
                                        Together.getInstance().getChatroomManager().sendMessage(chatroomId, 0, Message.TYPE_LINK, sendContent, new ChatroomManager.SendMessageCallback()
                                        {
                                            @Override
                                            public void onSendMessageComplete(boolean succeed)
                                            {
                                                if(succeed)
                                                {
                                                    Utils.showToast(ChatroomSelectActivity.this, "已分享", 1);
                                                    // After a successful send the room's summary is
                                                    // refreshed before the screen closes.
                                                    Together.getInstance().getChatroomManager().updateSummary(chatroomId, false);
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
            break;

        case REQUEST_SELECT_GROUP:
            if(resultCode == RESULT_OK && intent != null)
            {
                // A missing "chatroomid" extra reads as 0, which is treated as no selection.
                int chatroomId = intent.getIntExtra("chatroomid", 0);
                if(chatroomId != 0 && !TextUtils.isEmpty(content))
                {
                    String sendContent = parseToMessage(content);
                    Together.getInstance().getChatroomManager().sendMessage(chatroomId, 0, Message.TYPE_LINK, sendContent, new ChatroomManager.SendMessageCallback()
                    {
                        @Override
                        public void onSendMessageComplete(boolean succeed)
                        {
                            if(succeed)
                            {
                                Utils.showToast(ChatroomSelectActivity.this, "已分享", 1);
                                finish();
                            }
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Set in initView and used by the adapter's getView to inflate rows.
     */
    private LayoutInflater layoutInflater;
    /**
     * Raw JSON from the REQUEST_CONTENT extra and may be null; the picker paths then send nothing,
     * while the list path still sends the empty object that parseToMessage returns.
     */
    private String content;

    private TextView tvFriends;
    private TextView tvGroup;

    private void initView()
    {
        layoutInflater = LayoutInflater.from(this);
        // Created here, before the adapter and parseToMessage, both of which use it.
        gson = new Gson();
        content = getIntent().getStringExtra(REQUEST_CONTENT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("分享");

        tvFriends = (TextView)findViewById(R.id.tvFriends);
        tvGroup = (TextView)findViewById(R.id.tvGroup);

        tvFriends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ChatroomSelectActivity.this, SelectFriendsActivity.class);
                // Each picker is started for a result with its own mode extra and request code;
                // the choice comes back through onActivityResult.
                intent.putExtra("mode", 1);
                startActivityForResult(intent, REQUEST_SELECT_FRIEND);
            }
        });

        tvGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ChatroomSelectActivity.this, ChatGroupListActivity.class);
                intent.putExtra("mode", 2);
                startActivityForResult(intent, REQUEST_SELECT_GROUP);
            }
        });

        this.mListView = (ListView)findViewById(R.id.chatroom_list);
        this.mListView.setEmptyView(findViewById(R.id.listview_empty));
        // The "name" to text1 mapping is kept, but rows are built by the overridden getView below
        // with their own layout, so simple_list_item_1 is never what is shown.
        this.mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, new String[]
        { "name" }, new int[]
        { android.R.id.text1 }, 0)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ViewHolder holder;
                // Recycled rows reuse the ViewHolder stored in their tag, which saves the
                // findViewById lookups.
                if(convertView == null)
                {
                    convertView = layoutInflater.inflate(R.layout.listitem_chatroom_group, null);

                    holder = new ViewHolder();
                    holder.mChatroomAvatar = (ImageView)convertView.findViewById(R.id.chatroom_avatar);
                    holder.mChatroomName = (TextView)convertView.findViewById(R.id.chatroom_name);
                    holder.mChatroomMembers = (TextView)convertView.findViewById(R.id.chatroom_member_count);

                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder)convertView.getTag();

                // getItem returns the adapter's cursor already moved to this position, so the
                // column reads below belong to this row.
                Cursor cursor = (Cursor)getItem(position);

                String picurl = cursor.getString(cursor.getColumnIndex("logo"));
                // Rooms without a logo get a fixed local drawable instead of a remote avatar.
                if(!TextUtils.isEmpty(picurl))
                    Together.getInstance().displayAvatar(picurl, holder.mChatroomAvatar);
                else
                    Together.getInstance().displayImageInLocal("drawable://2130837918", holder.mChatroomAvatar);

                String ctName = cursor.getString(cursor.getColumnIndex("name"));
                // An empty room name falls back to the defaultName column.
                holder.mChatroomName.setText(TextUtils.isEmpty(ctName) ? cursor.getString(cursor
                        .getColumnIndex("defaultName")) : ctName);

                String chatterList = cursor.getString(cursor.getColumnIndex("chatters"));
                if(!TextUtils.isEmpty(chatterList))
                {
                    // The chatters column holds a JSON array of Chatroom.Chatter; the TypeToken
                    // keeps the generic list type for Gson. A three-element array shows as "(3)".
                    ArrayList<Chatroom.Chatter> chatters = gson.fromJson(chatterList,
                            new TypeToken<ArrayList<Chatroom.Chatter>>()
                            {
                            }.getType());
                    if(null != chatters)
                        holder.mChatroomMembers.setText("(" + chatters.size() + ")");
                }

                return convertView;
            }

            class ViewHolder
            {
                ImageView mChatroomAvatar;
                TextView mChatroomName;
                TextView mChatroomMembers;
            }
        };
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setOnItemClickListener(this);

        // The query runs synchronously through loadInBackground rather than through the
        // LoaderManager, and its cursor goes straight back to the adapter's filter.
        this.mAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                CursorLoader cursorLoader = null;
                String selection = "";
                String[] selectionArgs = null;
                // Whitespace-only text counts as empty and brings back the unfiltered query.
                if(!TextUtils.isEmpty(constraint.toString().trim()))
                {
                    // the filter text is bound as arguments rather than concatenated into the SQL
                    selection = "defaultName LIKE ? AND type<>3 OR name LIKE ? AND type<>3";
                    // Example: typing ab gives %ab% for both arguments; since AND binds tighter
                    // than OR, a row matches on either name column while type 3 stays excluded in
                    // both branches.
                    String pattern = "%" + constraint + "%";
                    selectionArgs = new String[] { pattern, pattern };
                }
                else
                    selection = "type<>3";
                // Same projection and order as onCreateLoader, so the column lookups in getView
                // work on filtered cursors too; the most recently updated rooms come first.
                cursorLoader = new CursorLoader(ChatroomSelectActivity.this, ChatroomContentProvider.CONTENT_URI,
                        PROJECTION, selection, selectionArgs, "updated COLLATE LOCALIZED DESC");

                return cursorLoader.loadInBackground();
            }
        });

        // Started after the adapter is attached, so onLoadFinished always has an adapter to swap
        // into.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch(item.getItemId())
        {
        // The up arrow set in initView behaves like the back button.
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    // -----------------------------------------
    // 房间列表
    // -----------------------------------------
    static final String[] PROJECTION = new String[]
    { "_id", "name", "logo", "type", "description", "peer", "chatters", "defaultName" };

    private ListView mListView;
    private SimpleCursorAdapter mAdapter;
    private Gson gson;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // getItemAtPosition gives the adapter's cursor positioned on the tapped row.
        final Cursor cursorList = (Cursor)mListView.getItemAtPosition(position);
        if(cursorList != null)
        {
            String imageUrl = "";
            String name = "";
            try
            {
                // Only imageUrl and name are taken for the confirmation dialog. Missing or
                // malformed JSON leaves both empty and the dialog is still shown.
                if (!TextUtils.isEmpty(content))
                {
                    JSONObject param = new JSONObject(content);
                    imageUrl = param.optString("imageUrl");
                    name = param.optString("name");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The row's room is read now: the list may move or close its cursor while the dialog is open.
            final int chatroomId = cursorList.getInt(cursorList.getColumnIndex("_id"));
            // The dialog only confirms; the send happens in its click listener.
            CustomShareToFriendsDialogFragment fragment = CustomShareToFriendsDialogFragment.newInstance(this,
                    imageUrl, name);
            fragment.setClickListener(new CustomShareToFriendsDialogFragment.OnSendClickListener()
            {
                @Override
                public void onSendClick()
                {
                    final ChatroomManager chatroomManager = Together.getInstance().getChatroomManager();
                    // Unlike the picker paths there is no empty-content check here, so an empty
                    // content still sends the "{}" from parseToMessage.
                    chatroomManager.sendMessage(chatroomId, 0, Message.TYPE_LINK, parseToMessage(content),
                            new ChatroomManager.SendMessageCallback()
                            {
                                @Override
                                public void onSendMessageComplete(boolean succeed)
                                {
                                    // As with the pickers above, a failed send leaves this screen open.
                                    if (succeed)
                                    {
                                        Utils.showToast(ChatroomSelectActivity.this, "已分享", 1);
                                        chatroomManager.updateSummary(chatroomId, false);
                                        finish();
                                    }
                                }
                            });
                }
            });
            fragment.show(getSupportFragmentManager(), CustomShareToFriendsDialogFragment.TAG);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Rooms whose type is 3 are left out of the list; the most recently updated rooms come
        // first.
        CursorLoader cl = new CursorLoader(this, ChatroomContentProvider.CONTENT_URI, PROJECTION,
                "type<>3", null, "updated COLLATE LOCALIZED DESC");

        // Content changes are delivered at most once every 2000 ms, so a burst of updates causes
        // one reload.
        cl.setUpdateThrottle(2000);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loader owns its cursors; swapCursor hands the new one to the adapter without closing
        // the previous one, which the loader manages.
        this.mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference before the loader closes its cursor.
        this.mAdapter.swapCursor(null);
    }

    /**
     * Builds the link message body: for example {"id":"42","name":"Run","imageUrl":"i"} becomes
     * title and linkDescription "Run", icon "i", aID "42" and a url ending in aid=42, serialized
     * by the gson set in initView. Missing keys become empty strings through optString; empty or
     * malformed input leaves the map empty and returns "{}".
     */
    private String parseToMessage(String json)
    {
        HashMap<String, String> msg = new HashMap<String, String>();

        if(!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject param = new JSONObject(json);
                param.optString("url");
                String name = param.optString("name");
                String imageUrl = param.optString("imageUrl");
                String aID = param.optString("id");

                msg.put("title", name);
                // The activity id is appended as-is, without URL encoding, to a fixed detail-page
                // address.
                msg.put("url", "http://mobile.shop.example/m/activity/det?aid=" + aID);
                msg.put("linkDescription", name);
                msg.put("icon", imageUrl);
                msg.put("aID", aID);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return gson.toJson(msg);
    }
}
