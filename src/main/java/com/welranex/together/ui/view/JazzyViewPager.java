package com.welranex.together.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * A ViewPager that turns its pages as the sides of a cube while they scroll (CubeOut). The adapter
 * tells it which object stands at each position.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, CubeOut
	}

	private static final float CUBE_ANGLE = 90f;
	private TransitionEffect effect = TransitionEffect.Standard;
	private final SparseArray<Object> objects = new SparseArray<Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		objects.put(position, obj);
	}

	/**
	 * The page view of the object at position, or its OutlineContainer when it has one.
	 */
	public View findViewFromObject(int position) {
		Object obj = objects.get(position);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getAdapter().isViewFromObject(child, obj)) {
				return child;
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (TransitionEffect.CubeOut == effect) {
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (null != left) {
				left.setPivotX(left.getMeasuredWidth());
				left.setPivotY(left.getMeasuredHeight() * 0.5f);
				left.setRotationY(-CUBE_ANGLE * offset);
			}
			if (null != right) {
				right.setPivotX(0);
				right.setPivotY(right.getMeasuredHeight() * 0.5f);
				right.setRotationY(CUBE_ANGLE * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
