/*
 * Builds the settings screen for one chatroom, shown from a chat with the room passed in the
 * starting intent. onCreate draws the screen from that passed room, then asks ChatroomManager for
 * a fresh copy and redraws the member grid and the user's own settings when it arrives. The member
 * grid shares the chatters list with the adapter: real members come first, then up to two trailing
 * tiles with negative ids for "add member" and "delete member". addChattersOperation and
 * removeChattersOperation keep those tiles at the end whenever the list changes. Edits made in
 * CommonEditActivity and SelectFriendsActivity come back through onActivityResult, are sent to the
 * server and are then applied to the list or text views.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welranex.together.ChatroomManager;
import com.welranex.together.ChatroomManager.AddChattersCallback;
import com.welranex.together.ChatroomManager.CreateGroupChattingCallback;
import com.welranex.together.ChatroomManager.DeleteAndQuitChatroomCallback;
import com.welranex.together.ChatroomManager.FetchChatroomByIdCallback;
import com.welranex.together.ChatroomManager.RemoveChatterCallback;
import com.welranex.together.ChatroomManager.UpdateChatroomsCallback;
import com.welranex.together.ChatroomManager.UpdateChatterCallback;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Chatroom.Chatter;
import com.welranex.together.entities.Leader;
import com.welranex.together.entities.User;
import com.welranex.together.ui.dialogs.BaseDialogFragment;
import com.welranex.together.ui.dialogs.GroupQrCodeDialogFragment;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatroomSettingActivity extends ActionBarActivity {

	/**
	 * Sentinel chatter ids for the two action tiles; they are negative so they can be told apart
	 * from real members, which onActivityResult filters by id greater than zero.
	 */
	public static final int IMAGE_ADD_MEMBER = -1;
	public static final int IMAGE_DEL_MEMBER = -2;

	/**
	 * Backs the grid adapter: members first, then the action tiles; the adapter reads it directly,
	 * so any change needs notifyDataSetChanged.
	 */
	private ArrayList<Chatter> chatters = new ArrayList<Chatter>();
	private Chatroom chatroom;
	private Dialog mProgressDialog;

	private ChatroomManager chatroomManager;
	private ToggleButton doNotDisburb;
	private TextView nicknameInGroup;
	private TextView groupName;
	private BaseAdapter adapter;
	private NoScrollGridView chattersView;
	/**
	 * uid stays -1 when no user id is stored in the profile preferences.
	 */
	private int uid, chatRoomId;
	/**
	 * Stays -1 unless a leader with isOwner equal to 1 is found; the owner and the current user
	 * never get a delete badge.
	 */
	private int ownerId = -1;
	private boolean isLeader = false;
	/**
	 * True while the grid shows delete badges; flipped by the delete tile and cleared by a touch
	 * release on the grid.
	 */
	private boolean delMode = false;

	/**
	 * Extra keys this screen puts on its result intent for the calling activity.
	 */
	public static final String ARG_QUIT_CHATROOM = "quitChatroom";
	public static final String ARG_UPDATE_CHATROOM_NAME = "updateChatroomName";
	// 显示群昵称
	public static final String ARG_SHOW_NICKNAME = "shownickname";

	public static final String ARG_CHATROOM = "chatroom";
	/**
	 * Request code for SelectFriendsActivity; COMMON_MODIFY_RESULT is shared by both
	 * CommonEditActivity launches, which are told apart by the returned property_name.
	 */
	public static final int REQUEST_SELECT_FRIEND = 1;
	// 常用修改返回值
	public static final int COMMON_MODIFY_RESULT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom_setting);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);

		// One non-cancelable loading dialog shared by member removal and member addition.
		mProgressDialog = CommonTools.createLoadingDialog(this, "请稍候...", false);
		SharedPreferences sp = Together.getInstance().getUserProfile();
		uid = sp.getInt("userId", -1);
		// The intent must carry a Chatroom under ARG_CHATROOM, since get_id is called on it
		// straight away.
		chatroom = (Chatroom) getIntent().getSerializableExtra(ARG_CHATROOM);
		chatRoomId = chatroom.get_id();

		Together together = Together.getInstance();
		chatroomManager = together.getChatroomManager();
		// 更新聊天室信息
		chatroomManager.fetchChatroomById(chatRoomId, new FetchChatroomByIdCallback() {
			@Override
			public void onFetchChatroomById(Chatroom chatroom) {
				// A null result leaves the screen as drawn from the passed room.
				if (chatroom != null) {
					ChatroomSettingActivity.this.chatroom = chatroom;
					
					// The grid now uses the room's own chatter list, so the tiles added below go
					// into that list too.
					chatters = chatroom.getChatters();
					updateSetting(chatters);
					if (Chatroom.TYPE_PRIVATE == chatroom.getType()) {
						// a two-person chat leaves the current user out of the grid, as below
						chatters = new ArrayList<Chatter>(chatters);
						// This removal depends on Chatter's equals matching the entry built from
						// uid alone.
						chatters.remove(new Chatter(uid));
					}
					// The fetched list has no action tiles, so they are appended again before
					// redrawing.
					addChattersOperation();
					adapter.notifyDataSetChanged();
				}
			}
		});

		final LinearLayout chatroomIndicatorArea = (LinearLayout) findViewById(R.id.chatroom_indicator_area);
		final LinearLayout nicknameArea = (LinearLayout) findViewById(R.id.nickname_area);

		chattersView = (NoScrollGridView) findViewById(R.id.chatters_grid_view);

		groupName = (TextView) findViewById(R.id.group_name);
		// An empty or null name shows a placeholder instead.
		if (TextUtils.isEmpty(chatroom.getName())) {
			groupName.setText("未填写");
		} else {
			groupName.setText(chatroom.getName());
		}
		nicknameInGroup = (TextView) findViewById(R.id.nickname_in_group);

		doNotDisburb = (ToggleButton) findViewById(R.id.do_not_disturb);
		doNotDisburb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HashMap<String, String> properties = new HashMap<String, String>();
				// The server takes the flag as the string "1" for on and "0" for off.
				properties.put("dontDisturb", isChecked ? "1" : "0");
				chatroomManager.updateChatter(chatroom.get_id(), uid, properties, new UpdateChatterCallback() {
					@Override
					public void onUpdateChatter(boolean success, Chatter chatter) {
						if (success) {
							display("已设置");
						}
					}
				});
			}
		});
		final ToggleButton showMemberNickname = (ToggleButton) findViewById(R.id.show_member_nickname);
		// The show-nickname choice is stored locally per room under this key and defaults to on.
		final String showMemberSet = "showGroupNickname" + chatroom.get_id();
		showMemberNickname.setChecked(sp.getBoolean(showMemberSet, true));
		showMemberNickname.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sp = Together.getInstance().getUserProfile();
				sp.edit().putBoolean(showMemberSet, isChecked).commit();
				display("已设置");
			}
		});
		// Per-room key for the time in milliseconds before which messages count as cleared.
		final String chatrommDeadLine = "lastDeletedTime" + chatroom.get_id();
		// 清空聊天信息
		findViewById(R.id.item_clear_messages).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 删除聊天记录
				chatroomManager.deleteChatroomMessage(chatroom.get_id());
				display("聊天消息已清除");

				// 设置聊天记录截止时间
				SharedPreferences sp = Together.getInstance().getUserProfile();
				// Stored after the local delete so the cutoff covers everything up to this moment.
				sp.edit().putLong(chatrommDeadLine, System.currentTimeMillis()).commit();
			}
		});
		final RelativeLayout quitChatroomArea = (RelativeLayout) findViewById(R.id.quit_chatroom_area);
		findViewById(R.id.quit_chatroom_area).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SimpleDialogFragment.createBuilder(ChatroomSettingActivity.this, getSupportFragmentManager(), new ISimpleDialogListener() {

					@Override
					public void onPositiveButtonClicked(int requestCode) {
						// Private rooms are deleted locally only; groups are left on the server
						// first and deleted locally only after that succeeds.
						switch (chatroom.getType()) {
						case Chatroom.TYPE_PRIVATE: {
							chatroomManager.deleteChatroom(chatroom.get_id());
							Intent intent = new Intent();
							intent.putExtra(ARG_QUIT_CHATROOM, true);
							setResult(RESULT_OK, intent);
							finish();
							break;
						}
						case Chatroom.TYPE_GROUP: {
							// A separate dialog from mProgressDialog, shown only while the quit
							// request runs.
							final Dialog progressDialog = CommonTools.createLoadingDialog(ChatroomSettingActivity.this, "请稍候...", false);
							progressDialog.show();
							chatroomManager.deleteAndQuitGroup(chatroom.get_id(), new DeleteAndQuitChatroomCallback() {
								@Override
								public void onFetchChatRoom(boolean success) {
									progressDialog.dismiss();
									// On failure the dialog closes and the screen stays open with
									// no message.
									if (success) {
										chatroomManager.deleteChatroomInLocal(chatroom.get_id());
										Intent intent = new Intent();
										intent.putExtra(ARG_QUIT_CHATROOM, true);
										setResult(RESULT_OK, intent);
										finish();
									}
								}
							});
							break;
						}
						default:
							break;
						}
					}

					@Override
					public void onNegativeButtonClicked(int requestCode) {
					}
				}).setTitle("提示").setMessage("是否退出该聊天室？").setPositiveButtonText("确认").setNegativeButtonText("取消").setRequestCode(42).setTag("custom-tag").show();
			}
		});
		final LayoutInflater inflater = LayoutInflater.from(this);
		// 群名
		if (chatroom.get_id() != 1 && chatroom.get_id() != 2) {
			// Renaming is wired for every room except ids 1 and 2.
			findViewById(R.id.item_group_name).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					editGroupName(v.getId(), groupName.getText().toString());
				}
			});
		}

		RelativeLayout itemGroupQrcode = (RelativeLayout) findViewById(R.id.item_group_qrcode);
		itemGroupQrcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				GroupQrCodeDialogFragment.showQrCodeDialogFragment(ChatroomSettingActivity.this, chatroom);
			}
		});

		findViewById(R.id.item_nickname_in_group).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The edit screen opens only once the member list holds at least one entry.
				if (chatters.size() > 0) {
					editNicknameInGroup(v.getId(), nicknameInGroup.getText().toString());
				}
			}
		});

		// For a two-person chat the grid lists everyone but the current user, followed by the add
		// tile; quitting is hidden.
		if (Chatroom.TYPE_PRIVATE == chatroom.getType()) {
			for (Chatter chatter : chatroom.getChatters()) {
				if (chatter.get_id() != uid) {
					chatters.add(chatter);
				}
			}
			addChattersOperation();
			quitChatroomArea.setVisibility(View.GONE);
		} else if (Chatroom.TYPE_GROUP == chatroom.getType()) {
			chatroomIndicatorArea.setVisibility(View.VISIBLE);
			nicknameArea.setVisibility(View.VISIBLE);
			quitChatroomArea.setVisibility(View.VISIBLE);
			// A group member is a leader if their id appears among the room's leaders; only
			// leaders get the delete tile.
			ArrayList<Leader> leaders = chatroom.getLeaders();
			if (leaders != null) {
				for (Leader leader : leaders) {
					if (leader.get_id() == uid) {
						isLeader = true;
					}
					if (1 == leader.getIsOwner()) {
						ownerId = leader.get_id();
					}
				}
			}
			addChattersOperation();
		}
		// Renders the chatters list, switching on each entry's id: the two sentinel ids draw
		// action tiles, and any other id draws a member.
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return chatters == null ? 0 : chatters.size();
			}

			@Override
			public Object getItem(int position) {
				// Positions past the end give null instead of throwing.
				return position >= chatters.size() ? null : chatters.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.griditem_chatter, parent, false);
					holder.avatar = (ImageView) convertView.findViewById(R.id.griditem_avatar);
					holder.nickname = (TextView) convertView.findViewById(R.id.griditem_nickname);
					holder.delMember = (ImageView) convertView.findViewById(R.id.del_member);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Each bind sets a new click listener, so a recycled view always acts for its
				// current position.
				final Chatter chatter = chatters.get(position);
				final int chatterId = chatter.get_id();
				switch (chatterId) {
				case IMAGE_ADD_MEMBER: {
					holder.delMember.setVisibility(View.GONE);
					String avatar = "drawable://2130837564";
					Together.getInstance().displayImageInLocal(avatar, holder.avatar);
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ChatroomSettingActivity.this, SelectFriendsActivity.class);
							startActivityForResult(intent, REQUEST_SELECT_FRIEND);
						}
					});
					break;
				}
				case IMAGE_DEL_MEMBER: {
					holder.delMember.setVisibility(View.GONE);
					String avatar = "drawable://2130837595";
					Together.getInstance().displayImageInLocal(avatar, holder.avatar);
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Flips delete mode and redraws so every member cell re-checks whether
							// to show its badge.
							if (delMode) {
								delMode = false;
							} else {
								delMode = true;
							}
							adapter.notifyDataSetChanged();
						}
					});
					break;
				}
				default: {
					// The badge shows only in delete mode and never for the current user or the
					// owner.
					holder.delMember.setVisibility(chatterId != uid && chatterId != ownerId && delMode ? View.VISIBLE : View.GONE);
					Together.getInstance().displayAvatar(chatter.getAvatar(), holder.avatar);
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The same three checks as the badge, so a tap without a badge opens
							// the profile instead.
							if (delMode && chatterId != uid && chatterId != ownerId) {
								mProgressDialog.show();
								chatroomManager.removeChatter(chatroom.get_id(), chatterId, new RemoveChatterCallback() {
									@Override
									public void onRemoveChatter(boolean success) {
										if (success) {
											// Removes by the position captured at bind time, so it
											// assumes the list has not changed order since then.
											chatters.remove(position);
											adapter.notifyDataSetChanged();
										}
										mProgressDialog.dismiss();
									}
								});
							} else {
								Utils.showUserProfile(ChatroomSettingActivity.this, chatterId);
							}
						}
					});
					break;
				}
				}
				holder.nickname.setText(chatter.getNickname());
				return convertView;
			}

			class ViewHolder {
				private ImageView avatar, delMember;
				private TextView nickname;
			}
		};

		// While delete mode is on, lifting a finger on the grid itself re-appends the action
		// tiles, leaves delete mode and redraws.
		chattersView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!delMode)
					return false;
				// Masking drops the pointer index bits, so multi-touch releases compare as
				// ACTION_UP too.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					addChattersOperation();
					delMode = false;
					adapter.notifyDataSetChanged();
					break;
				}
				// Always returns false so the grid still handles the event itself.
				return false;
			}
		});
		chattersView.setAdapter(adapter);
	}

	/**
	 * Finds the current user's own entry to fill the nickname text and the do-not-disturb switch;
	 * if the user is not listed, both stay unchanged.
	 */
	private void updateSetting(ArrayList<Chatter> chattersList) {
		if (chattersList != null && chattersList.size() > 0) {
			for (Chatter chatterItem : chattersList) {
				if (chatterItem.get_id() == uid) {
					nicknameInGroup.setText(chatterItem.getNickname());
					break;
				}
			}
			for (Chatter chatterItem : chattersList) {
				if (chatterItem.get_id() == uid) {
					int dontDisturb = chatterItem.getDontDisturb();
					// setChecked fires the listener set in onCreate when the state changes, which
					// sends the value to the server and shows a toast.
					doNotDisburb.setChecked(dontDisturb == 1 ? true : false);
					break;
				}
			}
		}
	}

	/**
	 * property_name carries the id of the tapped row, which CommonEditActivity returns so
	 * onActivityResult knows which field was edited.
	 */
	protected void editNicknameInGroup(int id, String nicknameInGroup) {
		Intent intent = new Intent(this, CommonEditActivity.class);
		intent.putExtra("title", "修改群聊昵称");
		intent.putExtra("property_name", id);
		intent.putExtra("property_content", nicknameInGroup);
		intent.putExtra("property_remark", "");
		startActivityForResult(intent, ChatroomSettingActivity.COMMON_MODIFY_RESULT);
	}

	protected void editGroupName(int id, String groupName) {
		Intent intent = new Intent(this, CommonEditActivity.class);
		intent.putExtra("title", "修改群聊名");
		intent.putExtra("property_name", id);
		intent.putExtra("property_content", groupName);
		intent.putExtra("property_remark", "");
		startActivityForResult(intent, ChatroomSettingActivity.COMMON_MODIFY_RESULT);
	}

	/**
	 * Shows a short toast centred on the screen.
	 */
	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow in the action bar acts like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Strips any trailing tiles first so repeated calls never stack them, then appends add and,
	 * for group leaders, delete.
	 */
	private void addChattersOperation() {
		if (chatters != null) {
			removeChattersOperation();
			final Chatter addMember = new Chatter(IMAGE_ADD_MEMBER);
			final Chatter delMember = new Chatter(IMAGE_DEL_MEMBER);
			// The count here is members only, since the tiles were just removed: a group with 99
			// members gets the add tile, one with 100 does not; private chats always get it.
			if (Chatroom.TYPE_PRIVATE == chatroom.getType() || (Chatroom.TYPE_GROUP == chatroom.getType() && chatters.size() < 100)) {
				chatters.add(addMember);
			}
			if (Chatroom.TYPE_GROUP == chatroom.getType() && isLeader) {
				chatters.add(delMember);
			}
		}
	}

	/**
	 * Checks only the last two entries, because the tiles are kept at the end: [A, B, add, del]
	 * becomes [A, B], and [A, B] stays as it is.
	 */
	private void removeChattersOperation() {
		if (chatters == null || chatters.size() < 1)
			return;
		int cid = chatters.get(chatters.size() - 1).get_id();
		if (cid == IMAGE_DEL_MEMBER || cid == IMAGE_ADD_MEMBER) {
			chatters.remove(chatters.size() - 1);
		}
		if (chatters.size() < 1)
			return;
		cid = chatters.get(chatters.size() - 1).get_id();
		if (cid == IMAGE_DEL_MEMBER || cid == IMAGE_ADD_MEMBER) {
			chatters.remove(chatters.size() - 1);
		}
	}

	/**
	 * Handles friend selection, which either turns a private chat into a new group or adds members
	 * to a group, and the results of the two text edits.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SELECT_FRIEND: {
			if (resultCode == RESULT_OK && data != null) {
				Serializable ser = data.getSerializableExtra("selection");
				if (ser != null) {
					ArrayList<User> selection = (ArrayList<User>) ser;

					final ArrayList<Chatter> cs = new ArrayList<Chatter>(selection.size());
					for (User u : selection) {
						// Turns the selected users into chatters so they can be compared with and
						// added to room lists.
						cs.add(new Chatter(u.get_id(), u.getNickname(), u.getAvatar()));
					}
					if (Chatroom.TYPE_PRIVATE == chatroom.getType()) {// 双人变多人
						ArrayList<Chatter> chatters = chatroom.getChatters();
						for (Chatter c : chatters) {
							// Ids above zero keep the action tiles out; contains relies on
							// Chatter's equals to skip duplicates.
							if (!cs.contains(c) && c.get_id() > 0) {
								cs.add(c);
							}
						}
						// The new group is created only when there are more than two people:
						// picking one friend in a chat between you and A gives three, so a group
						// is created and opened.
						if (cs.size() > 2) {
							chatroomManager.createGroupChatting(ChatroomSettingActivity.this, cs, new CreateGroupChattingCallback() {
								@Override
								public void onCreateGroupChatting(int chatroomId) {
									Utils.startChatroom(ChatroomSettingActivity.this, chatroomId);
								}
							});
						}
					} else {// 多人添加
						final ArrayList<Chatter> toBeAdded = new ArrayList<Chatter>();
						for (Chatter chatter : cs) {
							// Only selected people not already shown in the grid are sent to the
							// server.
							if (!chatters.contains(chatter)) {
								toBeAdded.add(chatter);
							}
						}
						if (toBeAdded.size() > 0) {
							mProgressDialog.show();
							chatroomManager.addChatters(chatroom.get_id(), toBeAdded, new AddChattersCallback() {
								@Override
								public void onAddChatters(boolean success) {
									mProgressDialog.dismiss();
									if (success) {
										// Tiles come off before the new members are appended and
										// go back on after, so they stay last.
										removeChattersOperation();
										for (Chatter chatter : toBeAdded) {
											if (!chatters.contains(chatter)) {
												chatters.add(chatter);
											}
										}
										addChattersOperation();
										adapter.notifyDataSetChanged();
										chattersView.refreshDrawableState();
									}
								}
							});
						}
					}
				}
			}
			break;
		}
		case COMMON_MODIFY_RESULT:
			if (resultCode == RESULT_OK && data != null) {
				// The row id sent out by editGroupName or editNicknameInGroup; 0 matches neither
				// case, so nothing happens.
				int propertyId = data.getIntExtra("property_name", 0);
				final String propertyValue = data.getStringExtra("property_content");
				switch (propertyId) {
				case R.id.item_group_name: {
					// The text view updates before the server answers and is not reverted if the
					// update fails.
					groupName.setText(propertyValue);

					HashMap<String, String> properties = new HashMap<String, String>();
					properties.put("name", propertyValue);
					chatroomManager.updateChatroom(chatroom.get_id(), properties, new UpdateChatroomsCallback() {
						@Override
						public void onUpdateChatrooms(boolean success) {
							// The new name is set as this screen's result whether or not the
							// server update succeeded.
							Intent intent = new Intent();
							intent.putExtra(ARG_UPDATE_CHATROOM_NAME, propertyValue);
							setResult(RESULT_OK, intent);
						}
					});
					break;
				}
				case R.id.item_nickname_in_group: {
					nicknameInGroup.setText(propertyValue);

					HashMap<String, String> properties = new HashMap<String, String>();
					properties.put("nickname", propertyValue);
					chatroomManager.updateChatter(chatroom.get_id(), uid, properties, new UpdateChatterCallback() {
						@Override
						public void onUpdateChatter(boolean success, Chatter chatter) {
							if (success) {
								for (Chatter ct : chatters) {
									// Copies the nickname the server returned onto the matching
									// entry in the grid list.
									if (ct.get_id() == chatter.get_id()) {
										ct.setNickname(chatter.getNickname());
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					});
					break;
				}
				}
			}
			break;// 修改属性
		}
	}

	/**
	 * A dialog fragment built from a title and an image view with a single close button; it shows
	 * itself as soon as it is built.
	 */
	public class CustomDialogFragment extends SimpleDialogFragment {

		public static final String TAG = "customdialog";

		private String mTitle;
		private ImageView mCustomView;
		private ActionBarActivity mActivity;

		public CustomDialogFragment(ActionBarActivity activity, String title, ImageView view) {
			mActivity = activity;
			mTitle = title;
			mCustomView = view;
			// Shown from the constructor under TAG in the given activity's fragment manager.
			show(mActivity.getSupportFragmentManager(), TAG);
		}

		@Override
		public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
			builder.setTitle(mTitle);
			builder.setView(mCustomView);
			// The only button, labelled "close", just dismisses the dialog.
			builder.setPositiveButton("关闭", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			return builder;
		}
	}
}
