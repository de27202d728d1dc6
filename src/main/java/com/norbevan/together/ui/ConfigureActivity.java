package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norbevan.together.R;
import com.welranex.together.LongPollService;
import com.welranex.together.Together;

/**
 * Settings: clear the cached images, and log out: the login chooser opens, and with the saved
 * password gone nothing logs in again by itself.
 */
public class ConfigureActivity extends ActionBarActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle("设置");
		findViewById(R.id.config_clear_cache).setOnClickListener(this);
		findViewById(R.id.config_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Together together = Together.getInstance();
		if (R.id.config_clear_cache == v.getId()) {
			together.clearCache();
			Toast toast = Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			LongPollService.stop(this);
			together.destroySession();
			together.resetDatabaseHelper();
			together.resetUserProfile();
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("userPassword").remove("qqToken").remove("qqOpenId")
					.remove("qqExpire").commit();
			startActivity(new Intent(this, GuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		}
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
