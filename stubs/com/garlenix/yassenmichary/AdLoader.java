// Stand-in for the ad network: it shows no ads, leaves the ad containers empty, and runs an interstitial's launcher at once.
package com.garlenix.yassenmichary;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    /** No ad: the container stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** No ad: the container stays empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** No ad: the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Nothing is shown, so there is nothing to refresh. */
    public static void refresh() {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** No interstitial is shown: the launcher runs at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        launcher.launch();
    }
}
