/*
 * Writes recommended recording preferences on Marshmallow, choosing them by matching the device
 * against fixed manufacturer, hardware and device-name rules. applyRecordingDefaults first asks
 * shouldApplyDeviceDefaults, which keeps a stored "device-defaults-where-set" flag so the defaults
 * are written at most once until an SDK change clears it. Matching devices get the
 * voice-communication audio source and format 4 as both their current and their recommended
 * settings. Some are also flagged for forced voice-call recording, and one group gets a gain
 * setting instead of that flag.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.obvibex.callrecordercore.device.AllRules;
import com.obvibex.callrecordercore.device.DeviceInfo;
import com.obvibex.callrecordercore.device.DeviceNameRule;
import com.obvibex.callrecordercore.device.HardwareRule;
import com.obvibex.callrecordercore.device.ManufacturerRule;

public class DeviceDefaultsApplier {

    private Context context = null;
    private DeviceInfo deviceInfo = null;

    public DeviceDefaultsApplier(Context context) {
        this.context = context;
        this.deviceInfo = new DeviceInfo(context);
    }

    /**
     * Only SDK M is handled; on any other version nothing is written, although
     * shouldApplyDeviceDefaults has still set its flag.
     */
    public void applyRecordingDefaults() {

        if (shouldApplyDeviceDefaults()) {

            switch (deviceInfo.getSdkVersion()) {
                case Build.VERSION_CODES.M: {
                    // The first rule is checked first and shuts out the others: a device matching
                    // it gets defaults only if the seventh rule also matches, and then it gets a
                    // 10 dB gain rather than the forced voice-call flag.
                    if (matchesFirstDeviceRule()) {
                        if (matchesSeventhDeviceRule()) {
                            setForceVoiceCallDefaults();
                            setGainDecibels(10);
                        }
                    }
                    else if (matchesSecondDeviceRule() || matchesFourthDeviceRule() || matchesFifthDeviceRule()) {
                        // Reached when the first rule does not match; any one of the second,
                        // fourth or fifth rules is enough here.
                        setForceVoiceCallDefaults();
                        markForceVoiceCall();
                    }
                    else if (matchesThirdDeviceRule() && matchesSixthDeviceRule()) {
                        // This branch needs both the third and the sixth rule.
                        setForceVoiceCallDefaults();
                        markForceVoiceCall();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, the flag is cleared after any upgrade from Marshmallow, or
     * after an upgrade to Marshmallow when it was already set. The method then returns true only
     * if the flag was unset, and it sets the flag first, so later calls return false.
     */
    private boolean shouldApplyDeviceDefaults() {

        Boolean wasSdkUpdated = deviceInfo.isUpgradedFromMarshmallow();

        // an SDK update, or an SDK change after defaults were set, lets the defaults be applied again
        if (wasSdkUpdated || deviceInfo.isUpgradedToMarshmallow() && SettingsKeys.getBoolPref(context, "device-defaults-where-set", false)) {
            SettingsKeys.setBoolPref(context, "device-defaults-where-set", false);
        }

        boolean wereDeviceDefaultsSet = SettingsKeys.getBoolPref(context, "device-defaults-where-set", false);
        if (wereDeviceDefaultsSet)
            return false;

        // Set before any rule is matched, so the defaults are not attempted again on a later call
        // even when no rule matches.
        SettingsKeys.setBoolPref(context, "device-defaults-where-set", true);

        // After an upgrade from Marshmallow, the forced voice-call flag is cleared and no new
        // defaults are written.
        if (wasSdkUpdated) {
            boolean isForceVoiceCall = SettingsKeys.getBoolPref(context, "is-force-voicecall", false);
            if (isForceVoiceCall)
                SettingsKeys.setBoolPref(context, "is-force-voicecall", false);

            return false;
        }

        return true;
    }

    /**
     * Stores the voice-communication source and format 4 as recommended values (as ints) and also
     * makes them the current audio_source and file_type (as strings).
     */
    private void setForceVoiceCallDefaults() {
        SettingsKeys.setIntPref(context, "force-voicecall-recommended-audio-source", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        SettingsKeys.setIntPref(context, "force-voicecall-recommended-audio-format", 4);

        setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        setFileType(4);
    }

    private void markForceVoiceCall() {
        SettingsKeys.setBoolPref(context, "is-force-voicecall", true);
    }

    private boolean matchesFirstDeviceRule() {

        // Each rule is built from the key that AppUtils.resolveKey returns for the string and
        // number shown.
        ManufacturerRule firstDeviceRule = new ManufacturerRule(AppUtils.resolveKey("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8));
        return firstDeviceRule.matches(deviceInfo);
    }

    private boolean matchesSecondDeviceRule() {

        ManufacturerRule manufacturerRule = new ManufacturerRule(AppUtils.resolveKey("FBALEBYN_ONTO_DEVICE_LAUNCH", 4));
        HardwareRule hardwareRule = new HardwareRule(AppUtils.resolveKey("DPBZX_CONNECTION_METHOD", 4));
        // The manufacturer rule and the hardware rule are combined through AllRules.
        AllRules apply = new AllRules(manufacturerRule, hardwareRule);

        return apply.matches(deviceInfo);
    }

    private boolean matchesThirdDeviceRule() {

        ManufacturerRule setRecommendedDeviceRule1 = new ManufacturerRule(AppUtils.resolveKey("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));
        return setRecommendedDeviceRule1.matches(deviceInfo);
    }

    private boolean matchesFourthDeviceRule() {

        ManufacturerRule setRecommendedDeviceRule2a = new ManufacturerRule(AppUtils.resolveKey("NFHFEBYN_CONNECTION_DEVICE_LAUNCH", 4));
        HardwareRule setRecommendedDeviceRule2b = new HardwareRule(AppUtils.resolveKey("DPBZX_CONNECTION_METHOD", 4));
        AllRules setRecommendedDeviceRule2 = new AllRules(setRecommendedDeviceRule2a, setRecommendedDeviceRule2b);

        return setRecommendedDeviceRule2.matches(deviceInfo);
    }

    private boolean matchesFifthDeviceRule() {

        ManufacturerRule setRecommendedDeviceRule3a = new ManufacturerRule(AppUtils.resolveKey("UHNJRV_CONNECTION_DEVICE_LAUNCH", 6));
        HardwareRule setRecommendedDeviceRule3b = new HardwareRule(AppUtils.resolveKey("UV365045_CONNECTION_METHOD", 6));
        AllRules setRecommendedDeviceRule3 = new AllRules(setRecommendedDeviceRule3a, setRecommendedDeviceRule3b);
        return setRecommendedDeviceRule3.matches(deviceInfo);
    }

    private boolean matchesSixthDeviceRule() {

        HardwareRule setRecommendedDeviceRule5 = new HardwareRule(AppUtils.resolveKey("DPBZX_CONNECTION_METHOD", 4));
        return setRecommendedDeviceRule5.matches(deviceInfo);
    }

    private boolean matchesSeventhDeviceRule() {

        // This rule matches on the device name rather than on the manufacturer or the hardware.
        DeviceNameRule recommendForceVoiceCallRule2 = new DeviceNameRule(AppUtils.resolveKey("gurnty_mode", 4));
        return recommendForceVoiceCallRule2.matches(deviceInfo);
    }

    /**
     * Stored as a string, the same way audio_source is kept.
     */
    private void setFileType(int format) {
        SettingsKeys.setStringPref(context, "file_type", String.valueOf(format));
    }

    private void setAudioSource(int source) {
        SettingsKeys.setStringPref(context, "audio_source", String.valueOf(source));
    }

    /**
     * Stored as an int, unlike the string settings above.
     */
    private void setGainDecibels(int decibels) {
        SettingsKeys.setIntPref(context, "low-level-recording-gain-decibels", decibels);
    }

}
