package com.norbevan.together.ui.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * The list that the waterfall screens show their rows in: the pulling list of
 * com.welranex.together.ui.view.XListView, with item clicks that hand on the row's adapter id.
 */
public class PLA_AdapterView<T extends Adapter> extends com.welranex.together.ui.view.XListView {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(PLA_AdapterView.this, view, position, id);
			}
		});
	}
}
