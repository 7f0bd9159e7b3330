package com.mivorio.alkitab;

final class Audio366476DownloadListener
	implements MetadataFetchTask.DownloadListener {
	final Audio366476 this$0;
	final AudioItem val$item;

	Audio366476DownloadListener(Audio366476 audio366476, AudioItem audioitem) {
		this$0 = audio366476;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult) {
		this$0.showTrackInfo(val$item, downloadresult);
	}

	@Override
	public final void onDownloadFailed(String s, int i) {
		// Only codes -1 and -3 keep the returned text in lastBadHtml. Other failures are ignored.
		switch (i) {
			case -1:
			case -3:
				this$0.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
