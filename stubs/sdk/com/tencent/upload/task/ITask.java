// Stand-in for the Tencent COS upload SDK: an upload task and the states it goes through.
package com.tencent.upload.task;

public interface ITask {

	enum TaskState {
		SENDING, SUCCEED, FAILED
	}
}
