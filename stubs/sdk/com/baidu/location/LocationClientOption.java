/*
 * Stand-in for the Baidu location SDK: the options of a location request. The stand-in client
 * reports its one set position whatever they say, so they are not kept.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	public void setLocationMode(LocationMode locationMode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}
}
