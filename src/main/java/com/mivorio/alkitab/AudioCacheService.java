/*
 * Keeps the record of downloaded audio files for one selected cache file and reports every change
 * to the rest of the app as local broadcasts. Requests arrive as start intents or as calls through
 * the binder. The work goes to other services: FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater. Their replies come back as local broadcasts to four inner receivers
 * registered in onCreate. Maps are shared with those services through a static registry keyed by
 * file name. activeDownloads keeps a foreground notification alive while downloads run; when it
 * drops to zero, the current map is saved if it changed.
 */
package com.mivorio.alkitab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map at a time is current: cacheMap, named by currentFileName. The receivers, the lifecycle
 * callbacks and the public actions all read and write these fields without locks. This works
 * because the service callbacks and LocalBroadcastManager deliveries run on the main thread.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {
    /**
     * Set in onCreate, and every broadcast and receiver registration goes through it, so no method
     * that broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Optional second listener for item state changes; it is checked for null before each call.
     */
    private CacheServiceHandle.StatusListener externalListener;
    /**
     * Installed as the statusListener of whichever map is current (onCreate, switchCache and the
     * merge path in the loader receiver). Stamping lastModified first makes isModified true, so
     * the next saveIfModified writes the map. For example, with lastSaved 1000 and a change at
     * 1500, 1500 > 1000 and the map counts as modified.
     */
    private CacheServiceHandle.StatusListener cacheListener = new CacheServiceHandle.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastModified = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the state as its enum constant name and the item's key in FILE, so
            // they must turn the name back with CacheItem.CacheState.valueOf.
            intent.putExtra("com.mivorio.alkitab.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.alkitab.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Milliseconds since the epoch of the last item change or merge; both timestamps start at 0,
     * so a fresh service counts as unmodified until the first change.
     */
    private long lastModified;
    /**
     * Set only when the saver confirms a save of savingFileName; a cancelled or failed save leaves
     * it alone, so the map stays modified and is saved again later.
     */
    private long lastSaved;
    /**
     * Empty means no file has been chosen yet; selectFile then adopts the requested file and
     * merges the entries gathered so far into it.
     */
    private String currentFileName = "";
    /**
     * File name handed to the running saver. It is used to match the saver's replies and to stop a
     * second save of the same file while one is running.
     */
    private String savingFileName;
    /**
     * File name handed to the running loader, so a repeated loadCache of the same name does not
     * start a second load.
     */
    private String loadingFileName;
    /**
     * A load asked for while the same file was being saved. The saver receiver replays it once the
     * save ends, whatever the outcome.
     */
    private String pendingFileName = "";

    /**
     * Process-wide registry that lets the saver and loader services find a map by file name. It is
     * created lazily on the first put; ConcurrentHashMap allows access from any thread without
     * outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored, a null map removes the entry, and a map for a name already
     * present replaces the old one.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Receives delete results that the map reports itself: success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance, before onCreate; it has no statusListener until onCreate attaches
     * cacheListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Saves only when a change is newer than the last confirmed save; startSaver also does nothing
     * while currentFileName is empty or a save of that file is running.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Obtained in onCreate and used both for the channel and for progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update edits the same notification instead of
     * making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Writes the flag "notfound_" plus the file name into the private "AudioCacheService"
     * preferences; mergeCache reads the same key and will not ask to merge that file again. apply
     * writes in the background, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the saver's replies. A reply is acted on only when its FILENAME equals
     * savingFileName, so a reply for a save that was superseded by a later one is ignored. All
     * three outcomes clear savingFileName and then start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            // Stamping lastSaved with the current time makes isModified false until the next
            // status change.
            if ("com.mivorio.alkitab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaved = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.alkitab.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(savedIntent);
                    // Must be cleared before the deferred load: loadCache defers any name equal to
                    // savingFileName, so leaving it set would park the same load again.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.alkitab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else  if ("com.mivorio.alkitab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registers the map under fileName before starting the saver, so the saver can fetch it
     * through getCacheMap. A request for the file already being saved is dropped. A different file
     * replaces savingFileName: if "a" is saving and "b" is asked for, a later SAVED reply for "a"
     * no longer matches and is ignored. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later, and startService before.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0
                && map != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the file is being saved, the load is parked in pendingFileName and the saver receiver
     * starts it later, so the loader never reads a file that is half written. A load of the name
     * already loading is skipped. The result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && fileName.equals(savingFileName)) {
            pendingFileName = fileName;
            return;
        }
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Once the load has really started, a parked request for the same file is no longer
            // needed.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }


    /**
     * Makes fileName current. With no registered map, an empty map is created, registered and a
     * load is started; the LOADED reply later calls back here with doSave true. With a registered
     * map, that map is adopted: both listeners are moved onto it and, when doSave is set, the
     * previous current map's entries are merged into it. currentFileName changes at once, even
     * though the load finishes later.
     */
    private void switchCache(String fileName, boolean doSave) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteCallback = mapListener;
            map.statusListener = cacheListener;
            if (doSave) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * True when the latest change or merge is newer than the latest confirmed save, compared in
     * milliseconds.
     */
    private boolean isModified() {
        return lastModified > lastSaved;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads that hold the foreground notification. Every place that lowers it clamps it at 0,
     * and when it reaches 0 the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this service is tracking, or null when there are none; each removal site
     * sets it back to null once it is empty.
     */
    private Set<String> pendingDownloads;

    /**
     * The channel id "audio_cache" matches the channel onCreate makes on Android O and later.
     * Because it only alerts once and is ongoing, the frequent progress updates stay silent and
     * the user cannot swipe the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. caFileName is the cache file name recorded when the
     * download started, and isCurrent says whether that file is still the current one. An event
     * updates the current map only when isCurrent is true or the map already tracks the uri; other
     * events are dropped, except that finished downloads for another file are passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String caFileName = intent.getStringExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = caFileName != null && caFileName.equals(currentFileName);

            // Downloads announced by the downloader are marked pending here too, so their later
            // DOWNLOADED, CANCELLED or ERROR events lower activeDownloads.
            if ("com.mivorio.alkitab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.alkitab.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.alkitab.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.alkitab.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.alkitab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.alkitab.extra.TO_PATH");
                        // Forwarded means the download belonged to another cache file and has a
                        // target path. Autoplay and the DOWNLOADED broadcast are then left to
                        // AudioCacheUpdaterReceiver, which does both when the updater reports
                        // SAVED.
                        boolean forwarded = !isCurrent && caFileName != null && caFileName.length() > 0
                                && toPath != null && toPath.length() > 0;
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay
                        if (!forwarded && intent.getBooleanExtra("com.mivorio.alkitab.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed on the next lines; afterwards isPending
                        // would always be false.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (!forwarded) broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads active, the first to finish leaves 1 and
                        // the notification stays; the second brings it to 0, saves a modified map
                        // and removes the notification with stopForeground(true).
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started for a different cache file, so the updater must set
                    // the downloaded flag in that file's map. This runs even when the current map
                    // also tracks the uri.
                    if (!isCurrent) {
                        // Need to execute AudioCacheUpdater, so we mark the downloaded flag in different cache map
                        String toPath = intent.getStringExtra("com.mivorio.alkitab.extra.TO_PATH");
                        if (caFileName != null && caFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent caIntent = new Intent("com.mivorio.alkitab.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copying all original extras carries AUTOPLAY, AUTOPLAY_INTENT and
                            // TIMESTAMP along; KEY and PATH are then added under the updater's own
                            // names.
                            if (intent != null) caIntent.putExtras(intent.getExtras());
                            caIntent.putExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME", caFileName);
                            caIntent.putExtra("com.mivorio.alkitab.extra.KEY", fromUri);
                            caIntent.putExtra("com.mivorio.alkitab.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, caIntent);
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.alkitab.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.alkitab.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.alkitab.extra.TO_PATH");
                    String customMessage = "";
                    if (toPath != null) {
                        // The text is the last path segment: "/data/cache/abc.mp3" shows
                        // "abc.mp3". A backslash is tried only when there is no forward slash, and
                        // a path with neither is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
                        customMessage = toPath;
                        if (lastSlash >= 0) customMessage = toPath.substring(lastSlash + 1);
                    }

                    // A missing TOTAL_BYTES gives setProgress(0, 0, false), which shows no
                    // progress bar, only the text.
                    Notification notification = getNotificationBuilder()
                            .setContentText(customMessage)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground in startDownload, so this updates the foreground
                    // notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.alkitab.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.alkitab.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the downloader's message travels in extra.FILE.
                        // broadcastErrorMessage instead puts the message in ERROR_MESSAGE and the
                        // item's key in FILE, so receivers must handle both layouts.
                        errorIntent.putExtra("com.mivorio.alkitab.extra.FILE", errorMessage);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads finished for another cache file. Only
     * keys still in pendingDownloads lower activeDownloads. When the current map also tracked the
     * uri, FileDownloaderReceiver has already removed the key, so isPending is false here and the
     * count is not lowered twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.mivorio.alkitab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.alkitab.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.alkitab.extra.PATH");

                    // Autoplay
                    if (intent.getBooleanExtra("com.mivorio.alkitab.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // Even a download that this service is not tracking is announced, so
                        // listeners still learn of it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.alkitab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.alkitab.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else  if ("com.mivorio.alkitab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.alkitab.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies, both for plain loads started by loadCache and for merges
     * started by mergeCache, which carry MERGE_AND_DELETE set to true.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.alkitab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.alkitab.extra.MERGE_AND_DELETE", false);
                    // Merge: the other file's freshly loaded map takes in the current map's
                    // entries and becomes the current map under currentFileName. The other file is
                    // then deleted from disk, flagged as not found and dropped from the registry,
                    // so its data survives only inside the current map.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current file into itself is skipped.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteCallback = mapListener;
                                map.statusListener = cacheListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;

                                // putCacheMap ignores an empty name, so before any file is
                                // selected the merged map is current but is not registered.
                                putCacheMap(currentFileName, cacheMap);

                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file without giving a callback
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagging the file keeps mergeCache from asking for it again,
                                // even if the background delete fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counts the merge as a change, so the merged map is written on the
                            // next saveIfModified.
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; if the user
                        // switched away meanwhile, the reply is ignored.
                        if (fileName.equals(currentFileName)) {
                            // doSave true merges the entries gathered in the empty placeholder map
                            // while loading into the loaded map before it becomes current.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) pendingFileName = "";
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.alkitab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.alkitab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.alkitab.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else  if ("com.mivorio.alkitab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.alkitab.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each of these three setters does nothing when there is no map, as after onDestroy.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, state);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setDownloadedFlag(String fromUri, boolean value) {
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, value);
    }

    ///// broadcasts

    final void broadcastLoaded(String fileName) {
        // Every broadcast carries CATEGORY_DEFAULT, and an intent matches a filter only if each of
        // its categories is in the filter, so receivers must add that category as onCreate does.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for every finished download that is not forwarded, and from the updater path for
     * forwarded ones.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.alkitab.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra tells this generic error apart from broadcastErrorMessage, which puts
     * the item's key there.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Also used for failed deletes, where the key is the uri and the message names the local path.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.alkitab.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The key goes in FROM_URI and the deleted local path in TO_PATH, the same layout as the
     * DOWNLOADED broadcast.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.alkitab.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.alkitab.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.alkitab.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    ///// Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The order matters: localBroadcast is needed by every registration below, and the channel
        // must exist before startForeground can post a notification on Android O and later.
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY instance is replaced with a fresh one before the listener
        // is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        cacheMap.statusListener = cacheListener;

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.alkitab.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.alkitab.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.alkitab.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.alkitab.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.alkitab.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.alkitab.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.alkitab.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.alkitab.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // savingFileName and loadingFileName start as empty strings when their receivers
                // are registered; before that they are null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.alkitab.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.alkitab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.alkitab.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.alkitab.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.alkitab.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.alkitab.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.alkitab.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can change state during teardown. Clearing
     * savingFileName lets the final saveIfModified start even if an earlier save never answered.
     * The map stays in the static registry that startSaver filled, so the saver can still read it
     * after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // Detaching the listeners and dropping the map makes the public getters and setters no-ops
        // after destruction.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action and ignores unknown actions. START_NOT_STICKY means the
     * system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.alkitab.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.alkitab.AudioCache.action.SAVE_CACHE")) {
            {
                String fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
                // With no FILENAME extra and currentFileName "x", the save goes to "x"; with both
                // empty, startSaver does nothing.
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save happens only when isModified is true.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.alkitab.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isModified()) {
                    saveCache(fileName);
                }
            }
        } else if (action.equals("com.mivorio.alkitab.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.alkitab.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.alkitab.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.alkitab.AudioCache.action.DOWNLOAD")) {
            // Each DOWNLOAD intent can carry its own autoplay flag and PendingIntent, which are
            // passed through to the downloader.
            String uri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.alkitab.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.alkitab.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.alkitab.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.alkitab.extra.FROM_URI");
            deleteCache(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    ///// actions

    public final void selectFile(String fileName) {
        // fileName must not be null. Selecting the current file does nothing. The first selection
        // adopts the file and merges the entries gathered so far. Otherwise the current map is
        // registered under its name, saved, and the new file is switched in without a merge, so
        // each file keeps its own entries. For example, switching from "a" to "b" saves "a" and
        // then loads or reuses "b".
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);

                saveCache(currentFileName);
            }
            // With no map, as after onDestroy, the switch happens without saving anything.
            switchCache(fileName, false);
        }
    }

    final boolean isPending(String key) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void markPending(String key) {
        // ArraySet keeps the few pending keys compact; adding a key that is already there changes
        // nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    public final boolean download(String uri) {
        // Downloads without overwrite or autoplay.
        return startDownload(uri, false, false, null);
    }

    public final boolean startDownload(String uri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A uri that is already downloading returns true at once and does not touch
        // activeDownloads.
        if (isPending(uri)) return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count goes up and the service enters the foreground before any check. The cached and
        // no-network paths take the count down again, and the notification with it, before they
        // return.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Counts as cached only if the map says so and the file still exists on disk;
            // otherwise the item is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // Mark the item as ready
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.alkitab.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.alkitab.extra.FROM_URI", uri);
                    cachedIntent.putExtra("com.mivorio.alkitab.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(cachedIntent);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without a network or a map, control falls through to the bottom, which undoes the
            // count and returns false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is ignored; a directory that already exists is fine.
                File dir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

                // The item's file name is set before TO_PATH is built, so getFilePath returns the
                // new name.
                String fileName = cacheMap.makeFileName(uri);
                cacheMap.setFileName(uri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.alkitab.extra.FROM_URI",
                        uri);
                intent.putExtra("com.mivorio.alkitab.extra.TO_PATH",
                        cacheMap.getFilePath(uri));
                intent.putExtra("com.mivorio.alkitab.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY",
                        autoplay);
                // Records which cache file started the download; FileDownloaderReceiver compares
                // it with currentFileName to tell whether the user has switched files since.
                intent.putExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra("com.mivorio.alkitab.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.alkitab.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                intent.putExtra("com.mivorio.alkitab.extra.OVERWRITE", false);

                // MIME types the downloader is told to refuse.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.alkitab.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Once pending, a second request for the same uri returns early at the top, and
                // the downloader's final event lowers the count.
                markPending(uri);
                return true;
            }
        }

        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * A cancel is sent only for items still queued or downloading. The downloader's CANCELLED
     * broadcast then updates the state and activeDownloads through FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.mivorio.alkitab.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancel.putExtra("com.mivorio.alkitab.extra.FROM_URI", uri);
                cancel.putExtra("com.mivorio.alkitab.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.alkitab.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Nothing happens unless NetworkUtils.isAvailable() is true and the key is cached. The return
     * value only says that a delete was started: the real outcome arrives later as a DELETED or
     * ERROR broadcast. When the file is already missing, the item is reset at once and no
     * broadcast is sent.
     */
    public final boolean deleteCache(String key) {
        boolean success = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    success = true;
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        // After a successful delete, the item stays tracked but is
                                        // no longer marked as downloaded, so a later startDownload
                                        // fetches it again.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }

        return success;
    }

    public final boolean isCached(String uri) {
        // False when there is no map, as after onDestroy.
        if (cacheMap != null) return cacheMap.isCached(uri);
        return false;

    }

    public final String getFilePath(String uri) {
        String result = "";
        // Returns an empty string when there is no map.
        if (cacheMap != null) result = cacheMap.getFilePath(uri);
        return result;
    }

    /**
     * Turns the file name a cache item stores into its full path in the cache folder.
     */
    public final String getCachedFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    public final boolean isTracked(String uri) {
        // Tracked means the map has an entry for the uri, whether or not its file has been
        // downloaded; isCached is the stricter check.
        if (cacheMap != null) return cacheMap.contains(uri);
        return false;

    }

    private void saveCache(String fileName) {
        // Always saves the current map under the given name; selectFile calls it with
        // currentFileName just before switching away.
        startSaver(fileName, cacheMap);
    }

    public final void mergeCache(String fileName) {
        // fileName must not be null. Files flagged by markNotFound and the current file are
        // skipped. Otherwise the loader is started with MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver merges the result into the current map and deletes the file.
        if (fileName.length() > 0) {
            boolean ok = true;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (pref != null) {
                    ok = !pref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (ok && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.alkitab.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.alkitab.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        // Returns CacheItem.empty() when there is no map, so callers always get an item back.
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }
}
