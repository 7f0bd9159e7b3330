/*
 * Handles the end of a track-info lookup for one item. It removes dialog 3 and clears the owner's
 * pending task and item. It then fills the owner's track fields from the item and the loaded info,
 * refreshes the controls and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366740TrackInfoListener
	implements TrackInfoListener
{
	final Audio366740 owner;
	final AudioItem item;

	Audio366740TrackInfoListener(Audio366740 audio366740, AudioItem item)
	{
		this.owner = audio366740;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null; this.owner.gettingTrackInfo = null;
		this.owner.trackTitle = this.item.title;
		// A null result blanks artist, album and year, so the dialog still opens with the item's
		// title and description.
		if (trackInfo != null)
		{
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.updateControls();
		this.owner.showDialog(2);
	}
}
