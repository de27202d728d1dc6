/*
 * Finds the panel and its container, loads an EmojiFragment into R.id.enter_emoji_page and makes
 * the emoji button toggle that page. Opening a page hides the keyboard, shows only that child of
 * the panel and reports a 200 dp bottom margin to the container. Closing the panel reports a
 * margin of 0.
 */
package com.welranex.together.ui.view.enter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norbevan.together.R;
import com.welranex.together.ui.view.EnterLayoutAnimSupportContainer;
import com.welranex.together.utils.Global;

/**
 * The input bar with an emoji panel (R.id.enter_panel) that the emoji button (R.id.enter_emoji)
 * opens and closes under the bar.
 */
public class EnterEmojiLayout extends EnterLayout {

	public enum EmojiType {
		Default, SmallOnly
	}

	private static final int PANEL_HEIGHT_DP = 200;
	protected final View panel;
	protected final EnterLayoutAnimSupportContainer container;

	public EnterEmojiLayout(FragmentActivity activity, Fragment fragment, View.OnClickListener sendClick, Type type, EmojiType emojiType) {
		super(activity, sendClick, type);
		panel = activity.findViewById(R.id.enter_panel);
		container = (EnterLayoutAnimSupportContainer) activity.findViewById(R.id.enter_container);
		// The fragment receives margin changes only if it implements the container's callback, and
		// the container calls it only when the margin actually changes.
		if (fragment instanceof EnterLayoutAnimSupportContainer.OnEnterLayoutBottomMarginChanagedCallBack) {
			container.setOnEnterLayoutBottomMarginChanagedCallBack((EnterLayoutAnimSupportContainer.OnEnterLayoutBottomMarginChanagedCallBack) fragment);
		}
		EmojiFragment emoji = new EmojiFragment();
		// The target fragment is how EmojiFragment reaches this bar's text field.
		emoji.setTargetFragment(fragment, 0);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.enter_emoji_page, emoji).commit();
		activity.findViewById(R.id.enter_emoji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When another page, such as voice, is open, the tap switches to the emoji page
				// instead of closing the panel.
				if (isEnterPanelShowing() && View.VISIBLE == activity.findViewById(R.id.enter_emoji_page).getVisibility()) {
					closeEnterPanel();
				} else {
					openEnterPanel(R.id.enter_emoji_page);
				}
			}
		});
	}

	/**
	 * Shows the panel with only the given page of it.
	 */
	protected void openEnterPanel(int page) {
		hideKeyboard();
		for (int i = 0; i < ((android.view.ViewGroup) panel).getChildCount(); i++) {
			View child = ((android.view.ViewGroup) panel).getChildAt(i);
			// Children are matched by view id, so each page must be a direct child of the panel
			// with the id passed here.
			child.setVisibility(page == child.getId() ? View.VISIBLE : View.GONE);
		}
		panel.setVisibility(View.VISIBLE);
		container.setEnterLayoutBottomMargin(Global.dpToPx(PANEL_HEIGHT_DP));
	}

	public void closeEnterPanel() {
		panel.setVisibility(View.GONE);
		container.setEnterLayoutBottomMargin(0);
	}

	/**
	 * Hides the bar and its panel.
	 */
	@Override
	public void hide() {
		closeEnterPanel();
		super.hide();
	}

	public boolean isEnterPanelShowing() {
		return View.VISIBLE == panel.getVisibility();
	}
}
