/*
 * Copies a loaded TrackInfo for one AudioItem into the owner's track info fields, closing dialog 3
 * first and opening dialog 2 last. Title and description always come from the item; only artist,
 * album and year come from the TrackInfo.
 */
package com.mivorio.alkitab;

final class Audio365950TrackInfoListener implements TrackInfoListener {
	final Audio365950 owner;
	private final AudioItem item;

	Audio365950TrackInfoListener(final Audio365950 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.releaseTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo gives empty strings, so no field keeps the previous track's text.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set to true, which is the reverse of the order in the
		// fallback path.
		this.owner.refreshPlaybackViews();
		this.owner.showDialog(2);
	}
}
