/*
 * Stands in for loaded track info. After closing dialog 3 and calling releaseTrackInfo, it fills
 * the owner's fields from the AudioItem alone, with artist, album, year and shoutcast blank, then
 * shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio365952FallbackTask implements Runnable {
	final Audio365952 owner;
	private final AudioItem item;

	Audio365952FallbackTask(final Audio365952 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.releaseTrackInfo();
		// Runs before showingTrackInfo is set to true, so it sees the field's earlier value; the
		// listener calls it after setting the flag.
		this.owner.refreshPlaybackViews();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Called once every field holds this item's values, so it never runs on a half-filled set.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
