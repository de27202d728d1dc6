/*
 * Contract for registering and unregistering TouchEventListener callbacks.
 */
package com.welranex.together.ui;

public interface TouchEventDispatcher {
	public void registerTouchListener(TouchEventListener listener);
	public void unRegisterTouchListener(TouchEventListener listener);
}
