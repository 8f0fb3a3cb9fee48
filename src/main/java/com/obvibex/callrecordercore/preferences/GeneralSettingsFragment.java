/*
 * Builds the general settings screen by connecting the language, theme and subject-comment
 * preferences to this fragment's click and change handlers. A theme change reapplies the theme to
 * the hosting activity straight away. A click on the language entry opens a separate language
 * activity. The language summary is worked out once, when the screen is created, from the stored
 * language code.
 */
package com.obvibex.callrecordercore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.LanguageSettingsActivity;

import java.util.Locale;

public class GeneralSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // listeners for the custom preferences in this screen
        preferenceManager.findPreference("language_change").setOnPreferenceClickListener(this);

        preferenceManager.findPreference("app-theme").setOnPreferenceChangeListener(this);

        preferenceManager.findPreference("call_subject_comments").setOnPreferenceChangeListener(this);

        updateLanguageSummary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        // Checks the inherited currentKey rather than the preference argument. Only the theme key
        // does extra work, and every change is accepted by returning true.
        if(currentKey.equals("app-theme"))
            AppUtils.applyTheme(getActivity());

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        // use the string value of the key name
        if(currentKey.equals("language_change")) {
            intent = new Intent(getActivity(), LanguageSettingsActivity.class);
            startActivity(intent);
        }

        // False leaves the click marked as unhandled, so the preference's own default click
        // processing still runs.
        return false;
    }

    @Override
    protected void updatePreferenceSummary(String key, String value) {

        // no summaries to update on this screen
    }

    @Override
    protected void showWarningDialog(WarningType warningType) {
        // no warnings on this screen
    }

    private void updateLanguageSummary(){

        String selectedLanguage = sharedPreferences.getString("language_selected", "");
        // Keeps only the text before the first underscore, so a stored "pt_BR" gives language
        // "pt". A missing value gives "", an empty locale, and that case gets the system-default
        // summary.
        Locale selectedLocale = new  Locale(selectedLanguage.split("_")[0]);

        Preference languagePreference = preferenceManager.findPreference("language_change");
        if(selectedLocale.toString().equals(""))
            languagePreference.setSummary(getResources().getString(R.string.system_default));
        else {
            // A stored "ph" code takes its display name from the "fil" locale instead.
            if(selectedLocale.getLanguage().equals("ph"))
                languagePreference.setSummary(new Locale("fil").getDisplayLanguage());
            else
                languagePreference.setSummary(selectedLocale.getDisplayLanguage());
        }
    }
}
