/*
 * Contract for a form field or group that can be checked, filled, selected, read and attached to
 * an edit group.
 */
package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

public interface MozzoIAC_EditCheckable {
    abstract boolean check();
    abstract ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result);
    abstract void fillWithValue(String value);
    abstract void setSelected();
    abstract String getValue();
    abstract MozzoIAC_EditGroup getGroup();
    abstract void setGroup(MozzoIAC_EditGroup group);
}
