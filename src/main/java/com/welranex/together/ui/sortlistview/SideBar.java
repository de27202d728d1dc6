/*
 * Draws the index letters in equal slices of its height and maps the touch's vertical position to
 * one of them. A letter goes to the listener and to the optional TextView only when the touch
 * enters a different slice. Lifting or cancelling the touch clears the choice and hides the
 * TextView.
 */
package com.welranex.together.ui.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A strip of index letters ("☆", A to Z, "#"); touching one shows it in the given TextView and
 * tells the listener, each time the letter changes.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] LETTERS = { "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener listener;
	private TextView textView;
	/**
	 * Index of the slice under the finger, or -1 between touches, so a new touch always fires even
	 * on the same letter as before.
	 */
	private int chosen = -1;

	public SideBar(Context context) {
		this(context, null);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a height of 560 px each of the 28 cells is 20 px, so "A" (i = 1) has its baseline
		// at 40 - 5 = 35 px.
		float cell = getHeight() / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell / 4, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Uses the same split as onDraw: y = 50 of 560 px gives 50 / 560 * 28 = 2.5, truncated to
		// 2, which is "B". Results outside 0 to 27 are skipped below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (MotionEvent.ACTION_UP == event.getActionMasked() || MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
			chosen = -1;
			if (null != textView) {
				textView.setVisibility(INVISIBLE);
			}
		} else if (index != chosen && index >= 0 && index < LETTERS.length) {
			chosen = index;
			if (null != listener) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (null != textView) {
				textView.setText(LETTERS[index]);
				textView.setVisibility(VISIBLE);
			}
		}
		return true;
	}
}
