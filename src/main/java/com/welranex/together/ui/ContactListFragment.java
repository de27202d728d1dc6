/*
 * Shows the contacts from ContactContentProvider in a list, ordered by sort letter, with a
 * three-entry header row above it and an alphabet side bar on the right. The loader delivers a
 * cursor to onLoadFinished, which swaps it into the adapter and rebuilds sectionMap. Both getView
 * and the side bar read that map, so it must be rebuilt on every new cursor. A preference
 * listener, registered in onActivityCreated and removed in onDestroy, shows or hides the red
 * new-friend marker. The hosting activity must implement ContactListFragmentListener, which
 * receives the header and row clicks.
 */
package com.welranex.together.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.together.ActionManager;
import com.welranex.together.Together;
import com.welranex.together.cp.ContactContentProvider;
import com.welranex.together.ui.sortlistview.SideBar;
import com.norbevan.together.R;

import java.util.HashMap;

@SuppressLint("ResourceAsColor")
public class ContactListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String ARG_TITLE = "title";
	/**
	 * Column order here must match the INDEX_ constants below, because rows are read by position;
	 * reordering one column breaks every getString that uses these indices.
	 */
	static final String[] PROJECTION = new String[] { "_id",
			"name",
			"nickname",
			"account",
			"avatar", "gender",
			"birthday",
			"phone",
			"signature",
			"location",
			"longitude",
			"latitude",
			"created",
			"updated",
			"sortletter", };
	/**
	 * Positions within PROJECTION: for example INDEX_SORTLETTER is 14, the last of the 15 columns.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_NAME = 1;
	private static final int INDEX_NICK_NAME = 2;
	private static final int INDEX_ACCOUNT = 3;
	private static final int INDEX_AVATAR = 4;
	private static final int INDEX_GENDER = 5;
	private static final int INDEX_BIRTHDAY = 6;
	private static final int INDEX_PHONE = 7;
	private static final int INDEX_SIGNATURE = 8;
	private static final int INDEX_LOCATION = 9;
	private static final int INDEX_LONGITUDE = 10;
	private static final int INDEX_LATITUDE = 11;
	private static final int INDEX_CREATED = 12;
	private static final int INDEX_UPDATED = 13;
	private static final int INDEX_SORTLETTER = 14;

	// Maps each sort letter to the cursor position of its first contact
	private HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Visible while the profile flag ActionManager.ACTION_UPDATED is true, and hidden as soon as
	 * the new-friend header entry is tapped.
	 */
	private ImageView mNewFriendRedCircleIv;
	private String title;
	/**
	 * Set in onAttach and cleared in onDetach, so the click handlers can use it only while the
	 * fragment is attached.
	 */
	private ContactListFragmentListener listener;
	SimpleCursorAdapter adapter;

	/**
	 * Reacts to one key only, and refreshes the marker whenever that flag changes in the user
	 * profile preferences.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											  String key) {
			if (key.equals(ActionManager.ACTION_UPDATED))
				displayUpdatedFriends();
		}
	};

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param title
	 * @return A new instance of fragment ContactListFragment.
	 */
	public static ContactListFragment newInstance(String title) {
		// The title goes into the arguments bundle so the framework can restore it when it
		// re-creates the fragment through the empty constructor.
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public ContactListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
		}
	}

	public String getTitle() {
		return title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		// The default ListFragment layout puts the list inside a FrameLayout; the overlay and side
		// bar below rely on that when they cast listView.getParent().
		View root = super.onCreateView(inflater, container, savedInstanceState);
		final ListView listView = (ListView) root.findViewById(android.R.id.list);

		setHasOptionsMenu(true);

		View headerView = inflater.inflate(R.layout.contact_list_header_view, null);
		mNewFriendRedCircleIv = (ImageView) headerView
				.findViewById(R.id.contact_check_new_friend);
		
		headerView.findViewById(R.id.contact_new_friend)
				.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mNewFriendRedCircleIv.setVisibility(View.GONE);
				listener.onNewFriendClicked();
			}
		});
		headerView.findViewById(R.id.contact_group_chat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				listener.onGroupChatClicked();
			}
		});
		headerView.findViewById(R.id.contact_subscribe).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSubscriberClicked();
			}
		});
		
		// The header takes list position 0, so every cursor position is one lower than its list
		// position; the side bar adds getHeaderViewsCount for this reason.
		listView.addHeaderView(headerView);
		
		FrameLayout lframe = (FrameLayout) listView.getParent();
		// A 150 by 150 letter bubble centred over the list; it starts hidden and is handed to
		// SideBar, which shows it while a letter is touched.
		TextView textView = new TextView(getActivity());
		textView.setId(R.id.sidebar_letter_view);
		textView.setTextSize(30);
		textView.setBackgroundResource(R.drawable.show_head_toast_bg);
		textView.setVisibility(View.GONE);
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setGravity(Gravity.CENTER);
		lframe.addView(textView, new FrameLayout.LayoutParams(150, 150, Gravity.CENTER));
		
		final SideBar sideBar = new SideBar(getActivity());
		sideBar.setId(R.id.sidebar);
		sideBar.setTextView(textView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The star entry scrolls to the top, to the header. For any other letter, with
				// sectionMap B to 3 and one header, touching B selects list row 4.
				if(TextUtils.equals("☆", s)){
					listView.setSelection(0);
				} else if (sectionMap.containsKey(s)){
					listView.setSelection(sectionMap.get(s) + listView.getHeaderViewsCount());
				}
			}
		});
		lframe.addView(sideBar, new FrameLayout.LayoutParams(50, FrameLayout.LayoutParams.MATCH_PARENT, 
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		
		// Forward a release outside the side bar so it resets its touch state
		container.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						// Sends a synthetic ACTION_UP at coordinates 0,0. Returning false leaves
						// the event unconsumed for the container.
						sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
						break;
				}
				return false;
			}
		});
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; the rows themselves change only through the loader when its cursor
		// is reloaded.
		Together.getInstance().getUserManager().fetchFriends(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// getView is overridden and inflates contact_list_item itself, so rows are built there and
		// not through the nickname to text1 mapping.
		adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null,
				new String[] { "nickname" },
				new int[] { android.R.id.text1 }, 0) {

			class ViewHolder {
				ImageView avatar;
				TextView nickname;
				TextView catalog;
				TextView signature;
				View layoutCatalog;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// For a cursor adapter, getItem moves the shared cursor to this position, so the
				// reads below come from this row.
				final Cursor cursor = (Cursor) getItem(position);
				final int id = cursor.getInt(INDEX_ID);
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.contact_list_item,
							parent, false);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.contact_avatar);
					holder.nickname = (TextView) convertView
							.findViewById(R.id.contact_nickname);
					holder.catalog = (TextView) convertView
							.findViewById(R.id.contact_catalog);
					holder.layoutCatalog = convertView
							.findViewById(R.id.layoutCatalog);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The contact id is stored under a separate key on every bind, because recycled
				// views carry the id of their previous row; onListItemClick reads it back.
				convertView.setTag(R.layout.contact_list_item, id);
				holder.nickname.setText(cursor.getString(INDEX_NICK_NAME));

				// Reset on every bind, since a recycled view may still show the letter header of
				// an earlier row.
				holder.layoutCatalog.setVisibility(View.GONE);
				Together.getInstance().displayAvatar(cursor.getString(INDEX_AVATAR), holder.avatar);

				// Show the letter header only on the first contact of each section
				String sortLetter = cursor.getString(INDEX_SORTLETTER);
				// With sectionMap A to 0 and B to 3, row 3 shows "B" and rows 4 and later with B
				// stay without a header.
				if (sectionMap.containsKey(sortLetter) && position == sectionMap.get(sortLetter)){
					holder.catalog.setText(sortLetter);
					holder.layoutCatalog.setVisibility(View.VISIBLE);
				}
				return convertView;
			}
		};
		setListAdapter(adapter);
		// The list stays hidden behind the progress view until onLoadFinished has the first
		// cursor.
		setListShown(false);

		getLoaderManager().initLoader(0, null, this);
		Together together = Together.getInstance();
		SharedPreferences sps = together.getUserProfile();
		sps.registerOnSharedPreferenceChangeListener(preferenceListener);

		// The listener fires only on changes, so the marker is set once here from the current
		// value.
		displayUpdatedFriends();
	}

	private void displayUpdatedFriends() {
		SharedPreferences sps = Together.getInstance().getUserProfile();
		boolean hasNewFriend = sps.getBoolean(
				ActionManager.ACTION_UPDATED, false);
		mNewFriendRedCircleIv.setVisibility(hasNewFriend ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host without the interface fails at attach time, not at its first click.
			listener = (ContactListFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException((activity.toString() + " must implement ContactListFragmentListener"));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection, so all contacts are loaded, sorted by sortletter so that each letter forms
		// one contiguous block, which the first-position logic in sectionMap depends on.
		CursorLoader cl = new CursorLoader(getActivity(),
				ContactContentProvider.CONTENT_URI, PROJECTION, null, null,
				"sortletter COLLATE LOCALIZED ASC");
		// Content changes trigger a reload at most once every two seconds.
		cl.setUpdateThrottle(2 * DateUtils.SECOND_IN_MILLIS);
		return cl;
	}

	@Override
	public void onDestroy() {
		Together together = Together.getInstance();
		SharedPreferences sps = together.getUserProfile();
		sps.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
		sectionMap.clear();
		// On an empty cursor isAfterLast is true at once, so the loop is skipped and the map stays
		// empty. Stored values are cursor positions, without the header offset.
		data.moveToFirst();
		while (!data.isAfterLast()) {
			String sortLetter = data.getString(INDEX_SORTLETTER);
			if (!sectionMap.containsKey(sortLetter))
				sectionMap.put(sortLetter, data.getPosition());
			data.moveToNext();
		}
		// Animate only when the fragment is visible to the user; otherwise show the list at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The uid comes from the tag set in getView; position is the ListView position, so it
		// counts the header row.
		int uid = (Integer) v.getTag(R.layout.contact_list_item);
		listener.onContactItemClicked(position, uid);
	}

	/**
	 * Implemented by the host activity, which gets the header clicks and the contact uid of a
	 * tapped row.
	 */
	public interface ContactListFragmentListener {

		public void onNewFriendClicked();
		public void onGroupChatClicked();
		public void onSubscriberClicked();
		public void onContactItemClicked(int position, int uid);
	}
}
