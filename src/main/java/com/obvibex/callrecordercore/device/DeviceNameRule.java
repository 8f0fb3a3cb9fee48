/*
 * Matches when the device code name equals the given value exactly; unlike the brand rule, this
 * comparison is case-sensitive.
 */
package com.obvibex.callrecordercore.device;

public class DeviceNameRule implements Rule {
    private String device;

    public DeviceNameRule(String device) {
        this.device = device;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getDevice().equals(device);
    }

}
