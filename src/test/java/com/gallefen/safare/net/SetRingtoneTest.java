/*
 * Checks the row context menu actions that set a track as ringtone, notification or alarm sound,
 * or share it, plus the menu's own share item. openScreen() starts the activity and appends each
 * SetRingtoneService broadcast to results, so tests read the latest result. select() builds a
 * context item whose group picks the action and whose id picks the row, then pumps the host. The
 * write-settings screen's reply goes through answer(), and storage permission replies through
 * host.answerPermissions. setting() reads back the system setting for a group.
 */
package com.gallefen.safare.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Indexed by menu group: 1 ringtone, 2 notification, 3 alarm; index 0 is unused.
     */
    private static final String[] SETTINGS = {null, Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
            Settings.System.ALARM_ALERT};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Ordered as received; the tests check the last entry.
     */
    private final List<Intent> results = new ArrayList<>();
    private AppHost host;
    private Audio608679 activity;

    /**
     * Only creates the host, because one test builds its activity itself instead of calling
     * openScreen().
     */
    @Before
    public void open() {
        host = new AppHost();
    }

    private void openScreen() {
        activity = host.open().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
        // With MODE_ERRORED, choosing a sound leads to a dialog whose confirmation opens the
        // system write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Context menu item: group 1 ringtone, 2 notification, 3 alarm, 4 share; the item id is the row. */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private void confirm() {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private String shared() {
        // Takes the next started activity off the shadow's queue, so successive calls see
        // successive shares.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String setting(int group) {
        return Settings.System.getString(activity.getContentResolver(), SETTINGS[group]);
    }

    @Test
    public void anAssetTrackBecomesRingtoneNotificationAndAlarm() {
        openScreen();
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        String[] folders = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {null, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            Uri sound = Uri.parse(setting(group));
            try (Cursor cursor = activity.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(sound.toString(), cursor.moveToFirst());
                assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(flags[group])));
                File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy lands in the folder that matches the kind of sound.
                assertEquals(folders[group], file.getParentFile().getName());
                // The path is relative to the working directory; matching lengths show the whole
                // asset was copied.
                assertEquals(new File("src/main/assets/Audio608679/playlist_0/track1.wav").length(), file.length());
            }
        }
    }

    @Test
    public void aRemoteTrackIsFetchedFromItsUriAndAFailedFetchBroadcastsTheError() {
        openScreen();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Row 2 is the remote file; with no server listening, the fetch fails, an error broadcast
        // carries a message, and the setting stays unset.
        select(2, 2);
        Intent error = results.get(results.size() - 1);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
        assertNotNull(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(setting(2));

        try (StationServerProcess server = StationServerProcess.start()) {
            // The server is stopped when the block ends, after the fetch has run during select().
            select(2, 2);
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(results.size() - 1).getAction());
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse(setting(2)), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // Same length as the file the server serves, so the whole body was saved.
            assertEquals(new File("stubs/server/remote.wav").length(), file.length());
        }
    }

    @Test
    public void theWriteSettingsAndStorageAnswersLeadOnToTheSettingAndRefusalsSetNothing() {
        // Without write-settings access, choosing a sound opens the system screen with request
        // code 50. A cancelled reply goes no further: no storage permission is requested.
        openScreen();
        allowWriteSettings(false);
        select(2, 1);
        confirm();
        ShadowActivity.IntentForResult writeSettings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
        assertEquals(50, writeSettings.requestCode);
        answer(writeSettings, Activity.RESULT_CANCELED);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        select(2, 1);
        confirm();
        // Turned on before the reply, as if the user had granted it on the settings screen.
        allowWriteSettings(true);
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK);
        // The storage request code equals the menu group: 2 here, 3 below. A denial leaves the
        // setting unset.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(activity, false);
        assertNull(setting(2));

        // Write settings is now allowed, so the alarm goes straight to the storage request, and a
        // grant sets only the alarm.
        select(3, 1);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(activity, true);
        assertNotNull(setting(3));
        assertNull(setting(2));
    }

    /** The system's return from the started screen, through the activity's result dispatch. */
    private void answer(ShadowActivity.IntentForResult started, int resultCode) {
        // The shadow matches the intent to its request code and calls onActivityResult with the
        // result code.
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        host.pump();
    }

    @Test
    public void aLiveStreamNoStorageAndNoTelephonyAreTurnedAway() {
        openScreen();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Row 3 is the live stream, which is refused with a toast before any copy.
        select(1, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // Row 0 is an asset, so this refusal comes from the unmounted storage, not from the kind
        // of row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(setting(1));
        assertNull(setting(3));

        // Group 6 comes first, then 1 to 4; a device without a phone type loses group 1, the
        // ringtone item.
        assertEquals(List.of(6, 1, 2, 3, 4), contextMenuGroups());
        TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of(6, 2, 3, 4), contextMenuGroups());
    }

    private List<Integer> contextMenuGroups() {
        // A real ContextMenuBuilder lets the row build its menu as the framework would, and the
        // groups are read in order.
        ContextMenu menu = new ContextMenuBuilder(activity);
        new ScreenReader(activity).row(0).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void shareOnARowSendsItsTitleAndTheUriWhereShareable() {
        openScreen();
        // Asset row 0 shares its title only; remote row 2 also shares its URI.
        select(4, 0);
        assertEquals("Listening to Morning Tone", shared());
        select(4, 2);
        assertEquals("Listening to Remote Tone http://localhost:18765/remote.wav", shared());
    }

    @Test
    public void shareInTheOptionsMenuSendsWhatIsPlayingElseTheCurrentRowElseTheTitle() {
        // Built directly, without the host, so the first share sees the activity title before any
        // playlist is loaded.
        activity = Robolectric.buildActivity(Audio608679.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", shared());

        host.pump();
        activity.findViewById(R.id.next).performClick();
        host.pump();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // After next, the playing track is what gets shared.
        assertEquals("Listening to Evening Tone", shared());

        // Clicking row 0 makes it the current row, which the share then uses.
        new ScreenReader(activity).row(0).performClick();
        host.pump();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Morning Tone", shared());
    }
}
