// Stand-in for the Tencent COS upload SDK: "uploads" by copying the file into a local store folder.
package com.tencent.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.FileUploadTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadManager {
	public static final int ERR_AUTH = -1;
	public static final int ERR_FILE = -2;

	private Context mContext;

	/**
	 * Keeps only the context; the app id the real manager uses for COS is ignored, as are file
	 * type and persistence id.
	 */
	public UploadManager(Context context, String appId, Const.FileType fileType, String persistenceId) {
		mContext = context;
	}

	public boolean upload(final FileUploadTask task) {
		new Handler(Looper.getMainLooper()).post(() -> send(task));
		return true;
	}

	public static File getStoreDir(Context context) {
		String dir = System.getProperty("ileberry.cos.dir");
		return dir != null ? new File(dir) : new File(context.getFilesDir(), "cos-stub");
	}

	private void send(FileUploadTask task) {
		IUploadTaskListener listener = task.getListener();
		listener.onUploadStateChange(ITask.TaskState.SENDING);
		// Only an empty sign fails here; COS itself would verify the signature.
		if (task.getAuth() == null || task.getAuth().length() == 0) {
			listener.onUploadStateChange(ITask.TaskState.FAILED);
			listener.onUploadFailed(ERR_AUTH, "empty sign");
			return;
		}
		File dst = new File(getStoreDir(mContext), task.getDstPath());
		try {
			dst.getParentFile().mkdirs();
			Files.copy(new File(task.getFilePath()).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			listener.onUploadStateChange(ITask.TaskState.FAILED);
			listener.onUploadFailed(ERR_FILE, e.toString());
			return;
		}
		listener.onUploadProgress(dst.length(), dst.length());
		listener.onUploadStateChange(ITask.TaskState.SUCCEED);
		listener.onUploadSucceed(new FileInfo(dst.toURI().toString()));
	}
}
