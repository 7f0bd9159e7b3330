package com.mivorio.alkitab;

final class Audio366261FallbackTask implements Runnable
{
	final Audio366261 owner;
	final AudioItem item;

	Audio366261FallbackTask(final Audio366261 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Sets the same fields as onTrackInfoLoaded with null info: empty artist, album and year, with
		// title and description from item.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrack = null;
		owner.bindPlayerControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
