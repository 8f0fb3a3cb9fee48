/*
 * Combines rules with a logical AND: it matches only when every wrapped rule matches, so an empty
 * rule list matches any device.
 */
package com.obvibex.callrecordercore.device;

public class AllRules implements Rule {
    private Rule[] rules;

    public AllRules(Rule... rules) {
        this.rules = rules;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        for (Rule rule : rules) {
            if (!rule.matches(info))
                return false;
        }

        return true;
    }

}
