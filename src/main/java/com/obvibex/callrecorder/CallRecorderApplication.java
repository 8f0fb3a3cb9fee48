package com.obvibex.callrecorder;

import android.app.Application;

import com.obvibex.callrecordercore.AppInitializer;
import com.obvibex.callrecordercore.SettingsKeys;

public class CallRecorderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the preference caches and the build config must exist before anything reads a pref
        SettingsKeys.initPrefs(this);
        new AppInitializer().onAppCreate(this);
    }
}
