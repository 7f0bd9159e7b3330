package com.mivorio.alkitab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name inside the playlist's asset folder;
 * other tracks have an http(s) url.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. Podcast feeds are no kind of track: they expand into remote ones. */
	public enum TrackType {
		ASSET, REMOTE, LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The "no item" value. Its uri is null, so no real item is the same track as it. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file may be kept in the offline cache; a live stream has no end to download. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** Whether the uri is a url others can open, so sharing may append it. */
	public boolean hasShareableUri() {
		return type != TrackType.ASSET && uri != null;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/** Either may be null; null is the same track as nothing. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
