/*
 * Shows an audio playlist, binds to a playback service and an audio cache service, and drives
 * playback by sending action intents to the playback service. The playlist is either built
 * straight from four parallel string-array resources in onCreate or, when it is expandable,
 * loaded, expanded and saved by a playlist manager service that answers through local broadcasts.
 * Receivers registered in onStart and removed in onStop keep the seek bar, times, title,
 * play/pause buttons and list in step with the services; a cache-loaded broadcast starts a
 * background pass that checks cache entries against files on storage. The context menu sets a
 * track as ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, shares it, shows its details through two numbered managed dialogs, or
 * manages its download. Shuffle and repeat modes are kept in a preferences file and pushed to both
 * the activity's and the service's playlist.
 */
package com.gallefen.safare.net;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and mode buttons, and refreshAdapter
 * passes `this` to the playlist adapter as both the track-click and the context-menu listener.
 */
public class Audio608679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * One instance is shared by all instances of the screen; isParentReachable asks it about the
     * "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate, before onStart runs; the four receivers are registered on it in
     * onStart and unregistered in onStop, so they only hear broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The list the adapter shows. When the playback service already holds an equal list, this
     * field is switched to the service's own object, so index and state changes made on either
     * side are seen by both.
     */
    private Playlist playlist;
    /**
     * Created by AudioCacheServiceReceiver whenever a cache file is reported loaded; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Views below are looked up lazily; onStop clears seekBar and trackTitleView so they are found
     * again on the next start, and the seek-bar updater stops once seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Service object taken from the cache binder; while it is null, download and delete requests
     * are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;
    /**
     * Playback service from the binder in playlistConnection. It is nulled in onDestroy but not in
     * onStop, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding is
     * set when bindService is called so onStart does not bind again while a bind is pending;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing; it
     * is saved in the bundle, and several checks compare it with the no_track string to tell the
     * placeholder from a real title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queuing more toasts.
     */
    private Toast toast = null;
    /**
     * True when the playlist is handled by the playlist manager service and its JSON file; it
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a retained non-configuration instance, cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Default colour until applyThemeColors replaces it; it tints play, pause, prev and next,
     * colours the title and time labels, and marks the shuffle and repeat icons when their mode is
     * on.
     */
    private int primaryTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Tint of the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from the toolbar theme.
     */
    private int iconTint = 0xDFFFFFFF;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the confirm dialog,
     * the system permission prompt and the write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position taken from the context-menu item id, which
     * onRequestPermissionsResult passes to setAsSound as the track index; -1 means nothing is
     * pending.
     */
    private int pendingTypeCode = -1;
    /**
     * Non-null only while onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is built; saved and restored with the bundle.
     */
    private boolean progressStartPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when an expandable playlist is being
     * loaded, and carried across recreation in the bundle.
     */
    private boolean refreshPending;
    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds that dialog, and
     * read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it.
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info ScrollView; reset to 0 for each new item and applied after
     * layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The texts below fill the sections of dialog 2; null or empty sections are hidden, and all of
     * them survive recreation through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; onPrepareDialog reads it to start the fetch, and
     * its presence in the saved bundle makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    BackgroundTask trackInfoTask;
    /**
     * -1 until onCreate looks it up; used with ResourceHelper.getTitle for the fallback share
     * text.
     */
    int titleSourceId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which entries onTrackContextMenu adds and whether onContextItemSelected
     * acts on them; shareEnabled separately controls the share item of the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Toggled by each run of progressBlinker to alternate the current-time label between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so callbacks from background tasks post their
     * UI work here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none; consumed once,
     * either when the playback service connects or when refreshAdapter runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set with no track index, auto-play starts position 0 instead; onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * A live stream whose uri equals this value gets empty metadata instead of a fetch (see
     * hasNewStatus); it survives recreation under the "LastBad7Html" key. Declared volatile, so a
     * write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Callback for the playback-service bindings made in onStart and playTrack: on connect it
     * takes the service, redraws the controls, reconciles playlists and fires any pending
     * auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            // The binder holds a reference whose get() can return null, which is why each step
            // below checks audioService.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Drawn before the playlist handover below; refreshPlaybackUi tests
            // isCurrentPlaylistPlaying, so while the service holds another list the controls show
            // the no-track state.
            refreshPlaybackUi();

            // A paused track of this very playlist makes the current-time label start blinking.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startProgressBlinker();
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty list equal to ours, so ours is
                // swapped for the service's instance and the adapter follows; it holds a different
                // non-empty list, which is left alone; or it holds none or an empty one, and is
                // given ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The error count is reset and auto-resume turned off whenever this screen
                        // adopts or hands over a playlist; the same pair recurs in playTrack and
                        // several context actions.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start playing the selected track (or first)
                if (autoPlayTrack >= 0)
                {
                    // Runs after the handover so playTrack's own setPlaylist uses the reconciled
                    // list. An explicit index wins; otherwise a pending auto-play starts position
                    // 0. Both markers are cleared so it fires only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle/repeat modes
            updateShuffleIndicator(getShuffleMode());
            // Redrawn here because getShuffleMode and getRepeatMode fall back to the service's
            // modes when neither preferences nor a playlist supply one.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Callback for the cache binding made in onStart: it points the cache service at the shared
     * cache file, then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            // cacheBound stops onStart from binding again and tells onStop to unbind.
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one currently loaded
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0)
            {
                // No map loaded: switch with false. A map loaded under no name or an empty name:
                // switch with true. A map loaded under another name: save it, unload it, then
                // switch with false, so its entries are written back before being dropped.
                if (cacheService.currentMap != null)
                {
                    if (!sharedCacheFile.equals(cacheService.currentFileName))
                    {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                        {
                            cacheService.switchToCache(sharedCacheFile, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.switchToCache(sharedCacheFile, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchToCache(sharedCacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFile = "Audio608679_cache.dat";
            // The merge is skipped when the service reports the activity file as not found or it
            // is already the current file; otherwise AudioCacheLoader is started with the file
            // name and MERGE_AND_DELETE set to true.
            if (activityCacheFile.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheFile)
                && !activityCacheFile.equals(cacheService.currentFileName))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.gallefen.safare.net.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.gallefen.safare.net.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The session reference is dropped with the binding.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts. Example:
     * title "Dawn", no artist, album "Live", year "2001" gives "Dawn (Live, 2001)"; a shareable
     * item then gets " " plus its uri. An untitled item uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                nowPlaying = trackTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; a title alone stays bare, for example "Dawn".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    // The artist leads when present, so artist "Ann" and year "2001" without an
                    // album give "Dawn (Ann, 2001)".
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                // Only titled items get the uri appended; for an untitled item the uri already is
                // the whole text.
                if (audioItem.hasShareableUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Every path, a null item included, ends here, so the result is the listening_to format
        // applied to whatever was built, even an empty string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Storage step of the set-as-sound flow, reached after write-settings access is confirmed. The
     * codes are stored first because the rationale dialog and the system prompt answer later
     * through callbacks that read these fields; with permission already granted, setAsSound runs
     * at once.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingTypeCode = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted: either show a rationale dialog whose OK starts the system request, or
        // request directly; the answer arrives in onRequestPermissionsResult under the same
        // request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted yet. Request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block this thread until
                // the user responds! After the user sees the explanation, try again to request
                // the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK requests the permission using pendingRequestCode as it stands at
                            // click time; Cancel or any other button clears both pending codes so
                            // a later result is not acted on.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio608679.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTypeCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing by back key or outside touch clears the pending codes
                            // just like Cancel.
                            pendingRequestCode = -1;
                            pendingTypeCode = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (requestCode)
            {
                // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the
                // same mapping as onRequestPermissionsResult. Example: notification on row 5
                // arrives as (2, 5) and calls setAsSound(5, TYPE_NOTIFICATION). Other codes do
                // nothing.
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because the request was served synchronously and no callback will
            // follow.
            pendingRequestCode = -1;
            pendingTypeCode = -1;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions grant the right at install,
     * so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Write-settings step of the flow: the codes are stored, then a confirm dialog explains the
     * request. OK opens the system settings screen; onActivityResult under code 50 continues with
     * the storage step when access was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingTypeCode = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for the write-settings right; the result is
                            // handled in onActivityResult under request code 50.
                            Intent gotoManageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri points the settings screen at this app's own entry.
                            gotoManageWriteSettings.setData(Uri.parse("package:com.gallefen.safare.net"));
                            startActivityForResult(gotoManageWriteSettings, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTypeCode = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTypeCode = -1;
                }
            });
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone-capable device for ringtones. Each failure shows a toast
     * naming the problem; on success the work goes to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type)
    {
        // Checked before anything else, so even a missing playlist reports the storage problem
        // first.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem trackItem = null;
            // An invalid index leaves trackItem null and leads to the could-not-get-item toast
            // below.
            if (playlist.isValidIndex(trackIndex))
            {
                trackItem = playlist.getItem(trackIndex);
            }
            if (trackItem != null)
            {
                // Live streams are refused with a toast naming the requested sound type.
                if (trackItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Only the ringtone type needs telephony; notification and alarm sounds still
                    // proceed on such devices.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The item, the playlist folder and the sound type are handed to
                    // SetRingtoneService; its outcome comes back as one of the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(Audio608679.this, SetRingtoneService.class);
                    intent.putExtra("com.gallefen.safare.net.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.gallefen.safare.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gallefen.safare.net.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException;
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable here, unlike in
     * CacheSyncTask.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes telephony when the service lookup returns null; only PHONE_TYPE_NONE reports a
     * device without it.
     */
    private boolean hasTelephony()
    {
        boolean result = true; // default value

        TelephonyManager telephonyManager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // Check for non-telephony device type
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Sends the LOAD action for this screen's JSON file with the given maximum age; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers pass 0
     * or 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.gallefen.safare.net.Audio608679.PlaylistManager.action.LOAD", null, this,
            Audio608679_PlaylistManager.class);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.FILENAME", "Audio608679_playlist.json");
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Title and type reported by the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio608679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * One listener for all transport and mode buttons, dispatching on the view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                Intent intent;
                if (audioService != null)
                {
                    // The activity's list is handed to the service before PLAY, so play starts on
                    // this list even if the service held another; the track index is the list's
                    // current index, or 0 without a playlist. With no service the click does
                    // nothing.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.gallefen.safare.net.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gallefen.safare.net.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                Intent intent;
                if (audioService != null)
                {
                    // Pause and stop act on whatever the service is playing; they do not check
                    // which playlist it holds.
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                Intent intent;
                if (audioService != null)
                {
                    // Stop the player
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isCurrentPlaylistPlaying())
                {
                    // We're working with the service instance of the playlist
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    // We're working with the service instance of the playlist
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Same split as previous; MANUAL tells the playlist the move came from the
                        // user.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes; the toast text confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the control panel and list, restores saved state, then either starts a JSON load
     * through the playlist manager, builds the playlist straight from resources, or waits for a
     * manager that is already busy. Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608679_activity_title);

        // Inflate the bottom control panel layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control-panel layout is swapped into the stub before it is inflated.
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the inflated layout's own root id. R.id.music_controls is
            // looked up again later in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for play and pause image buttons
        if (playButton == null)
        {
            // Both fields are checked first because later methods also fill them lazily; the
            // buttons found here get this activity as click listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up click listeners for the prev and next buttons
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Shuffle mode button
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        // Repeat mode button
        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // Retrieve the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Set up the recycler
        recyclerView.setHasFixedSize(true);
        // Set up the layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout must provide R.id.recycler: the lines just above and several later methods
        // use recyclerView without a null check.
        recyclerView.setLayoutManager(layoutManager);
        // Get the title source id
        if (titleSourceId == -1)
        {
            // Looked up once per instance; the field starts at -1.
            titleSourceId = ResourceHelper.getTitleSourceId(this);
        }

        // This local flag shadows the field: the field gets only the saved flag, while the local
        // one also turns true when a fetch was in progress. Both are OR-ed when choosing the
        // reload age below.
        boolean showingTrackInfo = false;
        // Check for saved instance
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restored so a stream remembered in lastBadHtml is still not re-fetched after
            // recreation.
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch running at save time counts as showing track info when the reload age is
            // chosen below.
            if (pendingTrackInfoItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved title back before the services connect, so the panel does not
                // flash the placeholder.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check where we came from
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle: expandable lists go through a JSON load, others are built here from
        // resources.
        if (!Audio608679_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the menu so its progress view can show while the load
                // runs.
                refreshPending = true;
                // Max age 0 when the track-info dialog was showing or being fetched, otherwise one
                // day (86,400,000 ms).
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Direct build: the playlist is assembled synchronously from four string arrays
                // and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio608679/playlist_0";
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.LOADING;

                Resources resources = getResources();
                // Parallel arrays: entry i of each describes track i.
                String[] files = resources.getStringArray(R.array.Audio608679_track_files);
                String[] titles = resources.getStringArray(R.array.Audio608679_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio608679_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio608679_track_types);

                playlistBuilder.items = null;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.LOADING;
                boolean buildCancelled = false;
                // All four arrays must have the same length; otherwise items stays null and the
                // playlist is still built and marked LOADED with no items. Example: 3 files with 2
                // titles gives an empty playlist.
                if (files != null && titles != null && descriptions != null && types != null &&
                    files.length == titles.length && files.length == descriptions.length &&
                    files.length == types.length)
                {
                    playlistBuilder.items = new ArrayList<AudioItem>(files.length);
                    int size = files.length;
                    for (int i = 0; i < size; i++)
                    {
                        if (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED)
                        {
                            buildCancelled = true;
                            break;
                        }

                        String uri = files[i];
                        // valueOf needs the exact enum constant name; any other string throws
                        // IllegalArgumentException and aborts onCreate.
                        AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(types[i]);
                        AudioItem.AudioItemBuilder audioItem =
                            new AudioItem.AudioItemBuilder();
                        audioItem.uri = uri;
                        audioItem.title = titles[i];
                        audioItem.description = descriptions[i];
                        audioItem.type = itemType;

                        playlistBuilder.items.add(audioItem.build());
                    }
                }
                if (!buildCancelled)
                {
                    // Timestamp and LOADED state are set only when the loop was not cancelled.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.LOADED;
                }
                // Shuffle and repeat come from the saved preferences, so the new list starts in
                // the user's last modes.
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The id is this class's fully qualified name, the same id
                // loadPlaylistFromResources gives its playlist.
                playlistBuilder.id = Audio608679.this.getClass().getName();

                // Set the current playlist
                playlist = playlistBuilder.build();

                // audioService is still null in a fresh instance, so refreshAdapter only attaches
                // the list here and auto-play waits for the service connection.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy: on a fresh start the flags are recomputed; a restored
            // start keeps the values from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshPending = playlistExpandable;
            }
            if (Audio608679_PlaylistManager.isExpanding(this))
            {
                // A progress indicator is shown only while expanding; a plain load in progress
                // shows nothing here.
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add advertising
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // An ad is loaded into the content ad layout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is recorded only when the window manager returned a display.
            rotation = display.getRotation();
        }

        // -1 means the colours come from the toolbar theme rather than a swatch.
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled; the refresh item is kept
     * only while refreshPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept so showRefreshAction can expand it; a progress
        // request made before the menu existed is served now.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and menu to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options are handled here first; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String nowPlaying = "";
                    // The service's text is preferred when a track is loaded; the no_track
                    // placeholder is ignored, and a shareable uri of the service's current item is
                    // appended after a space.
                    if (audioService != null && audioService.isTrackLoaded())
                    {
                        String streamTitle = audioService.getNowPlayingText();
                        if (streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, streamTitle);
                        }
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null && streamItem.hasShareableUrl())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += streamItem.uri;
                        }
                    }
                    else
                    {
                        // Without a loaded track, the text comes from the activity's current item
                        // through buildNowPlayingText.
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem streamItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(streamItem);
                        }
                    }
                    // Last fallback: the app title wrapped in the listening_to format.
                    if (nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.listening_to,
                            ResourceHelper.getTitle(this, titleSourceId));
                    }
                    // Shared as plain text through ACTION_SEND, leaving the choice of target app
                    // to the system.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved first, then the playlist is expanded again from
                    // resources; that call also shows the refresh progress.
                    saveListPosition();
                    loadPlaylistFromResources();
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Only shows a toast; nothing scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the two shuffle items, so the base class is also offered
            // them after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist; without one they are passed to the
                // base class.
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                {
                    Intent intent;
                    // The stop item counts as handled even when no service is bound.
                    if (audioService != null)
                    {
                        // Stop the player
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The playlist object is handed to the manager through its static holder before the SAVE
     * intent starts, so the manager reads it from there; the SAVED reply needs no work.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gallefen.safare.net.Audio608679.PlaylistManager.action.SAVE", null, this,
            Audio608679_PlaylistManager.class);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.FILENAME", "Audio608679_playlist.json");
        Audio608679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the service's playlist in line with the given (newly loaded) playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers in this class first set the playlist field to newPlaylist. If the service's list
        // differs from it and is the same list, the playing track is located in the new list and
        // made current; the new list then takes the service's state and is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginSync();
                Playlist current = playlist;
                boolean same = true;
                // The same object counts as equal; otherwise name, id, source, folder, modes,
                // timestamp, position, items and shuffle order are compared, and any difference
                // clears `same`.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.source, current.source)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.position, current.position)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // The service is on an unrelated list: return without handing over, so it
                    // keeps playing its own.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Otherwise the played item is searched for in the new list, first by
                        // equals, then by uri ignoring case. Example: playing "a.mp3" found at
                        // position 2 of the reordered list makes 2 current; not found leaves -1
                        // and the current index untouched.
                        trackIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Look for the playing item, first by identity, then by uri
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1)
                            {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list reports the service's playback state, so the adapter can mark the
                // playing row.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which simply gives it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Posts the first blink only while the runner is not already running, so repeated pause events
     * do not stack extra posts.
     */
    private void startProgressBlinker()
    {
        if (progressBlinker != null)
        {
            if (!progressBlinker.running)
            {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.delay);
                progressBlinker.running = true;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The list position is saved on every pause so the list reopens at the same row;
     * retainedInstance is cleared.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the scroll index
        saveListPosition();

        this.retainedInstance = false;
    }

    /**
     * Called with a stream item and its metadata, possibly off the main thread, so the dialog work
     * is posted to uiHandler. The fetch markers are cleared first so a state save taken meanwhile
     * does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String shoutcast = "";

                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A stream title is added below the item title after a blank line.
                        // Example: item "Radio X" with stream title "Song A" becomes "Radio X", an
                        // empty line, then "Song A".
                        trackInfoTitle = metadata.getTitle().length() > 0 ? item.title +
                            lineSeparator + lineSeparator + metadata.getTitle() : item.title;
                        // Online or offline status, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcast = getString(
                            metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            lineSeparator + (getString(R.string.metadata_current_listeners,
                            metadata.listeners, metadata.uniqueListeners)) + lineSeparator +
                            (getString(R.string.metadata_peak_listeners, metadata.peakListeners)) +
                            lineSeparator +
                            (getString(R.string.metadata_max_listeners, metadata.maxListeners)) +
                            lineSeparator +
                            (getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so those sections of the dialog are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the views from the fields just set.
                    showDialog(2);

                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs: id 2 shows track details, id 3 shows progress while they are fetched. Each
     * is created once and then reused, with onPrepareDialog run before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // A new view is inflated each time the dialog is created, replacing the reference
                // used by onPrepareDialog and onSaveInstanceState.
                trackInfoView
                    = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // This uses the support-library alert dialog builder.
                // The track info view is inflated fresh, and dismissing the dialog clears
                // showingTrackInfo.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio608679.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio608679.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            case 3:
            {
                // Indeterminate progress while the details are fetched; cancelling it stops the
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Acts only when a task exists: it cancels the task, forgets the item and
                        // removes the dialog so the next showing builds it anew and restarts the
                        // fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing of dialog 2 or 3, including a re-show after recreation; for 2 it
     * fills the views, for 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be showing.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or missing title shows the track_has_no_title text instead.
                            textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section has a heading, a divider line and a text; all
                        // three are visible with a non-empty value and gone otherwise. The same
                        // pattern repeats for album, year, stream status and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading =
                            trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Scrolling is posted so it runs after layout; ScrollView
                                    // clamps scrollTo to its content size, which is still zero
                                    // before layout.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
            // Dialog 3 starts the fetch each time it is shown, using the item stored in
            // pendingTrackInfoItem.
            case 3:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream is fetched only when its uri is non-null and differs from
                        // lastBadHtml; otherwise details are shown at once with empty metadata.
                        if (hasNewStatus(item.uri))
                        {
                            // Set again so the item stays recorded, and is saved with the bundle,
                            // while the task runs.
                            pendingTrackInfoItem = item;
                            BackgroundTask.Callback<TrackMetadata> cb = new BackgroundTask.Callback<TrackMetadata>()
                            {
                                @Override
                                public void onComplete(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The metadata result goes to showTrackInfo, which builds the stream
                            // sections.
                            MetadataFetchTask task = new MetadataFetchTask(cb);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream items read title, artist, album and year from the audio
                        // itself.
                        pendingTrackInfoItem = item;
                        BackgroundTask.Callback<String[]> trackInfoCallback =
                            new BackgroundTask.Callback<String[]>()
                            {
                                @Override
                                public void onComplete(final String[] info)
                                {
                                    // The callback clears the markers, then posts the dialog work
                                    // to the main thread.
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (uiHandler != null)
                                    {
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);

                                                // Title, artist, album and year read from the track
                                                String title = null;
                                                String artist = "";
                                                String album = "";
                                                String year = "";
                                                // The result must hold at least four strings in the
                                                // order title, artist, album, year; a shorter or
                                                // null array leaves the tags blank.
                                                if (info != null && info.length >= 4)
                                                {
                                                    title = info[0];
                                                    artist = info[1];
                                                    album = info[2];
                                                    year = info[3];
                                                }

                                                // An empty tag title falls back to the playlist
                                                // title, so a file without tags still shows its
                                                // listed name.
                                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                        // Bundled assets are opened as file descriptors; anything else is read
                        // from its uri.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                            trackInfoTask = task;
                            try
                            {
                                String path = item.uri;
                                String audioFolder = playlist.folder;
                                // A non-empty playlist folder is prefixed. Example: folder
                                // "Audio608679/playlist_0" and uri "a.mp3" give
                                // "Audio608679/playlist_0/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    path = audioFolder + "/" + item.uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch below handles that.
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // On failure the markers are cleared, the progress dialog removed
                                // and an error toast shown.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio608679.this, R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other items are read by TrackInfoTask from their uri.
                            TrackInfoTask task = new TrackInfoTask(trackInfoCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // Shown without a pending item: the progress dialog is removed and an error
                    // toast shown.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio608679.this, R.string.error_getting_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle mode and the one matching the repeat
     * mode before the menu appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the checked state of the shuffle menu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Update the checked state of the repeat menu items
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subItem;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Starts at OFF so an unmatched mode still checks a sensible entry.
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code picks the sound type, and pendingTypeCode supplies the track index. Empty
     * grant results mean the request was cancelled and nothing is set; the pending codes are
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Ringtone
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission granted
                        setAsSound(pendingTypeCode, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission granted
                        setAsSound(pendingTypeCode, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingTypeCode, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTypeCode = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen: with access now granted the flow goes
     * on to the storage step with the saved codes; without it the pending codes are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50: // Write settings
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTypeCode != -1)
                    {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTypeCode);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTypeCode = -1;
                }
                break;
        }
        // The base class sees every result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only expandable lists are refreshed on return: an expanded status triggers a new expansion
     * from resources, a saved status a JSON load with a one-day maximum age, and any other status
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio608679_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; track info, refresh flags, the expandable flag and the
     * title text are carried across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the state data
        if (pendingTrackInfoItem != null)
        {
            // Written only while a fetch is running; onCreate treats its presence as the info
            // dialog showing.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the two services, registers the four receivers, then draws the controls; onStop
        // undoes each step.
        super.onStart();

        // Get and store the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playlist service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so another onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            // Start the player service
            Intent intent = new Intent("com.gallefen.safare.net.audio.action.START", null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the playback service if it is not running; the START action
            // and player type 0 ride along in the bind intent.
            intent.putExtra("com.gallefen.safare.net.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (!cacheBound)
        {
            // The cache service is bound whenever it is not already bound; the connection callback
            // then switches its cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Five playback-service actions reach AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.gallefen.safare.net.broadcast.STATE_CHANGED");
            filter.addAction("com.gallefen.safare.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallefen.safare.net.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallefen.safare.net.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallefen.safare.net.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are created only when null and onStop nulls them, so each start has one
            // registration that the matching stop removes.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the cache service receiver
        if (audioCacheServiceReceiver == null)
        {
            // Download, delete, status-change and loaded broadcasts from the cache service.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Register the SetRingtoneService result receiver
        if (setRingtoneReceiver == null)
        {
            // Success and error results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.gallefen.safare.net.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallefen.safare.net.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the Playlist Manager receiver
        if (playlistManagerReceiver == null)
        {
            // Loaded, not-loaded, saved, expanded and error results from this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever audioService holds now; the connection callback redraws
        // once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio608679_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // A running cache pass is cancelled so it does not post results to a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A bind still pending is unbound too, so its connection does not outlive the screen.
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            // Unregistering each receiver and nulling it lets onStart register a fresh one next
            // time.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the title view makes the next refreshPlaybackUi rewrite the title from the
        // service; dropping the seek bar stops the seek updater.
        trackTitleView = null;
        seekBar = null;
        // The refresh progress is collapsed, with the pending flag cleared.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Negative positions are ignored; any other position is handed to playTrack.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id encodes the row position, both read back
     * in onContextItemSelected.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item; the header falls
                // back to a generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone-capable device.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the row position. Example: long-press row 5, pick
     * Notification: group 2, id 5 leads to requestStoragePermissionAndSet(2, 5), or first to the
     * write-settings step when that right is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // A valid menu item has an order id != -1
        int id = item.getItemId();
        // An item id of -1 marks an entry that is not a row action, so it goes to the base class.
        if (id != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1: // Ringtone
                    // Each sound type first needs the write-settings right, then storage
                    // permission; both steps carry the type code and the row position.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            // The item id is used as the playlist index; a null item gives the
                            // error toast.
                            AudioItem streamItem = playlist.getItem(id);
                            if (streamItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(streamItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, titleSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            pendingTrackInfoItem = trackItem;
                            // Showing dialog 3 starts the fetch in onPrepareDialog.
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download file and autoplay
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                                // Two ids from IdGenerator keep the play and load PendingIntents
                                // distinct, since PendingIntents with equal intents and the same
                                // request code are shared.
                                int requestCode = IdGenerator.nextId();
                                Playlist autoPlaylist = playlist;
                                String autoPlayTitle = trackItem.title;
                                // The play intent names this row, this playlist's id, the
                                // manager's action prefix and, when present, the track title.
                                Intent playIntent = new Intent("com.gallefen.safare.net.audio.action.PLAY", null, this,
                                    AudioService.class);
                                playIntent.putExtra("com.gallefen.safare.net.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.gallefen.safare.net.extra.PLAYER_TYPE", 0);
                                if (autoPlaylist != null)
                                {
                                    playIntent.putExtra("com.gallefen.safare.net.extra.PLAYLIST_ID", autoPlaylist.id);
                                }
                                playIntent.putExtra("com.gallefen.safare.net.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608679_PlaylistManager.getActionPrefix());
                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.gallefen.safare.net.extra.TITLE", autoPlayTitle);
                                }
                                Intent loadIntent = Audio608679_PlaylistManager.createLoadIntent(
                                    this, "Audio608679_playlist.json");
                                // The play intent also carries a PendingIntent for loading this
                                // screen's JSON playlist.
                                playIntent.putExtra("com.gallefen.safare.net.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));
                                PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly with the play PendingIntent; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(trackItem.uri, false, true,
                                            autoPlayIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.gallefen.safare.net.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.gallefen.safare.net.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.gallefen.safare.net.extra.AUTOPLAY", true);
                                        intent.putExtra("com.gallefen.safare.net.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download file
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // Downloads only downloadable, non-stream items; a bound service
                            // queues it directly, otherwise a DOWNLOAD intent with AUTOPLAY false
                            // is sent.
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(trackItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.gallefen.safare.net.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gallefen.safare.net.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.gallefen.safare.net.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel file download
                    // Needs the bound cache service, because the entry's status and the current
                    // cache file name come from it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            String trackUri = trackItem.uri;
                            if (cacheService.currentMap != null && trackUri != null && trackUri.length() > 0)
                            {
                                // Only queued or running downloads can be cancelled
                                CacheItem.CacheItemStatus status = cacheService.currentMap.getStatus(trackUri);
                                if (status == CacheItem.CacheItemStatus.QUEUED ||
                                    status == CacheItem.CacheItemStatus.DOWNLOADING)
                                {
                                    // The cancel request goes to FileDownloader with the uri, the
                                    // current time and the current cache file name.
                                    Intent cancelIntent = new Intent("com.gallefen.safare.net.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.gallefen.safare.net.extra.FROM_URI", trackUri);
                                    cancelIntent.putExtra("com.gallefen.safare.net.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                    cancelIntent.putExtra("com.gallefen.safare.net.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14: // Play file
                // Both play groups simply start the row.
                case 15:
                    playTrack(id);
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the service holds this list and this row is its
                        // current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        // Stop uses the same guard as pause: this list, this row current.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Stop and reset file position to start
                    // The saved position of the row is reset to 0; when the row is the track
                    // playing in the service, playback also seeks to 0. Example: row 3 paused at
                    // some position restarts from the beginning when resumed.
                    boolean updateTitle = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            updateTitle = true;
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getTrackUri(id), 0);
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                updateTitle = true;
                                // Not the playing row: only the cached progress is reset, and only
                                // when the cache service is bound.
                                cacheService.setItemProgress(playlist.getTrackUri(id), 0);
                            }
                        }
                        // The list is redrawn only when a reset happened.
                        if (updateTitle)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete and remove file
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // Deletes through the bound service, or by a DELETE intent when it is
                            // not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.gallefen.safare.net.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gallefen.safare.net.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the base class, whose result is returned.
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            // We selected a menu item
            return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when its checks did nothing.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the screen layout that the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad into the same layout as onCreate does.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled and the markers and service reference dropped before the
        // base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; only then is a stream's metadata fetched.
     */
    private boolean hasNewStatus(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sequential shows the normal shuffle icon tinted with iconTint; shuffle tints it with
     * primaryTextColor so the active mode stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses iconTint; one-track switches to the repeat-one icon and all-tracks keeps the normal
     * icon, both tinted with primaryTextColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getColor(Audio608679.this,
                        R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to the activity's list and to the service's list, redraws the indicator,
     * saves the mode and optionally shows a toast; menu entries pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to shuffle builds a new order for the activity's list.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the activity's shuffle order when it fits the service playlist
                boolean matched = false;
                if (playlist != null)
                {
                    Playlist savedList = playlist;
                    if (savedList != null)
                    {
                        // The service list reuses the activity's order when it is null, empty or
                        // the same length. Example: an order of 10 positions fits a 10-item
                        // service list; with 9 items the service list is shuffled on its own.
                        if (savedList.shuffleOrder != null &&
                            (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                savedList.shuffleOrder.size() == servicePlaylist.items.size()))
                        {
                            servicePlaylist.shuffleOrder =
                                new ArrayList<>(savedList.shuffleOrder);
                            matched = true;
                        }
                    }
                }
                if (!matched)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name so getSavedShuffleMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Same steps as setShuffleMode: service, activity list, indicator, preferences, optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name for getSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Builds and shows a plain OK/Cancel dialog; one listener gets both buttons and tells them
     * apart by its `which` argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this list; exactly one of
        // the two buttons is visible afterwards.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Time labels and the title view are found on first use and cached in their fields.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // The text is recorded even when the view is missing, so it is saved and restored with the
        // bundle.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing; otherwise the single shared toast is updated and
        // shown.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme; any other value is used as-is. If there is
     * no toolbar theme, the previous colour stays. Panel controls get primaryTextColor, mode icons
     * get iconTint.
     */
    private void applyThemeColors(int swatchColor)
    {
        int actionBarThemeId = 0;
        int color;

        if (swatchColor == -1)
        {
            actionBarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (actionBarThemeId != 0)
            {
                color =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio608679.this, actionBarThemeId));
                this.primaryTextColor = color;
            }
        }
        else
        {
            primaryTextColor = swatchColor;
        }

        // The icon tint starts equal to the text colour and is replaced by the themed icon colour
        // when a toolbar theme exists.
        iconTint = primaryTextColor;
        actionBarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (actionBarThemeId != 0)
        {
            color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(Audio608679.this, actionBarThemeId), primaryTextColor);
            iconTint = color;
        }
        // Update the playback control panel
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Update the repeat/shuffle buttons and total time
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A valid swatch becomes the background of the control panel; colours are then reapplied
        // with the given text colour.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Expands the refresh item into its action view; when the menu has not been built yet, the
     * request is remembered in progressStartPending and served by onCreateOptionsMenu.
     */
    protected void showRefreshAction()
    {
        boolean wantsProgress = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wantsProgress = false;
        }
        progressStartPending = wantsProgress;
    }

    protected void hideRefreshAction()
    {
        // Collapses the refresh item when present and drops any remembered request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * True when the service holds a list equal to this screen's, whether it is playing, paused or
     * stopped; false without a service or playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean playing = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                playing = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return playing;
    }

    /**
     * Starts an EXPAND of the resource arrays through the playlist manager, which saves the result
     * to the JSON file afterwards; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.gallefen.safare.net.Audio608679.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio608679_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio608679/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = Audio608679.this.getClass().getName();
        // A local list that shadows the field: an empty list with this screen's folder, source,
        // modes and id; the field itself is not changed here.
        Playlist playlist = builder.build();
        // The manager reads the starting list from its static holder, so it is set before the
        // service starts.
        Audio608679_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio608679_track_files);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio608679_track_titles);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio608679_track_descriptions);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio608679_track_types);
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.FILENAME", "Audio608679_playlist.json");
        intent.putExtra("com.gallefen.safare.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Set up the refresh button to a progress control if it exists
        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then handles auto-play;
     * without a recycler it does nothing.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as both listeners; later calls
        // just swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                Audio608679.this, Audio608679.this, playlist));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Set the list scroll position
        restoreListPosition();

        // Start playing the selected track if conditions are right
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // track already playing, or a paused track of this same list, is left alone. Example:
            // service paused on this list, index 3 asked: nothing starts, but the index is still
            // consumed.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending)
            {
                // No auto-play requested: return at once, leaving the pending flag as it is.
                return;
            }
            else
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences()
    {
        // A named preferences file, separate from the activity's own preferences file that holds
        // the list position.
        return getSharedPreferences("com.gallefen.safare.net.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; otherwise the activity's list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as for shuffle: preference, activity list, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            // A missing value defaults to SEQUENTIAL; a stored name that matches no constant makes
            // valueOf throw.
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            // A missing value defaults to OFF; unknown names make valueOf throw.
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    private void restoreListPosition()
    {
        // Reads from the activity's own preferences file; a missing index scrolls to the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The first fully visible row is saved so the list reopens at the same place. NO_POSITION,
     * which means no fully visible row, is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // With a playlist, its state name and current index are stored next to the
                    // scroll index.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the position current, then, with a service, hands it this list and sends PLAY for that
     * index; without a service only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Start playing the new track
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.gallefen.safare.net.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view makes the next refresh rewrite the title for the new
                // track.
                trackTitleView = null;
                // Not yet bound: bind with the same play intent and let the connection callback
                // redraw; already bound: redraw now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Sets up the seek bar, times, title and play/pause buttons from the service when it holds
     * this list, and resets them to the no-track state otherwise. Nothing happens when the layout
     * has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        // See if the seek bar view exists, if so, initialize it
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    // The seek bar range is the track duration, in the same units as
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when its view was dropped, nothing was recorded,
                    // or the placeholder is showing, so an error text is not overwritten on every
                    // refresh.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00 with the bar at 0.
                    String current = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        current = TimeFormat.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(current);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    // While playing, seekBarUpdater runs one second later and keeps rescheduling
                    // itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on; progress set by code does not seek. The
                        // service seeks only when it holds this list, but the label follows the
                        // drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s)
                    {

                    }
                });
                // Button visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not this list or no service: bar disabled and zeroed, times at 0:00, placeholder
                // title, blinking stopped, list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showCurrentTimeView()
    {
        // Stops the blinker and forces the time label visible; it acts only when both exist.
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; startProgressBlinker
     * and showCurrentTimeView start and stop it.
     */
    private DelayedRunner progressBlinker = new DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable()
    {
        // Updates the bar and label from the service and reschedules itself every 1000 ms while
        // playing; it stops once playback pauses or stops, or seekBar is nulled in onStop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String current = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        current = TimeFormat.format(currentTime);
                        setCurrentTime(current);
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with files on storage
     * and, with a playback service, with what is playing. It returns whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the receiver before execute; the pass reads the activity's playlist and services
         * through it.
         */
        Audio608679 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Determine if external storage is available
                boolean externalStorageAvailable = false;
                // Mounted or mounted read-only both allow checking whether a file exists.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    externalStorageAvailable = true;
                }
                // Network state decides whether queued downloads are sent to the downloader again.
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // Current-track matching applies only when the service holds this list;
                    // otherwise an empty item stands in and no row matches.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    boolean matching = false;
                    int size = activity.playlist.size();
                    for (int listIndex = 0; listIndex < size; listIndex++)
                    {
                        // Checked per item so onStop's cancel ends the pass early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null)
                        {
                            matching = false;
                            String playlistUri = playlistItem.uri;
                            // Uris are normalised and compared ignoring case to find the row the
                            // service is playing.
                            if (isCurrentPlaylist)
                            {
                                if (currentItem != null && playlistItem.uri != null &&
                                    currentItem.uri != null)
                                {
                                    String playlistItemUri = AudioItem.normalizeUri(playlistItem.uri);
                                    String currentUri = AudioItem.normalizeUri(currentItem.uri);
                                    matching = playlistItemUri.equalsIgnoreCase(currentUri);
                                }
                            }
                            // Only entries the cache has loaded are checked; other rows are
                            // skipped.
                            if (activity.cacheService.isLoaded(playlistUri))
                            {
                                // Check file status
                                CacheItem fileItem =
                                    activity.cacheService.getItem(playlistUri);
                                // Check for file existence
                                CacheItem.CacheItemStatus cacheStatus;
                                boolean fileExists;
                                // A pinned entry whose file cannot be found, or whose storage is
                                // unavailable, is unpinned.
                                if (fileItem.cached)
                                {
                                    File file = null;
                                    fileExists = false;
                                    if (externalStorageAvailable)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String fileName = fileItem.fileName;
                                            if (fileName != null && fileName.length() > 0)
                                            {
                                                file =
                                                    new File(activity.cacheService.getItemPath(playlistUri));
                                                if (file != null)
                                                {
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemPinned(playlistUri, false);
                                        modified = true;
                                    }
                                }
                                else if (fileItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded entry is pinned when its file exists and reset
                                    // to NONE when it does not; either way the list needs a
                                    // redraw.
                                    File file = null;
                                    fileExists = false;
                                    if (externalStorageAvailable)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String fileName = fileItem.fileName;
                                            if (fileName != null && fileName.length() > 0)
                                            {
                                                file =
                                                    new File(activity.cacheService.getItemPath(playlistUri));
                                                if (file != null)
                                                {
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemPinned(playlistUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    modified = true;
                                }
                                cacheStatus = fileItem.status;
                                // With network available, a queued downloadable non-stream item is
                                // queued again with the cache service.
                                if (networkAvailable && cacheStatus == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheItemStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !matching)
                                    {
                                        activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheItemStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING while the service
                            // plays it, or PAUSED when paused.
                            if (isCurrentPlaylist && matching)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(playlistUri,
                                            CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(playlistUri,
                                            CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(playlistUri,
                                        CacheItem.CacheItemStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; playing marks are left
                    // untouched.
                    int size = activity.playlist.size();
                    for (int listIndex = 0; listIndex < size; listIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null)
                        {
                            String playlistUri = playlistItem.uri;
                            if (activity.cacheService.isLoaded(playlistUri))
                            {
                                // Check file status
                                CacheItem fileItem =
                                    activity.cacheService.getItem(playlistUri);
                                // Check for file existence
                                boolean fileExists;
                                if (fileItem.cached)
                                {
                                    File file = null;
                                    fileExists = false;
                                    if (externalStorageAvailable)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String fileName = fileItem.fileName;
                                            if (fileName != null && fileName.length() > 0)
                                            {
                                                file =
                                                    new File(activity.cacheService.getItemPath(playlistUri));
                                                if (file != null)
                                                {
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemPinned(playlistUri, false);
                                        modified = true;
                                    }
                                }
                                else if (fileItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    File file = null;
                                    fileExists = false;
                                    if (externalStorageAvailable)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            String fileName = fileItem.fileName;
                                            if (fileName != null && fileName.length() > 0)
                                            {
                                                file =
                                                    new File(activity.cacheService.getItemPath(playlistUri));
                                                if (file != null)
                                                {
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemPinned(playlistUri, true);
                                        modified = true;

                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheItemStatus.NONE);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, where redrawing the list is allowed.
            boolean modified = (Boolean)result;

            // Redraws only when something changed and the pass was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Notify data changed to show the updated cache status
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the controls in step with the playback service's broadcasts; everything is ignored
     * while the service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't process these messages if the current playlist is not the one
            // loaded in the service
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.gallefen.safare.net.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.gallefen.safare.net.extra.STATE");
                intent.getIntExtra("com.gallefen.safare.net.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing state extra or a name that matches no constant.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Playing:
                        // Playing: a full refresh, which also schedules the seek updater, then
                        // pause button shown and blinking stopped.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    case Preparing:
                        if (Audio608679.this.audioService != null)
                        {
                            // Preparing: the service's new title is shown, progress reset to 0:00,
                            // and the pause button shown already.
                            setTrackTitle(Audio608679.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // Paused: play button shown and the current time starts blinking.
                        updatePlayPauseButtons(false);
                        startProgressBlinker();
                        break;
                    case Stopped:
                        // Stopped: the bar is looked up again if needed and reset to 0; a real
                        // title is replaced by an empty one, while the placeholder stays.
                        if (seekBar == null)
                        {
                            seekBar = Audio608679.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gallefen.safare.net.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar and label jump to the position given in the broadcast.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.gallefen.safare.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.gallefen.safare.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.gallefen.safare.net.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = Audio608679.this.getString(R.string.no_track);
                }
                else
                {
                    if (Audio608679.this.audioService != null)
                    {
                        // With the service stopped and a real title showing, incoming text is
                        // blanked, matching the Stopped handling above.
                        if (Audio608679.this.audioService.getState() ==
                            AudioService.PlaybackState.Stopped)
                        {
                            if (Audio608679.this.statusText != null &&
                                !Audio608679.this.statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.gallefen.safare.net.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gallefen.safare.net.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.gallefen.safare.net.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each cache broadcast redraws the list; a loaded cache file also starts a new CacheSyncTask
     * for this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache file was read: its entries are checked against the files
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio608679.this;
                cacheSyncTask.execute();
            }
            // A track's cache entry changed: redraw the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.gallefen.safare.net.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.gallefen.safare.net.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts on the playlist manager's results: a loaded or expanded list replaces this screen's
     * list and is synced to the service, a missing saved list triggers an expansion from
     * resources, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean updateService = false;
            if ("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: the service gets the new list only when it
                // has none or holds the list this screen showed until now.
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }

                // Store the ShuffleMode and RepeatMode before loading the playlist since the
                // saved playlist that is loaded does not store these fields
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static holder; a null holder
                // leaves everything unchanged.
                Playlist loadedPlaylist = Audio608679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already holds the loaded list, which syncServicePlaylist relies on
                    // when comparing with the service's list.
                    Audio608679.this.syncServicePlaylist(Audio608679.this.playlist);

                    Audio608679.this.refreshAdapter();
                    Audio608679.this.updateShuffleIndicator(Audio608679.this.getShuffleMode());
                    Audio608679.this.updateRepeatIndicator(Audio608679.this.getRepeatMode());

                    // Save the newly loaded playlist
                    savePlaylist();

                    // Update the service with the synced playlist
                    if (updateService)
                    {
                        // Handed over after the sync, so the service plays from the loaded list
                        // with the playing track located.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Redraws the controls and, for a paused track of this list, restarts the
                    // blinking time.
                    refreshPlaybackUi();

                    // If we are paused, set the progress blinker to animate the current time position
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startProgressBlinker();
                        }
                    }
                }
            }
            else if ("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Fall back to building the playlist from the resources
                loadPlaylistFromResources();
            }
            else if ("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for a loaded list, made before the field is replaced.
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }

                // Store the ShuffleMode and RepeatMode before loading the playlist since the
                // saved playlist that is loaded does not store these fields
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio608679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio608679.this.syncServicePlaylist(Audio608679.this.playlist);

                    Audio608679.this.refreshAdapter();
                    Audio608679.this.updateShuffleIndicator(Audio608679.this.getShuffleMode());
                    Audio608679.this.updateRepeatIndicator(Audio608679.this.getRepeatMode());

                    // Update the service with the synced playlist
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The expansion is finished, so the refresh progress is collapsed.
                hideRefreshAction();
            }
            else if ("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gallefen.safare.net.Audio608679.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName =
                    intent.getStringExtra("com.gallefen.safare.net.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that matches no constant; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
