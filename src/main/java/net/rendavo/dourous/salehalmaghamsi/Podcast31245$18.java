/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31245$18
implements Runnable {
    final /* synthetic */ Podcast31245 this$0;

    Podcast31245$18(Podcast31245 podcast31245) {
        this.this$0 = podcast31245;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
