/*
 * Checks the track info dialog opened from the context menu's group 6 item. Asset and remote
 * tracks show their tags, and rows without tags fall back to title and description; the live
 * stream shows its station status or only its title. Cancelling the progress dialog stops the
 * fetch, and a recreated activity shows the same info again. showInfo() asks for a row and pumps
 * until the activity's showingTrackInfo flag is set. close() dismisses and removes the dialog so
 * the next request fills it again. serve() answers on the station port with a fixed page.
 */
package com.gallefen.safare.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private ActivityController<Audio608679> controller;

    @Before
    public void open() {
        host = new AppHost();
        controller = host.open();
    }

    /** Chooses "Track info" on the row, as its context menu item does, and waits for the info. */
    private Dialog showInfo(int row) {
        askInfo(row);
        // Pumps until the activity reports the info dialog as shown.
        host.pumpUntil(() -> controller.get().showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog with its OK button. Robolectric's showDialog prepares a dialog only
     * when it creates it, so the closed one is removed: the next showDialog prepares it anew, as
     * Android's does.
     */
    private void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        controller.get().removeDialog(2);
    }

    /** Serves body as every page, after delayMs. */
    private static HttpServer serve(String body, int delayMs) throws java.io.IOException {
        // Binds the same port as the station URL; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            try {
                // The delay runs on the server's handler thread, which leaves time to cancel a
                // request in flight.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void askInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is the info item; the item id selects the row.
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        // Returns null for a hidden field, so assertNull means the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTagsOrElseItsTitleAndDescription() throws Exception {
        // Tags are given only to the first asset; the second shows what an untagged asset falls
        // back to.
        host.tagAsset("Audio608679/playlist_0/track1.wav", "Dawn", "Tone Maker", "Tones", "2024");
        Dialog dialog = showInfo(0);
        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A short high tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);
        dialog = showInfo(1);

        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A short low tone", text(dialog, R.id.description_text));
    }

    @Test
    public void theRemoteFileShowsItsTagsAndTheLiveStreamItsStationStatus() {
        // Registers an artist tag for the remote file's URL in Robolectric's metadata retriever.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18765/remote.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        Dialog dialog = showInfo(2);
        assertEquals("Remote Band", text(dialog, R.id.artist_text));
        close(dialog);

        // The station's song title is appended to the track title after a blank line, and the
        // status lines include the given bitrate.
        try (StationServerProcess server = StationServerProcess.start("--title", "Night Song", "--bitrate", "96")) {
            dialog = showInfo(3);
            assertEquals("Live Radio\n\nNight Song", text(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
                    + "Bitrate: 96 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void aStationWithoutTheStatusPageOrNoStationGivesTheTitleOnly() throws Exception {
        // A page without status data leaves only the title. After the server stops, no station at
        // all gives the same result.
        HttpServer server = serve("<html><body>Not a status page</body></html>", 0);
        try {
            Dialog dialog = showInfo(3);
            assertEquals("Live Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            close(dialog);
        } finally {
            server.stop(0);
        }
        assertEquals("Live Radio", text(showInfo(3), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // Answers after 500 ms, which leaves time to cancel the progress dialog first.
        HttpServer server = serve("<html><body>1,1,1,32,1,128,Slow Song</body></html>", 500);
        try {
            askInfo(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            host.pump();
            // Waits past the 500 ms delay so the response has arrived; the pump then shows
            // nothing, and the progress dialog is still the latest.
            Thread.sleep(1000);
            host.pump();
            assertFalse(controller.get().showingTrackInfo);
            assertEquals(progress, ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void turningTheDeviceShowsTheSameInfoAgain() throws Exception {
        host.tagAsset("Audio608679/playlist_0/track1.wav", "Dawn", "Tone Maker", "Tones", "2024");
        showInfo(0);
        // Recreation must bring back the shown dialog with the same fields.
        controller.recreate();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("A short high tone", text(dialog, R.id.description_text));
    }
}
