package com.welranex.together.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A row of actions that opens beside the view it is shown for; a tap on one hands it and its
 * position to the listener and closes the row.
 */
public class TitlePopup extends PopupWindow {

	public static class ActionItem {
		public final CharSequence title;
		public final int drawableRes;

		public ActionItem(Context context, CharSequence title, int drawableRes) {
			this.title = title;
			this.drawableRes = drawableRes;
		}
	}

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	private final LinearLayout actions;
	private OnItemOnClickListener listener;

	public TitlePopup(Context context, int width, int height) {
		super(width, height);
		actions = new LinearLayout(context);
		actions.setBackgroundColor(0xEE333333);
		setContentView(actions);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addAction(final ActionItem item) {
		final int position = actions.getChildCount();
		TextView view = new TextView(actions.getContext());
		view.setText(item.title);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setCompoundDrawablesWithIntrinsicBounds(item.drawableRes, 0, 0, 0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (null != listener) {
					listener.onItemClick(item, position);
				}
			}
		});
		actions.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	public void setItemOnClickListener(OnItemOnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens to the left of the anchor, level with it.
	 */
	public void show(View anchor) {
		showAsDropDown(anchor, -getWidth(), -(anchor.getHeight() + getHeight()) / 2);
	}
}
