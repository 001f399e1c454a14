/*
 * Both checks call country() afresh, so each one reads the telephony service and the locale again
 * instead of using a cached result.
 */
package com.lansatro.commons.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Decides by the device's country: the SIM's, else the network's, else the default locale's.
 */
public class CountryPolicy {

    public static boolean isUSA() {
        return "US".equals(country());
    }

    public static boolean isUnknown() {
        return TextUtils.isEmpty(country());
    }

    private static String country() {
        TelephonyManager tm = (TelephonyManager) StaticContextHolder.mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
            if (!TextUtils.isEmpty(iso)) {
                // Upper-casing with Locale.US keeps the result independent of the device language,
                // so "us" becomes "US".
                return iso.toUpperCase(Locale.US);
            }
        }
        // Reached when there is no telephony service or neither ISO code is set. The locale
        // country can itself be empty, and isUnknown reports that case.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }
}
