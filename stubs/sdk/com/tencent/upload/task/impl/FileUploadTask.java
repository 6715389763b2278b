// Stand-in for the Tencent COS upload SDK: one file to upload, its destination and signature.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;

public class FileUploadTask implements ITask {
	private String mFilePath;
	private String mDstPath;
	private IUploadTaskListener mListener;
	private String mAuth;

	public FileUploadTask(String fileId, String filePath, String dstPath, String bizAttr,
			IUploadTaskListener listener) {
		mFilePath = filePath;
		mDstPath = dstPath;
		mListener = listener;
	}

	public void setAuth(String auth) {
		mAuth = auth;
	}

	public String getAuth() {
		return mAuth;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getDstPath() {
		return mDstPath;
	}

	public IUploadTaskListener getListener() {
		return mListener;
	}
}
