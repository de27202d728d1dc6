/*
 * Binds chat-message rows from a cursor whose columns follow the INDEX_* order, picking one of
 * eight row layouts per message type and sender. getItemViewType and getView make the same choice,
 * so a recycled view handed back by the list always carries the holder class its branch expects.
 * Chat rows keep timestamp state across getView calls: lastCreated and lastCreatedStr are reset at
 * position 0 and updated as rows are bound. Voice rows share one MediaPlayer and one running
 * AnimationDrawable. playMusic may download a clip in the background before playLocalMusic starts
 * it and the animation.
 */
package com.welranex.together.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.ChatroomManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Message;
import com.welranex.together.entities.MessageNotifyData;
import com.welranex.together.entities.MessageSubscribeData;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.User;
import com.welranex.together.utils.EmojiUtil;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;
import com.norbevan.together.ui.JsBridgeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Row adapter for a chatroom's message list; the cursor starts as null and content observation is
 * turned on.
 */
public class MessageCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Column positions in the cursor row; every getInt, getLong and getString in this class reads
	 * through them, so they must match the query's column order.
	 */
	public static int INDEX_ID = 0;
	public static int INDEX_TYPE = 1;
	public static int INDEX_CHATTER_ID = 2;
	public static int INDEX_CHATTER_NICK_NAME = 3;
	public static int INDEX_CHATTER_AVATAR = 4;
	public static int INDEX_CONTENT = 5;
	public static int INDEX_CREATED = 6;
	public static int INDEX_SEND_FLAG = 7;
	/**
	 * Full date-time pattern used both for chat timestamps, before TimeUtil shortens them, and for
	 * news-row dates.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	
	private Chatroom chatroom;
	private Subscribe subscribe;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Creation time in milliseconds of the last chat row whose timestamp header was shown; 0 at
     * position 0 makes the first row's difference large enough to show its header.
     */
    private long lastCreated = 0;
    /**
     * Shortened time text of the last chat row; compared with the current row so that equal texts
     * show no header.
     */
    private String lastCreatedStr = "undefine";
    /**
     * 2 * 60 * 1000 = 120000 ms, the minimum gap between two visible timestamp headers.
     */
    private long twoMiniuts = 2*60*1000L;
    private Gson gson = new GsonBuilder().create();
    /**
     * Current user, read once when the adapter is built; its id decides left or right layout and
     * self-only behaviour.
     */
    private User myself = Together.getInstance().getMyself();
    private boolean showNickName = true;
    private boolean adminAnswerUser = false;
    /**
     * Chat members keyed by chatter id; a missing entry leaves the avatar URL null and the
     * nickname empty.
     */
    private HashMap<Integer, Chatroom.Chatter> chatterMap;
    private MediaPlayer mediaPlayer;
    /**
     * Animation of the voice row being played now; stopVoiceAnim clears it so that only one row
     * animates at a time.
     */
    private AnimationDrawable mAnimDrawable;
    /**
     * Image URLs handed to ImagePagerActivity; a tapped image's position in this list becomes the
     * pager's start index.
     */
    private ArrayList<String> imageArray = new ArrayList<String>();
    private ChatroomFragment.ChatroomFragmentListener listener;
    
	/**
	 * The listener receives long-clicks and location taps; mediaPlayer may be null and is then
	 * created on first playback.
	 */
	public MessageCursorAdapter(Context context, Chatroom chatroom, Subscribe subscribe,boolean showNickName ,boolean adminAnswerUser,HashMap<Integer, Chatroom.Chatter> chatterMap, MediaPlayer mediaPlayer, 
			ChatroomFragment.ChatroomFragmentListener listener) {
		super(context, R.layout.listitem_message_text_left, null, 
				new String[] { "chatterAvatar", "chatterNickname", "created", "content" }, 
				new int[] { R.id.chatter_avatar, R.id.nickname_in_group, R.id.message_created, R.id.message_content},
				FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.chatroom = chatroom;
		this.subscribe = subscribe;
		this.showNickName = showNickName;
		this.adminAnswerUser = adminAnswerUser;
		this.chatterMap = chatterMap;
		this.mediaPlayer = mediaPlayer;
		this.listener = listener;
	}
	
	/**
	 * Replaces the pager list; image clicks read the field when tapped, so a later call affects
	 * rows already bound.
	 */
	public void setImageArray(ArrayList<String> imageArray) {
		this.imageArray = imageArray;
	}
	
	@Override
	public int getViewTypeCount() {
		return 8;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		Cursor c = (Cursor)getItem(position);
		final int msgType = c.getInt(INDEX_TYPE);
		switch (msgType) {
		case Message.TYPE_NEWS:
			String content = c.getString(INDEX_CONTENT);
			// Parses the same JSON getNewsView parses, so the count decides the same news layout
			// in both places.
			ArrayList<Link> articles = gson.fromJson(content, 
					new TypeToken<ArrayList<Link>>(){}.getType());
			// an empty article list takes the one-article row, left blank
			if (articles.size() <= 1) {
				type = 2;
			} else {
				type = 3;
			}
			break;
		case Message.TYPE_INFO:
			type = 4;
			break;   
		// Enroll and comment notices share type 5 because both are drawn by getNotifyView with one
		// layout.
		case Message.TYPE_ACTIVITY_ENROLL:
			type = 5;
			break; 
		case Message.TYPE_ACTIVITY_COMMENT:
			type = 5;
			break; 
		case Message.TYPE_SUBSCRIBE_MSG:
			String msgcontent=c.getString(INDEX_CONTENT);
			// Parses the same list getView parses, so the item count chooses the matching
			// subscribe layout.
			ArrayList<MessageSubscribeData> msgsd = gson.fromJson(msgcontent, 
					new TypeToken<ArrayList<MessageSubscribeData>>(){}.getType());
			if (msgsd.size() == 1) {
				type = 6;  //单个推送
				break;
			} else if (msgsd.size() > 1) {
				type = 7;  //多个推送
				break;
			}
			// an empty subscribe list is treated as an ordinary message
		default:
			int chatterId = c.getInt(INDEX_CHATTER_ID);
			// Sender equal to the current user picks the right-hand layout type, otherwise the
			// left-hand one.
			if (myself.get_id() == chatterId) {
				type = 0;
			} else {
				type = 1;
			}
			break;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Cursor c = (Cursor)getItem(position);
		final int msgType = c.getInt(INDEX_TYPE);
		switch (msgType) {
		case Message.TYPE_NEWS:
			view = getNewsView(c, position, convertView, parent);
			break;
		case Message.TYPE_INFO:
			view = getInfoView(c, position, convertView, parent);
			break;
		case Message.TYPE_ACTIVITY_ENROLL:
			view = getNotifyView(c, position, convertView, parent);
			break;
		case Message.TYPE_ACTIVITY_COMMENT:
			view = getNotifyView(c, position, convertView, parent);
			break;
		case Message.TYPE_SUBSCRIBE_MSG:
			String msgcontent=c.getString(INDEX_CONTENT);
			ArrayList<MessageSubscribeData> msgsd = gson.fromJson(msgcontent, 
					new TypeToken<ArrayList<MessageSubscribeData>>(){}.getType());
			if (msgsd.size() == 1) {
				// The list parsed here is passed on, so the subscribe views do not parse the
				// content again.
				view = getSingleSubscribeView(convertView, parent, msgsd);
				break;
			} else if (msgsd.size() > 1) {
				view = getMulSubscribeView(convertView, parent, msgsd);
				break;
			}
			// an empty subscribe list is shown as an ordinary message
        default:
		ViewHolder holder = null;
		final int chatterId = c.getInt(INDEX_CHATTER_ID);
		final Chatroom.Chatter chatter = chatterMap.get(chatterId);
		boolean fromSelf = (myself.get_id() == chatterId);
		// A recycled view keeps the left or right layout it was inflated with; the view type keyed
		// on the sender ensures it matches fromSelf.
		if (view == null) {
            holder = new ViewHolder();
            if (fromSelf) {
            	view = inflater.inflate(R.layout.listitem_message_text_right, parent, false);
            } else {
            	view = inflater.inflate(R.layout.listitem_message_text_left, parent, false);
            }
            holder.chatterAvatar = (ImageView)view.findViewById(R.id.chatter_avatar);
            holder.chatterNickname = (TextView)view.findViewById(R.id.nickname_in_group);
            holder.messageCreated = (TextView)view.findViewById(R.id.message_created);
            holder.messageContainer = (FrameLayout)view.findViewById(R.id.message_container);
            
            // Only right-hand rows hold the upload indicator, so these fields stay null on
            // left-hand holders, and only fromSelf code touches them.
            if (fromSelf) {
            	holder.uploadIndicatorArea = (FrameLayout)view.findViewById(R.id.upload_indicator_area);
                holder.uploadIndicatorReupload= (ImageView)view.findViewById(R.id.upload_indicator_reupload);
                holder.uploadIndicatorProgress = (ProgressBar)view.findViewById(R.id.upload_indicator_progress);
            }
            
            holder.contentText = (TextView)view.findViewById(R.id.message_content_text);
            holder.contentImage = (ImageView)view.findViewById(R.id.message_content_image);
            holder.contentLocation = (ImageView)view.findViewById(R.id.message_content_location);
            holder.contentLink = (LinearLayout)view.findViewById(R.id.message_content_link);
            // Link fields are looked up inside the message container rather than the whole row.
            holder.linkTitle = (TextView)holder.messageContainer.findViewById(R.id.link_title);
            holder.linkIcon = (ImageView)holder.messageContainer.findViewById(R.id.link_icon);
            holder.linkDescription = (TextView)holder.messageContainer.findViewById(R.id.link_description);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
		
		// Background pair for the bubble: the link variant is used for image, location and link
		// content, the plain one for text and voice.
		int messageContainerLinkBg = R.drawable.chatto_link_bg;
		int messageContainerBg = R.drawable.chatto_bg;
		if (fromSelf) {
			final int messageId = c.getInt(INDEX_ID);
			int sendFlag = c.getInt(INDEX_SEND_FLAG);
			// Only own messages carry a send state, so the indicator is refreshed just for them.
			refreshUploadIndicator(messageId, sendFlag, holder);
			messageContainerLinkBg = R.drawable.chatto_link_bg;
			messageContainerBg = R.drawable.chatto_bg;
        } else {
        	messageContainerLinkBg = R.drawable.chatfrom_link_bg;
        	messageContainerBg = R.drawable.chatfrom_bg;
        }
		
		String avatarUrl = null;
		if (fromSelf) {
			avatarUrl = myself.getAvatar();
		} else if (chatter != null) {
			avatarUrl = chatter.getAvatar();
		}
		// An avatar-less sender in a subscribe chatroom is shown with the room's logo instead.
		if (TextUtils.isEmpty(avatarUrl)
				&& (chatroom.getType() == Chatroom.TYPE_SUBSCRIBE)) {
			Together.getInstance().displayAvatar(chatroom.getLogo(), holder.chatterAvatar);
		} else {
			Together.getInstance().displayAvatar(avatarUrl, holder.chatterAvatar);
		}
		
		holder.chatterAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chatroom.getType() == Chatroom.TYPE_SUBSCRIBE) {
					
				}
				// Opens the profile of the sender id read from this row, captured when the row is
				// bound.
				Utils.showUserProfile((Activity)context, chatterId);
			}
		});
		holder.chatterNickname.setVisibility(showNickName ? View.VISIBLE : View.GONE);
		String userName = "";
		if (chatter != null) {
			userName = chatter.getNickname();
		}
		holder.chatterNickname.setText(userName);
		
        // Position 0 starts a fresh pass, so the header state left by rows bound earlier is
        // cleared.
        if (position == 0) {
        	lastCreated = 0;
        	lastCreatedStr = "undefine";
        }
        
        long created = c.getLong(INDEX_CREATED);
        // 过滤短时间内发出的消息
        String createdStr = TimeUtil.getLastestTime(sdf.format(created));
        if (!createdStr.equals(lastCreatedStr)) {
        	// tips:注意此行代码的前后顺序
            lastCreatedStr = createdStr;
            // The text already differs here; the header is shown only if more than 120000 ms also
            // passed since the last shown header, e.g. 190000 - 0 passes while 90000 - 0 does not.
            if (Math.abs(created - lastCreated) > twoMiniuts) {
            	holder.messageCreated.setVisibility(View.VISIBLE);
            	holder.messageCreated.setText(lastCreatedStr);
            	lastCreated = created;
            } else {
            	holder.messageCreated.setVisibility(View.GONE);
            }
        } else {
        	holder.messageCreated.setVisibility(View.GONE);
        }
		
        // 处理消息内容
        hideAllContentViews(holder);
        String content = c.getString(INDEX_CONTENT);
        switch (msgType) {
		// Text bubble for any type not listed below; null content becomes an empty string before
		// HTML parsing.
		default: 
			prepareTextView(holder.contentText, content == null ? "" : content);
			holder.contentText.setVisibility(View.VISIBLE);
			// Clears the voice icon a recycled voice row may have left on the shared text view.
			holder.contentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Drops a click handler left by an image, voice, location or link row, so tapping text
			// does nothing.
			holder.messageContainer.setOnClickListener(null);
			holder.messageContainer.setBackgroundResource(messageContainerBg);
			holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Passes the cursor's row id, narrowed to int, to the fragment's listener.
					listener.onMessageItemLongClicked((int)getItemId(position));
					return true;
				}
			});
			break;
		case Message.TYPE_IMAGE: 
			String imageUrl = content;
			// Content is either JSON with a "url" key or, if parsing throws, the raw text wrapped
			// as {"url": text}; empty content keeps imageUrl as the raw string.
			final LinkedHashMap<String, Object> vc=getHashMap(content);
			if (vc != null) {
				imageUrl = vc.get("url").toString();
			}
			final String url=imageUrl;
			Together.getInstance().displayImage(url, holder.contentImage);
			holder.messageContainer.setBackgroundResource(messageContainerLinkBg);
			holder.messageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImagePagerActivity.class);
					intent.putExtra("imageUrls", imageArray);
					// indexOf gives -1 when this URL is not in the list set through setImageArray.
					intent.putExtra("imageIndex", imageArray.indexOf(url));
					context.startActivity(intent);
				}
			});
			holder.contentImage.setVisibility(View.VISIBLE);
			holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					listener.onMessageItemLongClicked((int)getItemId(position));
					return true;
				}
			});
			break;
		case Message.TYPE_VOICE: 
			// Expects JSON with "duration" and "voiceName"; when getHashMap returns null nothing
			// but the long-click is set, and the text view stays hidden.
			final LinkedHashMap<String, Object> vc2=getHashMap(content);
			if(vc2!=null){
				holder.contentText.setText(vc2.get("duration")+"");
				if (myself.get_id() == chatterId) {
					// The animation is attached on the side facing the bubble's tail: right slot
					// for own voice, left slot for others.
					holder.contentText.setCompoundDrawablesWithIntrinsicBounds(0,0, R.anim.anim_play_voice_right, 0);
				} else {
					holder.contentText.setCompoundDrawablesWithIntrinsicBounds(R.anim.anim_play_voice_left,0,0,0);
				}
				holder.contentText.setCompoundDrawablePadding(10);
				
				holder.messageContainer.setBackgroundResource(messageContainerBg);
				final ViewHolder finalHolder = holder;
				holder.messageContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops whichever row was animating before this one claims mAnimDrawable.
						stopVoiceAnim() ;
						if (myself.get_id() == chatterId) {		// 自己发出的语音
							// Index 2 is the right compound drawable and 0 the left, matching the
							// slots set when the row was bound.
							mAnimDrawable = (AnimationDrawable) finalHolder.contentText.getCompoundDrawables()[2];
						} else {
							mAnimDrawable = (AnimationDrawable) finalHolder.contentText.getCompoundDrawables()[0];
						}
						// The completion listener stops this row's animation when playback
						// finishes.
						playMusic((String) vc2.get("voiceName"),  new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								stopVoiceAnim();
							}
						});
					}
				});
				
				holder.contentText.setVisibility(View.VISIBLE);
			}
			holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					listener.onMessageItemLongClicked((int)getItemId(position));
					return true;
				}
			});
			break;
		
		case Message.TYPE_LOCATION:
			// Location content is JSON; the map handed to onLocationClicked is the full parsed
			// object, not only the image URL.
			final LinkedHashMap<String, Object> locationMap=getHashMap(content);
			if(locationMap!=null){
				String url1=(String) locationMap.get("imageUrl");
				// Without an "imageUrl" the location view is shown with no image loaded, no link
				// background and no tap handler.
				if(!TextUtils.isEmpty(url1)){
					Together.getInstance().displayImage(url1, holder.contentLocation);
					holder.messageContainer.setBackgroundResource(messageContainerLinkBg);
					holder.messageContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onLocationClicked(locationMap);
						}
					});
				}
				
				holder.contentLocation.setVisibility(View.VISIBLE);
				
				holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onMessageItemLongClicked((int)getItemId(position));
						return true;
					}
				});
			}
			
			break;
			
		case Message.TYPE_LINK:
			// Link JSON supplies "title", "icon", "linkDescription" and "url".
			final LinkedHashMap<String, Object> lc = getHashMap(content);
			if(lc!=null){
				final String title=(String) lc.get("title");
				holder.linkTitle.setText(title);
				final String imageUrl1=(String) lc.get("icon");
				Together.getInstance().displayImage(imageUrl1, holder.linkIcon);
				holder.linkDescription.setText((String) lc.get("linkDescription"));
				final String urlStr=(String) lc.get("url");
				holder.messageContainer.setBackgroundResource(messageContainerLinkBg);
				holder.messageContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String actUrl = "/activity/det?aid=";
						// URLs containing the activity detail path open inside JsBridgeActivity
						// instead of the browser.
						if (urlStr.contains(actUrl)) {
							
							Intent intent = new Intent(context,JsBridgeActivity.class);
							intent.putExtra("url", urlStr);
							context.startActivity(intent);
							
						}else{
							Bundle params = null;
							// Vote URLs get a Bundle carrying the session uid and this chatroom's
							// id; other links pass null params.
							if (urlStr.startsWith("https://im.example/vote")) {// 投票
								params = new Bundle();
								params.putString("uid", String.valueOf(Together.getInstance().getSession().getUid()));
								params.putString("chatroomid", String.valueOf(chatroom.get_id()));
							}
							Utils.startBrowser(context, urlStr, title, imageUrl1, params);
						}
						
					}
				});
				holder.contentLink.setVisibility(View.VISIBLE);
				holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						listener.onMessageItemLongClicked((int)getItemId(position));
						return true;
					}
				});
			}
			break;
		}
        // Leaves the outer switch after the chat-bubble branch, whichever inner case ran.
        break;
        }
		return view;
	}
	
	// 处理消息状态
	private void refreshUploadIndicator(final int messageId, int sendFlag, ViewHolder holder) {
		if (sendFlag == Message.FLAG_RESEND) {
        	holder.uploadIndicatorArea.setVisibility(View.VISIBLE);
        	final ChatroomManager chatroomManager = Together.getInstance().getChatroomManager();
        	if (chatroomManager.isMessageUploading(messageId)) {
        		holder.uploadIndicatorProgress.setVisibility(View.VISIBLE);
        		holder.uploadIndicatorReupload.setVisibility(View.GONE);
        	} else if (chatroomManager.isMessageExist(messageId)) {
        		holder.uploadIndicatorReupload.setVisibility(View.VISIBLE);
        		holder.uploadIndicatorReupload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resends with the subscribe id only when an admin is answering a user;
						// otherwise 0 is passed.
						chatroomManager.resendMessage(messageId, (subscribe != null && adminAnswerUser ? subscribe.get_id() : 0), null);
						// Redraws the list so this row picks up the uploading state and switches
						// to the spinner.
						MessageCursorAdapter.this.notifyDataSetChanged();
					}
				});
        		holder.uploadIndicatorProgress.setVisibility(View.GONE);
        	} else {
        		holder.uploadIndicatorArea.setVisibility(View.GONE);
        	}
        } else {
        	holder.uploadIndicatorArea.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Hides the four content views; only one is made visible again by getView.
	 */
	private void hideAllContentViews(ViewHolder holder) {
		holder.contentText.setVisibility(View.GONE);
		holder.contentLink.setVisibility(View.GONE);
		holder.contentImage.setVisibility(View.GONE);
		holder.contentLocation.setVisibility(View.GONE);
	}
	
	/**
	 * Renders HTML content, swaps web links for ClickableSpans that open Utils.startBrowser, then
	 * applies emoji processing before the final setText.
	 */
	private void prepareTextView(TextView contentText, String content) {
		Spanned spanned = Html.fromHtml(content);
		SpannableStringBuilder style = new SpannableStringBuilder(spanned);
		// Span positions are read from the parsed text; the builder copies it, so offsets line up.
		URLSpan spans[] = style.getSpans(0, spanned.length(), URLSpan.class);
		for (URLSpan span : spans) {
			final String url = span.getURL();
			if (URLUtil.isNetworkUrl(url)) {
				// Non-network link spans are left in place on this pass.
				style.removeSpan(span);
				style.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Utils.startBrowser(context, url, "", "");
					}
				}, spanned.getSpanStart(span), spanned.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		// Setting the text lets the TextView add link spans of its own, such as automatic web
		// links, which the second pass then converts.
		contentText.setText(style);
		CharSequence text = contentText.getText();
		style = new SpannableStringBuilder(text);
		if (text instanceof Spannable) {
			final Spannable sp = (Spannable) text;
			spans = style.getSpans(0, text.length(), URLSpan.class);
			for (URLSpan span : spans) {
				// This pass removes every URLSpan, keeping a clickable replacement only for
				// network URLs.
				style.removeSpan(span);
				final String url = span.getURL();
				if (URLUtil.isNetworkUrl(url)) {
					style.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							Utils.startBrowser(context, url, "", "");
						}
					}, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
		EmojiUtil.getInstance(context).dealExpression(style);
		contentText.setText(style);
	}
	
	/**
	 * Builds a news row: one article fills the single-article layout, several show the first as a
	 * header and the rest as inflated rows.
	 */
	private View getNewsView(Cursor c, int position, View convertView, ViewGroup parent) {
		String content = c.getString(INDEX_CONTENT);
		ArrayList<Link> articles = gson.fromJson(content, 
                new TypeToken<ArrayList<Link>>(){}.getType());
		NewsViewHolder holder = null;
		if (convertView == null) {
			holder = new NewsViewHolder();
			// Layout choice must match getItemViewType's 2 or 3, since a recycled view is reused
			// without reinflating.
			if (articles.size() <= 1) {
				convertView = inflater.inflate(R.layout.listitem_message_news_1, parent, false);
				holder.articleTitle = (TextView)convertView.findViewById(R.id.article_title);
				holder.articleImage = (ImageView)convertView.findViewById(R.id.article_image);
				holder.originalLink = (TextView)convertView.findViewById(R.id.original_link);
			} else {
				convertView = inflater.inflate(R.layout.listitem_message_news_n, parent, false);
				holder.newsContainer = (LinearLayout)convertView.findViewById(R.id.news_container);
				holder.firstArticleTitle = (TextView)convertView.findViewById(R.id.first_article_title);
				holder.firstArticleImage = (ImageView)convertView.findViewById(R.id.first_article_image);
			}
			holder.messageCreated = (TextView)convertView.findViewById(R.id.message_created);
            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }
		// News rows always show the full formatted date, unlike chat rows' shortened and filtered
		// headers.
		holder.messageCreated.setText(sdf.format(new Date(c.getLong(INDEX_CREATED))));
		if (articles.size() == 1) {
			final Link link = articles.get(0);
			holder.articleTitle.setText(link.getTitle());
			// The link text and the image both open the same article in the browser.
			holder.originalLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.startBrowser(context, link.getUrl(), link.getTitle(), link.getIcon());
				}
			});
			holder.articleImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.startBrowser(context, link.getUrl(), link.getTitle(), link.getIcon());
				}
			});
			Together.getInstance().displayImage(link.getIcon(), holder.articleImage);
		} else if (articles.size() > 1) {
			Link link = articles.get(0);
			holder.firstArticleTitle.setText(link.getTitle());
			Together.getInstance().displayImage(link.getIcon(), holder.firstArticleImage);
			holder.firstArticleImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.startBrowser(context, link.getUrl(), link.getTitle(), link.getIcon());
				}
			});
			// A recycled multi-article row still holds the previous message's rows, so they are
			// removed before the rest are added.
			holder.newsContainer.removeAllViews();
			// Starts at 1 because article 0 is already shown as the header.
			for (int i=1; i<articles.size(); i++) {
				final Link link2 = articles.get(i);
				LinearLayout addItem = (LinearLayout) LayoutInflater.from(context)
						.inflate(R.layout.listitem_new_link, null);
				TextView title = (TextView)addItem.findViewById(R.id.article_link_title_1);
				final ImageView image = (ImageView)addItem.findViewById(R.id.article_link_image_1);
				title.setText(link2.getTitle());
				addItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.startBrowser(context, link2.getUrl(), link2.getTitle(), link2.getIcon());
					}
				});
				// Extra articles load their icon through displayImageInLocal, unlike the header,
				// which uses displayImage.
				Together.getInstance().displayImageInLocal(link2.getIcon(), image);
				holder.newsContainer.addView(addItem);
			}
		} else {
			holder.articleTitle.setText("");
			holder.articleImage.setImageDrawable(null);
			holder.originalLink.setOnClickListener(null);
			holder.articleImage.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Builds an info line from JSON content with a "title" key; empty content leaves the row's
	 * line hidden.
	 */
	private View getInfoView(Cursor c, int position, View convertView, ViewGroup parent) {
		String content = c.getString(INDEX_CONTENT);
		InfoViewHolder holder = null;
		if (convertView == null) {
			holder = new InfoViewHolder();
			convertView = inflater.inflate(R.layout.listitem_message_info, parent, false);
			holder.infoArea = convertView.findViewById(R.id.message_line);
			holder.infoTitle = (TextView)convertView.findViewById(R.id.message_content);
			holder.messageCreated = (TextView)convertView.findViewById(R.id.message_created);
			convertView.setTag(holder);
        } else {
            holder = (InfoViewHolder) convertView.getTag();
        }
		// Hidden first so a recycled row with empty content shows nothing from its previous
		// message.
		holder.infoArea.setVisibility(View.GONE);
		String title = null;
		if (!TextUtils.isEmpty(content)) {
			LinkedHashMap<String, Object> messageSubscribeDataEntity = gson.fromJson(content, 
					new TypeToken<LinkedHashMap<String, Object>>(){}.getType());
			title = (String) messageSubscribeDataEntity.get("title");
		}
		if (!TextUtils.isEmpty(content)) {
			holder.infoArea.setVisibility(View.VISIBLE);
			holder.messageCreated.setText(TimeUtil.getLastestTime(sdf.format(new Date(c.getLong(INDEX_CREATED)))));
			holder.infoTitle.setText(title);
		}
		return convertView;
	}
	
	/**
	 * Shows a notice whose JSON "content" field is HTML; any exception during binding leaves a
	 * fixed error text.
	 */
	private View getNotifyView(Cursor c, int position, View convertView, ViewGroup parent) {
		String content = c.getString(INDEX_CONTENT);
		NotifyViewHolder holder = null;
		try {
			if (convertView == null) {
				holder = new NotifyViewHolder();
	            convertView = inflater.inflate(R.layout.listitem_message_notify, parent, false);
	            holder.notifyContent = (TextView)convertView.findViewById(R.id.notify_content);
	            convertView.setTag(holder);
	        } else {
	            holder = (NotifyViewHolder) convertView.getTag();
	        }
			// Parsing happens after the holder is ready, so the catch can write the error text
			// into it.
			MessageNotifyData vc = gson.fromJson(content, MessageNotifyData.class);
			holder.notifyContent.setText(Html.fromHtml(vc.getContent()));
		} catch (Exception e) {
			holder.notifyContent.setText("消息解释出错");
		}
		return convertView;
	}
	
	/**
	 * Shows the first subscribe item's title, picture and description; tapping the row opens its
	 * URL if one is present.
	 */
	private View getSingleSubscribeView(View convertView, ViewGroup parent, ArrayList<MessageSubscribeData> msgsd) {
		 try {
			SingleViewHolder singleViewHolder = null;
			if (convertView == null) {
				singleViewHolder = new SingleViewHolder();
				convertView = inflater.inflate(R.layout.listitem_message_subscribe_single, parent, false);
				singleViewHolder.titleTv  = (TextView) convertView.findViewById(R.id.titleTv);
				singleViewHolder.createdTv  = (TextView) convertView.findViewById(R.id.createdTv);
				singleViewHolder.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
				singleViewHolder.describeTv  = (TextView) convertView.findViewById(R.id.describeTv);
				
				convertView.setTag(singleViewHolder);
			} else {
				singleViewHolder = (SingleViewHolder) convertView.getTag();
			}
			
			final MessageSubscribeData data = msgsd.get(0);
			singleViewHolder.titleTv.setText(data.getTitle());
			Together.getInstance().displayMovementImage(data.getPicUrl(), singleViewHolder.iconIv);
			singleViewHolder.describeTv.setText(data.getDescription());
			// The listener is replaced on every bind, so a recycled row opens the current item's
			// URL.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(data.getUrl())) {
						Utils.startBrowser(context, data.getUrl(), "","");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return convertView;
	}
	
	/**
	 * Shows the first item in the header frame and each further item as a cell appended to the
	 * container; any exception is printed and the partly bound view returned.
	 */
	private View getMulSubscribeView(View convertView, ViewGroup parent, ArrayList<MessageSubscribeData> msgsd) {
		MulViewHolder mulViewHolder = null;;
		try {
			if (convertView == null) {
				mulViewHolder = new MulViewHolder();
				convertView = inflater.inflate(R.layout.listitem_message_subscribe_mul, parent, false);
				mulViewHolder.container = (LinearLayout) convertView.findViewById(R.id.container);
				mulViewHolder.headFrame = (FrameLayout) convertView.findViewById(R.id.headFrame);
				mulViewHolder.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
				mulViewHolder.titleTv  = (TextView) convertView.findViewById(R.id.titleTv);
				
				convertView.setTag(mulViewHolder);
			} else {
				mulViewHolder = (MulViewHolder) convertView.getTag();
			}
			
			// a recycled row drops the cells of the message it showed before
			mulViewHolder.container.removeViews(1, mulViewHolder.container.getChildCount() - 1);
			// Cells are built once, inside the pass for i == 1; e.g. with three items i = 1 adds
			// cells for items 1 and 2, and i = 2 finds more than one child and adds nothing.
			for (int i = 0; i < msgsd.size(); i++) {
				final MessageSubscribeData data = msgsd.get(i);
				if (i == 0) {
					mulViewHolder.headFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(data.getUrl())) {
								Utils.startBrowser(context, data.getUrl(), "","");
							}
						}
					});
					mulViewHolder.titleTv.setText("  " + data.getTitle());
					Together.getInstance().displayImage(data.getPicUrl(), mulViewHolder.iconIv);
				} else {
					if (mulViewHolder.container.getChildCount() == 1) {							
						for (int j = 1; j < msgsd.size(); j++) {
							final MessageSubscribeData messageData = msgsd.get(j);
							View cell = inflater.inflate(R.layout.listitem_message_subscribe_mul_cell, null);
							cell.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!TextUtils.isEmpty(messageData.getUrl())) {
										Utils.startBrowser(context, messageData.getUrl(), "","");
									}
								}
							});
							final TextView cellTitle = (TextView) cell.findViewById(R.id.titleTv);
							final ImageView cellIcon = (ImageView) cell.findViewById(R.id.iconIv);
							cellTitle.setText(messageData.getTitle());
							Together.getInstance().displayImage(messageData.getPicUrl(), cellIcon);
							// The last cell hides its divider line.
							if (j == msgsd.size() - 1) {
								cell.findViewById(R.id.cutLine).setVisibility(View.GONE);
							}
							mulViewHolder.container.addView(cell);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Returns null for empty content, the parsed JSON object otherwise, or {"url": content} when
	 * parsing throws.
	 */
	public LinkedHashMap<String, Object> getHashMap(String content){
		LinkedHashMap<String, Object> map = null;
		try {
			if (!TextUtils.isEmpty(content)) {
				map = gson.fromJson(content, 
						new TypeToken<LinkedHashMap<String, Object>>(){}.getType());
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			map = new LinkedHashMap<String, Object>();
			map.put("url", content);
		} catch (Exception e) {
			e.printStackTrace();
			map = new LinkedHashMap<String, Object>();
			map.put("url", content);
		}
		return map;
	}
	
	/**
	 * Views of a chat-bubble row; upload fields are set only on right-hand rows.
	 */
	class ViewHolder {
		private ImageView chatterAvatar;
		private TextView chatterNickname;
		private TextView messageCreated;
		private FrameLayout messageContainer;
		private FrameLayout uploadIndicatorArea;
		private ImageView uploadIndicatorReupload;
		private ProgressBar uploadIndicatorProgress;
		private TextView linkTitle;
		private ImageView linkIcon;
		private TextView linkDescription;
		private TextView contentText;
		private ImageView contentImage;
		private LinearLayout contentLink;
		private ImageView contentLocation;
	}

	/**
	 * Single-article rows fill the article fields and multi-article rows the container and
	 * first-article fields; messageCreated exists in both.
	 */
	class NewsViewHolder {
		private TextView messageCreated;
		private TextView articleTitle;
		private ImageView articleImage;
		private TextView originalLink;
		private LinearLayout newsContainer;
		private TextView firstArticleTitle;
		private ImageView firstArticleImage;
	}

	class InfoViewHolder {
		private TextView messageCreated;
		private View infoArea;
		private TextView infoTitle;
	}

	class NotifyViewHolder {
		private TextView notifyContent;
	}
	
	/**
	 * Views of the single subscribe item row.
	 */
	class SingleViewHolder {
		private ImageView iconIv;
		private TextView titleTv;
		private TextView createdTv;
		private TextView describeTv;
	}
	
	/**
	 * Container's first child stays as the header; getMulSubscribeView removes and re-adds every
	 * later child.
	 */
	class MulViewHolder {
		private LinearLayout container;
		private FrameLayout headFrame;
		private ImageView iconIv;
		private TextView titleTv;
	}
	
	/**
	 * Rewinds the current animation to its first frame and forgets it, so a later stop call does
	 * nothing.
	 */
	private void stopVoiceAnim() {
		if (mAnimDrawable != null) {
			mAnimDrawable.stop();
			mAnimDrawable.selectDrawable(0);
			mAnimDrawable = null;
		}
	}
	
	/**
	 * Starts the animation held in mAnimDrawable; the click handler sets that field before
	 * playback begins.
	 */
	private void startVoiceAnim(AnimationDrawable animDrawable) {
		if (mAnimDrawable != null) {
			mAnimDrawable.start();
		}
	}
	
	private void playMusic(final String name, final MediaPlayer.OnCompletionListener completeListener) {
		if (!TextUtils.isEmpty(name)) {
			if (name.startsWith("file://")) {
				playLocalMusic(name, completeListener);
			} else if (name.startsWith("http")) {
				final int index = name.lastIndexOf("/");
				// index > 0 needs a "/" past the first character, so there is a file name to cut
				// out.
				if (index > 0) {
					// Takes the name after the last "/" and turns ".jpg" into ".amr"; e.g. a URL
					// ending in /abc.jpg caches as BASE_PATH + "abc.amr".
					final String amrFilePath = (Together.BASE_PATH + name.substring(index + 1)).replace(".jpg", ".amr");
					File file = new File(amrFilePath);
					if (file.exists()) {
						playLocalMusic(amrFilePath, completeListener);
					} else {
						// The download runs off the UI thread; onPostExecute plays the file back
						// on the UI thread.
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								InputStream is = null;
								FileOutputStream fos = null;
								try {
									Log.d("before", name);
									String downUrl = name;
									if (name.startsWith("http://")) {
										// Plain http downloads are fetched over https instead.
										downUrl = name.replace("http://", "https://");
									}
									Log.d("after", name);
									URL url = new URL(downUrl);
									URLConnection connection = url.openConnection();
									connection.connect();
									is = connection.getInputStream();
									fos = new FileOutputStream(amrFilePath);
									// Copies the stream to the cache file in 1024-byte chunks
									// until read returns -1.
									byte[] buf = new byte[1024];
									int numread = 0;
									while ((numread = is.read(buf)) != -1) {
										fos.write(buf, 0, numread);
									}
								} catch (MalformedURLException e) {
									e.printStackTrace();
									// Null results are ignored by onPostExecute, so a failed
									// download plays nothing.
									return null;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return null;
								} catch (IOException e) {
									e.printStackTrace();
									// a broken download is not kept, so the next tap fetches it again
									new File(amrFilePath).delete();
									return null;
								} finally {
									try {
										if(is != null) {
											is.close();
										}
										if(fos != null) {
											fos.close();
										}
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
	 * Plays a local file through the shared player, creating it if needed; any failure prints the
	 * error and stops the animation.
	 */
	private void playLocalMusic(String name, MediaPlayer.OnCompletionListener completeListener) {
		// Animation starts before preparing, so it runs even while prepare blocks.
		startVoiceAnim(mAnimDrawable);
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// reset returns a reused player to its idle state, which setDataSource needs.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(name);
			// prepare is synchronous and runs on the calling thread.
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The listener is set after start; with reset above, each clip ends by calling its own
			// row's listener.
			mediaPlayer.setOnCompletionListener(completeListener);
		} catch(Exception e) {
			e.printStackTrace();
			stopVoiceAnim();
		}
	}
	
}
