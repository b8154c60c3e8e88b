/*
 * Callback contract through which a rule is evaluated by its string identifier.
 */
package com.melvarex.mozzo.IAC;

public interface MozzoExternalRuleListener {
    abstract void evaluateRule(String identifier);
}
