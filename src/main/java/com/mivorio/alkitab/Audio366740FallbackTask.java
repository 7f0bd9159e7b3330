/*
 * Opens track info for one item when no looked-up details are available: it removes dialog 3,
 * clears the owner's pending lookup, fills title and description from the item, blanks the other
 * fields and shows dialog 2.
 */
package com.mivorio.alkitab;

final class Audio366740FallbackTask
	implements Runnable
{
	final Audio366740 owner;
	final AudioItem item;

	Audio366740FallbackTask(Audio366740 audio366740, AudioItem audioItem)
	{
		this.owner = audio366740;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null; this.owner.gettingTrackInfo = null;
		this.owner.updateControls();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// A new info view starts at scroll position 0 instead of keeping an earlier one.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
