/*
 * Builds a six-column grid with one cell per EmojiUtil.EMOJI_NAMES entry, each drawn as its
 * picture. A tap inserts the bracketed code at the cursor of the target fragment's input field.
 */
package com.welranex.together.ui.view.enter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.welranex.together.utils.EmojiUtil;

/**
 * A page of emoji; a tap puts the emoji's code into the input bar of the fragment it serves (its
 * target fragment).
 */
public class EmojiFragment extends Fragment {

	public interface EnterEmojiLayout {
		EnterLayout getEnterLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(6);
		final String[] codes = new String[EmojiUtil.EMOJI_NAMES.length];
		for (int i = 0; i < codes.length; i++) {
			// Codes are the names in brackets, such as "[smile]", which is the form EmojiUtil
			// turns back into pictures.
			codes[i] = "[" + EmojiUtil.EMOJI_NAMES[i] + "]";
		}
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, codes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// When a matching drawable exists, the cell shows the picture in place of the code
				// text.
				view.setText(EmojiUtil.getInstance(getActivity()).getExpressionString(codes[position]));
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The target fragment, set in the EnterEmojiLayout constructor, has to implement
				// the nested EnterEmojiLayout interface for this cast to succeed.
				EnterLayout enterLayout = ((EnterEmojiLayout) getTargetFragment()).getEnterLayout();
				enterLayout.content.getText().insert(enterLayout.content.getSelectionStart(), codes[position]);
			}
		});
		return grid;
	}
}
