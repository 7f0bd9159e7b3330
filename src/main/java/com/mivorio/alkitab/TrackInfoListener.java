package com.mivorio.alkitab;

/** Receives a track's tags for the info dialog; a null TrackInfo means none could be read. */
public interface TrackInfoListener {

	void onTrackInfoLoaded(TrackInfo trackInfo);
}
