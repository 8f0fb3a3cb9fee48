/*
 * Matches only when both the manufacturer and the device name equal the configured pair, ignoring
 * case in each comparison.
 */
package com.obvibex.callrecordercore.device;

public class ManufacturerDeviceRule implements Rule {
    private String manufacturer;
    private String device;

    public ManufacturerDeviceRule(String manufacturer, String device) {
        this.manufacturer = manufacturer;
        this.device = device;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        // The non-short-circuit & evaluates both comparisons even when the first is false; the
        // result equals a logical AND.
        return info.getManufacturer().toLowerCase().equals(manufacturer.toLowerCase())
                & info.getDevice().toLowerCase().equals(device.toLowerCase());
    }

}
