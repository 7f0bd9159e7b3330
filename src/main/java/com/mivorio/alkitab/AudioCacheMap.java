package com.mivorio.alkitab;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track uri. It is saved to and loaded from that file in
 * the app's private storage; the downloaded tracks themselves live in the cache folder.
 */
public class AudioCacheMap {

	/** Told how a deletion went for the item's key. */
	public interface DeleteCallback {
		void onResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int VERSION = 1;

	public CacheServiceHandle.StatusListener statusListener;
	public DeleteCallback deleteCallback;

	// Savers and loaders read a map on their own threads while the service changes it.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded;
	}

	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/** The cached file's full path, or "" when no file name is recorded. */
	public String getFilePath(String key) {
		String name = getItem(key).fileName;
		if (name == null || name.length() == 0) return "";
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The cache folder: the one Context.getExternalFilesDir("audio_cache") names, built here
	 * because the map has no Context.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.alkitab/files/audio_cache").getPath();
	}

	/** The uri's MD5 in hex, keeping the extension of its last segment so players know the type. */
	public String makeFileName(String uri) {
		StringBuilder name = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String path = Uri.parse(uri).getLastPathSegment();
		int dot = path != null ? path.lastIndexOf('.') : -1;
		if (dot >= 0 && path.length() - dot <= 5) name.append(path.substring(dot));
		return name.toString();
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Every set counts as a change, so the listener is told even when the state stays the same. */
	public void setStatus(String key, CacheItem.CacheState state) {
		if (key == null) return;
		item(key).state = state;
		if (statusListener != null) statusListener.onStatusChanged(key, state);
	}

	public void setDownloaded(String key, boolean downloaded) {
		if (key != null) item(key).downloaded = downloaded;
	}

	public void setFileName(String key, String fileName) {
		if (key != null) item(key).fileName = fileName;
	}

	public void setProgress(String key, int progress) {
		if (key != null) item(key).progress = progress;
	}

	/** Takes in the other map's items; where both hold a key, the other's item wins. */
	public void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	/** Replaces this map's items with those saved in the app-private file fileName. */
	public void load(Context context, String fileName, Cancellable cancel) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			if (in.readInt() != VERSION) throw new IOException("unknown cache file version");
			items.clear();
			for (int count = in.readInt(); count > 0 && !cancel.isCancelled(); count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				items.put(key, item);
			}
		}
	}

	/**
	 * Writes the items to the app-private file fileName. It writes a side file first and renames
	 * it, so a cancelled or failed save leaves the last good file in place.
	 */
	public void save(Context context, String fileName, Cancellable cancel) throws IOException {
		ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		String partName = fileName + ".part";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
			out.writeInt(VERSION);
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (cancel.isCancelled()) break;
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
		if (cancel.isCancelled()) {
			context.deleteFile(partName);
		} else if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("cannot write " + fileName);
		}
	}
}
