/*
 * Uploads the user's profile photo to Tencent COS and downloads a photo back into the same local
 * path. upload() reads a pending COS object name and signature from the shared ILBParamStatus
 * singleton, and only when both are non-empty builds an UploadManager and a FileUploadTask that
 * sends the local photo.png to "/" + name. Success clears both values, so a later upload() does
 * nothing until new ones are set. download(url) fetches a file through Downloader, and its success
 * callback copies the cached result's bytes to the local photo path. Results arrive only through
 * listener callbacks, which log apart from those shared-state writes.
 */
package com.zenrilix.ileberryapk.utils.cosapi;

import android.content.Context;

import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.tencent.download.Downloader;
import com.tencent.download.core.DownloadResult;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.FileUploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ILBTencentCosUtils {
    private static final String APPID = "YOUR_COS_APP_ID";
    private UploadManager fileUploadMgr = null;
    private FileUploadTask task;
    private Logger mLogger = Logger.getLogger(ILBTencentCosUtils.class);
    /**
     * Built once per instance from the current UID's user directory and the configured picture
     * directory; upload() reads this file and download() writes to it.
     */
    private String userPhotoFileName = ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator
            + ILBConfig.instance().getPicFileDir()
            + File.separator + "photo.png";
    private Context mContext = ILBContextUtil.getInstance();

    public void upload() {
        String cosPhotoName = ILBParamStatus.getInstance().getCosPhotoName();
        String cosSign = ILBParamStatus.getInstance().getSign();
        // When either value is empty, no manager or task is created and nothing is sent.
        if (cosPhotoName.length() > 0 && cosSign.length() > 0) {
            // A fresh manager is created on each qualifying call, replacing the previous field
            // reference.
            fileUploadMgr = new UploadManager(mContext, APPID, Const.FileType.File, "qcloudcos");
            task = new FileUploadTask("userphoto", //fileId
                    userPhotoFileName,    //fileUri
                    "/" + cosPhotoName,    //dstPath
                    "",        //bizAttr
                    new IUploadTaskListener() {

                        @Override
                        public void onUploadSucceed(FileInfo result) {
                            mLogger.info("upload succeed: " + result.url);
                            // Clearing the name and signature only on success leaves them set
                            // after a failure, so a later upload() call sends again.
                            ILBParamStatus.getInstance().setCosPhotoName("");
                            ILBParamStatus.getInstance().setSign("");
                        }

                        @Override
                        public void onUploadStateChange(ITask.TaskState state) {
                            // 上传状态发生变化
                        }

                        @Override
                        public void onUploadProgress(long totalSize, long sendSize) {
                            // 返回上传进度
                            long p = (long) (sendSize * 100 / (totalSize * 1.0f));
                            // The percent is computed in float and then truncated: sendSize 512 of
                            // totalSize 2048 gives 51200 / 2048.0 = 25.
                            mLogger.info("upload progress " + p + "%");
                        }

                        @Override
                        public void onUploadFailed(int errorCode, java.lang.String errorMsg) {
                            mLogger.error("fail to upload photo to qcloud and errorCode :" + errorCode + " msg:" + errorMsg);
                        }
                    });
            // The signature must be attached to the task before it is handed to the manager.
            task.setAuth(cosSign);
            fileUploadMgr.upload(task);
        }
    }

    public void download(String url) {
        // Each download() call builds its own Downloader, so each call's listener is separate.
        final Downloader downloader = new Downloader(mContext, APPID, "TestDownloader");
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            @Override
            public void onDownloadSucceed(String url, DownloadResult result) {
                mLogger.info("succeed in downloading photo from qcloud " + result.getPath() );
                File file = new File(result.getPath());
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    // The array is sized from available(), filled by one read(), then saved as PNG
                    // at userPhotoFileName.
                    int length = in.available();
                    byte[] photoBytes = new byte[length];
                    in.read(photoBytes);
                    ILBFileUtils.savePNGFile(photoBytes, userPhotoFileName);
                } catch (FileNotFoundException e) {
                    mLogger.error("fail to get cache photo downleaded from qlcoud");
                } catch (IOException e) {
                    mLogger.error("fail to read cache photo from storage");
                } finally {
                    // The stream stays null if opening the file threw, so close is attempted only
                    // for an opened stream.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            mLogger.error("fail to close cache photo stream");
                        }
                    }
                }
            }

            @Override
            public void onDownloadProgress(String url, long totalSize, float progress) {
                // progress is multiplied by 100 and truncated, so 0.457 logs 45%.
                long nProgress = (int) (progress * 100);
                mLogger.info("downloading progress " + nProgress + "%");
            }

            @Override
            public void onDownloadFailed(String url, DownloadResult result) {
                // 下载失败的回调
                mLogger.info("fail to download pic from qcloud" + result.getErrorCode());
            }

            @Override
            public void onDownloadCanceled(String url) {
                // 取消下载的回调。
                mLogger.info("cancel downloading task");
            }
        };
        // Starts the download and returns at once; the listener above handles the outcome.
        downloader.download(url, listener);
    }

}
