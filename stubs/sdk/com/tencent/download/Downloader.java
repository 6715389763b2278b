// Stand-in for the Tencent COS download SDK: hands back files kept by the UploadManager stand-in.
package com.tencent.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.download.core.DownloadResult;
import com.tencent.upload.UploadManager;

import java.io.File;
import java.net.URI;

public class Downloader {
	public static final int ERR_NOT_FOUND = -1;

	private Context mContext;

	public interface DownloadListener {
		void onDownloadSucceed(String url, DownloadResult result);

		void onDownloadProgress(String url, long totalSize, float progress);

		void onDownloadFailed(String url, DownloadResult result);

		void onDownloadCanceled(String url);
	}

	public Downloader(Context context, String appId, String persistenceId) {
		mContext = context;
	}

	public boolean download(final String url, final DownloadListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			File file = resolve(url);
			if (file == null || !file.isFile()) {
				listener.onDownloadFailed(url, new DownloadResult(null, ERR_NOT_FOUND));
				return;
			}
			listener.onDownloadProgress(url, file.length(), 1.0f);
			listener.onDownloadSucceed(url, new DownloadResult(file.getPath(), 0));
		});
		return true;
	}

	/**
	 * Unlike the SDK, which downloads from the cloud, a URL is mapped to a local file: file: URLs
	 * directly, others by path under UploadManager's store.
	 */
	private File resolve(String url) {
		URI uri;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		if (uri.getPath() == null || uri.getPath().length() == 0) {
			return null;
		}
		return new File(UploadManager.getStoreDir(mContext), uri.getPath());
	}
}
