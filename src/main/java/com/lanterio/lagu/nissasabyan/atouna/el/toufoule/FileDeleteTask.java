/*
 * Runs File.delete for the first path given to execute() on the background thread and passes the
 * boolean it returns to the callback on the UI thread.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and reports whether it went, on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Further paths are not read; false covers both a missing file and a failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
