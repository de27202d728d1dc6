/*
 * Runs a search for public accounts (Subscribe entries) from a search field in the action bar and
 * shows the results in a list that pages in more rows when pulled up. Three paths start a request:
 * onCreate searches the text passed in the intent, submitting a query clears the list and asks for
 * page 1, and load-more asks for page searchPageNo with the field's current text. Every reply goes
 * to MyFetchSubscribesCallBack. It uses isLoadMore to choose between replacing the list and
 * appending to it, and it advances searchPageNo only after a successful reply.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.EntityManager;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SearchSubscribeActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener {

	public static final String ARG_SEARCH_CONTENT = "searchContent";

	private SearchView searchView;

	private EditText mSearchEdit;

	private XListView mListView;

	private ArrayAdapter<Subscribe> mAdapter;

	private SubscribeManager subscribeManager;

	private MyFetchSubscribesCallBack mCallBack;

	/**
	 * Holds the next page to request. It is only used by load-more, because first-page searches
	 * pass 1 directly, so after the first successful reply it holds 2.
	 */
	private int searchPageNo = 1; // 分页查找的页码

	/**
	 * The callback may replace this list with a new one, so the adapter overrides getCount and
	 * getView to read this field rather than the list it was built with.
	 */
	public List<Subscribe> mChatroomResultList = new ArrayList<Subscribe>();

	/**
	 * Set just before each request so the callback knows whether the reply is a first page, which
	 * replaces the list, or a further page, which is appended.
	 */
	private boolean isLoadMore = false;

	/**
	 * Created once and shown before first-page searches; every reply dismisses it, whether or not
	 * the request succeeded.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_subscriber);
		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarLayout = inflater.inflate(
				R.layout.action_bar_custom_layout, null);
		progressDialog = CommonTools.createLoadingDialog(this, "请稍候...", false);
		actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		searchView = (SearchView) actionBarLayout
				.findViewById(R.id.search_view);
		// Assumes current activity is the searchable activity
		// 设置提示默认文字
		searchView.setQueryHint("公众号");
		// Iconified by default, then set not iconified, so the search field opens expanded as soon
		// as the screen appears.
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(this
				.getComponentName()));

		// The inner text field is fetched so its colours can be set and so that load-more can read
		// the query from it.
		mSearchEdit = (EditText) searchView.findViewById(R.id.search_src_text);
		mSearchEdit.setHintTextColor(Color.LTGRAY);
		mSearchEdit.setTextColor(Color.WHITE);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		subscribeManager = new SubscribeManager(this);
		mCallBack = new MyFetchSubscribesCallBack();
		initView();
		String content = getIntent().getStringExtra(ARG_SEARCH_CONTENT);
		// the field holds the query that load-more repeats
		mSearchEdit.setText(content);
		// The first reply must replace the list, so the flag is cleared before the request is
		// sent.
		isLoadMore = false;
		progressDialog.show();
		subscribeManager.searchSubscribes(1, content, mCallBack);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
		menu.findItem(R.id.action_search_hide).setVisible(false);
		// Hides every inflated item, which includes the one hidden just above, so the action bar
		// shows only the custom search view.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false keeps the SearchView's default handling, so nothing is searched while
		// the user types.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query only shows a toast and sends no request.
		if (TextUtils.isEmpty(query)) {
			display("请输入搜索内容");
		} else {
			// The old rows are cleared and the list redrawn at once, so stale results do not show
			// while the new search runs.
			mChatroomResultList.clear();
			mAdapter.notifyDataSetChanged();
			isLoadMore = false;
			// a new search starts again from the first page
			searchPageNo = 1;
			progressDialog.show();
			subscribeManager.searchSubscribes(1, query, mCallBack);
		}
		// Returning false also lets the SearchView run its default submit action.
		return false;
	}

	protected void initView() {
		mListView = (XListView) findViewById(R.id.chatroom_list);
		mListView.setDivider(null);
		mListView.setEmptyView(findViewById(R.id.listview_empty));
		final LayoutInflater inflater = LayoutInflater.from(this);
		mAdapter = new ArrayAdapter<Subscribe>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				mChatroomResultList) {
			class ViewHolder {
				ImageView mAvatar;
				TextView mNickName;
			}

			// Counts the current field rather than the list the adapter was given, so the count
			// stays right after the callback swaps in a new list.
			@Override
			public int getCount() {
				return mChatroomResultList.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.listitem_chatroom_group, null);
					holder = new ViewHolder();
					holder.mAvatar = (ImageView) convertView
							.findViewById(R.id.chatroom_avatar);
					holder.mNickName = (TextView) convertView
							.findViewById(R.id.chatroom_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Subscribe subscribe = mChatroomResultList.get(position);
				String picurl = subscribe.getAvatar();
				// Rows without an avatar URL get a bundled drawable in place of a network image.
				if (!TextUtils.isEmpty(picurl)) {
					Together.getInstance().displayAvatar(picurl, holder.mAvatar);
				} else {
					Together.getInstance().displayImageInLocal(
							"drawable://2130837638",
							holder.mAvatar);
				}
				holder.mNickName.setText(subscribe.getNickname());

				return convertView;
			}
		};
		mListView.setAdapter(mAdapter);

		// Only pull-up load-more is enabled; pull-to-refresh is off, which is why onRefresh is
		// empty.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Reads the field live, so text typed but not submitted becomes the query for the
				// next page.
				String strContent = mSearchEdit.getText().toString().trim();
				isLoadMore = true;
				subscribeManager.searchSubscribes(searchPageNo, strContent,
						mCallBack);
			}

		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One is subtracted from the clicked position before indexing, so row positions
				// are taken to start one past list index 0.
				Subscribe subscribe = mChatroomResultList.get(position - 1);
				if (subscribe != null) {
					Intent intent = new Intent(SearchSubscribeActivity.this,
							SubscribeSettingActivity.class);
					intent.putExtra("subscribe", subscribe);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Receives every search reply and keeps the list, the page number and the loading widgets in
	 * step.
	 */
	class MyFetchSubscribesCallBack extends SubscribeManager.FetchSubscribesCallBack {
		@Override
		public void onFetchSubscribes(EntityManager.Result<Subscribe> result) {
			// A failed search leaves the list and the page as they were.
			if (result.getMainCode() == HttpURLConnection.HTTP_OK) {
				// Example: after page 1 returns ten rows, searchPageNo is 2; a load-more that
				// returns ten more appends them for twenty rows and moves the page to 3.
				if (isLoadMore) {
					mChatroomResultList.addAll(result.getRows());
				} else {
					mChatroomResultList = result.getRows();
				}
				searchPageNo++;
			}
			// These run for failed replies too, so the footer and the dialog never stay in their
			// loading state.
			mAdapter.notifyDataSetChanged();
			mListView.stopLoadMore();
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hiding the keyboard is delayed 50 ms and posted to the field, so it runs after the
		// resumed window has been laid out.
		mSearchEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.hideSoftInput(SearchSubscribeActivity.this);
			}
		}, 50);
	}

	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The keyboard is hidden before going back, so it does not stay open over the previous
		// screen.
		case android.R.id.home:
			Utils.hideSoftInput(this);
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
