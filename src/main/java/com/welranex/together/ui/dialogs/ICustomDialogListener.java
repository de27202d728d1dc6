/*
 * Callback receiving a selected list item's string value and an integer.
 */
package com.welranex.together.ui.dialogs;

public interface ICustomDialogListener {

	void onListItemSelected(String value, int number);
}
