package com.norbevan.together.ui.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.norbevan.together.R;

/**
 * A list row whose front (R.id.contentLayout) slides left to uncover the actions behind it
 * (R.id.actionLayout). A drag that ends past half the actions' width leaves the row open; a tap
 * that drags nothing is a click. Vertical moves stay with the list.
 */
public class SwipeLayout extends FrameLayout {

	public interface onSlideListener {
		void onSlided(boolean isSlide);

		void onClick();
	}

	private final int touchSlop;
	private View content;
	private View actions;
	private onSlideListener listener;
	private float downX;
	private float downY;
	private float startTranslation;
	private boolean dragging;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		content = findViewById(R.id.contentLayout);
		actions = findViewById(R.id.actionLayout);
	}

	public void setOnSlide(onSlideListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - downX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			startTranslation = content.getTranslationX();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				actions.setVisibility(VISIBLE);
			}
			if (dragging) {
				content.setTranslationX(Math.max(-actions.getWidth(), Math.min(0, startTranslation + dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				if (null != listener) {
					listener.onClick();
				}
				return true;
			}
			// fall through: a drag ends the same way when it is let go or taken away
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				boolean open = content.getTranslationX() < -actions.getWidth() / 2f;
				content.animate().translationX(open ? -actions.getWidth() : 0);
				dragging = false;
				if (null != listener) {
					listener.onSlided(open);
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Slides the row closed.
	 */
	public void revert() {
		content.animate().translationX(0);
	}

	/**
	 * True while the row is open or being dragged.
	 */
	public boolean isDraged() {
		return dragging || 0 != content.getTranslationX();
	}
}
