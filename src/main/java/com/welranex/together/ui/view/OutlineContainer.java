package com.welranex.together.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame around one page of a JazzyViewPager; the page is its first child.
 */
public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context) {
		super(context);
	}
}
