// Stand-in for the Tencent COS upload SDK: where an uploaded file can be fetched from.
package com.tencent.upload.task.data;

public class FileInfo {
	public String url;

	public FileInfo(String url) {
		this.url = url;
	}
}
