/*
 * Registers the app-wide crash handler as soon as the application is created, giving it the
 * application context rather than an activity.
 */
package com.zenrilix.ileberryapk.crash;

import android.app.Application;

public class ILBCrashApplication extends Application {
	 @Override  
	    public void onCreate() {  
	        super.onCreate();  
	        ILBCrashHandler crashHandler = ILBCrashHandler.getInstance();  
	        // 注册crashHandler  
	        crashHandler.init(getApplicationContext());  
	    }  
}
