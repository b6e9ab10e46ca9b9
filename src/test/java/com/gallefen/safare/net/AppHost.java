package com.gallefen.safare.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves undone, and nothing of the app's: it creates each
 * service that the app starts or binds, once, registers its binder, delivers the started intents,
 * and gives the media player its media info. Tracks last TRACK_MS; sources in failing can't play.
 */
final class AppHost {
    /**
     * Every source not in failing gets this duration, so a test can idle this long to reach a
     * track's end.
     */
    static final int TRACK_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * A source here gets null media info, so the player can't play it.
     */
    final Set<DataSource> failing = new HashSet<>();
    // Robolectric records a bindService intent as started too; the system never starts it.
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * One counter for all services; each onStartCommand delivery gets the next id, starting at 1.
     */
    private int startId;

    AppHost() {
        // Each test is a new process for the app: no static state of an earlier one stays
        try {
            // LocalBroadcastManager keeps its single instance in a static field; clearing it drops
            // receivers registered by an earlier test.
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class
                    .getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The current playlist is static as well, so it is cleared for the same reason.
        Audio608679_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                failing.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Made bindable before the activity opens, so its bindService calls reach these services'
        // binders.
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        // A device's shared storage is mounted; Robolectric's starts out "removed"
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Gives an asset file tags {title, artist, album, year} as its media metadata would. */
    void tagAsset(String path, String... tags) throws java.io.IOException {
        // An asset's descriptor is told apart by where it starts in the package
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        try (android.content.res.AssetFileDescriptor asset = app.getAssets().openFd(path)) {
            int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_TITLE,
                    android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    android.media.MediaMetadataRetriever.METADATA_KEY_YEAR};
            // Fewer tags than keys leave the later ones unset; more than four would run past keys.
            for (int i = 0; i < tags.length; i++) {
                // The source is built from the same descriptor, offset and length that readTags
                // passes, so its lookup finds these tags.
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                        DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                        keys[i], tags[i]);
            }
        }
    }

    /** The launcher screen opened as a user opens the app, with its started work done. */
    ActivityController<Audio608679> open() {
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<Audio608679> controller = Robolectric.buildActivity(Audio608679.class).setup();
        pump();
        return controller;
    }

    /** Lets the bind intent reach the service's binder, creating the service. */
    void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        IBinder binder = service.onBind(intent);
        // Remembered so that pump skips this intent when Robolectric lists it as started.
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowApp().setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T)service(new ComponentName(app, serviceClass));
    }

    private Service service(ComponentName component) {
        try {
            Class<?> serviceClass = Class.forName(component.getClassName());
            Service service = services.get(serviceClass);
            if (service == null) {
                // An IntentService is built with its own controller; deliver then calls its
                // onHandleIntent directly.
                service = IntentService.class.isAssignableFrom(serviceClass)
                        ? Robolectric.buildIntentService((Class<IntentService>)serviceClass).create().get()
                        : Robolectric.buildService((Class<Service>)serviceClass).create().get();
                // One instance per class for the host's life, as the system keeps one instance of
                // a running service.
                services.put(serviceClass, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers every started intent and runs the main thread's posted work until both are done.
     * An IntentService handles an intent at once, except a CANCEL, which its onStartCommand gets.
     */
    void pump() {
        Intent intent;
        do {
            // Idle first: posted work may start services, and a delivery may post more work, so
            // the loop repeats until no started intent is left.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowApp().getNextStartedService();
            if (intent != null && !bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        Service service = service(intent.getComponent());
        String action = intent.getAction();
        if (service instanceof IntentService && (action == null || !action.endsWith(".action.CANCEL"))) {
            try {
                // onHandleIntent is protected, hence the reflection; calling it here runs the work
                // on this thread, not on the IntentService's worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Ids rise with each delivery.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Pumps until the condition holds, for work on background threads; fails after ten seconds. */
    void pumpUntil(BooleanSupplier condition) {
        // Wall-clock time, because background threads run in real time, unlike the main looper's
        // clock.
        long end = System.currentTimeMillis() + 10000;
        pump();
        // The condition is checked only after a pump, so results posted to the main thread have
        // been run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Short sleeps give background threads time between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /** The user's answer on the system's permission screen to the latest request, returned as that screen returns it. */
    void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Only a grant changes the app's permissions; a denial only reports DENIED in the
            // results.
            shadowApp().grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity uses this who string for permission results, so dispatching with it reaches the
        // activity's onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        pump();
    }

    private ShadowApplication shadowApp() {
        return shadowOf(app);
    }
}
