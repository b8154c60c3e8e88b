// Stand-in for the Smart AdServer SDK's SASAdElement (com.smartadserver.android.library.model): the loaded ad's data (never made here).
package com.smartadserver.android.library.model;

public class SASAdElement {
}
