/*
 * Shows a confirm-style dialog. SimpleDialogBuilder collects the texts and the request code in a
 * Bundle, and show gives that Bundle to a new fragment as its arguments, together with the
 * listener. When the dialog is built, build reads the arguments back into the base Builder. Each
 * button's handler and onCancel report the request code to that same listener.
 */
package com.welranex.together.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A title, a message and up to two buttons, made with createBuilder: a button's click hands the
 * request code to the listener and closes the dialog. Subclasses build their own content.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_REQUEST_CODE = "requestCode";
	private ISimpleDialogListener listener;

	public SimpleDialogFragment() {
	}

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager, ISimpleDialogListener listener) {
		// Only the fragment manager and the listener are kept; the texts come from the setter
		// calls that follow.
		return new SimpleDialogBuilder(fragmentManager, listener);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		// getCharSequence returns null for a part that was never set, so that title, message or
		// button is left out. For example, with no negative text the dialog shows only the
		// positive button.
		return builder.setTitle(args.getCharSequence(ARG_TITLE)).setMessage(args.getCharSequence(ARG_MESSAGE))
				.setPositiveButton(args.getCharSequence(ARG_POSITIVE), onButton(true))
				.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), onButton(false));
	}

	/**
	 * A button's click: the listener hears which one with the request code, then the dialog closes.
	 */
	private View.OnClickListener onButton(final boolean positive) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getInt returns 0 when setRequestCode was never called.
				int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
				if (null != listener && positive) {
					listener.onPositiveButtonClicked(requestCode);
				} else if (null != listener) {
					listener.onNegativeButtonClicked(requestCode);
				}
				dismiss();
			}
		};
	}

	/**
	 * A cancel, by the back key or a touch outside, is reported separately from the buttons;
	 * dismiss() from a button does not lead here. Only a listener that also implements
	 * ISimpleDialogCancelListener hears it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener instanceof ISimpleDialogCancelListener) {
			((ISimpleDialogCancelListener) listener).onCancelled(getArguments().getInt(ARG_REQUEST_CODE));
		}
	}

	public static class SimpleDialogBuilder {

		private final FragmentManager fragmentManager;
		private final ISimpleDialogListener listener;
		private final Bundle args = new Bundle();
		/**
		 * The tag used by show unless setTag changes it.
		 */
		private String tag = "simple_dialog";

		SimpleDialogBuilder(FragmentManager fragmentManager, ISimpleDialogListener listener) {
			this.fragmentManager = fragmentManager;
			this.listener = listener;
		}

		public SimpleDialogBuilder setTitle(CharSequence title) {
			args.putCharSequence(ARG_TITLE, title);
			return this;
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			args.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
			args.putCharSequence(ARG_POSITIVE, text);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(CharSequence text) {
			args.putCharSequence(ARG_NEGATIVE, text);
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public SimpleDialogBuilder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public SimpleDialogFragment show() {
			SimpleDialogFragment dialog = new SimpleDialogFragment();
			dialog.setArguments(args);
			dialog.listener = listener;
			dialog.show(fragmentManager, tag);
			return dialog;
		}
	}
}
