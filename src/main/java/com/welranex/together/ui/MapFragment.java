/*
 * Shows one point on a drawn grid and lets the user move it. newInstance stores the point in the
 * arguments, onCreate copies them into the fragment's latitude, longitude and location, and
 * MapView draws them with the point always at the centre. A double tap changes those same three
 * fields, so snapshotLocation then reports the moved point and renders the current view.
 * snapshotLocation needs onCreateView to have run, since it draws mapView.
 */
package com.welranex.together.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * A map of one point. No map service can be had here, so it is a plain stand-in: a grid with the
 * point marked in its middle and its coordinates written beside it. A double tap moves the point
 * by the tap's distance from the middle, a thousandth of a degree for each grid cell.
 */
public class MapFragment extends Fragment {

	public interface MapFragmentListener {
	}

	public interface SnapshotCallback {
		void onSnapshot(double latitude, double longitude, String location, String mapFilePath);
	}

	private static final String ARG_LATITUDE = "latitude";
	private static final String ARG_LONGITUDE = "longitude";
	private static final String ARG_LOCATION = "location";
	private static final float CELL_DP = 40;
	private static final double DEGREES_PER_CELL = 0.001;
	private double latitude;
	private double longitude;
	private String location;
	private View mapView;

	public static MapFragment newInstance(double latitude, double longitude, String location) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putDouble(ARG_LATITUDE, latitude);
		args.putDouble(ARG_LONGITUDE, longitude);
		args.putString(ARG_LOCATION, location);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		latitude = getArguments().getDouble(ARG_LATITUDE);
		longitude = getArguments().getDouble(ARG_LONGITUDE);
		location = getArguments().getString(ARG_LOCATION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		return mapView;
	}

	/**
	 * Saves the map as it is shown to a PNG file and hands on the point with it.
	 */
	public void snapshotLocation(SnapshotCallback callback) {
		String path = null;
		try {
			// createBitmap rejects a zero width or height, so the size is kept at least 1 by 1 for
			// a view that has not been laid out yet.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
			mapView.draw(new Canvas(bitmap));
			File file = new File(getActivity().getCacheDir(), "map_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			path = file.getAbsolutePath();
		} catch (Exception e) {
		}
		// This runs even when saving failed, with a null path, so the caller always gets the
		// point.
		callback.onSnapshot(latitude, longitude, location, path);
	}

	private class MapView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float cell;
		private final GestureDetector gestures;

		MapView(Context context) {
			super(context);
			// A cell is 40 dp, so at density 2 it is 80 pixels wide.
			cell = CELL_DP * context.getResources().getDisplayMetrics().density;
			paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// With 80-pixel cells, a tap 160 pixels right of centre adds 160 / 80 × 0.001
					// = 0.002 degrees of longitude. Screen y grows downward, so a tap below the
					// centre lowers the latitude.
					longitude += (e.getX() - getWidth() / 2f) / cell * DEGREES_PER_CELL;
					latitude -= (e.getY() - getHeight() / 2f) / cell * DEGREES_PER_CELL;
					// Any place name that was passed in is replaced by the new coordinates,
					// latitude first.
					location = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
					invalidate();
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Always claims the touch, so the view keeps receiving the events after ACTION_DOWN
			// that the detector needs to recognise a double tap.
			return gestures.onTouchEvent(event) || true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.rgb(232, 240, 224));
			paint.setColor(Color.rgb(190, 205, 180));
			// Starting at half the width modulo the cell puts a line through the centre: a width
			// of 1080 and a cell of 80 give lines at 60, 140, … 540.
			for (float x = getWidth() / 2f % cell; x < getWidth(); x += cell) {
				canvas.drawLine(x, 0, x, getHeight(), paint);
			}
			for (float y = getHeight() / 2f % cell; y < getHeight(); y += cell) {
				canvas.drawLine(0, y, getWidth(), y, paint);
			}
			paint.setColor(Color.rgb(220, 40, 40));
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, cell / 4, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(null == location ? "" : location, getWidth() / 2f + cell / 2, getHeight() / 2f, paint);
		}
	}
}
