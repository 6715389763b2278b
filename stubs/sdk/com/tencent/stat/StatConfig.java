// Stand-in for the Tencent MTA statistics SDK: reporting settings, ignored as nothing is reported.
package com.tencent.stat;

public class StatConfig {

	public static void setMaxBatchReportCount(int count) {
	}

	public static void setDebugEnable(boolean enable) {
	}
}
