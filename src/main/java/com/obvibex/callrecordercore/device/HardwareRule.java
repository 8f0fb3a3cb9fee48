/*
 * Matches when the hardware name equals the configured value, ignoring case, by lowercasing both
 * strings before comparing.
 */
package com.obvibex.callrecordercore.device;

public class HardwareRule implements Rule {
    private String hardware;

    public HardwareRule(String hardware) {
        this.hardware = hardware;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getHardware().toLowerCase().equals(hardware.toLowerCase());
    }

}
