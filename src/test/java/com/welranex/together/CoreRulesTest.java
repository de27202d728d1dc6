/*
 * Checks two rules under Robolectric: CharacterParser turns a name into lowercase pinyin, with the
 * upper-cased first letter as its initial, and NetworkConfig maps server error codes to user
 * messages, falling back to a generic one.
 */
package com.welranex.together;

import static org.junit.Assert.assertEquals;

import com.welranex.together.network.NetworkConfig;
import com.welranex.together.utils.CharacterParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void pinyinGivesTheSortLetter() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("Z", parser.getSelling("张三").substring(0, 1).toUpperCase());
		// Latin letters pass through unchanged and only the Chinese character is converted, so
		// "Tom" plus "li" gives "Tomli".
		assertEquals("Tomli", parser.getSelling("Tom李"));
		// Null input gives an empty string rather than an exception.
		assertEquals("", parser.getSelling(null));
	}

	@Test
	public void serverErrorCodesMapToTheirMessages() {
		assertEquals("帐号与密码不匹配", NetworkConfig.getErrorMsg(NetworkConfig.HTTP_LOGIN_NOTPASS_EXCEPTION));
		assertEquals("验证码错误", NetworkConfig.getErrorMsg(NetworkConfig.HTTP_REGISTER_VERCODE_ERROR_EXCEPTION));
		// 9999 matches no known code, so the fallback message comes back.
		assertEquals("未知错误", NetworkConfig.getErrorMsg(9999));
	}
}
