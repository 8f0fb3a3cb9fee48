/*
 * Matches devices whose SDK level is at or below the given level; the bound is inclusive, so 18
 * matches 18.
 */
package com.obvibex.callrecordercore.device;

public class MaxSdkRule implements Rule {
    private int sdk;

    public MaxSdkRule(int sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getSdkVersion() <= sdk;
    }

}
