package com.gallefen.safare.net;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist folder, remote files
 * and live streams from their uri. Bound by the screen (LocalBinder) and started with the actions
 * that get*Action name; it tells the screen what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.gallefen.safare.net.audio.action.START";
    static final String ACTION_PLAY = "com.gallefen.safare.net.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.gallefen.safare.net.audio.action.PAUSE";
    static final String ACTION_STOP = "com.gallefen.safare.net.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.gallefen.safare.net.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.gallefen.safare.net.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.gallefen.safare.net.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.gallefen.safare.net.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gallefen.safare.net.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.gallefen.safare.net.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gallefen.safare.net.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.gallefen.safare.net.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.gallefen.safare.net.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.gallefen.safare.net.broadcast.ERROR";

    /** The running service, for the static hooks; null when none runs. */
    static AudioService instance;

    /**
     * Counts failures in onError; it is reset to 0 only when a playlist arrives in awaitPlaylist.
     */
    public int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean trackLoaded;
    private boolean autoResume;
    private boolean playingCachedFile;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /** A playlist that the manager loaded takes the playback state of the running service. */
    public static void syncPlaybackState(Playlist playlist) {
        // instance is read once into a local, since it can change between the checks.
        AudioService service = instance;
        if (playlist != null && service != null && playlist.isSameAs(service.playlist)) {
            playlist.state = service.state;
        }
    }

    /** A playlist that the manager rebuilt takes the playback state of the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        syncPlaybackState(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A reload is needed when no playlist is held or the intent names another id. Without
            // a load intent, the current playlist is used as it is.
            if (playlist == null || (intent.hasExtra(EXTRA_PLAYLIST_ID)
                    && !ObjectUtils.equal(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                // Another screen's playlist: have the manager load it first
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    awaitPlaylist(intent);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        reportError(getString(R.string.error_no_playlist));
                    }
                    // Playback starts later, from the receiver that awaitPlaylist registered.
                    return START_NOT_STICKY;
                }
            }
            // Play on the paused track of the same playlist resumes it
            boolean pausedTrack = state == PlaybackState.Paused && playlist != null
                    && intent.getIntExtra(EXTRA_TRACK_INDEX, -1) == playlist.getCurrentIndex()
                    && (!intent.hasExtra(EXTRA_PLAYLIST_ID)
                    || ObjectUtils.equal(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)));
            // An index other than the paused track plays that track from its start. Without an
            // index, a paused track resumes; otherwise the current track plays.
            if (intent.hasExtra(EXTRA_TRACK_INDEX) && !pausedTrack) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
            } else if (state == PlaybackState.Paused) {
                resume();
            } else if (playlist != null) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // A stopped player only moves its current track
                if (state == PlaybackState.Stopped) {
                    // Sent again so screens refresh the shown track while nothing plays.
                    setState(PlaybackState.Stopped);
                } else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Once the playlist manager named by the intent has loaded the playlist, it becomes this
     * service's playlist and the intent's track plays.
     */
    private void awaitPlaylist(final Intent playIntent) {
        String prefix = playIntent.getStringExtra("com.gallefen.safare.net.extra.PLAYLIST_MANAGER_PREFIX");
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver per load request. It unregisters on the first of the three broadcasts, so
        // it answers only once.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                // The loaded playlist is taken from the manager, not from the broadcast.
                Playlist loaded = Audio608679_PlaylistManager.getCurrentPlaylist();
                if (intent.getAction().endsWith("PLAYLIST_LOADED") && loaded != null) {
                    setPlaylist(loaded);
                    errorCount = 0;
                    play(playIntent.getIntExtra(EXTRA_TRACK_INDEX, 0));
                } else {
                    reportError(getString(R.string.error_no_playlist));
                }
            }
        }, filter);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so destroying an older instance can't clear a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays the playlist's track at index from its start. */
    void play(int index) {
        // An invalid index is ignored without any broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player goes first. trackLoaded stays false until onPrepared, so seek, duration
        // and resume wait for it.
        releasePlayer();
        currentItem = playlist.getItem(index);
        playingCachedFile = false;
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear of the new track and the Preparing state before loading starts; if loading
        // fails, onError follows these broadcasts.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        try {
            if (currentItem.isAsset()) {
                // Folder "music" and uri "a.mp3" give "music/a.mp3"; without a folder the uri is
                // the asset path.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor is closed when setDataSource returns; the player does not need it
                // kept open.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            } else {
                // A track downloaded into the shared cache file that Audio608679 uses plays from its file
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cached file is used only when the entry is marked cached, has a path and the
                // file exists; otherwise the uri streams. playingCachedFile feeds isStreaming.
                String cachedPath = cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
                playingCachedFile = cachedPath.length() > 0 && new File(cachedPath).exists();
                player.setDataSource(playingCachedFile ? cachedPath : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError for the same skip-or-stop rule. This can recurse
            // into play for the next track until errorCount reaches the playlist size.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Only a prepared track can resume; otherwise nothing happens and the state stays as it
        // is.
        if (player != null && trackLoaded) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts as soon as preparation ends.
        trackLoaded = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end: the same track again, the next one, or stop, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK replays the same index. Otherwise the list advances, and playback stops when
        // next reports no further track.
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * A track that can't play is skipped, until every track of the list has failed, and then
     * reported, so that the error stays shown while the next track plays.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message is built before play changes nowPlayingText, so it names the track that
        // failed.
        errorCount++;
        releasePlayer();
        String message = getString(R.string.error_playing_track, nowPlayingText);
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            setState(PlaybackState.Stopped);
        }
        reportError(message);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void reportError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.gallefen.safare.net.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the service state, which syncPlaybackState and setPlaylist rely on.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.gallefen.safare.net.extra.STATE", newState.name());
        intent.putExtra("com.gallefen.safare.net.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.gallefen.safare.net.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    /**
     * This overrides Context.sendBroadcast, so every broadcast of this service stays local to the
     * app and carries CATEGORY_DEFAULT.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's current state.
            playlist.state = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared. POSITION_CHANGED carries the requested position,
        // not the one the player reports.
        if (player != null && trackLoaded) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.gallefen.safare.net.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Without a playlist the defaults are SEQUENTIAL here and OFF for the repeat mode.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Without a playlist the setting is dropped.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        // An asset, or a track played from its cached file, is not streaming; a paused or
        // preparing player never counts.
        return isPlaying() && currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    public int getDuration() {
        // -1 until the track is prepared.
        return player != null && trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null && trackLoaded ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
