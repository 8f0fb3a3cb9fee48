package com.obvibex.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Common base of the settings screens. The host passes the screen's preference XML as the
 * ARG_XML argument (see withXml).
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static final String ARG_XML = "preferences_xml";

    public enum WarningType { voice_call_warning, bluetoothdisable }

    protected PreferenceManager preferenceManager;
    protected PreferenceScreen preferenceScreen;
    protected SharedPreferences sharedPreferences;
    protected String currentKey;
    protected Intent intent;
    protected ListPreference fileTypePreference;
    protected boolean valueChanged;
    protected AlertDialog.Builder builder;
    protected String dialogMessage;
    protected Context context;

    /**
     * Sets the preference XML that the fragment loads and returns the fragment.
     */
    public static BasePreferenceFragment withXml(BasePreferenceFragment fragment, int xmlId) {
        Bundle args = new Bundle();
        args.putInt(ARG_XML, xmlId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(getArguments().getInt(ARG_XML), rootKey);

        context = getActivity();
        preferenceManager = getPreferenceManager();
        preferenceScreen = getPreferenceScreen();
        sharedPreferences = preferenceManager.getSharedPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        currentKey = preference.getKey();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        currentKey = preference.getKey();
        return false;
    }

    protected abstract void updatePreferenceSummary(String key, String value);

    protected abstract void showWarningDialog(WarningType warningType);

    /**
     * The entries of the array with the suffix appended to the entry at index; a null index
     * (value not in the array) leaves them as they are.
     */
    protected CharSequence[] getRecommendedEntries(int arrayId, Integer index, String suffix) {
        CharSequence[] entries = getResources().getTextArray(arrayId);
        if (index != null)
            entries[index] = entries[index] + suffix;
        return entries;
    }
}
