/*
 * Static Android helpers that do not depend on each other: dp to pixel conversion, an MD5 hex
 * digest, an active-network check, the installed version name, a search for a text size that fits
 * a box, a long toast with one highlighted phrase, and marking a view as holding transient state.
 * Each method reads only its arguments and platform services and keeps no state between calls.
 */
package com.melvarex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.homemagazine.R;
import com.melvarex.widget.OpenSansTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The density factor is applied and the result truncated, so 10 dp at density 1.5 gives 15 px,
     * and 1 dp at density 0.75 gives 0.
     */
    public static int convertDpIntoItsEquivalentPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or an empty string if MD5 is unavailable;
     * the input is encoded with the platform default charset.
     */
    public static String md5(String s) {
        try {

            MessageDigest algorithm;

            algorithm = MessageDigest.getInstance("MD5");

            algorithm.update(s.getBytes());

            byte msgDigest[] = algorithm.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < msgDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "ff";
                // single digits are padded, so 5 becomes "05".
                String hexVal = Integer.toHexString(0xFF & msgDigest[i]);
                while (hexVal.length() < 2)
                    hexVal = "0" + hexVal;
                hexString.append(hexVal);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = mManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so that case reads as
        // unreachable.
        return currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Falls back to an empty string when no package manager is available or the lookup of the
     * app's own package fails.
     */
    public static String getAppVersionNameFromManifest(Context context) {
        String version = "";
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pInfo;
            try {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Starts with the box height as the text size and lays the text out at each size. It halves
     * the size while the text is over twice the height and steps down by 0.5 while it is only
     * slightly too tall or too wide. For height 40, text 100 px tall halves the size to 20; 45 px
     * tall then gives 19.5. The paint keeps the last size tried.
     */
    public static float minimalTextSizeForTextView(int width, int height, TextPaint paint, CharSequence currentText) {
        float currentTextSize = height;
        int resultingHeight, resultingWidth;
        StaticLayout layout;

        do {
            paint.setTextSize(currentTextSize);

            layout = new StaticLayout(currentText, paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            resultingHeight = layout.getHeight();

            resultingWidth = 0;
            int lineCount = layout.getLineCount();
            // The widest wrapped line stands for the text width.
            for (int i = 0; i < lineCount; i++) {
                resultingWidth = (int) Math.max(resultingWidth, layout.getLineWidth(i));
            }

            if (resultingHeight > height * 2) {
                currentTextSize *= 0.5f;
            } else if ((resultingHeight > height) || (resultingWidth > width)) {
                currentTextSize -= 0.5f;
            }

        } while ((resultingHeight > height) || (resultingWidth > width));
        // Subtracts another 0.5 from the size that fitted, leaving a small margin.
        return currentTextSize - 0.5f;
    }

    /**
     * Keeps only digits and dots, so "$3.50" becomes 3.5 and "12,5 px" becomes 125; with no digits
     * left, or with two dots, parseFloat throws NumberFormatException.
     */
    public static float extractFloatFromString(String stringNumber) {
        String pattern = "[^.0-9]+";
        stringNumber = stringNumber.replaceAll(pattern, "");
        return Float.parseFloat(stringNumber);
    }

    public static void showToastWithHighlightedText(Context context, String toastMsg, String highlightedText) {
        Toast toast = Toast.makeText(context.getApplicationContext(), toastMsg, Toast.LENGTH_LONG);

        //Sets the background color of the toast and text.
        TextView toastTextView = new OpenSansTextView(context);//context is required param
        toastTextView.setBackgroundColor(Color.DKGRAY);
        toastTextView.setTextColor(Color.WHITE);
        toastTextView.setTextSize(14f);
        toastTextView.setPadding(10, 10, 10, 10);     //Init the String that will have the possibility to have colored text.

        SpannableString spanText = new SpannableString(toastMsg);
        //Change and sets the color and range that text need.
        int coloredTextIndex = toastMsg.indexOf(highlightedText);
        if (coloredTextIndex >= 0) {
            spanText.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.primary)),
                    coloredTextIndex, coloredTextIndex + highlightedText.length(), 0);
        }
        //Apply the text to the teextView of the toast.
        toastTextView.setText(spanText, TextView.BufferType.SPANNABLE);

        toast.setView(toastTextView);
        toast.show();
    }

    @SuppressLint("NewApi")
    public static void setViewHasTransientState(View animatedView) {
        // setHasTransientState exists from API 16, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animatedView.setHasTransientState(true);
        }
    }
}
