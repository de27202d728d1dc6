/*
 * Renders each row of a moment feed from a Cursor whose columns come in a fixed order, recycling
 * row views through a ViewHolder. getView reads the row's fields and hands off to
 * setupUploadIndicator (resend/uploading/delete controls), setupContent (link card or picture
 * grid, chosen by type) and setupPraiseComment (clickable praise names and comment lines parsed
 * from JSON). Clicks are routed to the owning MomentListFragment, its listener, MomentManager or
 * new activities. Every setup method first hides its views, because a recycled row still shows
 * whatever the previous moment set.
 */
package com.welranex.together.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.MomentManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Comment;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Moment;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;
import com.norbevan.together.ui.JsBridgeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MomentCursorAdapter extends SimpleCursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private MomentListFragment momentListFragment;
	private MomentListFragment.MomentListFragmentListener listener;
	private MomentManager momentManager;
	/**
	 * One formatter is shared by all rows; it turns the created column's epoch millis into the
	 * string form that TimeUtil.getLastestTime takes.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * Column positions, not names: any cursor swapped into this adapter must return its columns in
	 * exactly this order, or getView reads the wrong fields.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_AUTHOR_ID = 1;
	private static final int INDEX_NICK_NAME = 2;
	private static final int INDEX_AVATAR = 3;
	private static final int INDEX_TYPE = 4;
	private static final int INDEX_NOTION = 5;
	private static final int INDEX_CONTEXT = 6;
	private static final int INDEX_CONTENT = 7;
	private static final int INDEX_CREATED = 8;
	private static final int INDEX_COMMENTS = 9;
	private static final int INDEX_PRAISES = 10;
	private static final int INDEX_LOCATION = 11;
	private static final int INDEX_SEND_FLAG = 12;

	/**
	 * Shared parser for the JSON-encoded praises, comments and content columns.
	 */
	private Gson gson = new GsonBuilder().create();

	public MomentCursorAdapter(Context fromContext, MomentListFragment momentListFragment,
			MomentListFragment.MomentListFragmentListener listener) {
		// The layout and the from/to mapping given to the superclass play no part in drawing,
		// because getView inflates and binds every row itself. The cursor starts as null and must
		// be swapped in later.
		super(fromContext, android.R.layout.simple_list_item_1, null, new String[] { "fromNickname" },
				new int[] { android.R.id.text1 }, FLAG_REGISTER_CONTENT_OBSERVER);

		this.context = fromContext;
		this.momentListFragment = momentListFragment;
		this.listener = listener;
		inflater = LayoutInflater.from(fromContext);
		momentManager = Together.getInstance().getMomentManager();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// The first time a row view is inflated, its child views are looked up once and kept in
		// the tag. Recycled views reuse those references instead of searching the layout again.
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.listitem_moment, parent, false);

			holder.avatar = (ImageView) view.findViewById(R.id.moment_avatar);
			holder.nickname = (TextView) view.findViewById(R.id.moment_nick_name);
			holder.created = (TextView) view.findViewById(R.id.moment_created);
			holder.context = (TextView) view.findViewById(R.id.moment_context);
			holder.delete = (TextView) view.findViewById(R.id.moment_delete);

			holder.notion = (TextView) view.findViewById(R.id.moment_notion);
			holder.link = (RelativeLayout) view.findViewById(R.id.moment_link);
			holder.linkIcon = (ImageView) view.findViewById(R.id.moment_link_icon);
			holder.linkTitle = (TextView) view.findViewById(R.id.moment_link_title);
			holder.pictures = (NoScrollGridView) view.findViewById(R.id.moment_pictures);
			holder.commentAction = (ImageView) view.findViewById(R.id.moment_comment_action);
			holder.praises = (TextView) view.findViewById(R.id.moment_praises);
			holder.praiseCommentContainer = view.findViewById(R.id.praise_comment_container);
			holder.praiseContainer = view.findViewById(R.id.praise_container);
			holder.praiseCommentDivider = view.findViewById(R.id.praise_comment_divider);
			holder.commentContainer = (LinearLayout) view.findViewById(R.id.comment_container);

			holder.reupload = (ImageView) view.findViewById(R.id.moment_reupload);
			holder.uploading = view.findViewById(R.id.moment_uploading);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// For a cursor adapter, getItem moves the shared cursor to this position, so every read
		// below comes from this row.
		final Cursor cursor = (Cursor) getItem(position);
		final int momentId = cursor.getInt(INDEX_ID);
		final int authorId = cursor.getInt(INDEX_AUTHOR_ID);
		// The author is compared with the current user's id to decide further down whether the
		// delete control appears.
		final boolean isMyself = authorId == Together.getInstance().getMyself().get_id();

		Together.getInstance().displayAvatar(cursor.getString(INDEX_AVATAR), holder.avatar);

		holder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onAlbumAvatarClicked(authorId);
			}
		});
		holder.nickname.setText(cursor.getString(INDEX_NICK_NAME));
		holder.created.setText(TimeUtil.getLastestTime(sdf.format(new Date(cursor.getLong(INDEX_CREATED)))));
		setupUploadIndicator(authorId, momentId, cursor.getInt(INDEX_SEND_FLAG), holder, isMyself);

		String context = cursor.getString(INDEX_CONTEXT);
		// The source prefix is only added to non-empty text, so an empty or null source leaves the
		// label blank rather than showing a bare prefix.
		holder.context.setText(TextUtils.isEmpty(context) ? context : "来源于: " + context);

		String notion = cursor.getString(INDEX_NOTION);
		if (TextUtils.isEmpty(notion)) {
			holder.notion.setVisibility(View.GONE);
		} else {
			holder.notion.setVisibility(View.VISIBLE);
			holder.notion.setText(notion);
		}

		// The notion is passed on so the picture viewer can show it alongside the images.
		setupContent(holder, momentId, cursor.getInt(INDEX_TYPE), cursor.getString(INDEX_CONTENT), notion, isMyself);

		// The view parameter is reassigned when a row is inflated, so the anonymous listener
		// cannot capture it; this final copy hands the whole row to the popup as its anchor.
		final View anchor = view;

		holder.commentAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				momentListFragment.showCommentActionPopup(momentId, v, position, anchor);
			}
		});

		setupPraiseComment(holder, cursor.getString(INDEX_PRAISES), cursor.getString(INDEX_COMMENTS), momentId,
				position);

		return view;
	}

	/**
	 * Rebuilds the praise and comment area from the two JSON columns. The outer container is shown
	 * if either part has entries, and the divider only when both do; an empty string, null JSON or
	 * an empty list leaves that part hidden.
	 */
	private void setupPraiseComment(ViewHolder holder, String strPraises, String strComments, final int momentId,
			final int position) {

		boolean showPraises = false;
		boolean showComments = false;
		// All four areas are reset to hidden first, since a recycled row may still show the
		// previous moment's praises or comments.
		holder.praiseCommentContainer.setVisibility(View.GONE);
		holder.praiseContainer.setVisibility(View.GONE);
		holder.praiseCommentDivider.setVisibility(View.GONE);
		holder.commentContainer.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(strPraises)) {
			ArrayList<Moment.Praise> praises = gson.fromJson(strPraises, new TypeToken<ArrayList<Moment.Praise>>() {
			}.getType());
			if (praises != null && praises.size() > 0) {
				holder.praiseContainer.setVisibility(View.VISIBLE);
				showPraises = true;
				// Character range of one nickname in the joined text, and the user it links to
				class Span {
					int start;
					int end;
					int uid;

					public Span(int start, int end, int uid) {
						this.start = start;
						this.end = end;
						this.uid = uid;
					}
				}
				ArrayList<Span> css = new ArrayList<Span>();

				// Joins nicknames with " , " and records each name's range. For example, "Ann" and
				// "Bo" give "Ann , Bo" with spans [0,3) and [6,8); a null nickname becomes an
				// empty range.
				int start = 0;
				int end = 0;
				StringBuffer nicknames = new StringBuffer();
				for (int i = 0; i < praises.size(); i++) {
					Moment.Praise praise = praises.get(i);
					String nickname = praise.getFromNickname();
					start = end;
					nickname = nickname == null ? "" : nickname;
					end = start + nickname.length();
					nicknames.append(nickname);
					css.add(new Span(start, end, praise.getFromId()));
					if (i < praises.size() - 1) {
						nicknames.append(" , ");
						end += " , ".length();
					}
				}

				SpannableString ss = new SpannableString(nicknames.toString());

				for (Span css0 : css) {
					final int uid = css0.uid;
					ss.setSpan(new ClickableSpan() {

						@Override
						public void onClick(View widget) {
							Utils.showUserProfile((Activity) context, uid);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(context.getResources().getColor(R.color.praises_color));
							ds.setUnderlineText(false);
						}
					}, css0.start, css0.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// LinkMovementMethod is what sends taps on the spans to their ClickableSpan
				// onClick; without it the names would be drawn but not clickable.
				momentListFragment.prepareTextView(holder.praises, ss);
				holder.praises.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		if (!TextUtils.isEmpty(strComments)) {
			ArrayList<Comment> comments = gson.fromJson(strComments, new TypeToken<ArrayList<Comment>>() {
			}.getType());
			if (comments != null && comments.size() > 0) {
				// The old comment lines are removed before new TextViews are added, otherwise a
				// recycled row would pile up comments from earlier moments.
				holder.commentContainer.removeAllViews();
				holder.commentContainer.setVisibility(View.VISIBLE);
				showComments = true;
				for (final Comment comment : comments) {

					// Each line reads "from : content", or "from 回复 to : content" when there is a
					// target user.
					StringBuffer sb = new StringBuffer();
					String fromNickname = comment.getFromNickname();
					String toNickname = comment.getToNickname();
					String response = " 回复 ";
					sb.append(fromNickname);
					if (!TextUtils.isEmpty(toNickname)) {
						sb.append(response);
						sb.append(toNickname);
					}
					sb.append(" : ");
					sb.append(comment.getContent());

					// The first span covers the sender's name. For "Ann 回复 Bo : hi" it is [0,3);
					// the second span starts after that name plus the four-character reply
					// separator, giving [7,9) for "Bo".
					int start = 0;
					int end = TextUtils.isEmpty(fromNickname) ? 0 : fromNickname.length();

					SpannableString ss = new SpannableString(sb.toString());
					ss.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							Utils.showUserProfile((Activity) context, comment.getFromId());
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(context.getResources().getColor(R.color.praises_color));
							ds.setUnderlineText(false);
						}
					}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (!TextUtils.isEmpty(toNickname)) {
						start = (TextUtils.isEmpty(fromNickname) ? 0 : fromNickname.length()) + response.length();
						end = start + toNickname.length();
						ss.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								Utils.showUserProfile((Activity) context, comment.getToId());
							}

							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(context.getResources().getColor(R.color.praises_color));
								ds.setUnderlineText(false);
							}
						}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					TextView tv = new TextView(context);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					momentListFragment.prepareTextView(tv, ss);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Tapping a comment only opens the reply popup when someone other than
							// the session user wrote it. The view carries the Comment as its
							// default tag and itself under the moment_comment_action key when it
							// is passed to popComment.
							if (comment.getFromId() != Together.getInstance().getSession().getUid()) {
								view.setTag(comment);
								view.setTag(R.id.moment_comment_action, view);
								momentListFragment.popComment(momentId, view);
							}
						}
					});

					// Each comment line fills the width and gets a 5 px bottom margin.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 0, 5);
					holder.commentContainer.addView(tv, lp);
				}
			} else {
				holder.praiseCommentDivider.setVisibility(View.GONE);
			}
		}

		if (showPraises || showComments) {
			holder.praiseCommentContainer.setVisibility(View.VISIBLE);
		}
		if (showPraises && showComments) {
			holder.praiseCommentDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a link card or a picture grid, depending on the type column. Both start hidden, so
	 * empty content, content that parses to null, or any other type leaves the row with neither.
	 */
	private void setupContent(ViewHolder holder, int momentId, int type, String content, String notion,
			boolean isMyself) {
		holder.link.setVisibility(View.GONE);
		holder.pictures.setVisibility(View.GONE);
		if (TextUtils.isEmpty(content)) {
			return;
		}
		switch (type) {
		case Moment.TYPE_LINK:
			// The content column holds a JSON Link object; the tap opens JsBridgeActivity with the
			// link's URL under the "url" extra.
			Link link = gson.fromJson(content, Link.class);
			if (link == null) {
				return;
			}
			holder.linkTitle.setText(link.getTitle());
			Together.getInstance().displayImage(link.getIcon(), holder.linkIcon);
			holder.link.setTag(link);
			holder.link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, JsBridgeActivity.class);
					intent.putExtra("url", link.getUrl());
					context.startActivity(intent);
				}
			});
			holder.link.setVisibility(View.VISIBLE);
			break;
		case Moment.TYPE_PICTURES: {
			// Side length of each square thumbnail: the fragment's screen width minus the dp
			// margins converted to pixels, split over three columns. For example, with a 1080 px
			// screen and conversions of 72, 231 and 6 px, wh = (1080 − 72 − 231 − 12) / 3 = 255.
			final int wh = (momentListFragment.screenWidth - MomentListFragment.Dp2Px(context, 24)
					- MomentListFragment.Dp2Px(context, 77) - MomentListFragment.Dp2Px(context, 2) * 2) / 3;
			// For pictures, content is a JSON array of image URLs; that same list feeds the grid
			// and is passed to the pager.
			final ArrayList<String> pa = gson.fromJson(content, new TypeToken<ArrayList<String>>() {
			}.getType());
			if (pa == null) {
				return;
			}
			holder.pictures.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return pa.size();
				}

				@Override
				public Object getItem(int position) {
					return pa.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageViewHolder vh;
					if (convertView == null) {
						vh = new ImageViewHolder();
						convertView = View.inflate(context, R.layout.griditem_moment, null);
						vh.imageView = (ImageView) convertView.findViewById(R.id.moment_image);
						convertView.setTag(vh);
					} else {
						vh = (ImageViewHolder) convertView.getTag();
					}

					Together.getInstance().displayImage(pa.get(position), vh.imageView);

					// Layout params are set on every bind, so recycled grid cells always take this
					// row's square size.
					AbsListView.LayoutParams param = new AbsListView.LayoutParams(wh, wh);
					convertView.setLayoutParams(param);
					return convertView;
				}

				class ImageViewHolder {
					private ImageView imageView;
				}
			});
			holder.pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The pager gets the full URL list and the tapped index, so it opens on the
					// chosen image.
					Intent intent = new Intent(context, ImagePagerActivity.class);
					intent.putExtra("imageUrls", pa);
					intent.putExtra("imageIndex", position);
					intent.putExtra("momentNotion", notion);
					context.startActivity(intent);
				}
			});
			holder.pictures.setVisibility(View.VISIBLE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the per-row upload controls. Moments flagged for resend show either a spinner, while
	 * MomentManager reports an upload in progress, or a retry button; only successfully sent
	 * moments by the current user get a delete control.
	 */
	private void setupUploadIndicator(int authorId, final int momentId, int sendFlag, final ViewHolder holder,
			final boolean isMyself) {
		holder.uploading.setVisibility(View.GONE);
		holder.reupload.setVisibility(View.GONE);

		if (sendFlag == Moment.FLAG_RESEND) {
			if (momentManager.isUploading(momentId)) {
				holder.uploading.setVisibility(View.VISIBLE);
			} else {
				holder.reupload.setVisibility(View.VISIBLE);
				holder.reupload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The spinner replaces the retry button straight away, before the upload
						// finishes, so the same moment cannot be started twice from this row.
						holder.reupload.setVisibility(View.GONE);
						holder.uploading.setVisibility(View.VISIBLE);
						momentManager.resendMoment(momentId, new MomentManager.UploadMomentCallBack() {

							@Override
							public void uploadCompleted(Moment moment, boolean success) {
								// Redrawing the rows lets each one read its new send flag from the
								// refreshed data. The fragment's resend banner is shown again if
								// other moments are still waiting.
								notifyDataSetChanged();

								if (momentManager.hasResendMoment()) {
									momentListFragment.resendInfoView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				});
			}
		}

		// Delete is hidden again before the check, so a recycled row never keeps the control from
		// someone else's moment.
		holder.delete.setVisibility(View.GONE);
		if (sendFlag == Moment.FLAG_SUCCESS && isMyself) {
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The context is cast to ActionBarActivity to reach its fragment manager, so
					// this adapter must be created with such an activity. Deletion only runs after
					// the user confirms, and it is passed a null callback.
					SimpleDialogFragment
							.createBuilder(context, ((ActionBarActivity) context).getSupportFragmentManager(),
									new ISimpleDialogListener() {
										@Override
										public void onPositiveButtonClicked(int requestCode) {
											momentManager.deleteMoment(momentId, null);
										}

										@Override
										public void onNegativeButtonClicked(int requestCode) {

										}
									})
							.setMessage("确定删除吗?").setPositiveButtonText("删除").setNegativeButtonText("取消")
							.setRequestCode(0).setTag("custom-tag").show();
				}
			});
		}
	}

	/**
	 * Child views of one row, looked up once when the row is inflated and stored as the row's tag.
	 */
	class ViewHolder {
		private ImageView avatar;
		private TextView nickname;
		private TextView created;
		private TextView context; // 来自于
		private TextView delete;

		private TextView notion;
		private RelativeLayout link;
		private ImageView linkIcon;
		private TextView linkTitle;
		private NoScrollGridView pictures;

		private ImageView commentAction;
		private TextView praises;
		private View praiseCommentContainer;
		private View praiseContainer;
		private View praiseCommentDivider;
		private LinearLayout commentContainer;

		private ImageView reupload;
		private View uploading;
	}
}
