/*
 * Shows movements that match a title query, fetched page by page from an HTTP endpoint. A query
 * submitted in the action bar SearchView clears the list and calls searchMovements, which runs
 * findMovements on a background AsyncTask and appends the returned rows on the UI thread. Pulling
 * up to load more repeats the request with the field's current text, using the list size as the
 * offset. The adapter, searchMovementList and searchContent are shared by these paths, so a page
 * is applied only if its offset and query still match when it arrives. Tapping a row opens
 * BrowserActivity with the movement's url, title and description.
 */
package com.norbevan.together.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.EntityManager.Result;
import com.welranex.together.Together;
import com.welranex.together.entities.Leader;
import com.welranex.together.entities.NameValues;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;
import com.norbevan.together.entity.Movement;
import com.norbevan.together.ui.waterfall.PLA_AdapterView;
import com.norbevan.together.ui.waterfall.XListView;
import com.norbevan.together.ui.waterfall.XListView.IXListViewListener;

import org.apache.http.HttpStatus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 活动搜索
 */
public class SearchMovementActivity extends ActionBarActivity {
	/**
	 * Backed by searchMovementList and created in initView, which runs at the end of onCreate,
	 * before any query can be submitted.
	 */
	private ArrayAdapter<Movement> adapter;
	/**
	 * Rows currently shown; its size is the start offset sent with the next page request.
	 */
	private ArrayList<Movement> searchMovementList = new ArrayList<Movement>();
	private EditText mSearchEdit;
	/**
	 * URL-encoded form of the latest query, compared in onPostExecute to recognise pages from an
	 * older search.
	 */
	private String searchContent;
	private XListView searchResultView;
	private SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_movements);
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflator.inflate(R.layout.action_bar_custom_layout,
				null);
		actionBar.setCustomView(customNav,
				new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
		searchView = (SearchView) customNav.findViewById(R.id.search_view);
		searchView.setQueryHint("活动名称");
		searchView.setIconifiedByDefault(false);
		// Expanded straight away, then clearFocus removes input focus so the field opens shown but
		// not focused.
		searchView.setIconified(false);
		searchView.clearFocus();
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (TextUtils.isEmpty(query))
					display("请输入搜索内容");
				else {
					// Clearing first makes searchMovements read a size of 0, so a new query always
					// starts at offset 0.
					searchMovementList.clear();
					adapter.notifyDataSetChanged();
					searchMovements(query);
				}
				// Returning false leaves the SearchView free to perform its default submit action
				// as well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		SearchManager searchManager = (SearchManager) this
				.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(this.getComponentName()));
		// The inner text field of the SearchView; onLoadMore reads the query from it.
		mSearchEdit = (EditText) searchView
				.findViewById(R.id.search_src_text);
		mSearchEdit.setHint("活动名称");
		mSearchEdit.setHintTextColor(Color.LTGRAY);
		mSearchEdit.setTextColor(Color.WHITE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_result, menu);
		menu.findItem(R.id.action_search_hide).setVisible(false);
		// Every inflated item, including action_search_hide, ends up hidden, while returning true
		// still lets the menu be created.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The up arrow in the action bar behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		searchResultView = (XListView) findViewById(R.id.movements_list);

		// 活动搜索结果
		adapter = new ArrayAdapter<Movement>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				searchMovementList) {

			// Child views are cached on the row's tag, so recycled rows skip the findViewById
			// lookups.
			class ViewHolder {
				TextView title;
				ImageView topicMap;
				TextView duration;
				TextView applicants;
				ImageView leaderAvatar;
				TextView leaderNickname;
				TextView leaderClub;
				View leaderLine;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_movement,
							null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.movement_notion);
					holder.topicMap = (ImageView) convertView
							.findViewById(R.id.movement_background_image);
					holder.duration = (TextView) convertView
							.findViewById(R.id.movement_duration);
					holder.applicants = (TextView) convertView
							.findViewById(R.id.movement_enroll);
					holder.leaderAvatar = (ImageView) convertView
							.findViewById(R.id.leader_avatar);
					holder.leaderNickname = (TextView) convertView
							.findViewById(R.id.leader_nickname);
					holder.leaderClub = (TextView) convertView
							.findViewById(R.id.leader_club);
					holder.leaderLine = convertView
							.findViewById(R.id.leader_line);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final Movement p = getItem(position);
				String picUrl = p.getTopicMap();
				// Only a non-empty topic map URL is loaded.
				if (!TextUtils.isEmpty(picUrl)) {
					Together.getInstance().displayImage(picUrl,
							holder.topicMap);
				}
				final ArrayList<Leader> leaders = p.getLeaders();
				// Only the first leader is shown. Without leaders, the avatar, nickname and click
				// listener are reset, so a recycled row keeps none of an earlier row's leader.
				if (leaders != null && leaders.size() > 0) {
					final Leader firstLeader = leaders.get(0);
					String avatarUrl = firstLeader.getAvatar();
					if (!TextUtils.isEmpty(avatarUrl)) {
						Together.getInstance().displayAvatar(avatarUrl,
								holder.leaderAvatar);
					} else {
						Together.getInstance()
								.displayImageInLocal(
										"drawable://2130837766",
										holder.leaderAvatar);
					}
					holder.leaderNickname.setText(firstLeader.getNickname());

					// bind click listener to user profile
					holder.leaderLine.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Utils.showUserProfile(SearchMovementActivity.this,
									firstLeader.get_id());

						}
					});
				} else {
					Together.getInstance().displayImageInLocal(
							"drawable://2130837766",
							holder.leaderAvatar);
					holder.leaderNickname.setText("");
					holder.leaderLine.setOnClickListener(null);
				}
				holder.title.setText(p.getTitle());
				// The duration text may hold HTML markup, which fromHtml turns into styled text.
				holder.duration.setText(Html.fromHtml(p.getDuring()));
				// An empty enroll count shows as 0; for example, "12" is shown as "12人报名".
				holder.applicants.setText(TextUtils.isEmpty(p.getTotalEnroll()) ? "0人报名"
						: p.getTotalEnroll() + "人报名");
				holder.leaderClub.setText(p.getAgentName());
				return convertView;
			}
		};
		searchResultView.setAdapter(adapter);

		// Only load-more is enabled; onRefresh below does nothing.
		searchResultView.setPullLoadEnable(true);
		searchResultView.setPullRefreshEnable(false);

		searchResultView
				.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(PLA_AdapterView<?> parent,
							View view, int position, long id) {
						// The row id rather than the position is used as the index; ArrayAdapter
						// reports each row's id as its index in the adapter.
						Movement movement = adapter.getItem((int) id);
						Intent intent = new Intent(SearchMovementActivity.this,
								BrowserActivity.class);
						intent.putExtra("url", movement.getUrl());
						intent.putExtra("title", movement.getTitle());
						intent.putExtra("description",
								movement.getDescription());
						startActivity(intent);
					}
				});

		searchResultView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Load-more reads the trimmed text in the field, not the last submitted query.
				// Blank text stops the footer's loading state without sending a request.
				String strContent = mSearchEdit.getText().toString().trim();
				if (TextUtils.isEmpty(strContent)) {
					display("请输入搜索内容");
					searchResultView.stopLoadMore();
				} else
					searchMovements(strContent);
			}
		});
	}

	/**
	 * Shows a short toast centred on the screen.
	 */
	public void display(String s) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	/**
	 * 获取活动
	 */
	private void searchMovements(String content) {
		try {
			// The encoded query is kept in a field; the request takes it and the offset as they are
			// now, and its rows are dropped if another search has changed them meanwhile. If
			// encoding fails, no request is made.
			searchContent = URLEncoder.encode(content, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Offset taken before the request; for example, with 30 rows loaded the request asks for
		// start=30, limit=15.
		final int start = searchMovementList.size();
		final String query = searchContent;
		new AsyncTask<Void, Void, List<Movement>>() {

			@Override
			protected List<Movement> doInBackground(Void... params) {
				NameValues nvs = new NameValues();
				nvs.put("start", start);
				nvs.put("limit", 15);
				nvs.put("title", query);
				Result<Movement> jl;
				try {
					// findMovements runs here off the UI thread. An exception or a null (non-200)
					// result both give null, which onPostExecute treats as nothing to add.
					jl = findMovements(nvs);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				if (jl == null) {
					return null;
				}
				return jl.getRows();
			}

			@Override
			protected void onPostExecute(List<Movement> result) {
				super.onPostExecute(result);
				// A result is applied only if neither a new submit (which clears the list) nor a
				// newer search (which changes searchContent) happened while the request ran.
				if (result != null && start == searchMovementList.size() && query.equals(searchContent)) {
					searchMovementList.addAll(result);
					if (searchMovementList.size() > 0)
						adapter.notifyDataSetChanged();
					// An empty first page reports no results; an empty later page reports that
					// there are no more movements.
					if (searchMovementList.size() == 0 && result.size() == 0) {
						display("搜索结果为空");
					}
					if (searchMovementList.size() != 0 && result.size() == 0) {
						display("找不到更多的活动");
					}
				}
				// Runs for applied, discarded and failed results alike, so the load-more footer is
				// always released.
				searchResultView.stopLoadMore();
			}

		}.execute();
	}

	/**
	 * 获取活动
	 */
	public Result<Movement> findMovements(NameValues params) throws Exception {
		final Result<Movement> result = new Result<Movement>();
		Connection httpHelper = Together.getInstance().getHttpHelper();
		// The HTTP status returned by get decides the outcome: anything other than 200 gives null,
		// while the callback fills result only when the response code is 200.
		int rc = httpHelper.get("https://api.example/movements", params,
				new HttpCallback() {

					@Override
					public void afterResponse(String responseString,
							int responseCode) throws Exception {
						if (HttpStatus.SC_OK == responseCode) {
							JsonParser parser = new JsonParser();
							JsonElement je = parser.parse(responseString);
							JsonObject jo = je.getAsJsonObject();
							// A missing offset or total is stored as 0.
							je = jo.get("offset");
							result.setOffset(je == null ? 0 : je.getAsInt());
							je = jo.get("total");
							result.setTotal((je == null) ? 0 : je.getAsInt());
							JsonArray rows = jo.getAsJsonArray("rows");
							if (rows != null) {
								Gson gson = new GsonBuilder()
										.create();
								// The TypeToken carries the generic element type that Gson needs
								// to build Movement objects, because generic types are erased at
								// runtime.
								ArrayList<Movement> entities = gson
										.fromJson(
												rows,
												new TypeToken<ArrayList<Movement>>(){}.getType());
								result.setRows(entities);
							}
						}
					}
				});
		if (HttpStatus.SC_OK != rc) {
			return null;
		}
		return result;
	}
}
