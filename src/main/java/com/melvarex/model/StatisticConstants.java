/*
 * Groups two enums that name statistics back-ends and kinds of tracked events.
 */
package com.melvarex.model;

public class StatisticConstants {

    public enum StatisticType {
        FLURRY, XITI, OJD
    }

    public enum XitiType {
        action, navigation, exitPage
    }
}
