/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks which tracks are cached or
 * downloaded. onStart binds both services and registers three local broadcast receivers. When the
 * player connects, the activity either hands its playlist to the service or adopts the service's
 * matching one. When the cache connects, a CacheSyncTask reconciles cache records with files on
 * disk off the UI thread. Playlists are built directly from resource arrays or, when expandable,
 * loaded, expanded and saved by a separate playlist manager service that reports back by
 * broadcast. Shuffle and repeat modes persist in shared preferences and are mirrored into both the
 * local and the service playlists, and onStop undoes all bindings and registrations.
 */
package com.mivorio.alkitab;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar and as the playlist adapter's row-click and
 * context-menu listener, which is why refreshList builds the adapter with this activity passed in
 * those roles.
 */
public class Audio366261 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
	 * the parent screen can be reached under the given key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set when startRefreshProgress runs before the options menu exists, so onCreateOptionsMenu
	 * can start the spinner once it finds the refresh item; it is saved and restored across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; onCreate sets it when
	 * the playlist is expandable, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Null until the menu is created, or when the refresh action was removed; startRefreshProgress
	 * and stopRefreshProgress check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	
	private boolean retainingInstance;
	
	/**
	 * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it. onCreate
	 * reads the saved value to choose the max age of the playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView; 
    /**
     * Vertical scroll offset of the track info dialog's scroll view; captured in
     * onSaveInstanceState, reset to 0 for each newly fetched track, and reapplied by a posted
     * runnable in onPrepareDialog once the view is laid out.
     */
    int trackInfoScrollY;
	
	/**
	 * The running metadata lookup for the track info dialog, kept so the progress dialog's cancel
	 * handler and onDestroy can cancel it; the completion paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; it is set before showDialog(3) so onPrepareDialog knows
	 * what to look up, and it is parcelled into saved state so a recreated screen sees that a
	 * lookup was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * Holds the URI of the last live stream whose metadata fetch failed; isNewMetadata compares
	 * against it, so that stream is not queried again and its dialog is built from the item alone.
	 * Declared volatile, so a write from a worker thread is visible to the UI thread.
	 */
	volatile String lastMetadataHtml; 

	/**
	 * These texts fill the track info dialog: fillTrackInfo and the tag listener set them,
	 * onPrepareDialog hides the section of any null or empty one (an empty title shows the
	 * track_has_no_title string instead), and all of them are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	
	/**
	 * One-shot request to play track 0 once both the service and the playlist exist; refreshList
	 * and onServiceConnected clear it after acting, and an explicit autoPlayTrack takes precedence
	 * over it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; after the first
	 * attempt in refreshList or onServiceConnected it goes back to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the resource track lists must be expanded by the playlist manager; it controls
	 * loading in onCreate, reloading in onRestart and saving in onStop, and is kept in saved
	 * state.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;

	/**
	 * The playlist the list shows; it may be swapped for the service's equal instance on connect,
	 * or for one the playlist manager loads or expands, and it can be null until then, so most
	 * code checks it first.
	 */
	private Playlist playlist;
	private CacheServiceHandle cacheListener;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Taken from the binder's serviceRef when the player connects and may be null even then; it
	 * keeps its last value after disconnect and is dropped only in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart and again by the connection callback; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	/**
	 * Background pass over the playlist that reconciles each tracked item's cache record with the
	 * file on disk and with what the player is doing, then redraws the list if anything changed.
	 * The activity field must be set before execute, as the cache connection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio366261 activity;
		
		/**
		 * Returns a Boolean saying whether any cache record was changed; it touches only the
		 * playlist, the cache service and the player, never a view.
		 */
		@Override
		protected final Object doInBackground(Object[] arg0) {
			// We must NOT access any GUI here, only internal data and those
			// not related to Views.
			boolean anyChanges = false;

			// Both references are read once, so a disconnect that nulls the activity's
			// cacheService during the pass does not change which cache this pass works on.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			if (playlist != null && cache != null) {
				// Read once per pass; every validity check in the loops below uses these two
				// snapshots rather than asking again per item.
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean allowDownload = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// Only when the service plays this same playlist can an item be the active
					// one; otherwise AudioItem.empty() stands in as the playing track, and
					// isCurrentPlayingFile is false for every item because
					// isPlayingCurrentPlaylist is false.
					boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack = isPlayingCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = playlist.size();
					// Checks cancellation before every item, so onStop's cancel ends the loop
					// early; items already updated keep their new state.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingTrack);
							boolean isCurrentPlayingFile = (isPlayingCurrentPlaylist && isPlayingItem);
							
							// Items the cache has no record of skip the reconciliation, but can
							// still receive a playing or paused status further down if they are
							// the active track.
							if (cache.isTracked(itemUri)) {
								CacheItem cacheItem = cache.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									// Unreadable storage counts as invalid here. An explicitly
									// downloaded item loses its downloaded flag when storage
									// cannot be read, even if its file is still on disk.
									boolean invalidCacheItem = (!storageReadable || cache == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cache.getCachedFilePath(cacheItem.fileName)).exists());
									if (invalidCacheItem) {
										// There is a flag indicating this item is explicitly
										// downloaded, but the actual file no longer exists.
										cache.setDownloadedFlag(itemUri, false);
										
										anyChanges = true;
									}									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A cached item that is not flagged as downloaded gets
									// promoted to downloaded only when storage is readable and its
									// file exists. Otherwise its status drops to NONE. Either way the
									// list is redrawn.
									boolean validCacheItem = (storageReadable && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getCachedFilePath(cacheItem.fileName)).exists());
									if (validCacheItem) {
										// There is a flag indicating this item has been
										// cached but is not explicitly downloaded, and
										// the actual file still exists.
										cache.setDownloadedFlag(itemUri, true);
									} else {
										// Either the cached file no longer exist or the
										// storage cannot be read.
										cache.setStatus(itemUri, CacheItem.CacheState.NONE);										
									}
									
									anyChanges = true;
								}
								
								final CacheItem.CacheState status = cacheItem.state; 
								// Only a QUEUED item is submitted again, and only when downloads
								// are allowed; live streams and items that are not downloadable
								// stay queued.
								final boolean queued = (allowDownload && status == CacheItem.CacheState.QUEUED);
								
								if (queued) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Queue this item for downloading.
										cache.download(item.uri);
									}
								} else {
									// Example: an item recorded as STREAMING whose playlist is no
									// longer the service's, or which is not the current track, is
									// set to STOPPED so its row stops showing it as active.
									final boolean playingOrStreaming = (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING);
									final boolean stillActive = isCurrentPlayingFile;
									if (playingOrStreaming && !stillActive) {
										// The cache reports this track is playing or streaming,
										// but it is no longer active in the player so update it.
										cache.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							
							// The active track's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other player state the
							// loop moves on to the next item without marking a change.
							if (isCurrentPlayingFile) {
								CacheItem.CacheState state;
								
								if (activity.audioService.isPlaying()) {
									state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								
								cache.setStatus(itemUri, state);
								anyChanges = true;
							}
						}
					}
				} else {
					// Player not active but we still need to sync the file caches state 
					int count = playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                	AudioItem item = playlist.getItem(i);
	                	if (item != null) {
	                		String itemUri = item.uri;
	                		if (cache.isTracked(itemUri)) {
	                			CacheItem cacheItem = cache.getCacheItem(itemUri);
	                			if (cacheItem.downloaded) {
	            					boolean validCacheItem = (storageReadable && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getCachedFilePath(cacheItem.fileName)).exists());
	            					if (validCacheItem) {
	            						// Don't do anything here
	            						continue;
	            					}
	            					
									// There is a flag indicating this item is explicitly
									// downloaded, but the actual file no longer exists.
									cache.setDownloadedFlag(itemUri, false);
									
									anyChanges = true;
	                			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            					boolean validCacheItem = (storageReadable && cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getCachedFilePath(cacheItem.fileName)).exists());
	            					if (validCacheItem) {
	            						// There is a flag indicating this item has been
	            						// cached but is not explicitly downloaded, and
	            						// the actual file still exists.
	            						cache.setDownloadedFlag(itemUri, true);
	            					} else {
	            						// Either the cached file no longer exist or the
	            						// storage cannot be read.
	            						cache.setStatus(itemUri, CacheItem.CacheState.NONE);										
	            					}
	            					
	            					anyChanges = true;
	                			}
	                		}
	                	}
	                }
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// Boxed so onPostExecute can read it back from the untyped result.
			return Boolean.valueOf(anyChanges);
		}

		/**
		 * Runs on the UI thread; the redraw is skipped if the task was cancelled, nothing changed,
		 * or the list view is gone.
		 */
		@Override protected final void onPostExecute(Object result) {
			// This is done on the GUI thread.
			boolean redrawList = ((Boolean)result).booleanValue();

			if (!isCancelled() && redrawList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override protected final void onCancelled() {
			
		}
	}
	
	/**
	 * Started by each cache connection and cancelled in onStop; a new connection replaces the
	 * reference without cancelling an earlier task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 until onCreate reads it from AppInfo; it names the app in the fallback share text.
	 */
	int appNameId = -1;
	private String statusText;
	private int toolbarColor;
	/**
	 * ARGB colour for active controls; applyThemeColors replaces it from the toolbar theme or
	 * swatch. inactiveColor starts equal to it and is recomputed there as well.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = activeColor;
	/**
	 * serviceStartRequested marks a bindService call whose connection may not have arrived yet, so
	 * onStart does not bind twice and onStop still unbinds a binding that never connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The no-argument Handler uses the looper of the thread building the activity, the UI thread,
	 * so runnables posted by the track info callbacks can touch dialogs safely from there.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs each time the player binds: it binds the controls, restarts blinking for a paused
		// player, reconciles the playlists and then tries any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName cname, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Called first so the seek bar and buttons reflect the service state even before the
			// playlist checks below run.
			bindPlayerControls();
			
			if (audioService != null) {
				// Reconnecting to a paused player on this playlist resumes the blinking time
				// display that onStop stopped.
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playerState = audioService.getState(); 
					if (playerState == AudioService.PlaybackState.Paused) {
						// Get the blinking started.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			
			// Set to the service's playlist if it is different.
			if (playlist != null && audioService != null) {
				// There is a service, so if it has a playlist use that,
				// but if not set ours into the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this screen's without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent takes precedence over
				// pendingAutoPlay. Both are cleared so autoplay fires once. As in refreshList,
				// the track plays only when the service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);

					pendingAutoPlay = false;
				}
			}
			
			// The indicators follow the stored preferences, because getShuffleMode and
			// getRepeatMode read the preferences before anything else.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());				
		}

		@Override
		public final void onServiceDisconnected(ComponentName cname) {
			// Only the flag is cleared, and audioService keeps its last reference. onStop uses
			// serviceBound and serviceStartRequested to decide whether to unbind.
			serviceBound = false;
		}		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Each cache connection sets up the cache files and then starts a fresh sync pass against
		// them.
		@Override
		public final void onServiceConnected(ComponentName cname, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Both calls run before the sync task starts, so the sync works on the cache as
			// selectFile and mergeCache leave it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio366261" + "_cache.dat");
			// A new task runs on every connection; the field keeps only the latest one, which
			// onStop cancels.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio366261.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cname) {
			// With cacheService null, the context menu actions fall back to starting
			// AudioCacheService with intents.
			cacheBound = false;
			cacheListener = null;
			cacheService = null;
		}		
	};
	
	/**
	 * These remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
	 * permission request is for, so the result callbacks can finish the save; -1 means nothing is
	 * pending, and every exit path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private Toast toast = null;
	
	/**
	 * Lower-cases the fixed word and appends the suffix, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager sound type to its display name for toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types setAsSound receives.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = -1;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(stringId);
	}
	
	/**
	 * True only when both the service and the playlist exist and the service's playlist counts as
	 * the same by isSamePlaylist; most player actions and the broadcast receiver are gated on
	 * this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (!playlist.isSamePlaylist(servicePlaylist)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The stored preference wins; because getString falls back to SEQUENTIAL's name, a non-null
	 * prefs object always yields a mode, and the playlist and service fallbacks are reached only
	 * when prefs is null. A stored name that is not a ShuffleMode makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the
	 * indicator, stores it with a synchronous commit and toasts only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null; 
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Skips shuffling the service playlist again when it already has the same order as
				// the freshly shuffled local one, for example when both are one shared instance.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * SHUFFLE keeps the current image and tints it with the active colour; SEQUENTIAL and any
	 * other mode reset the image and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			
			switch (newMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}		
	}

	/**
	 * Same lookup order as getShuffleMode: the stored preference with OFF as default, then the
	 * playlist, then the service, then OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode setter rather than
	 * through the service playlist's field, then is stored and optionally toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			// OFF and ALL_TRACKS use the plain repeat image and ONE_TRACK the repeat-one image;
			// the final tint is inactive for OFF and active for the other two.
			switch (newMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}		
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366261_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A named preferences file, reachable by that name from anywhere in the app, unlike
	 * getPreferences in refreshList and savePlaybackState, which is private to this activity
	 * class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Creates the adapter on first use or gives it the current playlist, scrolls to the position
	 * savePlaybackState stored, then tries any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// Nothing to do here.
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			// Construct the adapter and set as the recycler's adapter.
			PlaylistAdapter adapter = 
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366261);
			recyclerView.setAdapter(adapter);
		} else {
			// Adapter exists, so just update it.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Find the previous position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Uses the listIndex key that savePlaybackState writes from the first fully visible row; 0
		// when nothing was stored.
		int scrollPos = 0;
		if (prefs != null) {
			scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// a track already playing or paused on this playlist is not interrupted. Example:
			// autoPlayTrack 3 with the service stopped plays track 3, then both requests are
			// cleared.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
	 * in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void requestPlaylistLoad(long milliseconds) {
		final Intent intent = 
			new Intent("com.mivorio.alkitab.Audio366261.PlaylistManager.action.LOAD", null, this, Audio366261_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366261_playlist.json");
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}
	
	/**
	 * Each handled item returns true; unhandled ones, and repeat choices made while there is no
	 * playlist, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int itemId = item.getItemId();
		switch (itemId) {
			// This item only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Refresh stores the scroll position and player state, then starts a new expansion,
			// which also starts the spinner.
			case R.id.refresh: 
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = 
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String msgText = "";
				// The service's now-playing text is used only when the player is prepared and the
				// text is not the no-track placeholder; the current item's URI is appended when it
				// may be shared.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						msgText = getString(R.string.listening_to, nowPlaying); 
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (msgText.length() > 0) {
							msgText += " ";
						}
						msgText += currentItem.uri;
					}
				} else {
					// Without a prepared player the playlist's selected item supplies the text,
					// through buildShareText.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						msgText = buildShareText(currentItem);
					}
				}

				// When nothing produced text, the message falls back to listening to the app's
				// name.
				if (msgText.length() == 0) {
					msgText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				// Start the standard share intent.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
				startActivity(sendIntent);
				
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the menu each time it is created: the share item is pinned or removed, and
	 * refreshMenuItem is captured again here so a spinner requested earlier can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle mode radio buttons
		final MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			final SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int checkId = (mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				final MenuItem subitem = submenu.findItem(checkId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		// Set the repeat mode radio buttons
		final MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			final SubMenu repeatSubmenu = repeatParent.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int checkId = R.id.repeat_mode_off; 
				switch (mode) {
					case OFF: 
						checkId = R.id.repeat_mode_off; 
						break;
					case ONE_TRACK: 
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem subitem = repeatSubmenu.findItem(checkId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores an unexpanded playlist, built with the current modes, through the manager's static
	 * setCurrentPlaylist, then starts the EXPAND action; the resource array ids travel in the
	 * intent as well. The result arrives as PLAYLIST_EXPANDED or ERROR, either of which can stop
	 * the spinner.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.alkitab.Audio366261.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio366261_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio366261/playlist_832659_670689_366261";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC; 
		// The playlist being expanded uses the current repeat and shuffle settings
		pe.shuffleMode = getShuffleMode(); 
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		
		Audio366261_PlaylistManager.setCurrentPlaylist(pe.build());
		
		// Pack the parameters for the defaults as well in case something goes
		// badly wrong and the expansion fails.
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366261_track_files);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366261_track_titles);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366261_track_descriptions);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366261_track_types);

		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366261_playlist.json");			
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Start the progress to give user feedback usually a spinning icon
		// in the action bar.
		startRefreshProgress();
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
	 * pending save resumes only if writing is now allowed and both pending values are set,
	 * otherwise both are forgotten.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// WRITE_SETTINGS permission check.
				if (canWriteSettings()) {
					// Continue the pending operation.
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						startSaveWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					// Forget about ringtone etc
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id; ids not listed are ignored.
	 */
	@Override
	public void onClick(View view) {
		// Handle the music control buttons.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands this screen's playlist to the service, so pressing play
					// switches the service to this list and plays its current track.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent playIntent = 
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					// If the list has not yet been initialised then play the first track, otherwise
					// the currently selected track.
					int trackIndex = 0;
					// The default of 0 is used only when there is no playlist; otherwise the
					// playlist's own current index is sent.
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					
					playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = 
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = 
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// The skip buttons go through the service only when it plays this playlist;
				// otherwise they just move the local selection and redraw the list.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
		            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
		            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and confirms the new one with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));									
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
				final Playlist.RepeatMode rstate = getRepeatMode();
				switch (rstate) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			} 
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position;
	 * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and groups 11 to 19 are handled here
	 * as well. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			// The sound groups 1 to 3 save at once when system settings are writable, otherwise
			// they first ask for write-settings access.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSaveWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String msgText = buildShareText(audioItem);
							if (msgText.length() == 0) {
								msgText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// showDialog(3) shows the progress dialog, and onPrepareDialog then starts
						// the lookup for pendingTrack.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it once cached.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					// Download-and-play: the play request is wrapped in a PendingIntent that is
					// handed to the cache, together with a load PendingIntent for the saved
					// playlist.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator.nextId() value, so the play
						// intent and the load intent are not merged into one PendingIntent.
						final int requestCode = IdGenerator.nextId();
						final String title = audioItem.title;
						final Intent playIntent = 
							new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
								Audio366261_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", title);
						}
						final Intent loadIntent = 
							Audio366261_PlaylistManager.createLoadIntent(this, "Audio366261_playlist.json");
						playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If the PendingIntent could not be created, a toast reports it and the
						// item is treated as handled.
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Uses the bound cache service when available; otherwise starts
						// AudioCacheService with a DOWNLOAD intent that carries the same autoplay
						// PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download for offline use.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A plain download uses the bound cache, or a DOWNLOAD intent with
						// autoplay false when the cache is not bound.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Stop downloading.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen row.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the track if it is the current one.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the track if it is the current one.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track to the start.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track the live player seeks to 0 and the stored progress is
					// reset; for any other row only the stored progress under the item's key is
					// reset, and that needs the cache.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion goes to the bound cache, or to AudioCacheService by DELETE
						// intent when it is not bound.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the control bar and list, restores saved dialog and refresh state, reads the autoplay
	 * request, then loads the playlist either through the manager service or directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio366261_activity_title);

		// Inflates the music control bar into the stub; with NO_ID the inflated view keeps the id
		// from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View stubbed = stub.inflate();
			if (stubbed == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are cached in fields, and updatePlayPauseButtons looks them up again if they are
		// still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
				
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 means the app name id has not been read yet.
        if (appNameId == -1) {
        	// Read only once, while appNameId is still -1.
        	appNameId = AppInfo.getAppNameId(this);
        }
        
        // True when the track info dialog is showing or its data is still being fetched.
        boolean trackInfoPending = false;
        
        // Restores the track info state; a saved pendingTrack means a lookup was under way, which
        // counts as pending just like a showing dialog.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoPending = showingTrackInfo;
        	lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null) {
        		trackInfoPending = true;
        	}
        	
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =savedInstanceState.getString("TrackInfoShoutcast"); 
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// Restores the last status line so it shows before the service reconnects.
        	if (statusText != null) {
            	setTrackTitle(statusText);        		
        	}
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        if (intent != null) {
        	// Yields -1 when the launching intent has no AutoPlayTrack extra.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;

		// When the playlist manager is already loading, this screen waits for its broadcast
		// instead of starting a second load.
		if (!Audio366261_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio366261_track_types, R.array.Audio366261_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, one day; 0 is passed instead while track info is
				// showing or pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24*60*60*1000 : 0);					
			} else {
				// A playlist that needs no expansion is built at once from the resource arrays and
				// shown without the manager service.
				final Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
				px.path = "Audio366261/playlist_832659_670689_366261";
				final Playlist.PlaylistExpander loaded = px.fromResources(this, R.array.Audio366261_track_files,
									  R.array.Audio366261_track_titles,
									  R.array.Audio366261_track_descriptions,
									  R.array.Audio366261_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		} else {
			// On a fresh start during a load, expandability is computed again; after recreation
			// the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio366261_track_types, R.array.Audio366261_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If an expansion is already running, the spinner starts, or waits for the menu.
			if (Audio366261_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}		
		
		applyThemeColors(-1);
	}

	/**
	 * -1 derives the active colour from the toolbar theme's text colour, and any other value is
	 * used as given; since -1 is also the int value of opaque white, 0xFFFFFFFF takes the theme
	 * path. The inactive colour comes from the theme when there is one, else equals the active
	 * colour. Play, pause, skip and the times get the active colour, shuffle and repeat the
	 * inactive one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor; 

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar's colour as it is; the foreground colour always
	 * goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
	 * fetched; other ids go to the superclass.
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		
		switch (id) {
			case 2:
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
							
						})
						.create();				
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup, forgets the track and
						// removes the dialog, so no result can replace it afterwards.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return pd;
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Runs on every showDialog call: for dialog 2 it copies the trackInfo fields into the views,
	 * and for dialog 3 it starts a fresh lookup for pendingTrack.
	 */
	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its value is non-empty, and is hidden
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams get stream metadata from MetadataFetchTask unless this URI already
				// failed; on failure the URI is recorded and the dialog still opens with the
				// item's own info.
				if (track.type.isLiveStream()) {
					if (isNewMetadata(track.uri)) {
						pendingTrack = track;
						final MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataFetched(DownloadResult result) {
								showTrackInfo(track, result);
							}

							@Override
							public void onMetadataFailed() {
								lastMetadataHtml = track.uri;
								showTrackInfo(track, DownloadResult.empty());
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
						return;
					}
					// A stream whose metadata failed before shows only its item info.
					showTrackInfo(track, DownloadResult.empty());
					return;
				}

				pendingTrack = track;
				// Shared listener for file tags: success posts to the UI thread to swap dialog 3
				// for dialog 2 filled with the tags, and failure shows the item info only.
				final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoReady(final String title, final String artist, final String album, final String year) {
						trackInfoTask = null;
						pendingTrack = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									fillTrackInfo(track, null);
									// An empty or null fetched title keeps the item's own title
									// set by fillTrackInfo.
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					@Override
					public void onTrackInfoFailed() {
						showTrackInfo(track, DownloadResult.empty());
					}
				};

				// Asset tracks are opened from the app's assets, under the playlist folder when
				// one is set; if opening fails the dialog opens with the item info alone.
				if (track.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						final String fileName = track.uri;
						final String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
						// folder gives a.mp3.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									fillTrackInfo(track, null);
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}

				// Any track that is neither a live stream nor an asset is read through its URI.
				final StreamMetadataTask remoteTask = new StreamMetadataTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { track.uri });
				return;
			}

			// With no pending track there is nothing to fetch, so the progress dialog is removed
			// again.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
    @Override protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    }
    
    @Override protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Cancels a running lookup so its listener does not post to a destroyed screen, and drops the
     * service reference.
     */
    @Override protected void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask  = null;
    	}
    	pendingTrack = null;
    	
    	audioService = null;
    	
		super.onDestroy();
	}

	/**
	 * On return to an expandable playlist, a last status of EXPANDED starts a new expansion and
	 * SAVED reloads the saved playlist with a one-day max age.
	 */
	@Override 
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
				
		    final PlaylistStatus loadedStatus = Audio366261_PlaylistManager.readStatus(this);
		    
			if (loadedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadedStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24*60*60*1000);
			}
		}
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the state onCreate restores; the scroll offset is stored only while the dialog shows,
	 * and onCreate otherwise reads its default of 0.
	 */
	@Override 
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		if (pendingTrack != null) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		state.putString("LastBad7Html", lastMetadataHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position if possible.
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the player and cache services and registers the three local receivers; each step is
	 * guarded, so a second onStart without onStop neither binds nor registers twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses an intent with the START action and player type 0; BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			final Intent serviceIntent = 
				new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Stores whether the binding was accepted, so onStop knows whether to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED"); 
			filter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the no-track state until the connection callback binds the controls again.
		bindPlayerControls();
	}

	/**
	 * Stores the scroll position and player state whenever the screen loses the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, and stops the blinking and the
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio366261_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropped so the next bindPlayerControls and setTrackTitle look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Example: if rows 0 to 2 are partly hidden and row 3 is the first fully visible, listIndex
	 * becomes 3; with no fully visible row it is 0. The playlist's player state and current index
	 * are stored alongside.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	        	SharedPreferences.Editor prefsEditor = prefs.edit();
	        	if (prefsEditor != null) {
	        		prefsEditor.putInt("listIndex", pos);

	        		if (playlist != null) {
		        		prefsEditor.putString("playerState", playlist.playerState.name());
		        		prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		
	        		prefsEditor.commit();
	        	}
	        }
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setCurrentPlaylist and starts
	 * the SAVE action to write the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = 
			new Intent("com.mivorio.alkitab.Audio366261.PlaylistManager.action.SAVE", null, this, Audio366261_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366261_playlist.json");
		Audio366261_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true;
	 * later it depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}
	
	/**
	 * Negative positions are ignored; any other position is played.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Group ids match the cases in onContextItemSelected, and each item id is the row position;
	 * the ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);				
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * For example, title "A", artist "B" and year "C" give "A (B, C)", and a remote item adds " "
	 * plus its URI. With no title, the URI alone is used. A non-empty result is wrapped in
	 * listening_to; with neither title nor URI the result is empty.
	 */
	private String buildShareText(AudioItem item) {
		String trackTitle = "";
		
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			
			boolean hasTitle = (title != null && title.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if ((hasTitle)) {
				trackTitle = title;
				
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					
					trackTitle += item.uri;
				}

			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	
	/**
	 * With stream metadata, the title gets the current song after a blank line and a multi-line
	 * status block is built; otherwise the item title is used alone with no status. Artist, album
	 * and year are always reset to empty, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		// DownloadResult.empty() is compared by identity, so passing it takes the item-only
		// branch, as does null.
		if (result != null && result != DownloadResult.empty()) {
			String line = System.getProperty("line.separator");
			
			final String description = result.getSongTitle();
			trackInfoTitle = description.length() > 0 ? item.title + line + line + description : item.title;

			trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			trackInfoShoutcast += line + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			trackInfoShoutcast += line + getString(R.string.metadata_peak_listeners, result.peakListeners);
			trackInfoShoutcast += line + getString(R.string.metadata_max_listeners, result.maxListeners);
			trackInfoShoutcast += line + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
	 * filled track info dialog with its scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public final void run() { 					
				removeDialog(3);
								
				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(2);			
				
				isNewMetadata(item.uri);
			}
	   });
	}

	/**
	 * True for a non-null URI other than the last failed one; null is never new.
	 */
	private boolean isNewMetadata(final String metadata) {
		return (metadata != null && !metadata.equals(lastMetadataHtml));
	}

	/**
	 * Selects the index in the playlist, then asks the service to play it only when the adapter
	 * has an item at that index; without a service only the selection changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				audioService.setAutoResume(false);

				final Intent playIntent = 
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
				startService(playIntent);
				
				// Cleared so bindPlayerControls finds the title view again.
				trackTitleView = null;
				// If the service never connected, binding happens now with the play intent, and
				// the connection callback then binds the controls.
				if (!serviceBound) {
					// We didn't get connected to the service so do it now
					serviceStartRequested = true;
					
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindPlayerControls();
				}				
			}
		}
	}

	// Resets the current track in the new playlist to match the track in the
	// service's playlist, then hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done without a service or a new playlist.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		final Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepare();

			// When the service's playlist is not equal to the activity's playlist field, the index
			// is carried over only if the service's playlist is the same playlist as the new one;
			// a different playlist returns without handing over.
			if (!oldPlaylist.isEqualTo(playlist)) {
				if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int index = oldPlaylist.getCurrentIndex();
				// If the old index is unset or no longer points at the item the service is
				// playing, the new index is found by item, then by URI; when neither matches the
				// result is -1 and the new playlist's index is left alone.
				if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Locate the new index for this item by checking the list
						// twice, once for the item itself and once for its URL.
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new playlist takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Leaves the time visible after stopping, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the current-time view between visible and invisible; the tick interval is
	 * set inside BlinkController.
	 */
	private BlinkController blinkTimer = 
		new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}		
		});
	
	/**
	 * Looks the view up lazily and caches it; onStop does not clear this one.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so it is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public final class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Feature switches for the context menu entries and the share action; all of them start out
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Requires WRITE_EXTERNAL_STORAGE: when it is held, the sound is saved at once and both
	 * pending values are cleared. Otherwise the permission is requested with the sound type as the
	 * request code, so onRequestPermissionsResult can map codes 1 to 3 back to sound types.
	 */
	private void startSaveWithPermission(int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
        	PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show dialog explaining why we need to set the application
				// permission so it can set the file up for use as a ringtone,
				// notification sound, or alarm sound.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Yes. Request the permission.
									ActivityCompat.requestPermissions(Audio366261.this, 
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, permissionRequestCode);
									
									break;
								}
								
								default: {
									// No, Never, or cancel. Undo.
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									
									break;
								}
							}			
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							// Canceled. Undo.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// Request the permission from the user directly.
				ActivityCompat.requestPermissions(this, 
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},	soundType);
			}
		} else {
			switch (soundType) {
				case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The request code is the sound type and the track comes from pendingTrackIndex; the pending
	 * values are cleared in every case, whether granted or not.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
    /**
     * Stores the pending save, then asks before opening the system write-settings screen;
     * declining or cancelling forgets the pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		
		// show dialog explaining why we need to set the application
		// permission so it can set the file up for use as a ringtone,
		// notification sound, or alarm sound.
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Yes. Open the system settings screen.
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings screen for this package; its result returns
							// to onActivityResult with code 50.
							intent.setData(Uri.parse("package:com.mivorio.alkitab"));
			
							startActivityForResult(intent, 50);
							
							break;
						}
						
						default: {
							// No, Never, or cancel. Undo.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							
							break;
						}
					}			
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					// Canceled. Undo.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
    }

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, listener)
    		.setNegativeButton(android.R.string.cancel, listener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasPhoneService() {
    	final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null
    		|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, an item that is not a
	 * live stream, and for ringtones a phone; each failure shows its own toast, and success hands
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType) {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // The media is read-only or not available, so we cannot write to it.
            mExternalStorageAvailable = false;
        }
        
        if (mExternalStorageAvailable) {
        	AudioItem audioItem = null;
        	if (playlist != null) {
            	if (playlist.isValidIndex(trackIndex)) {
                	audioItem = playlist.getItem(trackIndex);
            	}
            	
            	if (audioItem != null) {
            		if (!audioItem.type.isLiveStream()) {
                		if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
	            			final Intent ringtoneIntent = 
	                        		new Intent(this, SetRingtoneService.class);
		                        
	            			ringtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
		                        	
	            			ringtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            			ringtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", soundType);
		                        
	            			startService(ringtoneIntent);
                		} else {
                        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                		}
            		} else {
                    	Toast.makeText(this, 
                    			getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    		.show();
            		}
                } else {	// if audioItem != null
                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
        	} else {	// if playlist != null
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
        	Toast.makeText(this, 
        			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
        		.show();
        }
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the start is deferred
	 * until onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred start, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Reuses one Toast, so quick toggles replace the text rather than queueing new toasts; null or
	 * empty text is ignored.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the seek bar and time, then reschedules itself a second later only while the service
	 * is playing, so it stops on its own and bindPlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
	            if(seekBar != null) {
	            	final int position = audioService.getCurrentPosition();
	            	if (position != -1) {
	            		seekBar.setProgress(position);
		            	setCurrentTime(TimeFormatter.format(position));
	            	} else {
	            		seekBar.setProgress(position);
	            		setCurrentTime("0:00");
	            	}
	            	
		            if(audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
	            }
			}
        }
    };
    
	/**
	 * Without a service playing this playlist, the bar is reset to a disabled no-track state and
	 * the list redrawn; otherwise seeking is enabled and, once prepared, max, time, total and
	 * title are synced and the updater starts while playing.
	 */
	void bindPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {	

        	if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
	            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
        	} else {
			    seekBar.setEnabled(true);
			             	
			    // Until prepared, the bar is enabled but held at 0, and the times and title are
			    // left as they are.
			    if (audioService.isPrepared()) {
		            seekBar.setMax(audioService.getDuration());
		            // Takes the service's now-playing text only if no title has been shown yet or
		            // it shows the no-track placeholder, keeping any error or status message.
		            if (trackTitleView == null 
		            		|| statusText == null
		            		|| statusText.equals(getString(R.string.no_track))) {		            	
						setTrackTitle(audioService.getNowPlayingText());
		            }
		            final int position = audioService.getCurrentPosition();
	            	if (position != -1) {
	            		seekBar.setProgress(position);
		            	setCurrentTime(TimeFormatter.format(position));
	            	} else {
	            		seekBar.setProgress(0);
		            	setCurrentTime("0:00");
	            	}
	            	
	            	final int duration = audioService.getDuration();
	            	setTotalTime(duration != -1
	            			? TimeFormatter.format(duration)
	            			: "0:00");          		

		            if(audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
	    		} else {
	                seekBar.setProgress(0);
	    		}
			    
	    		// A new listener replaces the previous one on each bind; a drag seeks the service
	    		// only while it plays this playlist, but the time text follows the drag either
	    		// way.
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
			            	setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

			    updatePlayPauseButtons(audioService.isPlaying());
        	}
        }
	}
	
	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this screen's
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonState = playing;
		
		if (playing) {
			// Only show the pause button while this activity's playlist is the one playing.
			if (!isPlayingCurrentPlaylist()) {
				buttonState = false;
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(buttonState ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(buttonState ? View.VISIBLE : View.GONE);
		}
	}		

	/**
	 * Ignores every broadcast while the service plays another playlist or is not connected.
	 */
	public final class AudioServiceReceiver extends BroadcastReceiver {		
		@Override public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				// This activity is not running this playlist, so for the
				// time being just ignore any broadcasts.
				return;
			}
			
			if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = 
					intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
				
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is blanked while the no-track placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {		            	
							setTrackTitle("");
		                }
						break;
					// Playing rebinds the controls, which restarts the progress updater.
					case Playing:
						bindPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				
				// Every state change redraws the list so the rows show their new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			} else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
	            	setCurrentTime(TimeFormatter.format(seekPosition));
	            }				
			} else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The text changed. Compare with expected text to see if it has reverted.
				String nowPlayingText = 
					intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the placeholder; non-empty text that arrives while stopped
				// becomes empty if a real title was showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);				
			} else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
				final String message = 
					intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Applies playlists produced by the manager service and keeps the spinner in step with
	 * expansion.
	 */
	public final class PlaylistManagerReceiver extends BroadcastReceiver {		
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Update progress spinner and playlist
			final String action = intent.getAction();
			
			if ("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old local one; with no service it is false.
				boolean isSamePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist)); 

				// Save existing parameters.
				final Playlist.RepeatMode rmode = getRepeatMode();
				final Playlist.ShuffleMode smode = getShuffleMode();

				final Playlist loadedPlaylist = Audio366261_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					
					syncServicePlaylist(playlist);

			        // Update the list with the new playlist.
					refreshList();

			        // Update the indicators on the button bar.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist.
					savePlaylist();
					
					// When the service had no playlist or the old one, it is pointed at the new
					// one after syncServicePlaylist copied its index and state.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					bindPlayerControls();
					
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState(); 
						if (playerState == AudioService.PlaybackState.Paused) {
							// Get the blinking started.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If there is no saved playlist to load, then expand one now.
		    	expandPlaylist();
			} else if ("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist)); 

				// Save existing parameters.
				final Playlist.RepeatMode rmode = getRepeatMode();
				final Playlist.ShuffleMode smode = getShuffleMode();

				final Playlist expanded = Audio366261_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;

					syncServicePlaylist(playlist);

			        // Update the list with the new playlist.
					refreshList();

			        // Update the indicators on the button bar.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The expansion is finished, so stop the progress spinner
				// in the action bar.
				stopRefreshProgress();
			} else if ("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.alkitab.Audio366261.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = 
					intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
					
				if (status != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
					// screen, by stopping the spinner.
					final PlaylistStatus loadedStatus = PlaylistStatus.valueOf(status);
					
					switch (loadedStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {		
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

}
