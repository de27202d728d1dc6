/*
 * Lets the user pick images from the device, one bucket at a time. The action bar runs in
 * list-navigation mode with one entry per bucket. Choosing an entry replaces the container with an
 * ImageSelectionFragment for that bucket, built from the current selection and mode. The activity
 * keeps the master selection list. The fragment reports each change through onFragmentInteraction,
 * and the preview activity returns an edited list, which is copied in and pushed back to the
 * fragment. The finish action returns the selection under ARG_SELECTION with RESULT_OK.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.ImageSelectionHelper;
import com.welranex.together.ImageSelectionHelper.ImageBucket;
import com.welranex.together.ImageSelectionHelper.ImageItem;
import com.welranex.together.Together;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class ImageSelectionActivity extends ActionBarActivity implements ActionBar.OnNavigationListener, ImageSelectionFragment.OnFragmentInteractionListener {

	/**
	 * the preview request code
	 */
	public static final int PREVIEW_REQUEST = 1;

	/**
	 * ARG_SELECTION serves as the incoming extra, the saved-state key and the result extra.
	 */
	public static final String ARG_MODE = "mode";
	public static final String ARG_SELECTION = "selection";

	/**
	 * These values equal ImageSelectionFragment's constants of the same names, and the mode is
	 * passed to the fragment unchanged.
	 */
	public static final int MODE_SINGLE_SELECTION = 1;
	public static final int MODE_MULTI_SELECTION = 2;


	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * current dropdown position.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	/**
	 * Indexed the same way as the dropdown entries, so a navigation position picks its bucket
	 * directly.
	 */
	private ArrayList<ImageBucket> imageBucketList;

	private int mode;
	private ArrayList<ImageItem> selection = new ArrayList<ImageItem>();
	/**
	 * Both stay null until onCreateOptionsMenu assigns them, and refreshMenu dereferences them.
	 */
	private MenuItem finishedMenuItem;
	private MenuItem previewMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_selection);

		// Set up the action bar to show a dropdown list.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		Together together = Together.getInstance();
		ImageSelectionHelper imageSelectionHelper = together.getImageSelectionHelper();
		Intent intent = getIntent();
		// A missing mode extra falls back to multi-selection.
		mode = intent.getIntExtra(ARG_MODE, MODE_MULTI_SELECTION);

		Serializable serializableExtra = intent.getSerializableExtra(ARG_SELECTION);
		if(serializableExtra != null){
			selection.addAll((ArrayList<ImageItem>) serializableExtra);
		}
		imageBucketList = imageSelectionHelper.getImagesBucketList(true);
		ArrayList<String> strings = new ArrayList<String>();
		for (int i = 0; i < imageBucketList.size(); i++) {
			ImageBucket imageBucket = imageBucketList.get(i);
			// For example, a bucket named Camera with count 12 gets the label "Camera（12张）", the
			// text shown while the dropdown is closed.
			strings.add(i, imageBucket.bucketName + "（" + imageBucket.count + "张）");
		}
		// Only getDropDownView is overridden, so the closed bar shows the plain label while open
		// rows get the thumbnail layout.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				actionBar.getThemedContext(), R.layout.activity_album_selection,
				android.R.id.text1, strings.toArray(new String[0])) {

			class Holder {
				private ImageView iv;
				private ImageView selected;
				private TextView name;
				private TextView count;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				Holder holder;
				// Reuses a recycled row and its cached holder, inflating and looking up views only
				// for new rows.
				if (convertView == null) {
					holder = new Holder();
					convertView = View.inflate(parent.getContext(), R.layout.item_image_bucket, null);
					holder.iv = (ImageView) convertView.findViewById(R.id.image);
					holder.selected = (ImageView) convertView.findViewById(R.id.image_checkbox);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.count = (TextView) convertView.findViewById(R.id.count);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}
				ImageBucket item = imageBucketList.get(position);
				holder.count.setText("（" + item.count + "张）");
				holder.name.setText(item.bucketName);
				holder.selected.setVisibility(View.GONE);
				// The bucket's first image is its thumbnail. An empty or null image list clears
				// the bitmap, so a recycled row does not keep a previous bucket's picture.
				if (item.imageList != null && item.imageList.size() > 0) {
					String sourcePath = item.imageList.get(0).imagePath;
					holder.iv.setTag(sourcePath);
					Together.getInstance().displayImageInLocal("file://" + sourcePath, holder.iv);
				} else {
					holder.iv.setImageBitmap(null);
				}
				return convertView;
			}
		};

		actionBar.setListNavigationCallbacks(arrayAdapter, this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the previously serialized current dropdown position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getSupportActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
		if (savedInstanceState.containsKey(ARG_SELECTION)) {
			Serializable serializableExtra = savedInstanceState.getSerializable(ARG_SELECTION);
			if(serializableExtra != null){
				selection.clear();
				selection.addAll((ArrayList<ImageItem>) serializableExtra);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current dropdown position.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
				getSupportActionBar().getSelectedNavigationIndex());
		outState.putSerializable(ARG_SELECTION,
				selection);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The section number is the position plus 1. A new fragment is built on every choice, seeded
	 * with the activity's current selection, so switching buckets keeps the picks.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container,
						ImageSelectionFragment.newInstance(position + 1, (Serializable) imageBucketList.get(position).imageList, selection, mode)).commit();

		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_selection, menu);
		finishedMenuItem = menu.findItem(R.id.image_select_finished);
		previewMenuItem = menu.findItem(R.id.image_select_preview);
		// Preview is hidden in single mode, and refreshMenu only retitles in multi mode, so single
		// mode keeps the menu's default titles.
		if (mode == MODE_SINGLE_SELECTION) {
			previewMenuItem.setVisible(false);
		}
		refreshMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Home returns early and skips super. Preview and finish fall through to super after
			// acting.
			case android.R.id.home:
				onBackPressed();
				return result;
			case R.id.image_select_preview:
				Intent intent = new Intent(this, ImageSelectionPreviewActivity.class);
				// Opens the preview at the first selected image, with the whole selection.
				intent.putExtra("position", 0);
				intent.putExtra("imageSelection", selection);
				startActivityForResult(intent, PREVIEW_REQUEST);
				break;
			case R.id.image_select_finished:
				intent = new Intent();
				intent.putExtra(ARG_SELECTION, selection);
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;
		}
		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PREVIEW_REQUEST:
				// Only an OK result with a non-null list replaces the selection. A cancelled
				// preview leaves the selection and the fragment as they were.
				if(resultCode == RESULT_OK){
					Serializable serializableExtra = data.getSerializableExtra("imageSelection");
					if(serializableExtra != null){
						selection.clear();
						selection.addAll((ArrayList<ImageItem>) serializableExtra);
						ImageSelectionFragment imageSelectionFragment = (ImageSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.container);
						refreshMenu();
						imageSelectionFragment.refresh(selection);
					}
				}

				break;
		}
	}

	@Override
	public void onFragmentInteraction(ArrayList<ImageItem> selection) {
		// Copies the contents rather than keeping the fragment's list, so the two lists stay
		// independent.
		this.selection.clear();
		this.selection.addAll(selection);
		refreshMenu();
	}

	/**
	 * For example, with 3 images selected the finish title is formatted with 3, and preview is
	 * shown and titled with 3; with 0 selected, preview is hidden.
	 */
	private void refreshMenu() {
		if (mode == MODE_MULTI_SELECTION) {
			int size = selection.size();
			finishedMenuItem.setTitle(getString(R.string.image_select_finished_format,size) );
			if (size > 0) {
				previewMenuItem.setVisible(true);
				previewMenuItem.setTitle(getString(R.string.image_select_preview,size));
			} else {
				previewMenuItem.setVisible(false);
			}
		}
	}
}
