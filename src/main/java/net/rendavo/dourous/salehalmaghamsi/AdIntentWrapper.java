/*
 * Holds an activity and an intent together so that the screen can be started later through that
 * activity's startActivity.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.Activity;
import android.content.Intent;

/** The screen to start once an interstitial ad is done, with the activity that starts it. */
public class AdIntentWrapper {
    private final Activity activity;
    private final Intent intent;

    public AdIntentWrapper(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void startActivity() {
        activity.startActivity(intent);
    }
}
