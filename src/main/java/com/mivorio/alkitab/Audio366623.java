/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives playback through
 * a bound AudioService, keeps download state in a bound AudioCacheService, and loads, expands and
 * saves the playlist through Audio366623_PlaylistManager. onCreate either builds the playlist
 * directly from resource arrays or asks the manager to load a saved copy, and
 * PlaylistManagerReceiver later installs the loaded or expanded playlist in the adapter and hands
 * it to the player via syncServicePlaylist. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so most fields are valid
 * only between those two calls. Row context menus encode the action in the group id and the row
 * position in the item id. Track details use two managed dialogs: a progress dialog while a
 * background task fetches metadata, then an info dialog whose contents live in fields that survive
 * recreation through the instance state bundle.
 */
package com.mivorio.alkitab;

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

public class Audio366623 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", restored in onCreate, and compared with the no_track string to decide
	 * whether refreshPlayerUi and the broadcast handler may overwrite the title.
	 */
	private String statusText;
	// Toggles the current time text on and off while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after each tick, so ticks alternate. It starts false, so the
				// first tick hides the time text, the second shows it again, and so on until
				// stopBlinking forces it visible.
				blinkVisible = ! blinkVisible;
			}
		}
	});
	/**
	 * A single Toast is created lazily and reused by showToast, which only updates its text and
	 * shows it again.
	 */
	private Toast toast = null;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending tone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved so
	 * the request survives recreation.
	 */
	private boolean progressPending;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
	 * that can be expanded and is saved in the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager service rather than built directly in onCreate. onStop and onRestart use it to
	 * decide whether to save or reload through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the player service is connected or the adapter is
	 * refreshed, then the flag is cleared. onCreate resets it to false.
	 */
	private boolean autoPlayFirst;
	private Playlist playlist;
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it; onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState
	 * captures the scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Track info dialog contents. They are filled by showTrackInfo or by the TrackInfoTask
	 * listener, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
	 * rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is up. It is saved as a
	 * parcelable, so after recreation onCreate sees it, asks for a fresh playlist load, and
	 * onPrepareDialog restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background fetch for the progress dialog. Cancelling that dialog or destroying the activity
	 * cancels it; the result callbacks clear it.
	 */
	TrackInfoTask infoTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Uri of the last live stream whose metadata fetch failed. isNewHtml returns false for it, so
	 * asking again for that stream's details shows an empty result instead of fetching again.
	 * volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	private CacheServiceHandle cacheBinder;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the toolbar, or
	 * is removed.
	 */
	private boolean shareInMenu = true;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; task callbacks
	 * post through it to touch views and dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * Whichever of onServiceConnected or refreshPlaylistAdapter runs with both a playlist and a
	 * service resets it to -1 after deciding whether to play.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Tint colours for the player controls. applyThemeColors replaces both; until then they are
	 * equal. The active colour marks enabled modes and the inactive colour marks disabled shuffle
	 * or repeat.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True once a bind to the player service has been requested in this start cycle. It stops
	 * onStart from binding twice and lets onStop unbind even before onServiceConnected has run;
	 * only onStop clears it.
	 */
	private boolean bindPending = false;
	/**
	 * Feature switches for the row context menu. Each gates both adding its menu entry and
	 * handling the selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private static boolean enabledByDefault = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Tone request kept across permission prompts: tone code 1, 2 or 3 (ringtone, notification,
	 * alarm) and the playlist row. -1 in both means nothing is pending; every grant, denial or
	 * cancel path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	protected RecyclerView playlistView;
	int appNameResId = -1;
	/**
	 * Builds "title (artist, album, year)", listing only the non-empty parts and wrapping the
	 * result in the listening_to string. For example, title "Intro" with only album "Live" gives
	 * "Intro (Live)". A remote item adds its uri after a space, and an item without a title uses
	 * the uri alone. With neither, the result is an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The nested branches put a comma only between parts that exist. For example,
				// artist "A" and year "1999" with no album take the first branch and give "T (A,
				// 1999)", while year alone gives "T (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String meta = "";
					meta += title + " (";
					if (hasArtist) {
						meta += artist;
						if (hasAlbum) {
							meta += ", " + album;
						}
						if (hasYear) {
							meta += ", " + year;
						}
					} else if (hasAlbum) {
						meta += album;
						if (hasYear) {
							meta += ", " + year;
						}
					} else if (hasYear) {
						meta += year;
					}
					meta += ")";
					text += meta;
				} else {
					text = title;
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text += item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	/**
	 * Sets a tone only after storage write permission is granted. The tone code is stored first
	 * because the permission result and the rationale dialog both continue from the fields. If
	 * permission is missing, either a rationale dialog is shown first or the request goes out
	 * directly with the tone code as its request code, which onRequestPermissionsResult maps back
	 * to ringtone, notification or alarm. If permission is already granted, the tone is set at
	 * once and the pending fields are cleared.
	 */
	private void requestToneWithPermission(int toneType, int trackIndex) {
		permissionRequestCode = toneType;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// One listener serves both buttons of showConfirmDialog, so it
								// switches on which button was pressed. Cancel, any other button
								// and the cancel listener all clear the pending request, so a
								// later result cannot replay it.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio366623.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						toneType);
			}
		} else {
			// Maps the local codes 1, 2 and 3 to the RingtoneManager types; any other code sets
			// nothing but still clears the pending state below.
			switch (toneType) {
				case 1:
					setToneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setToneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setToneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. onCreate passes 0 when a track info dialog is showing or pending
	 * and otherwise 86,400,000 ms (24 hours), as does onRestart. The outcome comes back as a
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.alkitab.Audio366623.PlaylistManager.action.LOAD", null,
				this, Audio366623_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366623_playlist.json");
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Called from fetch callbacks that may run off the UI thread. It clears the pending item and
	 * task at once, then posts the dialog work to the main handler. A null or empty result shows
	 * only the item title and no stream section. Otherwise the song title is appended after two
	 * line separators and the stream status lines are built. Artist, album and year are always
	 * blanked so values from an earlier file track do not leak into a stream's dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTrackInfoItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast;
					if (result == null) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else if (result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// For example, item title "Radio" and song title "News" give "Radio", a
						// blank line, then "News"; an empty song title leaves just "Radio".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle += eol + eol;
							trackInfoTitle += result.getSongTitle();
						}
						// A nonzero online field selects the online status string. The listener
						// counts, peak, maximum and bitrate each follow on their own line.
						shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_max_listeners,
								result.maxListeners);
						shoutcast += eol;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Tints the shuffle indicator by mode: SEQUENTIAL resets the drawable and uses the inactive
	 * colour, SHUFFLE keeps the current drawable and uses the active colour, and any other value
	 * resets and uses the inactive colour, returning early. Nothing happens if the view is not in
	 * the layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a shuffle mode to both the screen's playlist and the service's playlist, updates the
	 * icon, stores the mode name under "PLAYLIST_MODE" (read back by getShuffleModePref) and shows
	 * the optional toast. The service copy is reshuffled only when its order differs from the
	 * newly shuffled local one or there is no local playlist. When both references point at one
	 * object, as after onServiceConnected adopts the service instance, it is therefore shuffled
	 * once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so an immediate getShuffleModePref sees the new
				// value; onClick relies on that stored value to decide the next toggle.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Tints the repeat indicator by mode: OFF uses the plain repeat drawable and the inactive
	 * colour, ONE_TRACK uses the repeat-one drawable and the active colour, and ALL_TRACKS uses
	 * the plain drawable and the active colour. The ALL_TRACKS branch first applies the theme's
	 * primary colour, but the filter set after the switch replaces it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatImage.setColorFilter(color);
					color = activeColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the icon, stores the
	 * mode name under "REPEAT_MODE" and shows the optional toast. The indicator button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again, based on the stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Shows an OK/Cancel dialog that routes both buttons to the same listener, which must switch
	 * on the button id. Back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * The argument is ANDed with isPlaylistPlaying, so the pause button appears only when this
	 * screen's playlist is loaded in the service and the caller says it is playing. Exactly one of
	 * play and pause is visible afterwards. The button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean buttonStateChanged) {
		boolean playing = buttonStateChanged && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for a non-null uri that differs from lastBadHtml. For example, after a metadata fetch
	 * for stream U fails, lastBadHtml becomes U, and the next info request for U shows an empty
	 * result without another fetch.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null;
		if (isNew) {
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}
	// True when the cached copy of the given path exists on disk
	private boolean isCachedFileAvailable(String path) {
		AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0
				&& new File(cache.getCachedFilePath(path)).exists();
	}
	/**
	 * Builds "audio_event" by lower-casing the activity type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * On API 23 and later, writing system settings needs a separate grant from a system screen.
	 * After confirmation this opens the manage-write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS. onActivityResult then resumes with requestToneWithPermission using
	 * the stored tone code and row.
	 */
	private void requestWriteSettingsPermission(int toneType, int trackIndex) {
		permissionRequestCode = toneType;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.alkitab"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}
	// Hands the newly loaded playlist to the service, keeping the track it is on
	private void syncServicePlaylist(Playlist latestPlaylist) {
		if (audioService != null && latestPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// If the service's playlist differs from the screen's but is the same playlist in
				// another form, the new copy must keep pointing at the playing track. A wholly
				// different playlist makes the method return without replacing what the service
				// plays.
				Playlist.prepare();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(latestPlaylist)) {
						return;
					}
					// The service's stored index is trusted only if the item there is the
					// service's current item. Otherwise the current item is searched in the new
					// list, first as an item and then by uri. For example, if the service sits on
					// index 3 but the playing track is now at row 5, the new list gets index 5.
					// With nothing playing the index becomes -1 and the new list keeps its own.
					int trackNo = currentPlaylist.getCurrentIndex();
					if (trackNo == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackNo),
							audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackNo = latestPlaylist.indexOf(trackItem);
							if (trackNo == -1) {
								trackNo = latestPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							trackNo = -1;
						}
					}
					if (latestPlaylist.isValidIndex(trackNo)) {
						latestPlaylist.setCurrentIndex(trackNo);
					}
				}
				// The player state is copied across so the new list reports the same playback
				// state. When the service had no playlist this step is skipped and the new list is
				// handed over as it is.
				latestPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(latestPlaylist);
			audioService.startPosition = 0;
		}
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Resolves the control colours and tints every control. -1 means to take the active colour
	 * from the toolbar theme's text colour; any other value is used as the active colour. The
	 * inactive colour is derived from the toolbar theme and the active colour, and stays equal to
	 * the active colour when no toolbar theme is set. With -1 and no toolbar theme, the active
	 * colour keeps its previous value. The shuffle and repeat indicators get the inactive tint
	 * here; updateShuffleIcon and updateRepeatIcon retint them per mode.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
					activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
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
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has telephony. Each
	 * failed check shows a long toast naming the problem. When all pass, SetRingtoneService is
	 * started with the item, the playlist folder and the RingtoneManager type; its result arrives
	 * as a local broadcast on the receiver registered in onStart.
	 */
	private void setToneForItem(final int trackIndex, final int toneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getToneTypeName(toneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(Audio366623.this,
									SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE",
									toneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getToneTypeName(toneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences, the activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Returns the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
	 * IllegalArgumentException for a name that no longer matches an enum constant. The playlist
	 * and service fallbacks are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String sRepeatMode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same scheme as getRepeatModePref for the shuffle mode, defaulting to SEQUENTIAL when nothing
	 * is stored.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String sPlaylistMode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(sPlaylistMode);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	/**
	 * The time views are looked up once and cached; onStop does not clear them, unlike the title
	 * and seek bar.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	/**
	 * Stores the first fully visible row under "listIndex" in the activity-private preferences,
	 * along with the playlist's player state and current index. -1 (no fully visible row) is
	 * stored as 0. refreshPlaylistAdapter scrolls back to "listIndex". Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaylistPosition() {
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Means the service holds this screen's playlist, not that audio is sounding. A paused or
	 * stopped service with the same playlist still returns true, and the UI code uses this to
	 * decide whether the controls act on the service or only on the local list.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Selects the row, hands the whole playlist to the service and starts its play action with the
	 * index. Nothing happens if the adapter has no item there or the service is not connected yet.
	 * trackTitleView is reset so the next refreshPlayerUi looks the view up again and rewrites the
	 * title from the service. If the service is not bound, a new bind is requested and
	 * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						Audio366623.this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}
	/**
	 * Before API 23 the write-settings permission is granted at install time, so no runtime check
	 * is made.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * PHONE_TYPE_NONE means the device has no voice radio, so ringtones are offered only on other
	 * devices. If the telephony service is unavailable the device is assumed to have telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan != null) {
			hasTelephony = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException. The callers pass only those three.
	 */
	private String getToneTypeName(int toneType) {
		int resourceId;
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return getString(resourceId);
	}
	// Starts the refresh animation, or remembers to start it once the menu item exists
	private void startRefreshAnimation() {
		boolean startNow = refreshMenuItem == null;
		if (!startNow) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressPending = startNow;
	}
	/**
	 * Also clears progressPending, so a later onCreateOptionsMenu does not restart an animation
	 * that has already finished.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	/**
	 * The text is stored before the view lookup, so it survives in statusText and the instance
	 * state even while the title view is absent.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The group id is the action code handled in onContextItemSelected, and the item id is the row
	 * position. Track info (group 6) is offered only for a non-null item. Ringtone (1) also needs
	 * telephony; notification (2), alarm (3) and share (4) depend only on their switches. Every
	 * entry has order 0, so entries appear in insertion order.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id selects the action (see
		// onCreateItemContextMenu). An id of -1 is not a track row and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Group 11 downloads a non-live, downloadable track and plays it when the download is
			// done. The play request is wrapped in a PendingIntent that names this playlist and
			// the track, and carries a second PendingIntent that runs the playlist manager's load
			// for the saved JSON file.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// The two PendingIntents get separate ids from IdGenerator, so they do not
						// share a request code.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent audioIntent = new Intent(
								"com.mivorio.alkitab.audio.action.PLAY", null,
								Audio366623.this, AudioService.class);
						audioIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX",
								Audio366623_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							audioIntent.putExtra("com.mivorio.alkitab.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio366623_PlaylistManager.createLoadIntent(
								Audio366623.this, "Audio366623_playlist.json");
						audioIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio366623.this,
										IdGenerator.nextId(), loadIntent, 0));
						PendingIntent serviceIntent = PendingIntent.getService(
								Audio366623.this,
								requestCode,
								audioIntent, 0);
						// A bound cache service is called directly. Otherwise its DOWNLOAD action
						// is started with AUTOPLAY set and the play PendingIntent attached, which
						// starts the service if needed.
						if (serviceIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true,
										serviceIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
										serviceIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(Audio366623.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
				// Only this case and the play cases fall out of the switch to the shared return
				// true below; every other case returns inside the switch.
				break;
			// Group 12 downloads without playing. Group 13 cancels a running download and needs a
			// bound cache service. Group 19 deletes the cached file, using the DELETE action when
			// the service is not bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.alkitab.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			// Group 18 resets the saved play position. If the row is the track loaded in the
			// service, the player also seeks to 0 and auto-resume is turned off. For any other row
			// only the stored progress, keyed by getItemKey, is cleared, which needs the cache
			// service. The list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Groups 16 and 17 pause or stop the service, but only when the row is the current
			// track of the playlist the service holds; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio366623.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, Audio366623.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(trackIndex);
				break;
			// Tone groups 1 to 3 first make sure the app may write system settings, then ask for
			// storage permission. A disabled feature still consumes the selection.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestToneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestToneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestToneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			// Group 4 shares the row's description as plain text. An empty description falls back
			// to "listening to" plus the app name. A missing playlist or item shows a toast
			// instead.
			case 4: {
				int toastResId = 0;
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(trackIndex);
						if (clickedItem != null) {
							String subject = buildNowPlayingText(clickedItem);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to,
										AppInfo.getAppName(Audio366623.this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
						} else {
							toastResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						toastResId = R.string.error_no_playlist;
					}
					if (intent != null) {
						startActivity(intent);
					} else if (toastResId != 0) {
						Toast.makeText(Audio366623.this, toastResId, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			// Group 6 only records the item and shows the progress dialog; onPrepareDialog starts
			// the actual fetch from pendingTrackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(trackIndex);
					if (pendingItem != null) {
						pendingItem.type.isLiveStream();
						pendingTrackInfoItem = pendingItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366623_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// On return from the write-settings screen, the stored tone request continues to the
			// storage permission step if the grant now holds; otherwise the pending request is
			// dropped.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestToneWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Next and previous go to the service only when it holds this playlist. Otherwise they move
	 * the local current index and redraw the list, so the highlighted row changes without starting
	 * playback. Play hands the playlist to the service and plays its current index, or 0 when
	 * there is no playlist. Shuffle toggles from the stored preference, not from the playlist's
	 * field.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.next: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio366623.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio366623.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.prev: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio366623.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio366623.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio366623.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio366623.this,
							audioService.getClass());
					int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", trackNo);
					intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio366623.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.indicator_shuffle: {
				if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
			default:
				break;
		}
	}
	/**
	 * Takes the service from the ServiceBinder's reference, then syncs the UI. If the service has
	 * no playlist or an empty one, this screen's playlist is handed over. If it holds the same
	 * playlist, the screen adopts the service's instance and points the adapter at it, so both
	 * share one index and one order. A different playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// The requested track plays only if the service is stopped, or paused on a
				// different playlist; otherwise the request is dropped. After the adoption above,
				// a matching playlist makes isNewPlaylist false.
				if (autoPlayTrack >= 0) {
					boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleModePref());
			updateRepeatIcon(getRepeatModePref());
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Points the cache at its shared file and merges this screen's own cache file into it.
			// A new CacheSyncTask then checks the cached entries against the files on disk.
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio366623_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio366623.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheBinder = null;
			audioCacheService = null;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio366623_activity_title);
		// The controls stub is inflated before the button lookups below, since views from the
		// inflated layout can be found only after inflate.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id from the music_controls layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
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
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// appNameResId keeps -1 as the unset marker and is filled once with AppInfo.getAppNameId.
		// It is later passed to AppInfo.getAppName for share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameId(this);
		}
		boolean pendingInfoDialog = false;
		// Restores the dialog and refresh state saved in onSaveInstanceState; the keys must match.
		// A restored pending item marks an info fetch that was still running, and the managed
		// progress dialog is reopened by the framework, so onPrepareDialog restarts the fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				pendingInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the playlist manager is idle, an expandable playlist is loaded from the saved file.
		// maxAge is 0 while a track info dialog is showing or pending, else 24 hours. A
		// non-expandable playlist is built here from the resource arrays with the stored modes.
		// While the manager is busy, its result arrives later by broadcast, and only an expansion
		// restarts the refresh animation.
		if (!Audio366623_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio366623_track_types,
					R.array.Audio366623_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = ((showingTrackInfo || pendingInfoDialog) ? 0
						: 24*60*60*1000);	// 24 hours to millisecs
				loadPlaylistService(maxAge);
			} else {
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// Same path expandPlaylist uses, so playlists built either way match.
				builder.path = "Audio366623/playlist_832659_670689_366623";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Audio366623_track_files,
						R.array.Audio366623_track_titles,
						R.array.Audio366623_track_descriptions,
						R.array.Audio366623_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleModePref();
				trackBuilder.repeatMode = getRepeatModePref();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio366623_track_types,
						R.array.Audio366623_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio366623_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is inflated once and kept in trackInfoView, which onPrepareDialog
		// fills and onSaveInstanceState reads. Cancelling the progress dialog cancels a running
		// fetch and drops the pending item and dialog; with no task it does nothing.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	/**
	 * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
	 * The refresh item is kept only when a refresh is possible, and a deferred animation starts as
	 * soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	@Override
	protected void onDestroy() {
		// Cancelling the fetch here keeps its callbacks from posting dialog work after
		// destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Share prefers the service's now-playing text while it is prepared, ignoring the no_track
	 * placeholder, and appends the current item's uri when shareable. Without a prepared service
	 * it describes the local current item. An empty result becomes "listening to" plus the app
	 * name. Repeat items need a playlist to count as handled; shuffle items do not. Refresh saves
	 * the list position before starting the expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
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
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppInfo.getAppName(Audio366623.this, appNameResId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio366623.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	@Override
	protected void onPause() {
		// Saving here captures the scroll row before the screen can be destroyed, so the next
		// adapter refresh returns to it.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections shows its heading, divider and text when the value is
		// non-empty and hides all three otherwise. The scroll restore is posted so it runs after
		// the dialog has laid out its text.
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = null;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View view1 = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view1 = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view1 = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view1 = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view1 != null) {
							view1.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					// Live streams fetch stream metadata unless this uri already failed, in which
					// case an empty result is shown at once. Other items read embedded tags, from
					// the asset file or from the remote uri.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final MetadataFetchTask.Listener metadataHandler = new MetadataFetchTask.Listener() {
								@Override
								public void onMetadataFetched(final DownloadResult result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onMetadataFailed() {
									// The failed uri is remembered so isNewHtml skips it next time.
									lastBadHtml = item.uri;
									showTrackInfo(item, DownloadResult.empty());
								}
							};
							MetadataFetchTask fetchTask = new MetadataFetchTask(metadataHandler);
							infoTask = fetchTask;
							fetchTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						final TrackInfoTask.Listener streamHandler = new
								TrackInfoTask.Listener() {
							// Clears the pending state, then posts to the main handler. The dialog
							// takes the tag title when present, else the item title, and the
							// stream section is empty.
							@Override
							public void onTrackInfoReady(final String title, final String artist,
									final String album, final String year) {
								pendingTrackInfoItem = null;
								infoTask = null;
								if (Audio366623.this.handler != null) {
									Audio366623.this.handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											trackInfoTitle = (title != null && title.length() > 0)
													? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}

							@Override
							public void onTrackInfoFailed() {
								showTrackInfo(item, DownloadResult.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(streamHandler);
							infoTask = assetTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when it is set: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor aFd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] { aFd });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							StreamMetadataTask metadataTask = new StreamMetadataTask(streamHandler);
							infoTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, the progress dialog is removed again. The removal is
					// posted so it runs after the current showDialog call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}
	/**
	 * Checks the shuffle and repeat entries that match the stored preferences each time the menu
	 * is shown, so they follow changes made by the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = getShuffleModePref();
				MenuItem item = subMenu.findItem(
						playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 are the tone codes used by requestToneWithPermission. The tone is
		// set only on a grant, and the pending request is cleared on every outcome, including
		// other request codes.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setToneForItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setToneForItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setToneForItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's saved status decides the next step:
		// EXPANDED expands again, SAVED reloads with a 24-hour maxAge, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio366623_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24*60*60*1000;	// 24 hours in millisecs
				loadPlaylistService(maxAge);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the previous value is kept in the field but not written. "LastBad7Html" is spelled
	 * the same here and in onCreate and must stay that way.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Binds the player service once per start cycle with its START action, and binds the cache
	 * service. It then registers the service, ringtone and playlist manager receivers with the
	 * local broadcast manager; the null checks prevent double registration. onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.alkitab.audio.action.START", null,
					Audio366623.this, AudioService.class);
			startIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.alkitab.broadcast.STATE_CHANGED");
			playlistFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playlistFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
			playlistFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
			playlistFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						playlistFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistFilter);
			}
		}
		refreshPlayerUi();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so a
		// running expansion's own save is not interfered with.
		if (playlistExpandable) {
			if (!Audio366623_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinding also when only a bind is pending releases a connection requested in onStart
		// that has not connected yet.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next refresh look them up again. Clearing seekBar
		// also stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch, so the controls bar keeps its background; the accent colour, or -1
		// for the theme default, drives the tints.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout podControls = (LinearLayout) findViewById(R.id.music_controls);
			if (podControls != null) {
				podControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Updates the seek bar and time once, and reschedules itself every 1000 ms while the service
	 * reports playing. A -1 position shows "0:00". The loop ends when playback stops or seekBar is
	 * cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * When the service holds this playlist, the seek bar is enabled and sized to the track
	 * duration, and user drags seek the player. The title is replaced only when the title view was
	 * reset, no status is stored, or the status is the no_track text. Otherwise the bar is
	 * disabled, the times show "0:00", the title becomes no_track, blinking stops and the list is
	 * redrawn. seekBar is looked up again on every call.
	 */
	void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String posText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						posText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(posText);
					int duration = audioService.getDuration();
					posText = duration != -1 ?
							TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(posText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				RecyclerView.Adapter adapter;
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The playlist itself is passed through the manager's static setCurrentPlaylist, and the
	 * intent carries only the file name, so the handover must happen before startService.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
			"com.mivorio.alkitab.Audio366623.PlaylistManager.action.SAVE",
			null,
			Audio366623.this,
			Audio366623_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366623_playlist.json");
		Audio366623_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	/**
	 * Stops the pause blink and forces the time visible, so blinking never leaves it hidden.
	 * Nothing happens before the time view has been found.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Stores a playlist built from the shared path and the stored modes with the manager, and
	 * passes the resource array ids so the manager can expand them. SAVE_AFTER_EXPANDING asks it
	 * to save afterwards. The spinner keeps running until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"com.mivorio.alkitab.Audio366623.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio366623_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Audio366623/playlist_832659_670689_366623";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleModePref();
		playlistBuilder.repeatMode = getRepeatModePref();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio366623_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio366623_track_files);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio366623_track_titles);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio366623_track_descriptions);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio366623_track_types);
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366623_playlist.json");
		serviceIntent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls
	 * back to the row stored by savePlaylistPosition, then applies pending auto-play with the same
	 * rule as onServiceConnected: play only if the service is stopped, or paused on another
	 * playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView != null) {
			RecyclerView.Adapter adapter = null;
			if (playlistView.getAdapter() == null) {
				adapter = new PlaylistAdapter(Audio366623.this, Audio366623.this,
						Audio366623.this, playlist, R.layout.audio_list_row_audio366623);
				playlistView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist)) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}
	/**
	 * Maps player broadcasts onto the controls. Every broadcast is ignored while the service holds
	 * another playlist. Stopped resets the bar and clears the title, Playing refreshes everything,
	 * Paused starts the time blink, and Preparing shows the new title with the pause button. Every
	 * state change also redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
				intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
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
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState playerState = audioService.getState();
						// While the player is stopped, a non-empty now-playing text is blanked
						// unless the title already reads no_track.
						if (playerState == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					}
				}
				setTrackTitle(titleText);
			} else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Receives the SetRingtoneService result actions registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Handles playlist manager results. For LOADED and EXPANDED, wasPlaying is computed before the
	 * playlist is replaced: it is true when the service has no playlist or holds this one, and it
	 * is always false without a service. The new playlist then takes the stored modes, is synced
	 * with the service, and fills the adapter. LOADED also saves the playlist back and refreshes
	 * the player UI. EXPANDED does neither, and stops the spinner. NOT_LOADED falls back to
	 * expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlaying = audioService == null ? false :
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist latestPlaylist = Audio366623_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null) {
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					savePlaylist();
					if (wasPlaying) {
						// audioService is non-null here because wasPlaying is false whenever it is
						// null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService == null ? false :
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist latestPlaylist = Audio366623_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null) {
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.alkitab.Audio366623.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					// Only an expansion error stops the spinner; load and save errors leave the
					// screen as it is.
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state,
	 * off the UI thread, reading the activity's fields directly. It returns whether any record
	 * changed, and onPostExecute then redraws the list unless the task was cancelled. onStop
	 * cancels it, and the loops check isCancelled before each track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio366623 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed = false;
			Playlist currentList = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if (currentList != null && cache != null) {
				boolean storageReadable = NetworkUtils.isStorageReadable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlaying = currentList.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = currentList.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = currentList.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if (cache.isTracked(fromUri)) {
								CacheItem item =
										cache.getCacheItem(fromUri);
								CacheItem.CacheState cacheState = item.state;
								// A record flagged as downloaded whose file is gone loses the
								// flag. A record in DOWNLOADED state without the flag gets the
								// flag if the file exists, or is reset to NONE if not. Unreadable
								// storage counts as a missing file.
								if (item.downloaded) {
									boolean fileExists = false;
									// The file check runs only while storage is readable.
									// Otherwise fileExists stays false and the entry is marked not
									// downloaded.
									if (storageReadable) {
										fileExists = activity.isCachedFileAvailable(item.fileName);
									}
									if (!fileExists) {
										cache.setDownloadedFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (storageReadable) {
										fileExists = activity.isCachedFileAvailable(item.fileName);
									}
									if (fileExists) {
										cache.setDownloadedFlag(fromUri, true);
									} else {
										cache.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheState = item.state;
								// Queued downloads start only when allowed. A PLAYING or STREAMING
								// mark on any track other than the service's current one becomes
								// STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cache.download(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !isCurrentTrack)) {
									cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the playlist loaded in the service is marked
							// STREAMING or PLAYING while it plays, or PAUSED while paused, whether
							// or not the cache already tracks it.
							if (isPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cache.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flag and the DOWNLOADED state
					// are reconciled; queued downloads and playing marks are left alone.
					int trackCount = currentList.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = currentList.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (cache.isTracked(fromUri)) {
								CacheItem item =
										cache.getCacheItem(fromUri);
								CacheItem.CacheState cacheState = item.state;
								if (item.downloaded) {
									boolean fileExists = false;
									if (storageReadable) {
										fileExists = activity.isCachedFileAvailable(item.fileName);
									}
									if (fileExists) {
										// The continue skips the changed mark at the end of the
										// loop, so a record that matched its file does not trigger
										// a redraw.
										continue;
									}
									cache.setDownloadedFlag(fromUri, false);
								} else {
									if (cacheState != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = false;
									if (storageReadable) {
										fileExists = activity.isCachedFileAvailable(item.fileName);
									}
									if (fileExists) {
										cache.setDownloadedFlag(fromUri, true);
									} else {
										cache.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (currentList != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread with the Boolean from doInBackground, so the list can be
			// redrawn here.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
