package com.norbevan.together;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's web view keeps no page icons: a device's WebView answers WebIconDatabase with one that
 * does nothing since API 18, and Robolectric has no WebView provider to ask.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	@Implementation
	protected static WebIconDatabase getInstance() {
		return new WebIconDatabase() {
			@Override
			public void open(String path) {
			}

			@Override
			public void close() {
			}

			@Override
			public void removeAllIcons() {
			}

			@Override
			public void requestIconForPageUrl(String url, IconListener listener) {
			}

			@Override
			public void bulkRequestIconForPageUrl(ContentResolver resolver, String where, IconListener listener) {
			}

			@Override
			public void retainIconForPageUrl(String url) {
			}

			@Override
			public void releaseIconForPageUrl(String url) {
			}
		};
	}
}
