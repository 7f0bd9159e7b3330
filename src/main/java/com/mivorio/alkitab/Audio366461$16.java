package com.mivorio.alkitab;

final class Audio366461$16 implements Downloader.DownloadListener {
	final AudioItem item;
	final Audio366461 activity;

	Audio366461$16(Audio366461 audio366461, AudioItem audioItem) {
		this.activity = audio366461;
		this.item = audioItem;
	}

	@Override
	public final void onStatusChanged(String string, int n) {
		// Only codes -1 and -3 store the string. All other codes are ignored.
		switch(n) {
			case -1:
			case -3: {
				this.activity.lastBadHtml = string;
				break;
			}
		}
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) {
		Audio366461.access$3300(this.activity, this.item, downloadResult);
	}
}
