// Stand-in for the Tencent COS upload SDK: what an upload task reports.
package com.tencent.upload.task;

import com.tencent.upload.task.data.FileInfo;

public interface IUploadTaskListener {
	void onUploadSucceed(FileInfo result);

	void onUploadStateChange(ITask.TaskState state);

	void onUploadProgress(long totalSize, long sendSize);

	void onUploadFailed(int errorCode, String errorMsg);
}
