/*
 * Lists the user's stored subscriptions from a content provider, filters them by nickname as the
 * user types, and opens a chat when a row is tapped. The list's first cursor comes from a loader
 * supplied by the subscribe manager. Each search edit goes through the adapter's filter, which
 * runs a new provider query with a LIKE on nickname. A tapped row is rebuilt into a Subscribe from
 * its cursor columns and passed to the chatroom manager, whose callback opens the chatroom it
 * reports. A custom action-bar button opens the subscription search screen.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.together.ChatroomManager;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.cp.SubscribeContentProvider;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.utils.CharacterParser;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class MySubscribeActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	final CharacterParser mCharacterParser = CharacterParser
			.getInstance();

	// Contains members data for the listview of loader.
	static final String[] PROJECTION = new String[] { BaseColumns._ID,
			"nickname", "qrcode",
			"signature", "avatar",
			"menus", "admins",
			"created", "updated",
			"home" };

	private ListView mListView;
	private SimpleCursorAdapter mAdapter;
	private EditText mSearchEdit;
	private ImageView mDeleteText;
	private TextView mNewBtn;

	/**
	 * Both managers are set in onCreate before initView, since initLoader there calls
	 * onCreateLoader, which needs subscribeManager.
	 */
	private Together together;
	private SubscribeManager subscribeManager;

	/**
	 * Built in initView and handed to the chatroom manager on each row tap.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_subscriber);

		ActionBar actionBar = getSupportActionBar();

		together = Together.getInstance();
		subscribeManager = together.getSubscribeManager();

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because setCustomView below attaches it to the action bar with
		// explicit layout params.
		View customNav = inflater.inflate(R.layout.common_top_right_button, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(customNav, layout);
		// Looked up through getCustomView, so this must follow setCustomView.
		mNewBtn = (TextView) actionBar.getCustomView()
				.findViewById(R.id.btn_common);
		mNewBtn.setText("添加公众号");
		mNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MySubscribeActivity.this,
						SearchSubscribeActivity.class);
				MySubscribeActivity.this.startActivity(intent);
			}
		});
		// DISPLAY_SHOW_CUSTOM is what makes the right-side button visible; without it only home
		// and title show.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("公众号");
		
		// Runs last, after the managers and action bar are ready.
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu show, but nothing is inflated into it.
		return true;
	}

	protected void initView() {
		progressDialog = CommonTools.createLoadingDialog(this, "请稍候...", false);

		mListView = (ListView) findViewById(R.id.chatroom_list);
		// The empty view appears whenever the adapter has no rows, including when a search matches
		// nothing.
		mListView.setEmptyView(findViewById(R.id.listview_empty));

		final LayoutInflater inflater = LayoutInflater.from(this);
		// getView below inflates its own row layout and binds avatar and nickname itself, so rows
		// do not use the layout and column mapping passed here.
		mAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, null,
				new String[] { "nickname" },
				new int[] { android.R.id.text1 }, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A null convertView means no row is available to recycle; a recycled row brings
				// its ViewHolder in its tag.
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.listitem_chatroom_group, null);

					holder = new ViewHolder();
					holder.mChatroomAvatar = (ImageView) convertView
							.findViewById(R.id.chatroom_avatar);
					holder.mChatroomName = (TextView) convertView
							.findViewById(R.id.chatroom_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// For a cursor adapter, getItem returns the cursor moved to this row.
				Cursor cursor = (Cursor) getItem(position);

				String picurl = cursor.getString(cursor
						.getColumnIndex("avatar"));

				// A null or empty avatar URL falls back to a locally bundled image.
				if (!TextUtils.isEmpty(picurl)) {
					Together.getInstance().displayAvatar(picurl,
							holder.mChatroomAvatar);
				} else {
					Together.getInstance().displayImageInLocal(
							"drawable://2130837638",
							holder.mChatroomAvatar);
				}

				holder.mChatroomName.setText(cursor.getString(cursor
						.getColumnIndex("nickname")));
				return convertView;

			}

			class ViewHolder {
				ImageView mChatroomAvatar;
				TextView mChatroomName;
			}
		};

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The adapter's Filter calls this on a worker thread, so the direct, blocking
		// loadInBackground call stays off the UI thread; the returned cursor then replaces the
		// adapter's current one.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String selection = null;
				String[] selectionArgs = null;
				// A blank constraint leaves the selection null and returns every row; "ab" becomes
				// the argument "%ab%", matching any nickname containing ab.
				if (!TextUtils.isEmpty(constraint.toString().trim())) {
					selection = "nickname LIKE ?";
					selectionArgs = new String[] { "%" + constraint + "%" };
				}

				CursorLoader cursorLoader = new CursorLoader(
						MySubscribeActivity.this,
						SubscribeContentProvider.CONTENT_URI, PROJECTION,
						selection, selectionArgs, "nickname"
								+ " COLLATE LOCALIZED ASC");
				return cursorLoader.loadInBackground();
			}
		});

		mSearchEdit = (EditText) findViewById(R.id.chatroom_search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed, so input of only spaces filters as empty and brings back
				// the full list.
				String strContent = mSearchEdit.getText().toString().trim();
				mAdapter.getFilter().filter(strContent);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mDeleteText is assigned after this watcher is added, but the watcher only fires
				// on later edits, once initView has finished.
				if (s.length() == 0) {
					mDeleteText.setVisibility(View.GONE);
				} else {
					mDeleteText.setVisibility(View.VISIBLE);
				}
			}
		});
		mDeleteText = (ImageView) findViewById(R.id.ic_delete_text);
		mDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which resets the filter and hides this
				// icon.
				mSearchEdit.setText("");
			}
		});

		// Loader id 0 with this activity as callbacks; onCreateLoader runs now if no loader with
		// that id exists yet.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return subscribeManager.getAllSubscribeCursorLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, leaving that to the loader that owns it.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cursor comes back positioned at the tapped row, or null if the adapter has none.
		final Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
		Subscribe subscribe = null;

		if (cursor != null) {
			subscribe = new Subscribe(
					cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
					cursor.getString(cursor.getColumnIndex("nickname")),
					cursor.getString(cursor.getColumnIndex("qrcode")), 
					cursor.getString(cursor.getColumnIndex("signature")),
					cursor.getString(cursor.getColumnIndex("avatar")), 
					cursor.getString(cursor.getColumnIndex("menus")),
					cursor.getString(cursor.getColumnIndex("admins")), 
					cursor.getLong(cursor.getColumnIndex("created")),
					cursor.getLong(cursor.getColumnIndex("updated")),
					cursor.getString(cursor.getColumnIndex("home")));
		}

		if (subscribe != null) {
			// Copied into a final local so the callback below can use it.
			final int subId = subscribe.get_id();
			
			Together.getInstance()
					.getChatroomManager()
					.startSubscribeChatting(this, subscribe, progressDialog,
							new ChatroomManager.SubscribeChattingCallback() {
								@Override
								public void onSubscribeChatting(int chatroomId) {
									
									Utils.startChatroom(MySubscribeActivity.this, chatroomId, subId, false);
									
								}
							});
		}
	}
}
