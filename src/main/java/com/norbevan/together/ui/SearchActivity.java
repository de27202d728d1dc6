/*
 * Collects a search filter and returns it to the caller as an activity result. A grid shows the
 * activity types from typeOptions; tapping one appends the same-position code from typeValue to
 * typeList and submits at once. The keyboard's editor action also submits, using whatever text is
 * typed. submitSearch packs the keyword and comma-joined types into a JSON map under the
 * ARG_SELECTION extra, sets RESULT_OK and finishes, while Cancel finishes without setting a
 * result.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.Utils;
import com.welranex.together.utils.ViewHolderUtils;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity implements View.OnClickListener{

	public static final String ARG_SELECTION = "selection";
	private static final String SEARCH_KEYWORD = "keyword";
	private static final String SEARCH_TYPE = "type";
	
	private NoScrollGridView gvType;
	private EditText etSearch;
	private Button btnCancel;

	/**
	 * typeOptions and typeValue are parallel arrays: the label at index i maps to the code at
	 * index i, so both must keep the same length and order. The last label maps to an empty code.
	 */
	private String[] typeOptions = {"户外休闲", "徒步", "摄影", "自驾", "境外游", "骑行","潜水", "登山", "露营", "水上运动", "其他", "全部"};
	private String[] typeValue = {"hwxx", "tb", "sy", "zj", "gwy", "qx","qs", "ds", "ly", "ssyd", "other", ""};
	
	/**
	 * Reused by prepareSearch, which overwrites the keyword and type keys on each call.
	 */
	private HashMap<String, String> optionsSelected = new HashMap<String, String>();
	private ArrayList<String> typeList = new ArrayList<String>();

	private LayoutInflater layoutInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		layoutInflater = LayoutInflater.from(this);
		
		initView();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnCancel:
			Utils.hideSoftInput(SearchActivity.this);
			finish();
			break;
		default:
		}
	}

	private void initView() {
		gvType = (NoScrollGridView) findViewById(R.id.gvType);
		gvType.setAdapter(new MyAdapter(typeOptions));

		etSearch = (EditText) findViewById(R.id.etSearchText);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action submits, whatever its action id or key event, and is
				// reported as handled.
				submitSearch();
				return true;
			}
		});
		btnCancel.setOnClickListener(this);
	}
	
	class MyAdapter extends BaseAdapter {

		String [] options;
		
		public MyAdapter(String[] options) {
			this.options = options;
		}
		
		@Override
		public int getCount() {
			return options.length;
		}

		@Override
		public Object getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = layoutInflater.inflate(R.layout.griditem_filter, null);
			}
			TextView tvOption = (TextView)ViewHolderUtils.getViewHolder(convertView, R.id.griditem_filter);
			tvOption.setText(options[position]);
			// Captured per position, so the listener adds the code that matches this cell's label.
			final String currentValue = typeValue[position];
			
			tvOption.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					typeList.add(currentValue);
					submitSearch();
				}
			});
			return convertView;
		}
	}

	
	private Intent prepareSearch() {
		Intent data = new Intent();	
		Gson gson = new Gson();
		// keyword
		String keyword = etSearch.getText().toString();
		optionsSelected.put(SEARCH_KEYWORD, keyword);
		// type
		String typeStr = array2str(typeList);
		optionsSelected.put(SEARCH_TYPE, typeStr);
		// The result JSON holds two string fields, keyword and type. For example, typing abc and
		// then tapping the second cell gives keyword abc and type tb.
		String jsonData = gson.toJson(optionsSelected);
		data.putExtra(ARG_SELECTION, jsonData);
		return data;
	}
	
	private void submitSearch() {
		Utils.hideSoftInput(SearchActivity.this);
		setResult(Activity.RESULT_OK, prepareSearch());
		finish();
	}

	/**
	 * Joins with commas and no trailing separator: [tb, sy] gives tb,sy, and an empty list gives
	 * an empty string.
	 */
	private String array2str(ArrayList<String> array) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < array.size(); i++) {
			if(i == 0) {
				sb.append(array.get(i));
				continue;
			}
			sb.append(",");
			sb.append(array.get(i));
		}
		return sb.toString();
	}

}
