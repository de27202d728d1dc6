package com.norbevan.together.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbevan.together.R;
import com.welranex.together.EntityManager;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.User;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.Utils;

import java.util.ArrayList;

/**
 * The people near me: the users whom the server finds near the position that my location upload
 * stored, nearest first. A row opens the user's profile.
 */
public class NearbyListActivity extends ActionBarActivity {

	private final ArrayList<User> users = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_users);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle("附近的人");
		final LayoutInflater inflater = LayoutInflater.from(this);
		final ArrayAdapter<User> adapter = new ArrayAdapter<User>(this, R.layout.listitem_user, users) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.listitem_user, parent, false);
				}
				User user = getItem(position);
				Together.getInstance().displayAvatar(user.getAvatar(), (ImageView) convertView.findViewById(R.id.user_avatar));
				((TextView) convertView.findViewById(R.id.user_name)).setText(user.getNickname());
				((TextView) convertView.findViewById(R.id.user_signature)).setText(user.getSignature());
				return convertView;
			}
		};
		XListView list = (XListView) findViewById(R.id.users_list);
		list.setEmptyView(findViewById(R.id.listview_empty));
		list.setPullRefreshEnable(false);
		list.setPullLoadEnable(false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utils.showUserProfile(NearbyListActivity.this, adapter.getItem((int) id).get_id());
			}
		});
		NameValues nvs = new NameValues();
		nvs.put("action", "nearby");
		Together.getInstance().getUserManager().fetchUsers(nvs, new UserManager.FetchUsersCallBack() {
			@Override
			public void onFetchUsers(EntityManager.Result<User> result) {
				if (200 == result.getMainCode()) {
					users.addAll(result.getRows());
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
