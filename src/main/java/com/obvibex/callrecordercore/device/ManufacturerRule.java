/*
 * Matches when the device manufacturer equals the configured value, ignoring case, by lowercasing
 * both strings before comparing.
 */
package com.obvibex.callrecordercore.device;

public class ManufacturerRule implements Rule {
    private String manufacturer;

    public ManufacturerRule(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getManufacturer().toLowerCase().equals(manufacturer.toLowerCase());
    }

}
