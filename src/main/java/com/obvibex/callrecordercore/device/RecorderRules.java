/*
 * Builds fixed rule trees from SDK thresholds and brand, manufacturer and device values, and
 * exposes them through static query methods. The shared trees live in static fields that are
 * created once when the class loads. Methods that take a Context first wrap it in a new
 * DeviceInfo. Some methods build a fresh rule on each call instead of using a shared tree.
 */
package com.obvibex.callrecordercore.device;

import android.content.Context;

import com.obvibex.callrecordercore.AppUtils;

// Device matching rules; the compared values are decoded at runtime
public class RecorderRules {
    /**
     * Requires SDK 22 or higher together with the brand.
     */
    private static Rule primaryRule = new AllRules(
            new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP_MR1),
            new BrandRule(AppUtils.decode("FNZFHATO_NTO_MODE", 7))
    );

    /**
     * Uses the same brand as primaryRule but requires SDK 23; it is reused inside audioModeRule
     * and audioSourceRule.
     */
    private static Rule secondaryRule = new AllRules(
            new MinSdkRule(android.os.Build.VERSION_CODES.M),
            new BrandRule(AppUtils.decode("FNZFHATO_NTO_MODE", 7))
    );

    private static Rule tertiaryRule = new AllRules(
            new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP),
            new BrandRule(AppUtils.decode("UHNJRVTO_NTO_MODE", 6))
    );

    /**
     * Matches any device on SDK 13 or lower, or any of three device names paired with one shared
     * manufacturer value.
     */
    private static Rule launchRule = new AnyOfRule(
            new MaxSdkRule(android.os.Build.VERSION_CODES.HONEYCOMB_MR2),
            new ManufacturerDeviceRule(AppUtils.decode("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8),
                    AppUtils.decode("IVPGNEN_AUDIO_MODE", 7)),
            new ManufacturerDeviceRule(AppUtils.decode("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8),
                    AppUtils.decode("TUBFG_CONNECTION_METHOD", 5)),
            new ManufacturerDeviceRule(AppUtils.decode("ZBGBEBYN_ONTO_DEVICE_LAUNCH", 8),
                    AppUtils.decode("PYNEX_CONNECTION_METHOD", 5))
    );

    /**
     * Either of two brands, each on SDK 21 or higher.
     */
    private static Rule connectionRule = new AnyOfRule(
            new AllRules(
                    new BrandRule(AppUtils.decode("Ytres_Action_On_Port", 3)),
                    new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP)
            ),
            new AllRules(
                    new BrandRule(AppUtils.decode("BarCyhf_MODE", 7)),
                    new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP)
            )
    );

    /**
     * Matches a brand on SDK 21 or higher, or any device that satisfies secondaryRule.
     */
    private static Rule audioModeRule = new AnyOfRule(
            new AllRules(
                    new BrandRule(AppUtils.decode("UGPTE_ONTO_DEVICE_LAUNCH", 3)),
                    new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP)
            ),
            secondaryRule
    );

    private static Rule audioSourceRule = new AnyOfRule(
            new AllRules(
                    new BrandRule(AppUtils.decode("UGPTF_AUDIO_MODE", 3)),
                    new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP)
            ),
            secondaryRule
    );

    /**
     * Wraps a single branch, so it matches exactly when its one brand-and-SDK-21 pair matches.
     */
    private static Rule connectionMethodRule = new AnyOfRule(
            new AllRules(
                    new BrandRule(AppUtils.decode("UGPTS_CONNECTION_METHOD", 3)),
                    new MinSdkRule(android.os.Build.VERSION_CODES.LOLLIPOP)
            )
    );

    public static Rule launchRule() {
        return launchRule;
    }

    /**
     * Evaluates connectionMethodRule, not connectionRule.
     */
    public static boolean matchesConnectionRule(Context context) {
        DeviceInfo info = new DeviceInfo(context);

        return connectionMethodRule.matches(info);
    }

    public static boolean matchesSdk14Rule(Context context) {
        DeviceInfo info = new DeviceInfo(context);

        // Builds a fresh rule on each call; true for SDK 14 or higher.
        return new MinSdkRule(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH).matches(info);
    }

    public static boolean matchesPrimaryModeRule(DeviceInfo info) {
        // Checks the same brand value as primaryRule but without its SDK bound.
        return new BrandRule(AppUtils.decode("FNZFHATO_NTO_MODE", 7)).matches(info);
    }

    public static boolean matchesPrimaryRule(DeviceInfo info) {
        return primaryRule.matches(info);
    }

    public static boolean matchesSecondaryRule(Context context) {
        DeviceInfo info = new DeviceInfo(context);

        return secondaryRule.matches(info);
    }

    public static boolean matchesSecondaryModeRule(DeviceInfo info) {
        // Checks the same brand value as tertiaryRule but without its SDK 21 bound.
        return new BrandRule(AppUtils.decode("UHNJRVTO_NTO_MODE", 6)).matches(info);
    }

    public static boolean matchesTertiaryRule(DeviceInfo info) {
        return tertiaryRule.matches(info);
    }

}
