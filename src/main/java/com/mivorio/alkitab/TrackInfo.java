package com.mivorio.alkitab;

/** The tags a track info listener shows besides the title. */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;
}
