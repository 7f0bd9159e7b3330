package com.mivorio.alkitab;

/**
 * Passes metadata download results for one item to the Audio366624 screen.
 */
final class Audio366624MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final AudioItem item;

	Audio366624MetadataDownloadListener(Audio366624 audio366624, AudioItem item) {
		super();
		this.audio = audio366624;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(String shoutcastURL, int errorCode) {
		// Only the error codes -3 and -1 are remembered.
		if ((errorCode == -3) || (errorCode == -1)) {
			// The URL is kept in lastHtml. Other error codes are ignored.
			audio.lastHtml = shoutcastURL;
		}
	}


	final Audio366624 audio;
}
