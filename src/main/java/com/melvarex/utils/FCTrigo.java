package com.melvarex.utils;

/**
 * Cosine and sine tables, indexed by an angle in degrees (0..359).
 */
public class FCTrigo {

    public static final float[] g_oCOS = new float[360];
    public static final float[] g_oSIN = new float[360];

    static {
        for (int i = 0; i < 360; i++) {
            g_oCOS[i] = (float) Math.cos(Math.toRadians(i));
            g_oSIN[i] = (float) Math.sin(Math.toRadians(i));
        }
    }
}
