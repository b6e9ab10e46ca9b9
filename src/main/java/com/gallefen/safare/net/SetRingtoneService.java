/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type, then setAsSound gets the bytes from an asset or an HTTP
 * download. It stores the copy in public storage, registers it in the media store and sets it as
 * the system default for that type. Success, or any IOException or RuntimeException, ends in a
 * local broadcast carrying the type and either the new content uri or the exception message.
 */
package com.gallefen.safare.net;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder
 * for that kind of sound, adds it to MediaStore.Audio and makes it the default. Tells the result
 * with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.gallefen.safare.net.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.gallefen.safare.net.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.gallefen.safare.net.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.gallefen.safare.net.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.gallefen.safare.net.SetRingtoneService.ERROR";
    static final String EXTRA_URI = "com.gallefen.safare.net.SetRingtoneService.URI";
    static final String EXTRA_ERROR_MESSAGE = "com.gallefen.safare.net.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; the type is echoed on both result broadcasts so a
        // receiver knows which request answered.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri soundUri = setAsSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_URI, soundUri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // getMessage can be null, and the extra is then null too.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to the notifications folder and TYPE_ALARM to alarms; every other
        // value, TYPE_RINGTONE included, goes to ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // The media store takes only a type that MimeTypeMap knows (a .wav is audio/x-wav).
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        // The title falls back to the file name when the track has none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the requested type is true; for any other type value all three
        // stay false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri soundUri;
        // The source is opened before storage or the media store is touched, so a failed open or
        // HTTP error changes nothing; try-with-resources closes it on every path.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store names the file in the folder and refuses a
                // path (_data): the copy is written through the new entry's uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, fileName);
                // The bytes go into the file the media store created for the new entry.
                try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing, and its failure aborts before any
                // file is written.
                if (!soundFolder.isDirectory() && !soundFolder.mkdirs()) {
                    throw new IOException("Unable to create " + soundFolder);
                }
                File soundFile = new File(soundFolder, fileName);
                try (OutputStream out = new FileOutputStream(soundFile)) {
                    copy(in, out);
                }
                // Here the entry points at the already-written file by its _data path, so the copy
                // has to finish before the insert.
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                // getContentUriForPath picks the media store volume that holds this path.
                soundUri = insert(MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values,
                        fileName);
            }
        }
        // Reached only after the bytes are written and the entry exists; any exception above skips
        // it, so the default is left unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    private Uri insert(Uri table, ContentValues values, String fileName) throws IOException {
        // ContentResolver.insert returns null when the row is refused; turning that into an
        // IOException sends it to the ERROR broadcast.
        Uri soundUri = getContentResolver().insert(table, values);
        if (soundUri == null) {
            throw new IOException("Unable to add " + fileName + " to the media store");
        }
        return soundUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; the callers own and close both streams.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** An asset of the playlist folder, or a remote file from its uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the asset path is folder/uri, e.g. Audio608679/playlist_0 and
            // track1.wav give Audio608679/playlist_0/track1.wav; a null or empty folder uses the
            // uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // getResponseCode sends the request; any status but 200 fails with the code and uri in the
        // message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
