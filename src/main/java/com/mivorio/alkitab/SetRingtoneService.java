package com.mivorio.alkitab;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio to shared storage,
 * adds it to the media store as that kind of sound and makes it the default. The screens ignore
 * the result broadcasts, so the user learns the outcome from this service's toast.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.mivorio.alkitab.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.alkitab.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.alkitab.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.alkitab.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.alkitab.SetRingtoneService.ERROR";
	public static final String MESSAGE = "com.mivorio.alkitab.SetRingtoneService.MESSAGE";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		File partial = null;
		try {
			final String fileName = Uri.parse(item.uri).getLastPathSegment();
			final File file = new File(Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES), fileName);
			// The file is touched only once the audio is at hand: it may be a sound set before.
			try (InputStream in = openAudio(item, folder)) {
				file.getParentFile().mkdirs();
				partial = file;
				try (OutputStream out = new FileOutputStream(file)) {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
				partial = null;
			}
			final String title = TextUtils.isEmpty(item.title) ? fileName : item.title;
			final Uri soundUri = addToMediaStore(file, title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
			showToast(getString(R.string.sound_set, title, typeName));
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "could not set the " + typeName, e);
			// A half-written copy would show up among the device's sounds.
			if (partial != null) {
				partial.delete();
			}
			final String message = getString(R.string.unable_to_set_sound, typeName,
					e.getMessage() != null ? e.getMessage() : e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR).putExtra(MESSAGE, message));
			showToast(message);
		}
	}

	/**
	 * An asset is read from the playlist's folder; any other track from the offline cache when it
	 * holds it, else it is downloaded from its url.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		// The cache names a track's file after its uri, and the file appears there only when complete.
		final File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.makeFileName(item.uri));
		if (cached.isFile()) {
			return new FileInputStream(cached);
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		final int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		final ContentResolver resolver = getContentResolver();
		// Setting the same track again replaces its row: the media store holds one row per file.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		final Uri uri = resolver.insert(table, values);
		if (uri == null) {
			throw new IOException("the media store did not take " + file);
		}
		return uri;
	}

	/** This runs on the service's worker thread, and a toast needs a looper. */
	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
	}
}
