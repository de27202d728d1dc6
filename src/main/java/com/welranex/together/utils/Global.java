package com.welranex.together.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Global {

	/**
	 * Needs no Context, so it serves field initializers too.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shows the soft keyboard for editText, or hides it.
	 */
	public static void popSoftkeyboard(Context context, EditText editText, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
