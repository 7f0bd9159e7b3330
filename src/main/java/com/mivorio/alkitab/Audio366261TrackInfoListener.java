/*
 * Receives loaded track info for one AudioItem, fills the owner's track-info fields and opens
 * dialog 2. Title and description come from the item; artist, album and year come from info, or
 * are empty strings when info is null.
 */
package com.mivorio.alkitab;

final class Audio366261TrackInfoListener implements TrackInfoListener
{
	final Audio366261 owner;
	final AudioItem item;

	Audio366261TrackInfoListener(final Audio366261 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		owner.removeDialog(3);

		owner.trackInfoTask = null; owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		// Controls are rebound after the fields are set and before dialog 2 is shown.
		owner.bindPlayerControls();
		owner.showDialog(2);
	}
}
