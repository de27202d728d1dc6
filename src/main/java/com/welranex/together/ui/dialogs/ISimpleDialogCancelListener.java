/*
 * Notifies a listener that the dialog for a request code was cancelled.
 */
package com.welranex.together.ui.dialogs;

public interface ISimpleDialogCancelListener {

	void onCancelled(int requestCode);

}
