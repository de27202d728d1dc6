/*
 * Shows one user's moments as an album: a header with the user's name, signature and avatar, then
 * one row per moment with its text, an optional link card or picture grid, and a month and day
 * label on the first row of each day. When the shown user is the signed-in user, the header offers
 * creating a moment and rows offer deletion. onCreateView builds the list, sizes picture cells and
 * starts the loader, whose callback rebuilds the day map and refreshes the list. The adapter,
 * loader callback and reloadData share one moments list.
 */
package com.welranex.together.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.EntitiesLoader;
import com.welranex.together.EntityManager;
import com.welranex.together.MomentManager;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.User;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 相册
 * 
 */
public class AlbumFragment extends Fragment {

    /** The fragment argument holding the id of the user whose album is shown. */
    public static final String ARG_USER_ID = "uid";

    /**
     * Side length in pixels of each square picture cell, computed once in onCreateView from the
     * screen width.
     */
    private int pictureWidth;
    private int screenWidth;
    /**
     * The same list object is handed to the loader and read by the adapter and the loader
     * callback, so it must not be replaced, only cleared.
     */
    private ArrayList<Moment> moments;
    private BaseAdapter adapter;
    private XListView listView;
    private EntitiesLoader<Moment> loader;
    private EntitiesLoader.EntitiesLoadCallBack<Moment> loaderCallBack;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private AlbumFragmentListener listener;
    // first list position of each day, so the date is shown only once per day
    private HashMap<String,Integer> sectionMap=new HashMap<String,Integer>();
    /**
     * Both default to -1, so with no argument and no stored profile id the two match and the album
     * is treated as the user's own.
     */
    private int userId =-1;
	private int myId = -1;

    /**
     * Indexed by month minus one, so index 0 through 11.
     */
    static final String[] MONTHS ={
       "一月", "二月", "三月", "四月", "五月", "六月",
        "七月", "八月", "九月", "十月", "十一月", "十二月" };
    /**
     * Returns a new instance of this fragment for the given user id.
     */
    public static AlbumFragment newInstance(int uid) {
        // The id travels in the arguments bundle and is read back in onCreate.
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumFragment() {

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId keeps its default of -1.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_USER_ID);
        }
		// The signed-in user's id, compared with userId throughout to decide the own-album
		// features.
		myId = Together.getInstance().getUserProfile().getInt("userId", -1);
        // Created here so that initLoader, called later from onCreateView, can pass this list to
        // the loader.
        moments=new ArrayList<Moment>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_album, container, false);

        listView = (XListView) rootView.findViewById(R.id.my_album_list);
        listView.setDivider(null);

		final View listHeader = inflater.inflate(R.layout.fragment_album_header, null);

		updateUserInfo(listHeader);
		// The camera line is shown only on the user's own album, and its click handler is wired
		// only in that case.
		listHeader.findViewById(R.id.camera_line).setVisibility(userId == myId ? View.VISIBLE : View.GONE);
		if (userId == myId) {
			listHeader.findViewById(R.id.create_moment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != listener) {
						listener.onShareMoment();
					}
				}
			});
		}

        listView.addHeaderView(listHeader);

        adapter = createAdapter();

        listView.setAdapter(adapter);
        listView.setDividerHeight(0);	        
        // Loading more starts disabled; the loader callback turns it on only while the loader
        // reports more history.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Requests the next batch with the same callback, which rebuilds the day map over
                // the whole list.
                loader.loadEntities(loaderCallBack);
            }

        });
        
        WindowManager wm = getActivity().getWindowManager(); 
		 
        Display display = wm.getDefaultDisplay(); 
		 
        screenWidth = display.getWidth();
        
		 
        // Three cells share what is left after 110 dp and two 5 dp gaps; on a 1080 px screen at
        // density 3 that is (1080 - 330 - 2 * 15) / 3 = 240 px.
        pictureWidth = (screenWidth - Dp2Px(getActivity(), 110) - Dp2Px(
						getActivity(), 5) * 2) / 3;

        // Runs last because the first load's callback uses listView and adapter, both set above.
        initLoader();
        return rootView;
    }

    private BaseAdapter createAdapter() {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final Gson gson = new Gson();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA); 
        final SimpleDateFormat myd = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
        // Fixed when the adapter is built, so rows compare against that day for as long as this
        // adapter lives.
        final String today =myd.format(new Date(System.currentTimeMillis())); 
        return new BaseAdapter() {

            @Override
            public int getCount() {
                return moments.size();
            }

            @Override
            public Object getItem(int position) {
                return moments.get(position);
            }

            @Override
            public long getItemId(int position) {
                return moments.get(position).get_id();
            }
            // Caches each row's child views on the row's tag so a recycled row skips the lookups.
            private class ViewHolder {
            	 private TextView notion;
            	 private RelativeLayout link;
                 private ImageView linkIcon;
                 private TextView linkTitle;
                 private NoScrollGridView pictures;
                 private TextView context;
                 private TextView created;
                 private TextView today;
                 private TextView month;
                 private TextView day;
                 private TextView delete;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	ViewHolder holder;
				final Moment moment = (Moment) getItem(position);
				// A null convertView means a fresh row; otherwise the holder stored on the
				// recycled row is reused.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(
							R.layout.listitem_mymoment, parent, false);
					holder.notion = (TextView) convertView
							.findViewById(R.id.moment_notion);
					holder.link = (RelativeLayout) convertView
	                        .findViewById(R.id.moment_link);
					holder.linkIcon = (ImageView) convertView
	                        .findViewById(R.id.moment_link_icon);
					holder.linkTitle = (TextView) convertView
	                        .findViewById(R.id.moment_link_title);
					holder.pictures = (NoScrollGridView) convertView
	                        .findViewById(R.id.moment_pictures);
					holder.today = (TextView) convertView
							.findViewById(R.id.tv_today_info);
					holder.month = (TextView) convertView
							.findViewById(R.id.moment_month);
					holder.day = (TextView) convertView
							.findViewById(R.id.moment_day);
					holder.delete = (TextView) convertView
							.findViewById(R.id.moment_delete);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Day key in the same yyyy-MM-dd form used for sectionMap keys.
				String sortLetter=myd.format(new Date(moment.getCreated()));
				// The today label can appear only on the first row of another user's album, and
				// only when that moment's day equals today.
				if(position!=0 || userId==myId){
					holder.today.setVisibility(View.GONE);
				}else{
					if(!TextUtils.isEmpty(sortLetter) && sortLetter.equals(today))
					 holder.today.setVisibility(View.VISIBLE);	
				}
				// The delete handler is set again on every bind so it captures the moment now
				// shown in this possibly recycled row.
				if(userId==myId){
					holder.delete.setVisibility(View.VISIBLE);
					holder.delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								SimpleDialogFragment
									.createBuilder(getActivity(),
											getActivity()
													.getSupportFragmentManager(),
											new ISimpleDialogListener() {
												@Override
												public void onPositiveButtonClicked( int requestCode) {
													// The list reloads only when the delete call reports
													// success.
													Together.getInstance()
															.getMomentManager().deleteMoment(moment.get_id(),new MomentManager.OnDeleteMomentCallback(){
																@Override
																public void onExecute(
																		boolean resultCode) {
																	if(resultCode){
																		reloadData();
																	}
																}
														});
												}

												@Override
												public void onNegativeButtonClicked(
														int requestCode) {
												}
	
											})
									.setTitle("提示").setMessage("确定删除吗?")
									.setPositiveButtonText("删除")
									.setNegativeButtonText("取消")
									.setRequestCode(0).setTag("custom-tag").show();
							}
				});
				}else{
					holder.delete.setVisibility(View.GONE);
				}

				// A row shows the date only if it is the first row recorded for its day; rows of
				// today's moments never get a map entry and stay blank.
				if (sectionMap.containsKey(sortLetter)
						&& position == sectionMap.get(sortLetter)) {
					// In yyyy-MM-dd, characters 5 to 6 are the month and 8 to 9 the day, so a key
					// ending in 03-07 shows MONTHS[2] and 7.
					int thisMonth=Integer.parseInt(sortLetter.substring(5, 7))-1;
					int thisDay=Integer.parseInt(sortLetter.substring(8, 10));
					holder.month.setText(MONTHS[thisMonth]);
					holder.day.setText(""+thisDay);
				} else {
					holder.month.setText("");
					holder.day.setText("");
				}

                final String notion = moment.getNotion();
                if (TextUtils.isEmpty(notion)) {
                	holder.notion.setVisibility(View.GONE);
                } else {
                	holder.notion.setVisibility(View.VISIBLE);
                	holder.notion.setText(notion);
                }
                
                final int type = moment.getType();

                // Type 1 content is JSON for a Link and shows the link panel. Type 2 content is a
                // JSON array of image URLs and shows the picture grid. Other rows show neither.
                holder.link.setVisibility(View.GONE);
                holder.pictures.setVisibility(View.GONE);
                if (Moment.TYPE_LINK == type) {

                    // Gson returns null for null content, leaving the panel hidden; malformed JSON
                    // throws JsonSyntaxException out of getView.
                    final Link link = gson.fromJson(moment.getContent(), Link.class);
                    if (link != null) {
                        TextView title = (TextView) convertView.findViewById(R.id.moment_link_title);
                        title.setText(link.getTitle());

						String iconUrl = link.getIcon();

						Together.getInstance().displayImage(iconUrl, holder.linkIcon);

                        holder.link.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onLinkClick(link.getUrl());
                            }
                        });

                        // Stores the parsed link on the panel alongside the click handler that
                        // opens its URL.
                        holder.link.setTag(link);
                        
                        holder.link.setVisibility(View.VISIBLE);
                    }

                } else if (Moment.TYPE_PICTURES == type) {

                    // The anonymous TypeToken subclass keeps the generic type so Gson builds an
                    // ArrayList of String.
                    final ArrayList<String> pa = gson.fromJson(moment.getContent(), new TypeToken<ArrayList<String>>() {
                    }.getType());
                    
                    if (pa != null) {
                        // A new inner adapter is attached on every bind, so the grid always
                        // reflects the current row's image list.
                        holder.pictures.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return pa.size();
                            }

                            @Override
                            public Object getItem(int position) {
                                return pa.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public View getView(final int i, View itemView, ViewGroup parent) {

                                if (itemView == null) {
                                    itemView = View.inflate(AlbumFragment.this.getActivity(), R.layout.griditem_moment, null);
                                }

                                ImageView iv = (ImageView) itemView.findViewById(R.id.moment_image);

								Together.getInstance().displayImage(pa.get(i), iv);

                                // Forces each cell to pictureWidth by pictureWidth, making images
                                // square.
                                AbsListView.LayoutParams param = new AbsListView.LayoutParams(pictureWidth, pictureWidth);
                                itemView.setLayoutParams(param);
                                return itemView;
                            }
                        });

                        holder.pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            	// Passes the whole image list, the tapped index and the moment's
                            	// text so the listener can show the full set.
                            	listener.onPictureClick(pa, position,notion);
                            }
                        });
                        holder.pictures.setVisibility(View.VISIBLE);
                    }
                }

                return convertView;
            }
        };
    }
    private void initLoader(){
    	  // Runs after each load: rebuilds the map from each day to the first list index with that
    	  // day, then updates the load-more state and redraws.
    	  loaderCallBack = new EntitiesLoader.EntitiesLoadCallBack<Moment>() {
              @Override
              public void onEntitiesLoad(EntityManager.Result<Moment> result, boolean success) {
            	  // Cleared first because the loop scans the whole list, including entries from
            	  // earlier loads.
            	  sectionMap.clear();
            	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);   
            	  String today =sdf.format(new Date(System.currentTimeMillis())); 
            	  String sortLetter = null;
                  for(int i = 0; i < AlbumFragment.this.moments.size(); i ++){
                	  sortLetter=sdf.format(new Date(AlbumFragment.this.moments.get(i).getCreated()));
                	  // Today's moments get no entry, so no row of today shows a month and day.
                	  if(sortLetter.equals(today)){
                		  continue;
                	  }
                	  if(!sectionMap.containsKey(sortLetter)){
                		  sectionMap.put(sortLetter, i);
                	  }
                  }
                  listView.stopLoadMore();
                  if (loader.isNoHistoryData()){
                      listView.setPullLoadEnable(false);
                  } else {
                      listView.setPullLoadEnable(true);
                  }
                  
                  adapter.notifyDataSetChanged();
                  listView.refreshDrawableState();
              }
          };
    	 
    	  // The loader receives moments itself; the callback and adapter read the same list
    	  // afterwards.
    	  loader = new EntitiesLoader<Moment>("https://im.appsite.example/moments", new TypeToken<ArrayList<Moment>>() {}.getType(), moments);
          HashMap<String, String> args = new HashMap<String, String>();
          // Limits results to the shown user's moments, ordered by creation time descending.
          args.put("authorId", "" + userId);
          args.put("desc", "created");
          loader.setArguments(args);
          // Starts the first load at once, while the view is being created.
          loader.loadEntities(loaderCallBack);
    }
    /**
     * Clearing first means the next load rebuilds the list from the start; used after a successful
     * delete.
     */
    public void reloadData(){
    	moments.clear();
    	loader.loadEntities(loaderCallBack);
    	 
    }

    /**
     * Shows your own profile directly. For another user it uses the local copy if there is one,
     * otherwise it fetches asynchronously and fills the header only when the result is non-null
     * and the album is still shown.
     */
    public void updateUserInfo(final View listHeader){
        Together together = Together.getInstance();
        UserManager userManager = together.getUserManager();
        if(userId==myId){
        	User currentUser = together.getMyself();
            refreshUserDisplay(listHeader, currentUser);
        }else{
            User currentUser = userManager.findUserByIdInLocal(userId);
            if (currentUser == null) {
                userManager.fetchUserById(userId, new UserManager.FetchUserCallBack() {
                    @Override
                    public void onFetchUser(User user) {
                        if(user != null && isAdded()){
                        	AlbumFragment.this.refreshUserDisplay(listHeader,user);
                        }
                    }
                });
            } else {
            	AlbumFragment.this.refreshUserDisplay(listHeader,currentUser);
            }
        }
    }

	/**
	 * Fills the header from the given user, sets the host's title to the nickname joined with the
	 * moments tab label, and opens the user's profile when the avatar is tapped.
	 */
	public void refreshUserDisplay(View listHeader, final User user) {

        ((TextView) listHeader.findViewById(R.id.user_nickname)).setText(user.getNickname());
		listener.setTitleName(user.getNickname() + "的" + getString(R.string.tab_moments));
        ((TextView) listHeader.findViewById(R.id.user_signature)).setText(user.getSignature());
		final ImageView ivAvatar = (ImageView) listHeader.findViewById(R.id.user_avatar);

		Together.getInstance().displayAvatar(user.getAvatar(), ivAvatar);
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showUserProfile(getActivity(), user.get_id());
            }
        });

	}

    /**
     * Multiplies by display density and adds 0.5 before truncating, which rounds to nearest; 5 dp
     * at density 1.5 gives 7.5 + 0.5 = 8.
     */
    public static int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

   /**
    * Callbacks the host activity must provide; onAttach rejects any activity that does not
    * implement it.
    */
   public interface AlbumFragmentListener {
        public void onShareMoment();
        public void onLinkClick(String url);
        public void setTitleName(String userName);
        public void onPictureClick(ArrayList<String> pa, int i,final String notion);
    }

    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);

        try {
          // The cast fails for a host without the interface, and the rethrown exception names the
          // activity in its message.
          listener = (AlbumFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlbumFragmentListener");
        }
	}
	
    @Override
	public void onDetach() {
    	super.onDetach();
    	// Dropped so the detached fragment holds no reference to the activity.
    	listener = null;
    }
}
