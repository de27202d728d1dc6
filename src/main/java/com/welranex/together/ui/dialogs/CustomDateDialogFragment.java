/*
 * Builds a date picker dialog that writes the chosen date as "yyyy-MM-dd" into a TextView. The
 * chosen date lives in the static Calendar `time`, shared by every instance, so the picker opens
 * on the last chosen or changed date. show stores the target view both in a static field and by id
 * in the arguments; on confirm, the id is looked up in the current activity first, with the static
 * view as fallback.
 */
package com.welranex.together.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbevan.together.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CustomDateDialogFragment extends SimpleDialogFragment{
	/**
	 * Starts at the current time and then holds the last chosen or changed date for every
	 * instance.
	 */
	public static Calendar time = Calendar.getInstance(Locale.CHINA);  
	public final static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Replaced on each build; the confirm listener reads the picker through this field.
	 */
	private static DatePicker datePicker;
	private static TextView mDateText;
	
	public static String TAG = "date";
	
	/**
	 * The target view is kept in a static field, and its id in the arguments, so a dialog
	 * restored with a new screen writes into that screen's view.
	 */
	public static void show(FragmentActivity activity, TextView dateText){
		mDateText = dateText;
		CustomDateDialogFragment dlg = new CustomDateDialogFragment();
		Bundle args = new Bundle();
		args.putInt(TAG, dateText.getId());
		dlg.setArguments(args);
		dlg.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public Builder build(Builder b) {
		final LinearLayout dateTimeLayout = (LinearLayout) LayoutInflater.from(getActivity()) 
				.inflate(R.layout.custom_dialog_date, null);  
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.DatePicker);  
		
		DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {  
			@Override  
			public void onDateChanged(DatePicker view, int year, int monthOfYear,  
					int dayOfMonth) {  
				time.set(Calendar.YEAR, year);  
				time.set(Calendar.MONTH, monthOfYear);  
				time.set(Calendar.DATE, dayOfMonth);  
			}  
		};
		
		// The change listener updates time as the user scrolls, so a date changed and then
		// cancelled still stays in time for the next dialog.
		datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), dateListener);
		b.setTitle("请选择日期");
		b.setView(dateTimeLayout);
		b.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus applies a value still being typed into a picker field before it
				// is read.
				datePicker.clearFocus();  
				time.set(Calendar.YEAR, datePicker.getYear());  
				time.set(Calendar.MONTH, datePicker.getMonth());
				time.set(Calendar.DATE, datePicker.getDayOfMonth());
				TextView shown = (TextView) getActivity().findViewById(getArguments().getInt(TAG));
				(shown != null ? shown : mDateText).setText(format.format(time.getTime()));
				dismiss();
			}
		});
		b.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Sets size 16 on every TextView inside the picker.
		setViewFontSize(datePicker, 16);
		return b;
	}
	
	/** 
	 * 代码设置DatePicker控件字体的大小 
	 * @param view 
	 * @param fontSize 
	 */  
	private void setViewFontSize(View view, int fontSize) {  
		// Descends into each ViewGroup child; TextViews get the size in sp through
		// setTextSize(float), and other views are left unchanged.
		if (view instanceof ViewGroup) {  
			ViewGroup vp = (ViewGroup) view;  
			for (int i = 0; i < vp.getChildCount(); i++) {  
				View viewchild = vp.getChildAt(i);  
				setViewFontSize(viewchild, fontSize);  
			}  
		} else if (view instanceof TextView) {  
			TextView textview = (TextView) view;  
			textview.setTextSize(fontSize);  
		}  
	} 
}
