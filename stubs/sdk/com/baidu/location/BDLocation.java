// Stand-in for the Baidu location SDK: a position from Android's LocationManager, or an error type.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	public static final int TYPE_OK = 0;
	public static final int TYPE_ERROR = -1;

	private int mLocType;
	private double mLatitude;
	private double mLongitude;

	public BDLocation(Location location) {
		if (location == null) {
			mLocType = TYPE_ERROR;
		} else {
			mLocType = TYPE_OK;
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
		}
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
