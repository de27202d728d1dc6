/*
 * Collects a feedback message and sends it off the UI thread. A button tap trims the text and, if
 * it is empty, shows a centered toast and stops. Otherwise an AsyncTask sends a Feedback built
 * from the stored userId and the message, and a non-null result shows thanks and closes the
 * screen.
 */
package com.norbevan.together.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welranex.together.Together;
import com.welranex.together.entities.Feedback;
import com.norbevan.together.R;

public class FeedbackActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}

	protected void initView() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("意见反馈");
		
		findViewById(R.id.feedback_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String msg = ((EditText) findViewById(R.id.feedback_edit)).getText().toString().trim();
				if (TextUtils.isEmpty(msg)) {
					display("请填写反馈内容");
					return;
				}
				new AsyncTask<Void, Void, Feedback>() {
					@Override
					protected Feedback doInBackground(Void... params) {
						SharedPreferences sps = Together.getInstance().getUserProfile();
						// If no userId is stored, -1 is sent. A null result from sendFeedback
						// leaves the screen open without any message.
						return Together.getInstance().sendFeedback(new Feedback(sps.getInt("userId", -1), msg));
					}
					@Override
					protected void onPostExecute(Feedback result) {
						if (null != result) {
							display("您的意见已反馈成功，谢谢！^_^");
							finish();
						}
					}
				}.execute();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a short toast centered on the screen.
	 */
	public void display(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
