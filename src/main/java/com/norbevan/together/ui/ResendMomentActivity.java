/*
 * Lists the stored moments whose sendFlag column equals 1 and lets the user retry uploading them.
 * onCreate sets up the action bar and the list, then starts a CursorLoader. Its cursor reaches the
 * custom SimpleCursorAdapter through onLoadFinished, and each row binding reads columns by the
 * INDEX_ constants, which must stay in step with PROJECTION. Row content is decoded from JSON into
 * either a link card or a picture grid sized by pictureWidth. Retry taps go through the shared
 * MomentManager, whose callback refreshes the adapter so each row's uploading or retry icon is
 * recomputed.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.Context;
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
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.MomentManager;
import com.welranex.together.Together;
import com.welranex.together.cp.MomentContentProvider;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Moment;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ResendMomentActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	final Gson gson = new Gson();
	/**
	 * Column order here defines the INDEX_ constants below, so inserting or reordering a name
	 * shifts every cursor read in getView.
	 */
	static final String[] PROJECTION = new String[] {
		"_id", 
		"authorId",
		"fromNickname",
		"fromAvatar",
		"type",
		"notion",
		"context",
		"content",
		"created",
		"comments",
		"praises",
		"location",
		"sendFlag"
	};
	
	private static final int INDEX_ID = 0;
	private static final int INDEX_AUTHOR_ID = 1;
	private static final int INDEX_NICK_NAME = 2;
	private static final int INDEX_AVATAR = 3;
	private static final int INDEX_TYPE = 4;
	private static final int INDEX_NOTION = 5;
	@SuppressWarnings("unused")
	private static final int INDEX_CONTEXT = 6;
	private static final int INDEX_CONTENT = 7;
	private static final int INDEX_CREATED = 8;
	@SuppressWarnings("unused")
	private static final int INDEX_COMMENTS = 9;
	@SuppressWarnings("unused")
	private static final int INDEX_PRAISES = 10;
	@SuppressWarnings("unused")
	private static final int INDEX_LOCATION = 11;
	private static final int INDEX_SEND_FLAG = 12;
	
	/**
	 * Shared manager taken from the Together singleton; getView asks it whether a moment is
	 * uploading, and the retry icon uses it to start a resend.
	 */
	MomentManager momentManager;
	
	private XListView listView;
	private View rootView = null;
	private SimpleCursorAdapter adapter;
	
	/**
	 * Side length in pixels of each square picture cell, computed in initView from the display
	 * width.
	 */
	private int pictureWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resend_moment);		
		momentManager = Together.getInstance().getMomentManager();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (the up arrow) behaves like back and counts as handled; any other item falls
		// through to the superclass, whose result is returned.
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	protected void initView() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		LayoutInflater inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate your custom layout
		View custom_view = inflater.inflate(R.layout.common_top_right_button, null);
		// Set layout
		actionBar.setCustomView(custom_view, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		TextView btnSetting = (TextView) actionBar.getCustomView()
				.findViewById(R.id.btn_common);
		// The right-hand button only finishes with RESULT_OK and an empty Intent, so the calling
		// screen decides what follows from that result.
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});
		btnSetting.setText("全部重发");
		// setDisplayOptions replaces the whole flag set, which is why the setters after it turn
		// custom view, home-as-up and title back on.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("详情");

		
		
		listView = (XListView) findViewById(R.id.moment_list);
		adapter = createCursorAdapter();
		listView.setAdapter(adapter);
        
		// Pull-to-refresh and load-more are both off, so new rows arrive only through the loader.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		// Loader id 0 is the only loader here; its callbacks are this activity's onCreateLoader,
		// onLoadFinished and onLoaderReset.
		getSupportLoaderManager().initLoader(0, null, this);
		
		// 获取屏幕分辨率
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // Three pictures per row: the width left after an 80dp margin and two 5dp gaps, split
        // three ways. For example, 1080px wide at density 3 gives (1080 - 240 - 2*15) / 3 = 270px.
        pictureWidth = (d.getWidth() - Dp2Px(this, 80) - Dp2Px(this, 5)*2)/3;
	}
	
	private SimpleCursorAdapter createCursorAdapter() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		
		// The from/to columns and the simple_list_item_1 layout are not used for rendering,
		// because getView below inflates and binds its own row layout.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, 
				new String[] {"fromNickname"}, new int[] {android.R.id.text1}, 0) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				// Row views are recycled: a new row is inflated and its children are cached in a
				// ViewHolder tag, otherwise the cached holder is reused.
				if(convertView == null) {
					vh = new ViewHolder();
					convertView = inflater.inflate(R.layout.listitem_moment, parent, false);
					vh.avatar = (ImageView)convertView.findViewById(R.id.moment_avatar);
					vh.nickname = (TextView)convertView.findViewById(R.id.moment_nick_name);
					vh.created = (TextView)convertView.findViewById(R.id.moment_created);
					vh.context = (TextView)convertView.findViewById(R.id.moment_context);
					vh.notion = (TextView)convertView.findViewById(R.id.moment_notion);
					
					vh.link = (RelativeLayout)convertView.findViewById(R.id.moment_link);
					vh.linkIcon = (ImageView)convertView.findViewById(R.id.moment_link_icon);
					vh.linkTitle = (TextView)convertView.findViewById(R.id.moment_link_title);
					vh.pictures = (NoScrollGridView)convertView.findViewById(R.id.moment_pictures);
					
					vh.commentAction = (ImageView)convertView.findViewById(R.id.moment_comment_action);
					vh.praises = (TextView)convertView.findViewById(R.id.moment_praises);
					vh.praiseCommentContainer = convertView.findViewById(R.id.praise_comment_container);
					vh.praiseContainer = convertView.findViewById(R.id.praise_container);
					vh.praiseCommentDivider = convertView.findViewById(R.id.praise_comment_divider);
					vh.commentContainer = (LinearLayout)convertView.findViewById(R.id.comment_container);
					
					vh.reupload = (ImageView)convertView.findViewById(R.id.moment_reupload);
					vh.uploading = convertView.findViewById(R.id.moment_uploading);

					convertView.setTag(vh);
				} else {
					vh = (ViewHolder)convertView.getTag();
				}
				
				// getItem moves the shared cursor to this position, so the reads that follow come
				// from this row.
				Cursor cursor = (Cursor) getItem(position);
				final int momentId  = cursor.getInt(INDEX_ID);
				String avatar = cursor.getString(INDEX_AVATAR);
				Together.getInstance().displayAvatar(avatar, vh.avatar);
				vh.nickname.setText(cursor.getString(INDEX_NICK_NAME));
				// Created is stored as epoch milliseconds. It is formatted as a yyyy-MM-dd
				// HH:mm:ss string before TimeUtil turns it into display text.
				vh.created.setText(TimeUtil.getLastestTime(sdf.format(new Date(cursor.getLong(INDEX_CREATED)))));
				String context = cursor.getString(INDEX_CONTEXT);
				// An empty or null context is passed through unchanged; otherwise a label prefix
				// is prepended.
				vh.context.setText(TextUtils.isEmpty(context) ? context : ("来源于: "+context));
				final String notion = cursor.getString(INDEX_NOTION);
				if(TextUtils.isEmpty(notion)) {
					vh.notion.setVisibility(View.GONE);
				} else {
					vh.notion.setVisibility(View.VISIBLE);
					vh.notion.setText(notion);
				}

				// The comment and praise areas of the shared row layout are hidden for every row
				// on this screen.
				vh.commentAction.setVisibility(View.GONE);
				vh.praiseCommentContainer.setVisibility(View.GONE);
				vh.praiseContainer.setVisibility(View.GONE);
				vh.praiseCommentDivider.setVisibility(View.GONE);
				vh.commentContainer.setVisibility(View.GONE);
				
				setupContent(vh, cursor.getInt(INDEX_TYPE), cursor.getString(INDEX_CONTENT), notion);

				setupUploadIndicator(momentId, cursor.getInt(INDEX_SEND_FLAG), vh);
				return convertView;
			}
			
			// 真正设置内容
			private void setupContent(ViewHolder vh, int contentType, String content, final String notion) {
				// Both content areas start hidden so a recycled row never shows the previous
				// moment's link or pictures. Empty content leaves both hidden.
				vh.link.setVisibility(View.GONE);
				vh.pictures.setVisibility(View.GONE);
				if (TextUtils.isEmpty(content)) {
					return;
				}
				switch (contentType) {
				case Moment.TYPE_LINK:
					// Link content is a JSON object; if Gson yields null, the link area stays
					// hidden.
					final Link link = gson.fromJson(content, Link.class);
					if (link != null) {
						vh.linkTitle.setText(link.getTitle());
						Together.getInstance().displayImage(link.getIcon(), vh.linkIcon);
						// The Link is stored as the view's tag, so the click handler opens
						// whichever link the row is currently bound to.
						vh.link.setTag(link);
						vh.link.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Link link = (Link) v.getTag();
								Utils.startBrowser(ResendMomentActivity.this, link.getUrl(), link.getTitle(),
										link.getIcon());
							}
						});
						vh.link.setVisibility(View.VISIBLE);
					}
					break;
				case Moment.TYPE_PICTURES:
					// Picture content is a JSON array of image URLs, and each URL becomes one grid
					// cell.
					final ArrayList<String> pa = gson.fromJson(content,
							new TypeToken<ArrayList<String>>() {
							}.getType());
					if (pa != null) {
						vh.pictures.setAdapter(new BaseAdapter() {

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
								if(convertView == null) {
									vh = new ImageViewHolder();
									convertView = View.inflate(ResendMomentActivity.this, R.layout.griditem_moment, null);
									vh.imageView = (ImageView) convertView.findViewById(R.id.moment_image);
									convertView.setTag(vh);
								} else {
									vh = (ImageViewHolder) convertView.getTag();
								}
								Together.getInstance().displayImage(pa.get(position), vh.imageView);
								// Square cells sized from the screen width
								AbsListView.LayoutParams param = new AbsListView.LayoutParams(pictureWidth, pictureWidth);
								convertView.setLayoutParams(param);
								
								return convertView;
							}
							
							class ImageViewHolder {
								private ImageView imageView;
							}
						});
						vh.pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Intent intent = new Intent(ResendMomentActivity.this, ImagePagerActivity.class);
								// The viewer receives the full URL list plus the tapped index and
								// the moment's notion.
								intent.putExtra("imageUrls", pa);
								intent.putExtra("imageIndex", position);
								intent.putExtra("momentNotion", notion);
								startActivity(intent);
							}
						});
						vh.pictures.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
			
			// Shows a spinner while the manager reports an upload in progress for this id, and a
			// retry icon otherwise. Rows with any other sendFlag show neither.
			private void setupUploadIndicator(final int momentId, int sendFlag, ViewHolder vh) {
				// Both indicators are reset first, since a recycled row may still carry the
				// previous moment's indicator.
				vh.uploading.setVisibility(View.GONE);
				vh.reupload.setVisibility(View.GONE);
				if(sendFlag == Moment.FLAG_RESEND) {
					if (momentManager.isUploading(momentId)) {
						vh.uploading.setVisibility(View.VISIBLE);
					} else {
						vh.reupload.setVisibility(View.VISIBLE);
						vh.reupload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								momentManager.resendMoment(momentId, new MomentManager.UploadMomentCallBack() {
									@Override
									public void uploadCompleted(Moment moment, boolean isDone) {
										// Rebinding all rows re-runs the check above, so each
										// row's spinner and retry icon match the manager's state.
										ResendMomentActivity.this.adapter.notifyDataSetChanged();
									}
								});
							}
						});
					}
				}
			}
			
			// Caches a row's child views so findViewById runs once per inflated row rather than on
			// every bind.
			class ViewHolder {
				private ImageView avatar;
				private TextView nickname;
				private TextView created;
				private TextView context;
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
		};

		return adapter;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only rows with sendFlag=1, newest created first, using the column list above.
		CursorLoader cl = new CursorLoader(this, MomentContentProvider.CONTENT_URI,
				PROJECTION, "sendFlag=1",
				
				null, "created COLLATE LOCALIZED DESC");
		// Content changes reload the cursor at most once every 2000 ms.
		cl.setUpdateThrottle(2000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter without closing the old one, leaving
        // closing to the loader.
        adapter.swapCursor(data);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	} 
	
	
	
	/**
	 * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. For example,
	 * 5dp at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	public static int Dp2Px(Context context,float dp){
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int)(dp*scale+0.5f);
	}
}
