package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norbevan.together.R;

/**
 * Edits one text: "title" over a field filled with "property_content", with "property_remark" as
 * its hint. Save returns "property_name" as it came and the field's text as "property_content";
 * back returns nothing.
 */
public class CommonEditActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_edit);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setTitle(getIntent().getStringExtra("title"));
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.common_top_right_button, null), new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		actionBar.setDisplayShowCustomEnabled(true);

		final EditText content = (EditText) findViewById(R.id.common_edit_content);
		content.setText(getIntent().getStringExtra("property_content"));
		content.setHint(getIntent().getStringExtra("property_remark"));
		content.setSelection(content.length());
		TextView save = (TextView) actionBar.getCustomView().findViewById(R.id.btn_common);
		save.setText("保存");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("property_name", getIntent().getIntExtra("property_name", 0));
				result.putExtra("property_content", content.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
