package com.meizu.flyme.directservice;

import android.app.Application;

import com.meizu.flyme.directservice.common.utils.AppContextUtils;
import com.meizu.flyme.directservice.features.launcher.MzLauncherActivity;

public class DirectServiceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the launcher client is registered, so code reached from here can already read
        // the app context.
        AppContextUtils.setAppContext(this);
        // The engine hands each launch intent to the registered clients.
        org.brivirel.d.c.a(MzLauncherActivity.getLauncherClient(this));
    }
}
