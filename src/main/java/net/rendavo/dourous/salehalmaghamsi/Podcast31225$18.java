/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31225$18
    implements Runnable
{

    final Podcast31225 this$0;

    Podcast31225$18(Podcast31225 podcast)
    {
        this$0 = podcast;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
