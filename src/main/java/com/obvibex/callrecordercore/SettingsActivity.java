/*
 * Shows three preference screens in a swipeable pager with matching tabs, each page being a
 * preference fragment given its own XML through BasePreferenceFragment.withXml. TITLES supplies
 * both the page count and the tab labels, so its order has to match the cases in getItem.
 */
package com.obvibex.callrecordercore;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.preferences.BasePreferenceFragment;
import com.obvibex.callrecordercore.preferences.GeneralSettingsFragment;
import com.obvibex.callrecordercore.preferences.RecordingSettingsFragment;
import com.obvibex.callrecordercore.preferences.ShakeSettingsFragment;

/**
 * Hosts the general, recording and shake settings screens as tabs.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final int[] TITLES = {R.string.settings_general, R.string.settings_recording, R.string.settings_shake};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before the content view and
        // any restored fragments are inflated.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        AppUtils.setupActivity(this);
        setTitle(R.string.settings);

        ViewPager pager = (ViewPager) findViewById(R.id.settings_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // getCount gives 3, so positions run 0 to 2 and the default case serves position
                // 2. FragmentPagerAdapter calls getItem only when no fragment for that position is
                // held yet, so each screen is built once per activity instance.
                switch (position) {
                    case 0:
                        return BasePreferenceFragment.withXml(new GeneralSettingsFragment(), R.xml.preferences_general);
                    case 1:
                        return BasePreferenceFragment.withXml(new RecordingSettingsFragment(), R.xml.preferences_recording);
                    default:
                        return BasePreferenceFragment.withXml(new ShakeSettingsFragment(), R.xml.preferences_shake);
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The position indexes TITLES, so position 1 shows settings_recording, matching
                // the RecordingSettingsFragment built at case 1.
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.settings_tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // rebuilds the screens so a language picked in LanguageSettingsActivity (or a new theme)
        // shows when the user comes back
        recreate();
    }
}
