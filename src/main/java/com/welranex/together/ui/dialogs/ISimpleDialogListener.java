/*
 * Receives positive or negative button clicks, each tagged with the dialog's request code.
 */
package com.welranex.together.ui.dialogs;

public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);
	
	void onNegativeButtonClicked(int requestCode);
}
