/*
 * Searches users by account or nickname from an action bar search field and lists the results, 20
 * at a time, with pull-up loading of further pages. Every request goes through searchUsers. That
 * method URL-encodes the text, records it as searchedText, and asks the user manager for rows
 * starting at the current list size, so each reply is appended. A submitted query first clears the
 * list, so its request starts at offset 0. Load-more repeats searchedText, so it continues the
 * last search that was sent.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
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
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.User;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchUsersActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener {

	public static final String ARG_SEARCH_CONTENT = "searchContent";

	private SearchView searchView;

	private EditText mSearchEdit;

	/**
	 * The URL-encoded form of the query, sent as the content parameter.
	 */
	private String searchContent;
	// the text of the last search, which load-more repeats
	private String searchedText;

	private XListView searchResultView;

	/**
	 * Backs the adapter, and its size is the start offset of the next request.
	 */
	private ArrayList<User> searchUserList = new ArrayList<User>();

	private ArrayAdapter<User> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_users);
		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarLayout = inflater.inflate(
				R.layout.action_bar_custom_layout, null);

		actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		searchView = (SearchView) actionBarLayout
				.findViewById(R.id.search_view);
		// Assumes current activity is the searchable activity
		// 设置提示默认文字
		searchView.setQueryHint("帐号/昵称");
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(this
				.getComponentName()));
		mSearchEdit = (EditText) searchView.findViewById(R.id.search_src_text);
		mSearchEdit.setHintTextColor(Color.LTGRAY);
		mSearchEdit.setTextColor(Color.WHITE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		initView();
		String content = getIntent().getStringExtra(ARG_SEARCH_CONTENT);
		// The screen sends a first search only when the intent carries non-empty text.
		if (!TextUtils.isEmpty(content)) {
			// The field shows the query that a later load-more repeats.
			mSearchEdit.setText(content);
			searchUsers(content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
		menu.findItem(R.id.action_search_hide).setVisible(false);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Utils.hideSoftInput(this);
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (TextUtils.isEmpty(query)) {
			display("请输入搜索内容");
		} else {
			// Clearing the list resets the offset that searchUsers sends to 0, so the new query
			// starts from its first row.
			searchUserList.clear();
			adapter.notifyDataSetChanged();
			searchUsers(query);
		}
		return false;
	}

	private void initView() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		searchResultView = (XListView) findViewById(R.id.users_list);
		searchResultView.setEmptyView(findViewById(R.id.listview_empty));
		adapter = new ArrayAdapter<User>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				searchUserList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater
							.inflate(R.layout.listitem_user, null);
					holder = new ViewHolder();
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.user_avatar);
					holder.name = (TextView) convertView
							.findViewById(R.id.user_name);
					holder.signature = (TextView) convertView
							.findViewById(R.id.user_signature);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// getItem reads from searchUserList, the list given to the adapter's constructor,
				// which searchUsers only ever appends to.
				User user = getItem(position);
				String picurl = user.getAvatar();

				Together.getInstance().displayAvatar(picurl, holder.avatar);
				holder.name.setText(user.getNickname());
				holder.signature.setText(user.getSignature());
				return convertView;
			}

			class ViewHolder {
				ImageView avatar;
				TextView name;
				TextView signature;
			}
		};
		searchResultView.setAdapter(adapter);

		searchResultView.setPullLoadEnable(true);
		searchResultView.setPullRefreshEnable(false);
		searchResultView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Uses the last text sent, not the field, so edits made without submitting do not
				// change which query is paged.
				String strContent = searchedText;
				// No search yet stops the footer's loading state without sending a request.
				if (TextUtils.isEmpty(strContent)) {
					display("请输入搜索内容");
					searchResultView.stopLoadMore();
				} else {
					searchUsers(strContent);
				}
			}

		});

		searchResultView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// ArrayAdapter's item id equals its own position, so the id indexes the
						// adapter directly.
						User user = adapter.getItem((int) id);
						Utils.showUserProfile(SearchUsersActivity.this,
								user.get_id());
					}

				});
	}

	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 搜索用户
	 */
	private void searchUsers(String content) {
		try {
			// If encoding fails, the error is logged and the method returns before recording the
			// text or sending a request.
			searchContent = URLEncoder.encode(content, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		searchedText = content;
		NameValues nvs = new NameValues();
		// Example: after two full replies the list holds 40 users, so the next request asks for up
		// to 20 users starting at 40.
		nvs.put("start", searchUserList.size());
		nvs.put("limit", 20);
		nvs.put("content", searchContent);
		// Each request creates its own dialog, and that request's callback dismisses it.
		final Dialog progressDialog = CommonTools.createLoadingDialog(this,
				"加载中...", false);
		progressDialog.show();
		getUserManager().fetchUsers(nvs, new UserManager.FetchUsersCallBack() {
			@Override
			public void onFetchUsers(EntityManager.Result<User> result) {
				// Only a main code of 200 adds rows; other replies leave the list as it was.
				if (result.getMainCode() == 200) {
					for (User user : result.getRows()) {

						searchUserList.add(user);
					}
					// The list is redrawn only when it holds rows. A submit has already redrawn
					// the emptied list before the request was sent.
					if (searchUserList.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				// Runs for every reply, so the footer leaves its loading state even after a
				// failure.
				searchResultView.stopLoadMore();
				result.getRows();
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Gets the user manager from the Together singleton on every call instead of keeping it in a
	 * field.
	 */
	private UserManager getUserManager() {
		return Together.getInstance().getUserManager();
	}
}
