package com.mivorio.alkitab;

/**
 * What a live stream's server says about itself: the figures of its SHOUTcast status page and the
 * song it is sending.
 */
public class DownloadResult {

	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the server has a source to send. */
	public final int online;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/** The figures in the order the status page lists them. */
	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The result that stands for "nothing known"; pages compare with it by reference. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** The song now playing, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
