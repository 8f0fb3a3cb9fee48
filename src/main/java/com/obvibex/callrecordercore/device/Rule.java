/*
 * Single predicate over DeviceInfo that every device rule implements, which lets AllRules and
 * AnyOfRule nest other rules.
 */
package com.obvibex.callrecordercore.device;

public interface Rule {
    public boolean matches(DeviceInfo info);

}
