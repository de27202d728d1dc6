package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbevan.together.MessageActivity;
import com.norbevan.together.R;
import com.welranex.together.ChatroomManager;
import com.welranex.together.EntityManager;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Leader;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription account's profile ("subscribe"): follow it, or chat with it and unfollow it. Its
 * admins also read what users asked it and add and remove admins.
 */
public class SubscribeSettingActivity extends ActionBarActivity implements View.OnClickListener {

	private static final int REQUEST_ADD_ADMINS = 1;
	private Subscribe subscribe;
	private SubscribeManager subscribeManager;
	private ArrayAdapter<Leader> admins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_setting);
		subscribe = (Subscribe) getIntent().getSerializableExtra("subscribe");
		subscribeManager = Together.getInstance().getSubscribeManager();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle(subscribe.getNickname());
		Together.getInstance().displayAvatar(subscribe.getAvatar(), (ImageView) findViewById(R.id.subscribe_avatar));
		Together.getInstance().displayQrcode(subscribe.getQrcode(), (ImageView) findViewById(R.id.subscribe_qrcode));
		((TextView) findViewById(R.id.subscribe_nickname)).setText(subscribe.getNickname());
		((TextView) findViewById(R.id.subscribe_signature)).setText(subscribe.getSignature());
		findViewById(R.id.subscribe_home).setVisibility(TextUtils.isEmpty(subscribe.getHome()) ? View.GONE : View.VISIBLE);
		for (int id : new int[] { R.id.subscribe_home, R.id.subscribe_follow, R.id.subscribe_chat, R.id.subscribe_unfollow,
				R.id.subscribe_consult, R.id.subscribe_add_admin }) {
			findViewById(id).setOnClickListener(this);
		}
		showFollowing();
		if (subscribeManager.isSubscribeAdmin(subscribe.get_id())) {
			findViewById(R.id.subscribe_admin_area).setVisibility(View.VISIBLE);
			admins = new ArrayAdapter<Leader>(this, android.R.layout.simple_list_item_1, subscribe.getAdmins()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView) super.getView(position, convertView, parent);
					view.setText(getItem(position).getNickname());
					return view;
				}
			};
			ListView list = (ListView) findViewById(R.id.subscribe_admins);
			list.setAdapter(admins);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					confirmRemove(admins.getItem(position));
				}
			});
		}
	}

	/**
	 * Follow for an account I don't follow; chat and unfollow for one I do, as the server's list of
	 * what I follow says (a fetched account is kept on the phone whether I follow it or not).
	 */
	private void showFollowing() {
		subscribeManager.mySubscribes(new SubscribeManager.FetchSubscribesCallBack() {
			@Override
			public void onFetchSubscribes(EntityManager.Result<Subscribe> result) {
				boolean following = false;
				for (Subscribe mine : result.getRows()) {
					following |= mine.get_id() == subscribe.get_id();
				}
				findViewById(R.id.subscribe_follow).setVisibility(following ? View.GONE : View.VISIBLE);
				findViewById(R.id.subscribe_chat).setVisibility(following ? View.VISIBLE : View.GONE);
				findViewById(R.id.subscribe_unfollow).setVisibility(following ? View.VISIBLE : View.GONE);
			}
		});
	}

	private final SubscribeManager.FollowSubscribeCallback followed = new SubscribeManager.FollowSubscribeCallback() {
		@Override
		public void onFollowSubscribe(boolean isSuccess) {
			showFollowing();
		}

		@Override
		public void onUnfollowSubscribe(boolean isSuccess) {
			showFollowing();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subscribe_home:
			startActivity(new Intent(this, JsBridgeActivity.class).putExtra("url", subscribe.getHome()));
			break;
		case R.id.subscribe_follow:
			subscribeManager.follow(subscribe, followed);
			break;
		case R.id.subscribe_unfollow:
			subscribeManager.unfollow(subscribe, followed);
			break;
		case R.id.subscribe_chat:
			Together.getInstance().getChatroomManager().startSubscribeChatting(this, subscribe,
					CommonTools.createLoadingDialog(this, "请稍候...", false), new ChatroomManager.SubscribeChattingCallback() {
						@Override
						public void onSubscribeChatting(int chatroomId) {
							Utils.startChatroom(SubscribeSettingActivity.this, chatroomId, subscribe.get_id(), false);
						}
					});
			break;
		case R.id.subscribe_consult:
			startActivity(new Intent(this, MessageActivity.class).putExtra("subscribeId", subscribe.get_id()));
			break;
		case R.id.subscribe_add_admin:
			startActivityForResult(new Intent(this, SelectFriendsActivity.class), REQUEST_ADD_ADMINS);
			break;
		}
	}

	private void confirmRemove(final Leader admin) {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager(), new ISimpleDialogListener() {
			@Override
			public void onPositiveButtonClicked(int requestCode) {
				subscribeManager.removeAdmin(subscribe, admin, new SubscribeManager.SubscribeAdminsCallback() {
					@Override
					public void onRemoveedAdmins(boolean isSuccess) {
						admins.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onNegativeButtonClicked(int requestCode) {
			}
		}).setMessage("移除管理员" + admin.getNickname() + "?").setPositiveButtonText("移除").setNegativeButtonText("取消").show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_ADD_ADMINS == requestCode && RESULT_OK == resultCode) {
			// The friends picked, as the admins they become: the same id, nickname and avatar.
			Gson gson = new Gson();
			List<Leader> picked = gson.fromJson(gson.toJson(data.getSerializableExtra(SelectFriendsActivity.ARG_SELECTION)),
					new TypeToken<ArrayList<Leader>>() {
					}.getType());
			subscribeManager.addAdmins(subscribe, picked, new SubscribeManager.SubscribeAdminsCallback() {
				@Override
				public void onAddedAdmins(boolean isSuccess) {
					admins.notifyDataSetChanged();
				}
			});
		}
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
