/*
 * Receives progress percentages and the final packaged result string from ILBAsyncTask.
 */
package com.zenrilix.ileberryapk.utils.io.network;

public interface ILBAsyncCallbackListener {
    void updateProgress(Integer percent);
    void callback(String result);
}
