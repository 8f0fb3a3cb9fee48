/*
 * Combines rules with a logical OR: it returns true at the first wrapped rule that matches and
 * skips the rest, so an empty rule list never matches.
 */
package com.obvibex.callrecordercore.device;

public class AnyOfRule implements Rule {
    private Rule[] rules;

    public AnyOfRule(Rule... rules) {
        this.rules = rules;
    }

    @Override
    public boolean matches(DeviceInfo info) {
        boolean result = false;

        for (Rule r : rules) {
            if (r.matches(info)) {
                result = true;

                break;
            }
        }

        return result;
    }

}
