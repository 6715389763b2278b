// Stand-in for the Tencent COS upload SDK: the kinds of file an UploadManager handles.
package com.tencent.upload;

public class Const {

	public enum FileType {
		File
	}
}
