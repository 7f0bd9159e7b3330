package com.mivorio.alkitab;

import android.content.Context;

/** The user's podcast playback preferences. */
public class PodcastPreferences {

	/** Streaming is the only player there is, so there is no setting to read. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
