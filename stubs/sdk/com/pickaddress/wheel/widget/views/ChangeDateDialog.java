/*
 * Stand-in for a wheel date picker library that no registry serves: a dialog that picks a date,
 * here with the platform's DatePicker, and hands it on as year, month and day.
 */
package com.pickaddress.wheel.widget.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class ChangeDateDialog {

	public interface OnDateListener {
		void onClick(String year, String month, String day);
	}

	private final Context context;
	private OnDateListener listener;
	private int year;
	private int month;
	private int day;

	public ChangeDateDialog(Context context) {
		this.context = context;
	}

	public void setDateListener(OnDateListener listener) {
		this.listener = listener;
	}

	/**
	 * The date shown first; month runs from 1 to 12.
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void show() {
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (null != listener) {
					listener.onClick(String.valueOf(year), String.valueOf(month + 1), String.valueOf(day));
				}
			}
		}, year, month - 1, day).show();
	}
}
