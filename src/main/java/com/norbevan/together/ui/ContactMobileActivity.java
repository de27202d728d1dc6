/*
 * Shows the phone's contacts sorted by sort letter, with a letter side bar, a text filter and a
 * friend action on each row. onCreate loads the contacts from the ActionManager into allContacts,
 * sorts them and calls initView. initView builds the adapter over selectedContacts, wires the side
 * bar and search box, fills the list through notifyDataSetChanged and then sends every phone
 * number to checkContacts. The server's answers land in checkResult, keyed by phone number, and
 * each row reads its state from there when it is drawn; a row with no answer is treated as not
 * registered. Tapping a row or its button opens a profile, sends or accepts a friend request, or
 * opens an SMS invite.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.ActionManager;
import com.welranex.together.EntityManager;
import com.welranex.together.Together;
import com.welranex.together.entities.NewFriendAction;
import com.welranex.together.entities.User;
import com.welranex.together.ui.sortlistview.SideBar;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactMobileActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	
	private ArrayAdapter<ActionManager.Contact> adapter;
	private ListView listView;
	private SideBar sideBar;
    private TextView sortLetterWindow;
	private EditText searchEdit;
	private ImageView deleteText;
	
    /**
     * selectedContacts is the list the adapter shows and is rebuilt from allContacts on each
     * filter change; within this class allContacts is only filled in onCreate and holds the full
     * sorted list.
     */
    public List<ActionManager.Contact> selectedContacts = new ArrayList<ActionManager.Contact>();
    public List<ActionManager.Contact> allContacts = new ArrayList<ActionManager.Contact>();
    
    /**
     * Maps a phone number to the server's NewFriendAction for it. It starts empty, so until
     * checkContacts answers, every row shows the invite button. The row click handlers change
     * these cached actions in place.
     */
    private HashMap<String, NewFriendAction> checkResult = new HashMap<String, NewFriendAction>();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_mobile);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("查看手机好友");
		
      //获取我的手机好友
        allContacts.addAll(Together.getInstance().getActionManager().getMobileContacts());
        
        //对contacts进行排序
        Collections.sort(allContacts, new Comparator<ActionManager.Contact>() {
			@Override
			public int compare(ActionManager.Contact lhs, ActionManager.Contact rhs) {
				// A contact with an empty letter sorts first, then "#", the letters and "@" last,
				// whichever side each is on; letters compare as strings.
				int c = 1;
				String num1 = lhs.sortletter;
				if(TextUtils.isEmpty(num1)){
					c = TextUtils.isEmpty(rhs.sortletter) ? 0 : -1;
				}else {
					String num2 = rhs.sortletter;
					if(!TextUtils.isEmpty(num2)){
						// Replacing "@" with "{", which comes after "z" in char order, is what
						// puts "@" after the letters; for example, "@" against "Z" compares "{"
						// with "Z" and returns a positive value.
						c = num1.replace("@", "{").compareTo(num2.replace("@", "{"));
					}
				}
				return c;
			}
		});
        
        // initView runs after sorting because the section headers and the side bar both look for
        // the first matching position in list order.
        initView();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_result, menu);
        // Every item inflated from the search_result menu is hidden, so the bar shows only the
        // title and the up arrow.
        for(int i = 0; i < menu.size(); i++){
        	menu.getItem(i).setVisible(false);
        }
        return true;
    }
	
	protected void initView(){
		Together together = Together.getInstance();
		final ActionManager actionManager = together.getActionManager();
    	final User currentUser = together.getMyself();
    	// uid and nickname are read once here; the click handlers compare uid with fromId to tell
    	// who sent a request, and use nickname in the request message.
    	final int uid=currentUser.get_id();
    	final String nickname=currentUser.getNickname();
    	
		listView = (ListView) findViewById(R.id.contact_mobile_list);
		final LayoutInflater inflater=LayoutInflater.from(this);
		adapter=new ArrayAdapter<ActionManager.Contact>(this,
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
				selectedContacts){
			class ViewHolder{
				ImageView mContactAvatar;
				TextView mContactName;
				TextView mContactMobile;
				TextView mLetterTitle;
				View firstLine;
				
				TextView request;
				TextView accept;
				TextView added;
				TextView  waitting;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// The holder is built once per inflated row and kept in its tag, so recycled rows
				// skip the findViewById lookups.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_contact_mobile_new, null);
					holder = new ViewHolder();
					holder.mContactAvatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
					holder.mContactName = (TextView) convertView.findViewById(R.id.contact_name);
					holder.mContactMobile = (TextView) convertView.findViewById(R.id.contact_mobile);
					holder.mLetterTitle = (TextView) convertView.findViewById(R.id.contact_catalog);
					holder.firstLine = convertView.findViewById(R.id.first_line);
					
					holder.request = (TextView) convertView.findViewById(R.id.new_friend_request);
					holder.accept = (TextView) convertView.findViewById(R.id.new_friend_accept);
					holder.added = (TextView) convertView.findViewById(R.id.new_friend_added);
					holder.waitting = (TextView) convertView.findViewById(R.id.new_friend_waitting);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				final ActionManager.Contact contact = getItem(position);
				int section = getSectionForPosition(position);
				// A row gets a header only when it is the first row of its letter; for example,
				// with contacts A, B, B the second B row finds position 1 for section 'B' and
				// shows only the divider line.
				if(position == getPositionForSection(section)){
					String strFirst = contact.sortletter;
					// The "#" group never gets a letter title, only the divider line.
					if(strFirst.compareTo("#") == 0){
						holder.mLetterTitle.setVisibility(View.GONE);
						holder.firstLine.setVisibility(View.VISIBLE);
					}else{
						holder.mLetterTitle.setVisibility(View.VISIBLE);
						holder.firstLine.setVisibility(View.GONE);
						holder.mLetterTitle.setText(strFirst);
					}
				}else{
					holder.mLetterTitle.setVisibility(View.GONE);
					holder.firstLine.setVisibility(View.VISIBLE);
				}
				 if (!TextUtils.isEmpty(contact.avatar)) {
						Together.getInstance().displayAvatar(contact.avatar, holder.mContactAvatar);
					} else {
						Together.getInstance().displayImageInLocal("drawable://2130837766", holder.mContactAvatar);
					}
				holder.mContactName.setText(contact.name);
				holder.mContactMobile.setText(contact.phoneNumber);
				
				final NewFriendAction contactAction=checkResult.get(contact.phoneNumber);
				
				// 1: request pending, 2: registered but not a friend, 3: friend, 6: not registered
				int state=6;
				if(contactAction!=null)
					state=contactAction.getState();
				// All four buttons are hidden first because a recycled row view may still show the
				// buttons of a contact in another state.
				holder.request.setVisibility(View.GONE);
         		holder.accept.setVisibility(View.GONE);
         		holder.added.setVisibility(View.GONE);
         		holder.waitting.setVisibility(View.GONE);
         		
             	switch(state){
             	case 1:
             		// A pending request shows the accept button only when another user sent it;
             		// when uid is the sender, the row shows the waiting label instead.
             		// contactAction is not null here because state 1 can only come from it.
             		if(uid!=contactAction.getFromId()){
             			holder.accept.setVisibility(View.VISIBLE);
             			holder.accept.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								actionManager.acceptNewFriend(contactAction.get_id(),new ActionManager.AcceptFriendCallback() {
									
									@Override
									public void onAcceptFriend(NewFriendAction newFriendAction,boolean succeed) {
										if(succeed){
											// Updates the cached action locally so the row redraws
											// as added without asking the server again; a friend's
											// row keeps the friend as toId, as the server's does.
											contactAction.setToId(contactAction.getFromId());
											contactAction.setState(3);
											adapter.notifyDataSetChanged();
										}
									}
								});
							}
						});
             		}else
             			holder.waitting.setVisibility(View.VISIBLE);
             		break;
             	case 2:
             		holder.request.setVisibility(View.VISIBLE);
             		holder.request.setText("添加");
             		holder.request.setOnClickListener(new View.OnClickListener() {
         				
         				@Override
         				public void onClick(View v) {
         					// Sends the request to the contact's user id from toId. On success,
         					// uid is recorded as the sender and the state becomes 1, so the redraw
         					// takes the waiting branch of case 1.
         					actionManager.newFriend(contactAction.getToId(), nickname+"邀请你成为好友",new ActionManager.NewFriendCallback() {
         						
         						@Override
         						public void onNewFriend(NewFriendAction newFriendAction,boolean succeed) {
         							if (succeed) {
										contactAction.setFromId(uid);
										contactAction.setState(1);
										adapter.notifyDataSetChanged();
									}
         						}
         					});
         				}
         			});
             		break;
             	case 3:
             		holder.added.setVisibility(View.VISIBLE);
             		break;
             	case 6:
             		holder.request.setVisibility(View.VISIBLE);
             		holder.request.setText("邀请");
             		holder.request.setOnClickListener(new View.OnClickListener() {
         				
         				@Override
         				public void onClick(View v) {
         					// Opens the SMS composer with the invite text and the share URL.
         					// Nothing is stored in checkResult, so the row stays in the invite
         					// state.
         					Uri smsToUri = Uri.parse("smsto:"+contact.phoneNumber);
         					Intent intent=new Intent(Intent.ACTION_SENDTO, smsToUri);
         					intent.putExtra("sms_body", "我正在使用众行天下参与户外活动，你也来吧，"+getString(R.string.share_url));
         					startActivity(intent);
         				}
         			});
             		break;
             	}
				return convertView;
			}
			
			public int getSectionForPosition(int position){
				// The section is the raw char code of the first sort letter; for example, "B"
				// gives 66.
				return getItem(position).sortletter.charAt(0);
			}
			
			
			public int getPositionForSection(int section) {
		        // A linear scan that returns the first index whose upper-cased first letter equals
		        // the section, or -1 if there is none. It runs for every row drawn, so its cost
		        // grows with the list size.
		        for (int i = 0; i < getCount(); i++) {
		        	 String sortStr = getItem(i).sortletter;
		             char firstChar = sortStr.toUpperCase().charAt(0);
		            if (firstChar == section) {
		                return i;
		            }
		        }
		        
		        return -1;
		    }
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		//sort letter 
		sideBar = (SideBar)findViewById(R.id.sidebar);
		sortLetterWindow = (TextView) findViewById(R.id.contact_dialog);
		//设置SideBar的textview 用来显示字母
		sideBar.setTextView(sortLetterWindow);
		//设置listview当sidebar 父滑动的时候
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = -1;
				// Scans the filtered list the adapter holds. If no contact starts with the touched
				// letter, position stays -1 and the list does not move.
				for(int i=0;i<adapter.getCount();i++){
					ActionManager.Contact contact = adapter.getItem(i);
					String sortStr = contact.sortletter;
					char firstChar = sortStr.toUpperCase().charAt(0);
					if(firstChar == s.charAt(0)){
						position = i;
						break;
					}
				}
				if(position != -1){
					listView.setSelection(position);
				}
				
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.contact_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change rebuilds the filtered list from allContacts using the trimmed text;
				// afterTextChanged only shows or hides the clear icon.
				String strContent = searchEdit.getText().toString().trim();
				notifyDataSetChanged(strContent);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()==0){
					deleteText.setVisibility(View.GONE);
				}else {
					deleteText.setVisibility(View.VISIBLE);
				}
			}
		});
        
        deleteText = (ImageView) findViewById(R.id.ic_delete_text);
         deleteText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which restores the full list.
				searchEdit.setText("");
			}
		});
         
		// The initial fill with an empty filter copies every contact, so the list shows before the
		// server answers.
		notifyDataSetChanged("");
		
		//请求服务器
		final ArrayList<String> mobileList=new ArrayList<String>();
		for(ActionManager.Contact contact:allContacts){
			mobileList.add(contact.phoneNumber);
		}
		actionManager.checkContacts(mobileList, new ActionManager.CheckContactsCallback() {
			
			@Override
			public void onCheckContacts(EntityManager.Result<NewFriendAction> result) {
				// Only main code 200 updates the map. Any other result leaves checkResult and the
				// rows as they were. Answers for the same number overwrite earlier ones.
				if(result.getMainCode()==200){
					List<NewFriendAction> rows=result.getRows();
					for(NewFriendAction friendAction:rows)
						checkResult.put(friendAction.getUserTel(), friendAction);
					adapter.notifyDataSetChanged();
				}
			}
		});
         
	}
	
	
	/**
	 * A contact matches when the first char of its sort letter equals the whole filter, or when
	 * its name contains the filter, both case-insensitive. For example, "b" matches every contact
	 * under B and any name containing "b", while "bo" can only match by name.
	 */
	public void notifyDataSetChanged(String filterType){
        selectedContacts.clear();
        if(TextUtils.isEmpty(filterType)){
	        for (ActionManager.Contact contact : allContacts) {
	            selectedContacts.add(contact);
	        }
        }else{
        	for (ActionManager.Contact contact : allContacts) {
        		String nickname = contact.name.toLowerCase();
        		String firstchar = contact.sortletter.toLowerCase().substring(0, 1);
        		if(firstchar.equals(filterType.toLowerCase()) || nickname.contains(filterType.toLowerCase())){
        			selectedContacts.add(contact);
        		}
        	}
        }
        adapter.notifyDataSetChanged();
    }
	
	public void display(String content){
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts as back; any other item goes to the superclass, whose result is
		// returned.
		boolean rt = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			rt = super.onOptionsItemSelected(item);
			break;
		}
		return rt;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For an ArrayAdapter, the item id equals the position, so id indexes the filtered list
		// the same way position does.
		final ActionManager.Contact contact=adapter.getItem((int)id);
		if(contact!=null){
			// For a known number, states 2 and 3 open the profile at toId and state 1 opens the
			// other party's profile; any other state does nothing.
			if(checkResult.containsKey(contact.phoneNumber)){
				final NewFriendAction mobileUser=checkResult.get(contact.phoneNumber);
				if(mobileUser!=null){
					switch(mobileUser.getState()){
					case 3:
						Utils.showUserProfile(this, mobileUser.getToId());
						break;
					case 2:
						Utils.showUserProfile(this, mobileUser.getToId());
						break;
					case 1:
						// Here uid comes from the stored "userId" profile value, with -1 when it
						// is absent, not from getMyself as in initView.
						int uid=Together.getInstance().getUserProfile().getInt("userId", -1);
						// Picks whichever side is not the current user; for example, with uid 5,
						// fromId 9 and toId 5 this gives 9, and with fromId 5 it gives toId.
						int friendId=uid!=mobileUser.getFromId()?mobileUser.getFromId():mobileUser.getToId();
						Utils.showUserProfile(this, friendId);
						break;
					}
				}
			}else{
				// A number the server has not answered for gets the same SMS invite as the row's
				// invite button.
				Uri smsToUri = Uri.parse("smsto:"+contact.phoneNumber);
				Intent intent=new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", "我正在使用众行天下参与户外活动，你也来吧，"+getString(R.string.share_url));
				startActivity(intent);
			}
		}
	}
}
