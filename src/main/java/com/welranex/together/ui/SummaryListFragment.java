/*
 * Shows the list of chat summaries, loaded from SummaryContentProvider by a CursorLoader newest
 * first, and builds each row in a custom adapter that turns the current cursor row into a Summary.
 * Creating the fragment also asks the ChatroomManager to resend and then fetch chatrooms. Each row
 * has a swipe layout that reveals a delete action. The shared `index` field remembers the position
 * of the last swiped-open row, so opening another row closes it and a tap closes it instead of
 * reporting a click. Item clicks go to the host activity, which onAttach requires to implement
 * SummaryListFragmentListener.
 */
package com.welranex.together.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welranex.together.ChatroomManager;
import com.welranex.together.Together;
import com.welranex.together.cp.SummaryContentProvider;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Summary;
import com.welranex.together.ui.dialogs.CustomListDialogFragment;
import com.welranex.together.ui.dialogs.ICustomDialogListener;
import com.welranex.together.utils.EmojiUtil;
import com.welranex.together.utils.TimeUtil;
import com.norbevan.together.R;
import com.norbevan.together.ui.slide.SwipeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SummaryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Bundle key under which newInstance stores the title and onCreate reads it back.
	 */
	private static final String ARG_TITLE = "section_number";
	
	/**
	 * Column positions within PROJECTION, from "_id" at 0 to "peer" at 7; getView reads the cursor
	 * through them, so they must change together with PROJECTION's order.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_TITLE = 1;
	private static final int INDEX_ICON = 2;
	private static final int INDEX_CONTENT = 3;
	private static final int INDEX_UPDATED = 4;
	private static final int INDEX_NEW_COUNT = 5;
	private static final int INDEX_TYPE = 6;
	private static final int INDEX_PEER = 7;
	
	/**
	 * Columns the loader requests; their order defines the INDEX_ constants above.
	 */
	static final String[] PROJECTION = new String[] { "_id",
		"title", "icon", "content",
		"updated", "newCount", "type", "peer" };

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private SummaryListFragmentListener listener;
	private ListView lvSummary;
	private String title;
	/**
	 * List position of the row whose swipe layout was last opened, or -1 for none; it is cleared
	 * on tap-close and whenever the loader delivers or resets data, since positions may then
	 * change.
	 */
	private int index = -1;
	SimpleCursorAdapter adapter;
	
	/**
	 * Returns a new instance of this fragment for the given title.
	 */
	public static SummaryListFragment newInstance(String title) {
		// The title travels in the arguments, so the framework restores it when it recreates the
		// fragment.
		SummaryListFragment fragment = new SummaryListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public String getTitle() {
		return title;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null if the fragment was built without newInstance; the title then stays
		// null.
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
		}
		// Runs on every onCreate, including when the fragment is recreated.
		syncChatrooms();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_summary, container,
				false);
		initView(root);
		return root;
	}

	public void initView(View root) {
		setHasOptionsMenu(true);
		lvSummary = (ListView) root.findViewById(R.id.lvSummary);
		// The ivEmpty view is shown while the adapter has no rows, including before the first
		// load, when the cursor is null.
		lvSummary.setEmptyView(root.findViewById(R.id.ivEmpty));
		
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// One formatter per view, shared by all rows; it turns the updated time into text that
		// TimeUtil.getLastestTimeForSummary converts into the shown label.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// The adapter starts with no cursor until onLoadFinished swaps one in. getView is fully
		// overridden and inflates item_summary itself, so the from/to arrays and listitem_summary
		// do no binding here.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.listitem_summary, null,
				new String[]{"icon", "title", "content", "newCount", "updated", "type", "peer"}, 
				new int[]{R.id.leader_avatar, R.id.summary_title, R.id.summary_content, R.id.summary_new_count, R.id.latest_date_time}, 0){
			// Caches a row's child views on the recycled view, so findViewById runs only when a
			// row is first inflated.
			private class ViewHolder{
				private ImageView icon;
				private TextView title, content, updated, newCount;
				private LinearLayout actionLayout;
				private TextView tvDelete;
				private SwipeLayout swipeLayout;
				private RelativeLayout newCountArea;
			}

			@SuppressLint("ResourceAsColor") 
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// For a cursor adapter, getItem moves the cursor to this position and returns it,
				// so the reads below come from this row.
				Cursor cursor = (Cursor)getItem(position);
				ViewHolder holder;
				if(convertView == null){
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_summary, parent, false);
					View contentView = convertView.findViewById(R.id.contentLayout);
					holder.icon = (ImageView) contentView.findViewById(R.id.leader_avatar);
					holder.title = (TextView) contentView.findViewById(R.id.summary_title);
					holder.content = (TextView) contentView.findViewById(R.id.summary_content);
					holder.newCount = (TextView) contentView.findViewById(R.id.summary_new_count);
					holder.newCountArea = (RelativeLayout) contentView.findViewById(R.id.summary_new_count_area);
					holder.updated = (TextView) contentView.findViewById(R.id.latest_date_time);
					holder.swipeLayout = (SwipeLayout)convertView.findViewById(R.id.swipeLayout);
					holder.actionLayout = (LinearLayout)convertView.findViewById(R.id.actionLayout);
					holder.tvDelete = (TextView)convertView.findViewById(R.id.textDelete);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				// A fresh Summary for each bind; the listeners below capture it, so they act on
				// this row's id rather than on whatever row the recycled view showed before.
				final Summary summary = new Summary(cursor.getInt(INDEX_ID), cursor.getString(INDEX_TITLE), 
						cursor.getString(INDEX_ICON), cursor.getString(INDEX_CONTENT), cursor.getLong(INDEX_UPDATED), 
						cursor.getInt(INDEX_NEW_COUNT), cursor.getInt(INDEX_TYPE), cursor.getString(INDEX_PEER));
				// Uses the keyed form of setTag with a resource id as key, so the ViewHolder tag
				// stays intact.
				convertView.setTag(R.layout.listitem_summary, summary);
				
				// Hidden on every bind, so a recycled view never shows an earlier row's action
				// state.
				holder.actionLayout.setVisibility(View.GONE);
				holder.tvDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Together.getInstance().getChatroomManager().deleteSummary(summary.get_id());
					}
				});
				holder.swipeLayout.setOnSlide(new SwipeLayout.onSlideListener() {
					@Override
					public void onSlided(boolean isSlide) {
						// Before a newly opened row is recorded, the previously opened one is
						// reverted. Its list position becomes a child index by subtracting the
						// first visible position: index 12 with position 10 first gives child 2.
						// If that row has scrolled off screen, getChildAt returns null and nothing
						// is reverted.
						if(isSlide == true){
							if(index != -1){
								 View item = lvSummary.getChildAt(index - lvSummary.getFirstVisiblePosition());
								 if(item != null){
									 SwipeLayout swipeLayout = (SwipeLayout)item.findViewById(R.id.swipeLayout);
									 swipeLayout.revert();
								 }
						    }
							index = position;
						}
					}
					@Override
					public void onClick() {
						// A tap while the recorded row is still dragged open only closes it and
						// clears index; otherwise the position and the summary's id go to the host
						// activity.
						View item = lvSummary.getChildAt(index - lvSummary.getFirstVisiblePosition());
						if(item != null){
							SwipeLayout swipeLayout = (SwipeLayout)item.findViewById(R.id.swipeLayout);
							if(swipeLayout.isDraged()){
								swipeLayout.revert();
								index = -1;
								return;
							}
						}
						
						listener.onSummaryItemClicked(position, summary.get_id());
					}
				});
				
				// fill data form summary
				String icon = summary.getIcon();
				Together.getInstance().displayAvatar(icon, holder.icon);
				String title = summary.getTitle();
				holder.title.setText(title);
				
				int type = summary.getType();
				// config summary item
				if(type == Chatroom.TYPE_SUBSCRIBE){
					ColorStateList color = getActivity().getResources().getColorStateList(R.color.blue_new);
					holder.title.setTextColor(color);
				}else{
					ColorStateList color = getActivity().getResources().getColorStateList(R.color.black);
					holder.title.setTextColor(color);
				}
				
				String content = summary.getContent();
				EmojiUtil instance = EmojiUtil.getInstance(getActivity());
				// A null content becomes empty text before emoji expansion.
				if(content == null){
					content = "";
				}
				SpannableStringBuilder spannableString = instance.getExpressionString(content);
				holder.content.setText(spannableString);
				
				int newCount = summary.getNewCount();
				// Counts from 1 to 999 show as digits and 1000 or more show "..."; with zero or
				// less, the badge area is hidden. A count of 1000 therefore shows "...".
				if(newCount > 0){
					holder.newCount.setText(newCount < 1000 ? (newCount + "") : "...");
					holder.newCountArea.setVisibility(View.VISIBLE);
				}else{
					holder.newCountArea.setVisibility(View.GONE);
				}
				
				String dataTime = TimeUtil.getLastestTimeForSummary(sdf.format(new Date(summary.getUpdated())));
				holder.updated.setText(dataTime);
				return convertView;
			}
		};
		lvSummary.setAdapter(adapter);
		// Loader id 0 with this fragment as callbacks; an existing loader with that id is reused
		// rather than recreated.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at attach time with a message naming the activity, rather than later at
		// the first click.
		try {
			listener = (SummaryListFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SummaryListFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity once the fragment is detached.
		listener = null;
	}

	/**
	 * Receives the list position and the summary's _id.
	 */
	public interface SummaryListFragmentListener {
		public void onSummaryItemClicked(int position, int id);
	}
	
	/**
	 * Opens a list dialog titled with the summary title and one option; choosing option 0 deletes
	 * that summary through the ChatroomManager, and any other number does nothing.
	 */
	private void showSummaryOptionMenu(final Summary summary) {
		CustomListDialogFragment.show(getActivity(), summary.getTitle(), 
				new String[]{"删除该聊天"}, 
				new ICustomDialogListener() {
			@Override
			public void onListItemSelected(String value, int number) {
				switch (number) {
				case 0:
					// delete summary
					Together.getInstance().getChatroomManager().deleteSummary(summary.get_id());
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 *  Sync chatroom informations
	 */
	private void syncChatrooms() {
		Together together = Together.getInstance();
		ChatroomManager manager = together.getChatroomManager();
		// Resend runs first, then a fetch with refresh on and no progress display.
		manager.resendChatrooms();
		
		boolean refresh = true;
		boolean showProgress = false;
		manager.fetchChatrooms(refresh, showProgress);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final CursorLoader cl = new CursorLoader(getActivity(), SummaryContentProvider.CONTENT_URI,
				PROJECTION, null, null, "updated COLLATE LOCALIZED DESC");
		// Content changes reach onLoadFinished at most once per 2000 ms.
		cl.setUpdateThrottle(2000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the loader owns and closes its
		// cursors.
		adapter.swapCursor(data);
		index = -1;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		index = -1;
		// The adapter lets go of the cursor before the loader closes it.
		adapter.swapCursor(null);
	}
}
