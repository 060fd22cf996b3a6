package net.fenvaro.promotionsdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the promotion SDK's interstitial ad, which no registry serves: it shows no ad and
 * only logs each request.
 */
public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private InterstitialAd() {
    }

    public static void show(Activity activity) {
        Log.i(TAG, "interstitial requested by " + activity.getClass().getSimpleName() + ": no ad shown");
    }
}
