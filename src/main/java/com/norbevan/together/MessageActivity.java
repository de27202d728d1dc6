/*
 * Shows one subscription's consult messages as a paged list and opens the related chatroom when a
 * row is tapped. Pull-to-refresh loads page 1 and replaces the list, while load-more appends later
 * pages; both share the pageNo counter. MessageAdapter draws each row by message type: text with
 * HTML links and emoji, voice, image, location and link. Voice rows share one MediaPlayer and the
 * field mAnimDrawable, which holds the one running voice animation. onDestroy releases that
 * player, and playback can create a new one later.
 */
package com.norbevan.together;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.ChatroomManager;
import com.welranex.together.EntityManager;
import com.welranex.together.LongPollService;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Message;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.EmojiUtil;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.Utils;
import com.norbevan.together.ui.MapActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class MessageActivity extends ActionBarActivity implements XListView.IXListViewListener {

	/**
	 * Read from the intent extra with default 0; it selects the messages to fetch, builds the
	 * last-updated preference key and is passed when a chatroom is opened.
	 */
	private int subscribeId;
	private XListView messageListView;
	private MessageAdapter messageAdapter;
	/**
	 * Page counter starting at 1. onRefresh resets it, and onLoadMore raises it before the request
	 * and lowers it again on failure, so a failed page-2 load leaves it at 1 and the next
	 * load-more asks for page 2 again.
	 */
	private int pageNo;
	private Gson gson = new Gson();
	/**
	 * The voice animation currently running, if any. stopVoiceAnim stops it, rewinds it to frame 0
	 * and clears the field, so starting a new clip freezes the previous row's icon.
	 */
	private AnimationDrawable mAnimDrawable;

	/**
	 * Created eagerly and released and nulled in onDestroy; playLocalMusic recreates it when it
	 * finds null.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		subscribeId = getIntent().getIntExtra("subscribeId", 0);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		messageListView = (XListView) findViewById(R.id.message_list_view);
		messageListView.setPullRefreshEnable(true);
		messageListView.setPullLoadEnable(true);
		messageListView.setXListViewListener(this);
		messageAdapter = new MessageAdapter();
		messageListView.setAdapter(messageAdapter);
		// 单击某条消息，进入相应chatroom，查看消息相关群聊内容
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// List positions are offset by one from messageList, so the first message sits at
				// position 1.
				final Message message = messageAdapter.messageList.get(position - 1);
				Chatroom chatroom = Together.getInstance().getChatroomManager()
						.findChatroomInLocal(message.getChatroomId());
				// A chatroom already known locally opens at once; otherwise it is fetched first,
				// and a null fetch result opens nothing.
				if (chatroom != null) {
					Utils.startChatroom(MessageActivity.this, message.getChatroomId(), subscribeId, true);
					// The long-poll connection switches to the subscription id on entering the
					// chatroom; onResume switches it back to the session uid on return.
					LongPollService.reConnectWithUid(MessageActivity.this, subscribeId);
				} else {
					Together.getInstance().getChatroomManager()
							.fetchChatroomById(message.getChatroomId(), new ChatroomManager.FetchChatroomByIdCallback() {
								public void onFetchChatroomById(Chatroom chatroom) {
									if (chatroom != null) {
										Utils.startChatroom(MessageActivity.this, message.getChatroomId(), subscribeId, true);
										LongPollService.reConnectWithUid(MessageActivity.this, subscribeId);
									}
								}
							});
				}
			}
		});
		// Begins a refresh as soon as the screen is built, so the list is not left empty on open.
		messageListView.startRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar up arrow behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen and reconnects long polling as the logged-in user.
		LongPollService.reConnectWithUid(this, Together.getInstance().getSession().getUid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling after release lets playLocalMusic tell that the player is gone and build a fresh
		// one.
		mediaPlayer.release();
		mediaPlayer = null;
	}

	public void onRefresh() {
		pageNo = 1;
		Together.getInstance().getSubscribeManager().getConsultMessage(pageNo, subscribeId, new ChatroomManager.FetchMessagesCallback() {
			public void onFetchMessages(EntityManager.Result<Message> result, boolean success) {
				if (success) {
					// The adapter keeps this rows list itself, and later load-more pages are
					// appended into it with addAll.
					messageAdapter.setMessageList(result.getRows());
					messageAdapter.notifyDataSetChanged();
					// Both indicators are stopped because the reply may follow either a refresh or
					// a load-more.
					messageListView.stopRefresh();
					messageListView.stopLoadMore();
					messageListView.setRefreshTime("刚刚");

					SharedPreferences sharedPreferences = Together.getInstance().getUserProfile();
					// For subscribeId 12 the key is "SUBSCRIBE12_CONSULT_MESSAGE_LAST_UPDATED"; it
					// records when the last successful refresh ended. commit writes it
					// synchronously.
					String key = String.format("SUBSCRIBE%s_CONSULT_MESSAGE_LAST_UPDATED", subscribeId);
					sharedPreferences.edit().putLong(key, System.currentTimeMillis()).commit();
				} else {
					// On failure the old list stays on screen; only the refresh spinner is
					// dismissed.
					messageListView.stopRefresh();
				}
			}
		});
	}

	public void onLoadMore() {
		pageNo++;
		Together.getInstance().getSubscribeManager().getConsultMessage(pageNo, subscribeId, new ChatroomManager.FetchMessagesCallback() {
			public void onFetchMessages(EntityManager.Result<Message> result, boolean success) {
				if (success) {
					// Covers a load-more that succeeds before any refresh has filled the list.
					if (messageAdapter.messageList == null)
						messageAdapter.setMessageList(new ArrayList<Message>());
					messageAdapter.messageList.addAll(result.getRows());
					messageAdapter.notifyDataSetChanged();
				} else {
					// Rolls back the page so the same page is requested on the next attempt.
					pageNo--;
				}
				// These run on success and failure alike, so the footer spinner never stays stuck.
				messageListView.stopRefresh();
				messageListView.stopLoadMore();
				messageListView.setRefreshTime("刚刚");
			}
		});
	}

	/**
	 * Caches each row's child views in the row's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	private static class ViewHolder {
		private ImageView chatterAvatar;
		private TextView chatterNickname;
		private TextView messageCreated;
		private ImageView contentImage;
		private ImageView contentLocation;

		private FrameLayout uploadIndicatorArea;
		private FrameLayout messageContainer;
		private ImageView uploadIndicatorReupload;
		private TextView contentText;
		private ProgressBar uploadIndicatorProgress;

		private LinearLayout contentLink;
		private TextView linkTitle;
		private ImageView linkIcon;
		private TextView linkDescription;
	}

	private class MessageAdapter extends BaseAdapter {

		private List<Message> messageList;
		private LayoutInflater layoutInflater = LayoutInflater.from(MessageActivity.this);
		/**
		 * Turns the message's created milliseconds into this text form, which is passed to
		 * TimeUtil.getLastestTime to get the displayed time.
		 */
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

		public int getCount() {
			// A list that has never been set counts as empty rather than failing.
			return messageList == null ? 0 : messageList.size();
		}

		public Object getItem(final int index) {
			return messageList.get(index);
		}

		public long getItemId(int postion) {
			return postion;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Message message = (Message) getItem(position);
			final int chatterId = message.getChatterId();
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.listitem_message, parent, false);
				holder.chatterAvatar = (ImageView) convertView.findViewById(R.id.chatter_avatar);
				holder.chatterNickname = (TextView) convertView.findViewById(R.id.nickname_in_group);
				holder.messageCreated = (TextView) convertView.findViewById(R.id.message_created);
				holder.messageContainer = (FrameLayout) convertView.findViewById(R.id.message_container);
				holder.contentText = (TextView) convertView.findViewById(R.id.message_content_text);
				holder.contentImage = (ImageView) convertView.findViewById(R.id.message_content_image);
				holder.contentLocation = (ImageView) convertView.findViewById(R.id.message_content_location);
				holder.contentLink = (LinearLayout) convertView.findViewById(R.id.message_content_link);
				// The three link views are looked up inside the message bubble, not the whole row.
				holder.linkTitle = (TextView) holder.messageContainer.findViewById(R.id.link_title);
				holder.linkIcon = (ImageView) holder.messageContainer.findViewById(R.id.link_icon);
				holder.linkDescription = (TextView) holder.messageContainer.findViewById(R.id.link_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String avatar = message.getChatterAvatar();
			Together.getInstance().displayAvatar(avatar, holder.chatterAvatar);
			holder.chatterAvatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utils.showUserProfile(MessageActivity.this, chatterId);
				}
			});
			holder.chatterNickname.setText(message.getChatterNickname());
			holder.messageCreated.setText(TimeUtil.getLastestTime(sdf.format(new Date(message.getCreated()))));
			// Rows are recycled, so each one first hides every content view and the chosen case
			// shows only its own.
			hideAllContentViews(holder);
			String content = message.getContent();
			// Every type starts with the chat bubble background; the text case removes it.
			holder.messageContainer.setBackgroundResource(R.drawable.chatfrom_bg);
			// Only a link row opens something from its bubble.
			holder.messageContainer.setOnClickListener(null);
			// Although default is listed first, it only applies to types not matched below, so any
			// unknown type is drawn as text.
			switch (message.getType()) {
			default:
				TextView contentText = holder.contentText;
				// Html.fromHtml is given an empty string instead of null.
				if (content == null) {
					content = "";
				}
				prepareTextView(contentText, content);
				// Drops a voice click listener left behind by a recycled voice row.
				holder.contentText.setOnClickListener(null);
				holder.contentText.setVisibility(View.VISIBLE);
				holder.messageContainer.setBackgroundDrawable(null);
				break;
			case Message.TYPE_VOICE: {
				// Voice content is a JSON map with "duration" and "voiceName"; if it cannot be
				// parsed, the row shows no content view.
				final LinkedHashMap<String, Object> vc = getHashMap(content);
				if (vc != null) {
					holder.contentText.setText(String.valueOf(vc.get("duration")));
					// The left drawable is an animation resource; on click it is read back from
					// the view and cast to AnimationDrawable.
					holder.contentText.setCompoundDrawablesWithIntrinsicBounds(R.anim.anim_play_voice_right, 0, 0, 0);
					holder.contentText.setCompoundDrawablePadding(10);
					final ViewHolder holder1 = holder;
					holder.contentText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Stopping first resets whichever voice icon was playing before this
							// one takes over.
							stopVoiceAnim();
							mAnimDrawable = (AnimationDrawable) holder1.contentText.getCompoundDrawables()[0];
							startVoiceAnim(mAnimDrawable);
							playMusic((String) vc.get("voiceName"), new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									stopVoiceAnim();
								}
							});
						}
					});
					holder.contentText.setVisibility(View.VISIBLE);
				}
				break;
			}
			case Message.TYPE_IMAGE: {
				if (!TextUtils.isEmpty(content)) {
					// Content may be a JSON map with a "url" entry or a bare URL; a bare URL does
					// not parse, getHashMap returns null, and the raw content is used.
					String imageUrl = content;
					LinkedHashMap<String, Object> vc = getHashMap(content);
					if (vc != null) {
						imageUrl = vc.get("url").toString();
					}
					final String url = imageUrl;
					Together.getInstance().displayImage(url, holder.contentImage);
					holder.contentImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The pager gets a one-element list holding only this image.
							ArrayList<String> urls = new ArrayList<String>(1);
							urls.add(url);
							Intent intent = new Intent(MessageActivity.this, ImagePagerActivity.class);
							intent.putExtra("imageUrls", urls);
							startActivity(intent);
						}
					});
					holder.contentImage.setVisibility(View.VISIBLE);
				}
				break;
			}
			case Message.TYPE_LOCATION: {
				LinkedHashMap<String, Object> locationMap = getHashMap(content);
				if (locationMap != null) {
					String imageUrl = (String) locationMap.get("imageUrl");
					// The map image is loaded and made clickable only when "imageUrl" is present,
					// but the view is shown either way.
					if (!TextUtils.isEmpty(imageUrl)) {
						Together.getInstance().displayImage(imageUrl, holder.contentLocation);
						final LinkedHashMap<String, Object> l = locationMap;
						holder.contentLocation.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								onLocationClicked(l);
							}
						});
					}
					holder.contentLocation.setVisibility(View.VISIBLE);
				}
				break;
			}
			case Message.TYPE_LINK: {
				LinkedHashMap<String, Object> lc = getHashMap(content);
				if (lc != null) {
					final String title = (String) lc.get("title");
					holder.linkTitle.setText(title);
					final String imageUrl = (String) lc.get("icon");
					Together.getInstance().displayImage(imageUrl, holder.linkIcon);
					holder.linkDescription.setText((String) lc.get("linkDescription"));
					final String urlStr = (String) lc.get("url");
					// The whole bubble opens the link, passing its title and icon on to the
					// browser screen.
					holder.messageContainer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Utils.startBrowser(MessageActivity.this, urlStr, title, imageUrl);
						}
					});
					holder.contentLink.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
			return convertView;
		}

		private void hideAllContentViews(ViewHolder holder) {
			holder.contentText.setVisibility(View.GONE);
			holder.contentLink.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.contentLocation.setVisibility(View.GONE);
		}

		private void prepareTextView(TextView contentText, String content) {
			// Parses the content as HTML, then swaps each http or https URLSpan for a
			// ClickableSpan that opens the in-app browser; other spans are kept. Offsets come from
			// spanned, which holds the same text as the builder.
			Spanned spanned = Html.fromHtml(content);
			SpannableStringBuilder style = new SpannableStringBuilder(spanned);
			URLSpan[] spans = style.getSpans(0, spanned.length(), URLSpan.class);
			for (URLSpan span : spans) {
				final String url = span.getURL();
				if (URLUtil.isNetworkUrl(url)) {
					style.removeSpan(span);
					style.setSpan(new ClickableSpan() {
						public void onClick(View widget) {
							Utils.startBrowser(MessageActivity.this, url, "", "");
						}
					}, spanned.getSpanStart(span), spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
			// Emoji are replaced after the links are rewritten, on the same builder.
			EmojiUtil.getInstance(MessageActivity.this).dealExpression(style);
			contentText.setText(style);
			// Removes any voice icon left on a recycled text view.
			contentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Without LinkMovementMethod the ClickableSpans would not respond to taps.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * Returns null for empty or unparseable content, and every caller checks for null before
		 * reading keys.
		 */
		public LinkedHashMap<String, Object> getHashMap(String content) {
			try {
				if (!TextUtils.isEmpty(content)) {
					Type type = new TypeToken<LinkedHashMap<String, Object>>() {
					}.getType();
					return gson.fromJson(content, type);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private void stopVoiceAnim() {
			if (mAnimDrawable != null) {
				mAnimDrawable.stop();
				mAnimDrawable.selectDrawable(0);
				mAnimDrawable = null;
			}
		}

		/**
		 * Starts the field mAnimDrawable, which the click handler sets to the same drawable just
		 * before calling.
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
					// A name with no slash, or only a leading one, gets no cache path and is not
					// played.
					if (index > 0) {
						String amrFilePath = (Together.BASE_PATH + name.substring(index + 1)).replace(".jpg", ".amr");
						File file = new File(amrFilePath);
						// A file cached by an earlier download is played without fetching again.
						if (file.exists()) {
							playLocalMusic(amrFilePath, completeListener);
						} else {
							// Download the voice file into the local cache, then play it
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									URL Url;
									URLConnection conn;
									InputStream is = null;
									FileOutputStream fos = null;
									try {
										Url = new URL(name);
										conn = Url.openConnection();
										conn.connect();
										is = conn.getInputStream();
										fos = new FileOutputStream(amrFilePath);
										byte[] buf = new byte[1024];
										int numread = 0;
										while ((numread = is.read(buf)) != -1) {
											fos.write(buf, 0, numread);
										}
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									} finally {
										try {
											if (is != null) {
												is.close();
											}
											if (fos != null) {
												fos.close();
											}
										} catch (IOException e) {
										}
									}
									return amrFilePath;
								}

								// Runs on the main thread, so playback starts from the UI thread
								// as the direct-play paths do.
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
		 * Stops any current clip, resets the player to idle, then sets the source, prepares
		 * synchronously and starts. Because one player is shared, a new clip cuts off the previous
		 * one, and every error here is only logged.
		 */
		private void playLocalMusic(String name, MediaPlayer.OnCompletionListener completeListener) {
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				mediaPlayer.setDataSource(name);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(completeListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Latitude and longitude are parsed only when stored as strings; any other form leaves
		 * them at 0. viewMode 0 is passed with the map image, coordinates and location text.
		 */
		public void onLocationClicked(HashMap<String, Object> locationMap) {
			double latitude = 0;
			double longitude = 0;
			Object obj = locationMap.get("latitude");
			if (obj instanceof String) {
				latitude = Double.parseDouble((String) obj);
			}
			obj = locationMap.get("longitude");
			if (obj instanceof String) {
				longitude = Double.parseDouble((String) obj);
			}
			String imageUrl = (String) locationMap.get("imageUrl");
			Intent intent = new Intent(MessageActivity.this, MapActivity.class);
			intent.putExtra("viewMode", 0);
			intent.putExtra("mapImage", imageUrl);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("location", (String) locationMap.get("location"));
			startActivity(intent);
		}

		public List<Message> getMessageList() {
			return messageList;
		}

		/**
		 * Stores the given reference, so onLoadMore's addAll changes this same list.
		 */
		public void setMessageList(List<Message> messageList) {
			this.messageList = messageList;
		}
	}
}
