/*
 * On process creation, starts OursCe with this application and two null arguments.
 */
package com.android.inputmethod.latin.ours;

import android.app.Application;

public class OursApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OursCe.start(this, null, null);
    }
}
