/*
 * Fetcher.LoadCallback for one AudioItem of Podcast31227: statuses -1 and -3 store the message in
 * loadErrorMessage, others are ignored, and loaded metadata goes to showTrackInfoDialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31227$15 implements Fetcher.LoadCallback
{
	final Podcast31227 this$0;
	final AudioItem val$item;

	@Override
	public final void onStatus(String s, int i)
	{
		if (i != -3)
		{
			if (i == -1)
			{
				this$0.loadErrorMessage = s;
				return;
			}
		} else
		{
			this$0.loadErrorMessage = s;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		this$0.showTrackInfoDialog(val$item, trackmetadata);
	}

	Podcast31227$15(Podcast31227 podcast31227, AudioItem audioitem)
	{
		this$0 = podcast31227;
		val$item = audioitem;
	}
}
