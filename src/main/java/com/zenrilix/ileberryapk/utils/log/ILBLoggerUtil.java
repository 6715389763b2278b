package com.zenrilix.ileberryapk.utils.log;

import android.os.Environment;

import com.zenrilix.ileberryapk.config.ILBConfig;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Before using, init() should be called to init the logger.
 *
 */
public class ILBLoggerUtil {
    /**
     * This is set even if the file appender fails to open.
     */
    static boolean initialized = false;
    
    /**
     * Init the logger
     */
    public static void init() {
        // Each call adds another pair of appenders, so calling init twice duplicates every log
        // line.
        initialized = true;
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout("%d %-5p [%c{2}:%L] %m%n");
        String filename = Environment.getExternalStorageDirectory() +
                File.separator + ILBConfig.instance().getAppDir() +
                File.separator + ILBConfig.instance().getLogFileDir() + 
                File.separator + ILBConfig.instance().getLogFileName();
        DailyRollingFileAppender fileAppender;
        try {
            // Rolls the file daily, giving the old one a dotted year-month-day suffix. If this
            // throws, only the console appender is added.
            fileAppender = new DailyRollingFileAppender( layout, filename , "'.'yyyyMMdd" );
            rootLogger.addAppender(fileAppender);
            
            rootLogger.addAppender(new ConsoleAppender(layout));
        } catch (IOException e) {
            e.printStackTrace();
            rootLogger.addAppender(new ConsoleAppender(layout));
        }
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
}
