/*
 * A process-wide singleton uncaught-exception handler. init remembers the current default handler
 * and installs this one in its place. uncaughtException logs the thread name and stack through
 * log4j, then forwards to the remembered handler, so that handler's usual behaviour still runs
 * after the log entry.
 */
package com.zenrilix.ileberryapk.crash;

import android.content.Context;

import org.apache.log4j.Logger;

/**
 * Logs an uncaught exception, then passes it to the previous default handler.
 */
public class ILBCrashHandler implements Thread.UncaughtExceptionHandler {

    private static ILBCrashHandler mInstance = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Logger mLogger = Logger.getLogger(ILBCrashHandler.class);

    private ILBCrashHandler() {
    }

    public static synchronized ILBCrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new ILBCrashHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mLogger.error("uncaught exception in thread " + thread.getName(), ex);
        // With no earlier default handler, the exception is only logged.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
