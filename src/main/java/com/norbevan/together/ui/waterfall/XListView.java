package com.norbevan.together.ui.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The waterfall screens' list: pulled down it refreshes, at its end it loads more
 * (IXListViewListener), and a row's click comes as PLA_AdapterView.OnItemClickListener.
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

	public interface IXListViewListener extends com.welranex.together.ui.view.XListView.IXListViewListener {
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
