/*
 * Application subclass whose onCreate only runs the default framework setup.
 */
package com.ixtebex.englishidioms;

import android.app.Application;

public class MyApplication extends Application {
    
	@Override
	public void onCreate() {
		super.onCreate();

	}

}
