/*
 * Runs on IntentService's worker thread, one intent at a time: onHandleIntent reads the extras,
 * copy() inserts a MediaStore row for the new sound and fills it with bytes from open(), which
 * reads an asset, an HTTP response or a local file. The row's URI then becomes the default for the
 * type. Any IOException or RuntimeException along the way, including a null item or a URI without
 * a path, ends in the ERROR broadcast rather than a crash.
 */
package com.galnerio.santridigital;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track (AUDIO_ITEM: an asset under AUDIO_FOLDER, a local file or an http(s) link) the
 * default sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): it copies the audio through MediaStore into the shared Ringtones, Notifications or
 * Alarms collection, then sets the copy as the default. It broadcasts RINGTONE_SET, or ERROR when
 * it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.galnerio.santridigital.SetRingtoneService.";
    /**
     * Applied separately to connecting and to each blocking read from an http(s) source.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result;
        try {
            Uri copy = copy(item, folder, type);
            // Reached only after the copy is complete, so the default never points at a partial
            // file; a RuntimeException here, such as a SecurityException, also yields ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared collection of the type's sounds and returns the copy's
     * MediaStore URI; a copy that fails half-way is deleted.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Any type other than NOTIFICATION or ALARM, including an unknown number, is stored as a
        // ringtone.
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
            directory = Environment.DIRECTORY_ALARMS;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Takes the extension after the last dot, lowercased, so "Bell.MP3" looks up "mp3"; with
        // no dot, lastIndexOf is -1 and the whole name is looked up, and an unknown extension
        // stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(kind, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, MediaStore places the file itself under this relative directory,
            // such as "Ringtones".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 MediaStore writes to the file path it is given.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null row means nothing was created, so there is nothing to delete before failing.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until read reports the end of the stream.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            // The row exists before any byte is written, so it is removed on failure; this leaves
            // no empty or truncated sound in the collection, and the same exception is rethrown.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder uses item.uri as the asset path; folder "tones" with
            // "bell.ogg" reads "tones/bell.ogg".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isLink()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status but 200 fails the copy before a byte is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + item.uri);
            }
            return connection.getInputStream();
        }
        // An item that is neither an asset nor a link is read as a local file at the path
        // AudioItem.normalizeUri returns.
        return new FileInputStream(AudioItem.normalizeUri(item.uri));
    }
}
