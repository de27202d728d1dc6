package com.norbevan.together.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norbevan.together.R;
import com.welranex.together.Together;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.utils.Utils;

/**
 * My group chats. A tap opens the chat, or, in mode 2 ("mode"), returns its id as "chatroomid".
 */
public class ChatGroupListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	public static final String ARG_MODE = "mode";
	public static final int MODE_SELECT = 2;
	private static final String[] PROJECTION = { "_id", "name", "logo", "defaultName" };
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle("群聊");
		ListView list = new ListView(this);
		setContentView(list);
		cursor = getContentResolver().query(ChatroomContentProvider.CONTENT_URI, PROJECTION, "type = 2", null, "updated DESC");
		list.setAdapter(new SimpleCursorAdapter(this, R.layout.listitem_chatroom_group, cursor, new String[] { "name", "logo" },
				new int[] { R.id.chatroom_name, R.id.chatroom_avatar }, 0) {
			@Override
			public void setViewText(android.widget.TextView v, String text) {
				Cursor row = getCursor();
				v.setText(TextUtils.isEmpty(text) ? row.getString(row.getColumnIndex("defaultName")) : text);
			}

			@Override
			public void setViewImage(ImageView v, String logo) {
				Together.getInstance().displayAvatar(logo, v);
			}
		});
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (MODE_SELECT == getIntent().getIntExtra(ARG_MODE, 0)) {
			setResult(RESULT_OK, new Intent().putExtra("chatroomid", (int) id));
			finish();
		} else {
			Utils.startChatroom(this, (int) id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
}
