// Stand-in for the ads SDK's MobileAds. A plain stand-in for this build: nothing is initialized.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the ads SDK. Here it only logs the call.
 */
public class MobileAds {

    private MobileAds() {
    }

    /**
     * Logs the application id; no SDK is started.
     */
    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialize " + applicationId);
    }
}
