/*
 * Robolectric tests that drive the audio cache service through the screen's context menu and
 * through service intents. A local station server supplies the files. The tests then check files
 * on disk, item status and progress, and the local broadcasts the service sends. reset() clears
 * the named in-memory maps before each test. open() builds a fresh host and registers a receiver
 * that collects every cache broadcast into a list, which sent() searches. menu() and command()
 * pump the host after acting, so the work is done before the assertions. write() produces a saved
 * map file for the load and merge tests.
 */
package com.gallefen.safare.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The URI behind track row 2, served by the local station server.
     */
    private static final String REMOTE = "http://localhost:18765/remote.wav";
    private static final String PREFIX = "com.gallefen.safare.net.AudioCache.";
    private static final String EXTRA = "com.gallefen.safare.net.extra.";

    private AppHost host;
    private Audio608679 activity;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void reset() {
        // Maps are held statically under their file names, so both are cleared here and no test
        // sees a map left by another.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio608679_cache.dat", null);
    }

    private ActivityController<Audio608679> open() {
        host = new AppHost();
        ActivityController<Audio608679> controller = host.open();
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these six cache broadcasts.
        for (String name : new String[] {"ERROR", "CANCELLED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent only matches a filter that holds all of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return controller;
    }

    /**
     * The group id picks the cache action and the row picks the track.
     */
    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private void command(String action, String uri) {
        activity.startService(new Intent(PREFIX + "action." + action, null, activity, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.pump();
    }

    private boolean sent(String name) {
        return broadcasts.stream().anyMatch(b -> b.getAction().equals(PREFIX + "broadcast." + name));
    }

    private static File write(File file, String key, boolean cached, String fileName,
                              CacheItem.CacheItemStatus status) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(key, cached);
        map.setFileName(key, fileName);
        map.setStatus(key, status);
        map.writeTo(file);
        return file;
    }

    @Test
    public void downloadLandsInTheCacheFolderAndASecondOneFindsItCached() {
        try (StationServerProcess server = StationServerProcess.start()) {
            open();
            // A one-element array lets the anonymous observer change the count, since a captured
            // local must be effectively final.
            int[] redraws = {0};
            ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()
                    .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            redraws[0]++;
                        }
                    });
            // Group 12 downloads the track in row 2. The adapter must be told of the change so the
            // list redraws.
            menu(12, 2);
            assertTrue(redraws[0] > 0);
            File file = new File(cache.getItemPath(REMOTE));
            assertEquals(4044, file.length());
            assertTrue(cache.isCached(REMOTE));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(REMOTE).status);
            assertTrue(sent("DOWNLOADED"));

            // Downloading the same URI again finds the file already cached. It answers
            // ALREADY_IN_CACHE and puts the status back to READY.
            menu(12, 2);
            assertTrue(sent("ALREADY_IN_CACHE"));
            assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(REMOTE).status);
            // Nothing is downloading, so no notification stays
            assertNull(shadowOf(cache).getLastForegroundNotification());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        try (StationServerProcess server = StationServerProcess.start()) {
            open();
            menu(11, 2);
            AudioService player = host.service(AudioService.class);
            host.pumpUntil(player::isPlaying);
            assertEquals(REMOTE, player.getCurrentItem().uri);
            assertTrue(cache.isCached(REMOTE));
            // Played from the downloaded file, not streamed
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void cancelDuringADownloadLeavesNoFile() {
        // The server is throttled so the download is still running when the cancel arrives.
        try (StationServerProcess server = StationServerProcess.start("--rate", "400")) {
            open();
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(12);
            activity.onContextItemSelected(item);
            // The downloader's own worker thread runs the download, so the cancel can reach it
            Intent download = shadowOf(activity.getApplication()).getNextStartedService();
            host.service(FileDownloader.class).onStartCommand(download, 0, 100);
            // The test waits for DOWNLOADING so the cancel meets a download in progress and not
            // one that has not started.
            host.pumpUntil(() -> cache.getItem(REMOTE).status == CacheItem.CacheItemStatus.DOWNLOADING);

            // Group 13 cancels row 2's download. Afterwards neither the final file nor the temp
            // file may remain.
            menu(13, 2);
            host.pumpUntil(() -> cache.getItem(REMOTE).status == CacheItem.CacheItemStatus.CANCELLED);
            assertFalse(new File(cache.getItemPath(REMOTE)).exists());
            assertFalse(new File(cache.getItemTempPath(REMOTE)).exists());
            assertFalse(cache.isCached(REMOTE));
        }
    }

    @Test
    public void deleteRemovesTheFileAndResetTakesThePositionBackToZero() {
        try (StationServerProcess server = StationServerProcess.start()) {
            open();
            menu(12, 2);
            File file = new File(cache.getItemPath(REMOTE));
            // Group 19 deletes the file. The item goes back to READY and is no longer cached.
            menu(19, 2);
            host.pumpUntil(() -> !file.exists() && sent("DELETED"));
            assertFalse(cache.isCached(REMOTE));
            assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(REMOTE).status);
        }

        // Here the server is already closed, because setting and resetting progress needs no
        // network.
        cache.setItemProgress(REMOTE, 3000);
        // Group 18 resets the stored progress of row 2 to zero.
        menu(18, 2);
        assertEquals(0, cache.getItem(REMOTE).progress);

        new ScreenReader(activity).row(0).performClick();
        host.pump();
        // Two seconds of idle move playback of row 0 past its start, so the reset below has a
        // position to take back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AudioService player = host.service(AudioService.class);
        cache.setItemProgress("track1.wav", 2000);
        // Resetting the track that is playing also seeks the player back, leaving it under 100 ms.
        menu(18, 0);
        assertTrue(player.getCurrentPosition() < 100);
        assertEquals(0, cache.getItem("track1.wav").progress);
    }

    @Test
    public void theServiceIntentsDownloadDeleteAndRefuseAPage() {
        try (StationServerProcess server = StationServerProcess.start()) {
            open();
            command("DOWNLOAD", REMOTE);
            File file = new File(cache.getItemPath(REMOTE));
            assertTrue(file.exists());
            command("DELETE", REMOTE);
            host.pumpUntil(() -> !file.exists());

            // A page served as text/html is refused. Its item is set to ERROR and the reason goes
            // in the FILE extra of the ERROR broadcast.
            command("DOWNLOAD", "http://localhost:18765/page.html");
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem("http://localhost:18765/page.html").status);
            // get() throws if no ERROR broadcast was sent.
            Intent error = broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).findFirst().get();
            assertEquals("Unacceptable content type: text/html", error.getStringExtra(EXTRA + "FILE"));
        }
    }

    @Test
    public void theMapSurvivesARestartAndLoadCacheReadsTheFile() throws Exception {
        try (StationServerProcess server = StationServerProcess.start()) {
            open();
            menu(12, 2);
        }
        // SAVE_CACHE writes the in-memory map to audio_cache.dat in the app's files directory.
        activity.startService(new Intent(PREFIX + "action.SAVE_CACHE", null, activity, AudioCacheService.class));
        host.pump();
        File saved = activity.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheMap.readFrom(saved).isCached(REMOTE));

        // The process ends: a new host with no map in memory
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        open();
        // The new host reads the saved file on its own, so the test waits until the entry shows up
        // again.
        host.pumpUntil(() -> cache.isCached(REMOTE));

        // The rewritten file holds only a.mp3, yet REMOTE stays cached after LOAD_CACHE. Loading
        // adds to the entries already in memory.
        write(saved, "http://example.com/a.mp3", true, "a.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        command("LOAD_CACHE", null);
        host.pumpUntil(() -> cache.isCached("http://example.com/a.mp3"));
        assertTrue(cache.isCached(REMOTE));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        open();
        // Calling onStartCommand directly, with start ids 1 and 2, runs both commands at once
        // without pumping.
        cache.onStartCommand(new Intent(PREFIX + "action.SAVE_CACHE"), 0, 1);
        cache.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE"), 0, 2);
        // The saver still writes the file on its own thread: no loader may read it yet
        Intent saver = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver has been started. The load of the same file is held back while the save
        // runs.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Running the saver lets the held load go on, and the load then reports LOADED.
        activity.startService(saver);
        host.pump();
        assertTrue(sent("LOADED"));
    }

    @Test
    public void theScreensOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // An older per-screen cache file exists before the screen opens.
        File old = write(context.getFileStreamPath("Audio608679_cache.dat"), "http://example.com/old.mp3", true,
                "old.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        open();
        // Opening merges that file into the shared map and then deletes it.
        host.pumpUntil(() -> !old.exists());
        assertTrue(cache.isCached("http://example.com/old.mp3"));
        // The name is recorded as not found, so the old file is not looked for again.
        assertTrue(AudioCacheService.isNotFound(cache, "Audio608679_cache.dat"));

        // A second old file written after the merge is neither read nor deleted when the host
        // opens again.
        write(old, "http://example.com/again.mp3", true, "again.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        host.open();
        assertTrue(old.exists());
        assertFalse(cache.isLoaded("http://example.com/again.mp3"));
    }

    @Test
    public void cacheSyncUnmarksAMissingFileAndMarksADownloadedOne() throws Exception {
        // REMOTE is marked cached but its file is never created. The stream has a file on disk and
        // a DOWNLOADED status but is not marked cached.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(REMOTE, true);
        map.setFileName(REMOTE, "gone.wav");
        String stream = "http://localhost:18765/stream";
        map.setFileName(stream, "here.wav");
        map.setStatus(stream, CacheItem.CacheItemStatus.DOWNLOADED);
        // The cache directory must exist for createNewFile to succeed.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath(stream)).createNewFile());
        // An earlier use left the list and the cache file saved; the process ended
        open();
        // The files directory comes from the activity, so the map is written after a first open.
        // The in-memory copy is then dropped to act as a fresh process.
        map.writeTo(activity.getFileStreamPath("audio_cache.dat"));
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // The saved file is read at the open, and then the sync runs
        open();
        // The sync marks the stream as cached and unmarks REMOTE.
        host.pumpUntil(() -> cache.isCached(stream) && !cache.isCached(REMOTE));
    }
}
