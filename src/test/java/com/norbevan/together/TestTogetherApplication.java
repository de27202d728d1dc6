package com.norbevan.together;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as the tests start it (robolectric.properties names it): after each test its background
 * calls end and their answers run, so none lands in the next test's fresh app and database.
 */
public class TestTogetherApplication extends TogetherApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		AccountHelper.waitFor(AccountHelper.settled());
	}
}
