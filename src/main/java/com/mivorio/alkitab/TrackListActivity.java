/*
 * Lists a page's tracks, plays a tapped one through AudioService and shows a track's info.
 * onCreate registers for the page manager's three broadcasts and binds the player. A list with a
 * feed comes from the manager: LOAD first, then EXPAND from the arrays if it reports none loaded.
 * Any other list is built from the arrays at once. Choosing the info entry in a row's context menu
 * stores the item and shows progress dialog 3, whose preparation starts one of three info tasks.
 * Their results go to the page's helper classes, and showTrackInfo fills and shows dialog 2 from a
 * stream's status.
 */
package com.mivorio.alkitab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the pages that only list their tracks: it gets the list through the page's playlist
 * manager, plays a tapped track through AudioService and shows a track's info in dialog 2. A page
 * names its manager, arrays and row, and the helper classes that take the info as it comes in.
 */
public abstract class TrackListActivity extends MivorioActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Extras are keyed under PlaylistManager.extra. without the page name, unlike the actions and
	 * broadcasts, which are built on prefix.
	 */
	private static final String EXTRA = "com.mivorio.alkitab.PlaylistManager.extra.";
	/**
	 * Context menu group of the track info entry; the entry's item id carries the row position,
	 * which onContextItemSelected reads back.
	 */
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Static, so one checker is shared by every page built on this class.
	 */
	private static final ParentChecker parentChecker = new ParentChecker();

	private final String name;
	private final Class<?> managerClass;
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;
	private final int rowLayoutRes;
	/**
	 * com.mivorio.alkitab.<name>.PlaylistManager., so each page sends actions to and hears
	 * broadcasts from its own manager only.
	 */
	private final String prefix;

	/**
	 * Created with the page, so posted tasks run on the thread that built it.
	 */
	private final Handler handler = new Handler();
	private RecyclerView recyclerView;
	/**
	 * Null until the manager broadcasts a list for a page with a feed; taps and the context menu
	 * check it.
	 */
	private Playlist playlist;
	/**
	 * Set once in onCreate; it also decides whether the refresh entry is offered.
	 */
	private boolean expandable;
	/**
	 * Set on connection and cleared on disconnection; taps are ignored while it is null.
	 */
	private AudioService audioService;
	/**
	 * Inflated when dialog 2 is first created; updateTrackInfoViews does nothing before that.
	 */
	private View trackInfoView;
	/**
	 * Kept so a cancelled progress dialog or onDestroy can cancel it; releaseTrackInfo clears it.
	 */
	private TrackInfoTask<?, ?> infoTask;
	/**
	 * The item picked from the context menu, read when dialog 3 is prepared.
	 */
	private AudioItem pendingItem;

	/** The url of the last live stream whose status could not be had; its info is not fetched again. */
	String lastBadHtml;
	/** Set while dialog 2 shows the fields below. */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Status lines of a live stream, empty when no status was had.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The other two broadcasts, loaded and expanded, leave the list in the manager's slot.
			Playlist managerPlaylist = getManagerPlaylist();
			// The slot is read first but only used for the loaded and expanded broadcasts, where a
			// null slot keeps the list already shown. A manager with no saved list is told to
			// expand one, and its EXPANDED broadcast then lands in the other branch.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (managerPlaylist != null) {
				playlist = managerPlaylist;
				showList();
			}
		}
	};

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The subtitle is updated at once, since the player may already be on this page's
			// list.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			refreshPlaybackViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	/** name is the page's class name, e.g. "Audio365950": its manager's actions and files are named after it. */
	protected TrackListActivity(String name, Class<?> managerClass, int titleRes, int filesRes, int titlesRes,
			int descriptionsRes, int typesRes, int rowLayoutRes) {
		this.name = name;
		this.managerClass = managerClass;
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayoutRes = rowLayoutRes;
		// For example, name Audio365950 gives com.mivorio.alkitab.Audio365950.PlaylistManager.
		this.prefix = "com.mivorio.alkitab." + name + ".PlaylistManager.";
	}

	/** The manager's static slot: the list it loaded or expanded, or the one it is to expand. */
	protected abstract Playlist getManagerPlaylist();

	/**
	 * Called by expandPlaylist with a fresh skeleton before the manager is asked to expand it.
	 */
	protected abstract void setManagerPlaylist(Playlist playlist);

	/** Takes a live stream's status, or the url and code of a failed fetch. */
	protected abstract MetadataFetchTask.DownloadListener newStreamStatusListener(AudioItem item);

	/** Takes a track's tags. */
	protected abstract TrackInfoListener newTagsListener(AudioItem item);

	/** Shows the item's own title and description when its info can't be fetched. */
	protected abstract Runnable newFallbackTask(AudioItem item);

	/** Tells that no info could be had. */
	protected abstract Runnable newFailureTask();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Registered before LOAD is sent, so the manager's reply cannot come with no receiver in
		// place.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
		// Binding is asynchronous: audioService stays null until playerConnection is called.
		bindService(new Intent(this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
		// Only the manager can fetch a podcast feed; a list without one is built here.
		expandable = Playlist.isExpandable(this, typesRes, filesRes);
		if (expandable) {
			// Asks the manager for the saved list named after the page, with a day in milliseconds
			// as its maximum age; the answer comes back as one of the three broadcasts.
			Intent intent = new Intent(prefix + "action.LOAD", null, this, managerClass);
			intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(intent);
		} else {
			// Built synchronously from the four arrays, so the list shows before onCreate returns.
			playlist = newExpander().fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
			showList();
		}
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// Cancelled with interruption, so AsyncTask calls onCancelled instead of onPostExecute
			// and no result reaches the destroyed page.
			infoTask.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
		unbindService(playerConnection);
		super.onDestroy();
	}

	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The path joins the page name, a fixed middle and the name without its first five
		// characters. Audio365950 gives Audio365950/playlist_832659_670689_365950; a name shorter
		// than five characters throws.
		expander.path = name + "/playlist_832659_670689_" + name.substring("Audio".length());
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	/** The manager expands the list skeleton in its slot from the arrays, then saves it. */
	private void expandPlaylist() {
		// The skeleton goes into the slot before the intent is sent, because the manager expands
		// the list it finds there.
		setManagerPlaylist(newExpander().build());
		Intent intent = new Intent(prefix + "action.EXPAND", null, this, managerClass);
		intent.putExtra(EXTRA + "FILES_RES_ID", filesRes);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titlesRes);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesRes);
		intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
		// Written to the same file that LOAD reads, so a later start loads the expanded list.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showList() {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (expandable) {
			menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Refresh expands from the arrays again even when a saved list was loaded.
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Taps made before the player is bound or the list has arrived, and taps outside the list,
		// are dropped.
		if (audioService == null || playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		// The index is set on the shared list before the player gets it, and also sent as an extra
		// with the play action the player names.
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.mivorio.alkitab.extra.TRACK_INDEX", position);
		startService(intent);
		// The subtitle follows at once, since the player's list is now this page's.
		refreshPlaybackViews();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			// Item id is the row position; only this group is handled below, and other groups go
			// to the parent.
			menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != GROUP_TRACK_INFO || playlist == null) {
			return super.onContextItemSelected(item);
		}
		// The item is looked up from the position stored as the menu item's id; showing dialog 3
		// then starts the fetch from its preparation.
		pendingItem = playlist.getItem(item.getItemId());
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, null).create();
				// Dismissing clears the flag, so showing dialog 2 again does not refill it from
				// old fields until showTrackInfo sets the flag once more.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return dialog;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the task and forgets the item; removing the dialog makes the
				// next request build a new one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
						}
						releaseTrackInfo();
						removeDialog(3);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// This runs on every showDialog, not only the first. So each show of dialog 3 starts a new
		// fetch, and each show of dialog 2 refills it.
		if (id == 2 && showingTrackInfo) {
			updateTrackInfoViews();
		} else if (id == 3) {
			startTrackInfo(pendingItem);
		}
	}

	/** Starts the task that suits the track; its result goes to the page's helper classes. */
	private void startTrackInfo(final AudioItem item) {
		if (item == null) {
			// Posted rather than run, so it runs after the current showDialog(3) has returned, not
			// inside its preparation.
			handler.post(newFailureTask());
		} else if (item.type.isLiveStream()) {
			// A stream whose status could not be had before goes straight to the item's own text,
			// with no new request. The field holds one url, so another failing stream replaces it.
			if (item.uri.equals(lastBadHtml)) {
				handler.post(newFallbackTask(item));
				return;
			}
			final MetadataFetchTask.DownloadListener listener = newStreamStatusListener(item);
			// The page's listener is wrapped so that a real failure also ends the pending state
			// and reports it; a cancelled fetch is only passed on.
			MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
				@Override
				public void onDownloadComplete(DownloadResult result) {
					listener.onDownloadComplete(result);
				}

				@Override
				public void onDownloadFailed(String url, int code) {
					listener.onDownloadFailed(url, code);
					// A cancelled fetch belongs to a dialog that is gone already.
					if (code != MetadataFetchTask.CANCELLED) {
						releaseTrackInfo();
						newFailureTask().run();
					}
				}
			});
			infoTask = task;
			task.execute(item.uri);
		} else {
			final TrackInfoListener listener = newTagsListener(item);
			// The tag title is not passed on; TrackInfo has no field for it.
			TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfoReady(String title, String artist, String album, String year) {
					TrackInfo info = new TrackInfo();
					info.artist = artist;
					info.album = album;
					info.year = year;
					listener.onTrackInfoLoaded(info);
				}

				@Override
				public void onTrackInfoFailed() {
					newFallbackTask(item).run();
				}
			};
			if (item.isAsset()) {
				try {
					// Assets are opened under the list's folder: folder music and uri a.mp3 give
					// music/a.mp3. An asset that cannot be opened falls back to the item's own
					// text.
					AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
					AssetInfoTask task = new AssetInfoTask(tagsListener);
					infoTask = task;
					task.execute(afd);
				} catch (IOException e) {
					handler.post(newFallbackTask(item));
				}
			} else {
				// Anything not an asset is read by url or local path; a null result from the task
				// becomes onTrackInfoFailed and so the fallback.
				StreamMetadataTask task = new StreamMetadataTask(tagsListener);
				infoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/** Shows a live stream's status in dialog 2, or only the item's own text without one. */
	void showTrackInfo(AudioItem item, DownloadResult result) {
		// Closes the progress dialog and clears the pending state before the fields are set.
		removeDialog(3);
		releaseTrackInfo();
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		// Compared with != to what empty() returns, so only that same instance counts as no
		// status.
		if (result != null && result != DownloadResult.empty()) {
			String lines = System.getProperty("line.separator");
			// A song title goes after a blank line: item Radio with song Song gives Radio, an
			// empty line, then Song.
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lines + lines + result.getSongTitle();
			}
			// Five lines: online state (any nonzero value counts as online), current and unique
			// listeners, peak, maximum and bitrate, each from a formatted string resource.
			trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lines + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lines + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lines + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lines + getString(R.string.metadata_bitrate, result.bitrate);
		}
		// Streams have no tags, so these sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		// On the first show trackInfoView is still null and this does nothing; dialog 2's
		// preparation fills it once the flag below is set.
		updateTrackInfoViews();
		showingTrackInfo = true;
		refreshPlaybackViews();
		showDialog(2);
	}

	/** The info task has ended: nothing is pending. */
	void releaseTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** Fills dialog 2 from the track info fields, each section only when it has text, scrolled to the top. */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		// A null or empty title shows the no-title string instead.
		String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
		showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
		showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
		showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
		showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
		// Dialog 2 is reused, so it starts at the top rather than where the last track was
		// scrolled.
		trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	private void showSection(String text, int headingId, int lineId, int textId) {
		// Null and empty count alike; heading, line and text are shown or hidden together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** Shows under the page title the track the player is on, while it plays this page's list. */
	void refreshPlaybackViews() {
		// Reference comparison: only the very Playlist object this page gave the player counts.
		AudioItem item = audioService != null && playlist != null && audioService.getPlaylist() == playlist
				? playlist.getCurrentItem() : null;
		// A null subtitle clears it while the player is on another list or none.
		getSupportActionBar().setSubtitle(item != null ? item.title : null);
	}
}
