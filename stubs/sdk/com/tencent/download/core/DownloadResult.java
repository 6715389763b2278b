// Stand-in for the Tencent COS download SDK: where a downloaded file lies, or why it failed.
package com.tencent.download.core;

public class DownloadResult {
	private String mPath;
	private int mErrorCode;

	public DownloadResult(String path, int errorCode) {
		mPath = path;
		mErrorCode = errorCode;
	}

	public String getPath() {
		return mPath;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
