/*
 * Shows one user's profile and, when that user is the signed-in one, lets them edit nickname,
 * gender, location, signature and avatar. onCreate compares the intent's user id with the
 * signed-in user and the local store to pick an own, friend or stranger flag. That flag decides
 * which listeners are wired, which buttons appear and whether the delete-friend menu item shows. A
 * server fetch then fills the moment thumbnails, the latest joined and led actions and their
 * counts, and replaces the user field. Edits go out to CommonEditActivity or an image picker, come
 * back through onActivityResult, are sent through UserManager.updateUser, and are written into the
 * shared user-profile preferences in its callback.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.ActionManager;
import com.welranex.together.ChatroomManager;
import com.welranex.together.ImageSelectionHelper;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.Action;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.User;
import com.welranex.together.entities.UserInfo;
import com.welranex.together.ui.dialogs.CustomListDialogFragment;
import com.welranex.together.ui.dialogs.ICustomDialogListener;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.ImageUtils;
import com.welranex.together.utils.Utils;
import com.welranex.together.utils.ViewHolderUtils;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The activity itself is the click listener for the buttons, the three section layouts and every
 * moment grid cell, all routed through onClick by view id.
 */
public class UserProfileActivity extends ActionBarActivity implements OnClickListener {
	/**
	 * Read in onCreate and passed on to RequestFriendActivity; enterMoments uses the literal
	 * "uid", which is the same key.
	 */
	public static final String ARG_USER_ID = "uid";
	private ImageView	 ivAvatar;
	private ImageView	 ivGender;
	private ImageView	 ivJoinActionLogo;
	private ImageView	 ivLeadActionLogo;
	private TextView	 tvNickName;
	private TextView	 tvAddress;
	private TextView	 tvJoinActionName;
	private TextView	 tvLeadActionName;
	private TextView	 tvSignature;
	private TextView	 tvJoinActCount;
	private TextView	 tvLeadActCount;
	private Button	 btnAddFriend;
	private Button	 btnSendMessage;
    private TextView tvUser;
	private NoScrollGridView mGridView;
    private TextView tvNotion;
	/**
	 * Created in setUserMoment only when at least one thumbnail URL was found.
	 */
	private MyAdapter mAdapter;
	
	private Gson gson;
    /**
     * Backing list for MyAdapter, created once in initView and filled only by setUserMoment, which
     * stops adding at three entries.
     */
    private ArrayList<String> imageUrls;
    
	private ViewGroup layoutMoments;
	private ViewGroup layoutJoinActions;
	private ViewGroup layoutLeadActions;

	/**
	 * Stays -1 when the intent carries no user id extra.
	 */
	private int userId = -1;
	/**
	 * For a stranger this is null until the fetch callback replaces it with the server copy, so
	 * handlers that read it check for null first.
	 */
	private User user;
	/**
	 * Both counts come from the fetch and are shown in brackets and appended to the action-list
	 * page URLs; they stay 0 until the fetch returns.
	 */
	private int joinActCount = 0;
	private int leadActCount = 0;
	
	private UserManager userManager;
	
	public static final int USER_FLAG_OWN = 1;
	public static final int USER_FLAG_FRIEND = 2;
	public static final int USER_FLAG_STRANGER = 3;
	/**
	 * Set once in onCreate and read afterwards by the menu setup and updateUserInfo; it is not
	 * recomputed after the fetch.
	 */
	private int userFlag = USER_FLAG_STRANGER;
	
	public static final int REQUEST_TAKEPHOTO = 1;
	public static final int REQUEST_IMAGE_SELECTION = 2;//相册选择
	
	/**
	 * Shared request code for the three text edits; the edited field is told apart by the view id
	 * echoed back in the "property_name" extra.
	 */
	public static final int COMMON_MODIFY_RESULT = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userprofile);
		userId = getIntent().getIntExtra(ARG_USER_ID, -1);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("个人信息");
		
		// Must run before the branches below, which use fields such as btnSendMessage, tvNickName
		// and ivGender that initView assigns.
		initView();
		
		Together t = Together.getInstance();
		User currentUser = t.getMyself();
		
		userManager = t.getUserManager();
		// Own profile when the ids match; otherwise friend if the user is found locally, else
		// stranger. For example, a missing extra gives -1, which normally matches nobody locally
		// and yields a stranger.
		if(currentUser.get_id()==userId){
			user = currentUser;
			userFlag = USER_FLAG_OWN;
		}else{
			user = userManager.findUserByIdInLocal(userId);
			if(user!=null){
				userFlag = USER_FLAG_FRIEND;
			}else{
				userFlag = USER_FLAG_STRANGER;
			}
		}
		
		// Only the own profile makes fields editable; each text editor passes the clicked view's
		// id, which onActivityResult later uses to pick the field to update.
		if(USER_FLAG_OWN==userFlag){
			findViewById(R.id.tvNickName).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editNickname(v.getId(),tvNickName.getText().toString());
				}
			});
			findViewById(R.id.ivGender).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editGender(ivGender);
				}
			});
			findViewById(R.id.containerLocation).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editLocation(v.getId(),tvAddress.getText().toString());
				}
			});
			findViewById(R.id.containerSignature).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editSignature(v.getId(),tvSignature.getText().toString());
				}
			});
			findViewById(R.id.ivAvatar).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editAvatar();
				}
			});
		}else{
			// A friend gets the highlighted send button; strangers keep the layout's default
			// style.
			if(USER_FLAG_FRIEND==userFlag){
				btnSendMessage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_orange));
				btnSendMessage.setTextColor(getResources().getColor(R.color.white));
			}
			
			findViewById(R.id.ivAvatar).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(user !=null){
						String avatarUrl = user.getAvatar();
						if(!TextUtils.isEmpty(avatarUrl)){
							if(!(avatarUrl.startsWith("http")||avatarUrl.startsWith("file://"))){
								avatarUrl = "https://im.app.example"+avatarUrl;
							}
							ArrayList<String> uris = new ArrayList<>(1);
				            uris.add(avatarUrl);
				            ImageUtils.showImages(UserProfileActivity.this, uris);
						}
					}
					
					
				}
			});
		}
		
		/**
		 * 获取用户参加/发起的活动数及最新三条朋友圈
		 */
		NameValues nvs = new NameValues();
		// The "personal" action is sent with the id to fetchUserByIdWithAction.
		nvs.put("action", "personal");
		
		userManager.fetchUserByIdWithAction(userId,nvs,new UserManager.FetchUserInfoCallBack() {
			
			@Override
			public void onFetchUserInfo(UserInfo userInfo) {
				
				setUserMoment(userInfo.getLastThreeMoment());
				setJoinAction(userInfo.getLastJoinAct());
				setLeadAction(userInfo.getLastLeadAct());
				joinActCount = userInfo.getJoinActCount();
				leadActCount = userInfo.getLeadActCount();
				tvJoinActCount.setText("("+joinActCount+")");
				tvLeadActCount.setText("("+leadActCount+")");
				// The server copy replaces the field, so later taps (avatar viewer, send message,
				// action pages) use the fetched data.
				user = userInfo.getUserInfo();
				if(user!=null){
					updateUserInfo(user);
					// When the fetched profile is the signed-in user, its fields are cached under
					// the same preference keys the edit callbacks write.
					if(user.get_id()==currentUser.get_id()){
						//更新个人信息
						SharedPreferences userProfile = Together.getInstance().getUserProfile();			  
						SharedPreferences.Editor edit = userProfile.edit();
						edit.putString("userNickname", user.getNickname())
						.putString("userAvatar", user.getAvatar()).putString("userSignature", user.getSignature())
						.putString("userLocation", user.getLocation()).putString("userGender", user.getGender())
						.commit();
					}
					
				}
			}
		});
		// Shows the locally known user right away; for a stranger nothing is shown here and the
		// header waits for the fetch.
		if(user!=null){
			updateUserInfo(user);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Dispatches on the request code; the camera case relies only on data being non-null and
		// does not look at resultCode.
		switch (requestCode) {
		case REQUEST_TAKEPHOTO:
			if (data != null) {
				Bundle extras = data.getExtras();
				// The camera intent is started without an output file, so the picture comes back
				// as a bitmap in the "data" extra; it is stored locally and that path becomes the
				// avatar.
				Bitmap photo = (Bitmap) extras.getParcelable("data");
				final String imagePath = ImageUtils.saveImageInLocalStore(UserProfileActivity.this, photo);
				saveAvatar(imagePath);
			}
			break;
		case REQUEST_IMAGE_SELECTION:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Serializable bundleSerializable = data
							.getSerializableExtra("selection");
					if (bundleSerializable != null) {
						ArrayList<ImageSelectionHelper.ImageItem> images = (ArrayList<ImageSelectionHelper.ImageItem>) bundleSerializable;
						String path = images.get(0).imagePath;
						saveAvatar("file://"+path);
					}
				}
			}
			break;
		case COMMON_MODIFY_RESULT:
			if(resultCode==RESULT_OK){
				// The view id that editNickname, editLocation or editSignature put in the request;
				// a missing extra gives 0 and falls through to default.
				int propertyId = data.getIntExtra("property_name", 0);
				final String propertyValue = data.getStringExtra("property_content");
				HashMap<String,String> properties = new HashMap<>();
				// The label is updated before the server call, and each callback writes the cached
				// preference without checking the result flag, unlike saveAvatar.
				switch (propertyId) {
				case R.id.tvNickName:
					tvNickName.setText(propertyValue);
					properties.put("nickname", propertyValue);
					
					userManager.updateUser(user.get_id(),properties, new UserManager.UpdateUserCallBack() {
						@Override
						public void updatedCompleted(
								HashMap<String, String> properties, boolean result) {
							// Same key that onCreate writes when caching the signed-in user's
							// fetched profile.
							getEditor().putString("userNickname", propertyValue).commit();
						}
					});
					break;
				case R.id.containerLocation:
					tvAddress.setText(propertyValue);
					properties.put("location", propertyValue);
					userManager.updateUser(user.get_id(),properties, new UserManager.UpdateUserCallBack() {
						@Override
						public void updatedCompleted(
								HashMap<String, String> properties, boolean result) {
							getEditor().putString("userLocation", propertyValue).commit();						
						}
					});
					break;
				case R.id.containerSignature:
					tvSignature.setText(propertyValue);
					properties.put("signature", propertyValue);
					userManager.updateUser(user.get_id(),properties, new UserManager.UpdateUserCallBack() {
						@Override
						public void updatedCompleted(
								HashMap<String, String> properties, boolean result) {
							getEditor().putString("userSignature", propertyValue).commit();
						}
					});
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_detail, menu);
		// Hidden first, then shown only for a friend, so own and stranger profiles never see it.
		MenuItem deleteItem = menu.findItem(R.id.action_delete_friend);
		deleteItem.setVisible(false);
		switch (userFlag) {
		case USER_FLAG_FRIEND:
			deleteItem.setVisible(true);
			break;
		default:
			break;
		}
		return true;
	}
	
	
	/**
	 * Fills the header from a User; called with the local copy in onCreate and again with the
	 * fetched copy.
	 */
	private void updateUserInfo(User user){
		Together.getInstance().displayAvatar(user.getAvatar()
				, ivAvatar);
		tvNickName.setText(user.getNickname());
		tvAddress.setText(user.getLocation());
		tvSignature.setText(user.getSignature());				
		tvUser.setText("帐号: "+user.getAccount());
		String gender = user.getGender();
		// Only a "gg" value in any letter case sets the male icon here; any other value leaves the
		// icon from the layout.
		if(!TextUtils.isEmpty(gender)&&gender.equalsIgnoreCase("gg")){
			Together.getInstance().displayImageInLocal("drawable://"+R.drawable.ic_male, ivGender);
		}
		
		// A friend sees only the send button, a stranger sees both, and the own profile shows
		// neither.
		if(userFlag==USER_FLAG_FRIEND){
			btnSendMessage.setVisibility(View.VISIBLE);
		}else if(userFlag==USER_FLAG_STRANGER){
			btnAddFriend.setVisibility(View.VISIBLE);
			btnSendMessage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Extracts one thumbnail per moment, up to three in total. A link moment's content is a JSON
	 * object whose "icon" is taken; any other moment's content is a JSON string array whose first
	 * entry is taken. Example: a link with icon "a", a photo moment ["b","c"] and a photo moment
	 * [] give imageUrls ["a","b"]. An empty list leaves the section untouched, and any exception
	 * is swallowed by the outer catch.
	 */
	private void setUserMoment(ArrayList<Moment> moments){
		try {
			if(moments.size()>0){
				layoutMoments.setVisibility(View.VISIBLE);
				for (int i = 0; i < moments.size(); i++) {
					// Checked before each add, so the list never grows past three.
					if(imageUrls.size()==3){
						break;
					}
					Moment moment = moments.get(i);
					String imageUrl = "";
					if(moment.getType()==Moment.TYPE_LINK){
						String momentContent = moment.getContent();
						try {
							JSONObject contentObject = new JSONObject(momentContent);
							imageUrl = contentObject.optString("icon");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// The TypeToken keeps the generic element type that erasure would
						// otherwise lose, so Gson builds a list of strings.
						ArrayList<String> images = gson.fromJson(moment.getContent(), new TypeToken<ArrayList<String>>(){}.getType());
						if (images!=null&&images.size()>0) {
							imageUrl = images.get(0);
						}
					}
					// Empty values and the literal "[]" are skipped, so a moment without images
					// adds nothing.
					if(!(TextUtils.isEmpty(imageUrl)||imageUrl.equals("[]"))){
						imageUrls.add(imageUrl);
					}
				}
				
				// With no thumbnails at all, the grid is hidden and the first moment's notion text
				// is shown instead.
				if(imageUrls.size()>0){
					mAdapter = new MyAdapter();
		            mGridView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}else{
					mGridView.setVisibility(View.GONE);
					tvNotion.setVisibility(View.VISIBLE);
					tvNotion.setText(moments.get(0).getNotion());
				}
			}
		} catch (Exception e) {
			
		}			
	}
	
	/**
	 * A null action leaves the section at its layout visibility; the same rule holds in
	 * setLeadAction.
	 */
	private void setJoinAction(Action action){
		if(action!=null){
			layoutJoinActions.setVisibility(View.VISIBLE);
			Together.getInstance().displayImage(action.getThumb(), ivJoinActionLogo);
			tvJoinActionName.setText(action.getName());
		}
	}
	
	private void setLeadAction(Action action){
		if(action!=null){
			layoutLeadActions.setVisibility(View.VISIBLE);
			Together.getInstance().displayImage(action.getThumb(), ivLeadActionLogo);
			tvLeadActionName.setText(action.getName());
		}
	}
	
	/**
	 * Caches every view the activity uses and registers this activity as their click listener;
	 * gson and imageUrls are also created here, before any fetch can use them.
	 */
	private void initView(){
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		ivGender = (ImageView) findViewById(R.id.ivGender);
		ivJoinActionLogo = (ImageView) findViewById(R.id.ivJoinActionLogo);
		ivLeadActionLogo = (ImageView) findViewById(R.id.ivLeadActionLogo);
		tvNickName = (TextView) findViewById(R.id.tvNickName);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvJoinActionName = (TextView) findViewById(R.id.tvJoinActionName);
		tvLeadActionName = (TextView) findViewById(R.id.tvLeadActionName);
		tvSignature = (TextView) findViewById(R.id.tvSignature);
		tvJoinActCount = (TextView) findViewById(R.id.tvJoinActCount);
		tvLeadActCount = (TextView) findViewById(R.id.tvLeadActCount);
		btnAddFriend = (Button) findViewById(R.id.btnAddFriend);
		btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
		mGridView = ((NoScrollGridView)findViewById(R.id.gvMoment));
		tvNotion = (TextView) findViewById(R.id.tvNotion);
		tvUser = (TextView) findViewById(R.id.tvUser);
		layoutMoments= (ViewGroup) findViewById(R.id.layoutMoments);
		layoutJoinActions= (ViewGroup) findViewById(R.id.layoutJoinActions);
		layoutLeadActions= (ViewGroup) findViewById(R.id.layoutLeadActions);
		
		btnAddFriend.setOnClickListener(this);
		btnSendMessage.setOnClickListener(this);
		layoutMoments.setOnClickListener(this);
		layoutJoinActions.setOnClickListener(this);
		layoutLeadActions.setOnClickListener(this);
		
		gson = new Gson();
        imageUrls = new ArrayList<>();
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Grid cells created by MyAdapter also route their clicks here through getView.
		switch (v.getId()) {
		case R.id.layoutMoments:
			enterMoments();
			break;
		case R.id.layoutJoinActions:
			joinActivity();
			break;
		case R.id.layoutLeadActions:
			leadActivity();
			break;
		case R.id.btnAddFriend:
			startRequestFriendActivity(userId);
			break;
		case R.id.btnSendMessage:
			// The user can still be null for a stranger before the fetch returns, so the tap is
			// ignored then.
			if(user!=null){
				startChatroom(user.get_id(), user.getNickname(), user.getAvatar());
			}
			break;
		case R.id.profileItem:
			enterMoments();//快照项
			break;
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_delete_friend:
				// On success the local chat room with this user is also removed and the screen
				// closes; on failure the screen stays as it is.
				Together.getInstance().getActionManager().deleteFriend(userId,new ActionManager.DeleteFriendCallback() {
					
					@Override
					public void onDeleteFriend(boolean result) {
						if(result){
							Together.getInstance().getChatroomManager().deleteChatroomByUserId(userId);
							onBackPressed();
						}
					}
				});
				break;
			default:
				result =super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	
	/**
	 * Opens AlbumActivity for the viewed user's id.
	 */
	private void enterMoments(){
		Intent albumIntent = new Intent(UserProfileActivity.this,AlbumActivity.class);
		albumIntent.putExtra("uid", userId);
		startActivity(albumIntent);
	}
	
	private void joinActivity(){
		Intent joinIntent = new Intent(UserProfileActivity.this,JsBridgeActivity.class);
		// The page receives the uid, the nickname and the count loaded by the fetch, which is 0
		// until the fetch returns.
		joinIntent.putExtra("url", "http://mobile.app.example/m/client/joinact?uid="+userId
				+ "&nickname="+user.getNickname()+"&actCount="+joinActCount);
		startActivity(joinIntent);
	}
	
	private void leadActivity(){
		Intent leadIntent = new Intent(UserProfileActivity.this,JsBridgeActivity.class);
		leadIntent.putExtra("url", "http://mobile.app.example/m/client/leadact?uid="+userId
				+ "&nickname="+user.getNickname()+"&actCount="+leadActCount);
		startActivity(leadIntent);
	}
	
	private void startRequestFriendActivity(int uid){
		Intent requestFriend = new Intent(UserProfileActivity.this,RequestFriendActivity.class);
		requestFriend.putExtra(ARG_USER_ID, uid);
		startActivity(requestFriend);
	}

	/**
	 * ChatroomManager sets up the private chat and reports the chat room id, which
	 * Utils.startChatroom then opens.
	 */
	private void startChatroom(int uid,String nickname,String avatar){
		Together t = Together.getInstance();
		ChatroomManager chatroomManager = t.getChatroomManager();
		chatroomManager.startPrivateChatting(this, uid, nickname, avatar,new ChatroomManager.PrivateChattingCallback() {
			public void onPrivateChatting(int chatroomId) {
				Utils.startChatroom(UserProfileActivity.this, chatroomId);
			}
		});
	}
	
	/**
	 * Serves the imageUrls list to the moment grid, one thumbnail per cell.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A cell is inflated only when there is no recycled view to reuse.
				convertView = LayoutInflater.from(UserProfileActivity.this).inflate(R.layout.griditem_profile, null);
			}
			// ViewHolderUtils looks up the image view on the reused cell.
			ImageView ivMoment = (ImageView) ViewHolderUtils.getViewHolder(convertView, R.id.moment_image);
			String imageUrl = imageUrls.get(position);
					
			if (!TextUtils.isEmpty(imageUrl)) {
				Together.getInstance().displayCommonAvatar(imageUrl, ivMoment);
			}
			// Each cell sends its click to the activity's onClick.
			convertView.setOnClickListener(UserProfileActivity.this);
			return convertView;
		}

	}
	
	/**
	 * Returns a fresh editor on every call, so each caller must commit its own change.
	 */
	private SharedPreferences.Editor getEditor(){
		SharedPreferences userProfile = Together.getInstance().getUserProfile();
		  
		return userProfile.edit();
	}
	
	/**
	 * 修改昵称
	 */
	private void editNickname(int id,String nickname){
		
		// The current nickname is prefilled and the view id rides along as "property_name" so the
		// result can be matched in onActivityResult.
		Intent nicknameIntenet = new Intent(this,CommonEditActivity.class);
		nicknameIntenet.putExtra("title", "修改昵称");
		nicknameIntenet.putExtra("property_name", id);
		nicknameIntenet.putExtra("property_content", nickname);
		nicknameIntenet.putExtra("property_remark", "");
		startActivityForResult(nicknameIntenet, COMMON_MODIFY_RESULT);
	}
	
	/**
	 * 修改性别
	 */
	private void editGender(final ImageView userGender){
		// The listener receives the chosen label; the icon updates at once, before the server
		// call.
		CustomListDialogFragment.show(this, "请选择性别:", new String[]{"男","女"}, new ICustomDialogListener() {					
			@Override
			public void onListItemSelected(final String value, int number) {
				// The male icon is the default; only the label "女" switches it. The gender is sent
				// as the value that its readers take: "MM" for 女, "GG" for 男.
				String icon = "drawable://"+R.drawable.ic_male;
				if(value.equals("女")){
					icon = "drawable://"+R.drawable.ic_female;
				}
				Together.getInstance().displayImageInLocal(icon, userGender);	
				final String gender = value.equals("女") ? "MM" : "GG";
				HashMap<String, String> properties = new HashMap<>();
				properties.put("gender", gender);
				// The server is updated first and the preference is cached in the callback,
				// whatever the result flag says.
				userManager.updateUser(user.get_id(),properties, new UserManager.UpdateUserCallBack() {
					@Override
					public void updatedCompleted(
							HashMap<String, String> properties, boolean result) {
						getEditor().putString("userGender", gender).commit();
					}
				});
			}
		});
		
		
	}
	
	/**
	 * 修改地址
	 */
	private void editLocation(int id,String location){
		// Unlike the other two editors, no "property_remark" extra is set.
		Intent addressIntent = new Intent(this,CommonEditActivity.class);
		addressIntent.putExtra("title", "所在地区");
		addressIntent.putExtra("property_name", id);
		addressIntent.putExtra("property_content", location);
		startActivityForResult(addressIntent, COMMON_MODIFY_RESULT);
	}
	
	/**
	 * 修改个性签名
	 */
	private void editSignature(int id,String signature){
		Intent signatureIntent = new Intent(this,CommonEditActivity.class);
		signatureIntent.putExtra("title", "个性签名");
		signatureIntent.putExtra("property_name", id);
		signatureIntent.putExtra("property_content", signature);
		signatureIntent.putExtra("property_remark", "我的签名我做主");
		startActivityForResult(signatureIntent, COMMON_MODIFY_RESULT);
	}
	
	/**
	 * 修改头像
	 */
	private void editAvatar(){
		// The listener's number is the index of the chosen label: 0 opens the album picker and 1
		// opens the camera.
		CustomListDialogFragment.show(this, "请选择头像照片",new String[]{"相册","拍照"}, new ICustomDialogListener(){
			@Override
			public void onListItemSelected(String value, int number) {
				if (number==1) {
					Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");
					startActivityForResult(getImageByCamera,REQUEST_TAKEPHOTO); 
				} else if(number==0){
					Intent intent = new Intent(UserProfileActivity.this, ImageSelectionActivity.class);
				    intent.putExtra("mode", 1);
				    startActivityForResult(intent, REQUEST_IMAGE_SELECTION);
				}
			}
		});
	}
	
	/**
	 * 保存头像到服务器
	 */
	private void saveAvatar(final String imagePath){
		// The new avatar is shown from its local path before upload; the cached preference takes
		// the value from the callback's properties, and only when the result flag is true.
		Together.getInstance().displayAvatar(imagePath, ivAvatar);
		HashMap<String,String> avatar = new HashMap<>();
		avatar.put("avatar", imagePath);
		userManager.updateUser(user.get_id(),avatar, new UserManager.UpdateUserCallBack() {
			@Override
			public void updatedCompleted(
					HashMap<String, String> properties, boolean result) {
				if (result) {					
					getEditor().putString("userAvatar", properties.get("avatar")).commit();
				}
			}
		});
	}
}
