/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): initialising only logs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        // Only logs, where the real SDK initialises ads here.
        Log.i("MobileAds", "initialize " + applicationId);
    }
}
