package com.mivorio.alkitab;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and tells the listener whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) listener.onResult(success);
	}
}
