/*
 * Keeps chat rooms, their messages and one summary row per room in three local content providers,
 * in step with a remote chat service. Reads go through the inherited findEntities and
 * findEntityById with callbacks; writes run createEntity, updateEntity or deleteEntity inside
 * AsyncTasks and touch the local store in onPostExecute. An outgoing message is first stored under
 * a temporary id with a resend flag, then uploaded with any file: media, and on success its row is
 * replaced by the server's copy. Summary rows are rebuilt either from the newest stored message
 * (updateSummary) or from the server (refreshSummaryList). The sum of their unread counts is
 * cached in the user profile preferences.
 */
package com.welranex.together;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.cp.ChatroomContentProvider;
import com.welranex.together.cp.MessageContentProvider;
import com.welranex.together.cp.SummaryContentProvider;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Chatroom.Chatter;
import com.welranex.together.entities.Chatroom.Data;
import com.welranex.together.entities.Leader;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Message;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.User;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;
import com.welranex.together.utils.CharacterParser;
import com.welranex.together.utils.CommonTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 聊天室管理
 */
public class ChatroomManager extends EntityManager {

	/** 消息镜像同步 */
	public final static String URL_SYNC_MESSAGE = "https://sync.example/sub?id=";
	/** 群聊接口 */
	public final static String URL_CHATROOMS = "https://chat.example/chatrooms";
	/** 消息接口*/
	public final static String URL_MESSAGES = "https://chat.example/messages/%s";
	
	/** 未读消息总数 */
	public final static String UNREAD_MESSAGES_COUNT = String.valueOf(ChatroomManager.class) + ".unreadMessageCount";
	
	/** 聊天记录最后更新来自服务器端的时间 */
	private static final String CHAT_ROOM_LAST_UPDATED = String.valueOf(ChatroomManager.class) + ".ChatroomLastUpdated";

	
	/**
	 * Ids of messages whose doSendMessage task has started but whose onPostExecute has not yet
	 * run. Added before the task is executed and removed first thing in onPostExecute, whether the
	 * upload worked or not. isMessageUploading reads it, so an id is reported as uploading only
	 * for that window and only for sends started by this manager instance.
	 */
	private HashSet<Integer> messageUploading = new HashSet<Integer>();
	/**
	 * Same bookkeeping for room updates: doUpdateChatroom adds the room id before starting its
	 * task and removes it at the top of onPostExecute, and isChatroomUploading reports membership.
	 */
	private HashSet<Integer> chatroomUploading = new HashSet<Integer>();
	
	/**
	 * @Description: 构造方法
	 * @param context
	 */
	public ChatroomManager(Context context) {
		super(context);
	}
	
	/**
	 * @Description: 获取群消息列表的回调
	 */
	public static class FetchMessagesCallback {
		
		/**
		 * @Description: 获取消息列表
		 * @param result 获取后的结果
		 * @param succeed 操作是否成功
		 */
		public void onFetchMessages(Result<Message> result, boolean succeed) {

		}
		
		/**
		 * @Description: 保存到本地之前调用
		 * @param rs
		 */
		public void beforeSaveToLocalStore(Result<Message> rs) {

		}

	}
	
	/**
	 * @Description: 拉最新聊天消息
	 * @param chatroomId 群ID
	 * @param limit 聊天消息条数
	 * @param lastVisited 查询时间
	 * @param fetchMessagesCallback 回调接口
	 */
	public void fetchLatestMessages(final int chatroomId, final int limit, final long lastVisited, 
			final FetchMessagesCallback fetchMessagesCallback) {
		// endCreated is passed as -1, so fetchMessages leaves it out of the query, and lastVisited
		// is sent as startCreated only when it is positive. The wrapping callback forwards both
		// events to the caller's callback, when there is one, and adds the pruning step below.
		fetchMessages(chatroomId, limit, lastVisited, -1, new FetchMessagesCallback() {

			@Override
			public void onFetchMessages(Result<Message> result, boolean succeed) {
				if (fetchMessagesCallback != null) {
					fetchMessagesCallback.onFetchMessages(result, succeed);
				}
			}

			@Override
			public void beforeSaveToLocalStore(Result<Message> rs) {
				if (fetchMessagesCallback != null) {
					fetchMessagesCallback.beforeSaveToLocalStore(rs);
				}
				// Runs inside beforeSaveToLocalStore, which fetchMessages calls before its save
				// loop, so the rows of the new page are written after this delete and are not
				// removed by it. Example: limit 20, the server reports total 35 and returns 20
				// rows, so 20 < 35 and every stored row of the room created at or before
				// lastVisited is deleted. With limit 0 or a complete page, nothing is deleted.
				if (limit > 0 && rs.getRows().size() < rs.getTotal()) {
					ContentResolver cr = getContentResolver();
					cr.delete(MessageContentProvider.CONTENT_URI,  "chatroomId=" + chatroomId + " AND created<=" + lastVisited,null);
				}
			}
		});
	}
	
	/**
	 * 
	 * @Description: 查询本地消息条数
	 * @param chatroomId 群Id
	 * @return
	 */
	public int getMessageCount(int chatroomId){
		// Counts every stored message of the room, read or unread. Stays 0 when the query yields
		// no cursor or no first row.
		int unreadCountTotal = 0;
		Cursor cursor = contentResolver.query(MessageContentProvider.CONTENT_URI,
				new String[] { "count(_id)" },
				"chatroomId=" + chatroomId,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				unreadCountTotal = cursor.getInt(0);
			}			
		}
		if (cursor != null) {
			cursor.close();
		}
		return unreadCountTotal;
	}
	
	/**
	 * 
	 * @Description: 拉历史消息
	 * @param chatroomId 群Id
	 * @param limit 条数
	 * @param fetchMessagesCallback 回调接口
	 */
	public void fetchOlderMessages(int chatroomId, int limit, FetchMessagesCallback fetchMessagesCallback) {
		// Starts from the oldest stored creation time of the room; minMaxCreated returns
		// Long.MAX_VALUE when the room has no stored messages.
		long start = minMaxCreated(chatroomId, 0);
		SharedPreferences sp = Together.getInstance().getUserProfile();
		String chatrommDeadLine = "lastDeletedTime" + chatroomId;
		// The per-room key "lastDeletedTime" + id in the user profile marks how far back local
		// history was cleared. It replaces the start when nothing is stored, or when it is later
		// than the oldest stored message. Example: oldest stored 1000, mark 1500, so start becomes
		// 1500. With oldest 2000 and mark 1500, start stays 2000.
		if (sp.contains(chatrommDeadLine)) {
			long deadLine = sp.getLong(chatrommDeadLine, start);
			if (start == Long.MAX_VALUE || deadLine > start) {
				start = deadLine;
			}
		}
		// The start value is passed as endCreated, with startCreated -1, so the server is asked
		// for messages created up to that time, newest first. If there is no mark and no stored
		// message, Long.MAX_VALUE is sent, because it is positive.
		fetchMessages(chatroomId, limit, -1, start, fetchMessagesCallback);
	}
	
	/**
	 * 
	 * @Description: 拉群中的消息
	 * @param chatroomId 群Id
	 * @param limit 条数
	 * @param startCreated 开始时间
	 * @param endCreated 结束时间
	 * @param fetchMessagesCallback 回调接口
	 */
	public void fetchMessages(final int chatroomId, int limit, long startCreated, long endCreated, 
			final FetchMessagesCallback fetchMessagesCallback) {
		// Query rules: limit is sent when it is zero or more, so a limit of 0 is sent too.
		// startCreated and endCreated are sent only when positive, so -1 and 0 both leave them
		// out.
		NameValues nvs = new NameValues();
		if (limit >= 0) {
			nvs.put("limit", limit);
		}
		if (startCreated > 0) {
			nvs.put("startCreated", startCreated);
		}
		if (endCreated > 0) {
			nvs.put("endCreated", endCreated);
		}
		nvs.put("desc", "created");
		findMessages(chatroomId, nvs, new FindMessagesCallback() {
			
			@Override
			public void onFindMessages(Result<Message> result) {
				// Only a main code of 200 stores anything. The order is beforeSaveToLocalStore,
				// then the save loop, then onFetchMessages.
				if (200 == result.getMainCode()) {	
					if (fetchMessagesCallback != null) {
						fetchMessagesCallback.beforeSaveToLocalStore(result);
					}
					SharedPreferences sp = Together.getInstance().getUserProfile();
					String chatrommDeadLine = "lastDeletedTime" + chatroomId;
					// A missing mark reads as -1 and disables the filter. Otherwise messages
					// created strictly before the mark are skipped. Example: mark 1500, so a
					// message at 1400 is dropped and one at 1500 is saved.
					long deadLine = sp.getLong(chatrommDeadLine, -1); 
					for (Message message : result.getRows()) {
						if (deadLine > 0 &&  message.getCreated() < deadLine) {
							continue;
						}
						saveMessageInLocal(message);
					}
				}
				if (fetchMessagesCallback != null) {
					// Reached on failure as well, so the caller always hears back once, with
					// succeed telling whether the code was 200.
					fetchMessagesCallback.onFetchMessages(result, (200 == result.getMainCode()));
				}
			}
		});
	}
	
	/**
	 * @Description: 获取群消息列表
	 * @param chatroomId 群ID
	 * @param nvs 键值对
	 * @param findMessagesCallback 回调接口
	 */
	public void findMessages(int chatroomId, NameValues nvs, 
			final FindMessagesCallback findMessagesCallback) {
		// Adds chatroomId to the caller's own NameValues, so the object passed in is changed. The
		// room is chosen by this query value, not by the URL path. The TypeToken gives Gson the
		// generic list type, which a plain class literal cannot express.
		nvs.put("chatroomId", chatroomId);
		Type typeOfT = new TypeToken<ArrayList<Message>>(){}.getType();
		findEntities("https://chat.example/messages", nvs, typeOfT, new FindEntitiesCallback<Message>() {

			@Override
			public void onFindEntities(Result<Message> result) {
				if (findMessagesCallback != null) {
					findMessagesCallback.onFindMessages(result);
				}
			}
			
		});
	}
	
	public static interface FindMessagesCallback {
		public void onFindMessages(Result<Message> result);
	}

	/**
	 * @Description: 删除数据库消息摘要
	 * @param chatroomId  群Id
	 */
	public void deleteSummary(int chatroomId) {
		// Removes only the summary row, which is keyed by the room id. The room row and its
		// messages stay.
		ContentResolver cr = getContentResolver();
		Uri uri = ContentUris.withAppendedId(SummaryContentProvider.CONTENT_ID_URI_BASE, chatroomId);
		cr.delete(uri, null, null);
	}

	/**
	 * 
	 * @Description: 删除本地群信息
	 * @param chatroomId 群Id
	 */
	public void deleteChatroomInLocal(int chatroomId) {
		// Removes the summary row, the room row and every message of the room, touching the local
		// store only.
		ContentResolver cr = getContentResolver();
		Uri uri = ContentUris.withAppendedId(SummaryContentProvider.CONTENT_ID_URI_BASE, chatroomId);
		cr.delete(uri, null, null);
		cr.delete(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), null, null);
		cr.delete(MessageContentProvider.CONTENT_URI, "chatroomId=" + chatroomId, null);
	}

	/**
	 * @Description: 删除本地群信息并从服务器删除群
	 * @param chatroomId 群Id
	 */
	public void deleteChatroom(final int chatroomId) {
		// The three local deletes run at once on the calling thread, before the server is
		// contacted. A failed server delete therefore still leaves the room gone locally, and only
		// success shows the toast.
		ContentResolver cr = getContentResolver();
		Uri uri = ContentUris.withAppendedId(SummaryContentProvider.CONTENT_ID_URI_BASE, chatroomId);
		cr.delete(uri, null, null);
		cr.delete(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), null, null);
		cr.delete(MessageContentProvider.CONTENT_URI, "chatroomId=" + chatroomId, null);

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// The DELETE request runs in the background; its Boolean result is handed to
				// onPostExecute.
				return deleteEntity(URL_CHATROOMS + "/" + chatroomId);
			}			
			
		 	@Override
		 	protected void onPostExecute(Boolean result){
				if (result) {
					 Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				}							
			}
			
		}.execute((Void) null);
	}
	
	/**
	 * @Description: 删除数据库中的群消息
	 * @param chatroomId 群Id
	 */
	public void deleteChatroomMessage(int chatroomId) {
		ContentResolver cr = getContentResolver();
		cr.delete(MessageContentProvider.CONTENT_URI, "chatroomId=" + chatroomId, null );
	}

	/**
	 * @Description: 删除用户的群信息
	 * @param uid 用户Id
	 */
	public void deleteChatroomByUserId(int uid) {
		// Scans the stored rooms whose type column is 1 and reads each one's chatters JSON.
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(ChatroomContentProvider.CONTENT_URI, new String[] { "_id",
						"chatters" }, "type=1",
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {				
				// The chatters column holds the Gson JSON that saveChatroomInLocal and the other
				// writers in this class store.
				ArrayList<Chatter> chatters = gson.fromJson(cursor.getString(1),
						new TypeToken<ArrayList<Chatter>>() {
						}.getType());
				if (chatters != null) {
					for (Chatter chatter : chatters) {
						// On the first chatter whose id equals uid, the room's summary, room row
						// and messages are deleted. The break moves on to the next room.
						if (chatter.get_id() == uid) {
							int chatroomId = cursor.getInt(0);
							Uri uri = ContentUris.withAppendedId(SummaryContentProvider.CONTENT_ID_URI_BASE, chatroomId);
							cr.delete(uri, null, null);
							cr.delete(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId),
									null, null);
							cr.delete(MessageContentProvider.CONTENT_URI, "chatroomId="
									+ chatroomId, null);
							break;
						}
					}
				}
			} 
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * @Description: 更新群消息摘要
	 * @param chatroomId 群Id
	 * @param clearNewCount 是否清空新消息条数
	 */
	public void updateSummary(int chatroomId, boolean clearNewCount) {
		
		// The current user is needed to pick the other party's name and avatar as the title of a
		// private room.
		User myself = Together.getInstance().getMyself();
		
		// With no local room row, nothing is written and the unread total is not recomputed.
		Chatroom chatroom = findChatroomInLocal(chatroomId);
		
		if (chatroom != null) {
			ContentResolver cr = getContentResolver();
			// One aggregate row is read. The code takes content, type, chatterNickname, chatterId
			// and chatterAvatar as those of the message with the largest created value.
			Cursor cursor = cr.query(MessageContentProvider.CONTENT_URI,
					new String[] { "content",
							"max(created)",
							"type",
							"chatterNickname",
							"chatterId",
							"chatterAvatar" },
					"chatroomId=" + chatroomId,
					null, "created COLLATE LOCALIZED DESC");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					ContentValues cvs = new ContentValues();
					long created = cursor.getLong(1);
					// An empty room yields a null max, read as 0. The method then returns with no
					// summary written and no unread total recomputed.
					if (created <= 0)
						return;
					// Clearing marks the room read up to its newest message: lastVisited becomes
					// that message's time, so later unread counts (created > lastVisited) start at
					// zero.
					if (clearNewCount) {
						cvs.put("lastVisited", created);
						cr.update(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), cvs, null, null);						
					}

					// The same ContentValues is reused for the summary row, so the lastVisited
					// entry must be cleared first.
					cvs.clear();
					cvs.put("_id", chatroomId);				
					cvs.put("updated", created);
					cvs.put("type", chatroom.getType());
					cvs.put("peer", chatroom.getPeer());
					if (clearNewCount) {
						cvs.put("newCount", 0);
					} else {								
						// Unread messages are the room's messages newer than its stored
						// lastVisited. Example: lastVisited 1000 and messages at 900, 1100 and
						// 1200 give newCount 2. If this count query yields no row, newCount is
						// left out of the summary.
						Cursor unreadMsgCursor = contentResolver.query(MessageContentProvider.CONTENT_URI,
								new String[] { "count(_id)" },
								"created>" + chatroom.getLastVisited() + " AND "
										+ "chatroomId=" + chatroomId, null, null);
										
						if (unreadMsgCursor != null) {
							if (unreadMsgCursor.moveToFirst()) {
								cvs.put("newCount", unreadMsgCursor.getInt(0));
							}	
						}
						if (unreadMsgCursor != null) {
							unreadMsgCursor.close();
						}
					}
					
					// The preview is an optional "nickname: " prefix followed by either a
					// bracketed type label or the raw text.
					StringBuffer content = new StringBuffer();
					String str = cursor.getString(cursor.getColumnIndex("chatterNickname"));
					switch (chatroom.getType()) {
					// Title and icon come from the first chatter whose id differs from the current
					// user's. If there is none, or the list is null, no title or icon is put.
					case Chatroom.TYPE_PRIVATE: {
						ArrayList<Chatter> chatters = chatroom.getChatters();
						if (chatters != null) {
							for (Chatter chatter : chatters) {
								if (chatter.get_id() != myself.get_id()) {
									cvs.put("title", chatter.getNickname());
									cvs.put("icon", chatter.getAvatar());
									break;
								}
							}
						}
					}
						break;

					// An empty group name falls back to the default name. The sender prefix uses
					// the message row's nickname, and when that is empty it looks the sender's id
					// up in the room's chatters. No prefix is added if neither gives a name.
					case Chatroom.TYPE_GROUP: {
						if (TextUtils.isEmpty(chatroom.getName())) {
							cvs.put("title", chatroom.getDefaultName());
						} else {
							cvs.put("title", chatroom.getName());
						}
						cvs.put("icon", chatroom.getLogo());
						if (TextUtils.isEmpty(str)) {
							int msgAuthorId = cursor.getInt(cursor.getColumnIndex("chatterId")); 
							ArrayList<Chatter> chatters = chatroom.getChatters();
							if (chatters != null) {
								for (Chatter chatter : chatters) {
									if (chatter.get_id() == msgAuthorId) {
										str = chatter.getNickname();
										break;
									}
								}
							}
						}
						if (!TextUtils.isEmpty(str)) {
							content.append(str + ": ");
						}
					}
						break;

					// Rooms of this type get title and logo from the room itself and never a
					// sender prefix.
					case Chatroom.TYPE_SUBSCRIBE: {						
						cvs.put("title", chatroom.getName());
						cvs.put("icon", chatroom.getLogo());					
					}
						break;
					}
					// Non-text message types show only a bracketed label. Enroll and comment
					// notices share the same label, and any other type falls to the raw content
					// from column 0.
					switch (cursor.getInt(cursor.getColumnIndex("type"))) {
					case Message.TYPE_VOICE:
						content.append("[语音]");
						break;
					case Message.TYPE_IMAGE:
						content.append("[图片]");
						break;
					case Message.TYPE_LOCATION:
						content.append("[位置]");
						break;
					case Message.TYPE_LINK:
						content.append("[链接]");
						break;
					case Message.TYPE_NEWS:
						content.append("[资讯]");
						break;
					case Message.TYPE_ACTIVITY_ENROLL:
						content.append("[通知]");
						break;
					case Message.TYPE_SUBSCRIBE_MSG:
						content.append("[公众号消息]");
						break;
					case Message.TYPE_INFO:
						content.append("[提示]");
						break;
					case Message.TYPE_ACTIVITY_COMMENT:
						content.append("[通知]");
						break;
						// 	默认类型为文本
					default:
						content.append(cursor.getString(0));
					}
					cvs.put("content", content.toString());
					// The summary row is keyed by the room id in _id, so a later call writes the
					// same key again.
					cr.insert(SummaryContentProvider.CONTENT_URI, cvs);				

				}
			}
			// Recomputed after the insert, so the cached total includes this room's new count.
			updateUnreadMessagesCount();		
			if (cursor != null) {
				cursor.close();
			}			
		}		
	}
	/**
	 * @Description: 根据群Id查询本地群信息
	 * @param chatroomId 群Id
	 * @return 
	 */
	public Chatroom findChatroomInLocal(int chatroomId) {
		// Stays null when the provider returns no row for the id.
		Chatroom chatroom = null;
		String[] projection = new String[] {
				"name", "logo",
				"type", "description",
				"leaders", "chatters",
				"data", "lastVisited",
				"defaultName", "qrcode", "answer"						
		};
		
		Cursor cursor = getContentResolver().query(
				ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId),
				projection, null, null, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Columns 1 to 3 are read by position (logo, type, description) and name by its index
			// lookup. The order of the projection above must not change without changing these
			// reads.
			chatroom = new Chatroom(chatroomId,
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(1), cursor.getInt(2), cursor.getString(3));
			// Leaders, chatters and data are stored as Gson JSON strings and decoded back here. A
			// null column gives a null field.
			chatroom.setLeaders(gson.fromJson(cursor.getString(4), new TypeToken<ArrayList<Leader>>() {
			}.getType()));
			chatroom.setChatters(gson.fromJson(cursor.getString(5),
					new TypeToken<ArrayList<Chatter>>() {
					}.getType()));
			chatroom.setData(gson.fromJson(cursor.getString(6), Data.class));
			chatroom.setLastVisited(cursor.getLong(7));
			chatroom.setDefaultName(cursor.getString(8));
			chatroom.setQrcode(cursor.getString(9));
			chatroom.setAnswer(cursor.getInt(10));
		}

		if (cursor != null) {
			cursor.close();
		}
		return chatroom;
	}

	/**
	 * @Description: 保存数据库消息(聊聊记录)
	 * @param message 消息
	 * @return Uri 保存结果的URL
	 */
	public Uri saveMessageInLocal(Message message) {
		// The caller's id goes straight into _id, so temporary ids from getTempMessageId and
		// server ids share this column. doSendMessage deletes the temporary row before storing the
		// server's copy.
		ContentValues values = new ContentValues();
		
		values.put("_id", message.get_id());
		values.put("chatroomId", message.getChatroomId());
		values.put("type", message.getType());
		values.put("chatterId", message.getChatterId());
		values.put("chatterNickname", message.getChatterNickname());
		values.put("chatterAvatar", message.getChatterAvatar());
		values.put("content", message.getContent());
		values.put("sendFlag", message.getSendFlag());
		values.put("created", message.getCreated());
		
		return contentResolver.insert(MessageContentProvider.CONTENT_URI, values);
	}

	/**
	 * @Description: 根据消息Id查询本地消息
	 * @param messageId 消息Id
	 * @return
	 */
	public Message findMessageInLocal(int messageId) {
		// Returns null when no row has that id.
		Message message = null;
		String[] projection = new String[] { "chatroomId", "type", "chatterId",
				"chatterNickname", "chatterAvatar", "content",
				"sendFlag", "created" };
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(MessageContentProvider.CONTENT_ID_URI_BASE, messageId),
				projection, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			message = new Message(messageId, cursor.getInt(cursor.getColumnIndex("chatroomId")),
								  cursor.getInt(cursor.getColumnIndex("type")),
								  cursor.getInt(cursor.getColumnIndex("chatterId")),
								  cursor.getString(cursor.getColumnIndex("chatterNickname")),
								  cursor.getString(cursor.getColumnIndex("chatterAvatar")),
								  cursor.getString(cursor.getColumnIndex("content")),
								  cursor.getLong(cursor.getColumnIndex("created")));
			// The Message constructor here takes no send flag, so it is set afterwards.
			message.setSendFlag(cursor.getInt(cursor.getColumnIndex("sendFlag")));
		}

		if (cursor != null) {
			cursor.close();
		}

		return message;
	}	
	
	/**
	 * @Description: 获取群列表
	 * @param refreshSummaryList
	 */
	public void fetchChatrooms(boolean refreshSummaryList) {
		// Incremental fetch: only rooms updated since the stored mark are requested.
		fetchChatrooms(refreshSummaryList, false);
	}

	/**
	 * Fetch chatrooms from remote service.
	 */
	public void fetchChatrooms(final boolean refreshSummaryList, final boolean reload) {
		NameValues nvs = new NameValues();
		final SharedPreferences sp = Together.getInstance().getUserProfile();
		// With reload the stored mark is ignored and startUpdated is left out, so the newest 50
		// rooms are fetched whatever was synced before. The mark is also left out when it is not
		// positive, as on first use.
		long lastUpdated = Long.MIN_VALUE;
		if (!reload) {
			lastUpdated = sp.getLong(CHAT_ROOM_LAST_UPDATED, Long.MIN_VALUE);
		}		
		if (lastUpdated > 0) {
			nvs.put("startUpdated", lastUpdated);
		}		
		nvs.put("desc", "updated");
		nvs.put("limit", 50);
		Type typeOfT = new TypeToken<ArrayList<Chatroom>>(){}.getType();
		findEntities(URL_CHATROOMS, nvs, typeOfT, new FindEntitiesCallback<Chatroom>() {
			
			@Override
			public void onFindEntities(Result<Chatroom> result) {
				// The new mark starts from the stored one (or Long.MIN_VALUE on reload) and is
				// raised to the largest updated time among the saved rooms. Example: stored 1000
				// and rooms updated at 1200 and 900 give 1200. A reload that saves nothing writes
				// Long.MIN_VALUE, so the next incremental fetch sends no startUpdated.
				long lastUpdated = Long.MIN_VALUE;
				if (result.getMainCode() == 200) {
					boolean firstLogin = sp.getBoolean("userFirstLogin", true);
					Connection httpHelper = getHttpHelper();
					httpHelper.getSession().getCurrentTime();
					ArrayList<Chatroom> chatrooms = result.getRows();
					
					if (!reload) {
						lastUpdated = sp.getLong(CHAT_ROOM_LAST_UPDATED, Long.MIN_VALUE);
					}
					
					if (chatrooms != null) {
						for (Chatroom chatroom : result.getRows()) {
							// Rooms flagged as deleted are neither saved nor removed locally, and
							// they do not move the mark.
							if (chatroom.get_deleted() != Chatroom.DELETED_TRUE) {
								saveChatroomInLocal(chatroom);
								if (lastUpdated < chatroom.getUpdated()) {
									lastUpdated = chatroom.getUpdated();
								}
							}
						}
					}					
					// The mark is written only on a 200 response, so a failed fetch retries from
					// the same point.
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(CHAT_ROOM_LAST_UPDATED, lastUpdated).commit();
					if (firstLogin) {
						editor.putBoolean("userFirstLogin", false).commit();
					}
					// The summary refresh runs inside this callback, so it sees the rooms just
					// saved.
					if (refreshSummaryList) {
						refreshSummaryList();
					}											
				}																				
			}
					
		});
	}
	/**
	 * 查询群列表
	 * @param nvs
	 * @param findChatroomsCallback
	 */
	public void findChatrooms(NameValues nvs, final FindChatroomsCallback findChatroomsCallback) {
		// Passes the server's result straight on; unlike fetchChatrooms, nothing is saved locally.
		findEntities(URL_CHATROOMS, nvs, new TypeToken<ArrayList<Chatroom>>() {
		}.getType(), new FindEntitiesCallback<Chatroom>() {
			@Override
			public void onFindEntities(Result<Chatroom> result) {
				if (findChatroomsCallback != null) {
					findChatroomsCallback.onFindChatrooms(result);
				}
			}
		});
	}
	
	public static interface FindChatroomsCallback {
		public void onFindChatrooms(Result<Chatroom> result);
	}
	
	/**
	 * @Description: 根据群Id拉群信息的回调接口
	 */
	public static interface FetchChatroomByIdCallback {
		public void onFetchChatroomById(Chatroom chatroom);
	}
	
	/**
	 * Sets the room's answer column from the flag before saving it. refreshSummaryList only builds
	 * summaries for rooms whose answer column is 0. The callback runs only on a 200 response with
	 * a room, so on failure the caller hears nothing.
	 */
	public void fetchChatroomById(int chatroomId, final boolean adminAnswerUser, final FetchChatroomByIdCallback fetchChatroomByIdCallback) {
		findEntityById(ChatroomManager.URL_CHATROOMS, chatroomId, Chatroom.class,
				new FindEntityByIdCallback<Chatroom>() {

					@Override
					public void onFindEntityById(Result<Chatroom> result) {
						Chatroom chatroom = null;
						if (result.getMainCode() == 200) {
							// Takes the first row as the fetched room.
							chatroom = result.getRows().get(0);
							chatroom.setAnswer(adminAnswerUser ? Chatroom.ANSWER_TRUE : Chatroom.ANSWER_FALSE);
							saveChatroomInLocal(chatroom);							
						}
						if (fetchChatroomByIdCallback != null && chatroom != null) {
							fetchChatroomByIdCallback.onFetchChatroomById(chatroom);
						}
					}
				});
	}	
	
	/**
	 * 
	 * @Description: 根据群Id拉群信息
	 * @param chatroomId 群Id
	 * @param fetchChatroomByIdCallback 回调接口
	 */
	public void fetchChatroomById(int chatroomId, final FetchChatroomByIdCallback fetchChatroomByIdCallback) {
		// Same as the overload above but keeps whatever answer value the server sent.
		findEntityById(ChatroomManager.URL_CHATROOMS, chatroomId, Chatroom.class,
			new FindEntityByIdCallback<Chatroom>() {

				@Override
				public void onFindEntityById(Result<Chatroom> result) {
					Chatroom chatroom = null;
					if (result.getMainCode() == 200) {
						chatroom = result.getRows().get(0);			
						saveChatroomInLocal(chatroom);							
					}
					if (fetchChatroomByIdCallback != null && chatroom != null) {
						fetchChatroomByIdCallback.onFetchChatroomById(chatroom);
					}
		}
	});
	}
	
	/**
	 * 显示加载窗口并根据群Id拉群信息
	 * @param chatroomId
	 * @param progressDialg
	 * @param fetchChatroomByIdCallback
	 */
	public void fetchChatroomByIdWithProgress(int chatroomId, final Dialog progressDialg, final FetchChatroomByIdCallback fetchChatroomByIdCallback) {
		// The dialog is shown before the request and dismissed first in the callback, whatever the
		// result.
		progressDialg.show();
		findEntityById(ChatroomManager.URL_CHATROOMS, chatroomId, Chatroom.class, new FindEntityByIdCallback<Chatroom>() {

			@Override
			public void onFindEntityById(Result<Chatroom> result) {
				progressDialg.dismiss();
				Chatroom chatroom = null;
				if (result.getMainCode() == 200) {
					chatroom = result.getRows().get(0);
					saveChatroomInLocal(chatroom);
				}
				if (fetchChatroomByIdCallback != null && chatroom != null) {
					fetchChatroomByIdCallback.onFetchChatroomById(chatroom);
				}
			}
		});
	}
	
	/**
	 * 
	 * @Description: 更新群最后访问时间
	 * @param chatroomId 群ID
	 * @param lastVisited 最后访问时间
	 */
	public void updateChatroomLastVisited(int chatroomId, long lastVisited) {
		// Only the room row changes. The summary's newCount and the cached unread total stay as
		// they are until updateSummary or refreshSummaryList runs.
		ContentValues cvs = new ContentValues();
		cvs.put("lastVisited", lastVisited);
		getContentResolver().update(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), cvs, null, null);		
	}

	
	/**
	 * @Description: 刷新获取消息摘要列表
	 */
	public void refreshSummaryList() {				
		// For every stored room whose answer column is 0, asks the server for the messages since
		// that room's lastVisited and writes a summary row from the reply. The requests are issued
		// one per room and the loop does not wait for their callbacks.
		final User myself = Together.getInstance().getMyself();		
		String[] projection = new String[] { "_id", "name", "logo", "type", "lastVisited", "defaultName",
				"chatters" };
		Cursor cursor = contentResolver.query(ChatroomContentProvider.CONTENT_URI, projection, "answer = 0", null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int chatroomId = cursor.getInt(0);
				final String chatroomName = cursor.getString(1);
				final String chatroomLogo = cursor.getString(2);
				final int chatroomType = cursor.getInt(3);
				long lastVisited = cursor.getLong(4);
				final String chatroomDefaultName = cursor.getString(5);
				NameValues nvs = new NameValues();
				// lastVisited is sent even when it is 0, and limit 1 asks for just one message
				// row.
				nvs.put("startCreated", lastVisited);
				nvs.put("limit", 1);
				// 取上次访问之后的最新一条消息作为摘要
				findEntities(URL_CHATROOMS + "/" + chatroomId + "/messages", nvs, new TypeToken<ArrayList<Message>>() {
				}.getType(), new FindEntitiesCallback<Message>() {

					@Override
					public void onFindEntities(Result<Message> result) {
						// The room is read again inside the callback because its stored row may
						// have changed since the loop ran.
						ArrayList<Message> messageList = result.getRows();
						// A room deleted or left while this refresh was in flight gets no summary row.
						Chatroom chatroom = findChatroomInLocal(chatroomId);
						if (messageList.size() > 0 && chatroom != null) {
							Message message = messageList.get(messageList.size() - 1);
							ContentValues cvs = new ContentValues();
							cvs.put("_id", chatroomId);
							cvs.put("updated", message.getCreated());
							// newCount is the server's total of messages since lastVisited, not
							// the number of rows returned. Example: 7 new messages give total 7
							// and one row, so newCount is 7.
							cvs.put("newCount", result.getTotal());
							cvs.put("type", chatroom.getType());
							cvs.put("peer", chatroom.getPeer());
							// The branch uses the type read from the cursor when the request was
							// issued, while the type and peer columns come from the freshly loaded
							// room.
							if (Chatroom.TYPE_PRIVATE == chatroomType) {
								ArrayList<Chatter> chatters = chatroom.getChatters();
								if (chatters != null) {
									for (Chatter chatter : chatters) {
										if (chatter.get_id() != myself.get_id()) {
											cvs.put("title", chatter.getNickname());
											cvs.put("icon", chatter.getAvatar());
											break;
										}
									}
								}
							} else if (Chatroom.TYPE_GROUP == chatroomType) {
								if (TextUtils.isEmpty(chatroomName)) {
									cvs.put("title", chatroomDefaultName);
								} else {
									cvs.put("title", chatroomName);
								}
								cvs.put("icon", chatroomLogo);
							} else {
								cvs.put("title", chatroomName);
								cvs.put("icon", chatroomLogo);
							}
							// Only group summaries get a sender prefix, and only from the
							// message's own nickname. Unlike updateSummary, there is no lookup in
							// the chatter list.
							String displayNickname = "";
							if (Chatroom.TYPE_GROUP == chatroomType && !TextUtils.isEmpty(message.getChatterNickname())) {
								displayNickname = message.getChatterNickname() + ": ";
							}
							switch (message.getType()) {
							case Message.TYPE_VOICE:
								cvs.put("content", displayNickname + "[语音]");
								break;
							case Message.TYPE_IMAGE:
								cvs.put("content", displayNickname + "[图片]");
								break;
							case Message.TYPE_LOCATION:
								cvs.put("content", displayNickname + "[位置]");
								break;
							case Message.TYPE_LINK:
								cvs.put("content", displayNickname + "[链接]");
								break;
							case Message.TYPE_NEWS:
								cvs.put("content", displayNickname + "[资讯]");
								break;
							case Message.TYPE_INFO:
								cvs.put("content", displayNickname + "[提示]");
								break;
							case Message.TYPE_ACTIVITY_ENROLL:
							case Message.TYPE_ACTIVITY_COMMENT:
								cvs.put("content", displayNickname + "[通知]");
								break;
							case Message.TYPE_SUBSCRIBE_MSG:
								cvs.put("content", displayNickname + "[公众号消息]");
								break;
							default:
								cvs.put("content", displayNickname + message.getContent());
								break;
							}
							contentResolver.insert(SummaryContentProvider.CONTENT_URI, cvs);
						}
					}

				});
				cursor.moveToNext();
			}
			// Runs once the loop has issued every request. Summary rows written by their callbacks
			// count toward the total only if they are already stored by then.
			updateUnreadMessagesCount();
			cursor.close();
		}
	}

	/**
	 * @Description: 获取群列表的回调接口
	 */
	public static interface FetchChatroomsCallback {

		/**
		 * @Description: 获取群列表
		 * @param mainCode HTTP状态码
		 * @param minorCode 自定义错误状态码
		 * @param rows HTTP返回结果
		 * @param succeed 是否是操作成功
		 */
		public void onFetchChatrooms(final int mainCode, int minorCode, ArrayList<Chatroom> rows, boolean succeed);

	}

	/**
	 * Receives the local id of the private room that was found or created and saved.
	 */
	public static class PrivateChattingCallback {

		public void onPrivateChatting(int chatroomId) {

		}

	}
	
	/**
	 * Receives the id of the group room once the server created it and it was saved locally.
	 */
	public static class CreateGroupChattingCallback {

		public void onCreateGroupChatting(int chatroomId) {

		}

	}
	
	/**
	 * Receives the local id of the subscription room that was found or created and saved.
	 */
	public static class SubscribeChattingCallback {

		public void onSubscribeChatting(int chatroomId) {

		}

	}	

	/**
	 * @Description: 群私聊
	 * @param activity Activity
	 * @param peer	对方
	 * @param nickname 对方昵称
	 * @param avatar 对方头像
	 * @param privateChattingCallback 回调接口
	 */
	public void startPrivateChatting(final Activity activity, final int peer, final String nickname, final String avatar,
			final PrivateChattingCallback privateChattingCallback) {
		// A stored room with type 1 and this peer is reused, and the callback runs at once on the
		// calling thread. Otherwise a room is created on the server with the peer as its only
		// listed chatter.
		String[] PROJECTION = new String[] { "_id", "name",
				"description" };
		Cursor cursor = contentResolver.query(ChatroomContentProvider.CONTENT_URI, PROJECTION, "type=1 AND peer=" + peer, null, null);
		if (cursor != null && cursor.moveToNext()) {
			if (privateChattingCallback != null) {
				privateChattingCallback.onPrivateChatting(cursor.getInt(cursor.getColumnIndex("_id")));
			}
		} else {
			new AsyncTask<Void, Void, Chatroom>() {

				@Override
				protected Chatroom doInBackground(Void... params) {
					Chatroom chatroom = new Chatroom(1);
					chatroom.getChatters().add(new Chatter(peer, nickname, avatar));
					return ChatroomManager.this.createEntity(ChatroomManager.URL_CHATROOMS, chatroom, Chatroom.class);
				}

				@Override
				protected void onPostExecute(Chatroom chatroom) {
					if (chatroom != null) {
						Uri uri = saveChatroomInLocal(chatroom);
						// The callback runs only when the room was created and the local save
						// returned a Uri. A failed creation ends silently.
						if (uri != null && privateChattingCallback != null) {
							privateChattingCallback.onPrivateChatting(chatroom.get_id());
						}
					}
				}

			}.execute((Void) null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * @Description:公众号授权订阅
	 * @param activity Activity
	 * @param subscribe 公众号
	 * @param progressDialog 进展窗口
	 * @param subscribeChattingCallback 订阅公众号回调接口
	 */
	public void startSubscribeChatting(final Activity activity, final Subscribe subscribe, final Dialog progressDialog,
			final SubscribeChattingCallback subscribeChattingCallback) {
		// Same flow as startPrivateChatting, matching type 3 and the subscription's id as peer.
		// The dialog appears only when a server call is needed and is dismissed whatever the
		// result.
		String[] PROJECTION = new String[] { "_id", "name",
				"description" };
		Cursor cursor = contentResolver.query(ChatroomContentProvider.CONTENT_URI, PROJECTION, "type=3 AND peer=" + subscribe.get_id(), null, null);
		if (cursor != null && cursor.moveToNext()) {
			if (subscribeChattingCallback != null) {
				subscribeChattingCallback.onSubscribeChatting(cursor.getInt(cursor.getColumnIndex("_id")));
			}
		} else {
			progressDialog.show();
			new AsyncTask<Void, Void, Chatroom>() {

				@Override
				protected Chatroom doInBackground(Void... params) {
					Chatroom chatroom = new Chatroom(3);					
					chatroom.getChatters().add(new Chatter(subscribe.get_id(),subscribe.getNickname(), subscribe.getAvatar()));
					return ChatroomManager.this.createEntity(ChatroomManager.URL_CHATROOMS, chatroom, Chatroom.class);
				}

				@Override
				protected void onPostExecute(Chatroom chatroom) {
					progressDialog.dismiss();
					if (chatroom != null) {
						Uri uri = saveChatroomInLocal(chatroom);
						if (uri != null && subscribeChattingCallback != null) {
							subscribeChattingCallback.onSubscribeChatting(chatroom.get_id());
						}
					}
				}

			}.execute((Void) null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * @Description: 重新提交未同步的群信息
	 */
	public void resendChatrooms() {
		// Rows with sendFlag=1 are candidates, but only the first one is resubmitted per call.
		// updateChatroom writes its name, logo and description back and marks it for resending
		// again until the upload succeeds.
		String[] projection = new String[] { "_id", "name",
				"logo", "description" };
		Cursor c = contentResolver.query(ChatroomContentProvider.CONTENT_URI, projection, "sendFlag=1", null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int chatroomId = c.getInt(c.getColumnIndex("_id"));
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("name",
					c.getString(c.getColumnIndex("name")));
			properties.put("logo",
					c.getString(c.getColumnIndex("logo")));
			properties.put("description",
					c.getString(c.getColumnIndex("description")));
			updateChatroom(chatroomId, properties, null);
		}
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Called only on success, with the chatter the server returned.
	 */
	public static class UpdateChatterCallback {
		public void onUpdateChatter(boolean succeed, Chatter chatter) {

		}
	}
	
	/**
	 * @Description: 更新群成员信息
	 * @param chatroomId 群Id
	 * @param chatterId 群成员Id
	 * @param properties 更新的键值对名字
	 * @param updateChatterCallback 回调接口
	 */
	public void updateChatter(final int chatroomId, final int chatterId, final HashMap<String, String> properties,
			final UpdateChatterCallback updateChatterCallback) {
		
		// Sends the properties as JSON to the chatter's URL in the background.
		new AsyncTask<Void, Void, Chatter>() {

			@Override
			protected Chatter doInBackground(Void... params) {
				return updateEntity(ChatroomManager.URL_CHATROOMS + "/" + chatroomId + "/chatters/" + chatterId,
						gson.toJson(properties), Chatter.class);
			}

			@Override
			protected void onPostExecute(Chatter chatter) {
				// On success, the matching local chatter gets the server's nickname and
				// do-not-disturb value, and the whole chatters list is written back as JSON. A
				// failed update or a null chatter list gives no callback.
				if (chatter != null) {
					Chatroom chatroom = findChatroomInLocal(chatroomId);
					ArrayList<Chatter> chatters = chatroom.getChatters();
					if (chatters != null) {
						for (Chatter ct : chatters) {
							if (ct.get_id() == chatter.get_id()) {
								ct.setNickname(chatter.getNickname());
								ct.setDontDisturb(chatter.getDontDisturb());
								break;
							}
						}
						// The single-entry map is copied into ContentValues, which amounts to
						// putting the chatters JSON under the "chatters" column.
						Gson gson = new GsonBuilder().create();
						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("chatters", gson.toJson(chatters));
						ContentValues cvs = new ContentValues();
						for (String property : properties.keySet()) {
							cvs.put(property, properties.get(property));
						}
						contentResolver.update(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId),
								cvs, null, null);
						if (updateChatterCallback != null) {
							updateChatterCallback.onUpdateChatter(true, chatter);
						}								
					}
				}
			}

		}.execute((Void) null);
	}

	public static interface UpdateChatroomsCallback {
		public void onUpdateChatrooms(boolean succeed);
	}

	/**
	 * @Description: 更新群信息
	 * @param chatroomId 群Id
	 * @param properties 更新的键值对名字
	 * @param updateChatroomsCallback 回调接口
	 */
	public void updateChatroom(int chatroomId, HashMap<String, String> properties, UpdateChatroomsCallback updateChatroomsCallback) {
		// The properties are written locally first, together with the resend flag. If the upload
		// then fails, the row keeps the new values and stays marked for resendChatrooms.
		// doUpdateChatroom clears the flag on success.
		ContentValues cvs = new ContentValues();
		for (String property : properties.keySet()) {
			cvs.put(property, properties.get(property));
		}
		cvs.put("sendFlag", Chatroom.FLAG_RESEND);
		contentResolver.update(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), cvs, null,
				null);

		doUpdateChatroom(chatroomId, properties, updateChatroomsCallback);
	}

	/**
	 * @Description: 上传群信息（本地logo先上传）并更新本地发送状态
	 * @param chatroomId 群Id
	 * @param properties
	 * @param updateChatroomsCallback
	 */
	private void doUpdateChatroom(final int chatroomId, final HashMap<String, String> properties,
			final UpdateChatroomsCallback updateChatroomsCallback) {
		// Marked as in flight before the task starts, so isChatroomUploading is true as soon as
		// this method returns.
		chatroomUploading.add(chatroomId);
		new AsyncTask<Void, Void, Chatroom>() {

			// Built when the anonymous task is constructed, so both callbacks use the same row
			// Uri.
			Uri chatroomUri = ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId);

			@Override
			protected void onPostExecute(Chatroom chatroom) {
				// Removed before checking the result, so a failure also ends the in-flight state.
				chatroomUploading.remove(chatroomId);
				if (chatroom != null) {
					ContentValues cvs = new ContentValues();
					cvs.put("updated", chatroom.getUpdated());
					// Success stores the server's updated time and the success flag. Failure
					// leaves the resend flag and only notifies observers of the room table so
					// views can reread it.
					cvs.put("sendFlag", Chatroom.FLAG_SUCCESS);
					contentResolver.update(chatroomUri, cvs, null, null);
				} else {
					contentResolver.notifyChange(ChatroomContentProvider.CONTENT_URI, null);
				}
			}

			@Override
			protected Chatroom doInBackground(Void... params) {
				Chatroom chatroom = null;
				boolean needReupload = false;
				// Only a non-null logo value gets this handling. Every other property is sent as
				// given.
				if (properties.get("logo") != null) {
					String logoUrl = properties.get("logo");
					// A logo given as a file: URI is uploaded first. On success the local row's
					// logo and the update sent are switched to the returned remote URL; a failed
					// upload skips the update as an unreadable image does.
					if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(logoUrl).getScheme())) {
						Bitmap bitmap = CommonTools.GetLocalOrNetBitmap(logoUrl);
						if (bitmap != null) {
							// 把Bitmap 输出到流
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							logoUrl = Connection.uploadFile(logoUrl);
							if (logoUrl != null) {
								properties.put("logo", logoUrl);
								ContentValues values = new ContentValues();
								values.put("logo", logoUrl);
								contentResolver.update(chatroomUri, values, null, null);
							} else {
								needReupload = true;
							}
						} else {
							needReupload = true;
						}
					}
				}
				// When the logo could not be read or uploaded, no update is sent, chatroom stays
				// null, and onPostExecute takes the failure branch.
				if (!needReupload) {
					chatroom = updateEntity(ChatroomManager.URL_CHATROOMS + "/" + chatroomId,
							gson.toJson(properties), Chatroom.class);
				}
				return chatroom;
			}

		}.execute((Void) null);
	}

	/**
	 * @Description:  创建群聊
	 * @param activity Activity
	 * @param chatters 群成员
	 * @param createGroupChattingCallback 创建群聊回调接口
	 */
	public void createGroupChatting(final Activity activity, final List<Chatter> chatters,
			final CreateGroupChattingCallback createGroupChattingCallback) {
		// The loading dialog is created and shown on the calling thread, and dismissed in
		// onPostExecute whatever the result.
		final Dialog progressDialog = CommonTools.createLoadingDialog(activity, "正在创建群聊...", false);
		progressDialog.show();
		new AsyncTask<Void, Void, Chatroom>() {

			@Override
			protected Chatroom doInBackground(Void... params) {
				Chatroom chatroom = new Chatroom(2);
                chatroom.getChatters().addAll(chatters);
                // Joins the nicknames with the "、" separator, then cuts off the last character,
                // the trailing separator. Example: chatters A and B give "A、B、" and then "A、B".
                StringBuffer name = new StringBuffer();
                for (Chatter chatter : chatters) {
                	name.append(chatter.getNickname()).append("、");
				}
                chatroom.setName(name.substring(0, name.length() - 1));
				return ChatroomManager.this.createEntity(ChatroomManager.URL_CHATROOMS, chatroom, Chatroom.class);
			}

			@Override
			protected void onPostExecute(Chatroom chatroom) {
				progressDialog.dismiss();
				// The callback runs only when the server created the room and the local save
				// returned a Uri.
				if (chatroom != null) {
					Uri uri = saveChatroomInLocal(chatroom);
					if (uri != null && createGroupChattingCallback != null) {
						createGroupChattingCallback.onCreateGroupChatting(chatroom.get_id());
					}
				}
			}

		}.execute((Void) null);
	}
	
	public static interface JoinInChatroomCallback {
		public void onJoinInChatroom(int chatroomId);
	}
	
	/**
	 * 加入群聊
	 * @param activity
	 * @param chatroomId
	 * @param chatterId
	 * @param joinInChatroomCallback
	 */
	public void joinInChatroom(final Activity activity, final int chatroomId, final int chatterId, final JoinInChatroomCallback joinInChatroomCallback) {
		// Posts a one-element list holding a chatter with the given id to the room's chatters URL,
		// and takes the response body as the full room.
		new AsyncTask<Void, Void, Result<Chatroom>>() {

			@Override
			protected Result<Chatroom> doInBackground(Void... params) {
				final Result<Chatroom> result = new Result<Chatroom>();
				HttpCallback callback = new HttpCallback() {

					@Override
					public void afterResponse(String responseString, int responseCode) throws Exception {
						if (200 == responseCode) {
							try {
								result.getRows().add(gson.fromJson(responseString, Chatroom.class));
							} catch (com.google.gson.JsonIOException e) {
								throw e;
							}
						} else {
							// A non-200 answer is turned into error details on the result by
							// errorMessage; its main code is still set just below.
							errorMessage(responseCode, responseString, result);
						}
						// set once the answer is read, so one that fails to parse is no success
						result.setMainCode(responseCode);
					}

				};
				// If an exception escapes the post, the main code is never set to 200, so the
				// minor code and message below describe the failure.
				try {
					LinkedList<Chatter> chatters = new LinkedList<Chatter>();
					chatters.add(new Chatter(chatterId));
					getHttpHelper().post(URL_CHATROOMS + "/" + chatroomId + "/chatters", gson.toJson(chatters), callback);
				} catch (com.google.gson.JsonIOException e) {
					result.setMinorCode(5001);
					result.setErrorMessage("读取JSON错误！");
				} catch (com.google.gson.JsonSyntaxException | UnsupportedEncodingException e) {
					result.setMinorCode(5002);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(4002);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(4001);
					result.setErrorMessage("系统错误！");
				}
				// showError is called here, in doInBackground, for any result whose main code is
				// not 200.
				if (200 != result.getMainCode()) {
					showError(result);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result<Chatroom> result) {
				// Success saves the room and reports its id, provided the save returned a Uri;
				// anything else shows a toast on the passed activity.
				if (200 == result.getMainCode()) {
					Chatroom chatroom = result.getRows().get(0);
					Uri uri = saveChatroomInLocal(chatroom);
					if (uri != null && joinInChatroomCallback != null) {
						joinInChatroomCallback.onJoinInChatroom(chatroom.get_id());
					}
				} else { 
					Toast.makeText(activity, "加入聊天室失败！", Toast.LENGTH_LONG).show();
				}
			}

		}.execute((Void) null);
	}
	
	/**
	 * @Description: 拉群成员的回调接口
	 */
	public static interface FetchChattersCallback {

		/**
		 * @Description: 拉群成员
		 * @param rows 群成员列表
		 */
		public void onFetchChatters(ArrayList<Chatter> rows);

	}
	
	/**
	 * @Description: 拉群成员
	 * @param chatroomId 群Id
	 * @param fetchChattersCallback 回调接口
	 */
	public void fetchChatters(int chatroomId, final FetchChattersCallback fetchChattersCallback) {
		// At most 100 chatters are requested. The rows are passed on whatever the result code, so
		// a failure hands over whatever rows the result holds.
		NameValues nvs = new NameValues();
		nvs.put("limit", 100);
		findEntities(URL_CHATROOMS + "/" + chatroomId + "/chatters", nvs, new TypeToken<ArrayList<Chatter>>() {
		}.getType(), new FindEntitiesCallback<Chatter>() {

			@Override
			public void onFindEntities(Result<Chatter> result) {
				if (fetchChattersCallback != null) {
					fetchChattersCallback.onFetchChatters(result.getRows());
				}
			}

		});
	}
	
	public static interface AddChattersCallback {
		public void onAddChatters(boolean succeed);
	}
	
	/**
	 * @Description: 增加群成员
	 * @param chatroomId 群Id
	 * @param chatters 群成员
	 * @param addChattersCallback 回调接口
	 */
	public void addChatters(final int chatroomId, final ArrayList<Chatter> chatters, final AddChattersCallback addChattersCallback) {
		// Posts the whole chatter list as JSON in the background. Any exception is reported with
		// minor code 4002.
		new AsyncTask<Void, Void, Result<Chatter>>() {

			@Override
			protected Result<Chatter> doInBackground(Void... params) {
				final Result<Chatter> result = new Result<Chatter>();
				HttpCallback callback = new HttpCallback() {

					@Override
					public void afterResponse(String responseString, int responseCode) throws Exception {
						// The main code is stored before errorMessage runs, so the error details
						// are added to a result that already carries the failing code.
						result.setMainCode(responseCode);
						if (200 != responseCode) {
							errorMessage(responseCode, responseString, result);
						}
					}

				};

				try {
					getHttpHelper().post(URL_CHATROOMS + "/" + chatroomId + "/chatters", gson.toJson(chatters), callback);
				} catch (Exception e) {
					result.setMinorCode(4002);
					result.setErrorMessage("系统错误！");
				}

				return result;
			}

			@Override
			protected void onPostExecute(Result<Chatter> result) {
				if (200 == result.getMainCode()) {
					Chatroom chatroom = findChatroomInLocal(chatroomId);
					ArrayList<Chatter> cs = chatroom.getChatters();
					// Merges the added chatters into the stored list, skipping those that
					// contains() already finds by the Chatter class's equality, then writes the
					// list back as JSON.
					for (Chatter chatter : chatters) {
						if (!cs.contains(chatter)) {
							cs.add(chatter);
						}
					}
					ContentValues cvs = new ContentValues();
					cvs.put("chatters", gson.toJson(cs));
					getContentResolver().update(ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId), cvs, null, null);
				} else {
					showError(result);
				}
				// The callback runs on both paths with whether the code was 200.
				if (addChattersCallback != null) {
					addChattersCallback.onAddChatters(200 == result.getMainCode());
				}
			}

		}.execute((Void) null);
	}
	
	/**
	 * @Description: 删除退出群回调接口
	 */
	public static interface DeleteAndQuitChatroomCallback {

		/**
		 * @Description: 删除退出群完成
		 * @param success 操作是否成功
		 */
		public void onFetchChatRoom(boolean success);

	}
	
	/**
	 * @Description: 删除退出群
	 * @param chatroomId 群Id
	 * @param andQuitChatroomCallback 回调接口
	 */
	public void deleteAndQuitGroup(final int chatroomId, final DeleteAndQuitChatroomCallback andQuitChatroomCallback) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Only the server is asked to delete; the local rows are left for the caller to
				// remove.
				return deleteEntity(URL_CHATROOMS + "/" + chatroomId );
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (andQuitChatroomCallback != null) {
					andQuitChatroomCallback.onFetchChatRoom(success);
				}
			}
		}.execute((Void) null);
	}
	
	public static interface RemoveChatterCallback {
		public void onRemoveChatter(boolean success);
	}		
	
	/**
	 * 群移除群成员
	 * @param chatroomId 群ID
	 * @param chatterId 被移除的群成员
	 * @param removeChatterCallback 回调接口
	 */
	public void removeChatter(final int chatroomId, final int chatterId, final RemoveChatterCallback removeChatterCallback) {
		// Deletes the chatter under the room's URL in the background.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteEntity(URL_CHATROOMS + "/" + chatroomId + "/" + chatterId);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					User myself = Together.getInstance().getMyself();
					Uri uri = ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroomId);
					// When the current user was removed, only the local room row is deleted,
					// leaving summary and messages. Otherwise the chatter is dropped from the
					// stored list through equality with a new Chatter holding just the id.
					if (myself.get_id() == chatterId) {
						getContentResolver().delete(uri, null, null);
					} else {
						Chatroom chatroom = findChatroomInLocal(chatroomId);
						ArrayList<Chatter> chatters = chatroom.getChatters();
						chatters.remove(new Chatter(chatterId));
						ContentValues cvs = new ContentValues();
						cvs.put("chatters", gson.toJson(chatters));
						getContentResolver().update(uri, cvs, null, null);
					}
				}
				if (removeChatterCallback != null) {
					removeChatterCallback.onRemoveChatter(success);
				}
			}

		}.execute((Void) null);
	}	

	/**
	 * 
	 * @Description: 发送 分享链接
	 * @param peer 被分享者
	 * @param title 标题
	 * @param description 描述
	 * @param iconUrl 图标路径
	 * @param linkUrl 链接路径
	 * @param sendMessageCallback 回调接口
	 */
	public void sendLinkToFriend(final int peer, final String title, final String description, final String iconUrl, 
			final String linkUrl, final SendMessageCallback sendMessageCallback) {
		String[] PROJECTION = new String[] {"_id", "name", 
				"type", "description"};
		// Matches the first stored room whose peer is this user, of any type.
		Cursor cursor = contentResolver.query(ChatroomContentProvider.CONTENT_URI, PROJECTION, "peer=" + peer, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			sendLink(cursor.getInt(0), 0, title, description, iconUrl, linkUrl, sendMessageCallback);
			// sendLink stores the outgoing message synchronously before its upload starts, so this
			// summary already shows the link.
			updateSummary(cursor.getInt(0), false);
		} else {
			new AsyncTask<Void, Void, Chatroom>() {

				@Override
				protected Chatroom doInBackground(Void... params) {
					// No room exists yet, so a room is created with the peer as its only listed
					// chatter.
					Chatroom chatroom = new Chatroom(1);
					chatroom.getChatters().add(new Chatter(peer));
					return ChatroomManager.this.createEntity(ChatroomManager.URL_CHATROOMS, chatroom, Chatroom.class);
				}

				@Override
				protected void onPostExecute(Chatroom chatroom) {
					if (chatroom != null) {
						ArrayList<Chatter> chatters = chatroom.getChatters();
						if (chatters != null) {
							// The peer is the first chatter whose id differs from the profile's
							// userId. Selected columns are inserted directly, and the link is sent
							// and summarized only if the insert returned a Uri.
							int uid = Together.getInstance().getUserProfile().getInt("userId", -1);
							for (Chatter chatter: chatters) {
								if (chatter.get_id() != uid) {
									ContentValues values = new ContentValues();
									int id = chatroom.get_id();
									values.put("peer", chatter.get_id());
									values.put("chatters", new Gson().toJson(chatters));
									String name = chatroom.getName();
									int type = chatroom.getType();
									String chatroomDescription = chatroom.getDescription();
									values.put("_id", id);
									values.put("name", name);
									values.put("type", type);
									values.put("description", chatroomDescription);
									Uri uri = contentResolver.insert(ChatroomContentProvider.CONTENT_URI, values);
									if (uri != null) {
										sendLink(id, 0, title, description, iconUrl, linkUrl, sendMessageCallback);
										updateSummary(id, false);
									}
									break;  
								}
							}
						}                     
					}
				}

			}.execute((Void) null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * 发送分享链接
	 * @param chatroomId 群ID
	 * @param subscribeId 公众号Id
	 * @param title 标题
	 * @param description 描述
	 * @param iconUrl 图标路径
	 * @param linkUrl 链接路径
	 * @param sendMessageCallback 回调接口
	 */
	public void sendLink(int chatroomId, int subscribeId, final String title, final String description, 
			final String iconUrl, final String linkUrl, final SendMessageCallback sendMessageCallback) {
		// A LinkedHashMap keeps the JSON keys in insertion order. doSendMessage later reads the
		// "icon" key of this JSON to upload a local icon.
		LinkedHashMap<String, Object> link = new LinkedHashMap<String, Object>();
		link.put("title", title);
		link.put("linkDescription", description);
		link.put("url", linkUrl);
		link.put("icon", iconUrl);
		sendMessage(chatroomId, subscribeId, Message.TYPE_LINK, gson.toJson(link), sendMessageCallback);
	}
	
	/**
	 * 发送图片
	 * @param chatroomId
	 * @param subscribeId
	 * @param imageUrl
	 * @param sendMessageCallback
	 */
	public void sendImage(int chatroomId, int subscribeId, String imageUrl, SendMessageCallback sendMessageCallback) {
		// The content is just the image location. doSendMessage wraps it into JSON with url, plus
		// width and height for local files.
		sendMessage(chatroomId, subscribeId, Message.TYPE_IMAGE, imageUrl, sendMessageCallback);
	}
	
	
	public void sendLocation(int chatroomId, int subscribeId, final double latitude, final double longitude,
			final String location, final String imageUrl, final SendMessageCallback sendMessageCallback) {
		// doSendMessage reads the "imageUrl" key of this JSON and uploads it when it is a file:
		// URI.
		LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
		content.put("location", location);
		content.put("longitude", longitude);
		content.put("latitude", latitude);
		content.put("imageUrl", imageUrl);
		sendMessage(chatroomId, subscribeId, Message.TYPE_LOCATION, gson.toJson(content), sendMessageCallback);
	}
	
	public void sendNews(int chatroomId, int subscribeId, final ArrayList<Link> linkList, 
			final SendMessageCallback sendMessageCallback) {
		// Each Link's icon is uploaded by doSendMessage when it is a file: URI.
		sendMessage(chatroomId, subscribeId, Message.TYPE_NEWS, gson.toJson(linkList), sendMessageCallback);
	}
	
	public void resendMessage(int messageId, int subscribeId, SendMessageCallback sendMessageCallback) {
		// Resends the stored row under its existing id instead of creating a new one. On success
		// doSendMessage deletes that row and stores the server's copy.
		Uri messageUri = ContentUris.withAppendedId(MessageContentProvider.CONTENT_ID_URI_BASE, messageId);
		Cursor cursor = contentResolver.query(messageUri, new String[] { 
				"chatroomId", "type", "content" },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int chatroomId = cursor.getInt(0);
			int messageType = cursor.getInt(1);
			String content = cursor.getString(2);
			Chatter chatter = getCurrentChatter(chatroomId);
			doSendMessage(chatroomId, subscribeId, messageId, messageType, chatter, content, sendMessageCallback);
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * 
	 * 转发消息给朋友
	 * @param friends
	 * @param messageId
	 */
	public void sendMessageToFriends(ArrayList<User> friends, final int messageId) {
		// Forwards one stored message to each friend, reusing their private room when one exists
		// and creating it otherwise.
		String[] PROJECTION = new String[] { "_id", "name",
				"description" };
		final Cursor cursorMessage = contentResolver.query(MessageContentProvider.CONTENT_URI, new String[] {
				"_id", "type", "content" },
				"_id=" + messageId, null, null);
		if (cursorMessage != null) {			
			if (cursorMessage.moveToNext()) {
				// 游标会在异步任务完成前关闭，先取出消息内容
				final int messageType = cursorMessage.getInt(1);
				final String messageContent = cursorMessage.getString(2);
				for (User user : friends) {
					final int peer = user.get_id();
					Cursor cursorChatroom = contentResolver
							.query(ChatroomContentProvider.CONTENT_URI,
									PROJECTION,
									DatabaseUtilsCompat.concatenateWhere(
									"type='1'",
									"peer=" + peer), null, null);
					// Found rooms get the message at once through sendMessage, which stores a new
					// temporary row and uploads it. The callback is an empty subclass.
					if (cursorChatroom != null && cursorChatroom.moveToNext()) {
						sendMessage(cursorChatroom.getInt(0), 0, cursorMessage.getInt(1), cursorMessage.getString(2),
								new SendMessageCallback() {
									@Override
									public void afterSavedInLocalStore() {}
								});
						cursorChatroom.close();
					} else {						
						// With no room yet, one is created on the server, its row inserted
						// directly as in sendLinkToFriend, and the message sent only if the insert
						// returned a Uri. No summary update is made here.
						new AsyncTask<Void, Void, Chatroom>() {
							@Override
							protected Chatroom doInBackground(Void... params) {
								Chatroom chatroom = new Chatroom(1);
								chatroom.getChatters().add(new Chatter(peer));
								return ChatroomManager.this.createEntity(ChatroomManager.URL_CHATROOMS, chatroom, Chatroom.class);
							}

							@Override
							protected void onPostExecute(Chatroom chatroom) {
								if (chatroom != null) {
									ArrayList<Chatter> chatters = chatroom.getChatters();
									if (chatters != null) {
										int uid = Together.getInstance().getUserProfile().getInt("userId", -1);
										for (Chatter chatter: chatters) {																
											if (chatter.get_id() != uid) {												
												ContentValues values = new ContentValues();
												int id = chatroom.get_id();	
												values.put("peer", chatter.get_id());
												values.put("chatters", gson.toJson(chatters));
												String name = chatroom.getName();
												int type = chatroom.getType();
												String description = chatroom.getDescription();												
												values.put("_id", id);
												values.put("name", name);
												values.put("type", type);
												values.put("description", description);												
												Uri uri = contentResolver.insert(ChatroomContentProvider.CONTENT_URI, values);												
												if (uri != null) {
													sendMessage(id, 0, messageType, messageContent, 
															new SendMessageCallback() {
														@Override
														public void afterSavedInLocalStore() {}
													});													
												}
												break;  
											}
										}
									}                     
								}
							}
					
						}.execute((Void) null);
					}					
				}				
			}
		}
		cursorMessage.close();
	}
	
	/**
	 * @Description: 发送消息的回调
	 */
	public static class SendMessageCallback {

		/**
		 * @Description:  消息保存到本地之后调用
		 */
		public void afterSavedInLocalStore() {

		}

		/**
		 * @Description: 消息发送完成
		 * @param succeed 操作是否成功
		 */
		public void onSendMessageComplete(boolean succeed) {
			
		}	

	}
	
	/**
	 * 发送消息
	 * @param chatroomId 群ID
	 * @param subscribeId 公众号Id
	 * @param messageType 消息类型
	 * @param content 消息内容
	 * @param sendMessageCallback 回调接口
	 */
	public void sendMessage(int chatroomId, int subscribeId, int messageType, String content,
			final SendMessageCallback sendMessageCallback) {
		// The sender is resolved first. Empty or null content then stops everything: no row, no
		// upload, no callback.
		Chatter chatter = getCurrentChatter(chatroomId);
		if (!TextUtils.isEmpty(content)) {
			// The temporary id is taken from the current table maximum, so the message must be
			// saved before the next getTempMessageId call; otherwise two sends would get the same
			// id.
			int messageId = getTempMessageId();
			Message message = new Message(messageId, chatroomId, messageType, chatter.get_id(), chatter.getNickname(), chatter
					.getAvatar(), content, System.currentTimeMillis());
			message.setSendFlag(Message.FLAG_RESEND);
			// The local row, with the device time and the resend flag, exists before
			// afterSavedInLocalStore runs and before any upload starts.
			saveMessageInLocal(message);
			if (sendMessageCallback != null) {
				sendMessageCallback.afterSavedInLocalStore();
			}
			doSendMessage(chatroomId, subscribeId, messageId, messageType, chatter, content, sendMessageCallback);
		}
	}
	
	/**
	 * 发送消息到服务器
	 * @param chatroomId
	 * @param subscribeId
	 * @param messageId
	 * @param messageType
	 * @param chatter
	 * @param content
	 * @param sendMessageCallback
	 */
	private void doSendMessage(final int chatroomId,final int subscribeId,final int messageId, final int messageType, final Chatter chatter, 
			final String content, final SendMessageCallback sendMessageCallback) {
		// Points at the temporary row, which upload steps may rewrite and which a successful send
		// deletes.
		final Uri MessageUri = ContentUris.withAppendedId(MessageContentProvider.CONTENT_ID_URI_BASE, messageId);
		messageUploading.add(messageId);
		new AsyncTask<Void, Void, Message>() {

			@Override
			protected Message doInBackground(Void... params) {
				Message message = null;				
				// 根据消息类型消息不同的格式
				switch (messageType) {
				case Message.TYPE_IMAGE:
					LinkedHashMap<String, Object> vc = new LinkedHashMap<String, Object>();
					String imageUrl = content;
					// A local image is uploaded first. On success the stored row's content becomes
					// the remote URL and the body holds url, width and height decoded from the
					// local file. A failed upload leaves message null, so nothing is sent.
					if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(imageUrl).getScheme())) {
						imageUrl = Connection.uploadFile(imageUrl);
						if (imageUrl != null) {
							ContentValues values = new ContentValues();
							values.put("content", imageUrl);
							contentResolver.update(MessageUri, values, null, null);
							Bitmap bitmap = BitmapFactory.decodeFile(content.replace("file://", ""));
							vc.put("url", imageUrl);
							vc.put("width", bitmap.getWidth());
							vc.put("height", bitmap.getHeight());
							message = new Message(chatroomId, messageType, gson.toJson(vc));
						}
					} else {
						// A remote image is sent with only its url.
						vc.put("url", imageUrl);
						message = new Message(chatroomId, messageType, gson.toJson(vc));
					}
					break;
				case Message.TYPE_VOICE:
					LinkedHashMap<String, Object> vc1 = gson.fromJson(content,
							new TypeToken<LinkedHashMap<String, Object>>() {
							}.getType());
					if (vc1 != null) {
						// The voice JSON's voiceName is uploaded when it is a file: URI and
						// replaced by the returned name. A failed upload, or JSON that parses to
						// null, leaves message null.
						String voiceName = (String) vc1.get("voiceName");
						if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(voiceName).getScheme())) {
							voiceName = Connection.uploadVoiceFile(voiceName);
							if (voiceName != null) {
								vc1.put("voiceName", voiceName);
								message = new Message(chatroomId, messageType, gson.toJson(vc1));
							}
						} else {
							message = new Message(chatroomId, messageType, content);
						}
					}
					break;
				case Message.TYPE_LOCATION:
					LinkedHashMap<String, String> location = gson.fromJson(content,
							new TypeToken<LinkedHashMap<String, String>>() {
							}.getType());
					// uploadImage returns false only when a local picture fails to upload, and in
					// that case nothing is sent.
					if (uploadImage(MessageUri, location, "imageUrl")) {
						message = new Message(chatroomId, messageType, gson.toJson(location));
					}
					break;
				case Message.TYPE_LINK:
					LinkedHashMap<String, String> link = gson.fromJson(content,
							new TypeToken<LinkedHashMap<String, String>>() {
							}.getType());
					if (uploadImage(MessageUri, link, "icon")) {
						message = new Message(chatroomId, messageType, gson.toJson(link));
					}
					break;
				case Message.TYPE_NEWS:
					ArrayList<Link> linkList = gson.fromJson(content,
							new TypeToken<ArrayList<Link>>() {
							}.getType());
					if (linkList != null && linkList.size() > 0) {
						for (Link l : linkList) {
							String iconUrl = l.getIcon();
							// A news icon that fails to upload keeps its local URI, and the
							// message is still sent. An empty or null list sends nothing.
							if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(iconUrl).getScheme())) {
								iconUrl = Connection.uploadFile(iconUrl);
								if (iconUrl != null) {
									l.setIcon(iconUrl);
								}
							}
						}
						message = new Message(chatroomId, messageType, gson.toJson(linkList));
					}
					break;
				default:
					message = new Message(chatroomId, messageType, content);
					break;
				}
				if (message != null) {	
					// With subscribeId 0 the uid is null and the message URL is formatted with an
					// empty string, so it ends in a slash. Otherwise both carry the id as text.
					message.setUid(subscribeId == 0 ? null : String.valueOf(subscribeId));
					message = createEntity(String.format(URL_MESSAGES, subscribeId == 0 ? "" : String.valueOf(subscribeId)), message, Message.class);
				}
				return message;
			}

			@Override
			protected void onPostExecute(Message message) {
				// Removed before looking at the result, so isMessageUploading turns false on
				// failure too.
				messageUploading.remove(messageId);
				if (message != null) {
					// Success deletes the temporary row, then stores the server's message under
					// its own id with the success flag. Room, type and sender are taken from the
					// values this send started with.
					contentResolver.delete(MessageUri, null, null);
					message.setSendFlag(Message.FLAG_SUCCESS);
					message.setChatroomId(chatroomId);
					message.setType(messageType);
					message.setChatterId(chatter.get_id());
					message.setChatterNickname(chatter.getNickname());
					message.setChatterAvatar(chatter.getAvatar());
					LinkedHashMap<String, Object> vc = new LinkedHashMap<String, Object>();
					String saveContent = content;
					// Image rows are stored as JSON whose url is the original content, a local
					// path when the picture was local, plus the size decoded from it. Every other
					// type stores the original content string.
					switch (messageType) {
					case Message.TYPE_IMAGE:
						String imageUrl = content;
						if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(imageUrl).getScheme())) {
							Bitmap bitmap = BitmapFactory.decodeFile(content.replace("file://", ""));
							vc.put("url", imageUrl);
							vc.put("width", bitmap.getWidth());
							vc.put("height", bitmap.getHeight());
						} else {
							vc.put("url", imageUrl);
						}
						saveContent = gson.toJson(vc);
					}
					message.setContent(saveContent);
					saveMessageInLocal(message);
				} else {
					// On failure the temporary row stays with its resend flag, and observers of
					// the message table are notified so they can redraw it.
					contentResolver.notifyChange(MessageContentProvider.CONTENT_URI, null);
				}				
				if (sendMessageCallback != null) {
					sendMessageCallback.onSendMessageComplete((message != null));
				}
			}
			// Returns false only when a file: picture (under key: a place's imageUrl, a link's icon)
			// fails to upload. A missing or remote one counts as done. After a successful upload
			// the stored row's content is rewritten with the remote URL.
			private boolean uploadImage(Uri rowUri, LinkedHashMap<String, String> map, String key) {
				boolean flag = true;
				String imageUrl = map.get(key);
				// A missing key becomes the empty string, whose parsed scheme is null, so it
				// counts as nothing to upload.
				imageUrl = imageUrl == null ? "" : imageUrl;
				if (TextUtils.equals(ContentResolver.SCHEME_FILE, Uri.parse(imageUrl).getScheme())) {
					imageUrl = Connection.uploadFile(imageUrl);
					if (imageUrl == null) {
						flag = false;
					} else {
						ContentValues values = new ContentValues();
						map.put(key, imageUrl);
						values.put("content", gson.toJson(map));
						contentResolver.update(rowUri, values, null, null);
					}
				}
				return flag;
			}
		}.execute((Void) null);
	}

	
	/**
	 * @Description: 判断消息是否存在
	 * @param messageId
	 * @return
	 */
	public boolean isMessageExist(int messageId) {
		// True when a stored row has this id, whether temporary or from the server.
		boolean ret = false;
		Cursor cursor = contentResolver.query(MessageContentProvider.CONTENT_URI, new String[] { "_id" },
				"_id=" + messageId, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = true;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * @Description: 消息是否正在上传
	 * @param messageId
	 * @return
	 */
	public boolean isMessageUploading(int messageId) {
		return messageUploading.contains(messageId);
	}

	/**
	 * @Description: 判断群是否正在上传
	 * @param chatroomId
	 * @return
	 */
	public boolean isChatroomUploading(int chatroomId) {
		return chatroomUploading.contains(chatroomId);
	}

	/**
	 * @Description: 更新未读消息总数
	 */
	public void updateUnreadMessagesCount() {
		// Adds up newCount over all summary rows. The preference is written only when the sum
		// query yields a row, so a null cursor leaves the old cached value.
		int unreadCountTotal = 0;
		SharedPreferences.Editor editor = Together.getInstance().getUserProfile().edit();
		Cursor cursor = contentResolver
				.query(SummaryContentProvider.CONTENT_URI, new String[] { "sum(newCount)" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				unreadCountTotal = cursor.getInt(0);
				editor.putInt(UNREAD_MESSAGES_COUNT, unreadCountTotal).commit();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * 获取未读消息数
	 * @return int
	 */
	public int unreadMessagesCount() {
		// Returns the value cached by the last updateUnreadMessagesCount, or 0 if it never ran.
		SharedPreferences sps = Together.getInstance().getUserProfile();
		return sps.getInt(UNREAD_MESSAGES_COUNT, 0);
	}

	/**
	 * 获取当前聊天成员
	 * @param chatroomId
	 * @return
	 */
	private Chatter getCurrentChatter(int chatroomId) {
			
		// Prefers the current user's entry in the room's chatter list, which carries the nickname
		// used in that room. Otherwise it builds one from the profile's userId, userNickname and
		// userAvatar, with -1 when userId is missing. Never returns null.
		SharedPreferences preferences = Together.getInstance().getUserProfile();
		int uid = preferences.getInt("userId", -1);
		Chatter chatter = null;
		Chatroom chatroom = findChatroomInLocal(chatroomId);
		if (chatroom != null) {
			ArrayList<Chatter> chatters = chatroom.getChatters();
			if (chatters != null) {
				for (Chatter ct : chatters) {
					if (ct.get_id() == uid) {
						chatter = ct;
						break;
					}
				}
			}
		}
		if (chatter == null) {
			String nickname = preferences.getString("userNickname", null);
			String avatar = preferences.getString("userAvatar", null);
			chatter = new Chatter(uid, nickname, avatar);
		}
		return chatter;
	}

	/**
	 * @Description: 产生新的临时消息Id
	 * @return
	 */
	public int getTempMessageId() {
		// Takes the largest stored message id. Anything below 2147483392 is raised to 2147483392,
		// and anything at or above it is incremented. Example: max 500 gives 2147483392, and max
		// 2147483400 gives 2147483401. A null cursor or missing row leaves 0.
		int id = 0;
		Cursor cursor = contentResolver.query(MessageContentProvider.CONTENT_URI, new String[] { "max(_id)" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
				if (id < 2147483392) {
					id = 2147483392;
				} else {
					id += 1;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return id;
	}

	/**
	 * Flag 0 asks for the oldest creation time of the room and any other flag for the newest. When
	 * nothing is stored, the min case returns Long.MAX_VALUE and the max case Long.MIN_VALUE, so
	 * callers can compare against them.
	 */
	private long minMaxCreated(int chatroomId, int flag) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(MessageContentProvider.CONTENT_URI, new String[] { (flag == 0 ? "min(" : "max(")
				+ "created)" }, "chatroomId=" + chatroomId, null, null);
		long l;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			l = cursor.getLong(0);
			if (l == 0) {
				if (flag == 0) {
					l = Long.MAX_VALUE;
				} else {
					l = Long.MIN_VALUE;
				}
			}
			cursor.close();
		} else {
			l = (flag == 0 ? Long.MAX_VALUE : Long.MIN_VALUE);
		}

		return l;
	}
	/**
	 * Builds the full room row and writes it by update when a row with the id exists, otherwise by
	 * insert. The returned Uri is the id Uri after an update, or whatever insert returned.
	 */
	private Uri saveChatroomInLocal(Chatroom chatroom) {
		ContentValues cvs = new ContentValues();
		cvs.put("_id", chatroom.get_id());
		String name = chatroom.getName();
		cvs.put("name", name);
		cvs.put("defaultName", chatroom.getDefaultName());
		cvs.put("qrcode", chatroom.getQrcode());
		cvs.put("logo", chatroom.getLogo());
		cvs.put("type", chatroom.getType());		
		cvs.put("description", chatroom.getDescription());
		cvs.put("answer", chatroom.getAnswer());

		// sortletter is the uppercased first character of what CharacterParser.getSelling returns
		// for a non-empty name; it is left unset otherwise.
		if (!TextUtils.isEmpty(name)) {
			String pinyin = CharacterParser.getInstance().getSelling(chatroom.getName());
			if (!TextUtils.isEmpty(pinyin)) {
				cvs.put("sortletter", pinyin.substring(0, 1).toUpperCase());
			}
		}

		switch (chatroom.getType()) {
		// For private rooms the stored peer, name and logo are the other party's id, nickname and
		// avatar, taken from the first chatter that is not the current user, and they override the
		// room's own name and logo.
		case Chatroom.TYPE_PRIVATE:
			ArrayList<Chatter> chatters = chatroom.getChatters();
			if (chatters != null) {
				User myself = Together.getInstance().getMyself();
				for (Chatter chatter : chatters) {
					if (myself.get_id() != chatter.get_id()) {
						cvs.put("peer", chatter.get_id());
						cvs.put("name", chatter.getNickname());
						cvs.put("logo", chatter.getAvatar());
						break;
					}
				}
				cvs.put("chatters", gson.toJson(chatters));
			}
			break;
		case Chatroom.TYPE_GROUP:
			ArrayList<Chatter> chatters1 = chatroom.getChatters();
			if (chatters1 != null) {
				cvs.put("chatters", gson.toJson(chatters1));
			}
			break;
		// Rooms of this type also keep their data object as JSON and the peer value sent by the
		// server. Types outside the three cases store no chatters column.
		case Chatroom.TYPE_SUBSCRIBE:
			ArrayList<Chatter> chatterList = chatroom.getChatters();
			if (chatterList != null) {
				cvs.put("chatters", gson.toJson(chatterList));
			}
			cvs.put("data", gson.toJson(chatroom.getData()));
			cvs.put("peer", chatroom.getPeer());			
			break;
		}
		cvs.put("leaders", gson.toJson(chatroom.getLeaders()));
		cvs.put("created", chatroom.getCreated());
		cvs.put("updated", chatroom.getUpdated());
		// 更新 or 插入
		Uri uri = ContentUris.withAppendedId(ChatroomContentProvider.CONTENT_ID_URI_BASE, chatroom.get_id());
		// An empty projection is enough here; only the row count decides between update and
		// insert.
		Cursor cursor = contentResolver.query(uri, new String[] {}, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			contentResolver.update(uri, cvs, null, null);
		} else {
			uri = contentResolver.insert(ChatroomContentProvider.CONTENT_URI, cvs);
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;		
	}
	
	/**
	 * Asks the sync URL for one message for this uid. Only a 200 body is parsed. The result is
	 * whatever the callback added by the time get returns, otherwise null, and any exception is
	 * printed and also gives null.
	 */
	public Message getSyncMessage(int uid) {
		final ArrayList<Message> entities = new ArrayList<Message>();	
		try {
			getHttpHelper().get(URL_SYNC_MESSAGE + uid, new HttpCallback(){
	
				@Override
				public void afterResponse(String responseString, int responseCode) throws Exception {
					if (200 == responseCode) {						
						entities.add(gson.fromJson(responseString, Message.class));
					}
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return entities.size() > 0 ? entities.get(0) : null;
	}
	
}
