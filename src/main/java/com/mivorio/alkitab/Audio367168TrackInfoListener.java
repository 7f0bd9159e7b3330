package com.mivorio.alkitab;

final class Audio367168TrackInfoListener implements TrackInfoListener
{
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.releaseTrackInfo();
		this$0.trackInfoTitle = audioItem.title;
		// A null trackInfo leaves artist, album and year blank, so values from an earlier track
		// are not shown.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for these items.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.updateTrackInfoViews();
		// Set before showDialog(2) so the flag is already true when the dialog is built.
		this$0.showingTrackInfo = true;
		this$0.refreshPlaybackViews();
		this$0.showDialog(2);
	}

	Audio367168TrackInfoListener(Audio367168 activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	final Audio367168 this$0;
	final AudioItem audioItem;
}
