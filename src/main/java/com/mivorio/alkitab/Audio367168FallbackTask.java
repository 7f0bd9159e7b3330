package com.mivorio.alkitab;

final class Audio367168FallbackTask implements Runnable
{
	@Override
	public final void run()
	{
		// The same fields as the info-loaded path, but with no track info: artist, album and year
		// are always blank. Here refreshPlaybackViews runs before the fields are set.
		this$0.removeDialog(3);
		this$0.releaseTrackInfo();
		this$0.refreshPlaybackViews();
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio367168FallbackTask(Audio367168 activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	final Audio367168 this$0;
	final AudioItem audioItem;
}
