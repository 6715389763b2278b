// Stand-in for the Tencent MTA statistics SDK: usage statistics, nothing is reported.
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public class StatService {

	public static boolean startStatService(Context context, String appKey, String sdkVersion)
			throws MtaSDkException {
		if (appKey == null || appKey.length() == 0) {
			throw new MtaSDkException("app key is empty");
		}
		return true;
	}

	/**
	 * Empty here; the real SDK starts timing a page visit.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackCustomBeginKVEvent(Context context, String eventId, Properties properties) {
	}

	public static void trackCustomEndKVEvent(Context context, String eventId, Properties properties) {
	}
}
