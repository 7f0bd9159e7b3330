/*
 * Handles a finished lookup for one item. It removes dialog 3, calls releaseTrackInfo and fills
 * the owner's fields from the item and result. Then it updates the track-info views, marks the
 * info as showing, refreshes the playback views and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio367168TrackInfoListener implements TrackInfoListener
{
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.releaseTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as "".
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Called only once every field holds this track's values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshPlaybackViews();
		owner.showDialog(2);
	}

	Audio367168TrackInfoListener(Audio367168 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}

	final Audio367168 owner;
	final AudioItem audioItem;
}
