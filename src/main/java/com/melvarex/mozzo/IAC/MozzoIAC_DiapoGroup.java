/*
 * Holds a list of slideshows and tells whether one has an exact given name; an empty list gives
 * false.
 */
package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

public class MozzoIAC_DiapoGroup {
    public ArrayList<MozzoIAC_Diapo> diaporamas = new ArrayList<MozzoIAC_Diapo>();

    public boolean hasDiapoWithName(String name) {
        for (MozzoIAC_Diapo diapo : diaporamas) {
            if (diapo.name.equals(name)) return true;
        }
        return false;
    }
}
