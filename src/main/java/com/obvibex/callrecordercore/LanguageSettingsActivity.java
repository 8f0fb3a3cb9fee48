/*
 * Shows the system default plus each supported language, each named in its own language, and
 * stores and applies the one the user taps before closing.
 */
package com.obvibex.callrecordercore;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvibex.callrecorder.R;

import java.util.Locale;

/**
 * Lists the system default and the supported languages. The picked code is stored as
 * "language_selected" ("" for the system default) and applied at once.
 */
public class LanguageSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the chosen theme is in force when the layout is inflated.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_settings);
        AppUtils.setupActivity(this);
        setTitle(R.string.language);

        // row 0 is the system default, row i is supportedLocales[i - 1]
        String[] names = new String[SettingsKeys.supportedLocales.length + 1];
        names[0] = getString(R.string.system_default);
        for (int i = 0; i < SettingsKeys.supportedLocales.length; i++) {
            String[] parts = SettingsKeys.supportedLocales[i].split("_");
            Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            // e.g. "pt_BR" splits into language "pt" and country "BR", and the name is shown in
            // that language rather than the current one.
            names[i + 1] = locale.getDisplayName(locale);
        }

        ListView list = (ListView) findViewById(R.id.language_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String code = position == 0 ? "" : SettingsKeys.supportedLocales[position - 1];
                // commit writes synchronously, so the stored code is in place before the locale is
                // applied and the screen closes.
                PreferenceManager.getDefaultSharedPreferences(LanguageSettingsActivity.this).edit()
                        .putString("language_selected", code).commit();
                // Applied to the application context so screens opened afterwards use the new
                // locale.
                AppUtils.setLocale(getApplicationContext(), code);
                finish();
            }
        });
    }
}
