/*
 * Hosts an AlbumFragment for the user id passed in the intent and acts as its listener. The
 * fragment's callbacks open the share-moment screen, open a link in JsBridgeActivity, open a
 * picture pager, or set the action bar title. Sharing can also start from the share_moment menu
 * item. A finished share comes back through onActivityResult, and an OK result makes the fragment
 * reload.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welranex.together.Together;
import com.welranex.together.entities.Moment;
import com.welranex.together.ui.AlbumFragment;
import com.welranex.together.ui.ImagePagerActivity;
import com.norbevan.together.R;

import java.util.ArrayList;

public class AlbumActivity extends ActionBarActivity implements
		AlbumFragment.AlbumFragmentListener {

	public static final String ARG_USER_ID = "uid";
	public static final int REQUEST_NEW_MOMENT = 1;

	private int userId = -1, myId = -1;
	private AlbumFragment albumFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_album);

		myId = Together.getInstance().getUserProfile().getInt("userId", -1);
		// A missing uid extra gives -1, which is passed to the fragment unchanged.
		userId = getIntent().getIntExtra(ARG_USER_ID, -1);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
		actionBar.setDisplayShowTitleEnabled(true);

		// A fresh instance is built on every creation; on recreation it is replaced by the
		// restored fragment below.
		albumFragment = AlbumFragment.newInstance(userId);

		// Added only on first creation. After recreation the fragment manager restores the
		// fragment that was already attached, and the field takes that one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, albumFragment).commit();
		} else {
			albumFragment = (AlbumFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.share_moment:
			startShareMomentActivity();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_NEW_MOMENT:
			if (resultCode == Activity.RESULT_OK) {
				// Only an OK result reloads, so a cancelled share leaves the album as it was.
				albumFragment.reloadData();
			}
			break;
		}
	}

	@Override
	public void onShareMoment() {
		startShareMomentActivity();
	}

	private void startShareMomentActivity() {
		Intent intent = new Intent(this, ShareMomentActivity.class);
		// Asks for a picture moment; REQUEST_NEW_MOMENT routes the outcome back to
		// onActivityResult. Both the menu item and the fragment callback use this method.
		intent.putExtra("type", Moment.TYPE_PICTURES);
		startActivityForResult(intent, REQUEST_NEW_MOMENT);
	}

	@Override
	public void onLinkClick(String linkUrl) {
		Intent intent = new Intent(this, JsBridgeActivity.class);
		intent.putExtra("url", linkUrl);
		startActivity(intent);
	}

	@Override
	public void onPictureClick(ArrayList<String> imageUrls, int position,
			String notion) {
		// The pager gets the whole URL list with the tapped index, plus the moment's text as
		// momentNotion.
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("imageUrls", imageUrls);
		intent.putExtra("imageIndex", position);
		intent.putExtra("momentNotion", notion);
		startActivity(intent);
	}

	@Override
	public void setTitleName(String nickname) {
		// The fragment supplies the album owner's nickname as the screen title.
		getSupportActionBar().setTitle(nickname);
	}
}
