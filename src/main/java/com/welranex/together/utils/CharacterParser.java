package com.welranex.together.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Turns Chinese characters into their pinyin, for sorting names by letter.
 */
public class CharacterParser {

	private static CharacterParser instance;
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static synchronized CharacterParser getInstance() {
		if (null == instance) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/**
	 * Each Chinese character becomes its pinyin in lower case, without tones; other characters
	 * stay as they are. "张三" gives "zhangsan"; null gives "".
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		if (null == chs) {
			return "";
		}
		for (char ch : chs.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
			}
			if (null != pinyin && pinyin.length > 0) {
				buffer.append(pinyin[0]);
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
}
