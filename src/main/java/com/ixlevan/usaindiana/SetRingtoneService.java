/*
 * Handles one request per intent on the IntentService worker. It reads AUDIO_ITEM, AUDIO_FOLDER
 * and RINGTONE_TYPE, copies the track's bytes from the app's assets or its URL, then registers the
 * copy and makes it the default for that type. result starts as ERROR and changes only once the
 * new MediaStore row exists, so any exception or failed insert ends in an ERROR broadcast.
 */
package com.ixlevan.usaindiana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms directory, adds it to the MediaStore and hands it to
 * RingtoneManager, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlevan.usaindiana.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without RINGTONE_TYPE sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            // Any type other than notification or alarm goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file is named after the last segment of the item's URI, so an earlier file of
            // that name is replaced.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is opened as folder/uri, or as the bare uri when no folder was given; any
            // other item is opened as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one kind flag is true, the one matching the type, and the file is never
            // listed as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Drops any earlier row for this path first, so setting the same file again leaves one
            // entry.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent locally with no extras, so receivers learn only the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
