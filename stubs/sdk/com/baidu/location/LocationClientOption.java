/*
 * Stand-in for the Baidu location SDK: the options of a location request.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private boolean needAddress;

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
