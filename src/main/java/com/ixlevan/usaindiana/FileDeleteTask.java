/*
 * Runs the delete on an AsyncTask worker, with the path as the first argument, and passes the
 * outcome to the callback.
 */
package com.ixlevan.usaindiana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread. The callback runs on the main thread and succeeds when the
 * file is gone.
 */
class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	interface Callback
	{
		void onResult(boolean success);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);

		// A file that is already missing counts as deleted.
		return !file.exists() || file.delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
