package com.mivorio.alkitab;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio366515 outer;
	final AudioItem item;

	MetadataDownloadListener(Audio366515 paramAudio366515, AudioItem paramAudioItem)
	{
		outer = paramAudio366515;
		item = paramAudioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult paramDownloadResult)
	{
		outer.showTrackInfo(item, paramDownloadResult);
	}

	@Override
	public final void onDownloadFailed(String paramString, int paramInt)
	{
		// Only codes -1 and -3 record the message in lastBadHtml. All other failure codes are
		// ignored.
		switch (paramInt)
		{
		default:
			return;
		case -1:
		case -3:
			outer.lastBadHtml = paramString;
			return;
		}
	}
}
