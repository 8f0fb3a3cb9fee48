/*
 * Runs the shake settings screen: the enable switch turns the sensitivity entry on or off, and the
 * sensitivity entry opens a seek bar dialog. Each onResume creates the sensor manager,
 * accelerometer and ShakeDetector that the dialog uses, so the dialog depends on onResume having
 * run. The detector is registered while the dialog is open and unregistered when it is dismissed
 * and in onPause. The seek bar maps a 0–100 position, reversed, onto a stored shake threshold from
 * 3 to 40. When the promo check fails, a separate entry opens a store redirect dialog.
 */
package com.obvibex.callrecordercore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.SettingsKeys;
import com.obvibex.callrecordercore.ShakeDetector;

public class ShakeSettingsFragment extends BasePreferenceFragment {

    /**
     * Static, so one value is shared by every instance of this fragment; it records the last
     * position the seek bar reported.
     */
    private static int sensitivityProgress = 0;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeDetector shakeDetector;
    private Dialog sensitivityDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        preferenceManager.findPreference("shake_enable").setOnPreferenceChangeListener(this);

        // listeners for the custom preferences in this screen
        preferenceManager.findPreference("shake_sensitivity").setOnPreferenceClickListener(this);

        if(SettingsKeys.isProPromoVisible(this.getActivity())){
            // When the promo check passes, the sensitivity entry follows the stored enable switch;
            // otherwise only the pro entry's listener is added here.
            preferenceManager.findPreference("shake_sensitivity").setEnabled(sharedPreferences.getBoolean("shake_enable", false));
        }
        else {
            preferenceManager.findPreference("get_auto_call_recorder_pro").setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        if (currentKey.equals("shake_enable")) {
            Preference shakeSensitivityPreference = preferenceManager.findPreference("shake_sensitivity");
            // newValue is the pending switch state, so the sensitivity entry is updated before the
            // switch's value is saved.
            shakeSensitivityPreference.setEnabled((newValue==Boolean.valueOf(true)));
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        // use the string value of the key name
        if(currentKey.equals("shake_sensitivity")) {
            showShakeSensitivityDialog(getActivity());
        }
        else if(currentKey.equals("get_auto_call_recorder_pro")){
            // Shows a dialog built from a string resource and passes it a store address for the
            // pro app.
            SettingsKeys.showDialogFromResource(getActivity(),
                    R.string.redirect_to_google_play,
                    "market://details?id=com.obvibex.callrecorderpro");
        }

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

    @Override
    public void onResume() {
        // Get an instance of the SensorManager
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // ShakeDetector initialization
        shakeDetector = new ShakeDetector(this.getActivity());

        shakeDetector.setListener(new ShakeDetector.ShakeListener() {

            @Override
            public void onShake() {
                // do nothing
            }

        });
        super.onResume();
    }

    @Override
    public void onPause() {

        // Unregistering here releases the accelerometer while the screen is hidden, even if the
        // dialog was left open.
        sensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    private void showShakeSensitivityDialog(Context context) {

        // initialize fields
        final SharedPreferences prefs = preferenceManager.getSharedPreferences();

        // Set sensorEventListener
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // retrieve alert dialog builder instance
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shake_sensitivity);

        // create view
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // create seek bar
        SeekBar seekBar = new SeekBar(context);

        // Higher thresholds map to lower positions: 40 gives 0, 3 gives 100, and 20 gives 100 −
        // round(45.9) = 54.
        int sensitivityVal = prefs.getInt("shake_value", SettingsKeys.shakeThreshold);
        // flip the set position
        sensitivityVal = 100 - (Math.round(100 * ((sensitivityVal - 3) / 37f)));
        seekBar.setProgress(sensitivityVal);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The reverse of the opening mapping: position 54 gives 3 + 0.46 × 37 ≈ 20.02,
                // saved as 20, so the value round-trips.
                float threshold = 3 + ((100 - seekBar.getProgress()) /100f) * 37;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("shake_value", Math.round(threshold));
                // commit writes synchronously, so the new threshold is stored before the callback
                // returns.
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                sensitivityProgress = progress;
            }
        });
        linearLayout.addView(seekBar);

        // create text view
        TextView label = new TextView(context);
        // A blank line of text that acts as a spacer between the seek bar and the Close button.
        label.setText("\n");
        label.setWidth(240);
        label.setPadding(4, 0, 4, 5);
        linearLayout.addView(label);

        // create button
        Button button = new Button(context);

        button.setText(getActivity().getString(R.string.close));

        // set click listener for close button
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sensitivityDialog.dismiss();
            }
        });

        linearLayout.addView(button);

        // attach UI to dialog builder
        builder.setView(linearLayout);

        // create dialog from builder
        sensitivityDialog = builder.create();
        // Any dismissal, through Close or otherwise, stops shake detection, so the accelerometer
        // is held only while the dialog is shown.
        sensitivityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // stop listening for shakes
                sensorManager.unregisterListener(shakeDetector);
            }
        });

        // show ui
        sensitivityDialog.show();
    }
}
