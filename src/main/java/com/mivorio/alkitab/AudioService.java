package com.mivorio.alkitab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. Pages bind to it to read its state and start it with its play, pause, stop, next
 * and previous actions; it plays the playlist it holds with a MediaPlayer and tells the pages
 * what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names travel in broadcasts and are read back with valueOf. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.mivorio.alkitab.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.alkitab.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.alkitab.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.alkitab.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.alkitab.audio.action.PREVIOUS";

	private static final String BROADCAST = "com.mivorio.alkitab.broadcast.";
	private static final String EXTRA = "com.mivorio.alkitab.extra.";

	private static final String CHANNEL_ID = "audio_player";
	// The cache file the pages select in the cache service, shared by all of them.
	private static final String CACHE_FILE = "audio_cache.dat";

	// The running service, for the playlist managers' hooks. Only the main thread touches it.
	private static AudioService running;

	/** Where the next prepared track starts, in ms; the pages reset it to 0. */
	public int startPosition;
	// A PLAY for a list this service doesn't hold plays once the list is loaded, unless a page
	// clears this first by asking for something else.
	private boolean autoResume;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private String nowPlayingText = "";

	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver loadFailedReceiver;

	/** A playlist manager has loaded a list, on its worker thread. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (running != null) {
					running.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded a list; it passes the list it expanded from. The pages hand
	 * the expanded list over themselves with setPlaylist, so there is nothing to take here.
	 */
	public static void onPlaylistExpanded(Playlist source) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelRestore();
		releasePlayer();
		running = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The list itself, shared with the page that handed it over. */
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track comes over the network rather than from an asset or the cache. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Whether a track is ready to report its position and length. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The track last started, or null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms, or -1 while no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms, or -1 while no track is prepared or its length is unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/** The mode lives on the list, where the pages keep it too. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(Intent intent) {
		final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : 0);
		final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			restore(intent, playlistId, index);
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The page points the list at the track before it asks, so the track that was paused is
		// found by the item, not by the index.
		if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Starts the list's current track from its start. */
	private void startTrack() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			return;
		}
		nowPlayingText = currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title
				: currentItem.uri;
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				final String path = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				streaming = false;
			} else {
				final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
				final String cached = cache != null && cache.isCached(currentItem.uri)
						? cache.getFilePath(currentItem.uri) : "";
				streaming = cached.isEmpty() || !new File(cached).exists();
				player.setDataSource(streaming ? currentItem.uri : cached);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		if (state == PlaybackState.Paused) {
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The list says what comes next: the same track, the next one, or nothing after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			if (prepared) {
				player.pause();
			}
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		cancelRestore();
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		// A page still bound keeps the service; otherwise it ends here.
		stopSelf();
	}

	/**
	 * The page shows the message in its title line, and a Stopped broadcast clears that line, so
	 * the error is sent after it.
	 */
	private void fail() {
		final String message = getString(R.string.player_error, nowPlayingText);
		stop();
		final Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * A PLAY from a notification or the cache names its list: when this service holds another,
	 * it asks the list's manager to load it and plays the track once the list arrives.
	 */
	private void restore(Intent intent, String playlistId, int index) {
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (loadIntent == null) {
			return;
		}
		cancelRestore();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		autoResume = true;
		final String title = intent.getStringExtra(EXTRA + "TITLE");
		if (title != null) {
			nowPlayingText = title;
			broadcastNowPlayingText();
		}
		final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (prefix != null) {
			loadFailedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					cancelRestore();
				}
			};
			final IntentFilter filter = new IntentFilter();
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			cancelRestore();
		}
	}

	private void playlistLoaded(Playlist loaded) {
		if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		final int index = pendingTrackIndex;
		final boolean play = autoResume;
		cancelRestore();
		if (play) {
			playlist = loaded;
			playTrack(index);
		}
	}

	private void cancelRestore() {
		pendingPlaylistId = null;
		autoResume = false;
		if (loadFailedReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
			loadFailedReceiver = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
		if (newState == PlaybackState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		}
	}

	private void broadcastNowPlayingText() {
		final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Tapping it opens the screen that owns the list. */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOnlyAlertOnce(true);
		if (playlist != null && playlist.ownerClassName != null) {
			final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
