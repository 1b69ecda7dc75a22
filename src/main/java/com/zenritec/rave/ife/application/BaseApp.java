/*
 * Sets the library app name at process start, then builds and sets up the shared BrandingConfig.
 */
package com.zenritec.rave.ife.application;

import android.app.Application;

public class BaseApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        com.axinom.axdroid.library.util.AppInfo.appName = "rave";
        BrandingConfig.initialize(this.getApplicationContext());
    }
}
