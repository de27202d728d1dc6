package com.norbevan.together;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: opens the manifest's launcher activity, lets the main
 * looper run, follows each activity that gets started (on a screen that starts none, it taps the
 * last page of its pager, as a person would), and prints every screen's activity and texts, saving
 * a picture of each in target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final int MAX_SCREENS = 8;

	@Test
	public void start() throws Exception {
		String seconds = System.getProperty("start.seconds", "3");
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int screen = 1; null != intent && screen <= MAX_SCREENS; screen++) {
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(seconds)));
			View root = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			if (null != activity.getTitle()) {
				texts.insert(0, " [" + activity.getTitle() + "]");
			}
			System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName() + texts);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			intent = shadowOf(activity).getNextStartedActivity();
			ViewPager pager = findPager(root);
			if (null == intent && null != pager) {
				// A person swipes to the last page and taps it.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				shadowOf(Looper.getMainLooper()).idle();
				for (int i = 0; i < pager.getChildCount(); i++) {
					pager.getChildAt(i).performClick();
				}
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	private static ViewPager findPager(View view) {
		if (view instanceof ViewPager) {
			return (ViewPager) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
			if (null != pager) {
				return pager;
			}
		}
		return null;
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (View.VISIBLE != view.getVisibility()) {
			return;
		}
		if (view instanceof TextView && 0 < ((TextView) view).getText().length()) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
