/*
 * Shows a list dialog through show, which puts the title and items in the arguments but keeps the
 * listener only in a field. onCreateDialog reads the arguments back to build an AlertDialog.
 */
package com.welranex.together.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * A titled list of choices; a tap hands the choice and its index to the listener and closes it.
 */
public class CustomListDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";
	private ICustomDialogListener listener;

	public static void show(FragmentActivity activity, String title, String[] items, ICustomDialogListener listener) {
		CustomListDialogFragment dialog = new CustomListDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putStringArray(ARG_ITEMS, items);
		dialog.setArguments(args);
		dialog.listener = listener;
		dialog.show(activity.getSupportFragmentManager(), CustomListDialogFragment.class.getSimpleName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// items is final so the click handler can map which, the tapped index, back to its text: a
		// tap on the third row gives items[2] and 2.
		final String[] items = getArguments().getStringArray(ARG_ITEMS);
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString(ARG_TITLE))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener, a tap just closes the dialog.
						if (null != listener) {
							listener.onListItemSelected(items[which], which);
						}
						dismiss();
					}
				}).create();
	}
}
