package com.welranex.together.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderUtils {

	/**
	 * Finds the child view with this id once and keeps it in the row's tag for the next bind.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getViewHolder(View convertView, int id) {
		SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
		if (null == holder) {
			holder = new SparseArray<View>();
			convertView.setTag(holder);
		}
		View child = holder.get(id);
		if (null == child) {
			child = convertView.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}
