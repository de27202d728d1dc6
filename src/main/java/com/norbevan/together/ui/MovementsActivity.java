/*
 * Shows a paged list of movements fetched from a server, optionally filtered by a title search.
 * onCreate builds the list and adapter in initView, which starts a first refresh, and search
 * intents from onCreate or onNewIntent, plus the SearchView close handler, clear movementList and
 * reload it. updateMovements reads the list size, an update-time bound and the current query on
 * the UI thread, then runs findMovements in an AsyncTask. onPostExecute appends the rows only if
 * the list size and query still match, so a stale response is dropped. movementList is shared by
 * the adapter, the paging logic and the search handlers.
 */
package com.norbevan.together.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.EntityManager;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MovementsActivity extends ActionBarActivity {
	private XListView waterfallView;
	private ArrayAdapter<Movement> adapter;
	/**
	 * Backs the adapter directly, and its size is sent as the "start" offset of the next page
	 * request.
	 */
	private ArrayList<Movement> movementList = new ArrayList<Movement>();
	/**
	 * Keeps the progress view visible only until the first request finishes, whether it succeeded
	 * or failed.
	 */
	private boolean firstLoad = true;
	
	/**
	 * A refresh asks for movements updated after the newest one in the list; a load-more asks for
	 * ones up to the oldest.
	 */
	private static final int TYPE_REFRESH = 1;
	private static final int TYPE_LOAD_MORE = 2;
	
	/**
	 * Null or empty means no title filter is sent.
	 */
	private String searchContent; // url encoded(utf-8)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movements);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setTitle("一起耍");
		
		initView();
		doSearchQuery(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		doSearchQuery(intent);
	}
	
	/**
	 * Acts only on ACTION_SEARCH intents. If encoding throws, it returns before the list is
	 * touched.
	 */
	private void doSearchQuery(Intent intent){
		if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
			try{
				searchContent = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "utf-8");
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			// Pull-to-refresh stays off while search results are shown and is turned back on by
			// the SearchView close handler.
			waterfallView.setPullRefreshEnable(false);
			movementList.clear();
			// The list is empty here, so the request has start 0 and endUpdated Long.MAX_VALUE,
			// taken from minMaxUpdated(0) on an empty list.
			this.updateMovements(TYPE_LOAD_MORE);
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_result, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_hide);
        // getActionView can return null, so the whole setup below is guarded.
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
        	searchView.setIconifiedByDefault(true);
        	searchView.setOnCloseListener(new SearchView.OnCloseListener(){
				@Override
				public boolean onClose() {
					movementList.clear();
					// An empty string counts as empty for TextUtils.isEmpty, so the next request
					// carries no title parameter.
					searchContent = "";
					waterfallView.setPullRefreshEnable(true);
					updateMovements(TYPE_LOAD_MORE);
					// Returning false leaves the SearchView to run its default close behaviour.
					return false;
				}
        		
        	});
        	// Links the SearchView to this activity's searchable configuration, so submitted
        	// queries come back as ACTION_SEARCH intents.
        	SearchManager searchManager = (SearchManager) getSystemService(getApplicationContext().SEARCH_SERVICE);
        	ComponentName cn = new ComponentName(this, MovementsActivity.class);
        	SearchableInfo info = searchManager.getSearchableInfo(cn);
        	if (info != null) {
        	    searchView.setSearchableInfo(info);
        	}
        
        }
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()){
		case android.R.id.home:
			result = true;
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	public void initView() {
		waterfallView = (XListView)findViewById(android.R.id.list);
		waterfallView.setEmptyView(findViewById(R.id.listview_empty));

		final LayoutInflater inflater = LayoutInflater.from(this);
		// Uses movementList as its backing list, so notifyDataSetChanged after changing
		// movementList updates the rows. The layout passed here goes unused, because getView
		// inflates listitem_movement itself.
		adapter = new ArrayAdapter<Movement>(this, android.R.layout.simple_list_item_1, android.R.id.text1, movementList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final ViewHolder holder;
				// New rows cache their child views in a ViewHolder tag; recycled rows reuse it and
				// skip findViewById.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_movement, null);
					holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.movement_notion);
					holder.topicMap = (ImageView)convertView.findViewById(R.id.movement_background_image);
					holder.duration = (TextView)convertView.findViewById(R.id.movement_duration);
					holder.applicants = (TextView)convertView.findViewById(R.id.movement_enroll);
					holder.leaderAvatar = (ImageView)convertView.findViewById(R.id.leader_avatar);
					holder.leaderNickname = (TextView)convertView.findViewById(R.id.leader_nickname);
					holder.leaderClub = (TextView)convertView.findViewById(R.id.leader_club);
					holder.leaderLine = convertView.findViewById(R.id.leader_line);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				Movement movement = getItem(position);
				
				Together.getInstance().displayMovementImage(movement.getTopicMap(), holder.topicMap);
				final ArrayList<Leader> leaders = movement.getLeaders();
				// Only the first leader is shown.
				if (leaders != null && leaders.size() > 0) {
					final Leader firstLeader = leaders.get(0);
					String avatarUrl = firstLeader.getAvatar();
					Together.getInstance().displayAvatar(avatarUrl, holder.leaderAvatar);
					holder.leaderNickname.setText(firstLeader.getNickname());
					
					holder.leaderLine.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// A positive value opens that user's profile; otherwise the invite
							// screen opens with the leader's nickname, avatar and phone.
							if(firstLeader.getHaslogonuser() > 0){
								Utils.showUserProfile(MovementsActivity.this, firstLeader.get_id());
							} else {
								Intent intent = new Intent(MovementsActivity.this, InviteFriendActivity.class);
								intent.putExtra("userNickname", firstLeader.getNickname());
								intent.putExtra("userAvatar", firstLeader.getAvatar());
								intent.putExtra("userMobile", firstLeader.getPhone());
								startActivity(intent);
							}
						}
					});
					
				} else {
					Together.getInstance().displayAvatar("", holder.leaderAvatar);
				}
				
				holder.title.setText(movement.getTitle());
				// The duration text is rendered as HTML.
				holder.duration.setText(Html.fromHtml(movement.getDuring()));
				holder.applicants.setText(
						TextUtils.isEmpty(movement.getTotalEnroll()) ? "0人报名":movement.getTotalEnroll()+"人报名");
				holder.leaderClub.setText(movement.getAgentName());
				
				return convertView;
			}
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
		};
		waterfallView.setAdapter(adapter);
		waterfallView.setPullLoadEnable(true);
		waterfallView.setPullRefreshEnable(true);
		waterfallView.setXListViewListener(new XListView.IXListViewListener(){
			@Override
			public void onRefresh() {
				updateMovements(TYPE_REFRESH);
			}
			@Override
			public void onLoadMore() {
				updateMovements(TYPE_LOAD_MORE);
			}
		});
		waterfallView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				// myID is -1 when no userId is stored, which gives "&uid=-1".
				int myID = Together.getInstance().getUserProfile().getInt("userId", -1);
				// ArrayAdapter.getItemId returns the position, so the row id indexes movementList.
				Movement movement = adapter.getItem((int) id);
				
				Intent intent = new Intent(MovementsActivity.this, BrowserActivity.class);
				intent.putExtra("url", movement.getUrl() + "&uid=" + myID);
				intent.putExtra("title", movement.getTitle());
				intent.putExtra("description", movement.getDescription());
				intent.putExtra("topicImage", movement.getTopicMap());
				startActivity(intent);
			}
		});
		
		// The initial load. The list is empty, so it asks from start 0 with startUpdated
		// Long.MIN_VALUE.
		updateMovements(TYPE_REFRESH);
	}
	
	public void setEmptyText(CharSequence emptyText) {
		// Sets the text only when the empty view is a TextView.
		View emptyView = waterfallView.getEmptyView();
		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}
	
	private void updateMovements(final int updateType) {
		final View progressView = this.findViewById(R.id.ic_progress);
		if (firstLoad) {
			progressView.setVisibility(View.VISIBLE);
		}
		// read on this thread: a search or refresh may clear the list while the request runs
		final int start = movementList.size();
		final long updated = minMaxUpdated(updateType == TYPE_REFRESH ? 1 : 0);
		final String query = searchContent;
		new AsyncTask<Void, Void, List<Movement>>() {

			@Override
			protected List<Movement> doInBackground(Void... params) {
				NameValues nvs = new NameValues();
				nvs.put("limit", DEFAULT_LIMIT);
				nvs.put("start", start);
				if (updateType == TYPE_REFRESH) {
					nvs.put("startUpdated", updated);
				} else {
					nvs.put("endUpdated", updated);
				}
				
				// The query is already URL-encoded by doSearchQuery.
				if(!TextUtils.isEmpty(query)){
					nvs.put("title", query);
				}

				EntityManager.Result<Movement> result = null;
				try {
					result = findMovements(nvs);
				} catch (Exception e) {
					e.printStackTrace();
					// On failure it returns null, and onPostExecute still stops both indicators.
					return null;
				}
				return result == null ? null : result.getRows();
			}
			
			@Override
			protected void onPostExecute(List<Movement> result) {
				super.onPostExecute(result);
				// Drops stale results. Suppose onCreate's initial refresh is still running when a
				// search intent sets searchContent: the refresh's query is null, which no longer
				// equals searchContent, so its rows are not mixed into the search results.
				if (result != null && start == movementList.size() && TextUtils.equals(query, searchContent)) {
					movementList.addAll(result);
					adapter.notifyDataSetChanged();
				}

				// Both indicators are stopped whatever the request type, because the list cannot
				// tell which gesture started it.
				waterfallView.stopRefresh();
				waterfallView.stopLoadMore();
				if (firstLoad) {
					progressView.setVisibility(View.GONE);
					firstLoad = false;
				}
			}
		}.execute();
	}
	
	// flag 0: oldest update time in the list, otherwise the newest
	private long minMaxUpdated(int flag) {
		long retValue = Long.MAX_VALUE;
		if (flag == 0) {
			for (Movement m : movementList) {
				if (m.getUpdated() < retValue) {
					retValue = m.getUpdated();
				}
			}
		} else {
			retValue = Long.MIN_VALUE;
			for (Movement m : movementList) {
				if (m.getUpdated() > retValue) {
					retValue = m.getUpdated();
				}
			}
		}
		return retValue;
	}
	
	public static final int DEFAULT_LIMIT = 10;
	
	/**
	 * The HTTP callback fills the same Result object. The method returns it when get reports code
	 * 200 and null otherwise; exceptions from the request or from parsing reach the caller.
	 */
	public EntityManager.Result<Movement> findMovements(NameValues params) throws Exception {
		final EntityManager.Result<Movement> result = new EntityManager.Result<Movement>();
		Connection httpHelper = Together.getInstance().getHttpHelper();
		final EntityManager.Result<Movement> parsedResult = result;
		int rc = httpHelper.get(FINDER_REQUEST_URL, params, new HttpCallback(){
			@Override
			public void afterResponse(String responseString, int responseCode)
					throws Exception {
				try{
				// A body with any other response code is ignored, which leaves the result empty.
				if (200 == responseCode) {
					JsonParser parser = new JsonParser();
					JsonElement je = parser.parse(responseString);
					JsonObject jo = je.getAsJsonObject();
					
					// A missing "offset" or "total" is stored as 0.
					je = jo.get("offset");
					parsedResult.setOffset(je == null ? 0 : je.getAsInt());
					
					je = jo.get("total");
					parsedResult.setTotal(je==null?0:je.getAsInt());
					
					JsonArray rows = jo.getAsJsonArray("rows");
					// Without a "rows" array, setRows is not called.
					if(rows != null){
						Gson gson = new GsonBuilder().create();
						// A TypeToken keeps the ArrayList<Movement> element type, so Gson builds
						// Movement objects and not generic maps.
						ArrayList<Movement> entities= gson.fromJson(rows, new TypeToken<ArrayList<Movement>>(){}.getType());
						parsedResult.setRows(entities);
					}
				}
				}catch(Throwable e){
					throw e;
				}
			}
		});
		return 200 == rc ? result : null;
	}
	final public static String FINDER_REQUEST_URL = "https://api.service.example/movements";
}
