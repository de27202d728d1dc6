/*
 * Shows friend-request records from a content provider, newest first; each row's text and buttons
 * depend on whether the current user sent the request and on the record's state. onCreate starts a
 * fetch of recent requests through the action manager, then initView wires the list and starts the
 * loader. Row buttons accept a request or send it again, showing one shared progress dialog until
 * the action manager's callback. A tap opens the other party's profile, and a long press offers to
 * delete the record locally.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.ActionManager;
import com.welranex.together.Together;
import com.welranex.together.cp.NewFriendActionContentProvider;
import com.welranex.together.entities.NewFriendAction;
import com.welranex.together.ui.dialogs.CustomListDialogFragment;
import com.welranex.together.ui.dialogs.ICustomDialogListener;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class NewFriendActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * getView reads every one of these columns by name, so a query feeding the adapter needs all
	 * of them.
	 */
	static final String[] PROJECTION = new String[] { BaseColumns._ID,
			"fromId",
			"fromNickname",
			"fromAvatar",
			"toId",
			"toNickname",
			"toAvatar",
			"note",
			"state",
			"created",
			"updated" };

	private ActionManager actionManager;
	private SimpleCursorAdapter cursorAdapter;
	private ListView listView;

	/**
	 * Shared by the accept and resend buttons: shown on click and dismissed in each callback.
	 */
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_friend);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("新的朋友");

		mProgressDialog = CommonTools.createLoadingDialog(this, "", false);

		actionManager = Together.getInstance().getActionManager();
		// No callback is given, so nothing here waits for the fetch or checks its result.
		actionManager.fetchLatestNewFriendActions(Integer.MAX_VALUE,
				null);

		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void initView() {

		findViewById(R.id.contact_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NewFriendActivity.this.startActivity(new Intent(
								NewFriendActivity.this,
								SearchUsersActivity.class));
					}
				});
		findViewById(R.id.mobile_contact).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NewFriendActivity.this.startActivity(new Intent(
								NewFriendActivity.this,
								ContactMobileActivity.class));
					}
				});

		listView = (ListView) findViewById(R.id.new_friend_list);

		final LayoutInflater mInflater = LayoutInflater.from(this);
		// Read once when the list is set up; each row compares it with fromId to tell sent
		// requests from received ones.
		final int uid = Together.getInstance().getMyself().get_id();

		// With an empty target-id array the base class binds no views; getView fills every field
		// itself.
		cursorAdapter = new SimpleCursorAdapter(this,
				R.layout.listitem_contact_new, null, PROJECTION,
				new int[0], 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				final Cursor c = (Cursor) getItem(position);

				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.listitem_contact_new, null);

					holder.avatar = (ImageView) convertView
							.findViewById(R.id.contact_avatar);
					holder.nickname = (TextView) convertView
							.findViewById(R.id.contact_name);
					holder.note = (TextView) convertView
							.findViewById(R.id.contact_mobile);

					holder.request = (TextView) convertView
							.findViewById(R.id.new_friend_request);
					holder.accept = (TextView) convertView
							.findViewById(R.id.new_friend_accept);
					holder.added = (TextView) convertView
							.findViewById(R.id.new_friend_added);
					holder.waitting = (TextView) convertView
							.findViewById(R.id.new_friend_waitting);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final int actionId = c
						.getInt(c
								.getColumnIndex(BaseColumns._ID));
				final int fromId = c
						.getInt(c
								.getColumnIndex("fromId"));
				final int toId = c
						.getInt(c
								.getColumnIndex("toId"));

				final String fromAvatar = c
						.getString(c
								.getColumnIndex("fromAvatar"));
				
				String nick = c
						.getString(c
								.getColumnIndex("fromNickname"));
				// A null nickname becomes "" so the text never contains the word null.
				final String fromNickname = TextUtils.isEmpty(nick) ? "" : nick;

				final String toAvatar = c
						.getString(c
								.getColumnIndex("toAvatar"));
				
				nick = c
						.getString(c
								.getColumnIndex("toNickname"));
				final String toNickname = TextUtils.isEmpty(nick) ? "" : nick;
				
				final String note = c
						.getString(c
								.getColumnIndex("note"));

				// For a request the user sent, the row shows the recipient's avatar and name;
				// otherwise it shows the sender's.
				final boolean isMyself = uid == fromId;
				if (isMyself) {
					Together.getInstance().displayAvatar(toAvatar,
							holder.avatar);
					holder.nickname.setText("您已申请加" + toNickname + "为好友");
				} else {
					Together.getInstance().displayAvatar(fromAvatar,
							holder.avatar);
					holder.nickname.setText(fromNickname + "申请加您为好友");
				}
				holder.note.setText(note);
				holder.note.setVisibility(View.VISIBLE);

				// All four status views are hidden first, because a recycled row may still show
				// the previous row's status.
				holder.request.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				holder.added.setVisibility(View.GONE);
				holder.waitting.setVisibility(View.GONE);

				// State 1: the recipient gets an accept button, while the sender sees a waiting
				// label with the note hidden. State 2 shows a resend button, state 3 an added
				// label, and any other value shows no status view.
				switch (c.getInt(c
						.getColumnIndex("state"))) {
				case 1:
					if (uid != fromId) {
						holder.accept.setVisibility(View.VISIBLE);
						// The listener is replaced on every bind so it captures this row's
						// actionId, not that of the row the view last showed.
						holder.accept.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mProgressDialog.show();
								actionManager.acceptNewFriend(actionId,
										new ActionManager.AcceptFriendCallback() {
											@Override
											public void onAcceptFriend(
													NewFriendAction act,
													boolean success) {
												// Friends are fetched again only after a successful
												// accept; the dialog is dismissed either way.
												if (success) {
													Together.getInstance()
															.getUserManager()
															.fetchFriends(false);
												}
												mProgressDialog.dismiss();
											}
										});
							}
						});
					} else {
						holder.note.setVisibility(View.GONE);
						holder.waitting.setVisibility(View.VISIBLE);
					}
					break;
				// State 2: a request button sends a new request to the other side of the row with the
				// same note.
				case 2:
					holder.request.setVisibility(View.VISIBLE);
					holder.request.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// here send request again.
							mProgressDialog.show();
							// Sends to the other party: with uid 7, fromId 7 and toId 9 the target
							// is 9; with uid 9 and fromId 7 it is 7.
							actionManager.newFriend(uid != fromId ? fromId : toId, note,
									new ActionManager.NewFriendCallback() {
										@Override
										public void onNewFriend(
												NewFriendAction act,
												boolean success) {
											// The dialog closes whatever the outcome; success is
											// not shown to the user.
											mProgressDialog.dismiss();
										}
									});
						}
					});
					break;
				case 3:
					holder.added.setVisibility(View.VISIBLE);
					break;
				}

				return convertView;
			}

			class ViewHolder {
				ImageView avatar;
				TextView nickname;
				TextView note;

				TextView request;
				TextView accept;
				TextView added;
				TextView waitting;
			}
		};

		listView.setAdapter(cursorAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = (Cursor) listView.getItemAtPosition(position);

				final int toId = c
						.getInt(c
								.getColumnIndex("toId"));
				final int fromId = c
						.getInt(c
								.getColumnIndex("fromId"));
				// Taken from the stored profile, with -1 when absent; then no fromId matches, so
				// the sender's profile opens.
				final int myId = Together.getInstance().getUserProfile()
						.getInt("userId", -1);

				Utils.showUserProfile(NewFriendActivity.this,
						myId != fromId ? fromId : toId);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				Cursor c = (Cursor) listView.getItemAtPosition(position);

				final int actionId = c
						.getInt(c
								.getColumnIndex(BaseColumns._ID));

				// Returning true consumes the long press, so the item click does not also fire.
				deleteActionInLocal(actionId);
				return true;
			}
		});

		getSupportLoaderManager().initLoader(0, null, this);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are ordered by created, newest first.
		CursorLoader cursorLoader = new CursorLoader(this,
				NewFriendActionContentProvider.CONTENT_URI, PROJECTION, null,
				null, "created"
						+ " COLLATE LOCALIZED DESC");
		// Content changes reload the list at most once every 2000 ms.
		cursorLoader.setUpdateThrottle(2000);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		cursorAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.swapCursor(null);
	}

	/**
	 * Shows a short toast centered on the screen.
	 */
	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Application upIcon has been selected, up navigate to parent
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Offers a one-item dialog; only index 0 deletes the record through the action manager, and
	 * other indices do nothing.
	 */
	private void deleteActionInLocal(final int actionId) {
		CustomListDialogFragment.show(this, "选择", new String[] { "删除" },
				new ICustomDialogListener() {
					@Override
					public void onListItemSelected(String value, int number) {
						switch (number) {
						case 0:
							actionManager.deleteNewFriendActionInLocal(actionId);
							break;
						}
					}
				});
	}

}
