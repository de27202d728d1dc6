/*
 * Runs one query against users and subscribes and shows a short list for each. On submit,
 * searchUsers URL-encodes the query, clears the user list and fetches up to five users. Only a 200
 * user result goes on to searchSubscribers with the encoded text, and only a 200 subscribe result
 * calls updateMainView, which decides whether the user area, the subscribe area or the empty view
 * is shown. The "more" buttons open SearchUsersActivity or SearchSubscribeActivity with the raw
 * query. Tapping a user opens their profile, and tapping a subscribe opens its settings.
 */
package com.norbevan.together.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.EntityManager.Result;
import com.welranex.together.SubscribeManager.FetchSubscribesCallBack;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.User;
import com.welranex.together.ui.view.MyListView;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import org.apache.http.HttpStatus;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchResultActivity extends ActionBarActivity implements
		OnQueryTextListener{
	private SearchView searchView;
	private ArrayList<User> searchUserList = new ArrayList<User>();
	private ArrayList<Subscribe> searchSubscriberList = new ArrayList<Subscribe>();
	private ArrayAdapter<User> adapterUser;
	private ArrayAdapter<Subscribe> adapterSubscriber;
	private MyListView searchUserResult;
	private MyListView searchSubscriberResult;
	private View usersView;
	private View subscribersView;
	private View emptyView;
	/**
	 * Encoded query, sent to both the user and the subscribe searches.
	 */
	private String searchContent;
	/**
	 * Raw query as typed, passed to the "more" screens; it is null until the first non-empty
	 * submit.
	 */
	private String originalContent;
	private EditText mSearchEdit ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflator.inflate(R.layout.action_bar_custom_layout,
				null);
		actionBar.setCustomView(customNav,
				new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		searchView = (SearchView) customNav.findViewById(R.id.search_view);
		searchView.setQueryHint(getResources().getString(R.string.title_discovery_tribe));
		// Iconified by default, but expanded at once when the screen opens.
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
		SearchManager searchManager = (SearchManager) this
				.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(this.getComponentName()));
		mSearchEdit = (EditText) searchView
				.findViewById(R.id.search_src_text);
		mSearchEdit.setHintTextColor(Color.LTGRAY);
		mSearchEdit.setTextColor(Color.WHITE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_result, menu);
		menu.findItem(R.id.action_search_hide).setVisible(false);
		for(int i = 0; i < menu.size(); i ++) {
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		case android.R.id.home:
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
		if (TextUtils.isEmpty(query))
			display("请输入搜索内容");
		else {
			// The raw text is kept before encoding, for the "more" buttons.
			originalContent = query;
			searchUsers(query);
		}
		return false;
	}

	private void initView() {
		usersView = findViewById(R.id.users_list_area);
		subscribersView = findViewById(R.id.subscribers_list_area);
		emptyView = findViewById(R.id.listview_empty);
		final LayoutInflater inflater = LayoutInflater.from(this);
		searchUserResult = (MyListView) findViewById(R.id.users_list);
		adapterUser = new ArrayAdapter<User>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				searchUserList) {

			class ViewHolder {
				ImageView avatar;
				TextView name;
				TextView signature;
			}

			// Rows are recycled through a ViewHolder stored on the tag; the avatar URL is passed
			// to displayAvatar without an empty check.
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
				User user = getItem(position);
				String picurl = user.getAvatar();
				Together.getInstance().displayAvatar(picurl, holder.avatar);
				holder.name.setText(user.getNickname());
				holder.signature.setText(user.getSignature());
				return convertView;
			}
		};
		searchUserResult.setAdapter(adapterUser);
		searchUserResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row id is used as the index; ArrayAdapter reports each row's id as its
				// position in the adapter.
				User user = adapterUser.getItem((int) id);
				Utils.showUserProfile(SearchResultActivity.this, user.get_id());
			}

		});

		searchSubscriberResult = (MyListView) findViewById(R.id.subscribers_list);
		adapterSubscriber = new ArrayAdapter<Subscribe>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				searchSubscriberList) {

			class ViewHolder {
				ImageView mChatroomAvatar;
				TextView mChatroomName;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.listitem_chatroom_group, null);
					holder = new ViewHolder();
					holder.mChatroomAvatar = (ImageView) convertView
							.findViewById(R.id.chatroom_avatar);
					holder.mChatroomName = (TextView) convertView
							.findViewById(R.id.chatroom_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Subscribe subscribe = getItem(position);
				String picurl = subscribe.getAvatar();
				if (!TextUtils.isEmpty(picurl)) {
					Together.getInstance().displayImage(picurl,
							holder.mChatroomAvatar);
				} else {
					Together.getInstance().displayImageInLocal(
							"drawable://2130837638",
							holder.mChatroomAvatar);
				}
				holder.mChatroomName.setText(subscribe.getNickname());
				return convertView;
			}

		};
		searchSubscriberResult.setAdapter(adapterSubscriber);
		searchSubscriberResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Subscribe subscribe = adapterSubscriber.getItem((int) id);
				// A null item is ignored rather than opening the settings screen.
				if (subscribe != null) {
					Utils.showSubscribeSetting(SearchResultActivity.this,subscribe);
				}
			}
		});

		findViewById(R.id.more_user).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchResultActivity.this,
						SearchUsersActivity.class);
				// If no query has been submitted yet, the extra is null.
				intent.putExtra("searchContent", originalContent);
				startActivity(intent);

			}
		});

		findViewById(R.id.more_subscriber).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SearchResultActivity.this,
								SearchSubscribeActivity.class);
						intent.putExtra("searchContent", originalContent);
						startActivity(intent);
					}
				});
	}

	public void display(String s) {

		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	private void searchUsers(String content) {
		try {
			// If encoding fails, the method returns before any list is touched.
			searchContent = URLEncoder.encode(content, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		NameValues nvs = new NameValues();
		// Only five users are asked for, as a preview; the full list is on the "more" screen.
		nvs.put("limit", 5);
		nvs.put("content", searchContent);
		// Results from an earlier query are dropped, and the list redrawn, before the new fetch.
		searchUserList.clear();
		adapterUser.notifyDataSetChanged();
		Together.getInstance().getUserManager()
				.fetchUsers(nvs, new UserManager.FetchUsersCallBack() {

					@Override
					public void onFetchUsers(Result<User> result) {
						// On a non-200 result, subscribes are not searched and updateMainView is
						// not called, so the previous layout stays as it was.
						if (result.getMainCode() == HttpStatus.SC_OK) {
							searchUserList.addAll(result.getRows());
							if (searchUserList.size() > 0)
								adapterUser.notifyDataSetChanged();
							// searchContent is already encoded, and searchSubscribers passes it on
							// without encoding it again.
							searchSubscribers(searchContent);
						}
					}
				});

	}

	private void searchSubscribers(String content) {
		// The list is cleared here, but it is redrawn only once the new rows are added and the
		// list is non-empty.
		searchSubscriberList.clear();
		Together.getInstance().getSubscribeManager()
				.searchSubscribes(1, content, new FetchSubscribesCallBack() {

					@Override
					public void onFetchSubscribes(Result<Subscribe> result) {
						if (HttpStatus.SC_OK == result.getMainCode()) {
							searchSubscriberList.addAll(result.getRows());
							if (searchSubscriberList.size() > 0)
								adapterSubscriber.notifyDataSetChanged();
							// Runs only after both searches have finished, so the areas are chosen
							// from both counts.
							updateMainView();
						}
					}
				});
	}

	private void updateMainView() {
		// For example, 3 users and 0 subscribes show the user area and hide both the subscribe
		// area and the empty view; 0 of each shows only the empty view plus a toast.
		if (searchUserList.size() == 0 && searchSubscriberList.size() == 0) {
			usersView.setVisibility(View.GONE);
			subscribersView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			display("搜索结果为空");
		} else {
			emptyView.setVisibility(View.GONE);
			usersView
					.setVisibility(searchUserList.size() > 0 ? View.VISIBLE
							: View.GONE);
			subscribersView
					.setVisibility(searchSubscriberList.size() > 0 ? View.VISIBLE
							: View.GONE);
		}
	}

}
