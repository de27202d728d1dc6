/*
 * Shows a swipeable full-screen preview of images passed in the intent, lets the user tick or
 * untick each one, and returns the ticked ones as the result. The activity fills two lists from
 * the same extra. imageItems fixes the pages and is only filled in onCreate. selection is what the
 * checkbox edits. The pager builds one nested fragment per page, and a tap on a page's photo calls
 * back into toggleScreen to hide or show the action bar and controls. The commit menu item shows a
 * selected/total count and, when pressed, returns selection under ARG_SELECTION with RESULT_OK.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welranex.together.ImageSelectionHelper.ImageItem;
import com.welranex.together.ui.view.HackyViewPager;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageSelectionPreviewActivity extends ActionBarActivity {

	/**
	 * Key for the ArrayList of ImageItem, used for the incoming extra, the saved state and the
	 * returned result alike.
	 */
	public static final String ARG_SELECTION = "imageSelection";
	/**
	 * Extra key for the index of the first page shown; getIntExtra falls back to 0 when it is
	 * absent.
	 */
	public static final String ARG_POSITION = "position";

	private RelativeLayout previewControlArea;
	private HackyViewPager imagePager;
	/**
	 * Every image that gets a page, in pager order; the adapter and the checkbox listener both
	 * index into it with the pager position.
	 */
	private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	/**
	 * Images currently ticked; it starts as a copy of the whole incoming list, so every image
	 * begins selected.
	 */
	private ArrayList<ImageItem> selection = new ArrayList<ImageItem>();
	private boolean fullScreen = false;
	/**
	 * Assigned only in onCreateOptionsMenu; the checkbox listener tests it for null because the
	 * checkbox is set in onCreate, which can run before the menu exists.
	 */
	private MenuItem commitMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_selection_preview);

		getWindow().setBackgroundDrawableResource(R.color.black);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);

		Intent intent = getIntent();
		Serializable ser = intent.getSerializableExtra(ARG_SELECTION);
		// With no extra, both lists stay empty.
		if (ser != null) {
			selection.addAll((ArrayList<ImageItem>) ser);
			imageItems.addAll((ArrayList<ImageItem>) ser);
		}

		previewControlArea = (RelativeLayout) findViewById(R.id.preview_control_area);

		int position = intent.getIntExtra(ARG_POSITION, 0);
		imagePager = (HackyViewPager) findViewById(R.id.preview_selection_pager);
		// The state pager adapter keeps only saved state for off-screen pages and builds fresh
		// fragments through getItem from imageItems.
		imagePager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return imageItems.size();
			}

			@Override
			public Fragment getItem(int position) {
				ImageSelectionPreviewFragment fragment = ImageSelectionPreviewFragment
						.newInstance(imageItems.get(position));
				// Each fragment created here forwards its photo taps, so tapping any page toggles
				// full screen.
				fragment.setOnFragmentInteractionListener(new ImageSelectionPreviewFragment.OnFragmentInteractionListener() {
					@Override
					public void OnPhotoTap(View view, float x, float y) {
						toggleScreen();
					}
				});
				return fragment;
			}
		});

		final CheckBox selector = (CheckBox) findViewById(R.id.preview_selector);
		selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The checkbox always refers to the page on screen, so the current pager index
				// picks the item.
				int index = imagePager.getCurrentItem();
				ImageItem imageItem = imageItems.get(index);
				// The contains test stops duplicates: moving from an unticked page to a ticked one
				// calls setChecked(true), which fires this listener for an item already in
				// selection.
				if (!isChecked) {
					selection.remove(imageItem);
				} else if (!selection.contains(imageItem)) {
					selection.add(imageItem);
				}
				// The title is refreshed from the two sizes; for example, 3 of 5 ticked passes 3
				// and 5 to the format.
				if (commitMenuItem != null) {
					commitMenuItem.setTitle(getString(
							R.string.preview_commit_format, selection.size(),
							imageItems.size()));
				}
			}
		});

		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page numbers shown to the user are 1-based, so index 2 of 5 pages passes 3 and 5
				// to the format.
				CharSequence text = getString(R.string.viewpager_indicator,
						position + 1, imagePager.getAdapter().getCount());
				actionBar.setTitle(text);

				// Syncing the box to the new page fires the checkbox listener only when the
				// checked state actually changes.
				selector.setChecked(selection.contains(imageItems.get(position)));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// After recreation, the page and ticks saved in onSaveInstanceState override the intent's.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("position");
			// This replaces the field itself; the listeners above read the field rather than a
			// captured copy, so they see the restored list.
			selection = (ArrayList<ImageItem>) savedInstanceState.getSerializable(ARG_SELECTION);
		}

		// ViewPager does not report onPageSelected when the requested index equals its current
		// one, such as 0 on first display, so the checkbox and title are set below by hand.
		imagePager.setCurrentItem(position);
		selector.setChecked(selection.contains(imageItems.get(position)));

		CharSequence text = getString(R.string.viewpager_indicator,
				position + 1, imagePager.getAdapter().getCount());
		getSupportActionBar().setTitle(text);
	}

	private void toggleScreen() {
		// GONE rather than INVISIBLE lets the control area give its layout space to the image
		// while in full screen.
		fullScreen = !fullScreen;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (fullScreen) {
			actionBar.hide();
			previewControlArea.setVisibility(View.GONE);
		} else {
			actionBar.show();
			previewControlArea.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The page index and the ticked images are kept, under the keys that onCreate reads back.
		outState.putInt("position", imagePager.getCurrentItem());
		outState.putSerializable(ARG_SELECTION, selection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_selection_preview, menu);

		// This uses the same selected/total format as the checkbox listener, so the count is right
		// even if ticks changed before the menu was built.
		commitMenuItem = menu.findItem(R.id.preview_commit);
		commitMenuItem.setTitle(getString(R.string.preview_commit_format,
				selection.size(), imageItems.size()));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.preview_commit:
			// Only the ticked items are returned; leaving through back or home never calls
			// setResult, so the caller sees the default cancelled result.
			Intent intent = new Intent();
			intent.putExtra(ARG_SELECTION, selection);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * One pager page: it loads a single image from its local file path and lets PhotoView handle
	 * zooming and taps.
	 */
	public static class ImageSelectionPreviewFragment extends Fragment {

		public static final String ARG_IMAGE_ITEM = "imageItem";

		private ImageItem imageItem;
		private ImageView imageView;

		private PhotoViewAttacher attacher;

		/**
		 * This is not kept in arguments; a fragment the framework restores itself keeps it null,
		 * and the null check below then drops taps.
		 */
		private OnFragmentInteractionListener listener;

		/**
		 * Use this factory method to create a new instance of this fragment
		 * using the provided parameters.
		 * 
		 * @param imageItem
		 *            the image to preview.
		 * @return A new instance of fragment ImageSelectionPreviewFragment.
		 */
		public static ImageSelectionPreviewFragment newInstance(
				ImageItem imageItem) {
			// The item goes into arguments so it comes back when the framework re-creates the
			// fragment through the empty constructor.
			ImageSelectionPreviewFragment fragment = new ImageSelectionPreviewFragment();
			Bundle args = new Bundle();
			args.putSerializable(ARG_IMAGE_ITEM, imageItem);
			fragment.setArguments(args);
			return fragment;
		}

		public ImageSelectionPreviewFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				imageItem = (ImageItem) getArguments().getSerializable(
						ARG_IMAGE_ITEM);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_image_selection_preview, container, false);

			imageView = (ImageView) rootView.findViewById(R.id.preview_image);

			// The attacher wraps the image view to add pinch zoom and report taps that land on the
			// photo.
			attacher = new PhotoViewAttacher(imageView);
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (listener != null) {
						listener.OnPhotoTap(view, x, y);
					}
				}
			});

			ImageLoader.getInstance().displayImage("file://" + imageItem.imagePath, imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// Each listed failure type maps to a fixed short message shown in a toast.
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "下载错误";
						break;
					case DECODING_ERROR:
						message = "图片无法显示";
						break;
					case NETWORK_DENIED:
						message = "网络有问题，无法下载";
						break;
					case OUT_OF_MEMORY:
						message = "图片太大无法显示";
						break;
					case UNKNOWN:
						message = "未知的错误";
						break;
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The attacher recomputes its matrix so that zoom and pan limits match the
					// newly loaded bitmap.
					attacher.update();
				}
			});

			return rootView;
		}

		public void setOnFragmentInteractionListener(
				OnFragmentInteractionListener listener) {
			this.listener = listener;
		}

		/**
		 * Callback the activity installs on each page it creates so it can hear photo taps.
		 */
		public interface OnFragmentInteractionListener {
			public void OnPhotoTap(View view, float x, float y);
		};
	}
}
