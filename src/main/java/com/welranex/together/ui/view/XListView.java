/*
 * Keeps the header collapsed by giving it a top padding of minus its full height, and grows it by
 * raising that padding as the user drags down at the top of the list. Releasing past the full
 * height starts a refresh, which holds the header open until stopRefresh. Dragging up with the
 * last row showing, or tapping the footer, asks for more only once until stopLoadMore.
 */
package com.welranex.together.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-down header that refreshes and a footer that loads more. The header is list
 * position 0, so adapter item i is at position i + 1.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 0.5f;
	private final int refreshHeight;
	private final LinearLayout header;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	private IXListViewListener listener;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Full header height of 60 dp, or 120 px at density 2. It is both how far the header hides
		// and how far it must be pulled to refresh.
		refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		headerTime = new TextView(context);
		header.addView(headerHint);
		header.addView(headerTime);
		header.setPadding(0, -refreshHeight, 0, 0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, refreshHeight / 3, 0, refreshHeight / 3);
		footer.setText("加载更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only the first adapter adds the footer; later calls keep that same footer and only reset
		// its visibility from pullLoadEnable.
		if (0 == getFooterViewsCount()) {
			addFooterView(footer, null, false);
		}
		footer.setVisibility(pullLoadEnable ? VISIBLE : GONE);
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable && !refreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * Shows the header refreshing and asks the listener to refresh.
	 */
	public void startRefresh() {
		refreshing = true;
		headerHint.setText("正在加载...");
		setHeaderHeight(refreshHeight);
		if (null != listener) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("加载更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	/**
	 * The header's text, shown while pulling refreshes nothing more.
	 */
	public void setHeaderStateHint(String hint) {
		headerHint.setText(hint);
	}

	private void startLoadMore() {
		// The loading flag makes repeated drags or taps ask only once until stopLoadMore. With no
		// listener set, nothing is marked as loading.
		if (pullLoadEnable && !loading && null != listener) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	private int headerHeight() {
		// Visible height: with refreshHeight 120, a padding of -120 gives 0 and a padding of 30
		// gives 150.
		return header.getPaddingTop() + refreshHeight;
	}

	private void setHeaderHeight(int height) {
		header.setPadding(0, Math.max(0, height) - refreshHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getRawY() - lastY;
			lastY = event.getRawY();
			// While at the top, moves resize the header, also shrinking it once it is out, and are
			// consumed so the list does not scroll. A raw drag of 40 px adds 20 px.
			if (0 == getFirstVisiblePosition() && !refreshing && (dy > 0 || headerHeight() > 0)) {
				setHeaderHeight((int) (headerHeight() + dy * PULL_RATIO));
				if (pullRefreshEnable) {
					headerHint.setText(headerHeight() > refreshHeight ? "松开刷新" : "下拉刷新");
				}
				return true;
			}
			// getCount includes the header and the footer, so this fires when the last row, which
			// is the footer once one is added, is on screen and the finger moves up.
			if (dy < 0 && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && headerHeight() > 0) {
				// A header pulled past refreshHeight refreshes when refresh is enabled; a smaller
				// pull, or any pull while refresh is disabled, snaps back to hidden.
				if (pullRefreshEnable && headerHeight() > refreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
