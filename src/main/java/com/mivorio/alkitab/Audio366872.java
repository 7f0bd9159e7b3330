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
 * Acts as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows come back here with the row position.
 */
public class Audio366872 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean sharedFlag = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Background colour from onToolbarSwatchReady, painted onto the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * checks compare it with the no_track string to tell a real title from the empty state, and it
	 * is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set from the bindService result in onStart, before the connection callback runs, so onStop
	 * unbinds even when the service never connected.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created on each cache-service connection and cancelled in onStop, so its worker loop stops
	 * early through isCancelled.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description, saved with the instance state and reapplied
	 * by a posted scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are what dialog 2 shows. Either applyStreamMetadata or the
	 * TrackInfoTask listener fills them, and each section of the dialog is hidden when its string
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and a restored value makes onCreate treat track info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last stream that returned no metadata, so isNewHtml can skip asking it again;
	 * only one uri is remembered at a time. The volatile keyword makes a write from any thread
	 * visible to later reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources. It
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as the playlist and the service are both present;
	 * onServiceConnected or refreshList clears it after acting.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, or null when the menu has not been built or the refresh action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressWanted;
	/**
	 * Keeps the refresh item in the options menu, which happens only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is open. Both dialog buttons clear it, and onPrepareDialog
	 * refuses to fill dialog 2 without it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheServiceHandle.StatusListener cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved. Share
	 * text falls back to this name.
	 */
	int appNameId = -1;
	/**
	 * pending sound request carried across the permission dialog and the write-settings screen.
	 * The code is 1, 2 or 3 for ringtone, notification or alarm (the same numbers as the
	 * context-menu groups) and the index holds the playlist position; -1 in both means nothing is
	 * pending
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a fast series of mode changes replaces the text of one
	 * toast instead of stacking many.
	 */
	private Toast toast = null;
	/**
	 * Starting colour until applyToolbarColors replaces it with the theme text colour or the
	 * colour from the toolbar swatch.
	 */
	private int defaultIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected.
	 * bindRequested is true from the bindService call until onStop, so onStop also unbinds a bind
	 * that has not connected yet, and onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Which visibility the next blink step applies to the current-time text; flipped on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task listeners
	 * touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and the service plays it and
	 * resets it to -1, so it runs once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. On connect it refreshes the controls, then reconciles
	 * which playlist object the activity and the service hold, then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder carries a reference to the service; later code allows for this reference
			// being null.
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;

			// Done before the playlist checks so the seek bar, buttons and title show the
			// service's state at once.
			refreshPlaybackUi();

			// A paused track from this same playlist is shown with a blinking current time.
			if ( audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused )
			{
				startBlink();
			}

			if ( playlist != null && audioService != null )
			{
				// Three cases follow: the service holds the same playlist, so the activity adopts
				// the service's object; the service holds nothing, so it gets the activity's
				// playlist; or it holds a different non-empty playlist, which is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// Taking the service's object means the current index and player state
						// seen by the list are the ones the service uses.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume( false );

						// update the adapter if it has been created
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
				}

				// Plays the requested track only when the service is stopped, or paused on another
				// playlist, so a track already playing or paused in this playlist is not
				// restarted; the request is consumed either way.
				if ( autoPlayTrack >= 0 )
				{
					boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if ( pendingAutoPlay )
				{
					// No track was requested, so a pending auto-play starts from the first
					// position.
					playTrack( 0 );
					pendingAutoPlay = false;
				}
			}

			// Redrawn here because getSavedShuffleMode and getSavedRepeatMode can fall back to the
			// service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag drops; audioService keeps its reference until onDestroy and stays
			// null-checked wherever it is used.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService; each connection selects the cache file, merges this
	 * activity's cache file into it and starts a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheBound = true;

			// Selection and merge happen before the task is created, so its background pass reads
			// the merged cache entries.
			cacheService.selectFile( "audio_cache.dat" );
			cacheService.mergeCache( "Audio366872_cache.dat" );
			// activity must be assigned before execute, because onPreExecute copies the playlist
			// and both services from it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio366872.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// The listener and the service go together, so nothing keeps a reference into a
			// disconnected cache service.
			cacheListener = null;
			cacheService = null;
		}
	};

	/**
	 * Each run flips the current-time text between visible and invisible; BlinkController decides
	 * when runs happen, started by startBlink and stopped by stopBlink.
	 */
	private BlinkController blinkRunner = new BlinkController( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				// The text takes the visibility named by blinkVisible and the flag is then
				// inverted for the next run.
				currentTimeView.setVisibility( blinkVisible
						? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Polls the service every 1000 ms while it is playing. Each run reposts itself only if
	 * isPlaying is still true, so polling ends by itself after a pause or stop and is restarted by
	 * refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService == null || seekBar == null )
			{
				return;
			}

			// -1 means the service has no position; the time text then reads "0:00" instead of a
			// formatted -1.
			int position = audioService.getCurrentPosition();
			if ( position != -1 )
			{
				seekBar.setProgress( position );
				setCurrentTimeText( TimeFormatter.format( position ) );
			}
			else
			{
				seekBar.setProgress( position );
				setCurrentTimeText( "0:00" );
			}

			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed( progressUpdater, 1000L );
			}
		}
	};

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches, whatever its
	 * playback state. Broadcast handling, the seek bar and the play/pause buttons all use it to
	 * ignore a service busy with another playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist
				.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Negative positions, such as a row that has no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for row index. Every item carries the row index as its item id
	 * and an action code as its group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share), which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		if ( playlist == null || !playlist.isValidIndex( index ) )
		{
			return;
		}

		AudioItem item = playlist.getItem( index );

		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Track info is offered only for a real item; a null item still gets the sound and
			// share entries under the generic header.
			menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		// The ringtone entry needs both the setting and a device that reports a phone radio.
		if ( ringtoneEnabled && isCellularPhone() )
		{
			menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
		}
		if ( notificationEnabled )
		{
			menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmEnabled )
		{
			menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareEnabled )
		{
			menu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the share text for one item. Example: title "T", no album, artist "B", year "1999"
	 * gives "T (B, 1999)"; a shareable uri is then appended after a space. With no title the bare
	 * uri is used, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";

		// A null item, or one with neither a title nor a uri, leaves the text empty.
		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				nowPlayingText = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket is added only when at least one of album, artist and year is
				// non-empty, and the parts are joined with ", " in that order.
				if ( hasAlbum || hasArtist || hasYear )
				{
					nowPlayingText += " (";
					if ( hasAlbum )
					{
						nowPlayingText += album;

						if ( hasArtist )
						{
							nowPlayingText += ", ";
							nowPlayingText += artist;
						}

						if ( hasYear )
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if ( hasArtist )
					{
						nowPlayingText += artist;

						if ( hasYear )
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if ( hasYear )
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// hasShareableUri decides whether the uri is public enough to add; without it the
				// share shows only the title and details.
				if ( item.hasShareableUri() )
				{
					if ( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			}
			else if ( item.uri != null && item.uri.length() > 0 )
			{
				// No title: the uri alone stands for the item.
				nowPlayingText = item.uri;
			}
		}

		// an empty text gives an empty result rather than the bare listening_to template
		return nowPlayingText.length() > 0 ? getString( R.string.listening_to, nowPlayingText ) : "";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio366872_activity_title );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability is decided by the shared static helper for this activity and the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Step two of setting a system sound; write-settings access is already granted. The code (1 to
	 * 3) and the position are stored first so they survive the dialog and the permission round
	 * trip, and onRequestPermissionsResult resumes with the same code.
	 */
	private void startSetSoundWithPermission( int requestCode, int pos )
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = pos;

		// Without storage permission, either a rationale dialog is shown first or the system
		// request is made directly.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int whichButton )
					{
						switch ( whichButton )
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request uses the stored code, so onRequestPermissionsResult
							// receives 1, 2 or 3 and maps it back to a sound type.
							ActivityCompat.requestPermissions( Audio366872.this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						// Cancel, or any button other than OK, drops the pending request so a
						// later result cannot act on it.
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog( getString( R.string.file_save_permission_request ), onClickListener, onCancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[]
			{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// Permission is already held, so the sound is set at once; codes match the
			// context-menu groups and map to the RingtoneManager types.
			switch ( requestCode )
			{
			case 1:
				setItemAsSound( pos, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				setItemAsSound( pos, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				setItemAsSound( pos, RingtoneManager.TYPE_ALARM );
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 belong to the sound requests started above. An empty grantResults array counts
	 * as a denial, and any other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
			int[] grantResults )
	{
		switch ( requestCode )
		{
		case 1:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;

		case 2:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;

		case 3:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setItemAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			}
			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		// Cleared for every code, so a stale index is never reused by a later request.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the system write-settings screen. If access was granted, the flow
	 * goes on to the storage-permission step with the stored code and position; if not, the
	 * request is dropped. The base class sees every result.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				// Both fields must still hold a request; a dialog cancel or an earlier result may
				// already have cleared them.
				if ( permissionRequestCode != -1 && pendingTrackIndex != -1 )
				{
					startSetSoundWithPermission( permissionRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Before Android M there is no per-app write-settings grant, so the check passes; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			result = Settings.System.canWrite( this );
		}

		return result;
	}

	/**
	 * Step one when write-settings access is missing: stores the request and asks in a dialog
	 * whether to open the system screen; the answer comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission( int requestCode, int pos )
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = pos;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int whichButton )
			{
				switch ( whichButton )
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
					// The package uri tells the settings screen which app to show; it has to name
					// this app's package.
					Uri uri = Uri.parse( "package:com.mivorio.alkitab" );
					intent.setData( uri );
					startActivityForResult( intent, 50 );
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog( getString( R.string.write_settings_permission_request ), onClickListener, onCancelListener );
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument, while back or
	 * an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener buttonsClickListener, DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		builder.setMessage( message );
		builder.setPositiveButton( android.R.string.ok, buttonsClickListener );
		builder.setNegativeButton( android.R.string.cancel, buttonsClickListener );
		builder.setOnCancelListener( cancelListener );

		builder.create().show();
	}

	/**
	 * Treats a missing TelephonyManager as a phone. PHONE_TYPE_NONE, as on a device without a
	 * cellular radio, gives false and hides or blocks the ringtone option.
	 */
	private boolean isCellularPhone()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );

		if ( telephonyManager != null )
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Checks, in this order, that external storage is mounted, that there is a playlist, that pos
	 * names an item, that the item is not a live stream, and that a ringtone goes only to a phone;
	 * the first failure shows a toast. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the sound type, and reports back by broadcast.
	 */
	private void setItemAsSound( int pos, int uriType )
	{
		// The whole operation needs mounted external storage; getSoundTypeName puts the sound's
		// name into the message.
		boolean canSet = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
		AudioItem item = null;

		if ( !canSet )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( uriType ) ), Toast.LENGTH_LONG ).show();
		}
		else if ( playlist != null )
		{
			// An invalid position, for example -1 from a cleared request, leaves item null and
			// ends in the could-not-get-item toast.
			if ( playlist.isValidIndex( pos ) )
			{
				item = playlist.getItem( pos );
			}

			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( uriType ) ), Toast.LENGTH_LONG ).show();
				}
				else if ( !isCellularPhone() && uriType == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				}
				else
				{
					// The folder goes with the item, like the asset path built for track info, so
					// the service can locate the file.
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE", uriType );

					startService( intent );
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getSoundTypeName( int type )
	{
		int id;

		switch ( type )
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( id );
	}

	/**
	 * Context-menu dispatch. The item id is the playlist position and the group id picks the
	 * action; an id of -1 and unknown groups go to the base class, and every known group reports
	 * handled even when its checks stop it early.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int pos = item.getItemId();

		if ( pos == -1 )
		{
			return super.onContextItemSelected( item );
		}

		int groupId = item.getGroupId();

		switch ( groupId )
		{
		case 6:
			if ( playlist != null )
			{
				AudioItem playlistItem = playlist.getItem( pos );
				if ( playlistItem != null )
				{
					playlistItem.type.isLiveStream();
					pendingTrackItem = playlistItem;
					showDialog( 3 );
				}
			}
			break;

		// Setting a sound is two steps: write-settings access first, through the settings screen
		// if needed, then storage permission. Both steps carry the group number as the code.
		case 1:
			if ( ringtoneEnabled )
			{
				if ( canWriteSettings() )
				{
					startSetSoundWithPermission( 1, pos );
				}
				else
				{
					requestWriteSettingsPermission( 1, pos );
				}
			}
			break;

		case 2:
			if ( notificationEnabled )
			{
				if ( canWriteSettings() )
				{
					startSetSoundWithPermission( 2, pos );
				}
				else
				{
					requestWriteSettingsPermission( 2, pos );
				}
			}
			break;

		case 3:
			if ( alarmEnabled )
			{
				if ( canWriteSettings() )
				{
					startSetSoundWithPermission( 3, pos );
				}
				else
				{
					requestWriteSettingsPermission( 3, pos );
				}
			}
			break;

		case 4:
			// Reused by the download and delete cases below as the fallback service intent.
			Intent intent = null;
			if ( shareEnabled )
			{
				if ( playlist != null )
				{
					AudioItem playlistItem = playlist.getItem( pos );
					if ( playlistItem != null )
					{
						String text = buildNowPlayingText( playlistItem );
						if ( text.length() == 0 )
						{
							// An item yields empty share text only when it has neither title nor
							// uri; the app name then fills the listening_to string.
							text = getString( R.string.listening_to, AppInfo.getAppName( Audio366872.this, appNameId ) );
						}
						intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/plain" );
						intent.putExtra( Intent.EXTRA_TEXT, text );
					}
					else
					{
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if ( intent != null )
				{
					startActivity( intent );
				}
			}
			break;

		// Download then play. A PendingIntent that sends PLAY to AudioService for this track, with
		// the playlist id, manager prefix, title and a nested PendingIntent that reloads the
		// playlist file, is handed to the cache so it can start playback when the file is ready.
		// Live streams and non-downloadable items are skipped.
		case 11:
		{
			if ( playlist != null )
			{
				AudioItem playlistItem = playlist.getItem( pos );
				if ( playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream() )
				{
					// Fresh request codes from IdGenerator keep the two PendingIntents distinct,
					// so they do not replace each other or earlier ones with equal intents.
					int id = IdGenerator.nextId();

					Playlist pl = playlist;
					String title = playlistItem.title;

					Intent playIntent = new Intent( "com.mivorio.alkitab.audio.action.PLAY",
							null, this, AudioService.class );
					playIntent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX", pos );
					playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
					if ( pl != null )
					{
						playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_ID", pl.id );
					}
					playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_MANAGER_PREFIX", Audio366872_PlaylistManager.getActionPrefix() );
					if ( title != null && !title.isEmpty() )
					{
						playIntent.putExtra( "com.mivorio.alkitab.extra.TITLE", title );
					}
					// Lets the service reload this playlist from its saved file when playback
					// starts after the download.
					Intent playlistLoadIntent = Audio366872_PlaylistManager.createLoadIntent( Audio366872.this, "Audio366872_playlist.json" );
					playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( Audio366872.this, IdGenerator.nextId(), playlistLoadIntent, 0 ) );
					// Flags 0 create the PendingIntent or reuse a matching one; the null check
					// below guards the rest.
					PendingIntent pendingIntent = PendingIntent.getService( Audio366872.this, id, playIntent, 0 );

					if ( pendingIntent == null )
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes to
					// it as a DOWNLOAD intent with AUTOPLAY set.
					if ( cacheService != null )
					{
						cacheService.startDownload( playlistItem.uri, false, true, pendingIntent );
					}
					else
					{
						intent = new Intent( "com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.alkitab.extra.FROM_URI", playlistItem.uri );
						intent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY", true );
						intent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY_INTENT", pendingIntent );

						startService( intent );
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
		}
		break;

		// Download only: same checks as group 11, but nothing starts playing when it finishes.
		case 12:
		{
			if ( playlist != null )
			{
				AudioItem playlistItem = playlist.getItem( pos );
				if ( playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream() )
				{
					if ( cacheService != null )
					{
						cacheService.download( playlistItem.uri );
					}
					else
					{
						intent = new Intent( "com.mivorio.alkitab.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.alkitab.extra.FROM_URI", playlistItem.uri );
						intent.putExtra( "com.mivorio.alkitab.extra.AUTOPLAY", false );

						startService( intent );
					}
				}
			}
		}
		break;

		// Cancelling needs the bound cache service; there is no intent fallback for it.
		case 13:
		{
			if ( playlist != null )
			{
				if ( cacheService != null )
				{
					AudioItem playlistItem = playlist.getItem( pos );
					if ( playlistItem != null )
					{
						cacheService.cancelDownload( playlistItem.uri );
					}
				}
			}
		}
		break;

		// Both groups play the row, like a plain tap.
		case 14:
		case 15:
			playTrack( pos );
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause acts only on the row that is the current index of the playlist the service holds;
		// any other row does nothing.
		case 16:
			if ( audioService != null && isPlaylistPlaying() )
			{
				// The auto-resume flag and start position are reset before the pause intent, as in
				// the other direct service commands.
				if ( playlist.isCurrentIndex( pos ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );

					Intent pauseIntent = new Intent( audioService.getPauseAction(),
							null, this, audioService.getClass() );
					startService( pauseIntent );
					break;
				}
			}
			break;

		case 17:
			if ( audioService != null && isPlaylistPlaying() )
			{
				if ( playlist.isCurrentIndex( pos ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );

					Intent stopIntent = new Intent( audioService.getStopAction(),
							null, this, audioService.getClass() );
					startService( stopIntent );
					break;
				}
			}
			break;

		// Rewind: for the track now loaded in the service it seeks the player to 0 and clears the
		// stored progress; for any other row only the cache's stored progress is cleared. The list
		// redraws only when something was reset.
		case 18:
			if ( audioService != null && playlist != null )
			{
				boolean reset = false;

				if ( isPlaylistPlaying() && playlist.isCurrentIndex( pos ) )
				{
					audioService.startPosition = 0;
					audioService.setAutoResume( false );
					audioService.seekTo( 0 );
					if ( cacheService != null )
					{
						cacheService.setProgress( playlist.getItemKey( pos ), 0 );
					}
					reset = true;
				}
				else if ( cacheService != null )
				{
					cacheService.setProgress( playlist.getItemKey( pos ), 0 );
					reset = true;
				}

				if ( reset )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached file, directly when the cache service is bound, otherwise through a
		// DELETE intent.
		case 19:
		{
			if ( playlist != null )
			{
				AudioItem playlistItem = playlist.getItem( pos );
				if ( playlistItem != null )
				{
					if ( cacheService != null )
					{
						cacheService.deleteCache( playlistItem.uri );
					}
					else
					{
						intent = new Intent( "com.mivorio.alkitab.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.mivorio.alkitab.extra.FROM_URI", playlistItem.uri );

						startService( intent );
					}
				}
			}
		}
		break;

		default:
			return super.onContextItemSelected( item );
		}

		return true;
	}

	/**
	 * Handles the control bar. Play, pause and stop need a bound service; previous and next drive
	 * the service when it holds this playlist and otherwise only move the list's current index;
	 * shuffle and repeat change the saved modes.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
		{
			return;
		}

		int id = view.getId();

		// Play always hands the activity's playlist to the service first, so play starts this list
		// even if the service was on another one.
		if ( id == R.id.play )
		{
			if ( audioService == null )
			{
				return;
			}

			// send the PLAY intent
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;

			Intent playIntent = new Intent( audioService.getPlayAction(),
					null, this, audioService.getClass() );
			// Resumes at the playlist's current index, 0 when there is no playlist.
			playIntent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
			playIntent.putExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
			startService( playIntent );

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if ( id == R.id.pause )
		{
			if ( audioService == null )
			{
				return;
			}

			Intent pauseIntent = new Intent( audioService.getPauseAction(),
					null, this, audioService.getClass() );
			startService( pauseIntent );
		}
		else if ( id == R.id.stop )
		{
			if ( audioService == null )
			{
				return;
			}

			Intent stopIntent = new Intent( audioService.getStopAction(),
					null, this, audioService.getClass() );
			startService( stopIntent );
		}
		else if ( id == R.id.prev )
		{
			// With the service on this playlist the service skips and its broadcasts update the
			// screen; otherwise only the highlighted row moves and nothing plays.
			if ( isPlaylistPlaying() )
			{
				//Go to previous audio
				Intent prevIntent = new Intent( audioService.getPreviousAction(),
						null, this, audioService.getClass() );
				startService( prevIntent );
			}
			else if ( playlist != null )
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlaylistPlaying() )
			{
				//Go to next audio
				Intent nextIntent = new Intent( audioService.getNextAction(),
						null, this, audioService.getClass() );
				startService( nextIntent );
			}
			else if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// The toggle reads the saved preference rather than the playlist field, so the button
			// and the options menu stay in step.
			if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			switch ( repeatMode )
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
				break;

			default:
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL is drawn in inactiveIconColor and SHUFFLE in defaultIconColor
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			int iconColor;

			switch ( mode )
			{
			case SEQUENTIAL:
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				iconColor = inactiveIconColor;
				break;

			// SHUFFLE keeps the drawable the button already shows and changes only its colour.
			case SHUFFLE:
				iconColor = defaultIconColor;
				break;

			default:
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				button.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
				return;
			}

			button.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, commits the mode name under "PLAYLIST_MODE" and shows the message if there is
	 * one. The options menu passes null, so it shows no toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// A local copy of the field, later reused for the service's playlist; this.playlist still
		// names the field.
		Playlist playlist = this.playlist;
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// When the service holds the same object as this.playlist, that object was already
		// shuffled above.
		playlist = audioService != null ? audioService.getPlaylist() : null;

		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				boolean refresh = false;

				// The service's list is shuffled again only when there is no local playlist or
				// when hasSameOrder reports a different order from the local one.
				if ( this.playlist != null )
				{
					if ( !playlist.hasSameOrder( this.playlist ) )
					{
						refresh = true;
					}
				}
				else
				{
					refresh = true;
				}

				if ( refresh )
				{
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator( shuffleMode );

		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so a later getSavedShuffleMode in this same call
				// chain reads the new value.
				editor.commit();
			}
		}

		// A null or empty message changes the mode silently.
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Reads the mode from preferences, defaulting to SEQUENTIAL when nothing is saved; valueOf
	 * throws on a stored name that is no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			String playlistModeString = prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = Playlist.ShuffleMode.valueOf( playlistModeString );
		}

		// The playlist, the service and then SEQUENTIAL are consulted only when getPrefs returns
		// null.
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * OFF is drawn in inactiveIconColor; ONE_TRACK and ALL_TRACKS use defaultIconColor, and
	 * ONE_TRACK has its own drawable
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			int iconColor = 0;

			switch ( mode )
			{
			case OFF:
				iconColor = inactiveIconColor;
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				break;

			case ONE_TRACK:
				iconColor = defaultIconColor;
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				break;

			case ALL_TRACKS:
				iconColor = defaultIconColor;
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
				break;

			default:
				iconColor = inactiveIconColor;
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				break;
			}

			imageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the indicator, commits
	 * "REPEAT_MODE" and shows the message if there is one.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if ( audioService != null )
		{
			// The service is told through its own setter, while the local playlist's field is
			// written directly.
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Same scheme as getSavedShuffleMode: the preference, defaulting to OFF, with the playlist,
	 * the service and OFF as fallbacks only without preferences.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
		{
			String playlistModeString = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( playlistModeString );
		}

		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Redraws both indicators from the saved modes; called after the service connects and after a
	 * playlist arrives.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator( getSavedShuffleMode() );
		updateRepeatIndicator( getSavedRepeatMode() );
	}

	/**
	 * Empty text shows nothing; otherwise the single toast gets the new text and is shown again.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Modes are stored in this named file, apart from getPreferences, which holds the list
	 * position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.mivorio.alkitab.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Called from CacheSyncTask on its worker thread. Reading the field once into a local means a
	 * disconnect during the check cannot null the service halfway through the expression.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		AudioCacheService cache = cacheService;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File( cache.getCachedFilePath( fileName ) ).exists();
	}

	// hands the loaded playlist to the service, keeping the service's current track when it is the same list
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Nothing to hand over without a service or a playlist.
		if ( audioService == null || newPlaylist == null )
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null )
		{
			// Called before the playlists are compared.
			Playlist.prepare();
			// Both callers assign the field before calling, so this compares the service's
			// playlist with newPlaylist itself; equal playlists skip the position transfer.
			if ( !servicePlaylist.isEqualTo( playlist ) )
			{
				// The service is busy with a different playlist, so it keeps that playlist and
				// newPlaylist is not handed over.
				if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
				{
					return;
				}

				// Looks for the service's current track inside newPlaylist: by item first, then by
				// uri, and only when the service's own index does not already point at that item.
				int position = servicePlaylist.getCurrentIndex();
				// -1 or a mismatch between index and current item means the index cannot be
				// trusted and the track must be searched for.
				if ( position == -1 || !AudioItem.areSame( servicePlaylist.getItem( position ), audioService.getCurrentItem() ) )
				{
					AudioItem current = audioService.getCurrentItem();
					if ( current != null )
					{
						position = newPlaylist.indexOf( current );
						if ( position == -1 )
						{
							position = newPlaylist.indexOfUri( current.uri );
						}
					}
					else
					{
						position = -1;
					}
				}

				// An invalid position, -1 included, leaves newPlaylist's current index as loaded.
				if ( newPlaylist.isValidIndex( position ) )
				{
					newPlaylist.setCurrentIndex( position );
				}
			}

			// Copied so the list rows draw the service's real playback state.
			newPlaylist.playerState = audioService.getState();
		}

		// Reached with no service playlist, with an equal one, or after the position transfer; the
		// service then uses newPlaylist from its start.
		audioService.setPlaylist( newPlaylist );
		audioService.startPosition = 0;
	}

	/**
	 * Rebuilds the control bar from the service. The seek bar is looked up again every time
	 * because onStop clears the cached reference. With the service on this playlist it sets max,
	 * progress, times, title and the play/pause buttons and starts polling; otherwise it disables
	 * the seek bar and shows the no-track state.
	 */
	void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// Seeking is allowed only while the service holds this playlist.
			if ( audioService != null && isPlaylistPlaying() )
			{
				seekBar.setEnabled( true );

				if ( audioService.isPrepared() )
				{
					//get the audio's total time and set in the seekbar
					seekBar.setMax( audioService.getDuration() );

					// The title is rewritten only when it shows nothing useful yet; playTrack
					// clears titleView so a new track also gets its title here.
					if ( titleView == null || statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					String currentPosition = "0:00";
					int playerPosition = audioService.getCurrentPosition();

					if ( playerPosition != -1 )
					{
						seekBar.setProgress( playerPosition );
						currentPosition = TimeFormatter.format( playerPosition );
					}
					else
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTimeText( currentPosition );

					// -1 from getDuration shows "0:00".
					int totalDuration = audioService.getDuration();
					setTotalTimeText( totalDuration != -1
							? TimeFormatter.format( totalDuration ) : "0:00" );

					// Starts the one-second poll; progressUpdater keeps reposting itself only
					// while playing.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Installed on every refresh, replacing the previous listener.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only drags by the user seek, and only when the service plays this
						// playlist; progress set from code changes nothing in the player.
						if ( fromUser && audioService != null )
						{
							if ( isPlaylistPlaying() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );

				// updatePlayPauseButtons applies the same playlist test again.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				// Another playlist, or no service: the controls show an idle state and the rows
				// redraw without a current track.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The buttons are looked up lazily, and a
	 * service playing another playlist still shows play.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		// Playing counts only when the service holds this playlist.
		playing = playing && isPlaylistPlaying();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Returns the seek bar and the current-time text to zero, looking the seek bar up first when
	 * onStop has cleared it.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	private void startBlink()
	{
		if ( blinkRunner != null )
		{
			blinkRunner.start();
		}
	}

	/**
	 * The blink is stopped only when the time view exists, and the view is left visible so it
	 * never stays hidden after a stop.
	 */
	private void stopBlink()
	{
		if ( blinkRunner != null && currentTimeView != null )
		{
			blinkRunner.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Saves the playlist through Audio366872_PlaylistManager; the playlist itself travels through
	 * the manager's static slot and only the file name goes in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivorio.alkitab.Audio366872.PlaylistManager.action.SAVE",
				null, this, Audio366872_PlaylistManager.class );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366872_playlist.json" );

		// Set before startService so the manager finds the playlist when it handles SAVE.
		Audio366872_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Binds the playlist to the adapter, creating it on first use, restores the saved scroll
	 * position and then runs any pending auto-play.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this,
					this, this, playlist, R.layout.audio_list_row_audio366872 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// "listIndex" is written by savePlaybackState and is 0 when nothing was saved.
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int index = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}

		// Auto-play needs both the playlist and the service; onServiceConnected repeats this check
		// when the service arrives later.
		if ( playlist == null || audioService == null )
		{
			return;
		}

		// Same rule as in onServiceConnected: play only when the service is stopped, or paused on
		// another playlist.
		if ( autoPlayTrack >= 0 )
		{
			boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
			{
				playTrack( autoPlayTrack );
			}

			autoPlayTrack = -1;
		}
		else if ( pendingAutoPlay )
		{
			boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
			{
				playTrack( 0 );
			}
		}
		else
		{
			return;
		}

		// Reached only after one of the two auto-play branches ran.
		pendingAutoPlay = false;
	}

	/**
	 * Starts the track at position. The current index is set before anything else, so it moves
	 * even when the track cannot start. Playback goes through a PLAY intent after the service is
	 * given this playlist.
	 */
	private void playTrack( final int position )
	{
		// Moving the index first makes the adapter highlight the row right away.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		// The item is read from the adapter; without an adapter or a service there is nothing to
		// play.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem( position ) : null;

		if ( item == null || audioService == null )
		{
			return;
		}

		audioService.setPlaylist( playlist );
		audioService.startPosition = 0;
		audioService.setAutoResume( false );

		// The PLAY intent carries only the track index; the playlist was handed over just above.
		Intent playIntent = new Intent( audioService.getPlayAction(),
				null, Audio366872.this, audioService.getClass() );
		playIntent.putExtra( "com.mivorio.alkitab.extra.TRACK_INDEX", position );
		startService( playIntent );
		// Clearing the cached view makes refreshPlaybackUi rewrite the title for the new track.
		titleView = null;

		// Without a bound service, binding with the same intent lets onServiceConnected refresh
		// the controls; otherwise they are refreshed now.
		if ( !serviceBound )
		{
			bindRequested = true;
			bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * True for a non-null uri that differs from the last stream known to give no metadata.
	 */
	private boolean isNewHtml( String html )
	{
		return ( html != null && !html.equals( lastBadHtml ) );
	}

	/**
	 * Fills the track info fields for a stream. With metadata, the title gets the current song on
	 * its own line and the stream section lists status, listeners, peak, maximum and bitrate;
	 * without it only the item title and description remain. Artist, album and year are always
	 * cleared.
	 */
	private void applyStreamMetadata( AudioItem item, DownloadResult result )
	{
		String shoutcastText;

		// A null result and the DownloadResult.empty() object, compared by reference, both mean no
		// metadata.
		if ( result != null && result != DownloadResult.empty() )
		{
			String lineBreak = System.getProperty( "line.separator" );
			// Example: item title "Radio" and song "Song" give "Radio", two line separators, then
			// "Song"; an empty song title leaves just "Radio".
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;

			shoutcastText = getString( result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline )
					+ lineBreak
					+ getString( R.string.metadata_current_listeners,
							Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) )
					+ lineBreak
					+ getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) )
					+ lineBreak
					+ getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) )
					+ lineBreak
					+ getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch and shows the info dialog. The pending fields are cleared at once, and the
	 * dialog work is posted to the main-thread handler because callers may be task listeners.
	 */
	void showTrackInfo( final AudioItem item, final DownloadResult result )
	{
		pendingTask = null;
		pendingTrackItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) goes through onPrepareDialog and starts a new fetch.
					removeDialog( 3 );
					applyStreamMetadata( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3 is
	 * what starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
		// Each section below (artist, album, year, stream details, description) shows its heading,
		// divider line and text only when its string is non-empty, and hides all three otherwise.
		case 2:
			// Without the flag or the inflated view there is nothing to fill.
			if ( !showingTrackInfo || trackInfoView == null )
			{
				return;
			}

			TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
			if ( titleTextView != null )
			{
				titleTextView.setText( trackInfoTitle != null
						&& trackInfoTitle.length() > 0
						? trackInfoTitle : getString( R.string.track_has_no_title ) );
			}

			View artistHeader = trackInfoView.findViewById( R.id.artist_heading );
			View artistFooter = trackInfoView.findViewById( R.id.artist_line );
			TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				if ( artistHeader != null )
				{
					artistHeader.setVisibility( View.VISIBLE );
				}
				if ( artistFooter != null )
				{
					artistFooter.setVisibility( View.VISIBLE );
				}
				if ( artistTextView != null )
				{
					artistTextView.setText( trackInfoArtist );
					artistTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( artistHeader != null )
				{
					artistHeader.setVisibility( View.GONE );
				}
				if ( artistFooter != null )
				{
					artistFooter.setVisibility( View.GONE );
				}
				if ( artistTextView != null )
				{
					artistTextView.setVisibility( View.GONE );
				}
			}

			View albumHeader = trackInfoView.findViewById( R.id.album_heading );
			View albumFooter = trackInfoView.findViewById( R.id.album_line );
			TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				if ( albumHeader != null )
				{
					albumHeader.setVisibility( View.VISIBLE );
				}
				if ( albumFooter != null )
				{
					albumFooter.setVisibility( View.VISIBLE );
				}
				if ( albumTextView != null )
				{
					albumTextView.setText( trackInfoAlbum );
					albumTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( albumHeader != null )
				{
					albumHeader.setVisibility( View.GONE );
				}
				if ( albumFooter != null )
				{
					albumFooter.setVisibility( View.GONE );
				}
				if ( albumTextView != null )
				{
					albumTextView.setVisibility( View.GONE );
				}
			}

			View yearHeader = trackInfoView.findViewById( R.id.year_heading );
			View yearFooter = trackInfoView.findViewById( R.id.year_line );
			TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				if ( yearHeader != null )
				{
					yearHeader.setVisibility( View.VISIBLE );
				}
				if ( yearFooter != null )
				{
					yearFooter.setVisibility( View.VISIBLE );
				}
				if ( yearTextView != null )
				{
					yearTextView.setText( trackInfoYear );
					yearTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( yearHeader != null )
				{
					yearHeader.setVisibility( View.GONE );
				}
				if ( yearFooter != null )
				{
					yearFooter.setVisibility( View.GONE );
				}
				if ( yearTextView != null )
				{
					yearTextView.setVisibility( View.GONE );
				}
			}

			View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastFooter = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				if ( shoutcastHeader != null )
				{
					shoutcastHeader.setVisibility( View.VISIBLE );
				}
				if ( shoutcastFooter != null )
				{
					shoutcastFooter.setVisibility( View.VISIBLE );
				}
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setText( trackInfoShoutcast );
					shoutcastTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( shoutcastHeader != null )
				{
					shoutcastHeader.setVisibility( View.GONE );
				}
				if ( shoutcastFooter != null )
				{
					shoutcastFooter.setVisibility( View.GONE );
				}
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setVisibility( View.GONE );
				}
			}

			View descriptionHeader = trackInfoView.findViewById( R.id.description_heading );
			View descriptionFooter = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				if ( descriptionHeader != null )
				{
					descriptionHeader.setVisibility( View.VISIBLE );
				}
				if ( descriptionFooter != null )
				{
					descriptionFooter.setVisibility( View.VISIBLE );
				}
				if ( descriptionTextView != null )
				{
					descriptionTextView.setText( trackInfoDescription );
					descriptionTextView.setVisibility( View.VISIBLE );

					// The scroll is posted so it runs after the new text is laid out; scrolling at
					// once would be limited by the old content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null )
					{
						scrollView.post( new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else
			{
				if ( descriptionHeader != null )
				{
					descriptionHeader.setVisibility( View.GONE );
				}
				if ( descriptionFooter != null )
				{
					descriptionFooter.setVisibility( View.GONE );
				}
				if ( descriptionTextView != null )
				{
					descriptionTextView.setVisibility( View.GONE );
				}
			}

			break;

		// Dialog 3 is the progress dialog, and preparing it starts the fetch. A live stream gets
		// stream metadata unless it is the last known bad uri, an asset is read from its file
		// descriptor, and any other item gets a StreamMetadataTask.
		case 3:
			final AudioItem pendingItem = pendingTrackItem;
			// No item means nothing to fetch, so removal of the dialog is posted and it closes
			// right after it appears.
			if ( pendingItem == null )
			{
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );
						}
					} );
				}
				break;
			}

			if ( pendingItem.type.isLiveStream() )
			{
				// A stream already known to give no metadata shows the dialog at once without a
				// network query.
				if ( isNewHtml( pendingItem.uri ) )
				{
					pendingTrackItem = pendingItem;

					MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
					{
						@Override
						public void onMetadataFetched( DownloadResult result )
						{
							// remember a stream that gave no metadata so it isn't queried again
							if ( result == null || result == DownloadResult.empty() )
							{
								lastBadHtml = pendingItem.uri;
							}

							showTrackInfo( pendingItem, result );
						}

						@Override
						public void onMetadataFailed()
						{
							// A failed fetch also marks the uri, and the dialog still opens with
							// just the item's title and description.
							lastBadHtml = pendingItem.uri;
							showTrackInfo( pendingItem, DownloadResult.empty() );
						}
					};

					MetadataFetchTask task = new MetadataFetchTask( listener );
					pendingTask = task;
					task.execute( new String[] { pendingItem.uri } );
				}
				else
				{
					showTrackInfo( pendingItem, DownloadResult.empty() );
				}
			}
			else
			{
				// pendingTrackItem is kept so a recreated activity knows a fetch was running.
				pendingTrackItem = pendingItem;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoReady( final String title, final String artist,
							final String album, final String year )
					{
						// Cleared right away because the fetch is finished; the dialog swap itself
						// is posted to the main thread.
						pendingTask = null;
						pendingTrackItem = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
									trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( 2 );
								}
							} );
						}
					}

					@Override
					public void onTrackInfoFailed()
					{
						showTrackInfo( pendingItem, DownloadResult.empty() );
					}
				};

				// Asset items are read from the app's assets, with the path built from the
				// playlist folder.
				if ( pendingItem.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( listener );
					pendingTask = task;
					try
					{
						String path = pendingItem.uri;
						// the asset path is the playlist folder joined with the uri, for example
						// folder "f" and uri "t.mp3" give "f/t.mp3"; an empty folder leaves the
						// uri alone, as it is while the playlist is still loading
						String folderName = playlist != null ? playlist.folder : null;
						if ( folderName != null && !"".equals( folderName ) )
						{
							path = folderName + "/" + path;
						}

						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
								}
							} );
						}
						// A file that cannot be opened is handled like a failed fetch, so the
						// dialog still opens without tag data.
						listener.onTrackInfoFailed();
					}
				}
				else
				{
					// Non-asset, non-live items are read from their uri.
					StreamMetadataTask task = new StreamMetadataTask( listener );
					pendingTask = task;
					task.execute( new String[] { pendingItem.uri } );
				}
			}

			break;
		}
	}

	/**
	 * Dialog 2 inflates the track info layout and keeps it in trackInfoView; OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
		default:
			return super.onCreateDialog( id );

		case 2:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

			return new AlertDialog.Builder( this )
					.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();

		case 3:
			ProgressDialog pd = new ProgressDialog( this );
			pd.setMessage( getString( R.string.getting_track_info ) );
			pd.setIndeterminate( true );
			pd.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					// Cancelling aborts the task and forgets the item; with no task running the
					// dialog just closes as usual.
					if ( pendingTask != null )
					{
						pendingTask.cancel( true );
						pendingTask = null;

						pendingTrackItem = null;

						removeDialog( 3 );
					}
				}
			} );
			return pd;
		}
	}

	/**
	 * Inflates the options menu, shows share as an action, keeps refresh only when
	 * needRefreshAction is set and replays a refresh animation asked for before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// refreshMenuItem is only set here, so an animation started earlier waits in
		// progressWanted until this point.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( progressWanted )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Asks the manager to load the saved playlist file. The maximum age goes in MAX_AGE_MILLISECS,
	 * and the answer comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist( long oldestAllowedAge )
	{
		Intent intent = new Intent( "com.mivorio.alkitab.Audio366872.PlaylistManager.action.LOAD",
				null, this, Audio366872_PlaylistManager.class );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366872_playlist.json" );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowedAge );

		startService( intent );
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager. A configured but
	 * empty playlist is placed in the static slot first, the manager saves after expanding, and
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.alkitab.Audio366872.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio366872_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Audio366872/playlist_832659_670689_366872";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// Set before startService, as the manager reads the slot when it handles EXPAND.
		Audio366872_PlaylistManager.setLoadedPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366872_track_files );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366872_track_titles );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366872_track_descriptions );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366872_track_types );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.FILENAME", "Audio366872_playlist.json" );
		intent.putExtra( "com.mivorio.alkitab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		// The animation begins now, or when the menu is built if the refresh item is not there
		// yet.
		startRefreshAnimation();
	}

	/**
	 * With no refresh item yet, the request is stored in progressWanted for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			progressWanted = false;
		}
		else
		{
			progressWanted = true;
		}
	}

	/**
	 * Always clears the stored request, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		progressWanted = false;
	}

	/**
	 * Sets up the controls and list, restores track info and menu state from the bundle, reads the
	 * auto-play extra and then gets the playlist. If the manager is busy, its broadcast is
	 * awaited; an expandable playlist is loaded from its saved file; otherwise the playlist is
	 * built at once from resources.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Needed before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio366872_activity_title );

		// The control bar is inflated from a ViewStub; the button lookups below only find views
		// after inflation.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID makes the inflated root keep the id from its own layout
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		// The list and its layout manager must exist before refreshList or any playlist broadcast
		// arrives.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
		{
			appNameId = AppInfo.getAppNameId( this );
		}

		boolean trackInfoPending;
		// Restores the track info dialog state. A saved pending item also counts as pending info,
		// which changes the maximum age used for loading below.
		if ( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null )
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// The restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Menu and refresh state carry over so a rotation during expansion keeps the animation
			// and refresh action.
			progressWanted = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			trackInfoPending = false;
		}

		// The "fromNotification" extra is read but its value is not used.
		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// Auto-play at track 0 is off at the start of every creation.
		pendingAutoPlay = false;

		// Checks whether the manager is already loading or expanding, for example after a rotation
		// mid-load.
		if ( !Audio366872_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio366872_track_types,
					R.array.Audio366872_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Passes 86400000 as the maximum age, or 0 when a track info dialog is showing or
				// being fetched.
				loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
			}
			else
			{
				// A playlist that cannot expand is built synchronously from the four resource
				// arrays with the saved modes, and the list shows it at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Audio366872/playlist_832659_670689_366872";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources( this, R.array.Audio366872_track_files,
						R.array.Audio366872_track_titles,
						R.array.Audio366872_track_descriptions,
						R.array.Audio366872_track_types );
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// Without a bundle the expandable flags are not restored, so they are worked out again
			// from the resources.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio366872_track_types, R.array.Audio366872_track_files );
			}

			// A running expansion gets its refresh animation back.
			if ( Audio366872_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// The rotation is read from the default display and stored.
		Display defaultDisplay = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( defaultDisplay != null )
		{
			rotation = defaultDisplay.getRotation();
		}

		// -1 asks applyToolbarColors for the colours from the toolbar theme.
		applyToolbarColors( -1 );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adLayout );
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus from the saved modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		SubMenu shuffleModeSubMenu = null;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		MenuItem item = null;

		item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			shuffleModeSubMenu = item.getSubMenu();
			if ( shuffleModeSubMenu != null )
			{
				shuffleMode = getSavedShuffleMode();
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					shuffleMode = null;
				}

				// SEQUENTIAL was turned into null above, so only SHUFFLE selects the on item.
				int id = shuffleMode == null ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleModeSubMenu.findItem( id );

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu repeatModeSubMenu = item.getSubMenu();
			if ( repeatModeSubMenu != null )
			{
				// OFF and any other value keep the off item.
				repeatMode = getSavedRepeatMode();

				int id = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				item = repeatModeSubMenu.findItem( id );

				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * handled stays false for repeat changes without a playlist, so the base class also receives
	 * those items
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int action = item.getItemId();
		boolean handled = true;

		switch ( action )
		{
		// Saves the list position first, then starts a full expansion from resources.
		case R.id.refresh:
		{
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		// This entry only shows a toast.
		case R.id.goto_current_track:
		{
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

			break;
		}

		case R.id.shuffle_mode_off:
		{
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
		}
		break;

		case R.id.shuffle_mode_on:
		{
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
		}
		break;

		// The three repeat items need a playlist; without one they fall through to the base class.
		case R.id.repeat_mode_off:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
			}
			else
			{
				handled = false;
			}
		}
		break;

		case R.id.repeat_mode_single:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			}
			else
			{
				handled = false;
			}
		}
		break;

		case R.id.repeat_mode_all:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			}
			else
			{
				handled = false;
			}
		}
		break;

		// Sends the stop action to the service when there is one.
		case R.id.stop:
			if ( audioService != null )
			{
				Intent stopIntent = new Intent( audioService.getStopAction(),
						null, Audio366872.this, audioService.getClass() );
				startService( stopIntent );
			}
			break;

		// Share text prefers the service's now-playing text and shareable uri when it has a
		// prepared track, whatever playlist that track belongs to; then the local current item;
		// then the app name.
		case R.id.share:
		{
			String nowPlayingText = "";
			// A now-playing text equal to no_track does not count as a title.
			if ( audioService != null && audioService.isPrepared() )
			{
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0
						&& !title.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = getString( R.string.listening_to, title );
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.hasShareableUri() )
				{
					if ( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 )
			{
				// Without a prepared service track the local current item is used, when an index
				// is set.
				nowPlayingText = buildNowPlayingText( playlist.getCurrentItem() );
			}

			// With nothing found, the share still says the user is listening to the app.
			if ( nowPlayingText.length() == 0 )
			{
				nowPlayingText = getString( R.string.listening_to, AppInfo.getAppName( Audio366872.this, appNameId ) );
			}

			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );

			startActivity( intent );

			return true;
		}

		default:
			handled = false;
			break;
		}

		// Falls through to the base class only for items not handled here.
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Stores the first fully visible row as "listIndex", plus the playlist's player state and
	 * current index, in this activity's own preferences.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager == null )
		{
			return;
		}

		// NO_POSITION, for an empty list or one with no fully visible row, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( index == RecyclerView.NO_POSITION )
		{
			index = 0;
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putInt( "listIndex", index );

				if ( playlist != null )
				{
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}

				// commit writes synchronously, so the data is on disk before the activity goes on
				// pausing.
				editor.commit();
			}
		}
	}

	/**
	 * Saving here means the list position survives whenever the activity is left.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the position of the first visible item
		savePlaybackState();
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, menu flags and title for recreation. The keys must match
	 * those read in onCreate, "LastBad7Html" included.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// Written only when a fetch is running; onCreate reads a missing parcelable as null.
		if ( pendingTrackItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}

		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll is read from the live view only while the dialog is open; otherwise the key
		// is absent and onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressWanted );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		// Restored into the title bar text in onCreate.
		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * -1 takes the default colour from the toolbar theme; without a theme defaultIconColor keeps
	 * its value. inactiveIconColor is the theme's secondary colour, or the default without a theme
	 */
	private void applyToolbarColors( int color )
	{
		// Without a toolbar theme, -1 leaves the current defaultIconColor in place.
		if ( color == -1 )
		{
			int appearanceId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( appearanceId != 0 )
			{
				color = defaultIconColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, appearanceId ) );
			}
		}
		else
		{
			defaultIconColor = color;
		}

		// playback buttons and times use the default colour; the shuffle and repeat indicators use
		// the inactive one
		inactiveIconColor = defaultIconColor;

		// The inactive colour is worked out from the toolbar theme context with the default colour
		// as its base.
		int appearanceId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( appearanceId != 0 )
		{
			inactiveIconColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, appearanceId ), defaultIconColor );
		}

		ImageView imageView;

		imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultIconColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.pause );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultIconColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( defaultIconColor );
		}

		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( defaultIconColor );
		}

		imageView = (ImageView) findViewById( R.id.prev );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultIconColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.next );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultIconColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( imageView != null )
		{
			imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			imageView.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( defaultIconColor );
		}
	}

	/**
	 * Called with swatch colours. A background of -1 leaves the control bar colour alone; the icon
	 * colour is always passed on, and -1 there makes applyToolbarColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int toolbarBackgroundColor, int toolbarIconsAndTextColor )
	{
		if ( toolbarBackgroundColor != -1 )
		{
			toolbarColor = toolbarBackgroundColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControlsLayout != null )
			{
				musicControlsLayout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarColors( toolbarIconsAndTextColor );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Binds both services and registers the three receivers, each guarded so a repeated onStart
	 * does not bind or register twice, then refreshes the controls from whatever service is
	 * already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a preference changed elsewhere applies when the activity
		// returns.
		playerType = PodcastPreferences.getPlayerType( this );

		// The bind goes out only when no connection exists or is pending; bindRequested stays set
		// until onStop unbinds.
		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			Intent intent = new Intent( "com.mivorio.alkitab.audio.action.START",
					null, this, AudioService.class );
			intent.putExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
			bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
		}
		// cacheBound takes the bindService result, true when the bind was started.
		if ( !cacheBound )
		{
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Service state, text, position, track and error broadcasts reach AudioServiceReceiver
		// only between onStart and onStop.
		if ( serviceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.alkitab.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.alkitab.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.alkitab.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.alkitab.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			serviceReceiver = new AudioServiceReceiver();
			if ( serviceReceiver != null )
			{
				broadcastManager.registerReceiver( serviceReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.alkitab.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// With the service already bound, for example after a stop and start, this shows its state
		// at once.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views so
	 * onStart finds fresh ones.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable && !Audio366872_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		// The task is cancelled before the cache service is unbound, so its loop stops early.
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if ( cacheBound )
		{
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}

		// Also unbinds a bind that was requested but never connected.
		if ( serviceBound || bindRequested )
		{
			unbindService( serviceConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( serviceReceiver != null )
		{
			broadcastManager.unregisterReceiver( serviceReceiver );
			serviceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Cleared so the next refresh looks the views up again.
		titleView = null;
		seekBar = null;

		stopBlink();
		stopRefreshAnimation();
	}

	/**
	 * Cancels any track info fetch and drops the service reference; the binding itself was
	 * released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * On return from the background an expandable playlist is refreshed by the manager's status:
	 * EXPANDED expands again from resources, and SAVED reloads the file with the same maximum age
	 * as onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( !playlistExpandable )
		{
			return;
		}

		AdManager.onActivityRestart();

		PlaylistStatus status = Audio366872_PlaylistManager.getStatus( this );
		if ( status == PlaylistStatus.EXPANDED )
		{
			expandPlaylist();
		}
		else if ( status == PlaylistStatus.SAVED )
		{
			loadPlaylist( 86400000L );
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mivorio.alkitab.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls and ignores every broadcast while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlaylistPlaying() )
			{
				return;
			}

			if ( "com.mivorio.alkitab.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.mivorio.alkitab.extra.STATE" );
				intent.getIntExtra( "com.mivorio.alkitab.extra.PLAYER_TYPE", 0 );
				// The STATE extra must name a PlaybackState constant; valueOf throws on anything
				// else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );

				switch ( state )
				{
				// Preparing shows the new title and the pause button and resets the progress
				// before the track has a duration.
				case Preparing:
					if ( audioService != null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayPauseButtons( true );
					stopBlink();
					if ( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTimeText( "0:00" );
					break;

				// Playing rebuilds the controls, which sets the seek bar max and restarts the
				// one-second poll.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons( true );
					stopBlink();
					break;

				// Paused keeps the position and starts the blinking time.
				case Paused:
					updatePlayPauseButtons( false );
					startBlink();
					break;

				// Stopped resets the progress and blanks a real title; a title already at no_track
				// stays.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons( false );
					stopBlink();

					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( "" );
					}
					break;

				default:
					break;
				}

				// Rows redraw on every state change so each row's play state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.alkitab.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Seek position updates need the seek bar; they are ignored after onStop has
				// cleared it.
				if ( seekBar == null )
				{
					return;
				}

				int progress = intent.getIntExtra( "com.mivorio.alkitab.extra.SEEK_POSITION", 0 );
				seekBar.setProgress( progress );
				setCurrentTimeText( TimeFormatter.format( progress ) );
			}
			else if ( "com.mivorio.alkitab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty text shows no_track. A new text while stopped is blanked when a real
				// title is already showing.
				String nowPlayingText = intent.getStringExtra( "com.mivorio.alkitab.extra.NOW_PLAYING_TEXT" );

				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else
				{
					boolean stopped = audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped;

					if ( stopped && statusText != null
							&& !statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle( nowPlayingText );
			}
			else if ( "com.mivorio.alkitab.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.alkitab.broadcast.ERROR".equals( action ) )
			{
				// Errors are shown in the title line instead of a toast.
				String error = intent.getStringExtra( "com.mivorio.alkitab.extra.ERROR_MESSAGE" );
				if ( error != null )
				{
					setTrackTitle( error );
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one.
	 */
	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;

		if ( titleView == null )
		{
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Takes results from Audio366872_PlaylistManager. LOADED and EXPANDED install the playlist
	 * from the manager's static slot, NOT_LOADED starts an expansion and an ERROR with
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the field is replaced: the service follows the new playlist if
				// it had none or held the old one.
				boolean serviceFollowsPlaylist = audioService != null
						&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The manager hands the playlist over through its static slot, not in the
				// broadcast.
				Playlist loadedPlaylist = Audio366872_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The saved modes are put onto the playlist before the service sees it, and
					// syncServicePlaylist moves the service's current track into it.
					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();
					// Saved back at once.
					savePlaylist();

					// The service gets the new object when it followed the old one, including the
					// case where syncServicePlaylist returned early.
					if ( serviceFollowsPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if ( audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlink();
					}
				}
			}
			else if ( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same hand-over as LOADED without saving; the manager was asked to save after
				// expanding.
				boolean serviceFollowsPlaylist = audioService != null
						&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio366872_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();

					if ( serviceFollowsPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Ends the animation started by expandPlaylist even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.mivorio.alkitab.Audio366872.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// A missing status is ignored; a status that is no PlaylistStatus constant makes
				// valueOf throw.
				String statusString = intent.getStringExtra( "com.mivorio.alkitab.PlaylistManager.extra.STATUS" );
				if ( statusString == null )
				{
					return;
				}

				PlaylistStatus status = PlaylistStatus.valueOf( statusString );

				switch ( status )
				{
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;

				case ERROR_SAVING:
				case ERROR_LOADING:
				default:
					break;
				}
			}
		}
	}

	// brings the cache states of the playlist's items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * must be set before execute; onPreExecute copies the activity's fields for the worker
		 * thread
		 */
		Audio366872 activity;
		/**
		 * Copies of the activity's references taken on the main thread, so the worker keeps to one
		 * snapshot even if the activity's fields change during the run.
		 */
		Playlist playlist;
		AudioService audioService;
		AudioCacheService cacheService;

		/**
		 * AsyncTask runs onPreExecute on the main thread before doInBackground.
		 */
		@Override
		protected final void onPreExecute()
		{
			playlist = activity.playlist;
			audioService = activity.audioService;
			cacheService = activity.cacheService;
		}

		/**
		 * Walks every playlist item the cache tracks and fixes its cache entry against the disk
		 * and the player. A stored downloaded flag whose file is gone is cleared, a DOWNLOADED
		 * state gets its flag or falls back to NONE, queued downloads start when allowed and stale
		 * playing states become STOPPED. The service's current track gets PLAYING, STREAMING or
		 * PAUSED. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;

			// Without a playlist or a bound cache there is nothing to check, and false is
			// returned.
			if ( currentPlaylist != null && cacheService != null )
			{
				// Both conditions are read once for the whole pass.
				boolean storageReady = NetworkUtils.isStorageReadable();
				boolean canDownload = NetworkUtils.isDownloadAllowed();

				if ( audioService != null )
				{
					boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					// When the service plays another playlist, the current item is
					// AudioItem.empty(); each use of isCurrent below is paired with samePlaylist.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// Checks cancellation on each step, so onStop's cancel ends the loop early.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}

						String uri = item.uri;
						boolean isCurrent = item.isSameTrack( currentItem );

						// Items the cache does not track skip the file checks but can still get
						// the current-track state below.
						if ( cacheService.isTracked( uri ) )
						{
							CacheItem cacheItem = cacheService.getCacheItem( uri );
							// The stored flag is trusted only while storage is readable and the
							// cached file exists.
							if ( cacheItem.downloaded )
							{
								if ( !( storageReady && activity.isCachedFileAvailable( cacheItem.fileName ) ) )
								{
									cacheService.setDownloadedFlag( uri, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A DOWNLOADED state without the flag gets the flag back if the
								// file exists, and is reset to NONE otherwise.
								if ( storageReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									cacheService.setDownloadedFlag( uri, true );
								}
								else
								{
									cacheService.setStatus( uri, CacheItem.CacheState.NONE );
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued items start downloading only when downloads are allowed and
							// the item is downloadable and not live.
							if ( canDownload && status == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									cacheService.download( item.uri );
								}
							}
							else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
									&& ( !samePlaylist || !isCurrent ) )
							{
								cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}

						// The service's current track of this playlist gets its state from the
						// player; a service that is neither playing nor paused leaves it as it is.
						if ( samePlaylist && isCurrent )
						{
							CacheItem.CacheState newStatus;
							if ( audioService.isPlaying() )
							{
								newStatus = audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if ( !audioService.isPaused() )
								{
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}

							cacheService.setStatus( uri, newStatus );
							changed = true;
						}
					}
				}
				else
				{
					// Without the service only the downloaded flag and DOWNLOADED state are
					// checked against the disk.
					int count = playlist.size();

					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}

						String uri = item.uri;
						if ( cacheService.isTracked( uri ) )
						{
							CacheItem cacheItem = cacheService.getCacheItem( uri );
							// A flag backed by an existing file needs no change; any other tracked
							// item that gets this far counts as changed.
							if ( cacheItem.downloaded )
							{
								if ( storageReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									continue;
								}
								cacheService.setDownloadedFlag( uri, false );
							}
							else
							{
								// Items in any state other than DOWNLOADED and without the flag
								// are left alone.
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								{
									continue;
								}
								if ( storageReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									cacheService.setDownloadedFlag( uri, true );
								}
								else
								{
									cacheService.setStatus( uri, CacheItem.CacheState.NONE );
								}
							}
							changed = true;
						}
					}
				}
			}
			else if ( playlist != null )
			{
				AudioCacheService service = cacheService;
			}

			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list only when the pass changed something and
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
