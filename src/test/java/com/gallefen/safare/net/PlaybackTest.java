/*
 * Robolectric tests of the playback screen. Before each test a fresh host opens the screen, and
 * ScreenReader reads its rows and controls. Each test acts through buttons, rows, menus or the
 * seek bar, then checks both the AudioService bound to the screen and what is shown. click(),
 * tapRow() and elapse() pump the host after acting, so the service and the views have settled.
 * elapse() also advances the main looper's clock so playback time moves. rowIsCurrent() tells the
 * current row by comparing its background color with the current-track color.
 */
package com.gallefen.safare.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio608679 activity;
    private ScreenReader screen;
    private AudioService service;

    @Before
    public void open() {
        host = new AppHost();
        activity = host.open().get();
        screen = new ScreenReader(activity);
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void tapRow(int index) {
        screen.row(index).performClick();
        host.pump();
    }

    private void elapse(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.pump();
    }

    private boolean rowIsCurrent(int index) {
        // The cast expects every row background to be a ColorDrawable and throws otherwise.
        int color = ((ColorDrawable)screen.row(index).getBackground()).getColor();
        return color == activity.getResources().getColor(R.color.current_track_background);
    }

    @Test
    public void aTappedRowPlaysWithTheControlsFollowing() {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertEquals("Evening Tone", screen.text(R.id.track_title));
        assertEquals("0:05", screen.text(R.id.time_total));
        assertTrue(rowIsCurrent(1));
        assertFalse(rowIsCurrent(0));

        elapse(2000);
        assertEquals("0:02", screen.text(R.id.time_current));
        // Seek bar progress is in milliseconds, so dividing by 1000 gives 2 after two seconds.
        assertEquals(2, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playPauseAndStopButtonsAndTheStopMenuItem() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("track1.wav", service.getCurrentItem().uri);

        elapse(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.shown(R.id.play));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // After a pause at about 2 s, play resumes from there instead of from the start.
        assertEquals(2, service.getCurrentPosition() / 1000);
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop takes the shown time back to 0:00.
        assertEquals("0:00", screen.text(R.id.time_current));

        click(R.id.play);
        // The stop menu item shares its id with the stop button and has the same effect.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(service.isStopped());
        assertTrue(screen.shown(R.id.play));
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhenStoppedAndPlayItWhenPlaying() {
        // While stopped, next only moves the current row and does not play.
        click(R.id.next);
        assertTrue(rowIsCurrent(1));
        assertTrue(service.isStopped());
        click(R.id.prev);
        click(R.id.prev);
        // From row 1, one prev reaches row 0 and the next wraps to row 3, the last of the four
        // tracks.
        assertTrue(rowIsCurrent(3));

        tapRow(0);
        // While playing, next and prev play the neighbouring track.
        click(R.id.next);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertTrue(rowIsCurrent(0));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order is copied and holds one index for each of the four tracks.
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        assertEquals(4, order.size());
        // The chosen mode is saved in shared preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.gallefen.safare.net.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // Each repeat click moves the mode on in a cycle: OFF to ONE_TRACK, to ALL_TRACKS, and
        // back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu checks the items that match the service's current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        tapRow(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a drag, and the progress of 3000 is a position
        // in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void aTrackEndGoesOnAsTheRepeatModeSays() {
        tapRow(0);
        // Playing TRACK_MS runs the track to its end. With repeat off, play moves on to the next
        // track.
        elapse(AppHost.TRACK_MS);
        assertEquals("track2.wav", service.getCurrentItem().uri);

        // One click sets ONE_TRACK, so track2 starts again at its end.
        click(R.id.indicator_repeat);
        elapse(AppHost.TRACK_MS);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Two more clicks bring repeat back to OFF. The end of row 3, the last track, then stops
        // play and clears the title.
        tapRow(3);
        elapse(AppHost.TRACK_MS);
        assertTrue(service.isStopped());
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Play starts at the first index of the shuffle order, and its end goes on to the second
        // index.
        tapRow(order.get(0));
        elapse(AppHost.TRACK_MS);
        assertEquals(service.getPlaylist().getItem(order.get(1)), service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAndPlayMovesOn() {
        // Marking the remote URI as failing makes row 2 fail. Play moves on to the stream and the
        // error count rises to 1.
        host.failing.add(DataSource.toDataSource("http://localhost:18765/remote.wav"));
        tapRow(2);
        assertEquals("http://localhost:18765/stream", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(1, service.errorCount);
        assertEquals("Unable to play Remote Tone", screen.text(R.id.track_title));

        // A play of another screen's playlist whose file can't be loaded is reported
        Intent load = Audio608679_PlaylistManager.createLoadIntent(activity, "missing.json");
        // The play intent names a playlist other than the screen's and carries a load intent for a
        // playlist file that can't be loaded, so the screen shows the no-playlist error.
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "another")
                .putExtra("com.gallefen.safare.net.extra.PLAYLIST_MANAGER_PREFIX", Audio608679_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(activity, 1, load, 0)));
        host.pump();
        assertEquals(activity.getString(R.string.error_no_playlist), screen.text(R.id.track_title));
    }
}
