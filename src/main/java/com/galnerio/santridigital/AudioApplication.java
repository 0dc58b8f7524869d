package com.galnerio.santridigital;

import android.app.Application;

/**
 * The application: hands its context to the helpers that are called without one.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or service runs, since the Application's onCreate comes first in
        // the process.
        NetworkUtils.context = this;
    }
}
