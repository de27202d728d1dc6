/*
 * Builds a dialog's content view in code. onCreateDialog hands a fresh Builder to the subclass's
 * build, which sets the parts it wants and returns it. create then turns those settings into a
 * vertical layout that becomes the dialog's whole content. The standard android.R.id ids on the
 * title, message and buttons let other code find those views.
 */
package com.welranex.together.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog whose title, message, own view and buttons a subclass sets on the Builder that build
 * gets. The buttons' listeners close the dialog themselves.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The system title bar is dropped because create draws its own title; this request must
		// come before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(build(new Builder(getActivity())).create());
		return dialog;
	}

	protected abstract Builder build(Builder builder);

	public static class Builder {

		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private View.OnClickListener positiveListener;
		private CharSequence negativeText;
		private View.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Resource ids are looked up with getText, which keeps any styling in the string.
		 */
		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, View.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, View.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Title, message and view one under the other, then the buttons side by side, negative
		 * first; each part only when it was set.
		 */
		View create() {
			// This is 16 dp in pixels, truncated: at density 3 it is 48, and the message gets half
			// of that, 24, above and below.
			int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(padding, padding, padding, padding);
			// TextUtils.isEmpty skips a title or message that is null or empty.
			if (!TextUtils.isEmpty(title)) {
				TextView titleView = new TextView(context);
				titleView.setId(android.R.id.title);
				titleView.setTextSize(18);
				titleView.setText(title);
				root.addView(titleView);
			}
			if (!TextUtils.isEmpty(message)) {
				TextView messageView = new TextView(context);
				messageView.setId(android.R.id.message);
				messageView.setPadding(0, padding / 2, 0, padding / 2);
				messageView.setText(message);
				root.addView(messageView);
			}
			if (null != view) {
				root.addView(view);
			}
			LinearLayout buttons = new LinearLayout(context);
			addButton(buttons, negativeText, negativeListener, android.R.id.button2);
			addButton(buttons, positiveText, positiveListener, android.R.id.button1);
			// The button row is added only when at least one button was set.
			if (buttons.getChildCount() > 0) {
				root.addView(buttons);
			}
			return root;
		}

		private void addButton(LinearLayout buttons, CharSequence text, View.OnClickListener listener, int id) {
			// Only a null text leaves a button out; an empty text still makes one. A null listener
			// leaves the button with no click handler.
			if (null != text) {
				Button button = new Button(context);
				button.setId(id);
				button.setText(text);
				button.setOnClickListener(listener);
				// A width of 0 with a weight of 1 makes the buttons share the row equally.
				buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}
}
