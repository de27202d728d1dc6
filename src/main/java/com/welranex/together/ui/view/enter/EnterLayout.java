package com.welranex.together.ui.view.enter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norbevan.together.R;

/**
 * The input bar of the screen's layout: a text field (R.id.enter_content) and a send button
 * (R.id.enter_send) that runs the screen's send action.
 */
public class EnterLayout {

	public enum Type {
		Default, TextOnly
	}

	public EditText content;
	protected final Activity activity;
	protected final View bar;

	public EnterLayout(Activity activity, View.OnClickListener sendClick, Type type) {
		this.activity = activity;
		bar = activity.findViewById(R.id.enter_bar);
		content = (EditText) activity.findViewById(R.id.enter_content);
		activity.findViewById(R.id.enter_send).setOnClickListener(sendClick);
	}

	public String getContent() {
		return content.getText().toString();
	}

	public void clearContent() {
		content.setText("");
	}

	/**
	 * Shows the input bar and puts the cursor in it.
	 */
	public void show() {
		bar.setVisibility(View.VISIBLE);
		content.requestFocus();
	}

	public void hide() {
		bar.setVisibility(View.GONE);
	}

	public boolean isShow() {
		return View.VISIBLE == bar.getVisibility();
	}

	/**
	 * Forgets what the text was meant for (the reply target kept as the field's tag).
	 */
	public void restoreSaveStop() {
		content.setTag(null);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
	}
}
