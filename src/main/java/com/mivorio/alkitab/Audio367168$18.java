package com.mivorio.alkitab;

final class Audio367168$18 implements Runnable
{
	@Override
	public final void run()
	{
		// The same fields as the info-loaded path, but with no track info: artist, album and year
		// are always blank. Here access$5500 runs before the fields are set.
		this$0.removeDialog(3);
		Audio367168.access$5300(this$0);
		Audio367168.access$5500(this$0);
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio367168.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio367168$18(Audio367168 activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	final Audio367168 this$0;
	final AudioItem audioItem;
}
