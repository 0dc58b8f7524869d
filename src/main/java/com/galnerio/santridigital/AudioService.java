package com.galnerio.santridigital;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets under the playlist's folder, local files and http(s)
 * streams, or a track's downloaded file when the audio cache holds one. Bound clients call it
 * directly; started with its actions it plays, pauses, stops and moves through the playlist. It
 * tells of each change by local broadcasts, keeps each track's position in the audio cache and
 * runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.galnerio.santridigital.audio.action.";
    private static final String EXTRA = "com.galnerio.santridigital.extra.";
    private static final String BROADCAST = "com.galnerio.santridigital.broadcast.";

    /**
     * The running service, to which the playlist manager hands the playlists it loads.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds; 0 starts it where it was left.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so a playlist handed over from any thread is taken on the same
     * thread as the start commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track.
     */
    private int pendingTrackIndex = -1;
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache stays null until the connection is made. Every use checks for it, so
            // playback works without cached files or kept positions.
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26. Creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ask the audio cache for downloaded tracks and keep the positions there
        bindService(new Intent("com.galnerio.santridigital.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping before unbinding lets keepPosition still write the last position to the cache.
        stop();
        unbindService(cacheConnection);
        // Cleared so later playlist hand-overs are dropped rather than given to a destroyed
        // service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service through the binder's serviceRef, as this class does for the
        // cache.
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY takes TRACK_INDEX (-1: the current track, or go on when paused); with a PLAYLIST_ID
     * this service does not hold, it sends PLAYLIST_LOAD_INTENT and plays once the playlist
     * manager hands the playlist over. START only starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, START and unknown actions fall through and do nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            // Kept only so it can be echoed in every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load happens only when both the id and the load intent are given and the held
            // playlist differs. Otherwise the index applies to the playlist already held.
            if ( (playlistId != null) && (loadIntent != null) && ( (playlist == null) || !playlistId.equals(playlist.id) ) ) {
                pendingPlaylistId = playlistId;
                // A later PLAY for another playlist replaces the track that waits.
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            if ( (playlist != null) && playlist.moveToPrevious() ) {
                playCurrent();
            }
        } else if (getActionNext().equals(action)) {
            if ( (playlist != null) && playlist.moveToNext(Playlist.MoveReason.MANUAL) ) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: the system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager has loaded a playlist: play the track that waits for it.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Read once, so a service destroyed in the meantime is not reached. With no service, the
        // playlist is dropped.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override public void run() {
                    service.takePlaylist(loadedPlaylist);
                }
            });
        }
    }

    /**
     * The playlist manager has built a playlist anew from its arrays: it serves a waiting track
     * as a loaded one does.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    private void takePlaylist(Playlist loadedPlaylist) {
        // Only the playlist that is waited for is taken. Any other, or any playlist when nothing
        // waits, is ignored.
        if ( (pendingPlaylistId != null) && pendingPlaylistId.equals(loadedPlaylist.id) ) {
            pendingPlaylistId = null;
            playlist = loadedPlaylist;
            play(pendingTrackIndex);
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when paused, the request is for the current index, and the loaded track is
        // still the playlist's current one. Otherwise the track is reopened from its kept
        // position.
        if ( (state == State.Paused) && ( (index == -1) || (index == playlist.getCurrentIndex()) ) &&
             AudioItem.isSame(currentItem, playlist.getCurrentItem()) ) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (index == -1) {
            // With no current track (current index -1), Math.max starts the playlist at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An invalid index is ignored without a broadcast.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /**
     * Starts the playlist's current track from its cached file, its asset, its file or its link.
     */
    private void playCurrent() {
        // The position is kept before release, because keepPosition needs the old player.
        keepPosition();
        release();
        currentItem = playlist.getCurrentItem();
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached path whose file no longer exists falls through to the asset, file or link.
            String cachedPath = ( (cache != null) && cache.isFileCached(currentItem.uri) ) ? cache.getCachedPath(currentItem.uri) : "";
            if (new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                // With folder "songs" and URI "a.mp3", the asset path is "songs/a.mp3".
                String path = ( (playlist.folder != null) && (playlist.folder.length() > 0) ) ?
                    playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
                // Only http(s) tracks count as streaming; local paths do not.
                streaming = currentItem.isLink();
            }
            // Listeners hear of the new track and its text before prepareAsync, and so before
            // onPrepared.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the track, such as a missing asset or bad URI, goes through
            // onError.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // An explicit startPosition wins over the cached one. With startPosition 0 and cached
        // progress 30000, playback starts at 30 s.
        int position = (startPosition > 0) ? startPosition :
            ( (cache != null) ? cache.getCacheItem(currentItem.uri).progress : 0 );
        // startPosition is used for one track only.
        startPosition = 0;
        // A position at or past the end, or a duration of -1 for a live stream, plays from the
        // start.
        if ( (position > 0) && (position < mediaPlayer.getDuration()) ) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * At a track's end, goes on as the playlist's repeat and shuffle modes say.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Release comes first, so playCurrent's keepPosition finds no player and leaves the 0
        // written next.
        release();
        if (cache != null) {
            // The position is reset so a finished track starts from the beginning next time.
            cache.setProgress(currentItem.uri, 0);
        }
        if ( (playlist != null) && playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED) ) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before release, for the error message.
        String track = getNowPlayingText();
        release();
        // Sets Stopped directly rather than calling stop(), so no position is kept for a failed
        // track.
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, track)));
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            // Only a playing track pauses. PAUSE during Preparing does nothing.
            player.pause();
            keepPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        keepPosition();
        release();
        // Avoids a second STATE_CHANGED broadcast when the service is already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void keepPosition() {
        // Only Playing or Paused players have a position worth keeping.
        if ( (cache != null) && (player != null) && isTrackLoaded() ) {
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            // Cleared so every later call sees that no player is loaded.
            player = null;
        }
    }

    /**
     * Tells of the new state, and runs in the foreground with a notification only while playing.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state for those who hold only the playlist.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == State.Playing) {
            // The fromNotification extra tells the opened screen that it came from the
            // notification.
            Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName()).putExtra("fromNotification", true);
            // The request code is fixed at 0, so with FLAG_UPDATE_CURRENT each new notification
            // updates the same PendingIntent. FLAG_IMMUTABLE gives the mutability flag that API 31
            // and later require.
            Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
            // The same id each time, so a new track updates the notification rather than adding
            // one.
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // Any state but Playing removes the notification, including Preparing between tracks.
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT, since every category on the intent
        // must match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        if ( (player != null) && isTrackLoaded() ) {
            // Seeks only while a track is loaded, and is ignored while preparing or stopped.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Leaves playback, the waiting load and currentItem as they are.
        this.playlist = playlist;
    }

    /**
     * This player shows no slide show, so there is nothing to switch.
     */
    public void setAutoSlideShow(boolean autoSlideShow) {
    }

    /**
     * The position in the loaded track, -1 when none is loaded.
     */
    public int getCurrentPosition() {
        return ( (player != null) && isTrackLoaded() ) ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the loaded track, -1 when none is loaded.
     */
    public int getDuration() {
        return ( (player != null) && isTrackLoaded() ) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track plays or pauses from its link rather than from a file.
     */
    public boolean isStreaming() {
        return streaming && isTrackLoaded();
    }

    public boolean isTrackLoaded() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its URI when it has none), empty when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return ( (currentItem.title != null) && (currentItem.title.length() > 0) ) ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist this does nothing. The mode belongs to the playlist, so a new
            // playlist brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // These defaults apply only when no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public String getActionPlay() {
        // Gives "com.galnerio.santridigital.audio.action.PLAY". The other actions follow the same
        // pattern.
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }
}
