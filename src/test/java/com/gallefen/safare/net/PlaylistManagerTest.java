/*
 * Drives the launcher activity under Robolectric and checks how the playlist manager loads,
 * rebuilds, saves and cancels the playlist across starts, refreshes, stops and rotations. Before
 * each test, record() subscribes to the manager's shared preferences and local broadcasts, so a
 * test can compare the ordered statuses and broadcasts with an expected sequence. open() starts
 * the activity and wraps it in a ScreenReader. A test that needs a saved list must call writeSaved
 * before open(), because loading begins as the activity starts. clearRecords() empties both lists
 * between phases, so later assertions see only newer events.
 */
package com.gallefen.safare.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Private app file read and written through PlaylistFile; writeSaved and readSaved go through
     * it, and getFileStreamPath(FILE) checks whether the manager saved anything.
     */
    private static final String FILE = "Audio608679_playlist.json";
    /**
     * Serves both as the name of the preferences file holding STATUS and as the prefix of the
     * broadcast actions ("MANAGER.broadcast.X") and service actions ("MANAGER.action.CANCEL").
     */
    private static final String MANAGER = "com.gallefen.safare.net.Audio608679.PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; it is computed in int, which it fits, and then widened
     * to long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;
    /**
     * Its title and description appear as "Saved Tone - Kept", so a single row proves the saved
     * file was loaded and not rebuilt from the four-track arrays.
     */
    private static final AudioItem SAVED_ITEM = new AudioItem("track2.wav", "Saved Tone", "Kept", "Ann", "Tones",
            "2020", AudioItem.ItemType.ASSET);

    private AppHost host;
    private ActivityController<Audio608679> controller;
    private Audio608679 activity;
    private ScreenReader screen;
    /** The manager's status as it is stored, each change in turn, and its broadcasts (action:status). */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each entry is the action without its prefix, plus ":status" when the intent carries one,
     * e.g. "PLAYLIST_SAVED" or "ERROR:CANCELLED_LOADING".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * in a local variable could be collected and stop recording. Each write to STATUS appends the
     * new value.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));

    @Before
    public void record() {
        host = new AppHost();
        // Registered before open() so that the very first LOADING write is recorded.
        host.app.getSharedPreferences(MANAGER, 0).registerOnSharedPreferenceChangeListener(statusListener);
        IntentFilter filter = new IntentFilter();
        for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(MANAGER + ".broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so broadcasts sent with
        // the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra is only on some broadcasts; those without it are recorded as
                // the bare action.
                String status = intent.getStringExtra("com.gallefen.safare.net.PlaylistManager.extra.STATUS");
                // Strips MANAGER and ".broadcast." (1 + 9 + 1 = 11 characters), so
                // "…PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 11) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private void open() {
        controller = host.open();
        activity = controller.get();
        screen = new ScreenReader(activity);
    }

    private void clearRecords() {
        statuses.clear();
        broadcasts.clear();
    }

    /**
     * Writes a one-item list with the given save time; the tests choose the time to make the file
     * fresh, stale or ignored.
     */
    private static void writeSaved(Context context, long timestamp) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.id = Audio608679.class.getName();
        file.timestamp = timestamp;
        file.items = asList(SAVED_ITEM);
        file.write(context, FILE);
    }

    /**
     * Reads back what the manager saved; it throws FileNotFoundException when nothing was written.
     */
    private Playlist.PlaylistFile readSaved() throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, FILE);
        return file;
    }

    /**
     * Rows are marked current only by their background color; the cast assumes a plain
     * ColorDrawable background.
     */
    private boolean rowIsCurrent(int index) {
        return ((ColorDrawable)screen.row(index).getBackground()).getColor()
                == activity.getResources().getColor(R.color.current_track_background);
    }

    /**
     * The refresh item's action view stays expanded while a rebuild is in progress.
     */
    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void aFirstStartRebuildsTheListFromTheArraysShowsAndSavesIt() throws IOException {
        // With no file, the status NOT_FOUND leads to a rebuild from the arrays: four tracks, the
        // fourth being the stream URI.
        open();
        assertEquals(asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(4, screen.rows().size());
        assertEquals("http://localhost:18765/stream", readSaved().items.get(3).uri);
    }

    @Test
    public void aLaterStartWithinADayLoadsTheSavedListWithTheSavedModes() throws IOException {
        // One minute old, far inside DAY, so the manager reports FRESH and does not rebuild.
        writeSaved(host.app, System.currentTimeMillis() - 60000);
        // The modes are stored before open() so that the service starts with them.
        host.app.getSharedPreferences("com.gallefen.safare.net.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        open();
        assertEquals(asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(asList("> Saved Tone - Kept"), screen.rows());
        AudioService service = host.service(AudioService.class);
        assertEquals(SAVED_ITEM, service.getPlaylist().getItem(0));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void aSavedListOlderThanADayIsStaleAndRebuilt() throws IOException {
        // 2 * DAY = 172,800,000 ms old, so the status is STALE, the NOT_LOADED broadcast carries
        // that reason, and the single saved item is replaced by four.
        writeSaved(host.app, System.currentTimeMillis() - 2 * DAY);
        open();
        assertEquals(asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts.get(0));
        assertEquals(4, screen.rows().size());
        assertEquals(4, readSaved().items.size());
    }

    @Test
    public void refreshRebuildsTheListShowingProgressUntilExpanded() throws IOException {
        // Saved just now, so the list starts with the one saved row and only the refresh can bring
        // in four.
        writeSaved(host.app, System.currentTimeMillis());
        open();
        assertEquals(1, screen.rows().size());
        clearRecords();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Checked before pumping: progress appears as soon as the item is chosen and before the
        // rebuild runs.
        assertTrue(MenuItemCompat.isActionViewExpanded(refreshItem()));
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(MenuItemCompat.isActionViewExpanded(refreshItem()));
        assertEquals(4, screen.rows().size());
        assertEquals(4, readSaved().items.size());
    }

    @Test
    public void onStopSavesTheListAndOnRestartReloadsOrRebuildsItByTheStoredStatus() throws IOException {
        open();
        // Moves the current track to row 1, which the save on stop must record as position 1.
        activity.findViewById(R.id.next).performClick();
        host.pump();
        clearRecords();
        controller.pause().stop();
        host.pump();
        assertEquals(asList("SAVING", "SAVED"), statuses);
        assertEquals(1, readSaved().position);

        clearRecords();
        controller.restart().start().resume();
        host.pump();
        assertEquals(asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertTrue(rowIsCurrent(1));

        controller.pause().stop();
        host.pump();
        // STATUS is forced to EXPANDED while the activity is stopped, so the restart expands
        // without loading; the restart path depends on the stored status.
        host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDED").commit();
        clearRecords();
        controller.restart().start().resume();
        host.pump();
        assertEquals(asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
    }

    @Test
    public void cancelStopsALoadAndARebuildAndALoadWithoutAFileNameIsAnError() {
        // Sent before open(), so the load that the activity starts is cancelled.
        host.app.startService(new Intent(MANAGER + ".action.CANCEL", null, host.app, Audio608679_PlaylistManager.class));
        host.pump();
        open();
        assertEquals(asList("ERROR:CANCELLED_LOADING"), broadcasts);
        // ScreenReader.row returns null when the recycler has no children.
        assertNull(screen.row(0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        // The cancel is reported, then the rebuild that did not happen, which ends the progress
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"),
                broadcasts);
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        // A cancelled rebuild writes no file.
        assertFalse(activity.getFileStreamPath(FILE).exists());

        clearRecords();
        // A LOAD intent without a file name fails with ERROR_LOADING rather than NOT_FOUND.
        host.app.startService(new Intent(MANAGER + ".action.LOAD", null, host.app, Audio608679_PlaylistManager.class));
        host.pump();
        assertEquals(asList("LOADING", "ERROR_LOADING"), statuses);
        assertEquals(asList("ERROR:ERROR_LOADING"), broadcasts);
    }

    @Test
    public void turningTheDeviceKeepsTheListItsCurrentTrackAndTheModes() {
        open();
        // One click each: next track, shuffle on, repeat advanced to ONE_TRACK.
        for (int id : new int[] {R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            activity.findViewById(id).performClick();
            host.pump();
        }
        // Captured so the order can be compared after recreation.
        List<Integer> order = host.service(AudioService.class).getPlaylist().shuffleOrder;

        // recreate() replaces the activity, so the activity and ScreenReader are fetched again;
        // the old ones point at the destroyed instance.
        controller.recreate();
        host.pump();
        activity = controller.get();
        screen = new ScreenReader(activity);
        assertEquals(4, screen.rows().size());
        assertTrue(rowIsCurrent(1));
        Playlist playlist = Audio608679_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(order, playlist.shuffleOrder);
    }

    @Test
    public void aMissingFileThrowsABadOrCancelledReadShowsInItsStateAndACancelledBuildAddsNothing() throws IOException {
        // Covers four edge cases. A missing file throws. Malformed JSON sets FAILED instead of
        // throwing. A read with the state preset to CANCELLED leaves items null. A cancelled
        // builder ignores added tracks.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.read(host.app, FILE);
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (java.io.OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"name\": 1}".getBytes());
        }
        file.read(host.app, FILE);
        assertEquals(Playlist.PlaylistFile.State.FAILED, file.state);

        // The file is valid and only the preset CANCELLED state stops the read.
        writeSaved(host.app, 0);
        file = new Playlist.PlaylistFile();
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.read(host.app, FILE);
        assertNull(file.items);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.cancel();
        builder.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"ASSET"});
        assertNull(builder.items);
    }

}
