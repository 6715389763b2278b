// Stand-in for the Baidu location SDK: location settings (mode, report interval).
package com.baidu.location;

public class LocationClientOption {
	private int mScanSpan;

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}
}
