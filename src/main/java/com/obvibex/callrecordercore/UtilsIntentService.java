package com.obvibex.callrecordercore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Background maintenance tasks, picked by the "action" extra. Action 8 moves the contact lists
 * to their current form; AppInitializer starts it until the three flags are set.
 */
public class UtilsIntentService extends IntentService {

    public UtilsIntentService() {
        super("UtilsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getIntExtra("action", 0)) {
            case 8:
                upgradeContactLists();
                break;
        }
    }

    private void upgradeContactLists() {
        Context context = getApplicationContext();
        RecordedContacts.getOrCreateInstance(context);
        IgnoredContacts.getOrCreateInstance(context);
        AutoSaveContacts.getOrCreateInstance(context);

        SettingsKeys.setBoolPref(context, "db-upgrade-contacts-to-ignore-flag", true);
        SettingsKeys.setBoolPref(context, "db-upgrade-contacts-to-record-flag", true);
        SettingsKeys.setBoolPref(context, "db-upgrade-contacts-to-auto-save-flag", true);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.solsalia.broadcast.utils_intent_service.finished"));
    }
}
