/*
 * Stand-in for the Baidu location SDK: receives position fixes.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
