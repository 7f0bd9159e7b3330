/*
 * Shows one audio playlist with player controls and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps track of downloaded copies of the tracks. At creation the list is
 * either built at once from the Audio366504 track resource arrays or requested from
 * Audio366504_PlaylistManager. The manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * replace the playlist field and pass it on to the service, and PLAYLIST_NOT_LOADED starts an
 * expansion. onStart binds both services and registers three local receivers, and onStop undoes
 * each step, so code that uses the services must allow audioService or audioCacheService to be
 * null. Context menu actions set a sound through a chain of permission requests, share a track,
 * show track details in managed dialogs, or control cache downloads.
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

import com.mivorio.alkitab.AudioService.PlaybackState;
import com.mivorio.alkitab.Playlist.RepeatMode;
import com.mivorio.alkitab.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one playlist. It binds to AudioService for playback, listens to local
 * broadcasts from the audio service, SetRingtoneService and Audio366504_PlaylistManager, and shows
 * the tracks in a RecyclerView. Player controls drive the service only while the service holds the
 * same list (isSamePlaylist).
 */
public class Audio366504 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maximum playlist age handed to loadPlaylist under the millisecond key: 24 × 60 × 60 × 1000 =
     * 86400000. onCreate uses it for a normal start and onRestart uses it after a SAVED status.
     */
    private static final int MAX_AGE_24H = 86400000;
    /**
     * Maximum age passed to loadPlaylist instead of MAX_AGE_24H when the track info dialog is
     * showing or being restored.
     */
    private static final int MAX_AGE_NOW = 0;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches it to resume the sound-setting chain.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Name of the preferences file returned by getAppPreferences, which stores the shuffle and
     * repeat modes. It is separate from the activity-private getPreferences file that holds the
     * list scroll index.
     */
    private static final String PREFS_KEY = "com.mivorio.alkitab.AudioActivity";
    /**
     * Despite its name, this key stores the ShuffleMode name. setShuffleMode writes it and
     * getShuffleMode reads it.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_TYPE_KEY = "com.mivorio.alkitab.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "com.mivorio.alkitab.extra.TRACK_INDEX";
    /**
     * Both cache file names are given to the cache service each time it connects: the first goes
     * to selectFile and the second to mergeCache.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Audio366504_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio366504_playlist.json";
    /**
     * Set as expander.path both when building the list synchronously in onCreate and when creating
     * the expansion template in expandPlaylist, so both lists carry the same path.
     */
    private static final String PLAYLIST_PATH = "Audio366504/playlist_832659_670689_366504";
    /**
     * Extra keys read by Audio366504_PlaylistManager. The file name goes with every load, save and
     * expand request, and the max age only with a load.
     */
    private static final String PLAYLIST_FILENAME_KEY = "com.mivorio.alkitab.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_KEY = "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXPAND_FILES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_TITLES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_DESCRIPTIONS_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_TRACK_TYPES_RES_ID = "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra holding a track index to start playing. A value of -1 or an absent extra means
     * no autoplay.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Bundle key for pendingInfoItem, the track whose details were still being fetched when the
     * state was saved. A non-null value makes onCreate treat the info dialog as being restored.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_BAD_CLOUD7_HTML_KEY = "LastBad7Html";
    /**
     * Saves startProgressPending, so a refresh spinner requested before the options menu existed
     * is still started after the activity is recreated.
     */
    private static final String START_REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String STATUS_KEY = "StatusText";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String EVENT_CATEGORY_NAME = "Audio";
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * queries it with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static final String PLAYER_STATE_KEY = "playerState";
    private static boolean enabledByDefault = true;
    /**
     * The only player type this screen sends: every intent to AudioService puts it under
     * PLAYER_TYPE_KEY.
     */
    private static final int PLAY_MODE_STREAM = 0;
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Request code of the sound being set (1 ringtone, 2 notification, 3 alarm), or -1 when no
     * request is pending. It is kept across the permission dialogs and the settings screen so the
     * chain can resume.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position from the context menu. It is passed to setSound as the
     * position, and -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected from the binder, and cleared only in onDestroy. Any member may run
     * while it is null, before the first connection.
     */
    private AudioService audioService;
    /**
     * bindPending is raised before bindService is called and is cleared only in onStop. onStart
     * therefore does not bind a second time while a connection is in flight or already made, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind
     * request is accepted, and set again when the connection arrives.
     */
    private boolean cacheBound = false;
    private boolean bindPending = false;
    /**
     * The list shown and handed to the service. onServiceConnected may replace it with the
     * service's own instance when both describe the same playlist, and the manager broadcasts
     * replace it with the shared loaded or expanded list.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheServiceHandle cacheHolder;
    /**
     * These five flags gate the context menu entries and their handling in onContextItemSelected.
     * All start true and no code in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Connection to AudioService. On connect it decides which of the two playlist instances is
     * used, applies any pending autoplay, and updates the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through serviceRef. The result may be null, and every
            // later step checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is adopted. If this list is already the service's,
            // isPlayingPlaylist holds and the seek bar, times and title show the live state.
            // Otherwise the controls are reset to the idle display.
            refreshPlayerView();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Three cases: the service has no list, so it is given ours; the service holds the
            // same playlist, so we take its instance and the adapter is rebound to it; or the
            // service plays another list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // give the service our playlist
                    audioService.setPlaylist(playlist);
                    // Each hand-over resets startPosition to 0 and turns off auto-resume, so a
                    // later play call starts the chosen track from its beginning.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // the service already holds this list, use its instance
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // update list adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // The autoplay index starts a track only when the service is stopped, or paused on
                // a different list. A track already playing, or paused in this list, is left as it
                // is. The index is then reset to -1 so the request runs only once.
                if (autoPlayTrackIndex >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The icons are drawn from the stored preference modes, not from the service's list,
            // so they match what the toggle handlers will read next.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it is told both cache file names. A disconnect also
     * drops cacheHolder and audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service may reconnect after each onStart bind. Each connection selects the
            // file, merges the backup file, and starts a fresh CacheSyncTask, which onStop
            // cancels.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeCache(CACHE_BACKUP_FILENAME);
            // The task reads the playlist, cache service and audio service fields of the activity
            // directly, so it has to run after audioCacheService is set just above.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366504.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
            audioCacheService = null;
        }
    };

    /**
     * Gives "audio_event", the lowercase category name followed by "_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY_NAME.toLowerCase() + "_event";
    }

    /**
     * Background pass that brings cache entries for the current playlist into line with the files
     * on disk and with the player state. It returns a Boolean telling whether anything changed,
     * and onPostExecute redraws the list only when it did.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio366504 activity;

        /**
         * The playlist and cache service are copied once, so the whole loop works with the same
         * instances even if onServiceDisconnected clears audioCacheService meanwhile.
         * isCachedFileAvailable reads that field again and reports false once it is null.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentList = playlist;
            AudioCacheService cache = audioCacheService;
            if (currentList != null && cache != null) {
                // A cached entry is kept only when isStorageReadable() holds and its file still exists
                // on disk.
                boolean storageReadable = NetworkUtils.isStorageReadable();
                // Only controls whether queued entries start downloading. The file checks below
                // run regardless.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // we have the audio service
                    boolean isPlaylistPlaying = currentList.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentList.size();
                    // isCancelled is checked on every pass, so the cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Untracked URIs skip the reconciliation below, but the current-item
                        // status update after this block still runs for them.
                        if (cache.isTracked(fromUri)) {
                            CacheItem cacheItem = cache.getCacheItem(fromUri);
                            // Two mismatches are corrected. A downloaded flag with no readable
                            // file clears the flag. A DOWNLOADED state without the flag sets the
                            // flag when the file exists, or resets the state to NONE otherwise.
                            // For example, a file deleted outside the app turns downloaded=true
                            // into false and marks changed.
                            if (cacheItem.downloaded) {
                                // this item is listed as already cached
                                boolean keepItem = storageReadable && isCachedFileAvailable(cacheItem.fileName);
                                if (!keepItem) {
                                    cache.setDownloadedFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = storageReadable && isCachedFileAvailable(cacheItem.fileName);
                                if (fileAvailable) {
                                    cache.setDownloadedFlag(fromUri, true);
                                } else {
                                    cache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED entries are downloaded only when downloads are allowed, the
                            // item is downloadable and it is not a live stream. Other queued
                            // entries stay queued.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // be sure non-streaming items are downloaded in background
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    // fix cache item that is no longer playing
                                    cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // update state of current item
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                cache.setStatus(fromUri, newState);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                                cache.setStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // we don't have the current audio service
                    int count = currentList.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;

                        if (cache.isTracked(fromUri)) {
                            CacheItem cacheItem = cache.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                // this item is listed as already cached
                                boolean keepItem = storageReadable && isCachedFileAvailable(cacheItem.fileName);
                                if (!keepItem) {
                                    cache.setDownloadedFlag(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = storageReadable && isCachedFileAvailable(cacheItem.fileName);
                                if (fileAvailable) {
                                    cache.setDownloadedFlag(fromUri, true);
                                } else {
                                    cache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (currentList != null) {
                // no cache bound
                AudioCacheService cacheService = audioCacheService;
            }
            // Boxed so the raw AsyncTask can pass it to onPostExecute, which casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task or a pass with no changes leaves the list
            // as it is, so an unchanged cache causes no redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starting colors for the control icons. applyToolbarTheme, called at the end of onCreate and
     * from onToolbarSwatchReady, replaces activeColor when it finds a theme or swatch color, and
     * always sets inactiveColor.
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;

    /**
     * Each tick toggles the elapsed-time text to flag a paused track. stopTimeBlink stops it and
     * leaves the text visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the time, the second shows it, and so on.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that builds the activity. Fetch callbacks use it to post dialog
     * changes to that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Fields holding the contents of the track info dialog. onPrepareDialog reads them,
     * onSaveInstanceState saves them, and onCreate restores them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch failed. isNewBadHtml compares against it so
     * that URI is not fetched again, and volatile makes a write from a callback visible to other
     * threads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private int displayRotationValue = -1;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh entry is removed. The
     * spinner methods fall back to startProgressPending while it is null.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Track index from the starting intent. It is applied once by whichever of onServiceConnected
     * or refreshPlaylistView first finds both a playlist and a service, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog should be on screen. It decides whether onPrepareDialog
     * fills the dialog, is saved across recreation, and is cleared by the dialog's OK and cancel
     * listeners.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view does not exist, is saved in
     * the bundle, and is compared with the no_track placeholder to decide whether to overwrite it.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366504_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_NAME;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names for the parent check come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Codes 1–3 come from requestSoundPermission and map to ringtone, notification and alarm. The
     * position comes from pendingPosition, because the result carries only the code. The pending
     * fields are reset after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the sound.
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the sound.
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // request code for the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the sound.
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset the pending parameters.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the code and position first, because both the rationale dialog and
     * onRequestPermissionsResult read them from the fields. It then either explains and asks, asks
     * directly, or sets the sound at once when storage write permission is already granted.
     */
    private void requestSoundPermission(final int requestCode, final int position) {
        // Retain request code and position.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to external storage. Request for it.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The OK branch asks for the permission with pendingRequestCode, so the result
                // returns with the same code. Cancel, back and outside taps clear the pending
                // fields, ending the chain.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request for permission.
                                        String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio366504.this,
                                                permissionRequest,
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Reset the pending parameters.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the pending parameters.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Directly request for required permission.
                String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this,
                        permissionRequest,
                        requestCode);
            }
        } else {
            // We already have permission to access external storage and can perform necessary tasks.
            switch (requestCode) {
                case 1: {
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset the pending parameters.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no runtime check is
     * needed and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Checks run in order: external storage mounted for writing, a playlist, a valid index, not a
     * live stream, and a cellular radio for ringtones only. Each failing check shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type, so
     * a -1 position left from a reset gets the could-not-get-item toast.
     */
    private void setSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // We can only read the media
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            // We can read and write the media
            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Make sure the song isn't live.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Device with SIM (cellular radio)?
                        if (!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only the three RingtoneManager types used by this class map to a name. Any other value
     * throws IllegalArgumentException instead of producing a toast without a name.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters. The control stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any path calls refreshPlaylistView. The saved
     * state is restored before the playlist request, because restoringTrackInfo chooses the max
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // grab a local broadcast manager now
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366504_activity_title);

        // With NO_ID the inflated controls keep the ids from the music_controls layout, which the
        // button lookups below and in later methods rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been cached by updatePlayPauseButtons. Each lookup is
        // null-checked, so a layout without a control still works.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Get the list view just once
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tell Android that we know the size of the list, so it doesn't
        // need to recalculate the sizes everytime we add/remove an item
        recyclerView.setHasFixedSize(true);
        // Configure the list to be scrollable vertically
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource id as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // Restore config stuff if there is any
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or when a fetch was in
        // progress (pendingInfoItem saved). Either way the playlist is then loaded with the zero
        // max age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_CLOUD7_HTML_KEY);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_KEY);
            // A saved title is put back at once, so the controls show it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_REFRESH_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrackIndex = startingIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and arrives through PlaylistManagerReceiver. Otherwise the list is built
        // here from the four resource arrays and shown at once.
        if (!Audio366504_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366504_track_types, R.array.Audio366504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load playlist data at startup unless it was recently saved
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? MAX_AGE_24H : MAX_AGE_NOW);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                // build the list from the static track resources
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio366504_track_files,
                        R.array.Audio366504_track_titles,
                        R.array.Audio366504_track_descriptions,
                        R.array.Audio366504_track_types);
                // The statically built list gets the stored shuffle and repeat modes and this
                // class's name as owner, the same settings expandPlaylist gives its template.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example when the activity was recreated
            // mid-load. A fresh start works out the refresh flag again while a restored start
            // keeps the bundled value, and an expansion in progress gets its spinner back. The
            // playlist then arrives through the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio366504_track_types, R.array.Audio366504_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio366504_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the play volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advert
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotationValue = d.getRotation();
        }

        // -1 makes applyToolbarTheme take the active color from the toolbar theme instead of a
        // swatch.
        applyToolbarTheme(-1);

    }

    /**
     * First step for API 23 and above when settings cannot be written. OK opens the system
     * write-settings screen for this package, and onActivityResult resumes with
     * requestSoundPermission using the stored pending values.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        // Retain request code and position
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Display the permission request dialog.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the appropriate permissions.
                                Intent requestPermissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestPermissionsIntent.setData(Uri.parse("package:com.mivorio.alkitab"));
                                startActivityForResult(requestPermissionsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Reset the pending parameters
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending parameters
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, and its which argument tells BUTTON_POSITIVE
     * from BUTTON_NEGATIVE. The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Treats the device as cellular unless TelephonyManager reports PHONE_TYPE_NONE. For example,
     * a tablet without a radio returns false. If the service is unavailable, the default true is
     * returned.
     */
    private boolean isCellularDevice() {
        boolean isCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isCellular;
    }

    /**
     * False when the cache service is gone or the name is null or empty. Otherwise the cache
     * service resolves the name to a full path and the file is checked for existence. It is called
     * from the background sync task.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0
                && new File(cache.getCachedFilePath(path)).exists();
    }

    // Hand the new playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so isEqualTo compares the service's
        // list with the new list itself. If they differ and the service holds another playlist,
        // the method returns and the service keeps its list. If it is the same playlist, the
        // service's current track is carried over to the new instance.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an object and then by URI. For example, if the service plays item Y but
                    // its index 3 now holds X, and Y is at 5 in the new list, then 5 is used.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // The index is applied only when isValidIndex accepts it, so a track not found
                    // in the new list leaves the new list's own index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state into the new list whenever the service had a
                // list, so the saved player state reflects the service.
                newPlaylist.playerState = audioService.getState();
            }

            // give the service our new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists replace the playlist field and are
     * pushed to the service; a list that could not be loaded triggers an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // determine if we are playing with shared resources
                boolean matchingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from the preferences and not from the loaded file, so the user's
                // latest shuffle and repeat choice overrides whatever the file held.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio366504_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // set new list as our main shared file container
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // refresh our playlist with latest value from audio service
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back through the manager with the modes applied above.
                    // savePlaylist also sets it as the manager's shared playlist.
                    savePlaylist();

                    if (matchingPlaylist) {
                        // give the service our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerView();

                    // After a load the paused display blinks again if the service is paused on
                    // this list, as it does after a service connection.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is expanded from the track resources. The
                // expansion reports back with PLAYLIST_EXPANDED, or ERROR with status
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // determine if we are playing with shared resources
                boolean update = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio366504_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // refresh our playlist with latest value from audio service
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update our UI icons after loading playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (update) {
                        // give the service our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager has no shared list, so an empty result
                // does not leave it spinning.
                stopRefreshSpinner();
            } else if ("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only an expansion error has a visible
                // effect (stopping the spinner), and load and save errors are ignored here.
                String status = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch (type) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a LOAD request for the playlist file. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366504.PlaylistManager.action.LOAD", null, this, Audio366504_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MAX_AGE_KEY, maxAge);
        startService(intent);
    }

    /**
     * The manager saves the static playlist set here, so setSharedPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366504.PlaylistManager.action.SAVE", null, this, Audio366504_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        Audio366504_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager fills the template with tracks from the four resource array ids, saves the
     * result because SAVE_AFTER_EXPANDING is true, and then broadcasts PLAYLIST_EXPANDED. The
     * intent uses the application context, and the spinner runs until that broadcast or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366504.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366504_PlaylistManager.class);

        // template playlist that the manager expands
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Like savePlaylist, the template must be the shared playlist before startService is
        // called, because the manager takes it from there.
        Audio366504_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra(EXPAND_FILES_RES_ID, R.array.Audio366504_track_files);
        intent.putExtra(EXPAND_TITLES_RES_ID, R.array.Audio366504_track_titles);
        intent.putExtra(EXPAND_DESCRIPTIONS_RES_ID, R.array.Audio366504_track_descriptions);
        intent.putExtra(EXPAND_TRACK_TYPES_RES_ID, R.array.Audio366504_track_types);
        intent.putExtra(PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
        intent.putExtra(SAVE_AFTER_EXPANDING_KEY, true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * If the menu does not exist yet, only startProgressPending is set, and onCreateOptionsMenu
     * starts the spinner later. For example, an expansion started in onCreate spins once the menu
     * is built.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressPending = startWhenReady;
    }

    /**
     * Clears the pending flag as well, so a stop that comes before the menu exists also stops the
     * spinner from starting later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener,
     * and later calls only swap its playlist. The list then scrolls to the index savePlaybackState
     * stored, and a pending autoplay runs once a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // create if necessary
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366504));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This is the activity-private preferences file, the same one savePlaybackState writes
        // LIST_INDEX_KEY to. On first use the default 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Same guard as in onServiceConnected: a track already running in this list is not
            // restarted. The index is cleared whether or not it played.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // do not update any track already in progress
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no autoplay index and nothing pending, the method returns before the
                // pending flag is reset.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // do not update any track already in progress
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * The scroll offset of the info dialog is read from its ScrollView only while the dialog is
     * shown. Otherwise the value saved earlier in trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item we were retrieving information for
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        // The last failed stream URI survives recreation, so a stream whose fetch failed is still
        // not fetched again.
        outState.putString(LAST_BAD_CLOUD7_HTML_KEY, lastBadHtml);
        // keep the track info dialog state for later restoration
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerTemp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerTemp != null) {
                trackInfoScrollY = scrollerTemp.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_REFRESH_KEY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if one is running (which might
        // also cause it to start).
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playerIntent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra(PLAYER_TYPE_KEY, PLAY_MODE_STREAM);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.alkitab.Audio366504.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before any connection on a first start. With audioService still null this shows the
        // idle display, which the connection callback then replaces.
        refreshPlayerView();
    }

    /**
     * Has two modes. When the service is missing or plays another list, it shows disabled idle
     * controls. Otherwise it copies duration, position, title and play state from the service and
     * starts the once-per-second progress updates while the service is playing.
     */
    private void refreshPlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // List is displaying, not our service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no view
                    // or title yet, or when the title is the no_track placeholder. A title set
                    // earlier by a broadcast, such as an error, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    int currentPos = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, so both the bar and the
                    // text fall back to the start.
                    if(currentPos != -1){
                        seekBar.setProgress(currentPos);
                        currentTimeText = TimeFormatter.format(currentPos);
                    } else {
                        // default to start
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        totalTimeText = TimeFormatter.format(totalPos);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // Starts the progress loop. progressUpdater schedules itself again every 1000
                    // ms while the service plays.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Because it checks the fields when it
                // runs, a listener set earlier still sees the current service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls from broadcasts and the
                        // updater, so only a drag seeks. A drag while another list plays updates
                        // the time text but does not seek.
                        if (fromUser && audioService != null) {
                            // Seek to a particular position in reaction to the user manipulating the seek bar.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the text on the screen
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
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, and unregisters the three receivers. Cached view references and
     * running animations are dropped so nothing updates a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio366504_PlaylistManager.isSaving(this)) {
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

        // Unbind from services.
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

        // Cleared so setTrackTitle and refreshPlayerView look the view up again after the next
        // start. With seekBar null, the progress loop also ends on its next tick.
        trackTitleView = null;

        seekBar = null;

        stopTimeBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The info fetch may outlive onStop, so it is cancelled only here together with its
        // pending item. audioService is dropped at the same time.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share entry is shown as a toolbar action when shareAsAction is set. The refresh entry
     * stays only for expandable playlists (needRefreshAction), and a spinner requested earlier
     * through startProgressPending starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            // remove the item from the menu itself
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The view is looked up lazily and cached. If the layout has no such view, the text is dropped
     * without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works only once currentTimeView has been looked up. It makes the text visible, so a blink
     * stopped mid-cycle never leaves the time hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated before the view check, so the saved state and the placeholder checks
     * see the new title even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when isPlaying is true and this
     * playlist is the service's. For example, a service playing another list still shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isFromPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isFromPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isFromPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". For a URL
     * item the uri follows after a space. An item without a title shows only its uri. A null track,
     * or one with neither title nor uri, gives an empty string.
     */
    private String formatNowPlaying(AudioItem track) {
        StringBuilder builder = new StringBuilder();
        if (track == null) {
            return "";
        }

        String title = track.title;
        // With no title, only the URI is used, without any parentheses. If the URI is also empty,
        // the builder stays empty and the method returns "".
        if (title == null || title.length() <= 0) {
            // Since we don't have much else include the URI
            title = track.uri;
            if (title != null && title.length() > 0) {
                builder.append(track.uri);
            }
        } else {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            builder.append(title);
            // Only the fields that are present go inside the parentheses, separated by commas. For
            // example, album "B" and year "2001" without an artist give "Song (B, 2001)". Title
            // alone gives just "Song".
            if (haveArtist || haveAlbum || haveYear) {
                builder.append(" (");
                if (haveArtist) {
                    builder.append(artist);
                    if (haveAlbum) {
                        builder.append(", ");
                        builder.append(album);
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveYear) {
                        builder.append(", ");
                        builder.append(year);
                    }
                } else if (haveAlbum) {
                    builder.append(album);
                    if (haveYear) {
                        builder.append(", ");
                        builder.append(year);
                    }
                } else if (haveYear){
                    builder.append(year);
                }
                builder.append(")");
            }

            if (track.hasShareableUri()) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(track.uri);
            }
        }

        // The finished text becomes the argument of the listening_to string, so the caller
        // receives the full sentence, or "" when nothing was built.
        return builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
    }

    /**
     * Every broadcast is ignored unless this playlist is the one the service holds, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // ignore changes for other audio sources
                return;
            }

            if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_KEY, PLAY_MODE_STREAM);

                // The state extra is a PlaybackState name. Each state sets the buttons and the
                // time blink, and the list is redrawn after the switch so row status icons follow.
                switch (PlaybackState.valueOf(newState)) {
                    // refreshPlayerView reloads duration and position and starts the progress
                    // loop, which only runs while the service is playing.
                    case Playing: {
                        refreshPlayerView();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // During preparation the pause button is already shown and the progress is
                    // reset to 0:00, so the controls stay consistent before the duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    // seekBar may have been set to null by onStop, so it is looked up again. A
                    // real title is cleared to empty, while the no_track placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek position is applied only when seekBar has been found, and the time text
                // is then updated to match.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update what we display as now playing.
                String nowPlayingText = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked if a real title is showing. For example, a stopped service
                // sending "Song" over the title "Old" leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
                // Show the error.
                String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                // An error message takes the title's place and stays until the next state or text
                // change.
                if(errorMessage != null){
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Update the audio progress display regularly.
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position to the bar and the time text, then schedules itself
        // again after 1000 ms only while the service plays. A pause, a stop, or a null seekBar
        // after onStop ends the loop.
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
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * in the active color, and ALL_TRACKS shows the plain icon in the active color, applied by the
     * SRC_IN filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatModeImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, and stores the mode name
     * with commit, which writes synchronously. Menu selections pass a null text, so they show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Show a text message from the caller for what state changed to
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets to the plain shuffle icon in the inactive color. SHUFFLE keeps the current
     * drawable and only turns it to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleModeImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleModeImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reorders our list. The service's list is reshuffled only when
     * hasSameOrder reports that its order differs from ours, or when we have no list. Switching to
     * SEQUENTIAL only changes the mode fields and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save the user's choice
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show a text message from the caller for what state changed to
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins, defaulting to OFF when nothing has been saved. The playlist, service
     * and OFF fallbacks apply only if getAppPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            repeatMode = RepeatMode.valueOf(appPrefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins over the playlist
     * and service values unless getAppPreferences returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            shuffleMode = ShuffleMode.valueOf(appPrefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named file, unlike getPreferences, so the modes are stored apart from the activity's
     * scroll state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state name and
     * its current index. refreshPlaylistView reads back only the row index. It runs in onPause and
     * before a refresh.
     */
    private void savePlaybackState() {
        // Save the scroll position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Play always hands this playlist to the service, even when the service was on another list.
     * Pause and stop go to the service whatever it plays. Previous and next go to the service only
     * while it plays this list, otherwise they just move the list's own current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int btnId = view.getId();
        if (btnId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // The intent carries the playlist's current index, or 0 when there is no playlist,
                // so play resumes at the selected row.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    playIntent.putExtra(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                } else {
                    playIntent.putExtra(TRACK_INDEX_KEY, 0);
                }
                playIntent.putExtra(PLAYER_TYPE_KEY, PLAY_MODE_STREAM);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (btnId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (btnId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (btnId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (btnId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if(btnId == R.id.indicator_shuffle){
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(btnId == R.id.indicator_repeat) {
            RepeatMode newMode = null;
            RepeatMode currentMode = getRepeatMode();
            String toastText = null;
            // Each tap moves to the next mode, OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
            // naming the new mode.
            switch (currentMode) {
                case OFF: {
                    newMode = RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    newMode = RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    newMode = RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    break;
                }
            }
            if (newMode != null) {
                setRepeatMode(newMode, toastText);
            }

        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored before anything
     * reaches the service.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set first. The item comes from the adapter and must be non-null, and a
     * service must exist for the play intent to be sent. If the connection has not been made, the
     * play intent is also used to bind, and the connection callback later refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_KEY, position);
                startService(playIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // we are not bound
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerView();
                }
            }
        }
    }

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog: 2 for the info dialog and
     * 3 for the progress dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * The info dialog is built once with its inflated view kept in trackInfoView, and
     * onPrepareDialog fills it each time it is shown. Cancelling the progress dialog cancels the
     * fetch and removes the dialog, so the next request creates it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Terminate the task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * True for a non-null URI other than the last failed one. For example, after a fetch for
     * stream U fails, a second request for U shows the basic details without fetching.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs on each showDialog call. The info dialog is filled from the trackInfo fields, and the
     * progress dialog starts the fetch chosen by the item type. Live streams use
     * MetadataFetchTask, files in the package use AssetInfoTask, and other tracks use
     * StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, trackInfoShoutcast, description) shows or hides
            // its heading, divider line and text together, so an empty value leaves no empty
            // heading.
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

                    // restore the previous scroll position
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item, for example after the fetch was cancelled, has no work to do, so the
            // dialog removal is posted at the end of this method.
            final AudioItem selectedItem = pendingInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingInfoItem = selectedItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(DownloadResult download) {
                                showTrackInfo(selectedItem, download);
                            }

                            @Override
                            public void onMetadataFailed() {
                                // The failed uri is remembered so isNewBadHtml skips it next time.
                                lastBadHtml = selectedItem.uri;
                                showTrackInfo(selectedItem, DownloadResult.empty());
                            }
                        });
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{selectedItem.uri});
                    } else {
                        showTrackInfo(selectedItem, DownloadResult.empty());
                    }
                } else {
                    pendingInfoItem = selectedItem;

                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String artist, String album, String year) {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // An empty embedded title falls back to the playlist title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : selectedItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            showTrackInfo(selectedItem, DownloadResult.empty());
                        }
                    };

                    // Asset paths get the playlist folder as a prefix. For example, folder "audio"
                    // and URI "a.mp3" open "audio/a.mp3", and an empty folder uses the URI alone.
                    if (selectedItem.isAsset()) {
                        // This is a media file stored in the package
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        infoTask = assetTask;
                        try {
                            String fileName = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // This track could not be opened.
                            e.printStackTrace();

                            // Ensure no stale status was maintained
                            infoTask = null;
                            pendingInfoItem = null;

                            // Posting delays the removal until onPrepareDialog has returned,
                            // instead of removing the dialog while it is being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            // Show the basic playlist info for this track instead.
                            receiver.onTrackInfoFailed();
                        }
                    } else {
                        // It's a remote track.
                        StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The fetch state is cleared at once. The rest is posted to the handler's thread, which
     * removes the progress dialog, fills the info fields and shows the info dialog. Artist, album
     * and year are always cleared, because a stream result does not supply them.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    StringBuilder builder = new StringBuilder();
                    // A null result, or the one DownloadResult.empty() returns, counts as having
                    // no data, and the dialog then shows only the item's title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title the dialog title becomes two lines, for example
                        // "Station", a blank line, then "Song". Without one it is the item title
                        // alone.
                        if (result.getSongTitle().length() > 0) {
                            builder.append(item.title);
                            builder.append(newLine);
                            builder.append(newLine);
                            builder.append(result.getSongTitle());
                            trackInfoTitle = builder.toString();
                            builder.setLength(0);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        builder.setLength(0);

                        // A non-zero online value gives the online status text, then the listener
                        // counts, peak, maximum and bitrate each follow on their own line.
                        builder.append(getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));

                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. OFF falls through to the default
     * case and keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode currentMode = null;
                currentMode = getShuffleMode();
                MenuItem currentChoice = shuffleSubmenu.findItem(currentMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (currentChoice != null) {
                    currentChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode currentMode = null;
                currentMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                    }
                    default: {
                        break;
                    }
                }
                MenuItem currentChoice = repeatSubmenu.findItem(menuItemId);
                if (currentChoice != null) {
                    currentChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Entries with err set are passed to super, which decides the return value. That includes the
     * repeat entries while there is no playlist and any id this method does not know. All other
     * handled entries return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean err = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    err = false;
                } else {
                    err = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    err = false;
                } else {
                    err = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    err = false;
                } else {
                    err = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                err = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                err = false;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // The text comes from the service only when it is prepared. For example, "X" with
                // a shareable URI becomes the listening_to text for "X", a space, then the URI.
                // Otherwise the playlist's current item is formatted, and as a last resort the app
                // name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // save scroll position
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                err = true;
                break;
            }
        }

        if (err) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Central test used by the controls and receivers. It is true only when both a service and a
     * playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A delayed ad goes into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * When the settings screen returns with the permission granted and both pending values set,
     * the chain continues with the storage permission. A refusal clears the pending values. Every
     * result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Ensure that there was a pending permissions request that was unfulfilled.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // If we have the rights to edit system settings, continue.
                    requestSoundPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // The user declined our request to edit system settings,
                // at least for now. Reset the pending parameters.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the playlist position and the group id selects the action; both are
     * set by onCreateItemContextMenu. Groups 1–3 set a sound: the WRITE_SETTINGS grant comes first,
     * then the storage permission. 4 shares, 6 shows track info, 11 downloads and autoplays, 12
     * queues a download, 13 cancels it, 14/15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes
     * the cached file. A case that breaks still returns true, so the item counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist position. -1 marks an item not created by the item menu,
        // which goes straight to super.
        int playIndex = item.getItemId();
        if (playIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1–3 differ only in the sound type and the enabling flag. Without
            // write-settings permission, the settings request runs first and onActivityResult
            // continues with requestSoundPermission.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, playIndex);
                    } else {
                        requestWriteSettings(1, playIndex);
                    }

                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    // request permissions for setting the notification sound.
                    if (canWriteSettings()) {
                        requestSoundPermission(2, playIndex);
                    } else {
                        requestWriteSettings(2, playIndex);
                    }

                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    // request permissions for setting the alarm sound.
                    if (canWriteSettings()) {
                        requestSoundPermission(3, playIndex);
                    } else {
                        requestWriteSettings(3, playIndex);
                    }

                    return true;
                }
                break;
            }
            // Shares the formatted text of the chosen row, or the app name when that text is
            // empty. Failures show a toast and fall through to the final return true.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playIndex);
                        if (selectedItem != null) {
                            String nowPlaying = formatNowPlaying(selectedItem);
                            if (nowPlaying.length() == 0) {
                                // Use the name of the application.
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Only stores the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the fetch.
            case 6: {
                // Get track info.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();

                        // Store the selected item.
                        pendingInfoItem = selectedItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Wraps the play request, with index, playlist id, manager prefix, title and a
            // playlist-reload PendingIntent, into a PendingIntent the cache service fires after
            // the download. Each PendingIntent gets its own IdGenerator request code, so the two
            // do not replace each other or older ones.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int newId = IdGenerator.nextId();
                        Playlist listToPlay = playlist;
                        String nextTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_KEY, playIndex);
                        playIntent.putExtra(PLAYER_TYPE_KEY, PLAY_MODE_STREAM);
                        if (listToPlay != null) {
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366504_PlaylistManager.getPrefix());
                        if (nextTitle != null && !nextTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", nextTitle);
                        }
                        Intent loadPlaylistIntent = Audio366504_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent notificationIntent = PendingIntent.getService(this, newId, playIntent, 0);

                        if (notificationIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service with the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, notificationIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Same download path as group 11 but without autoplay. The unbound fallback sends
            // AUTOPLAY false.
            case 12: { // Download menu item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it nothing is sent and the method
            // still returns true at the end.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(playIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(playIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 act only on the track the service is currently on in this playlist.
            // Another row, or another list in the service, leaves playback alone.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // For the current track the service seeks to 0 and the saved progress is reset. For
            // any other row only the saved progress in the cache is reset, and nothing happens
            // without the cache service.
            case 18: { // seek to the start of the track
                boolean seekOK = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(playIndex), 0);
                        }
                        seekOK = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(playIndex), 0);
                        seekOK = true;
                    }

                    if (seekOK) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached by every case that breaks, so an action that could not run still counts as
        // handled.
        return true;
    }

    /**
     * The row position becomes each item's id and the group id selects the action. Track info
     * needs a non-null item, and the ringtone entry needs both its flag and a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ringtones only on devices with a cellular radio
        if (ringtoneEnabled && isCellularDevice()) {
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

    /**
     * -1 takes the active color from the toolbar theme's text color; any other value is used as
     * given. The inactive color starts equal to it and is replaced from the theme when one exists.
     * The player controls and time texts get the active color, and shuffle and repeat get the
     * inactive one until their update methods recolor them.
     */
    private void applyToolbarTheme(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            // use the toolbar theme to find the default color
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = toolbarSwatch;
            }
        } else {
            // use the provided color
            activeColor = toolbarSwatch;
        }
        inactiveColor = activeColor;

        // check the current toolbar theme for an inactive icon color
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A real swatch colors the controls' background, and the title swatch (or -1 for the theme
     * color) then recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout viewPlaceholder = (LinearLayout)findViewById(R.id.music_controls);
            if (viewPlaceholder != null) {
                viewPlaceholder.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleSwatch);
    }

    /**
     * Saving here keeps the scroll position and track state even if the process ends after the
     * screen leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Only expandable playlists are requested again. An EXPANDED status repeats the expansion, and
     * a SAVED status loads the file with the 24-hour limit. Other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio366504_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_24H);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null messages are skipped. The Toast is created on first use and then only its text
     * changes, so repeated calls replace the message shown.
     */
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
}
