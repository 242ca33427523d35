/*
 * Serves download requests sent as intents. onStartCommand records cancel times on the calling
 * thread, while onHandleIntent runs the downloads one after another on the worker, checking the
 * shared cancelTimes map before, during and after each transfer. A download that gets past the
 * first checks broadcasts DOWNLOADING, then PROGRESS, and ends with DOWNLOADED, CANCELLED or
 * ERROR. Each broadcast carries FROM_URI and AUDIO_CACHE_FILENAME taken from the request, and any
 * file opened by a download that does not reach DOWNLOADED is deleted.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports through
 * local broadcasts. A CANCEL request is acted on at once in onStartCommand: it cancels every
 * download of that URI requested before the cancel.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.ixlevan.usaindiana.FileDownloader.";

	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	/**
	 * Prefix of every extra key, in requests and in broadcasts alike.
	 */
	private static final String EXTRA = "com.ixlevan.usaindiana.extra.";

	/**
	 * Time of the last cancel request for each URI.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<String,Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if((intent != null) && CANCEL_ACTION.equals(intent.getAction()))
		{
			String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");

			if(fromURI != null)
			{
				// A cancel without TIMESTAMP takes the time it arrives, so it covers every request
				// already sent for that URI.
				cancelTimes.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent intent, String fromURI)
	{
		Long cancelTime = cancelTimes.get(fromURI);

		// A request without TIMESTAMP reads as 0, so any cancel ever recorded for its URI cancels
		// it; a request stamped after the latest cancel still runs.
		return (cancelTime != null) && (intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
	}

	private Intent createBroadcast(String name, Intent request)
	{
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if((intent == null) || CANCEL_ACTION.equals(intent.getAction()))
		{
			return;
		}

		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");

		// A request missing either extra is dropped with no broadcast.
		if((fromURI == null) || (toPath == null))
		{
			return;
		}

		File file = new File(toPath);
		boolean created = false;
		boolean done = false;

		try
		{
			if(isCancelled(intent, fromURI))
			{
				send(createBroadcast("CANCELLED", intent));
				return;
			}

			// An existing file without OVERWRITE ends in ERROR, and because created is still false
			// that file is left in place.
			if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
			{
				throw new IOException("File exists: " + toPath);
			}

			Intent downloading = createBroadcast("DOWNLOADING", intent);
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			send(downloading);

			// Only HTTP connections pass this cast; for any other scheme the cast throws, and the
			// RuntimeException is reported as ERROR.
			HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();

			try
			{
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

				if(accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}

				// Any status but 200, such as 206 or 404, ends in ERROR.
				int code = connection.getResponseCode();

				if(code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}

				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

				// Only the media type is compared, so "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", and listed types must be lower case with no parameters.
				if((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				{
					throw new IOException("Unacceptable content type: " + type);
				}

				// This is -1 when the server gives no length, and TOTAL_BYTES then carries -1.
				long totalBytes = connection.getContentLength();
				long bytesRead = 0;
				// Starting at 0 makes the first chunk always send a progress broadcast.
				long lastProgressTime = 0;
				byte[] buffer = new byte[16384];

				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				// Set once the target has been opened, which truncates an existing file. From here
				// on, a download that does not finish deletes the file.
				created = true;

				try
				{
					for(int n; (n = in.read(buffer)) != -1; )
					{
						// A cancel seen mid-transfer stops the copy, and the check after the
						// streams close then reports CANCELLED.
						if(isCancelled(intent, fromURI))
						{
							break;
						}

						out.write(buffer, 0, n);
						bytesRead += n;

						// Progress goes out at most twice a second.
						if(System.currentTimeMillis() - lastProgressTime >= 500)
						{
							lastProgressTime = System.currentTimeMillis();

							Intent progress = createBroadcast("PROGRESS", intent);
							progress.putExtra(EXTRA + "TO_PATH", toPath);
							progress.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead);
							progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
							send(progress);
						}
					}
				}
				finally
				{
					out.close();
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}

			if(isCancelled(intent, fromURI))
			{
				send(createBroadcast("CANCELLED", intent));
			}
			else
			{
				Intent downloaded = new Intent(PREFIX + "broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				// DOWNLOADED carries every extra of the request, including TO_PATH and TIMESTAMP.
				downloaded.putExtras(intent);
				send(downloaded);
				done = true;
			}
		}
		catch(IOException | RuntimeException ex)
		{
			Intent error = createBroadcast("ERROR", intent);
			// A null exception message is sent as the text "null".
			error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			send(error);
		}
		finally
		{
			// A download that did not finish leaves no partial file behind.
			if(created && !done)
			{
				file.delete();
			}
		}
	}
}
