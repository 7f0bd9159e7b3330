package com.mivorio.alkitab;

import com.mivorio.alkitab.MetadataFetchTask.DownloadListener;

final class Audio366759DownloadListener implements DownloadListener {

	final Audio366759 this$0;
	final AudioItem val$item;

	Audio366759DownloadListener(Audio366759 audio366759, AudioItem audioitem) {
		this$0 = audio366759;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onDownloadFailed(String s, int i) {
		// Only failure codes -3 and -1 store the text. Other failures leave lastBadHtml unchanged.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
