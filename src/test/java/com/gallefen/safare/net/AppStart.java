package com.gallefen.safare.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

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
            soundsAndShare(host, activity);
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

    /** Issue 6: rows set as ringtone, notification and alarm sound; Share on a row and in the options menu. */
    private void soundsAndShare(AppHost host, Audio608679 activity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(host, activity, 1, 0, "Ringtone on row 0");
        System.out.println("   storage permission asked; the user allows it");
        host.answerPermissions(activity, true);
        printSetting(activity, Settings.System.RINGTONE);
        contextItem(host, activity, 2, 1, "Notification sound on row 1");
        printSetting(activity, Settings.System.NOTIFICATION_SOUND);
        contextItem(host, activity, 3, 1, "Alarm sound on row 1");
        printSetting(activity, Settings.System.ALARM_ALERT);
        contextItem(host, activity, 1, 3, "Ringtone on row 3");
        contextItem(host, activity, 4, 2, "Share on row 2");
        System.out.println("   sent: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        System.out.println("== Share in the options menu");
        System.out.println("   sent: " + shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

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
        System.out.println("   " + name + " = " + Settings.System.getString(activity.getContentResolver(), name));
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
