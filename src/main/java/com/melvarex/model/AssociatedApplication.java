/*
 * Plain holder for one associated application's display and store data, with no logic.
 */
package com.melvarex.model;

public class AssociatedApplication {

    public String label;
    public String description;
    public String iconURL;
    public String linkInStore;
    public String urlScheme;
    public String packageName;
}
