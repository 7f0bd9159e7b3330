package com.mivorio.alkitab;

final class Audio367168FallbackTask implements Runnable
{
	@Override
	public final void run()
	{
		// The same fields as the info-loaded path, but with no track info: artist, album and year
		// are always blank. Here refreshPlaybackViews runs before the fields are set.
		owner.removeDialog(3);
		owner.releaseTrackInfo();
		owner.refreshPlaybackViews();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio367168FallbackTask(Audio367168 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}

	final Audio367168 owner;
	final AudioItem audioItem;
}
