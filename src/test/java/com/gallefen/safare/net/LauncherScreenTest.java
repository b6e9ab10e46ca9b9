/*
 * Robolectric test that opens the screen and checks its starting state: one row per track title,
 * the bound service holding the same number of tracks, the play control shown, time at zero and
 * the no-track title.
 */
package com.gallefen.safare.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
    @Test
    public void opensWithEveryTrackListedAndTheBoundPlayerStopped() {
        AppHost host = new AppHost();
        Audio608679 activity = host.open().get();
        ScreenReader screen = new ScreenReader(activity);

        String[] titles = activity.getResources().getStringArray(R.array.Audio608679_track_titles);
        List<String> rows = screen.rows();
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // Each row's text begins with its track title after its first two characters.
            assertTrue(rows.get(i), rows.get(i).substring(2).startsWith(titles[i]));
        }
        assertEquals(titles.length, host.service(AudioService.class).getPlaylist().size());
        assertTrue(screen.shown(R.id.play));
        assertFalse(screen.shown(R.id.pause));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), screen.text(R.id.track_title));
    }
}
