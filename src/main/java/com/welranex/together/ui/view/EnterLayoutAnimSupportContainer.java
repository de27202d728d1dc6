package com.welranex.together.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame around a screen's content and its input bar. It knows whether the soft keyboard is up
 * (the frame shrank by more than a quarter of its height) and tells the callback each time the
 * panel under the input bar changes the bar's bottom margin.
 */
public class EnterLayoutAnimSupportContainer extends FrameLayout {

	public enum SoftKeyBordState {
		Show, Hide
	}

	public interface OnEnterLayoutBottomMarginChanagedCallBack {
		void onChanage(int lastBottomMargin, int newBottomMargin);
	}

	private SoftKeyBordState softKeyBordState = SoftKeyBordState.Hide;
	private OnEnterLayoutBottomMarginChanagedCallBack callBack;
	private int bottomMargin;

	public EnterLayoutAnimSupportContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftKeyBordState getSoftKeyBordState() {
		return softKeyBordState;
	}

	public void setOnEnterLayoutBottomMarginChanagedCallBack(OnEnterLayoutBottomMarginChanagedCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * The input bar now stands this far above the bottom.
	 */
	public void setEnterLayoutBottomMargin(int margin) {
		int last = bottomMargin;
		bottomMargin = margin;
		if (null != callBack && last != margin) {
			callBack.onChanage(last, margin);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (0 != oldh) {
			softKeyBordState = h < oldh - oldh / 4 ? SoftKeyBordState.Show : h > oldh + oldh / 4 ? SoftKeyBordState.Hide : softKeyBordState;
		}
	}
}
