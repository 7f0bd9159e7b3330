package com.mivorio.alkitab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service. */
public class AudioService extends Service {

	public static void onPlaylistLoaded(Playlist playlist) {
		// the player takes the list
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		// the player takes the list
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
