/*
 * Drives the app through a single Robolectric test as a user would, printing what the launcher
 * screen shows after each step. run starts the station server process, builds an AppHost and opens
 * Audio608679. It saves a screenshot, then walks through playback, track info, sounds and sharing,
 * the download cache and the playlist manager. All steps share one activity and AppHost, so each
 * sees the state the earlier ones left. Every helper that acts on the screen calls host.pump
 * afterwards, so started services and posted work finish before anything is printed.
 */
package com.gallefen.safare.net;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app as a user does, with the stand-in station server running, prints what
 * the launcher screen shows and writes target/screenshot.png. Run with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws IOException {
        // try-with-resources stops the server process even when a step throws.
        try (StationServerProcess server = StationServerProcess.start()) {
            // AppHost comes first so bindable services, media info and mounted storage are in
            // place when the launcher screen starts using them.
            AppHost host = new AppHost();
            ActivityController<Audio608679> controller = host.open();
            Audio608679 activity = controller.get();
            print("Opened", activity);
            screenshot(activity, "target/screenshot.png");
            playback(host, activity);
            trackInfo(host, activity);
            soundsAndShare(host, activity);
            audioCache(host, activity);
            // Last: it turns the device, which makes a new activity
            playlists(host, controller);
        }
    }

    /** A tapped row plays; the transport buttons, modes and a track's end. */
    private void playback(AppHost host, Audio608679 activity) {
        ScreenReader screen = new ScreenReader(activity);
        // performClick goes through the row's OnClickListener, the same path as a tap.
        screen.row(0).performClick();
        host.pump();
        print("Tapped the first row", activity);
        // idleFor moves the paused main looper's clock two seconds forward, running any delayed
        // main-thread work that falls due, so the shown time can advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("Two seconds later", activity);
        click(host, activity, R.id.pause, "Pause");
        click(host, activity, R.id.play, "Play");
        click(host, activity, R.id.next, "Next");
        click(host, activity, R.id.indicator_repeat, "Repeat");
        // TRACK_MS is the length AppHost's media info gives every track, so this carries playback
        // past the track's end with repeat on; pump then delivers any intents that end started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS));
        host.pump();
        print("At the track's end", activity);
        click(host, activity, R.id.indicator_repeat, "Repeat");
        click(host, activity, R.id.indicator_shuffle, "Shuffle");
        click(host, activity, R.id.stop, "Stop");
    }

    /** "Track info" from a row's context menu, for an asset and for the live stream. */
    private void trackInfo(AppHost host, Audio608679 activity) throws IOException {
        // The tags are registered for the asset before the menu is used, since the retriever finds
        // them by that asset's data source.
        host.tagAsset("Audio608679/playlist_0/track1.wav", "Dawn", "Tone Maker", "Tones", "2024");
        for (int row : new int[]{0, 3}) {
            RoboMenuItem item = new RoboMenuItem(row);
            // The item's id carries the row and group 6 selects Track info, the way Audio608679
            // reads a context-menu choice.
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            // The tags are read off the main thread, so pumping repeats until the activity flags
            // the dialog as shown, for at most ten seconds.
            host.pumpUntil(() -> activity.showingTrackInfo);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== Track info of row " + row);
            for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                    R.id.shoutcast_text, R.id.description_text}) {
                android.widget.TextView text = (android.widget.TextView)dialog.findViewById(id);
                // Hidden fields are skipped, so each row prints only what it filled; multi-line
                // text is indented to line up.
                if (text.getVisibility() == View.VISIBLE) {
                    System.out.println("   " + text.getText().toString().replace("\n", "\n   "));
                }
            }
            ((android.support.v7.app.AlertDialog)dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            host.pump();
            // Robolectric prepares a managed dialog only when creating it; Android prepares it each time
            activity.removeDialog(2);
        }
    }

    /** The playlist manager saves, rebuilds, reloads and keeps the screen's list; a cancel stops it. */
    private void playlists(AppHost host, ActivityController<Audio608679> controller) throws IOException {
        Audio608679 activity = controller.get();
        // The file the playlist manager saves to, in the app's private files directory as
        // getFileStreamPath resolves it.
        String file = "Audio608679_playlist.json";
        List<String> statuses = new ArrayList<>();
        // Each change to the manager's preferences records the new value of the changed key, which
        // gives the order of values one step went through.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(prefs.getString(key, null));
        activity.getSharedPreferences("com.gallefen.safare.net.Audio608679.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
        // Joins the values recorded since the last call, e.g. two changes A then B give "A > B",
        // and empties the list so the next step starts from none.
        Supplier<String> took = () -> {
            String steps = String.join(" > ", statuses);
            statuses.clear();
            return steps;
        };
        System.out.println("== Playlist manager: " + Audio608679_PlaylistManager.getStatus(activity) + ", "
                + file + (activity.getFileStreamPath(file).exists() ? " saved" : " missing"));
        // Refresh goes straight to onOptionsItemSelected; the progress check before pump shows the
        // menu while the load is still pending.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        System.out.println("== Refresh: progress " + (MenuItemCompat.isActionViewExpanded(refresh) ? "shown" : "hidden"));
        host.pump();
        print("Refreshed: " + took.get() + ", progress "
                + (MenuItemCompat.isActionViewExpanded(refresh) ? "shown" : "hidden"), activity);
        // Stopping and restarting the same activity shows whether either moves the manager's
        // status.
        controller.pause().stop();
        host.pump();
        System.out.println("== Stopped: " + took.get());
        controller.restart().start().resume();
        host.pump();
        print("Restarted: " + took.get(), activity);
        // recreate acts like turning the device, so the activity must be fetched again, and the
        // manager's static current playlist shows whether the shuffle and repeat modes survived.
        controller.recreate();
        host.pump();
        activity = controller.get();
        Playlist playlist = Audio608679_PlaylistManager.getCurrentPlaylist();
        print("Turned the device: " + took.get() + "; " + playlist.shuffleMode + ", " + playlist.repeatMode, activity);
        controller.pause().stop();
        host.pump();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.read(activity, file);
        // Moves the saved timestamp back 2*24*60*60*1000 = 172800000 ms, so the next start finds a
        // file two days old.
        saved.timestamp -= 2 * 24 * 60 * 60 * 1000;
        saved.write(activity, file);
        // Discards what was recorded since the last print, so the next line shows only what the
        // restart did.
        took.get();
        controller.restart().start().resume();
        host.pump();
        print("Restarted with a two-day-old file: " + took.get(), activity);
        // AppHost hands an action ending in .action.CANCEL to onStartCommand instead of
        // onHandleIntent; the refresh after it shows what the manager does next.
        activity.startService(new Intent(Audio608679_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
                activity, Audio608679_PlaylistManager.class));
        host.pump();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        System.out.println("== Cancel, then Refresh: " + took.get());
    }

    /** The long-press jobs on the remote track: download and play, download again, reset, delete. */
    private void audioCache(AppHost host, Audio608679 activity) {
        // The one AudioCacheService instance AppHost created, queried after each step for the
        // remote track's entry.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:18765/remote.wav";
        String[] steps = {"Download and play", "Download again", "Back to the start", "Delete"};
        // Context-menu groups match the steps by index, e.g. groups[1] = 12 is "Download again";
        // each is applied to row 2.
        int[] groups = {11, 12, 18, 19};
        for (int i = 0; i < groups.length; i++) {
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(groups[i]);
            activity.onContextItemSelected(item);
            host.pump();
            // Download and play finishes on background threads, so pumping repeats until the
            // service plays, and Delete repeats until the entry is no longer cached; the other
            // steps need one pump.
            if (groups[i] == 11) {
                host.pumpUntil(() -> host.service(AudioService.class).isPlaying());
            } else if (groups[i] == 19) {
                host.pumpUntil(() -> !cache.isCached(uri));
            }
            print(steps[i], activity);
            CacheItem cached = cache.getItem(uri);
            // Prints the entry's status, its cached flag and the file path, noting when no file
            // exists there.
            System.out.println("   cache: " + cached.status + (cached.cached ? ", cached " : ", not cached ")
                    + cache.getItemPath(uri) + (new File(cache.getItemPath(uri)).exists() ? "" : " (no file)"));
        }
    }

    /** Rows set as ringtone, notification and alarm sound; Share on a row and in the options menu. */
    private void soundsAndShare(AppHost host, Audio608679 activity) {
        // Groups 1 to 4 are Ringtone, Notification sound, Alarm sound and Share, and the item id
        // picks the row; the first sound request triggers the storage permission prompt.
        contextItem(host, activity, 1, 0, "Ringtone on row 0");
        System.out.println("   storage permission asked; the user allows it");
        // Grants the permission in the shadow app, returns the result as the system screen would,
        // and pumps the work it lets through.
        host.answerPermissions(activity, true);
        // Prints the system setting that setting a default sound writes for that type.
        printSetting(activity, Settings.System.RINGTONE);
        contextItem(host, activity, 2, 1, "Notification sound on row 1");
        printSetting(activity, Settings.System.NOTIFICATION_SOUND);
        contextItem(host, activity, 3, 1, "Alarm sound on row 1");
        printSetting(activity, Settings.System.ALARM_ALERT);
        contextItem(host, activity, 1, 3, "Ringtone on row 3");
        contextItem(host, activity, 4, 2, "Share on row 2");
        // getNextStartedActivity removes the intent it returns, so each share prints its own
        // intent.
        System.out.println("   sent: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        System.out.println("== Share in the options menu");
        System.out.println("   sent: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Chooses a context-menu entry by group and row, runs the work it starts, and prints the step
     * with any new toast's text.
     */
    private static void contextItem(AppHost host, Audio608679 activity, int group, int row, String step) {
        int toasts = ShadowToast.shownToastCount();
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
        System.out.println("== " + step
                + (ShadowToast.shownToastCount() > toasts ? " (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""));
    }

    private static void printSetting(Audio608679 activity, String name) {
        // Settings.System.getString gives null for an unset name, which prints as null.
        System.out.println("   " + name + " = " + Settings.System.getString(activity.getContentResolver(), name));
    }

    private static void click(AppHost host, Audio608679 activity, int id, String step) {
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        host.pump();
        print(step + (ShadowToast.shownToastCount() > toasts ? " (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""),
                activity);
    }

    /**
     * The play state is read from whether the pause button is shown, followed by the two time
     * labels, the track title and one line per list row.
     */
    static void print(String step, Audio608679 activity) {
        ScreenReader screen = new ScreenReader(activity);
        System.out.println("== " + step + ": " + activity.getSupportActionBar().getTitle());
        System.out.println("   " + (screen.shown(R.id.pause) ? "[pause]" : "[play]") + " "
                + screen.text(R.id.time_current) + " / " + screen.text(R.id.time_total) + "  "
                + screen.text(R.id.track_title));
        for (String row : screen.rows()) {
            System.out.println("   " + row);
        }
    }

    static void screenshot(Audio608679 activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A fixed EXACTLY 1080×1920 measure and layout keeps the image size independent of the
        // emulated screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing relies on the native graphics mode set on the class; the 100 quality value has
        // no effect on lossless PNG.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
