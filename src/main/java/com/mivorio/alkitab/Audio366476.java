/*
 * Shows one fixed audio playlist, plays it through a bound AudioService and tracks downloads
 * through a bound AudioCacheService. The list is built straight from the track resource arrays in
 * onCreate. When it is expandable, it is instead loaded or expanded by the
 * Audio366476_PlaylistManager service, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * unbinds and unregisters them. Player broadcasts drive the seek bar, time labels, play/pause
 * buttons and title, while CacheSyncTask checks cache entries against files on disk in the
 * background. Row context menu actions cover playback, downloads, sharing, track info dialogs and
 * setting a track as a system sound.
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
import android.text.format.DateUtils;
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
 * Listens to the transport buttons through onClick, to row taps through onItemClick and to row
 * long-presses through onCreateItemContextMenu. The adapter that reports the row events is created
 * in refreshTrackList with this activity passed as both listeners.
 */
public class Audio366476 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean isEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These three receivers are registered in onStart only while the field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; all receivers go through it, so only broadcasts sent through
     * LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * -1 means the app name resource id has not been looked up yet.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll of the info dialog's text. It is saved from the live view, restored in
     * onCreate and applied after layout in onPrepareDialog; each new track info resets it to 0.
     */
    int infoScrollY;
    /**
     * These strings are the content of the track info dialog. They are saved in the instance
     * state, so the dialog can be shown again with the same text after the activity is recreated.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_INFO), read by
     * onPrepareDialog to start the fetch, saved as a Parcelable and cleared once a result, failure
     * or cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewHtml compares against it, so
     * the same stream is not fetched again and its info opens at once. It is kept in the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the list comes from the playlist manager (load, expand, save on stop) or is
     * built in memory in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created in onCreate. playTrack, refreshPlayerUi, the receivers and several menu actions use
     * it directly, so they rely on onCreate having run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows the spinner. It is null before the menu exists or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is kept in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it. While set,
     * onPrepareDialog fills the dialog and the scroll position is saved. A restored true value
     * also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It may be replaced by the service's list on connect, or by the
     * manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * The pair records a ringtone/notification/alarm request across the permission dialogs and the
     * system settings screen; -1 means none. Every outcome, granted or not, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. Callers check
     * for null, and check isPlayingThisPlaylist before acting on the player's state.
     */
    private AudioService service;
    private CacheServiceHandle serviceHolder;
    /**
     * The view fields are looked up lazily with findViewById when null. onStop and playTrack null
     * some of them so the next use finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Made once and reused, so a new message replaces the text of the same toast instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors runs; activeColor tints the controls and inactiveColor the
     * shuffle/repeat icons when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Toolbar primary color applied to the music controls bar in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is compared with R.string.no_track to decide whether
     * the title needs refreshing or clearing, and it is kept in the instance state.
     */
    private String statusText;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindPending is true from bindService until onStop. onStart binds only when both are false,
     * so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The flags gate which context menu items are added and handled. shareIconEnabled decides
     * whether the share item shows as a toolbar icon or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Toggled on each blink tick, so the current time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted from fetch callbacks runs on the main looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once a bound service and a list are both present, in onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Present parts go in brackets after the title, comma separated, in the order artist, album,
     * detail. Example: title "Song", artist "A", no album, detail "D" gives "Song (A, D)", and a
     * remote item then adds a space and its url. Without a title, only the url is used. The text
     * is empty when the item is null or has neither title nor url, and is then returned as it is;
     * otherwise it goes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String detail = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                if (hasArtist || hasAlbum || hasDetail) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasDetail) {
                        title += detail;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request codes REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM select the sound
     * type. If the storage permission is already granted, setAsSound runs at once. Otherwise
     * either a rationale dialog or a direct system request follows, and the result comes back to
     * onRequestPermissionsResult under the same request code, which reads pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(int setRequestCode, int trackIndex) {
        // Stored first, so the asynchronous permission callback knows which track and type to use.
        pendingRequestCode = setRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // same as what onRequestPermissionsResult does
            int type;
            // An unknown code sets nothing, but the pending pair is still cleared below.
            switch (setRequestCode) {
                case REQUEST_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
                case REQUEST_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                case REQUEST_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // only if the user confirms the dialog.
                DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is used as the request code, so
                                // onRequestPermissionsResult maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio366476.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the request so a later result
                                // cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or an outside touch also drops the request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, requestPermissionListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio366476.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setRequestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. maxAgeMillis is passed
     * through as an extra. onCreate passes 0 when it is restoring an info dialog or a pending info
     * fetch, and DateUtils.DAY_IN_MILLIS otherwise. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366476.PlaylistManager.action.LOAD", null, this,
                Audio366476_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366476_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result handler for live-stream metadata, including the failure path, which passes
     * DownloadResult.empty(). The task and pending item are cleared at once, while the dialog swap
     * is posted to the main handler. Artist, album and year are blanked, so onPrepareDialog hides
     * those sections.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult result)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String stats = "";
                    // Compared by reference with DownloadResult.empty(), the value the failure
                    // paths pass, so a failed fetch shows only the item's title.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song, e.g. "Radio", blank line, "Song".
                        if (result.getSongTitle().length() > 0) {
                            infoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Five lines: online or offline status (online != 0), current and unique
                        // listeners, peak, max and bitrate.
                        stats = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = stats;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // Each new info opens scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unexpected value get the plain icon with the inactive tint; SHUFFLE keeps
     * its current icon and gets the active tint. Nothing happens if the view is missing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null) return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then to the icon and
     * the prefs, so the mode survives restarts. A SHUFFLE request reorders both lists. status is
     * shown only when non-empty; the options menu passes null, so menu changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = service != null ? service.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity list, or when its
                // order differs from the activity list that was just shuffled.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both active. Any other value gets the plain icon with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) return;

        int color;
        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's list has its field set
     * directly; then the icon and REPEAT_MODE pref are updated. The toast follows the same
     * non-empty rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission codes 1–3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Used when canWriteSettings is false. On OK, the system screen for this package opens; on
     * return, onActivityResult checks the setting again and continues to the storage permission
     * step with the stored pending pair.
     */
    private void requestWriteSettingsPermission(int setRequestCode, int trackIndex) {
        pendingRequestCode = setRequestCode;
        pendingTrackIndex = trackIndex;

        // ask the user to allow this app to modify system settings so the ringtone can be set
        DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.alkitab"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, requestPermissionListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * An accentColor of -1 means deriving the color from the text color of the theme's
     * toolbar_theme. If that theme id is 0, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and is then derived from it when the theme is present. Transport
     * controls and time labels get activeColor, while shuffle and repeat start inactive until
     * their update methods tint them per mode.
     */
    private void applyThemeColors(int accentColor)
    {
        int themeId;
        if (accentColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * Checks, in order, for mounted external storage, a list, a valid index, a non-live item and,
     * for ringtones, phone service, with a long toast for each failure. It then hands item, folder
     * and type to SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR
     * broadcast. ringtoneType must be one of the three RingtoneManager types, because
     * getSoundTypeName throws IllegalArgumentException for others.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // The sound file is written to external storage, so it must be mounted.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // hasCellularService also returns true when there is no TelephonyManager, so only
                // a device reporting PHONE_TYPE_NONE is refused a ringtone.
                if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up only on first use or after the field was reset.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Without a bound service, only the list's current index changes. The item is read through the
     * adapter, so an index the adapter cannot resolve plays nothing.
     */
    private void playTrack(int index) {
        // bind to AudioService and set it to play the selected track
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // did we find the requested item?
        if (item != null && service != null) {
            // The service gets this list, starts from position 0 with auto-resume off, and is told
            // through its play action which track to play.
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoResume(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlayerUi();
            } else {
                // When not yet bound, onServiceConnected refreshes the UI once the binding
                // arrives.
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event"; the callers discard it.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the setAsSound messages; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and saved state
     * still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Starts a full rebuild of the list from the four track resource arrays. A list built from the
     * path and the saved shuffle and repeat modes is handed to the manager through
     * setCurrentPlaylist before the service starts. The expanded list is saved to the JSON file
     * afterwards. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366476.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366476_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio366476/playlist_832659_670689_366476";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio366476_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366476_track_files);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366476_track_titles);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366476_track_descriptions);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366476_track_types);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366476_playlist.json");
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new list. The list then scrolls to the
     * first row saved by savePlaylistState (default 0). A pending auto-play is then run only when
     * both a list and a service exist.
     */
    private void refreshTrackList() {
        if (trackList == null) return;

        // create the adapter for the track list
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366476));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position of the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        // Without a list or a service the auto-play request stays in place for onServiceConnected
        // to handle.
        if (playlist != null && service != null) {
            // start the auto-play only after the service is actually bound
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist is
                // left paused.
                if (service.isStopped() || service.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named prefs file, while the list scroll position goes
     * to the activity-private getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.alkitab.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf throws on a name that is not a RepeatMode. The
     * list → service → OFF chain is used only if getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null)
            return playlist != null
                    ? playlist.repeatMode
                    : service != null
                    ? service.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (shuffleMode == null)
            return playlist != null
                    ? playlist.shuffleMode
                    : service != null
                    ? service.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Runs only when a layout manager exists. It stores the first fully visible row, or 0 when
     * none is fully visible, and with a list also its player state name and current index.
     */
    private void savePlaylistState() {
        // save which item is visible at the top of the list
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * True only when both exist and the service is playing a list that isSamePlaylist matches to
     * ours; the UI controls and receivers use it to ignore a service busy with another list.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * From Android M on this is the user-granted WRITE_SETTINGS permission; below M it returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having service.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu exists the spinner starts now; otherwise progressWhenReady makes
     * onCreateOptionsMenu start it.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // the menu is not ready yet; start once it is created
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and does nothing if it is missing. When the service
     * plays this list, the bar tracks its duration and position and a listener is set for user
     * seeks. Otherwise every control is reset to zero, the "no track" title is shown and the rows
     * are redrawn.
     */
    void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (service.isPrepared()) {
                    progressBar.setMax(service.getDuration());
                    // The service's title is used only when no title is shown yet or the
                    // placeholder is showing, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getCurrentPosition();
                    String positionText;
                    // -1 means no position, shown as 0 and "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = service.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (service.isPlaying()) {
                        // Starts the once-a-second progress updater, which keeps re-posting itself
                        // while the service plays.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the label follows the thumb either way.
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The list goes to the manager through the static setter before the SAVE service starts; the
     * manager then reports PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.alkitab.Audio366476.PlaylistManager.action.SAVE", null, this,
                Audio366476_PlaylistManager.class);
        intent.putExtra("com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366476_playlist.json");
        Audio366476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Matches the current track of the service's playlist in the newly loaded playlist
    // and hands the new playlist to the service.
    private void syncServicePlaylist(Playlist newList) {
        // The callers assign the playlist field to newList first, so the isEqualTo check below
        // compares the service's list with the new one.
        if (service != null && newList != null) {
            Playlist serviceList = service.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    // A service busy with an unrelated list keeps its list; the method returns
                    // before setPlaylist.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service list's current index is kept if it still holds the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // equality, then by uri. Example: the service plays "b.mp3", which sat at
                    // index 2 but sits at index 4 in the new list; indexOf returns 4 and the new
                    // list's current index becomes 4.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), service.getCurrentItem())) {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            index = newList.indexOf(serviceItem);
                            if (index == -1) {
                                index = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show it correctly.
                newList.playerState = service.getState();
            }
            // This also runs when the service had no playlist, so the service always ends up
            // holding the new list, with startPosition reset to 0.
            service.setPlaylist(newList);
            service.startPosition = 0;
        }
    }

    // Fixed flags; the callers ignore the returned value.
    private static boolean isProgressTraceEnabled() {
        return false;
    }

    private static boolean isCacheTraceEnabled() {
        return false;
    }

    private static boolean isPlayingTraceEnabled() {
        return true;
    }

    private static boolean isNowPlayingTraceEnabled() {
        return true;
    }

    /**
     * Raw AsyncTask; the activity field must be set before execute. doInBackground returns a
     * Boolean telling whether any cache entry changed, and onPostExecute redraws the rows when it
     * did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio366476 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // The fields are read once, so a list or service replaced on the main thread during
            // the run does not mix with the one being checked.
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.service;
            if (list != null && cache != null) {
                // Unreadable storage makes every downloaded entry look missing, so their
                // downloaded flags are cleared.
                boolean canCacheNow = NetworkUtils.isStorageReadable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean sameList = list.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the current
                    // item so no row matches it.
                    AudioItem currentItem = sameList ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. Example:
                                // fileName "x.dat" with no file at getCachedFilePath("x.dat")
                                // gives cached false, so setDownloadedFlag(uri, false) is called.
                                if (cacheItem.downloaded) {
                                    // verify that the file actually exists
                                    boolean cached = canCacheNow && cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        cache.setDownloadedFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = canCacheNow && cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        cache.setDownloadedFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // The state is the one read at the top of the loop, before any
                                // setStatus calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading only when
                                // NetworkUtils allows downloads now.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !current) {
                                        // stop this item
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // This also runs for untracked uris, so the current track gets a
                            // status even with no cache entry yet.
                            if (sameList && current) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; no statuses are changed for
                    // playback.
                    int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // verify that the file actually exists
                                    boolean cached = canCacheNow && cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        cache.setDownloadedFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = canCacheNow && cache != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cache.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        cache.setDownloadedFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }

                }
            } else {
                if (list != null) {
                   AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(needRefresh);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.alkitab.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTraceEnabled();
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef and becomes the reference that all
            // the player calls use.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isProgressTraceEnabled();
            // A service that is already paused on this list makes the time label blink at once.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // The two lists are merged: a service with no list or an empty list takes ours,
                // while a service on the same playlist hands its list object to us and the
                // adapter.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There is no playlist in the service yet,
                    // so copy ours in so that the 'current' track will be ready
                    // to go when the user hits the play button.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Switch our playlist to the active one in the service.
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setAutoResume(false);
                    isCacheTraceEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheTraceEnabled();
                // As in refreshTrackList, an explicit track plays only when the service is stopped,
                // or paused on a different playlist. A general request starts without that check.
                // Both requests are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    // explicit request to auto-play a specific track
                    boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    if (service.isStopped() || service.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // a general auto-play request
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved prefs, since the service's list may carry other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; the service field keeps its reference, and playTrack
            // will bind again instead of refreshing.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Loads the shared audio_cache.dat and merges this activity's own cache file into it,
            // then starts a sync pass over the list.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio366476_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio366476.this;
            cacheTask.execute();
            isCacheTraceEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // With no bound cache service, the download, delete and autoplay-download menu actions
            // fall back to sending intents to AudioCacheService.
            cacheService = null;
            serviceHolder = null;
            isCacheTraceEnabled();
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each tick flips the current time label between visible and invisible; stopBlinking stops the
     * ticks and leaves the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every second while the service plays, so pausing or stopping ends the loop.
     * A -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (progressBar != null) {
                    int pos = service.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isProgressTraceEnabled();
            }
        }
    };

    /**
     * Does nothing if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Permission request codes passed to requestPermissions; onRequestPermissionsResult and
     * requestStoragePermissionAndSet map them to the three RingtoneManager types.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId) {
                case INFO_GROUP_ID:
                    // show a dialog, read the track metadata, then display the results in an information dialog
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // With settings writable, only the storage permission is needed; otherwise
                        // the system settings screen comes first and onActivityResult continues
                        // the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    // share the item name and URL
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                // An item with neither title nor uri gets the generic text with
                                // the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case AUTOPLAY_DOWNLOAD_GROUP_ID:
                    // download this track and play it when the download is done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Every PendingIntent gets a fresh request code, so separate autoplay
                            // downloads do not share or overwrite each other's intents.
                            int notifyingIntentCode = IdGenerator.nextId();
                            Playlist listToPlay = playlist;
                            String selectedTitle = selectedItem.title;
                            // Once the download ends, this play intent starts AudioService on this
                            // track. The extras carry the list id, the manager prefix and a
                            // PendingIntent that reloads the saved list.
                            Intent playIntent = new Intent("com.mivorio.alkitab.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                            if (listToPlay != null) {
                                playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366476_PlaylistManager.getActionPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.alkitab.extra.TITLE", selectedTitle);
                            }
                            Intent loadIntent = Audio366476_PlaylistManager.createLoadIntent(this, "Audio366476_playlist.json");
                            playIntent.putExtra("com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent notifyingIntent = PendingIntent.getService(this, notifyingIntentCode, playIntent, 0);
                            if (notifyingIntent != null) {
                                // Without a bound cache service the download is requested by
                                // intent; otherwise the bound service starts it directly with the
                                // same autoplay intent.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT", notifyingIntent);
                                    startService(intent);
                                } else {
                                    cacheService.startDownload(selectedItem.uri, false, true, notifyingIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_GROUP_ID:
                    // start a new download of this track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case PLAY_GROUP_ID:
                // Group 15 is handled like PLAY_GROUP_ID.
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP_ID:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (service != null && playlist != null &&
                            playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_GROUP_ID:
                    if (service != null && playlist != null &&
                            playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;
                case RESTART_GROUP_ID:
                    if (service != null && playlist != null) {
                        // The restart seeks to 0 only for the current track of the service's list.
                        // Independently, the cache's saved progress for the row's key is set to 0,
                        // and the rows redraw if either happened.
                        boolean doPlay = playlist.isSamePlaylist(service.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (doPlay) {
                            service.startPosition = 0;
                            service.setAutoResume(false);
                            service.seekTo(0);
                        }
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        if (doPlay || cacheService != null) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Without a bound cache service the delete is sent as an intent with
                            // the item's uri.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.alkitab.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A null uri counts as not new, so a live stream without a uri shows its info without a fetch.
     */
    private boolean isNewHtml(String uri) {
        // true when the uri is not the last one whose metadata failed
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is not used; the permission is checked again, and the
        // chain continues only if a pending pair is still set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list.
            if (id == R.id.play) {
                // start playing
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause playing
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list; otherwise only the
                // highlighted current row of our list moves.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366476_activity_title);

        // The controls are inflated into the stub. NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // The list view and layout manager must exist before refreshTrackList or savePlaylistState
        // run.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        boolean autoPlayed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending info fetch counts like an open info dialog when choosing the load
            // age below.
            if (pendingItem != null) autoPlayed = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // An expandable playlist is loaded from its saved copy; otherwise it is built from the track arrays.
        if (!Audio366476_PlaylistManager.isLoading(this))
        {
            // Expandable lists go through the manager: with the info dialog open or a fetch
            // pending the age passed is 0, otherwise one day (86,400,000 ms). A fixed list is
            // built synchronously and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio366476_track_types, R.array.Audio366476_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(showingTrackInfo || autoPlayed ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio366476/playlist_832659_670689_366476";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio366476_track_files,
                        R.array.Audio366476_track_titles,
                        R.array.Audio366476_track_descriptions,
                        R.array.Audio366476_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // A load already running will deliver its list by broadcast, so only the flags are
            // recomputed on a fresh start and the spinner restarts if an expand is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio366476_track_types, R.array.Audio366476_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio366476_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // make sure the volume buttons set the 'music' volume level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; their content is filled, and any fetch started, later in
        // onPrepareDialog.
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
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
            case DIALOG_GET_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels and forgets the running fetch,
                        // and the dialog is removed so it is built anew next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                dlg = pd;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share icon enabled, the share item is forced to show as an action; otherwise it
        // is removed.
        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a deferred spinner request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and the service reference dropped, so late callbacks
        // and receivers find nothing to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio366476.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can scroll back to it in
                // refreshTrackList.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat items need a list; without one they stay unhandled and go to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // With a prepared service, the share text uses its now-playing text (the "no
                // track" placeholder excluded) plus a shareable uri. Otherwise it is built from
                // our list's current item, and the app name is the last fallback.
                if (service != null && service.isPrepared()) {
                    String serviceText = service.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem item = service.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass.
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity is paused, so refreshTrackList can
        // restore it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the info flag is set. Each section's heading, divider and text
                // are hidden together when its value is empty. A missing title shows
                // R.string.track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView)infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View x = infoView.findViewById(R.id.artist_heading);
                    View y = infoView.findViewById(R.id.artist_line);
                    tv = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() <=0) {
                        if (x != null) x.setVisibility(View.GONE);
                        if (y != null) y.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (x != null) x.setVisibility(View.VISIBLE);
                        if (y != null) y.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    x = infoView.findViewById(R.id.album_heading);
                    y = infoView.findViewById(R.id.album_line);
                    tv = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() <=0) {
                        if (x != null) x.setVisibility(View.GONE);
                        if (y != null) y.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (x != null) x.setVisibility(View.VISIBLE);
                        if (y != null) y.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    x = infoView.findViewById(R.id.year_heading);
                    y = infoView.findViewById(R.id.year_line);
                    tv = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() <=0) {
                        if (x != null) x.setVisibility(View.GONE);
                        if (y != null) y.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (x != null) x.setVisibility(View.VISIBLE);
                        if (y != null) y.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    x = infoView.findViewById(R.id.shoutcast_heading);
                    y = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() <=0) {
                        if (x != null) x.setVisibility(View.GONE);
                        if (y != null) y.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (x != null) x.setVisibility(View.VISIBLE);
                        if (y != null) y.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    x = infoView.findViewById(R.id.description_heading);
                    y = infoView.findViewById(R.id.description_line);
                    tv = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() <=0) {
                        if (x != null) x.setVisibility(View.GONE);
                        if (y != null) y.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    } else {
                        if (x != null) x.setVisibility(View.VISIBLE);
                        if (y != null) y.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling earlier would hit the old content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_INFO: {
                // Starts the fetch each time the progress dialog is prepared. Live streams use
                // MetadataFetchTask, unless the uri is the last one that failed. Bundled assets
                // use AssetInfoTask and other items use StreamMetadataTask.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataFetched(DownloadResult result) {
                                    showTrackInfo(currentItem, result);
                                }

                                @Override
                                public void onMetadataFailed() {
                                    lastBadHtml = currentItem.uri;
                                    showTrackInfo(currentItem, DownloadResult.empty());
                                }
                            });
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = currentItem;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String artist, String album, String year) {
                                // The task and pending item are cleared before the dialog swap, so
                                // a cancel of the progress dialog finds nothing to cancel.
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_INFO);
                                // An empty fetched title falls back to the item's title.
                                infoTitle = (title != null && title.length() > 0) ? title : currentItem.title;
                                infoArtist = artist;
                                infoAlbum = album;
                                infoYear = year;
                                infoShoutcast = "";
                                infoDescription = currentItem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_INFO);
                                            Toast.makeText(Audio366476.this, R.string.track_has_no_title, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        };

                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String url = currentItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // With a folder the asset path is folder + "/" + uri, e.g. "audio"
                                // and "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                                // uri alone.
                                String pathName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog replaced by an error toast, from the main
                                // handler.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_INFO);
                                            Toast.makeText(Audio366476.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and "no track" is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_INFO);
                                Toast.makeText(Audio366476.this, R.string.no_track, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Restore the check marks to indicate the current shuffle and repeat modes.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            // Checks the submenu entry matching the saved shuffle mode.
            int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            MenuItem item = subMenu != null ? subMenu.findItem(id) : null;
            if (item != null) item.setChecked(true);
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // A denial or an empty result array, as with an interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-expand or reload an expandable playlist depending on its saved status.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio366476_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause; nothing in this class reads it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (pendingItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveInstanceState.putString("LastBad7Html", lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown; otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", infoTitle);
        saveInstanceState.putString("TrackInfoAlbum", infoAlbum);
        saveInstanceState.putString("TrackInfoArtist", infoArtist);
        saveInstanceState.putString("TrackInfoYear", infoYear);
        saveInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", infoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action intent creates the player service if needed; bindPending
        // stops a second bind while the first has not connected.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.alkitab.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Holds bindService's result, so a failed bind leaves cacheBound false and onStop does
            // not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The player's state, title, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.alkitab.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.alkitab.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts for this
            // activity go to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs before the binding connects, so it may reset the controls until onServiceConnected
        // refreshes them.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on each stop unless a save is already running.
        if (playlistExpandable && !Audio366476_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even while only pending, so a connection that has not arrived yet is also
        // released.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // The cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        progressBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color; the controls keep their background.
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(controlsBackgroundColor);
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

    @Override
    public void onItemClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.alkitab.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.alkitab.extra.STATE");
                    intent.getIntExtra("com.mivorio.alkitab.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows pause, so playback can be paused while
                        // buffering.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) progressBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) progressBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping clears the title to "" unless the "no track" placeholder is
                            // showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            isPlayingTraceEnabled();
                            // refreshPlayerUi restarts the progress updater while the service
                            // plays.
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // set the current position time to blinking
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so each row's status icon follows the
                    // player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.mivorio.alkitab.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        isProgressTraceEnabled();
                    }
                } else if ("com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTraceEnabled();
                    String title = intent.getStringExtra("com.mivorio.alkitab.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder. With the service stopped, a real title
                    // is replaced by "" unless the placeholder or no title is showing.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        // A stopped service keeps the title cleared.
                        if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.alkitab.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                    // The error text takes the title's place.
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so it tells whether the service had no list
                // or was using our old one.
                boolean serviceUsesThisPlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from the prefs before the swap, so the loaded file cannot
                // override the user's choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newList = Audio366476_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // prefer the repeat/shuffle settings the user selected
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, with the chosen modes, is written back to the JSON file.
                    savePlaylist();
                    if (serviceUsesThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    isPlayingTraceEnabled();
                    refreshPlayerUi();
                    isProgressTraceEnabled();
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    isCacheTraceEnabled();
                }
            } else if ("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the defaults and save them
                expandPlaylist();
            } else if ("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, without a save, since the expand request
                // already asks for one; the spinner stops in all cases.
                boolean serviceUsesThisPlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newList = Audio366476_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // prefer the repeat/shuffle settings the user selected
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    isCacheTraceEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.alkitab.Audio366476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.alkitab.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_GET_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Context menu group ids tell onContextItemSelected which action a row item means. They share
     * values with the permission request codes but are used separately.
     */
    private static final int INFO_GROUP_ID = 6;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int AUTOPLAY_DOWNLOAD_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESTART_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;
    /**
     * Pref keys in getAudioPrefs, holding the enum names written by setRepeatMode and
     * setShuffleMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
}
