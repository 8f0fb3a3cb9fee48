/*
 * Matches when the device brand equals the configured brand, ignoring case, by lowercasing both
 * strings before comparing.
 */
package com.obvibex.callrecordercore.device;

public class BrandRule implements Rule {
    private String brand;

    public BrandRule(String brand) {
        this.brand = brand;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        return info.getBrand().toLowerCase().equals(brand.toLowerCase());
    }

}
