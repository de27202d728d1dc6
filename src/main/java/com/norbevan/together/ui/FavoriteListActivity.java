/*
 * Shows the user's saved favorites in a list that a CursorLoader fills from the favorites content
 * provider, newest first, and can also let a caller pick one favorite. onCreate reads the view
 * mode from the intent. initView then builds the row adapter, starts the loader and asks the
 * favorite manager for the 15 latest favorites. Each load result is swapped into the adapter, and
 * getView rebuilds every row from the PROJECTION columns, parsing the content column as JSON
 * according to the favorite's type. In select mode a tap returns the favorite id through setResult
 * and finishes; otherwise taps open image, web or map screens, and a delete button asks for
 * confirmation before removing.
 */
package com.norbevan.together.ui;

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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.FavoriteManager;
import com.welranex.together.Together;
import com.welranex.together.cp.FavoriteContentProvider;
import com.welranex.together.entities.Favorite;
import com.welranex.together.entities.Link;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.EmojiUtil;
import com.welranex.together.utils.TimeUtil;
import com.norbevan.together.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class FavoriteListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * ARG_VIEW_MODE is read on entry and holds SHOW_FAVORITE or SELECT_FAVORITE; ARG_FAVORITE_ID
	 * carries the chosen id back in the result intent.
	 */
	public static final String ARG_FAVORITE_ID = "favoriteId";
	public static final String ARG_VIEW_MODE = "viewMode";
	public static final int SHOW_FAVORITE = 0;
	public static final int SELECT_FAVORITE = 1;

	/**
	 * The column order here fixes the INDEX_ constants below, so adding or reordering a column
	 * means updating both.
	 */
	public static final String[] PROJECTION = { 
		"_id", 
		"nickname", 
		"avatar", 
		"type", 
		"notion",
		"content", 
		"created" 
	};

	/**
	 * Each index is the previous one plus one, giving 0 through 6 in PROJECTION order; for
	 * example, INDEX_CREATED is 6, matching "created".
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_NICK_NAME = INDEX_ID + 1;
	private static final int INDEX_AVATAR = INDEX_NICK_NAME + 1;
	private static final int INDEX_TYPE = INDEX_AVATAR + 1;
	private static final int INDEX_NOTION = INDEX_TYPE + 1;
	private static final int INDEX_CONTENT = INDEX_NOTION + 1;
	private static final int INDEX_CREATED = INDEX_CONTENT + 1;
	
	private SimpleCursorAdapter adapter;
	private XListView mListView;
	/**
	 * screenWidth is the display width in pixels. pictureWidth is the side of each square
	 * thumbnail in a picture grid; both are set at the end of initView.
	 */
	private int screenWidth;
	private int pictureWidth;
	
	/**
	 * Click handlers read this when the click happens, not when the row is bound.
	 */
	private int currentViewMode = SHOW_FAVORITE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("我的收藏");
		
		// When the extra is missing, the screen falls back to the plain list mode.
		currentViewMode = getIntent().getIntExtra(ARG_VIEW_MODE, SHOW_FAVORITE);
		
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu has no entries of its own.
		return true;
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

	public void initView() {
		mListView = (XListView) findViewById(R.id.my_favorite_list);
		mListView.setEmptyView(findViewById(R.id.listview_empty));

		final LayoutInflater inflater = LayoutInflater.from(this);
		// getView reuses one Gson and one date formatter for every row, so no new parser is built
		// per bind.
		final Gson gson = new Gson();

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

		// The overridden getView inflates listitem_favorite itself instead of binding "nickname"
		// to text1. The base adapter still supplies the cursor for each row.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, new String[] { "nickname" },
				new int[] { android.R.id.text1 }, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// The first inflation stores the child views in a holder kept as the view's tag,
				// so recycled rows skip the findViewById lookups.
				if (null == convertView) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.listitem_favorite, parent, false);
					
					holder.line_favorite = convertView.findViewById(R.id.line_favorite);
					holder.line_favorite_pictures = (NoScrollGridView) convertView.findViewById(R.id.line_favorite_pictures);
					holder.line_favorite_link = convertView.findViewById(R.id.line_favorite_link);
					holder.line_favorite_image = (ImageView) convertView.findViewById(R.id.line_favorite_image);
					holder.line_favorite_location = convertView.findViewById(R.id.line_favorite_location);
					
					holder.avatar = (ImageView) convertView.findViewById(R.id.favorite_avatar);
					holder.nickname = (TextView) convertView.findViewById(R.id.favorite_nick_name);
					holder.created = (TextView) convertView.findViewById(R.id.favorite_created);
					holder.delete = (TextView) convertView.findViewById(R.id.tvDelete);
					
					holder.notionLine = convertView.findViewById(R.id.line_favorite_notion);
					holder.notion = (TextView) convertView.findViewById(R.id.favorite_notion);
					holder.linkIcon = (ImageView) convertView.findViewById(R.id.favorite_link_icon);
					holder.linkTitle = (TextView) convertView.findViewById(R.id.favorite_link_title);
					holder.locationImage = (ImageView) convertView.findViewById(R.id.favorite_location_picture);
					holder.locationText = (TextView) convertView.findViewById(R.id.favorite_location_text);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// A recycled row may still show the section of another favorite type. All four
				// type sections are hidden first, and the switch below shows only the one that
				// applies.
				holder.line_favorite_pictures.setVisibility(View.GONE);
				holder.line_favorite_link.setVisibility(View.GONE);
				holder.line_favorite_image.setVisibility(View.GONE);
				holder.line_favorite_location.setVisibility(View.GONE);
				// getItem moves the shared cursor to this position, so values must be read now.
				// favoriteId is copied into a final local so each click handler keeps this row's
				// id.
				Cursor cursor = (Cursor) getItem(position);
				final int favoriteId = cursor.getInt(INDEX_ID);
				holder.line_favorite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentViewMode == SELECT_FAVORITE) {
							Intent intent = new Intent();
							intent.putExtra(ARG_FAVORITE_ID, favoriteId);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
				String avatar = cursor.getString(INDEX_AVATAR);
				if (!TextUtils.isEmpty(avatar)) {
					Together.getInstance().displayAvatar(avatar, holder.avatar);
				}
				holder.nickname.setText(cursor.getString(INDEX_NICK_NAME));

				// created is read as epoch milliseconds and formatted as "yyyy-MM-dd HH:mm:ss".
				// TimeUtil then turns that string into the displayed time.
				String createdString  = sdf.format(new Date(cursor.getLong(INDEX_CREATED)));
				holder.created.setText(TimeUtil.getLastestTime(createdString));

				final String notion = cursor.getString(INDEX_NOTION);
				// The notion line shows only when there is a notion. Text favorites reuse the same
				// line below.
				if(TextUtils.isEmpty(notion)){
					holder.notionLine.setVisibility(View.GONE);
				}else{
					holder.notionLine.setVisibility(View.VISIBLE);
					holder.notion.setText(notion);
				}
				// 收藏内容
				String content = cursor.getString(INDEX_CONTENT);
				switch (cursor.getInt(INDEX_TYPE)) {
				// For text favorites, the content is written into the notion TextView, taking the
				// place of any notion set above, and the line is forced visible.
				case Favorite.TYPE_TEXT: // 文字
					prepareTextView(holder.notion, content == null ? "" : content);
					holder.notionLine.setVisibility(View.VISIBLE);
					break;
				case Favorite.TYPE_PICTURE: // 图片
					// Content is a JSON object whose "url" entry is the single image. The image
					// view is made visible whenever the object parses, even if the url is empty.
					@SuppressWarnings("serial")
					final LinkedHashMap<String, Object> imageMap = gson.fromJson(content, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
					if (imageMap != null) {
						final String imageUrl = (String) imageMap.get("url");
						if (!TextUtils.isEmpty(imageUrl)) {
							Together.getInstance().displayImage(imageUrl, holder.line_favorite_image);
							holder.line_favorite_image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The pager gets a one-element list, so it opens on that
									// image.
									ArrayList<String> urls = new ArrayList<String>(1);
									urls.add(imageUrl);
									Intent intent = new Intent(FavoriteListActivity.this, ImagePagerActivity.class);
									intent.putExtra("imageUrls", urls);
									startActivity(intent);
								}
							});
						}
						holder.line_favorite_image.setVisibility(View.VISIBLE);
					}
					break;
				case Favorite.TYPE_PICTURES: // 图集
					// Content is a JSON array of image URLs. If parsing throws, the exception is
					// caught and printed, and the grid stays visible.
					if (!TextUtils.isEmpty(content)) {
						holder.line_favorite_pictures.setVisibility(View.VISIBLE);
						try {
							@SuppressWarnings("serial")
							final ArrayList<String> pa = gson.fromJson(content, new TypeToken<ArrayList<String>>() {}.getType());
							if (pa != null) {
								// A fresh adapter is built on each bind to wrap the parsed URL
								// list for the grid.
								BaseAdapter adapter = new BaseAdapter() {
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
										ImageView imageView;
										if (convertView == null) {
											convertView = inflater.inflate(R.layout.griditem_moment, parent, false);
											imageView = (ImageView) convertView.findViewById(R.id.moment_image);
											convertView.setTag(imageView);
										} else {
											imageView = (ImageView) convertView.getTag();
										}
										Together.getInstance().displayImage(pa.get(position), imageView);

										// 一定要重写生成布局的宽高属性
										AbsListView.LayoutParams param = new AbsListView.LayoutParams(pictureWidth, pictureWidth);
										// The cell's layout size is replaced with a pictureWidth
										// square, so the grid fits three per row whatever the item
										// layout specifies.
										convertView.setLayoutParams(param);

										return convertView;
									}
								};
								holder.line_favorite_pictures.setAdapter(adapter);
								holder.line_favorite_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										Intent intent = new Intent(FavoriteListActivity.this, ImagePagerActivity.class);
										// The pager gets the whole list, the tapped index and the
										// row's notion, so it can open on the tapped picture.
										intent.putExtra("imageUrls", pa);
										intent.putExtra("imageIndex", position);
										intent.putExtra("momentNotion", notion);
										startActivity(intent);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case Favorite.TYPE_LINK: // 链接
					// Content parses into a Link. The link is also stored as the view's tag, and
					// the click handler reads it back from there.
					final Link link = gson.fromJson(content, Link.class);
					if (link != null) {
						holder.linkTitle.setText(link.getTitle());
						String iconUrl = link.getIcon();
						if (!TextUtils.isEmpty(iconUrl)) {
							Together.getInstance().displayImage(iconUrl, holder.linkIcon);
						}
						holder.line_favorite_link.setTag(link);
						holder.line_favorite_link.setVisibility(View.VISIBLE);
						holder.line_favorite_link.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (currentViewMode == SELECT_FAVORITE) {
									Intent intent = new Intent();
									intent.putExtra(ARG_FAVORITE_ID, favoriteId);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									Link link = (Link) v.getTag();
									Intent intent = new Intent(FavoriteListActivity.this, JsBridgeActivity.class);
									intent.putExtra("url", link.getUrl());
									startActivity(intent);
								}
							}
						});
					}
					break;
				case Favorite.TYPE_LOCATION: // 地图（位置）
					@SuppressWarnings("serial")
					final LinkedHashMap<String, Object> locationMap = gson.fromJson(content, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
					if (locationMap != null) {
						final String imageUrl = (String) locationMap.get("imageUrl");
						holder.locationText.setText((String) locationMap.get("location"));
						if (!TextUtils.isEmpty(imageUrl)) {
							Together.getInstance().displayImage(imageUrl, holder.locationImage);
							holder.locationImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (currentViewMode == SELECT_FAVORITE) {
										Intent intent = new Intent();
										intent.putExtra(ARG_FAVORITE_ID, favoriteId);
										setResult(RESULT_OK, intent);
										finish();
									} else {
										Intent intent = new Intent(FavoriteListActivity.this, MapActivity.class);
										intent.putExtra("viewMode", 0);
										intent.putExtra("mapImage", imageUrl);
										intent.putExtra("latitude", (Double) locationMap.get("latitude"));
										intent.putExtra("longitude", (Double) locationMap.get("longitude"));
										intent.putExtra("location", (String) locationMap.get("location"));
										startActivity(intent);
									}
								}
							});
						} else {
							// a recycled row drops the picture and tap of the place it showed before
							holder.locationImage.setImageDrawable(null);
							holder.locationImage.setOnClickListener(null);
						}
						// The location section is shown whenever the map parses, with or without a
						// picture.
						holder.line_favorite_location.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}

				// Select mode hides the delete control so a tap can only pick a favorite.
				if (currentViewMode == SELECT_FAVORITE) {
					holder.delete.setVisibility(View.GONE);
				} else {
					holder.delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On confirm, deletion is passed to the favorite manager with this
							// row's favoriteId; the callback does nothing with the result.
							SimpleDialogFragment.createBuilder(FavoriteListActivity.this, getSupportFragmentManager(), new ISimpleDialogListener() {
								@Override
								public void onPositiveButtonClicked(int requestCode) {
									Together.getInstance().getFavoriteManager().deleteFavorite(favoriteId, new FavoriteManager.DeleteFavoriteCallback() {
										@Override
										public void onDeleteFavorite(boolean succeed) {
										}
									});
								}

								@Override
								public void onNegativeButtonClicked(int requestCode) {
								}
							}).setTitle("提示").setMessage("确定删除吗?").setPositiveButtonText("删除").setNegativeButtonText("取消").show();
						}
					});
				}
				return convertView;
			}

			// Holds the child views of one inflated row, kept as the row's tag.
			class ViewHolder {
				
				private View line_favorite;
				private NoScrollGridView line_favorite_pictures;
				private View line_favorite_link;
				private ImageView line_favorite_image;
				private View line_favorite_location;
				
				private ImageView avatar;
				private TextView nickname;
				private TextView created;
				private TextView delete;
				
				private View notionLine;
				private TextView notion;
				private ImageView linkIcon;
				private TextView linkTitle;
				private ImageView locationImage;
				private TextView locationText;
			}
		};

		mListView.setAdapter(adapter);
		// Pull-to-refresh and load-more are both off, so the list shows only what the loader
		// delivers.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		
		// This row-level handler applies only in select mode and returns the id at the tapped
		// position. Taps on the inner sections go to their own listeners.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursorList = (Cursor) mListView.getItemAtPosition(position);
				if (cursorList != null && currentViewMode == SELECT_FAVORITE) {
					Intent intent = new Intent();
					intent.putExtra(ARG_FAVORITE_ID, cursorList.getInt(INDEX_ID));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		// Loader id 0 is created by onCreateLoader with no arguments.
		getSupportLoaderManager().initLoader(0, null, this);
		
		// Asks for the 15 latest favorites with no callback. The list itself only ever reads what
		// the content provider returns through the loader.
		Together.getInstance().getFavoriteManager().fetchLatestFavorites(15, null);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// For example, with a 1080 px screen at density 3: Dp2Px(110) is 330 and Dp2Px(5) is 15,
		// so (1080 - 330 - 30) / 3 gives 240 px per picture.
		screenWidth = display.getWidth();
		// 一行有三张图
		pictureWidth = (screenWidth - Dp2Px(this, 110) - (Dp2Px(this, 5) * 2)) / 3;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorts by created, newest first, across the whole table with no selection.
		// setUpdateThrottle limits reloads to at most one every 2 seconds.
		CursorLoader cl = new CursorLoader(this, FavoriteContentProvider.CONTENT_URI, PROJECTION,
				null, null, "created COLLATE LOCALIZED DESC");
		cl.setUpdateThrottle(2 * 1000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns the cursors it delivers and
		// closes them itself.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list no longer
		// reads from it.
		adapter.swapCursor(null);
	}
	
	/**
	 * Sets the text and copies it into a builder. If the TextView's text is Spannable, the method
	 * clears every span and puts back only http or https URLSpans, as ClickableSpans over the same
	 * ranges taken from the original text. Emoji handling then runs on the builder, the result
	 * replaces the text, and compound drawables are removed.
	 */
	private void prepareTextView(TextView contentText, String content) {
		contentText.setText(content);
		CharSequence text = contentText.getText();
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		if (text instanceof Spannable) {
			Spannable sp = (Spannable) text;
			URLSpan[] spans = style.getSpans(0, text.length(), URLSpan.class);
			style.clearSpans();
			for (final URLSpan span : spans) {
				String url = span.getURL();
				if (URLUtil.isNetworkUrl(url)) {
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
						}
					};
					style.setSpan(clickableSpan, sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
		EmojiUtil.getInstance(this).dealExpression(style);
		contentText.setText(style);
		contentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	/**
	 * Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
	 * pixel; for example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	public static int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

}
