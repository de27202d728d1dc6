/*
 * Displays a map fragment for coordinates and a place name passed in the launching intent, in one
 * of two modes. In show mode it only toasts the place name. In select mode it adds an action-bar
 * button. Tapping that button shows a loading dialog and asks the fragment for a snapshot. The
 * snapshot callback puts the coordinates, place text and image path into a result intent, sets
 * RESULT_OK and finishes. The click listener reads the mapFragment field, which onCreate assigns
 * after the listener is set but before any tap can reach it.
 */
package com.norbevan.together.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welranex.together.ui.MapFragment;
import com.welranex.together.utils.CommonTools;
import com.norbevan.together.R;

public class MapActivity extends ActionBarActivity implements MapFragment.MapFragmentListener {

	/**
	 * Values of the ARG_VIEW_MODE extra; any other value shows the map with no toast and no send
	 * button.
	 */
	public static final int SHOW_LOCATION = 0;
	public static final int SELECT_LOCATION = 1;
	/**
	 * These keys name both the launching extras and the extras of the result intent sent back in
	 * select mode.
	 */
	public static final String ARG_VIEW_MODE = "viewMode";
	public static final String ARG_LATITUDE = "latitude";
	public static final String ARG_LONGITUDE = "longitude";
	public static final String ARG_LOCATION = "location";
	public static final String ARG_MAP_IMAGE = "mapImage";
	private MapFragment mapFragment;
	/**
	 * Assigned only in select mode; stays null in show mode.
	 */
	private TextView sendBtn;
	/**
	 * Created on first use and reused for later saves.
	 */
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("浏览地图");

		// Missing coordinates default to 0, and a missing place name is null.
		final double latitude = getIntent().getDoubleExtra(ARG_LATITUDE, 0);
		final double longitude = getIntent().getDoubleExtra(ARG_LONGITUDE, 0);
		final String location = getIntent().getStringExtra(ARG_LOCATION);
		int viewMode = getIntent().getIntExtra(ARG_VIEW_MODE, SHOW_LOCATION);
		if (viewMode == SELECT_LOCATION) {
			display("双击选择位置");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View t = inflater.inflate(R.layout.common_top_right_button, null);
			actionBar.setCustomView(t, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
			// setDisplayOptions replaces the whole option mask, which clears home-as-up, so the
			// calls below turn the wanted flags back on.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			// The button is looked up inside the inflated custom view, not the activity layout.
			sendBtn = (TextView) actionBar.getCustomView().findViewById(R.id.btn_common);
			sendBtn.setText("发送");
			sendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog();
					// The loading dialog stays up until the snapshot callback runs.
					mapFragment.snapshotLocation(new MapFragment.SnapshotCallback() {
						public void onSnapshot(double latitude, double longitude, String location, String mapFilePath) {
							Intent intent = new Intent();
							intent.putExtra(ARG_LATITUDE, latitude);
							intent.putExtra(ARG_LONGITUDE, longitude);
							intent.putExtra(ARG_LOCATION, location);
							intent.putExtra(ARG_MAP_IMAGE, mapFilePath);
							setResult(RESULT_OK, intent);
							finish();
							dismissDialog();
						}
					});
				}
			});
		} else if (viewMode == SHOW_LOCATION) {
			// A missing place name is concatenated as the text "null".
			display("地理位置: " + location);
		}
		mapFragment = MapFragment.newInstance(latitude, longitude, location);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the one it already holds, and the field takes that one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, mapFragment).commit();
		} else {
			mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	/**
	 * The up arrow behaves like back, so no result is set and a caller waiting for a result gets
	 * RESULT_CANCELED.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the options menu is empty.
		return true;
	}

	/**
	 * 关闭dialog
	 */
	public void dismissDialog() {
		// Skips dismissal when the dialog was never created, is already hidden, or the activity is
		// finishing.
		if (mDialog != null && mDialog.isShowing() && !MapActivity.this.isFinishing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * 显示dialog
	 */
	public void showDialog() {
		// Does nothing once the activity is finishing, so no dialog is attached to a closing
		// window.
		if (MapActivity.this.isFinishing())
			return;
		if (mDialog == null) {
			mDialog = CommonTools.createLoadingDialog(MapActivity.this, "正在保存地图...", false);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Shows a short toast; used for the mode hint and the place name.
	 */
	public void display(String info) {
		Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		toast.show();
	}

}
