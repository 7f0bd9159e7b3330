/*
 * Passes one item's metadata download outcome to the Audio366476 screen: a result goes to
 * showTrackInfo, and some failures leave the URL on the screen.
 */
package com.mivorio.alkitab;

final class Audio366476DownloadListener
	implements MetadataFetchTask.DownloadListener {
	final Audio366476 owner;
	final AudioItem item;

	Audio366476DownloadListener(Audio366476 audio366476, AudioItem audioitem) {
		owner = audio366476;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult) {
		// The item bound at construction goes along with the result, so the info shown belongs to
		// that item.
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onDownloadFailed(String url, int code) {
		// Only codes -1 and -3 keep the URL in lastBadHtml. Other failures are ignored.
		switch (code) {
			case -1:
			case -3:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
