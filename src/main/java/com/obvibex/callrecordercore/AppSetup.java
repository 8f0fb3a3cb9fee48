package com.obvibex.callrecordercore;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * App start: the recordings folder and the recording service.
 */
public class AppSetup {

    public static void setup(Context context) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecordings";
        AppUtils.DEFAULT_RECORDING_PATH = path;
        AppUtils.recordingsDir = path;

        // the recording service runs while service_run is on
        if (SettingsKeys.isServiceRun(context))
            context.startService(new Intent(context, SettingsKeys.serviceClass));
    }
}
