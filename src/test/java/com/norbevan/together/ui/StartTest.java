/*
 * Robolectric tests of the start path. LoadingActivity decides after a delay between the first-run
 * pages and the login chooser, depending on the FLAG_FIRST_LOGIN preference, and MainActivity
 * sends a user with no session back to LoadingActivity. Every test starts logged out. startLoading
 * checks that nothing starts at once, then advances the main looper clock by 2 seconds and returns
 * whatever was started.
 */
package com.norbevan.together.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.norbevan.together.AccountHelper;
import com.norbevan.together.R;
import com.welranex.together.Together;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AccountHelper.logOut();
	}

	/**
	 * Both reads take the next started intent. The first one must be null, which shows the choice
	 * is made after a delay and not during setup.
	 */
	private static Intent startLoading() {
		LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
		assertNull(shadowOf(loading).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(loading).getNextStartedActivity();
	}

	@Test
	public void freshInstallShowsTheFirstRunPagesThenTheLoginChooser() {
		// Together's app id must equal the one in the app's string resources.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_id), Together.getInstance().getAppid());
		Intent next = startLoading();
		// With default preferences, as on a fresh install, loading leads to the first-run pages.
		assertEquals(FirstLoginActivity.class.getName(), next.getComponent().getClassName());

		// FirstLoginActivity is built from the same intent that loading started, so it gets the
		// same extras.
		FirstLoginActivity first = Robolectric.buildActivity(FirstLoginActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) first.findViewById(R.id.vpFirst);
		assertEquals(3, pager.getAdapter().getCount());
		LinearLayout dots = (LinearLayout) first.findViewById(R.id.firstIndicator);
		// Moving to page index 2 must give the third dot the dot_dark background. Drawables are
		// compared by the resource id they were created from, because separate instances are not
		// equal.
		pager.setCurrentItem(2);
		assertEquals(shadowOf(first.getResources().getDrawable(R.drawable.dot_dark)).getCreatedFromResId(),
				shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		// Clicking the last page opens the login chooser.
		pager.getChildAt(2).performClick();
		assertEquals(GuideActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterStartWithoutSavedAccountOpensTheLoginChooser() {
		// Storing false under FLAG_FIRST_LOGIN marks the first run as done; commit writes it
		// before loading reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(LoadingActivity.FLAG_FIRST_LOGIN, false).commit();
		assertEquals(GuideActivity.class.getName(), startLoading().getComponent().getClassName());

		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		// Idling 2 seconds lets the carousel's timed work run, and the guide must still start
		// nothing without user action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ViewPager carousel = (ViewPager) guide.findViewById(R.id.guide_outdoor_line);
		assertEquals(3, carousel.getAdapter().getCount());
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_outdoor_line_indicator);
		assertEquals(3, dots.getChildCount());
		// Selecting page 1 must give the second of the three dots the dark background.
		carousel.setCurrentItem(1);
		assertEquals(shadowOf(guide.getResources().getDrawable(R.drawable.dot_dark)).getCreatedFromResId(),
				shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void mainScreenWithoutASessionGoesBackToTheStart() {
		// Without a session, MainActivity finishes during setup and starts LoadingActivity.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(LoadingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
