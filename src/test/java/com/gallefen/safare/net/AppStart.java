package com.gallefen.safare.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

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
        try (StationServerProcess server = StationServerProcess.start()) {
            AppHost host = new AppHost();
            Audio608679 activity = host.open().get();
            print("Opened", activity);
            screenshot(activity, "target/screenshot.png");
            playback(host, activity);
            audioCache(host, activity);
        }
    }

    /** Issue 3: a tapped row plays; the transport buttons, modes and a track's end. */
    private void playback(AppHost host, Audio608679 activity) {
        ScreenReader screen = new ScreenReader(activity);
        screen.row(0).performClick();
        host.pump();
        print("Tapped the first row", activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("Two seconds later", activity);
        click(host, activity, R.id.pause, "Pause");
        click(host, activity, R.id.play, "Play");
        click(host, activity, R.id.next, "Next");
        click(host, activity, R.id.indicator_repeat, "Repeat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MS));
        host.pump();
        print("At the track's end", activity);
        click(host, activity, R.id.indicator_repeat, "Repeat");
        click(host, activity, R.id.indicator_shuffle, "Shuffle");
        click(host, activity, R.id.stop, "Stop");
    }

    /** Issue 7: the long-press jobs on the remote track: download and play, download again, reset, delete. */
    private void audioCache(AppHost host, Audio608679 activity) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:18765/remote.wav";
        String[] steps = {"Download and play", "Download again", "Back to the start", "Delete"};
        int[] groups = {11, 12, 18, 19};
        for (int i = 0; i < groups.length; i++) {
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(groups[i]);
            activity.onContextItemSelected(item);
            host.pump();
            if (groups[i] == 11) {
                host.pumpUntil(() -> host.service(AudioService.class).isPlaying());
            } else if (groups[i] == 19) {
                host.pumpUntil(() -> !cache.isCached(uri));
            }
            print(steps[i], activity);
            CacheItem cached = cache.getItem(uri);
            System.out.println("   cache: " + cached.status + (cached.cached ? ", cached " : ", not cached ")
                    + cache.getItemPath(uri) + (new File(cache.getItemPath(uri)).exists() ? "" : " (no file)"));
        }
    }

    private static void click(AppHost host, Audio608679 activity, int id, String step) {
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        host.pump();
        print(step + (ShadowToast.shownToastCount() > toasts ? " (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""),
                activity);
    }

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
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
