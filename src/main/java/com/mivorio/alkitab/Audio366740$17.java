package com.mivorio.alkitab;

final class Audio366740$17
	implements TrackInfoListener
{
	final Audio366740 owner;
	final AudioItem item;

	Audio366740$17(Audio366740 audio366740, AudioItem item)
	{
		this.owner = audio366740;
		this.item = item;
	}

	/**
	 * With no track info, artist, album and year are cleared so values from an earlier track do
	 * not remain. Fields are set before showDialog(2) so it shows this item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio366740.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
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
		Audio366740.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio366740.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
