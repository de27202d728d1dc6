/*
 * Shows one bucket's images in a grid, where each cell carries a checkbox in multi mode or a radio
 * button in single mode. Images, mode and initial selection come from the arguments, though a
 * selection saved in instance state takes precedence. Every tap on a checkbox or radio button
 * updates the fragment's own selection and reports the whole list to the host through
 * OnFragmentInteractionListener. The host can push a new list back through refresh. Tapping a
 * thumbnail opens a pager for that one image.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.together.ImageSelectionHelper.ImageItem;
import com.welranex.together.ui.ImagePagerActivity;
import com.norbevan.together.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the images of one bucket in a grid, with single or
 * multiple selection.
 */
public class ImageSelectionFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for this
	 * fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * The selection key is also used to save the selection in instance state.
	 */
	private static final String ARG_IMAGE_BUCKET_LIST = "imageBucketList";
	private static final String ARG_SELECTION = "selection";
	private static final String ARG_MODE = "mode";
	public static final int MODE_SINGLE_SELECTION = 1;
	public static final int MODE_MULTI_SELECTION = 2;


	/**
	 * Assigned in onCreateView, so refresh needs the view to have been created.
	 */
	private BaseAdapter adapter;

	/**
	 * The images shown in the grid, one cell per entry in list order.
	 */
	private List<ImageItem> imageBucketList = new ArrayList<ImageItem>();
	/**
	 * In single mode, the radio button currently checked, so a new choice can uncheck it.
	 */
	private RadioButton currentRadioButton;
	/**
	 * Membership tests use ImageItem equality through contains and remove.
	 */
	private ArrayList<ImageItem> selection = new ArrayList<ImageItem>();
	private int mode;

	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static ImageSelectionFragment newInstance(int sectionNumber, Serializable imageBucketList, Serializable selection, int mode) {
		ImageSelectionFragment fragment = new ImageSelectionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putSerializable(ARG_IMAGE_BUCKET_LIST, imageBucketList);
		args.putSerializable(ARG_SELECTION, selection);
		args.putInt(ARG_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	public ImageSelectionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mode = args.getInt(ARG_MODE, MODE_MULTI_SELECTION);
		Serializable serializableExtra = args.getSerializable(ARG_IMAGE_BUCKET_LIST);
		if (serializableExtra != null) {
			imageBucketList.clear();
			imageBucketList.addAll((List<ImageItem>) serializableExtra);
		}
		// After recreation the saved selection wins, so picks made after creation are not lost to
		// the creation arguments.
		serializableExtra = savedInstanceState != null ? savedInstanceState.getSerializable(ARG_SELECTION) : args.getSerializable(ARG_SELECTION);
		if (serializableExtra != null) {
			selection.clear();
			selection.addAll((ArrayList<ImageItem>) serializableExtra);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ARG_SELECTION, selection);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_image_selection, container, false);
		GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new BaseAdapter() {

			class Holder {
				private ImageView imageView;
				private CheckBox checkBox;
				private RadioButton radioButton;
			}

			@Override
			public int getCount() {
				return imageBucketList.size();
			}

			@Override
			public Object getItem(int position) {
				return imageBucketList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Holder holder;
				// Standard recycling: a new cell is inflated once and its views are cached in the
				// holder tag.
				if (convertView == null) {
					holder = new Holder();
					convertView = View.inflate(parent.getContext(), R.layout.listitem_image_grid, null);
					holder.imageView = (ImageView) convertView.findViewById(R.id.image);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.image_checkbox);
					holder.radioButton = (RadioButton) convertView.findViewById(R.id.image_radio_button);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}
				final ImageItem item = imageBucketList.get(position);
				holder.imageView.setTag(item.imagePath);
				final String imageUri = "file://" + item.imagePath;
				// The image is loaded asynchronously from a file URI built from the item's path.
				ImageLoader.getInstance().displayImage(imageUri, holder.imageView);
				final Holder boundHolder = holder;
				holder.imageView.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View v) {
						startImagePagerActivity(imageUri);
					}
				});
				// Both controls are hidden first because a recycled cell may still show either;
				// the mode then reveals one.
				holder.checkBox.setVisibility(View.GONE);
				holder.radioButton.setVisibility(View.GONE);
				if (mode == MODE_SINGLE_SELECTION) {
					holder.radioButton.setVisibility(View.VISIBLE);
					holder.radioButton.setChecked(selection.contains(item));
					// a preselected image's button is the one that a new choice unticks
					if (selection.contains(item)) {
						currentRadioButton = holder.radioButton;
					}
					// An unselected item becomes the sole selection, and a selected item is
					// removed. For example, with A selected, tapping B gives [B], unchecks A's
					// button and checks B's. Tapping B again gives [] and leaves B unchecked.
					holder.radioButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!selection.contains(item)) {
								selection.clear();
								selection.add(item);
							} else {
								selection.remove(item);
							}
							if (currentRadioButton != null) {
								currentRadioButton.setChecked(false);
							}
							currentRadioButton = boundHolder.radioButton;
							boundHolder.radioButton.setChecked(selection.contains(item));
							listener.onFragmentInteraction(selection);
						}
					});
				} else if (mode == MODE_MULTI_SELECTION) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(selection.contains(item));
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int size = selection.size();
							// The selection is capped at 9. Below the cap a tap toggles; at the
							// cap only removal is allowed, and adding shows a toast instead.
							if (size < 9) {
								if (!selection.contains(item)) {
									selection.add(item);
								} else {
									selection.remove(item);
								}
							} else if (size >= 9) {
								if (selection.contains(item)) {
									selection.remove(item);
								} else {
									Toast.makeText(v.getContext(), "最多选择9张图片", 400).show();
								}
							}
							// The checkbox has already toggled itself on click. This line resets
							// it to the real state, so a refused tenth pick shows unchecked again.
							boundHolder.checkBox.setChecked(selection.contains(item));
							listener.onFragmentInteraction(selection);
						}
					});
				}
				return convertView;
			}
		};
		gridView.setAdapter(adapter);

		// Tapping a cell outside its controls only redraws the grid.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				adapter.notifyDataSetChanged();
			}
		});
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ContactListFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so click handlers must not run after the fragment leaves its
		// activity.
		listener = null;
	}

	/**
	 * A null list keeps the current selection but still redraws the grid.
	 */
	public void refresh(ArrayList<ImageItem> selection) {
		if (selection != null) {
			this.selection.clear();
			this.selection.addAll(selection);
		}
		adapter.notifyDataSetChanged();
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(ArrayList<ImageItem> selection);
	}

	private OnFragmentInteractionListener listener;


	/**
	 * Wraps the single URI in a one-element list for the pager.
	 */
	private void startImagePagerActivity(String string) {
		ArrayList<String> arrayList = new ArrayList<String>(1);
		arrayList.add(string);
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("imageUrls", arrayList);
		startActivity(intent);
	}

}
