/*
 * Shows the locally stored users, except one fixed nickname, as a list grouped by sort letter, and
 * returns the user's pick as the activity result. onCreate sets up the action bar and confirm
 * button, then calls initView. initView loads and sorts allContactList, wires the adapter, side
 * bar, search box and clear icon, and fills the list through notifyDataSetChanged. The adapter and
 * side bar read currentContactList and sectionMap, which notifyDataSetChanged rebuilds together
 * for each query. In single-choice mode a row tap finishes at once; in multiple-choice mode taps
 * collect users in selection until the confirm button returns them.
 */
package com.norbevan.together.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.Together;
import com.welranex.together.entities.User;
import com.welranex.together.ui.sortlistview.SideBar;
import com.welranex.together.utils.CharacterParser;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectFriendsActivity extends ActionBarActivity {

	private ImageView mDeleteText;

	/**
	 * Intent extra read in onCreate: 1 gives single choice, and any other value, including a
	 * missing extra (default 2), takes the multiple-choice branches.
	 */
	public static final String ARG_MODE = "mode";
	/**
	 * Result extra key: it holds an ArrayList of the chosen users in multiple-choice mode, or a
	 * single User carrying only an id in single-choice mode.
	 */
	public static final String ARG_SELECTION = "selection";

    final CharacterParser mCharacterParser = CharacterParser.getInstance();
	
	private EditText mSearchEdit;
	private ListView mListView;
	private TextView mConfirmBtn;
	private SideBar mSideBar;
	private TextView mSortLetterWindow;

	/**
	 * Keyed by user id, so checking the same contact twice keeps one entry, and unchecking removes
	 * it by id.
	 */
	private HashMap<Integer, User> selection = new HashMap<Integer, User>();
	
	private ArrayAdapter<User> mAdapter;

	/**
	 * Backing list of mAdapter. It is cleared and refilled in place, never replaced, so the
	 * adapter keeps seeing the same instance.
	 */
	public List<User>		currentContactList	= new ArrayList<User>();
	public List<User>		allContactList		= new ArrayList<User>();
	
    /**
     * Maps each sort letter to the first position in currentContactList holding that letter;
     * getView shows a group header only at that position.
     */
    private HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();
    
    // 1: single choice, 2: multiple choice
    private int choiceType = 2;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friends);

		ActionBar actionBar = getSupportActionBar();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View cView = inflater.inflate(R.layout.common_top_right_button2, null);
		actionBar.setCustomView(cView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		
	    // Read before any row is drawn, since getView branches on choiceType for every row.
	    choiceType = getIntent().getIntExtra(ARG_MODE, 2);

	    mConfirmBtn = (TextView) actionBar.getCustomView().findViewById(R.id.btn_common);
	    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        // An empty selection keeps the activity open and shows a toast instead of returning an
	        // empty list.
	        if (selection.size() == 0) {
	  	      display("请至少选择一名好友");
	        } else {
	          ArrayList<User> selectedList = new ArrayList<User>();
	          selectedList.addAll(selection.values());
	          Intent intent = new Intent();
	          intent.putExtra(ARG_SELECTION, selectedList);
	          setResult(RESULT_OK, intent);
	          finish();
	        }
	      }
	    });

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("选择好友");
		
		initView();
	}

	
	protected void initView() {
		// The where clause drops users with that one nickname; the result is sorted before
		// filtering so that each sort letter forms one contiguous run.
		allContactList.addAll(Together.getInstance().getUserManager()
				.findUsersInLocal("nickname <> '众行助手'", null, null));
	
		sortByPinyin();
		
		mListView = (ListView) findViewById(R.id.contact_list);
    	
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Rows are drawn from currentContactList, which stays empty until the
		// notifyDataSetChanged("") call at the end of initView.
		mAdapter = new ArrayAdapter<User>(this, android.R.layout.simple_list_item_1, android.R.id.text1, currentContactList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
			      ViewHolder holder;
			      if (convertView == null) {
			        convertView = inflater.inflate(R.layout.listitem_select_friends, null);
			        holder = new ViewHolder();
			        holder.mContactAvatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
			        holder.mContactName = (TextView) convertView.findViewById(R.id.contact_name);
			        holder.mContactCheck = (CheckBox) convertView.findViewById(R.id.contact_checkbox);
			        holder.mLetterTitle = (TextView)convertView.findViewById(R.id.contact_catalog);
	                holder.firstLine= convertView.findViewById(R.id.first_line);
			        convertView.setTag(holder);
			      } else {
			        holder = (ViewHolder) convertView.getTag();
			      }
			      final User contact = getItem(position);
			      
			      // 当前联系人所属分类的首字母
	              String section = contact.getSortletter();
	              
	              // Example: sorted contacts A-alice, A-amy, B-bob give sectionMap {A:0, B:2}, so
	              // rows 0 and 2 show headers "A" and "B" and row 1 shows only the divider line.
	              if(sectionMap.containsKey(section)){
		              // 如果当前位置等于该分类首字母的位置
		              if (position == sectionMap.get(section)) {
		        		  String strFirst = contact.getSortletter();
			        		// The "#" group never gets a letter header; its first row shows the
			        		// divider line like a mid-group row.
			        		if (strFirst.compareTo("#") == 0) {
								holder.mLetterTitle.setVisibility(View.GONE);
	        					holder.firstLine.setVisibility(View.VISIBLE);
			        		} else {
								//显示该分组标识
								holder.mLetterTitle.setVisibility(View.VISIBLE);
								holder.firstLine.setVisibility(View.GONE);
								//并显示赋值
		   		   				holder.mLetterTitle.setText(strFirst);
							}
		              } else {
			              //否则，隐藏首字母
		            	  holder.mLetterTitle.setVisibility(View.GONE);
	        			  holder.firstLine.setVisibility(View.VISIBLE);
		              }
	              }else{
	            	  holder.mLetterTitle.setVisibility(View.GONE);
        			  holder.firstLine.setVisibility(View.VISIBLE);
	            	  
	              }
	              
	              String picurl = contact.getAvatar();
		          if(!TextUtils.isEmpty(picurl)){
					//设置头像
		        	  Together.getInstance().displayAvatar(picurl, holder.mContactAvatar);
		          }else{
		        	  // Users without an avatar URL get a fixed drawable image, so a recycled row
		        	  // never keeps the previous contact's picture.
		        	  Together.getInstance().displayImageInLocal("drawable://2130837766", holder.mContactAvatar);
		          }
				  holder.mContactName.setText(contact.getNickname());
				  // Single choice hides the checkbox, and a tap returns at once; the returned User
				  // is new and has only the id copied.
				  if (choiceType == 1) {
					  	holder.mContactCheck.setVisibility(View.GONE);
					    convertView.setOnClickListener(new View.OnClickListener() {
					      @Override
					      public void onClick(View v) {
				              User user = new User();
				              user.set_id(contact.get_id());					    	  
				              Intent intent = new Intent();
				              intent.putExtra(ARG_SELECTION, user);
				              setResult(RESULT_OK, intent);
				              finish();
					      }
					       
					    });
				  } else {
				    // 复用的视图仍带着上一个联系人的监听器，先移除再设置勾选状态
				    holder.mContactCheck.setOnCheckedChangeListener(null);
				    holder.mContactCheck.setChecked(selection.containsKey(contact.get_id()));
				    holder.mContactCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				      @Override
				      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    	onCheckChanged(contact, isChecked);
				      }
				    });
					final CheckBox checkBox = holder.mContactCheck;
				    convertView.setOnClickListener(new View.OnClickListener() {
				      @Override
				      public void onClick(View v) {
					      // The new state comes from selection rather than from the checkbox.
					      // setChecked then fires the checkbox listener, which repeats the same
					      // put or remove with no further effect.
					      boolean checked = !(selection.containsKey(contact.get_id()));
					        onCheckChanged(contact, checked);
					        checkBox.setChecked(selection.containsKey(contact.get_id()));
					      }
					    });
				  }
				  return convertView;
			}
			
			  // Updates selection and relabels the confirm button with the count, e.g. three picks
			  // give "确定(3)" and zero picks give plain "确定".
			  private void onCheckChanged(final User contact, boolean isChecked) {
			      if (isChecked) {
			        selection.put(contact.get_id(), contact);
			      } else {
			        selection.remove(contact.get_id());
			      }
			      if (selection.size() > 0) {
			        mConfirmBtn.setText("确定" + "(" + selection.size() + ")");
			      } else {
			        mConfirmBtn.setText("确定");
			      }
			  }
			
	          // Caches the row's child views in the row tag, so recycled rows skip findViewById.
	          class ViewHolder {
	        	View firstLine;
	            TextView mLetterTitle;
	            ImageView mContactAvatar;
			    TextView mContactName;
			    CheckBox mContactCheck;
	          }
			
		};
		
		mListView.setAdapter(mAdapter);
        
        mSideBar = (SideBar) findViewById(R.id.sidebar);
        mSortLetterWindow = (TextView) findViewById(R.id.contact_dialog);
        mSideBar.setTextView(mSortLetterWindow);
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String letter) {
                        int position = -1;

                            // Linear scan for the first row whose sort letter starts, after
                            // upper-casing, with the touched letter. This is the start of that
                            // letter's run because the list is sorted.
                            for(int i=0;i<mAdapter.getCount();i++){
								String sortStr = mAdapter.getItem(i).getSortletter();
								char firstChar = sortStr.toUpperCase().charAt(0);
								if (firstChar == letter.charAt(0)) {
									position = i;
									break;
								}
                            }
                        // A letter with no contacts in the current, possibly filtered, list leaves
                        // the scroll position unchanged.
                        if (position != -1) {
                            mListView.setSelection(position);
                        }
                    }
                });
        
		// 搜索框
		mSearchEdit = (EditText) findViewById(R.id.contact_search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters with the trimmed text, so input made only of spaces
				// shows the full list. mDeleteText is read when the callback runs, so assigning it
				// below is early enough.
				notifyDataSetChanged(mSearchEdit.getText().toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mDeleteText.setVisibility(View.GONE);
				} else {
					mDeleteText.setVisibility(View.VISIBLE);
				}
			}
		});

		// 删除
		mDeleteText = (ImageView) findViewById(R.id.ic_delete_text);
		mDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher above, which restores the full list and
				// hides this icon.
				mSearchEdit.setText("");
			}
		});
		notifyDataSetChanged("");
	}
	
	
  /**
   * Rebuilds currentContactList and sectionMap from allContactList for the given filter, then
   * redraws. An empty filter keeps every contact.
   */
  public void notifyDataSetChanged(String filterType) {
    currentContactList.clear();
    sectionMap.clear();

		for(User contact : allContactList){
			String sortletter = contact.getSortletter();
			
			if (TextUtils.isEmpty(filterType)) {
				currentContactList.add(contact);
				if(!sectionMap.containsKey(sortletter)){
					// Only the first contact of each letter is recorded, and it is recorded
					// against the filtered positions, so headers stay correct after filtering.
					sectionMap.put(sortletter, currentContactList.size()-1);
				}
			}else{
				String nickname = contact.getNickname().toLowerCase();
				// A contact matches if its sort letter equals the filter, or its nickname contains
				// it, ignoring case. For example, filter "b" keeps sort letter "B" and nickname
				// "Robert".
				if (TextUtils.equals(sortletter.toLowerCase(), filterType.toLowerCase())|| nickname.contains(filterType.toLowerCase())){
					currentContactList.add(contact);
					if(!sectionMap.containsKey(sortletter)){
						sectionMap.put(sortletter, currentContactList.size()-1);
					}
				}
			}
		}
		
	    mAdapter.notifyDataSetChanged();
	  }
  
  
  /**
   * Short toast centred on screen, used to warn that no friend is selected.
   */
  public void display(String content){
	    Toast toast = Toast.makeText(SelectFriendsActivity.this, content, Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
  }
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// The up arrow behaves exactly like the back button.
		case android.R.id.home:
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
   * Sorts allContactList in place by the whole sort-letter string. It must run before
   * notifyDataSetChanged, whose section positions assume contiguous groups.
   */
  private void sortByPinyin() {
    Collections.sort(allContactList, new Comparator<User>() {
      @Override
      public int compare(User lhs, User rhs) {
    	  final String sortString1 = lhs.getSortletter();
    	  final String sortString2 = rhs.getSortletter();
          // Contacts with an empty sort letter go first, then "#", the letters and "@" last,
          // whichever side each is on.
          if (TextUtils.isEmpty(sortString1)){
        	  return TextUtils.isEmpty(sortString2) ? 0 : -1; 
          }else if (TextUtils.isEmpty(sortString2)){
        	  return 1; 
          } else {
            // Mapping "@" to "{" places it after both upper- and lower-case letters in character
            // order.
            return sortString1.replace("@", "{").compareTo(sortString2.replace("@", "{"));
          }
      }
    });
  }
	
}
