/*
 * Matches devices whose SDK level is at or above the given level; the bound is inclusive, so 23
 * matches 23.
 */
package com.obvibex.callrecordercore.device;

public class MinSdkRule implements Rule {
    private int sdk;

    public MinSdkRule(int sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getSdkVersion() >= sdk;
    }

}
