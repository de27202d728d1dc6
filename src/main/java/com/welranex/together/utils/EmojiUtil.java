/*
 * Looks up a drawable for each name once, in the singleton's constructor. Later calls scan text
 * for bracketed lower-case codes and lay an ImageSpan over each code whose name has a drawable.
 * Unknown codes stay as plain text.
 */
package com.welranex.together.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.welranex.together.Together;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji travel in text as codes such as "[smile]"; each code with a drawable named "emoji_" + its
 * name is shown as that picture.
 */
public class EmojiUtil {

	public static final String[] EMOJI_NAMES = { "smile", "laugh", "cry", "angry", "love", "good", "heart", "flower" };
	/**
	 * Only lower-case letters inside brackets match: "[smile]" gives the group "smile", while
	 * "[Smile]" is left alone.
	 */
	private static final Pattern CODE = Pattern.compile("\\[([a-z]+)\\]");
	private static EmojiUtil instance;
	private final Context context;
	private final Map<String, Integer> drawables = new HashMap<String, Integer>();

	private EmojiUtil(Context context) {
		// The singleton keeps the application context, and the context given to later getInstance
		// calls is ignored.
		this.context = context.getApplicationContext();
		for (String name : EMOJI_NAMES) {
			int id = this.context.getResources().getIdentifier("emoji_" + name, "drawable", this.context.getPackageName());
			// getIdentifier gives 0 when no such drawable exists, and those names are left out.
			if (0 != id) {
				drawables.put(name, id);
			}
		}
	}

	public static synchronized EmojiUtil getInstance(Context context) {
		if (null == instance) {
			instance = new EmojiUtil(context);
		}
		return instance;
	}

	/**
	 * Puts a picture over each known code, keeping the spans already there.
	 */
	public void dealExpression(SpannableStringBuilder builder) {
		Matcher matcher = CODE.matcher(builder);
		while (matcher.find()) {
			Integer id = drawables.get(matcher.group(1));
			if (null != id) {
				Drawable drawable = context.getResources().getDrawable(id);
				// Pictures are square, sized by Together.sEmojiNormal when it is positive and by
				// the drawable's own width otherwise.
				int size = 0 < Together.sEmojiNormal ? Together.sEmojiNormal : drawable.getIntrinsicWidth();
				drawable.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public SpannableStringBuilder getExpressionString(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		dealExpression(builder);
		return builder;
	}
}
