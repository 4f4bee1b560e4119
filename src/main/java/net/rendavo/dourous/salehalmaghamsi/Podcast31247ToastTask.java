/*
 * Runnable that closes dialog 3 and shows a long toast, using the podcast as context, saying track
 * info could not be obtained.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31247ToastTask implements Runnable
{   Podcast31247ToastTask (final Podcast31247 podcast)
    {   this.podcast = podcast;
    }
    final Podcast31247 podcast;

    @Override
    public final void run()
    {   podcast.removeDialog (3);
        Toast.makeText (podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
