package com.mivorio.alkitab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its play cursor, shuffle order and repeat mode. The playlist
 * managers read and write it through PlaylistLoader and build it through PlaylistExpander.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/** The list is expanded by its playlist manager without the user asking. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Unique per screen: the screen's asset path. */
	public final String id;
	public final String title;
	/** The asset folder; an asset track's file is folder + "/" + uri. */
	public final String folder;
	public String ownerClassName;
	// Playlist metadata as named in XSPF.
	public String creator;
	public String annotation;
	public String image;
	public String info;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state when a page last handed this list over, kept with the list position. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Item indexes in play order while shuffled; null until the first shuffle. */
	private int[] shuffleOrder;

	Playlist(String id, String title, String folder, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = folder;
		this.items = items;
	}

	/** Lists keep no shared state, so there is nothing to prepare before they are compared. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 while no track is chosen. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The offline cache keys its entries by track uri. */
	public String getItemKey(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * Steps to the next track in play order. A track that ends under ONE_TRACK stays, while a
	 * manual step leaves it; at the end of the list only a repeat mode starts over. Returns false
	 * when nothing comes next.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF || items.isEmpty()) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Steps back in play order, the mirror of next. */
	public boolean previous() {
		int position = currentIndex == -1 ? items.size() : positionOf(currentIndex);
		position--;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF || items.isEmpty()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Draws a new play order, used while the shuffle mode is SHUFFLE. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size();
	}

	private int positionOf(int index) {
		if (isShuffled()) {
			for (int i = 0; i < shuffleOrder.length; i++) {
				if (shuffleOrder[i] == index) {
					return i;
				}
			}
			return -1;
		}
		return index;
	}

	private int indexAt(int position) {
		return isShuffled() ? shuffleOrder[position] : position;
	}

	/** The very same list object, so its indexes need no mapping. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same screen's list, though perhaps loaded or expanded again. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list in the same play order, so it needs no new shuffle. */
	public boolean hasSameOrder(Playlist other) {
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(indexAt(i)).isSameTrack(other.items.get(other.indexAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/** Whether a screen's arrays name a podcast feed, which only its playlist manager can expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlaylistExpander.TYPE_PODCAST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: in a screen from its resource arrays, in a playlist manager from the
	 * same arrays with each podcast feed fetched and expanded into its episodes.
	 */
	public static class PlaylistExpander implements Cancellable {

		// The track types of the screens' AudioNNNNNN_track_types arrays. The file of a podcast
		// entry is the url of an RSS feed.
		static final String TYPE_ASSET = "asset";
		static final String TYPE_REMOTE = "remote";
		static final String TYPE_LIVE = "live";
		static final String TYPE_PODCAST = "podcast";

		private static final int TIMEOUT_MILLIS = 15000;
		// A manager builds the expanded list from the id alone; the owner that the page gave the
		// list it expands from goes on with the id, and into the saved file.
		private static final Map<String, String> OWNERS = Collections.synchronizedMap(new HashMap<String, String>());

		public String id;
		public String title;
		/** The asset folder; it is the id too when no id is given. */
		public String path;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String creator;
		public String annotation;
		public String image;
		public String info;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			if (context instanceof Activity) {
				title = String.valueOf(((Activity) context).getTitle());
			}
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** The fixed tracks of a screen's arrays; a screen with podcast feeds uses its manager. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds one track per entry of the parallel arrays, and one per episode of a podcast feed. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					final String title = i < titles.length ? titles[i] : null;
					final String description = i < descriptions.length ? descriptions[i] : null;
					final String type = i < types.length ? types[i] : "";
					if (TYPE_PODCAST.equals(type)) {
						addFeed(files[i]);
					} else if (TYPE_ASSET.equals(type)) {
						items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.ASSET));
					} else if (TYPE_REMOTE.equals(type)) {
						items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.REMOTE));
					} else if (TYPE_LIVE.equals(type)) {
						items.add(new AudioItem(files[i], title, description, AudioItem.TrackType.LIVE));
					} else {
						throw new IOException("Unknown track type " + type);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				if (!cancelled) {
					e.printStackTrace();
				}
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			try (InputStream in = conn.getInputStream()) {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				boolean inItem = false;
				String enclosure = null;
				String title = null;
				String description = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
						event = parser.next()) {
					final String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							enclosure = null;
							title = null;
							description = null;
						} else if (inItem && "enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if (inItem && "title".equals(name)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							description = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An episode without an enclosure has nothing to play.
						if (enclosure != null) {
							items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.REMOTE));
						}
					}
				}
			} finally {
				conn.disconnect();
				connection = null;
			}
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			final String playlistId = id != null ? id : path;
			final Playlist playlist = new Playlist(playlistId, title, path != null ? path : playlistId,
					new ArrayList<>(items));
			if (ownerClassName != null) {
				OWNERS.put(playlistId, ownerClassName);
			}
			playlist.ownerClassName = OWNERS.get(playlistId);
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.info = info;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Also breaks off a feed download under way. */
		@Override
		public void cancel() {
			cancelled = true;
			final HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist to, and reads it back from, a JSON file in the app's own storage, with the
	 * time it was saved so that a manager can tell a fresh list from a stale one.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** Set to CANCELLED by the manager's main thread to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in System.currentTimeMillis() time. */
		public long timestamp;

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		private final Playlist playlist;
		private JSONObject body;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its save time. A missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			LoaderState current;
			do {
				current = state;
				if (current == LoaderState.CANCELLED) {
					return;
				}
			} while (!STATE.compareAndSet(this, current, LoaderState.RUNNING));
			try {
				final JSONObject file;
				try (InputStream in = context.openFileInput(filename)) {
					file = new JSONObject(readAll(in));
				}
				timestamp = file.getLong("savedTimeMillis");
				body = file.getJSONObject("playlist");
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the loaded file. */
		public Playlist createPlaylist(Context context) throws IOException {
			if (body == null) {
				return null;
			}
			try {
				final JSONArray jsonItems = body.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < jsonItems.length(); i++) {
					final JSONObject it = jsonItems.getJSONObject(i);
					final AudioItem item = new AudioItem(it.optString("uri", null), it.optString("title", null),
							it.optString("description", null), AudioItem.TrackType.valueOf(it.getString("type")));
					item.artist = it.optString("artist", null);
					item.album = it.optString("album", null);
					item.year = it.optString("year", null);
					items.add(item);
				}
				final Playlist result = new Playlist(body.optString("id", null), body.optString("title", null),
						body.optString("folder", null), items);
				result.ownerClassName = body.optString("ownerClassName", null);
				result.creator = body.optString("creator", null);
				result.annotation = body.optString("annotation", null);
				result.image = body.optString("image", null);
				result.info = body.optString("info", null);
				result.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
				result.currentIndex = body.getInt("currentIndex");
				final JSONArray order = body.optJSONArray("shuffleOrder");
				if (order != null) {
					result.shuffleOrder = new int[order.length()];
					for (int i = 0; i < order.length(); i++) {
						result.shuffleOrder[i] = order.getInt(i);
					}
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				final JSONArray jsonItems = new JSONArray();
				for (AudioItem item : playlist.items) {
					jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("creator", playlist.creator).put("annotation", playlist.annotation)
						.put("image", playlist.image).put("info", playlist.info)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", jsonItems);
				if (playlist.shuffleOrder != null) {
					final JSONArray order = new JSONArray();
					for (int index : playlist.shuffleOrder) {
						order.put(index);
					}
					json.put("shuffleOrder", order);
				}
				final String text = new JSONObject().put("savedTimeMillis", System.currentTimeMillis())
						.put("playlist", json).toString();
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(text.getBytes("UTF-8"));
				}
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** A cancel from the other thread wins over the outcome. */
		private void finish(LoaderState outcome) {
			STATE.compareAndSet(this, LoaderState.RUNNING, outcome);
		}

		private static String readAll(InputStream in) throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}
}
