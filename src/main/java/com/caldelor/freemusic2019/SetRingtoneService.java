/*
 * An IntentService whose one handler reads the item, the asset folder and the sound type from
 * prefixed extras. It has copyToStorage write the file into the public directory for that type,
 * then inserts a MediaStore row and sets the default URI. The reply action starts as ERROR and
 * becomes RINGTONE_SET only once the insert yields a URI. A thrown IOException or
 * RuntimeException, or a null insert result, therefore ends in an ERROR broadcast.
 */
package com.caldelor.freemusic2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its file (a bundled asset, a local
 * file or the file at its URL) to the shared sounds folder of that type, registers it with MediaStore and makes it
 * the default. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.caldelor.freemusic2019.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, which also picks the ringtones folder
        // in copyToStorage.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and only the success path below replaces it; the broadcast
        // at the end goes out with whichever value is set by then.
        String action = PREFIX + "ERROR";
        try {
            File file = copyToStorage(item, folder, type);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A null title falls back to the copied file's name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // For the three handled types exactly one of these flags is true; for any other type
            // value all three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The table is chosen from the file's path; insert may return null, which leaves the
            // action at ERROR.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, lands in the
        // ringtones folder.
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            dirName = Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs is tried only when the folder is missing, and a false result becomes an
        // IOException, which onHandleIntent reports as ERROR.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);

        // The copy keeps the last path segment of the item's URI, so a URI ending in
        // tones/bell.mp3 gives bell.mp3 and overwrites any file of that name; a URI with no
        // segment gives "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "sound");

        InputStream in;
        // Sources are tried in order: an asset under the optional folder (a null or empty folder
        // means the asset root), then a path naming an existing local file, and otherwise the URI
        // is opened as a URL.
        if (item.isAsset())
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        else if (new File(item.uri).isFile())
            in = new FileInputStream(item.uri);
        else
            in = new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks, and each stream is closed in its own finally, the output
                // before the input.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }
}
