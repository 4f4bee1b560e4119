package net.rendavo.dourous.salehalmaghamsi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad. An interstitial request
 * starts the wrapped intent at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showInterstitial(Activity activity, AdIntentWrapper wrapper) {
        wrapper.startActivity();
    }

    public static void hide() {
    }

    public static void resume() {
    }

    public static void refresh() {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
