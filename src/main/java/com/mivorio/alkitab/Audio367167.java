/*
 * Shows a playlist of audio tracks in a RecyclerView and keeps the playback controls (play/pause,
 * previous/next, seek bar, elapsed and total time, track title, shuffle and repeat indicators) in
 * step with a bound AudioService. Playlists are loaded, expanded and saved by
 * Audio367167_PlaylistManager through started-service intents, and the results come back as local
 * broadcasts to PlaylistManagerReceiver; playback changes arrive through AudioServiceReceiver. A
 * bound AudioCacheService tracks downloaded copies, and CacheSyncTask reconciles its records with
 * files on disk and with the service's current track. Per-track context menus set ringtones after
 * a write-settings then storage permission chain, share text, download, and show a track-info
 * dialog filled by background tasks. Shuffle and repeat modes persist in a named preferences file;
 * list position and dialog state persist in the activity's preferences and instance bundle.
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
 * Acts as its own click listener for the control buttons, and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps and long presses come back to playTrack and
 * onCreateItemContextMenu.
 */
public class Audio367167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 marks "not looked up yet"; onCreate fills it once through AppInfo.getAppNameId, and the
	 * share paths use it for the fallback "listening to" text.
	 */
	int appNameId = -1;
	private int toolbarColor;

	/**
	 * The trackInfo* fields hold the contents of the track-info dialog (id 2) between
	 * onCreateDialog/onPrepareDialog calls and are written to the instance bundle, so the dialog
	 * can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description ScrollView; captured in onSaveInstanceState and
	 * re-applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
	 * is pending. Task callbacks compare against it to decide whether their result is still
	 * wanted, and it is saved under "GettingTrackInfo".
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty; isNewHtml returns false
	 * for it so the next request for the same stream skips the network fetch. Volatile because it
	 * is read by code that may run off the UI thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as the audio service and playlist are both
	 * available.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner made before refreshItem existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view was not found; compared
	 * with R.string.no_track to decide whether a title may be overwritten, and saved in the
	 * bundle.
	 */
	private String statusText;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, after which both sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Set from bindService's return value in onStart, before the connection callback runs, and
	 * again in onServiceConnected.
	 */
	private boolean cacheBound;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) for a ringtone request that is
	 * waiting on a permission dialog or the settings screen; -1 when none is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index for that pending ringtone request; -1 when none. Both fields are cleared
	 * together on every outcome.
	 */
	private int pendingRingtoneTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Default tints until applyThemeColors replaces them from the toolbar theme or the swatch
	 * colour; activeTint marks enabled states, inactiveTint the off state of shuffle and repeat.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * These flags gate the context-menu entries and the share action; they start as true and are
	 * not changed in the code here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioService audioService;
	private CacheServiceHandle cacheHandle;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set before bindService is called and serviceBound when the connection
	 * arrives; checking both in onStart prevents a second bind while one is still pending, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Visibility the blinker applies on its next tick to the current-time view; toggled after each
	 * tick.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; used to
	 * move dialog work out of onPrepareDialog and task callbacks.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView trackTitleView;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Consumed
	 * once, either in onServiceConnected or in updatePlaylistView, whichever finds both the
	 * playlist and the service ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the audio service; its connect callback is where the playlist is reconciled
	 * with the service and any requested auto-play starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference that get() can return as null, hence the null checks
			// on audioService below.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();
			// A service paused on this playlist resumes the blinking of the elapsed time that a
			// fresh connection would otherwise not show.
			if((audioService != null) && isCurrentPlaylistPlaying())
			{
				AudioService.PlaybackState playbackState = audioService.getState();
				if(playbackState == AudioService.PlaybackState.Paused)
				{
					if(blinker != null)
					{
						blinker.start();
					}
				}
			}

			// Adopt the service's playlist when it matches ours; otherwise hand ours to the service.
			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Same playlist: adopt the service's instance so the current index and player
					// state come from the service, and point the adapter at it.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it receives ours;
					// startPosition 0 and auto-resume off make the next play start from the
					// beginning of a track.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play only starts a track when the service is stopped, or paused on a
				// different list, so a track already running for this list is not restarted.
				// Example: autoPlayTrack = 2 while the service plays this list leaves playback
				// alone but still clears the request.
				if(autoPlayTrack >= 0)
				{
					boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && (isSameList == false)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else
				{
					// pendingAutoPlay plays the first track here without checking the service
					// state, unlike the same branch in updatePlaylistView.
					if(pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			// Reflect our repeat and shuffle modes in the UI.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the download cache service. The cache file is selected and the per-activity
	 * cache merged into it before CacheSyncTask starts, so the task reads the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio367167_cache.dat");
			// A new task per connection; onStop cancels it and clears the field.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The cached handle and service reference are dropped so later calls fall back to the
			// start-service intents in onContextItemSelected.
			cacheBound = false;
			cacheHandle = null;
			audioCacheService = null;
		}
	};

	/**
	 * Background pass that brings the cache service's records for each playlist item into line
	 * with the files on disk and, when the audio service is bound, with its current track. Returns
	 * a Boolean telling onPostExecute whether any record changed and the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Fields are copied into locals so a change made on the UI thread during the pass does
			// not swap the playlist or service under the loop.
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = audioCacheService;
			boolean changed = false;
			if((currentPlaylist != null) && (cacheService != null))
			{
				// Storage and download permissions are read once per pass and applied to every
				// item.
				boolean cacheReadable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if(audioService != null)
				{
					boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different list, AudioItem.empty() stands in for the
					// current item so no row of this list matches as current.
					AudioItem nowPlayingItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = currentPlaylist.size();
					CacheItem cacheItem;
					// The loop also checks isCancelled so onStop's cancel ends the pass early.
					for(int index = 0; (index < trackCount) && (isCancelled() == false); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if(item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(nowPlayingItem);
						// Untracked uris have no cache record and are left alone.
						if(cacheService.isTracked(itemUri))
						{
							cacheItem = cacheService.getCacheItem(itemUri);
							// Record claims a download but the file is gone or storage is
							// unreadable: clear the downloaded flag.
							if(cacheItem.downloaded)
							{
								boolean isAvailable = cacheReadable && isCachedFileAvailable(cacheItem.fileName);
								if(isAvailable == false)
								{
									cacheService.setDownloadedFlag(itemUri, false);
									changed = true;
								}
							}
							else
							{
								// State says DOWNLOADED but the flag is clear: set the flag if the
								// file exists, otherwise reset the state to NONE.
								if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isAvailable = cacheReadable && isCachedFileAvailable(cacheItem.fileName);
									if(isAvailable)
									{
										cacheService.setDownloadedFlag(itemUri, true);
									}
									else
									{
										cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are restarted when downloads are allowed, but not
							// for live streams or items that are not downloadable.
							if(downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if(item.isDownloadable() && (item.type.isLiveStream() == false))
								{
									cacheService.download(item.uri);
								}
							}
							else
							{
								// A PLAYING or STREAMING mark left on a track that is not the
								// service's current track of this list is turned into STOPPED.
								// This branch runs only when the queued-download case above did
								// not apply.
								if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((isSameList == false) || (isCurrentTrack == false)))
								{
									cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The steps below apply only to the service's current track on this same
						// list, tracked or not.
						if((isSameList == false) || (isCurrentTrack == false))
						{
							continue;
						}

						// Playing gives STREAMING for a live stream or PLAYING otherwise; paused
						// gives PAUSED; a stopped service leaves the record as it is.
						boolean isPlaying = audioService.isPlaying();
						if(isPlaying)
						{
							boolean isLive = audioService.isStreaming();
							cacheService.setStatus(itemUri, isLive ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else
						{
							boolean isPaused = audioService.isPaused();
							if(isPaused)
							{
								cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flag is reconciled with the
					// disk; playback states are not touched.
					int trackCount = currentPlaylist.size();
					CacheItem cacheItem;
					for(int index = 0; (index < trackCount) && (isCancelled() == false); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if(item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						if(cacheService.isTracked(itemUri))
						{
							cacheItem = cacheService.getCacheItem(itemUri);
							if(cacheItem.downloaded)
							{
								boolean isAvailable = cacheReadable && isCachedFileAvailable(cacheItem.fileName);
								if(isAvailable)
								{
									// File present and flag set: nothing to change, so changed
									// stays as it was.
									continue;
								}
								cacheService.setDownloadedFlag(itemUri, false);
							}
							else
							{
								// Only records in DOWNLOADED state with a clear flag need work in
								// this branch.
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								boolean isAvailable = cacheReadable && isCachedFileAvailable(cacheItem.fileName);
								if(isAvailable)
								{
									cacheService.setDownloadedFlag(itemUri, true);
								}
								else
								{
									cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else
			{
				if(currentPlaylist != null)
				{
					AudioCacheService service = cacheService;
				}
			}
			// Boxed so it fits the raw AsyncTask result type; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the pass changed something and was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Object postData)
		{
			Boolean changed = (Boolean)postData;
			if((isCancelled() == false) && changed)
			{
				if(recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Each tick shows or hides the elapsed-time view, alternating; timing belongs to
	 * BlinkController. Started when playback is paused, stopped through stopBlinking.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so it
	 * stops by itself after a pause or stop; updateNowPlayingUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the time label then shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns true if the cache file for the given path exists on disk.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		// False for a null or empty path or when the cache service is not bound; otherwise the
		// name is turned into a full path by the cache service and checked with File.exists. Reads
		// the field once so a disconnect between checks cannot null it midway.
		AudioCacheService cacheService = audioCacheService;
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Handles broadcasts from the audio service, but only while the service holds this activity's
	 * playlist; broadcasts about another list are dropped before any action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isCurrentPlaylistPlaying() == false)
			{
				return;
			}

			if("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is null or names no PlaybackState constant,
				// so the service has to send one of the constant names.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing: show the new title, switch to the pause button, end blinking and
					// reset progress to zero.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
						break;
					}
					// The seek bar reference is cleared in onStop, so it is looked up again before
					// resetting progress.
					case Stopped:
					{
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A title or error message is blanked on stop; the "no track" text is left
						// in place.
						if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				// Rows show per-track state, so the list is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// Position in the units the seek bar uses, defaulting to 0 when the extra
						// is missing.
						int position = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else
				{
					if("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
						// No text means no track. With text, a stopped service blanks the title
						// unless it already shows "no track". Example: service Stopped, title
						// "Song A" → title becomes "".
						if((nowPlayingText == null) || (nowPlayingText.length() == 0))
						{
							nowPlayingText = getString(R.string.no_track);
						}
						else
						{
							if(audioService != null)
							{
								AudioService.PlaybackState playbackState = audioService.getState();
								if(playbackState == AudioService.PlaybackState.Stopped)
								{
									if((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
									{
										nowPlayingText = "";
									}
								}
							}
						}
						setTrackTitle(nowPlayingText);
					}
					else
					{
						if("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
						{
							if("com.mivorio.alkitab.broadcast.ERROR".equals(action))
							{
								// Only a non-null error message replaces the title; otherwise the
								// title is left as it is.
								String nowPlayingText = null;
								// The audio service has an error that the user needs to see.
								String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
								if(errorMessage != null)
								{
									nowPlayingText = errorMessage;
								}
								if(nowPlayingText != null)
								{
									setTrackTitle(nowPlayingText);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from Audio367167_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a missing saved playlist triggers an expansion, and expansion errors end the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced: the service is updated only if it had no
				// playlist or was following the old one, so a service playing another list keeps
				// it.
				boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist refreshedPlaylist = Audio367167_PlaylistManager.getCurrentPlaylist();
				if(refreshedPlaylist != null)
				{
					playlist = refreshedPlaylist;
					// Saved preferences win over the modes stored in the loaded playlist.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Save the refreshed playlist.
					savePlaylist();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateNowPlayingUi();
					if((audioService != null) && isCurrentPlaylistPlaying())
					{
						AudioService.PlaybackState playbackState = audioService.getState();
						if(playbackState == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, minus the save; expandPlaylist asks the
				// manager to save after expanding.
				boolean updateService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist refreshedPlaylist = Audio367167_PlaylistManager.getCurrentPlaylist();
				if(refreshedPlaylist != null)
				{
					playlist = refreshedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager produced no playlist.
				hideRefreshProgress();
			}
			else if("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local shadows the statusText field; the field and the title are not changed
				// here.
				String statusText = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Of the error kinds, only an expansion failure has a spinner to stop.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both are
	 * received and take no action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream and, for TYPE_RINGTONE, that the device has
	 * telephony; each failure shows a long toast and stops. On success SetRingtoneService receives
	 * the item, the playlist folder and the type. type must be one of the three RingtoneManager
	 * types, since getSoundTypeName throws for others.
	 */
	private void setRingtoneFor(int index, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device without phone hardware cannot take a ringtone; notification and
					// alarm sounds are still allowed.
					if((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Marks the track as current in the playlist even without a service, so the list shows the
	 * selection; the item is fetched from the adapter, and playback starts only when both the item
	 * and the service are present.
	 */
	private void playTrack(int index)
	{
		PlaylistAdapter playlistAdapter;
		AudioItem item;

		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play intent is addressed to the bound service's own class and action and names
			// the track by index in the playlist just handed over.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateNowPlayingUi treat the title as unset and copy
			// the service's now-playing text in.
			trackTitleView = null;
			// If the connection is still pending, binding with the play intent lets
			// onServiceConnected refresh the UI; otherwise it is refreshed now.
			if(serviceBound == false)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label string for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resourceId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * The text is stored in statusText before the view lookup, so it is saved and compared later
	 * even when the view is not found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, because
	 * the manager reads it from there; it is written under "Audio367167_playlist.json".
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.mivorio.alkitab.Audio367167.PlaylistManager.action.SAVE", null, this, Audio367167_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367167_playlist.json");

		Audio367167_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes a playlist built from the asset path with the saved modes, then asks the manager
	 * to expand it from the four resource arrays (files, titles, descriptions, track types), save
	 * it, and report through PLAYLIST_EXPANDED or ERROR, which end the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.alkitab.Audio367167.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio367167_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio367167/playlist_832659_670689_367167";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio367167_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio367167_track_files);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio367167_track_titles);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio367167_track_descriptions);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio367167_track_types);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367167_playlist.json");
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio367167_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position, player state and current index are written each time the activity
		// pauses.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list scroll position, the playback state and the current track.
	 */
	private void savePlaylistState()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist currentPlaylist;
		int listIndex = -1;

		// Nothing is written until the layout manager exists; a list with no fully visible row
		// stores position 0.
		if(layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					currentPlaylist = playlist;
					if(currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if(playlistExpandable && (Audio367167_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}
		// The sync pass is cancelled before the cache service is unbound, so it stops reading a
		// service that is going away.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// A pending bind is also undone, since bindService has already registered the connection.
		if(serviceBound || serviceBinding)
		{
			// Unbind from the audio service.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references and the blink are cleared here; lookups are repeated after the activity
		// starts again.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		hideRefreshProgress();
	}

	/**
	 * Binds the audio service (START action, player type 0) and the cache service unless already
	 * bound or binding, registers the three local receivers, and refreshes the controls; onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);

		if((serviceBound == false) && (serviceBinding == false))
		{
			Intent serviceIntent;

			// Set before bindService so an onStart that runs again before the connection arrives
			// does not bind twice.
			serviceBinding = true;
			serviceIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if(cacheBound == false)
		{
			// bindService returns whether the bind was accepted, so cacheBound is true before the
			// connection callback arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			// Matches the five audio-service actions that AudioServiceReceiver distinguishes.
			filter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.alkitab.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			// Matches the playlist manager's five result actions handled by
			// PlaylistManagerReceiver.
			filter = new IntentFilter("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.alkitab.Audio367167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio367167_activity_title);

		// The stub is inflated with the controls layout; NO_ID leaves the inflated root with the
		// id from its own layout, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of the list itself when its contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		// A restored bundle brings back the track-info dialog data, the title and the menu flags;
		// the title is shown right away.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means an info fetch was running when the activity went away.
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is not requested at creation; only autoPlayTrack from the
		// intent can start playback.
		pendingAutoPlay = false;
		// The manager is already busy: no new load starts. Expandability is computed only on a
		// fresh start, since a restored bundle already carries it, and the spinner is shown during
		// an expansion.
		if(Audio367167_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio367167_track_types, R.array.Audio367167_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio367167_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio367167_track_types, R.array.Audio367167_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Passes a maximum age of 86400000 ms (24 hours) for the saved playlist, or 0 when
				// the track-info dialog or its fetch is being restored.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio367167/playlist_832659_670689_367167";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio367167_track_files, R.array.Audio367167_track_titles, R.array.Audio367167_track_descriptions, R.array.Audio367167_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				updatePlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Include the ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With textColor -1 the active tint comes from the toolbar theme's text colour (kept unchanged
	 * if no theme is set); otherwise the given colour is used. The inactive tint is derived from
	 * the active one. Play, pause, previous, next, title and times use the active tint; shuffle
	 * and repeat start with the inactive tint until their indicators are updated.
	 */
	private void applyThemeColors(int textColor)
	{
		int themeRes;

		if(textColor == -1)
		{
			themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeRes != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				activeTint = textColor;
			}
		}
		else
		{
			activeTint = textColor;
		}
		inactiveTint = activeTint;
		themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeRes != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeTint);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(activeTint);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved "listIndex" and runs any pending auto-play if the service is connected.
	 */
	private void updatePlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}

		int index;
		PlaylistAdapter playlistAdapter;
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio367167));
		}
		else
		{
			playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && (isSameList == false)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else
			{
				// Unlike onServiceConnected, the first track plays here only if the service is
				// stopped, or paused on another list.
				if(pendingAutoPlay)
				{
					boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && (isSameList == false)))
					{
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file; the list position and player state go to
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. Enum.valueOf throws if the stored name is
	 * not a ShuffleMode constant. The playlist, the service, then SEQUENTIAL are used only if no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(savedMode == null)
		{
			if(playlist != null)
			{
				savedMode = playlist.shuffleMode;
			}
			else
			{
				if(audioService != null)
				{
					savedMode = audioService.getShuffleMode();
				}
				else
				{
					savedMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return savedMode;
	}

	/**
	 * Same lookup for "REPEAT_MODE", defaulting to OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if(savedMode == null)
		{
			if(playlist != null)
			{
				savedMode = playlist.repeatMode;
			}
			else
			{
				if(audioService != null)
				{
					savedMode = audioService.getRepeatMode();
				}
				else
				{
					savedMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return savedMode;
	}

	/**
	 * The menu group id names the action and the item id carries the row position, which
	 * onContextItemSelected reads back through getItemId. Invalid positions get no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null)
		{
			return;
		}
		if(playlist.isValidIndex(position) == false)
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is left out on devices without telephony, matching the check in
		// setRingtoneFor.
		if(ringtoneMenuEnabled)
		{
			if(hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if(notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
	 * index; item id -1 and unknown groups go to the superclass. Groups 11 to 19 are handled here
	 * but are not added by onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean rc = true;

		int itemId = item.getItemId();
		if(itemId != -1)
		{
			boolean logEvent = false;
			switch(item.getGroupId())
			{
				case 6: // track info
				{
					AudioItem info;

					if(playlist != null)
					{
						info = playlist.getItem(itemId);
						if(info != null)
						{
							info.type.isLiveStream();
							// The fetch itself starts in onPrepareDialog for dialog 3, which reads
							// this field.
							pendingInfoItem = info;
							showDialog(3);
						}
					}
					break;
				}
				case 1: // ringtone
				{
					if(ringtoneMenuEnabled)
					{
						// Without write-settings access the user is sent to the settings screen
						// first; onActivityResult then continues with the storage permission step.
						if(canWriteSettings())
						{
							requestStorageAndSet(1, itemId);
						}
						else
						{
							requestSettingsAndSet(1, itemId);
						}
					}
					break;
				}
				case 2: // notification sound
				{
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStorageAndSet(2, itemId);
						}
						else
						{
							requestSettingsAndSet(2, itemId);
						}
					}
					break;
				}
				case 3: // alarm sound
				{
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStorageAndSet(3, itemId);
						}
						else
						{
							requestSettingsAndSet(3, itemId);
						}
					}
					break;
				}
				case 4: // share
				{
					Intent intent = null;

					if(shareMenuEnabled)
					{
						if(playlist != null)
						{
							AudioItem shareItem = playlist.getItem(itemId);
							if(shareItem != null)
							{
								String nowPlayingText = buildNowPlayingText(shareItem);
								// An item that yields no text is shared as the app name in the
								// "listening to" string.
								if(nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 12: // download
				{
					AudioItem cacheItem;
					if(playlist != null)
					{
						cacheItem = playlist.getItem(itemId);
						// Live streams and items that cannot be downloaded are skipped; with no
						// bound cache service a DOWNLOAD intent is started instead, with auto-play
						// off.
						if((cacheItem != null) && cacheItem.isDownloadable() && (cacheItem.type.isLiveStream() == false))
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(cacheItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 19: // delete cached file
				{
					AudioItem cacheItem = null;
					if(playlist != null)
					{
						cacheItem = playlist.getItem(itemId);
						if(cacheItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCache(cacheItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: // cancel download
				{
					if((playlist != null) && (audioCacheService != null))
					{
						AudioItem cacheItem = playlist.getItem(itemId);
						if(cacheItem != null)
						{
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				}
				case 11: // download, then play
				{
					if(playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(itemId);
						if((cacheItem != null) && cacheItem.isDownloadable() && (cacheItem.type.isLiveStream() == false))
						{
							// The download service fires the PendingIntent below when the download
							// ends, so playback of this track starts later from the service.
							// Separate IdGenerator request codes keep the load and play
							// PendingIntents from matching each other or earlier ones, since
							// PendingIntents with equal intents and the same request code are
							// reused.
							int requestCode = IdGenerator.nextId();
							Playlist savedPlaylist = playlist;
							String itemTitle = cacheItem.title;
							Intent serviceIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", itemId);
							serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
							if(savedPlaylist != null)
							{
								serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", savedPlaylist.id);
							}
							serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio367167_PlaylistManager.getActionPrefix());
							if(itemTitle != null && itemTitle.isEmpty() == false)
							{
								serviceIntent.putExtra("com.mivorio.alkitab.extra.TITLE", itemTitle);
							}
							// A PendingIntent that reloads the saved playlist file travels with
							// the play intent.
							Intent loadIntent = Audio367167_PlaylistManager.createLoadIntent(this, "Audio367167_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
							serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if(pendingIntent != null)
							{
								if(audioCacheService != null)
								{
									audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								logEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 14: // play
				case 15:
				{
					playTrack(itemId);
					logEvent = true;
					break;
				}
				case 16: // pause
				{
					if(audioService != null)
					{
						if(playlist != null)
						{
							// Pause and stop act only when the row is the current track of the
							// list the service holds.
							boolean savedListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							if(savedListIsPlaying && playlist.isCurrentIndex(itemId))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 17: // stop
				{
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean savedListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							if(savedListIsPlaying && playlist.isCurrentIndex(itemId))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// For the service's current track the player seeks to 0 and the stored progress is
				// zeroed; for any other track only the stored progress, keyed by getItemKey, is
				// zeroed. Nothing happens without a bound audio service.
				case 18: // reset playback position
				{
					boolean needToRefresh = false;
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean savedListIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							if(savedListIsPlaying && playlist.isCurrentIndex(itemId))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if(audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
								}
								needToRefresh = true;
							}
							else
							{
								if(audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
									needToRefresh = true;
								}
							}
							if(needToRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				default:
				{
					rc = super.onContextItemSelected(item);
					break;
				}
			}
			if(logEvent)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		{
			rc = super.onContextItemSelected(item);
		}

		return rc;
	}

	/**
	 * Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)"; a
	 * shareable uri is appended after a space, and the result is wrapped in R.string.listening_to.
	 * With no title the bare uri is used; a null item, or no title and no uri, gives "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if(item != null)
		{
			String title = item.title;
			if((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
						{
							title += ", " + artist;
							if(hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if(hasYear)
							{
								title += ", " + year;
							}
						}
					}
					else
					{
						if(hasArtist)
						{
							title += artist;
							if(hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if(hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				nowPlayingText = title;
				if(item.hasShareableUri())
				{
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else
			{
				if((item.uri != null) && (item.uri.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty text stays empty; any other is wrapped in R.string.listening_to.
		nowPlayingText = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Views are looked up on first use and cached; onStop does not clear these two.
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if((toastText != null) && (toastText.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Only stops when the time view is known, and leaves it visible so a blink cycle cannot end
	 * with the time hidden.
	 */
	private void stopBlinking()
	{
		if(blinker != null)
		{
			if(currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Playing is shown only while the service holds this playlist; the play and pause buttons swap
	 * visibility.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if(playing && isCurrentPlaylistPlaying())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE in the active tint; any
	 * other value resets to the inactive icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			int color;

			switch(mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				}
				case SHUFFLE:
				{
					color = activeTint;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ALL_TRACKS the repeat icon active and ONE_TRACK the
	 * repeat-one icon active; any other value resets to the inactive repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int color;

			switch(mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True when the service's playlist is the same playlist as ours, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * With no service or another playlist in the service, the controls reset to a disabled "no
	 * track" state. Otherwise the seek bar is enabled and, once the service is prepared, takes the
	 * duration, position, times and title from it, starting the once-a-second progress poll while
	 * playing.
	 */
	void updateNowPlayingUi()
	{
		// Set up the screen controls.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService == null) || (isCurrentPlaylistPlaying() == false))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no view was cached yet or
					// it still reads "no track", so an error message in the title survives.
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					else
					{
						if((statusText == null) || statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					position = audioService.getDuration();
					String totalTime;
					if(position != -1)
					{
						totalTime = TimeFormatter.format(position);
					}
					else
					{
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call; a user drag seeks the service only
				// while it holds this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int checkItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(checkItemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int checkItemId;
				switch(mode)
				{
					case ALL_TRACKS:
					{
						checkItemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						checkItemId = R.id.repeat_mode_single;
						break;
					}
					case OFF:
					default:
					{
						checkItemId = R.id.repeat_mode_off;
						break;
					}
				}
				item = submenu.findItem(checkItemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the toolbar when enabled; the refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat items are handled only when a playlist exists; otherwise they go to the superclass.
	 * Refresh saves the list state before expanding the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.stop:
			{
				handled = true;
				if(audioService != null)
				{
					Intent serviceIntent;

					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				handled = true;
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				handled = true;
				String nowPlayingText = "";

				// A prepared service supplies the text (unless it reads "no track") and its
				// current item's shareable uri; otherwise the playlist's current item is used, and
				// the app name is the last fallback.
				if((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0))
					{
						if(title.equals(getString(R.string.no_track)) == false)
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.hasShareableUri())
					{
						if(nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else
				{
					if(playlist != null)
					{
						int currentTrackIndex = playlist.getCurrentIndex();
						if(currentTrackIndex != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlayingText = buildNowPlayingText(currentItem);
						}
					}
				}
				if(nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}
		}

		boolean rc;
		if(handled)
		{
			rc = true;
		}
		else
		{
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	/**
	 * Dialog 3 is the indeterminate "getting track info" progress; cancelling it cancels the fetch
	 * task and clears the pending item. Dialog 2 is the track-info view, and closing it either way
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;

		switch(dialogId)
		{
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(Audio367167.this.infoTask != null)
						{
							Audio367167.this.infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
		}
		if(dialog == null)
		{
			dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	/**
	 * For dialog 2 the saved trackInfo* fields are written into the view, and each section's
	 * heading, divider and text are shown or hidden together depending on whether its value is
	 * empty. For dialog 3 the fetch for pendingInfoItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			TextView textView = null;
			View view = null;
			if(showingTrackInfo && (trackInfoView != null))
			{
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty or missing title is replaced by R.string.track_has_no_title.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				view = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the scroll runs after the text has been laid out; before
							// layout the ScrollView has nothing to scroll.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		{
			if(id == 3)
			{
				AudioItem info = pendingInfoItem;
				if(info != null)
				{
					// Live streams use MetadataFetchTask unless this uri already failed, in which
					// case the dialog opens with the title only.
					if(info.type.isLiveStream())
					{
						if(isNewHtml(info.uri))
						{
							pendingInfoItem = info;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
							{
								@Override
								public void onMetadataFetched(DownloadResult result)
								{
									showTrackInfo(info, result);
								}

								@Override
								public void onMetadataFailed()
								{
									showTrackInfo(info, DownloadResult.empty());
								}
							});
							infoTask = metadataTask;
							metadataTask.execute(info.uri);
						}
						else
						{
							showTrackInfo(info, DownloadResult.empty());
						}
					}
					else
					{
						pendingInfoItem = info;
						final AudioItem item = info;
						TrackInfoTask.Listener requestor = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoReady(String title, String artist, String album, String year)
							{
								// Only a result whose item matches pendingInfoItem is shown;
								// otherwise it is dropped. An empty returned title falls back to
								// the item's own title.
								if(item.isSameTrack(pendingInfoItem))
								{
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(3);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							}

							@Override
							public void onTrackInfoFailed()
							{
								if(item.isSameTrack(pendingInfoItem))
								{
									showTrackInfo(item, DownloadResult.empty());
								}
							}
						};
						// Asset tracks are read through an AssetFileDescriptor, with the playlist
						// folder prefixed when set; other tracks go to StreamMetadataTask by uri.
						if(item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(requestor);
							infoTask = assetTask;
							try
							{
								String relativePath = item.uri;
								if((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false))
								{
									relativePath = playlist.folder + "/" + relativePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(relativePath);
								assetTask.execute(afd);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoDescription = "";
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(requestor);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item, for example after a restore without one: the progress
					// dialog is removed on a later pass of the handler.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * False for null and for the uri whose metadata last came back empty.
	 */
	private boolean isNewHtml(String itemUri)
	{
		return (itemUri != null) && (itemUri.equals(lastBadHtml) == false);
	}

	/**
	 * Clears the pending fetch at once and posts the dialog switch to the handler, so it can be
	 * called from task callbacks.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String strArtist;
					String strAlbum;
					String strYear;
					String strShoutcast;
					// DownloadResult.empty() is compared by identity, so only that shared instance
					// or null counts as no data.
					if((result == null) || (result == DownloadResult.empty()))
					{
						trackInfoTitle = item.title;
						strArtist = "";
						strAlbum = "";
						strYear = "";
						strShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Tune" give "Radio", a blank line,
						// then "Tune". The status block lists online state, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + newline + newline + result.getSongTitle()) : item.title;
						strArtist = "";
						strAlbum = "";
						strYear = "";
						strShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = strShoutcast;
					trackInfoArtist = strArtist;
					trackInfoAlbum = strAlbum;
					trackInfoYear = strYear;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a live stream marks its uri so isNewHtml skips fetching
					// it again.
					if(item.type.isLiveStream() && ((result == null) || (result == DownloadResult.empty())) && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Hands the refreshed playlist to the audio service, keeping the current track when the service already plays
	 * this playlist.
	 */
	private void syncServicePlaylist(Playlist refreshedPlaylist)
	{
		if((audioService != null) && (refreshedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list differs from ours, it is replaced only if it is the same
				// playlist as the refreshed one; the refreshed list then takes the now-playing
				// track's index, found first with indexOf and then by uri. Example: the service
				// plays "b.mp3" at index 4 and the refreshed list holds it at 2 → the current
				// index becomes 2.
				if(servicePlaylist.isEqualTo(playlist) == false)
				{
					if(servicePlaylist.isSamePlaylist(refreshedPlaylist) == false)
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if((trackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if(nowPlayingItem != null)
						{
							trackIndex = refreshedPlaylist.indexOf(nowPlayingItem);
							if(trackIndex == -1)
							{
								trackIndex = refreshedPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if(refreshedPlaylist.isValidIndex(trackIndex))
					{
						refreshedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The refreshed list takes the service's player state before the handover.
				refreshedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(refreshedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shuffles our playlist and then the service's only if its order differs from ours, so a
	 * playlist instance shared with the service is not shuffled twice. The mode is saved as
	 * "PLAYLIST_MODE" and the toast is optional.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist servicePlaylist;

		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to the service and our playlist, updates the indicator and saves it as
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * requestCode 1, 2 or 3 picks ringtone, notification or alarm, both here and in
	 * onRequestPermissionsResult. With storage permission granted the sound is set at once and the
	 * pending values cleared; otherwise a rationale dialog or the system request takes over.
	 */
	private void requestStorageAndSet(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneTrack = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio367167.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								pendingRingtoneTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The settings screen opens for this package with request code 50; onActivityResult resumes
	 * the pending request from there.
	 */
	private void requestSettingsAndSet(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneTrack = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.alkitab"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						pendingRingtoneTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingRingtoneTrack = -1;
			}
		});
	}

	/**
	 * Before Android M write-settings access needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			// Back from the write-settings screen: continue with the storage step if access was
			// granted and a request is pending, otherwise drop it.
			case 50:
			{
				// Returned from the write settings screen.
				if(canWriteSettings())
				{
					if((permissionRequestCode != -1) && (pendingRingtoneTrack != -1))
					{
						requestStorageAndSet(permissionRequestCode, pendingRingtoneTrack);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingRingtoneTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Grant results for codes 1 to 3 set the matching sound type on the pending track; the pending
	 * values are cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFor(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFor(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFor(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * The manager compares the saved playlist file's age with maxAgeMillis and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.alkitab.Audio367167.PlaylistManager.action.LOAD", null, this, Audio367167_PlaylistManager.class);
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio367167_playlist.json");
		intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices are ignored.
		if(index >= 0)
		{
			playTrack(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll is read from the live view only while the track-info dialog is
		// showing.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; a foreground of -1 makes
	 * applyThemeColors fall back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			Intent serviceIntent;

			switch(view.getId())
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						// Play hands over our playlist and starts the current track, or index 0
						// without a playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.prev:
				{
					// Previous and next go through the service when it holds this playlist;
					// otherwise only the local selection moves and the list is redrawn.
					if(isCurrentPlaylistPlaying())
					{
						serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next:
				{
					if(isCurrentPlaylistPlaying())
					{
						serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE with a toast.
					Playlist.ShuffleMode mode = getSavedShuffleMode();
					if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
					Playlist.RepeatMode mode = getSavedRepeatMode();
					switch(mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not open a dialog for a
		// destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart an expandable playlist is rebuilt if the manager last expanded it, or
		// reloaded with a 24-hour maximum age if it was last saved.
		if(playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio367167_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * If the menu has not been created yet, the request is remembered in startProgressWhenReady
	 * and onCreateOptionsMenu starts the spinner.
	 */
	private void showRefreshProgress()
	{
		boolean pending = true;
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears any remembered request, so a later onCreateOptionsMenu does not start the
	 * spinner again.
	 */
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The ad is loaded into the same container that onCreate fills.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
