/*
 * Shows a searchable list of chatrooms fetched by an EntitiesLoader, with one list shared by the
 * loader, the adapter and the search handlers. Startup builds the views, starts an unfiltered
 * load, then applies any search intent. Later searches arrive through onNewIntent, closing the
 * search view resets the filter, and load-more requests the next chunk with the same arguments.
 * Every load result runs one callback that toasts on empty pages, updates the load-more footer,
 * drops the chatroom with id 1 and refreshes the adapter.
 */
package com.norbevan.together.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.welranex.together.EntitiesLoader;
import com.welranex.together.EntityManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.utils.CharacterParser;
import com.norbevan.together.R;
import com.norbevan.together.ui.waterfall.PLA_AdapterView;
import com.norbevan.together.ui.waterfall.XListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SubscriberListActivity extends ActionBarActivity {

	private ArrayAdapter<Chatroom> mAdapter;
	final CharacterParser mCharacterParser = CharacterParser.getInstance();
	public List<Chatroom> mSubscriberResultList = new ArrayList<Chatroom>();

	private XListView mListView;
	private String searchContent;
	private EntitiesLoader<Chatroom> loader;
	private EntitiesLoader.EntitiesLoadCallBack<Chatroom> loaderCallBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscriber);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("公众号");

		// initView must run before initLoader because the load callback touches mListView and
		// mAdapter, and initLoader must run before doSearchQuery, which uses loader.
		initView();
		initLoader();
		doSearchQuery(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doSearchQuery(intent);
	}

	private void doSearchQuery(Intent intent) {
		if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
			try {
				// The query is percent-encoded as UTF-8 before being sent. A missing query makes
				// URLEncoder.encode throw, so the method returns with the old list and filter
				// untouched.
				this.searchContent = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Clearing first lets the callback see an empty list, so an empty first page counts as
			// nothing found rather than no more.
			mSubscriberResultList.clear();
			updateLoader();
		}
	}

	private void removeZXTX() {
		Chatroom removeOne = null;
		if (mSubscriberResultList != null) {
			// Only the first chatroom with id 1 is taken, and null entries are skipped.
			for (Chatroom cr : mSubscriberResultList) {
				if (cr != null && cr.get_id() == 1) {
					removeOne = cr;
					break;
				}
			}
		}
		// With no match removeOne is null, and remove(null) drops the first null element if there
		// is one; otherwise the list is unchanged.
		mSubscriberResultList.remove(removeOne);
	}

	private void initLoader() {
		loaderCallBack = new EntitiesLoader.EntitiesLoadCallBack<Chatroom>() {
			@Override
			public void onEntitiesLoad(final EntityManager.Result<Chatroom> result, boolean success) {
				if (result != null) {
					ArrayList<Chatroom> chatrooms = result.getRows();
					if (chatrooms != null) {
						// With an empty list and an empty page, the first toast says nothing
						// matched. With a non-empty list and an empty page, the second says paging
						// has ended. A non-empty page shows no toast.
						if (mSubscriberResultList.size() == 0 && chatrooms.size() == 0) {
							SubscriberListActivity.this.display("搜索结果为空");
						}
						if (mSubscriberResultList.size() != 0 && chatrooms.size() == 0) {
							SubscriberListActivity.this.display("找不到更多的公众号");
						}
					}

					mListView.stopLoadMore();
					// Load-more stays enabled only while the loader reports further data.
					mListView.setPullLoadEnable(!loader.isNoHistoryData());
					removeZXTX();
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		// The loader is handed the activity's own list together with a Gson TypeToken type for
		// ArrayList<Chatroom>.
		loader = new EntitiesLoader<Chatroom>("https://api.example/chatrooms", new TypeToken<ArrayList<Chatroom>>() {
		}.getType(), this.mSubscriberResultList);
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("type", "3");
		args.put("range", "all");
		loader.setArguments(args);
		loader.loadEntities(loaderCallBack);
	}

	private void updateLoader() {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("type", "3");
		args.put("range", "all");
		// When searchContent is empty, as after the search view closes, no name argument is sent
		// and the list is unfiltered.
		if (!TextUtils.isEmpty(searchContent)) {
			args.put("name", searchContent);
		}
		loader.setArguments(args);
		// New searches, the reset and load-more all use this method, so paging keeps the current
		// name filter.
		loader.loadEntities(loaderCallBack);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search_hide);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (null != searchView) {
			searchView.setIconifiedByDefault(true);
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					// Clears the list and the filter, then reloads unfiltered. Returning false
					// keeps SearchView's default close handling.
					SubscriberListActivity.this.mSubscriberResultList.clear();
					SubscriberListActivity.this.searchContent = "";
					SubscriberListActivity.this.updateLoader();
					return false;
				}
			});
			// Set the searchable configuration
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			ComponentName cn = new ComponentName(this, SubscriberListActivity.class);
			SearchableInfo info = searchManager.getSearchableInfo(cn);
			// getSearchableInfo returns null when the activity has no searchable configuration,
			// and the view is then left without one.
			if (null != info) {
				searchView.setSearchableInfo(info);
			}
		}
		return true;
	}

	/**
	 * @Title: initView
	 * @Description: init UI function
	 */
	protected void initView() {
		mListView = (XListView) findViewById(R.id.subscriber_list);
		mListView.setEmptyView(findViewById(R.id.listview_empty));
		final LayoutInflater inflater = LayoutInflater.from(this);
		// ArrayAdapter keeps a reference to mSubscriberResultList, so edits to that list show up
		// after notifyDataSetChanged.
		this.mAdapter = new ArrayAdapter<Chatroom>(this, android.R.layout.simple_list_item_1, android.R.id.text1,
				mSubscriberResultList) {
			class ViewHolder {
				ImageView mChatroomAvatar;
				TextView mChatroomName;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A row is inflated, and its child views cached in a ViewHolder tag, only when
				// there is no recycled view to reuse.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_subscriber, null);
					holder = new ViewHolder();
					holder.mChatroomAvatar = (ImageView) convertView.findViewById(R.id.chatroom_avatar);
					holder.mChatroomName = (TextView) convertView.findViewById(R.id.chatroom_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final Chatroom chatroom = getItem(position);
				String picurl = chatroom.getLogo();
				// An empty or missing logo falls back to a bundled local drawable.
				if (!TextUtils.isEmpty(picurl)) {
					Together.getInstance().displayImage(picurl, holder.mChatroomAvatar);
				} else {
					Together.getInstance().displayImageInLocal("drawable://2130837638", holder.mChatroomAvatar);
				}
				holder.mChatroomName.setText(chatroom.getName());
				return convertView;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off, so only load-more triggers further requests.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Appends the next chunk without clearing the list.
				SubscriberListActivity.this.updateLoader();
			}
		});
		mListView.setOnItemClickListener(new com.norbevan.together.ui.waterfall.PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	/**
	 * 按拼音排序并刷新ListView
	 */
	public void notifyDataSetChanged() {
		// Sorting before notifying keeps the display in step with the reordered list. The load
		// callback refreshes without this sort.
		sortByPinyin();
		mAdapter.notifyDataSetChanged();

	}

	public void display(String content) {
		Toast toast;
		toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow acts like the back button.
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * @Title: sortByPinyin
	 * @Description: 将数据按拼音排序
	 */
	private void sortByPinyin() {
		// Empty letters sort first, "#" sorts before others and "@" after. For
		// example, B, @, #, A becomes #, A, B, @.
		Collections.sort(this.mSubscriberResultList, new Comparator<Chatroom>() {
			@Override
			public int compare(Chatroom lhs, Chatroom rhs) {
				int result = 1;
				String sortString1 = lhs.getSortLetter();
				if (TextUtils.isEmpty(sortString1)) {
					// Two empty letters compare equal, which keeps the comparator consistent for
					// the sort.
					result = TextUtils.isEmpty(rhs.getSortLetter()) ? 0 : -1;
				} else {
					String sortString2 = rhs.getSortLetter();
					if (TextUtils.isEmpty(sortString2)) {
						result = 1;
					} else {
						// "#" comes before the letters and "@" after them, on either side
						result = sortString1.replace("@", "{").compareTo(sortString2.replace("@", "{"));
					}
				}
				return result;
			}
		});
	}
}
