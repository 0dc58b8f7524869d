package com.galnerio.santridigital;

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
import android.text.format.DateUtils;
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

public class Audio498468 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Connection used by both bind calls for the playback service (onStart and playTrackAt). On
     * connect it refreshes the controls, reconciles this screen's playlist with the service's one,
     * and then runs any auto-play that was waiting, so an auto-play request made before the
     * binding existed is carried out here rather than lost.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The service reference is read through get() and may come back null, which is why
            // each block below tests audioService before using it.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Update the UI to match the state of the playback service
            refreshPlaybackUi();

            // A fresh binding, for example the one onStart makes when the screen comes back, has
            // no blink running, so a service paused on this playlist restarts the blinking elapsed
            // time here.
            if ( (audioService != null) && (isPlayingCurrent()) &&
                 (audioService.getState() == AudioService.State.Paused) ) {
                blinkCurrentTime();
            }

            // If a new playlist has been prepared, update to use the service's one
            if ( (playlist != null) && (audioService != null) ) {
                // Three outcomes: a non-empty service playlist that matches ours replaces our
                // field so both sides share one object; a non-empty one that does not match is
                // left alone and ours is not handed over; a null or empty one receives our
                // playlist.
                Playlist newPlaylist = audioService.getPlaylist();
                if ( (newPlaylist != null) && (newPlaylist.size() != 0) ) {
                    if (playlist.matches(newPlaylist)) {
                        // Use the currently bound service playlist to avoid breaking the binding
                        // when we update playlist items
                        playlist = newPlaylist;
                        // startPosition 0 and auto slide show off accompany the hand-off here, the
                        // same pair playTrackAt sets before it sends a play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoSlideShow(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Tell the service about the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoSlideShow(false);
                }

                // An explicit track index from the launching intent takes precedence over a
                // generic pending auto-play. Both are consumed after use so a later reconnect does
                // not start playback again; for example an AutoPlayTrack extra of 3 plays track 3
                // once and autoPlayTrack falls back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators in case service's playlist modes are different
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // The platform calls this when the connection is lost, not on unbindService, so onStop
        // clears serviceBound itself; audioService keeps its old reference here.
        @Override public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. On connect it points the service at the shared
     * audio_cache.dat file, starts a merge of this screen's own Audio498468_cache.dat into it when
     * that file may still exist, and then starts a cache sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService acs = audioCacheService;

            // Make sure the cache service is set up for this activity
            if (acs.audioCacheMap != null) {
                if (!"audio_cache.dat".equals(acs.currentFileName)) {
                    if ( (acs.currentFileName == null) || (acs.currentFileName.length() <= 0) ) {
                        acs.switchToFile("audio_cache.dat", true);
                    } else {
                        // Write out the cache file that's still active and then load the requested file
                        AudioCacheService.putCacheMap(acs.currentFileName, acs.audioCacheMap);
                        acs.saveCache(acs.currentFileName);
                        acs.switchToFile("audio_cache.dat", false);
                    }
                }
            } else {
                // Cache map is null. Just load the cache for the requested file.
                acs.switchToFile("audio_cache.dat", false);
            }

            // Merge and delete this activity's own cache file
            if ( (!AudioCacheService.isMarkedNotFound(acs, "Audio498468_cache.dat")) &&
                 (!"Audio498468_cache.dat".equals(acs.currentFileName)) ) {
                Intent loadBackupIntent = new Intent(acs, AudioCacheLoader.class);
                loadBackupIntent.putExtra("com.galnerio.santridigital.extra.FILENAME", "Audio498468_cache.dat");
                loadBackupIntent.putExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE", true);
                acs.startService(loadBackupIntent);
            }
            // Called after the file switch, so the sync pass reads entries from the shared cache;
            // startCacheSync also needs a playlist and waits for refreshList otherwise.
            startCacheSync();
        }

        @Override public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoader = null; // no longer valid
        }
    };

    /**
     * Blink driver for the elapsed-time label, run through its RepeatingRunner. blinkCurrentTime
     * posts it when playback pauses and stopProgressUpdates removes it and makes the label visible
     * again.
     */
    private RepeatingRunner progressHider = new RepeatingRunner(new Runnable() {
        @Override public final void run() {
            // Toggle the current time so it blinks
            if (currentTimeView != null) {
                // progressToggle starts false, so the first run hides the label and the next run
                // shows it again.
                if (progressToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Position poll: reads the service position, writes it to the seek bar and the elapsed label,
     * and posts itself again after 1000 ms while the service is playing. Once isPlaying is false
     * the chain ends, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                // Check the current position in the service and send it to the seek bar
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar clamps the value to its
                // minimum and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Check again in a second while still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that reconciles every playlist item's cache entry with the files on storage
     * and with the playback service's current track. doInBackground only changes cache-service
     * state and returns whether anything changed, and onPostExecute refreshes the list on the UI
     * thread. The activity field has to be set before execute(), as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio498468 activity;

        @Override protected final Object doInBackground(Object... dummy) {
            boolean needsRefresh = false; // can't access views from non-UI thread!!

            Playlist playList = activity.playlist;
            if ( (playList != null) && (activity.audioCacheService != null) ) {
                // Files count as reachable when storage is mounted read-write or read-only; in any
                // other state every file check below reads as missing.
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                    ( (Environment.MEDIA_MOUNTED.equals(externalStorageState)) ||
                      (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) );
                // Queued downloads are started below only when streaming is currently allowed.
                boolean allowStreaming = NetworkUtils.isStreamingAllowed();

                // Make sure the cache status map is in sync with the file/cache directory
                if (activity.audioService != null) {
                    // Play states are only rewritten when the service plays this same playlist;
                    // otherwise currentTrack is the empty item and the block at the end of the
                    // loop never runs.
                    boolean isPlayingCurrentTrackSet = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the currently-playing track if it's from the current playlist
                    AudioItem currentTrack = isPlayingCurrentTrackSet ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // isCancelled in the loop condition lets onStop's cancel(true) end the pass
                    // between items.
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = false;
                            if ( (currentTrack != null) &&
                                 (item.uri != null) && (currentTrack.uri != null) ) {
                                // Both URIs go through normalizeUri and are compared without case,
                                // so two spellings of the same address mark the row as current.
                                isCurrentTrack = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            }

                            if (activity.audioCacheService.hasCacheEntry(itemUri)) {
                                // Make sure the cache entry still matches the files on storage
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // Pinned entries whose file is gone lose their flag; unpinned
                                // DOWNLOADED entries get the flag set when the file exists and
                                // fall back to NONE when it does not. Example: a DOWNLOADED item
                                // whose file was deleted becomes NONE and needsRefresh turns true.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists =
                                        (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheFileExists =
                                        (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    // Set even when the flag is only reapplied, so any unpinned
                                    // DOWNLOADED entry makes the pass report a change.
                                    needsRefresh = true;
                                }

                                // A queued, cacheable, non-live item begins downloading when
                                // streaming is allowed; a row still marked PLAYING or STREAMING
                                // that is not the service's current track of this playlist drops
                                // to STOPPED.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if ( (allowStreaming) &&
                                     (cacheStatus == CacheItem.CacheStatus.QUEUED) ) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        // Start the actual download to the cache
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ( (cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                            (cacheStatus == CacheItem.CacheStatus.STREAMING) ) {
                                    if (!isPlayingCurrentTrackSet || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // Make sure PLAYING/PAUSED/STREAMING tracks in the list are correct
                            if (isPlayingCurrentTrackSet && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only check the cache entries against the files on storage
                    int playlistSize = activity.playlist.size();
                    // Same storage reconciliation as above, without the download start and
                    // play-state steps, because there is no service to compare against.
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists =
                                        (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheFileExists =
                                        (externalStorageAvailable && activity.cacheFileExists(cacheItem.fileName));
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return Boolean.valueOf(needsRefresh);
        }

        /*
         * Runs on the UI thread after doInBackground(Object[] objects)
         *
         * @see     AsyncTask#onPostExecute(Object result)
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled pass does not refresh, since onStop cancels the task while the screen
            // goes away.
            if ( (!isCancelled()) && (needsRefresh) ) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /*
         * Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object[])
         * has finished.
         *
         * @see     AsyncTask#onCancelled()
         */
        @Override protected final void onCancelled() {
        }
    }

    /**
     * Starts a sync pass only when none is held and both the cache service and a playlist are
     * present. The cache connection and refreshList both call it, so whichever of the two arrives
     * last supplies the missing piece. syncTask stays set after the pass finishes until onStop
     * cancels it and clears it.
     */
    private void startCacheSync() {
        if ( (syncTask == null) && (audioCacheService != null) && (playlist != null) ) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * The file name is used as a path as given; a null or empty name, or no cache service, reads
     * as not existing. Called from the sync task's worker thread.
     */
    private boolean cacheFileExists(String fileName) {
        return ( (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                 (new File(fileName).exists()) );
    }

    /**
     * True for any non-null URI other than lastFailedStreamUri; the track-info dialog uses this to
     * choose whether to fetch live-stream metadata again.
     */
    private boolean isNewTrack(String itemUri) {
        return ( (itemUri != null) && (!itemUri.equals(lastFailedStreamUri)) );
    }

    /**
     * Creates the two managed dialogs by id: the scrolling track-info dialog and the indeterminate
     * progress dialog shown while metadata is fetched. Their contents and the fetch itself are
     * handled in onPrepareDialog, which runs before each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflate our custom layout containing scrolling text views
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops onPrepareDialog from
                        // filling the view and onSaveInstanceState from saving a scroll offset for
                        // a closed dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running metadata task and clears both
                // pending fields; removeDialog discards the managed instance, so the next
                // showDialog creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Called by the track info listeners: each does a step of showTrackInfo()
    static void showShoutcastInfo(Audio498468 activity, AudioItem track, HtmlDocument doc) {
        // Wraps the fetched document in stream metadata and continues with the same display path
        // as every other track.
        activity.showTrackInfo(track, new ShoutcastMetadata(doc));
    }

    static void clearPendingTask(Audio498468 activity) {
        // Lets a listener drop the task reference once its fetch is over, so onDestroy and the
        // progress dialog do not cancel a finished task.
        activity.pendingTask = null;
    }

    static void clearPendingItem(Audio498468 activity) {
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio498468 activity) {
        // Lets a listener reset the dialog to the top before it is shown for a new track.
        activity.trackInfoScrollY = 0;
    }

    // This is called when the details for a track are ready
    private void showTrackInfo(AudioItem item, ShoutcastMetadata trackInfo) {
        // The pending fields are cleared at once; the dialog work is posted to the UI handler, so
        // the method can be called from whichever thread delivered the result.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // Hide the processing dialog in case it's showing
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No metadata, or the shared empty instance, gives just the item title and an
                    // empty stream section, which onPrepareDialog then hides.
                    if ( (trackInfo == null) || (trackInfo == ShoutcastMetadata.empty()) ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLineStr = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song, using the platform line separator; example: item 'Radio' and
                        // song 'News' give 'Radio', an empty line, then 'News'.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLineStr + newLineStr + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines built from formatted string resources: online or offline
                        // status (online when the value is not 0), current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString( (trackInfo.online != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline ) +
                            newLineStr + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                            newLineStr + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) +
                            newLineStr + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) +
                            newLineStr + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A freshly fetched dialog starts at the top; a dialog restored after
                    // recreation instead uses the offset read back in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, stores the mode in preferences, and shows the message as a toast when it is
     * non-empty. The local list is reshuffled first so its order is ready to be copied to the
     * service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the shuffle mode and the indicator
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Set it in the service's playlist too so updates apply immediately
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order if the service's list is empty or has the same size
                boolean sameCurrentPlaylist = false;
                if (playlist != null) {
                    if ( (playlist.shuffleOrder != null) &&
                         ( (servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                           (playlist.shuffleOrder.size() == servicePlaylist.items.size()) ) ) {
                        // A new ArrayList, so a later reshuffle of one list does not reorder the
                        // other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        sameCurrentPlaylist = true;
                    }
                }
                if (!sameCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save it in Preferences to save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Saved by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant makes an old saved value throw on load.
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes to disk synchronously on the UI thread before the toast is shown.
                prefsEditor.commit();
            }
        }

        // Tell the user about the new state
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Same sequence as setShuffleMode for the repeat mode, except that the service is told through
     * setRepeatMode instead of having its playlist edited; the local playlist, indicator,
     * preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Save it in Preferences to save state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Tell the user about the new state
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button: accentColor for SEQUENTIAL and normalColor for SHUFFLE, where
     * applyTheme derives accentColor as a dimmed normalColor. SEQUENTIAL and any other value also
     * reset the icon; the other value returns early after applying the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int newColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Show the indicator dimmed because it's off
                    newColor = accentColor;
                    break;
                }
                case SHUFFLE: {
                    // Show the indicator using full color because it's on
                    newColor = normalColor;
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorShuffle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Picks the repeat icon for the mode, with the single-track icon for ONE_TRACK, and tints
        // OFF with accentColor and the two active modes with normalColor through the
        // setColorFilter after the switch.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int newColor;
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Show the indicator dimmed because it's off
                    newColor = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Show the indicator using full color because it's on
                    newColor = normalColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // Show the indicator using full color because it's on
                    newColor = normalColor;
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorRepeat.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the current playlist to the playlist manager through its static slot, then starts the
     * manager with the SAVE action and the playlist file name; the slot is filled before the
     * service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.galnerio.santridigital.Audio498468.PlaylistManager.action.SAVE",
                null, this, Audio498468_PlaylistManager.class);
        saveIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", "Audio498468_playlist.json");
        Audio498468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing this screen's
     * playlist, so a service playing another screen's playlist leaves play visible. Both buttons
     * are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent = isPlaying && isPlayingCurrent();
        // Show the play button if the player isn't playing the current playlist
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show the pause button if the player is playing the current playlist
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the pending blink task from the runner's handler and marks the runner stopped so
     * blinkCurrentTime can post it again, then leaves the label visible in case the blink had
     * hidden it. Does nothing until currentTimeView has been looked up.
     */
    private void stopProgressUpdates() {
        if ( (progressHider != null) && (currentTimeView != null) ) {
            RepeatingRunner hider = progressHider;
            hider.handler.removeCallbacks(hider.task);
            hider.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag prevents a second post, which would make the label toggle twice as often;
     * the first toggle comes one interval after the call.
     */
    private void blinkCurrentTime() {
        if (progressHider != null) {
            RepeatingRunner hider = progressHider;
            if (!hider.running) {
                hider.handler.postDelayed(hider.task, hider.intervalMillis);
                hider.running = true;
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service when
     * it plays this playlist, and resets them to an idle state otherwise. Called on connect, in
     * onStart, on a Playing broadcast, after a playlist load, and from playTrackAt when the
     * service is already bound.
     */
    private void refreshPlaybackUi() {
        // Re-assign our reference to make sure we're using the latest instantiation
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls follow the service only when it holds this screen's playlist; a service
            // playing another screen's list leaves this screen idle.
            if ( (audioService != null) && (isPlayingCurrent()) ) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's maximum is the service duration, so service positions and seek-bar
                    // progress share one scale and can be passed back and forth unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // Update the title in case we just rotated the device
                    if ( (trackTitleView == null) ||
                         (statusText == null) ||
                         (statusText.equals(getString(R.string.no_track))) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationStr = TimeFormat.format(duration);
                        setTotalTime(durationStr);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each refresh. Only user drags seek, and only while this
                // playlist is the one playing, but the elapsed label follows the thumb in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Make sure it was the user that did this
                        if ( (fromUser) && (audioService != null) ) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled and zeroed, play is shown, both times read 0:00
                // and the title shows the placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Clear the elapsed time and duration
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Clear the title bar as if we just stopped
                setTrackTitle(getString(R.string.no_track));

                // Make sure the blinking timer isn't still running
                stopProgressUpdates();

                // Also make sure no list item is still checked
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener that switches on the button id; back presses and
     * outside taps reach cancelListener instead.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener dialogListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, dialogListener);
        builder.setNegativeButton(android.R.string.cancel, dialogListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request type and track so onActivityResult can resume after the system
     * write-settings screen. OK opens that screen for this package with REQUEST_SETTINGS; any
     * other button or a cancel resets the pending pair to -1.
     */
    private void showSettingsPermissionDialog(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galnerio.santridigital"));
                            startActivityForResult(intent, REQUEST_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the method reports true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second stage of setting a sound, after write-settings is granted: storage write permission
     * is required. When missing, it is requested (behind an explanation dialog when the system
     * suggests one) and the method returns with the pending pair kept for
     * onRequestPermissionsResult; when held, the sound is set at once and the pair is cleared.
     */
    private void startPermissionFlow(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio498468.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
            return;
        } else {
            // REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND map to the
            // matching RingtoneManager types; any other value sets nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finishes the flow begun in startPermissionFlow. Only grantResults[0] is read because one
     * permission is requested; a denial or an empty result from an interrupted request sets
     * nothing. The pending pair is cleared whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen: with the permission now granted and a request
     * pending, the flow restarts at the storage-permission step; without it the pending pair is
     * dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS: {
                if (canWriteSettings()) {
                    if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
                        startPermissionFlow(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age through;
     * onCreate passes 0 while a dialog is being restored and one day otherwise, onRestart one day.
     * The outcome arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Load a saved playlist
        Intent loadIntent = new Intent("com.galnerio.santridigital.Audio498468.PlaylistManager.action.LOAD",
                null, this, Audio498468_PlaylistManager.class);
        loadIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", "Audio498468_playlist.json");
        loadIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Selects index in this screen's playlist, pushes the playlist to the service and sends it a
     * play intent for that index. The item is read from the adapter's playlist, so an index the
     * adapter does not hold, or no service yet, does nothing. When the service is not bound, it
     * binds and leaves the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        // Make sure our playlist is up to date before playing this track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = null;
        if (adapter != null) {
            itemToPlay = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
        }
        if ( (itemToPlay != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoSlideShow(false);

            // Start playing the requested track
            Intent serviceIntent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.galnerio.santridigital.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null; // the previous track instance is no longer valid
            if (!serviceBound) {
                // If we don't have a connection to the service yet, don't try
                // to set up the seekbar or Pause button below
                serviceStarting = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks preconditions in order and reports the first failure as a long toast: storage mounted
     * read-write, a playlist present, a valid index, a non-live item, and for ringtones a device
     * with a phone radio. The work itself is done by SetRingtoneService, which receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Set up the ringtone/notification sound using the track at the requested position
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem itemToPlay = null;
                if (playlist.isValidIndex(index)) {
                    itemToPlay = playlist.getItem(index);
                }
                if (itemToPlay != null) {
                    // Make sure this item isn't a live stream
                    if (itemToPlay.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                             getSetTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if ( (!isCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE) ) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galnerio.santridigital.SetRingtoneService.AUDIO_ITEM", itemToPlay);
                        intent.putExtra("com.galnerio.santridigital.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galnerio.santridigital.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString( R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Static, so it is shared by every instance of this screen; here it only answers the theme
     * test in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean enabledFlag = true;

    /**
     * True from onServiceConnected until onStop or a lost connection clears it; serviceStarting
     * marks a bind request in flight so onStart does not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The test the receiver, buttons and refreshPlaybackUi use to decide whether service state
     * belongs to this screen; matches is Playlist's own comparison, not object identity.
     */
    private boolean isPlayingCurrent() {
        return ( (audioService != null) &&
                 (playlist != null) && (playlist.matches(audioService.getPlaylist())) );
    }

    /**
     * Handles the playback service's local broadcasts; registered in onStart and unregistered in
     * onStop. Every broadcast is dropped when the service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return; // ignore broadcasts from services playing other playlists
            }
            if ("com.galnerio.santridigital.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.galnerio.santridigital.extra.STATE");
                // valueOf throws when the state extra is missing or names no State constant.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing shows pause at once, with a zeroed bar and elapsed time, before
                    // the track has loaded.
                    case Preparing: {
                        // Update the title bar immediately while the track is being prepared
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // Clear the title
                        if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi resets the maximum, position and labels and starts the
                        // poll; the blink is stopped because a playing track shows its time
                        // steadily.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    }
                    default:
                        break;
                }
                // Update the list view in case an item is shown as playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galnerio.santridigital.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("com.galnerio.santridigital.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.galnerio.santridigital.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.galnerio.santridigital.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder; a non-empty one that arrives while the
                // service is stopped is blanked, unless the placeholder is showing.
                if ( (newTitle == null) || (newTitle.length() == 0) ) {
                    newTitle = getString(R.string.no_track);
                } else if ( (audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.galnerio.santridigital.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.galnerio.santridigital.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Non-null while registered; onStop unregisters and clears it so the next onStart registers a
     * new one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other type throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getSetTypeLabel(int ringtoneType) {
        String audioTypeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                audioTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                audioTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                audioTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return audioTypeLabel;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Non-null while registered with the local broadcast manager for the two ringtone broadcasts;
     * cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings a newly loaded playlist in line with the one the service is using and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Called by the receiver right after it assigned newPlaylist to the playlist field, so the
        // comparison below is between newPlaylist and the service's playlist. When they differ,
        // newPlaylist's current index is pointed at the track the service is on; the playlist then
        // takes the service's state and is handed to the service.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The same object counts as equal; a null field counts as different.
                boolean playlistsSame = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        // If the playlist and service playlist have the same properties and position...
                        playlistsSame =
                            ( (servicePlaylist.getCurrentIndex() == playlist.getCurrentIndex()) &&
                              (EqualsUtils.equal(servicePlaylist.name, playlist.name)) &&
                              (EqualsUtils.equal(servicePlaylist.id, playlist.id)) &&
                              (EqualsUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)) &&
                              (EqualsUtils.equal(servicePlaylist.folder, playlist.folder)) &&
                              (EqualsUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)) &&
                              (EqualsUtils.equal(servicePlaylist.management, playlist.management)) &&
                              (EqualsUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)) &&
                              (EqualsUtils.equal(servicePlaylist.source, playlist.source)) &&
                              (EqualsUtils.equal(servicePlaylist.items, playlist.items)) &&
                              (EqualsUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) );
                    } else {
                        playlistsSame = false;
                    }
                }
                // If this playlist needs its current position updated to match
                // what the service already had selected...
                if (!playlistsSame) {
                    // A service playlist that does not match returns before setPlaylist, so the
                    // service keeps its own list and newPlaylist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched in the new list, first with equals and
                    // then by case-insensitive URI. Example: the service's item moved from index 4
                    // to index 2 in the reloaded list gives currTrack 2.
                    if ( (currTrack == -1) ||
                         (!AudioItem.isSame(servicePlaylist.getItem(currTrack), audioService.getCurrentItem())) ) {
                        AudioItem currItem = audioService.getCurrentItem();
                        currTrack = -1;
                        if (currItem != null) {
                            // Look for the service's current item in the new playlist
                            if ( (newPlaylist.items != null) &&
                                 (currItem != null) ) {
                                int itemCount = newPlaylist.items.size();
                                for (int i = 0; i < itemCount; i++) {
                                    if (currItem.equals(newPlaylist.items.get(i))) {
                                        currTrack = i;
                                        break;
                                    }
                                }
                            }
                            // If that didn't match, compare the URIs only
                            if (currTrack == -1) {
                                String servicePlaylistItemUri =
                                    currItem.uri;
                                if ( (newPlaylist.items != null) &&
                                     (servicePlaylistItemUri != null)) {
                                    int itemCount = newPlaylist.items.size();
                                    for (int i = 0; i < itemCount; i++) {
                                        String uri = newPlaylist.items.get(i).uri;
                                        if (servicePlaylistItemUri.equalsIgnoreCase(uri)) {
                                            currTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If we got a good position...
                    if (newPlaylist.isValidIndex(currTrack)) {
                        newPlaylist.setCurrentIndex(currTrack);
                    }
                }
                // Copying the service state lets savePlaybackState store it along with this
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Tell the service about the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field,
     * takes the saved modes, is synced with the service, and refreshes the list and indicators; a
     * missing saved playlist starts an expansion; an expansion error releases the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Make sure we're still in sync for future changes like shuffled repeat
                boolean isSyncPlaylist = ( (audioService != null) &&
                    ( (audioService.getPlaylist() == null) ||
                      (audioService.getPlaylist().matches(playlist)) ) );

                // Modes are read before the swap and stamped onto the loaded list, so the saved
                // preferences override whatever modes the file held.
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot, which is read here after the
                // broadcast.
                Playlist loadedPlaylist = Audio498468_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Show the currently-selected position or top of list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save a copy to make sure changes to cache status don't get lost
                    savePlaylist();

                    if (isSyncPlaylist) {
                        // Tell the service about the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Same restart of the blink as in onServiceConnected, for a service already
                    // paused on this playlist.
                    if ( (audioService != null) && (isPlayingCurrent()) &&
                         (audioService.getState() == AudioService.State.Paused) ) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: create it from the resources
                expandPlaylist();
            } else if ("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make sure we're still in sync for future changes like shuffled repeat
                boolean isSyncPlaylist =
                    ( (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().matches(playlist)) ) );

                // Same steps as the loaded case, without saving the playlist and without
                // refreshing the playback controls.
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio498468_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Show the currently-selected position or top of list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSyncPlaylist) {
                        // Tell the service about the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide the refresh progress
                hideRefreshProgress();
            } else if ("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galnerio.santridigital.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Save and load errors change nothing on this screen.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Make sure we can ask for another expansion when
                            // the user presses the refresh button
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null while registered for the playlist manager broadcasts; cleared in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queuing
     * several toasts; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up once and cached; before the layout exists the text is dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lookup and caching as setCurrentTime, for the duration label.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is stored even when no view exists, so onSaveInstanceState and the placeholder
     * comparisons see the latest title; trackTitleView is cleared in playTrackAt and onStop,
     * forcing a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio498468_activity_title));
    }

    /**
     * Root of the inflated track-info layout; null until onCreateDialog has run for
     * DIALOG_TRACK_INFO.
     */
    private View trackInfoView;
    /**
     * Track-info dialog text: written by showTrackInfo, read by onPrepareDialog, which hides any
     * section whose text is empty, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; saved from the live view only while the dialog
     * shows, and applied by a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched; onPrepareDialog reads it to start the fetch, and it
     * is saved in the instance state so a recreated screen still knows it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    MetadataTask pendingTask;

    /**
     * Compared by isNewTrack: a live stream with this URI opens the dialog with empty metadata
     * instead of fetching. Saved and restored across recreation.
     */
    volatile String lastFailedStreamUri;
    boolean showingTrackInfo;

    /**
     * True when the playlist comes from the playlist manager rather than directly from resources;
     * enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is available.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item in the menu.
     */
    private boolean refreshNeeded;

    /**
     * Turns the refresh item into a progress bar when the menu already exists; otherwise records
     * the request in progressActive for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressActive = false;
        } else {
            // Start the progress once the menu item is available
            progressActive = true;
        }
    }

    /**
     * Restores the refresh icon and drops any recorded spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Builds a playlist without tracks that carries the name, management, modes and class name,
     * puts it in the manager's static slot, and asks the manager to fill it from the four
     * string-array resources and save it to the playlist file. PLAYLIST_EXPANDED or an ERROR
     * broadcast comes back through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand the playlist file data from the array resources and save it to the file
        Intent expandIntent = new Intent("com.galnerio.santridigital.Audio498468.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio498468_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio498468/playlist_934989_653135_498468";
        playlistExpander.management = Playlist.Management.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The slot is filled before startService, so the manager finds the shell playlist when it
        // handles the EXPAND intent.
        Audio498468_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498468_track_files);
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498468_track_titles);
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498468_track_descriptions);
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498468_track_types);
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.FILENAME", "Audio498468_playlist.json");
        expandIntent.putExtra("com.galnerio.santridigital.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error hides it.
        updateRefreshAction();
    }

    /**
     * Every receiver in this screen is registered here, so only broadcasts sent through
     * LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager; // for non-service broadcasts

    private Toast toast = null;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 when it is
     * not listed. Used for the screen title in share text.
     */
    int activityIndex = -1;

    /**
     * Placeholder until applyTheme runs: it sets normalColor from the passed color or from the
     * toolbar theme's text color, and accentColor from a dimmed normalColor when a toolbar theme
     * attribute exists.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * All true here; each gates both a context-menu entry and the matching handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    private boolean progressToggle = false;
    /**
     * Created while the activity is being constructed on the UI thread, so runnables posted to it
     * update views safely from the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * -1 means no sound request is pending; otherwise a REQUEST_ constant and the track index,
     * carried across the settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Consumed by
     * onServiceConnected or refreshList, whichever first finds both the service and a playlist
     * present.
     */
    private int autoPlayTrack = -1;

    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Last title passed to setTrackTitle; compared with the no-track placeholder and saved across
     * recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Enable the toolbar in this activity
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The up-navigation parent is reachable only when the material theme is in use.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int normalColor) {
        // -1 means no swatch color was found; then only the theme colors are applied, with
        // normalColor passed through to applyTheme, which treats -1 as a request to read the
        // toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Change the color of the play/pause panel to match the background
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(normalColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches by group id; the item id carries the track position set in
     * onCreateItemContextMenu. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int trackPos = item.getItemId();
        if (trackPos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENUITEMGROUP_FOR_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPos);
                    if (track != null) {
                        // The details are fetched when the processing dialog is prepared
                        pendingItem = track;
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // this dialog is prepared.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENUITEMGROUP_FOR_RINGTONE: {
                // Write-settings is checked first; when missing, the explanation dialog leads to
                // the system settings screen and the flow resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startPermissionFlow(REQUEST_RINGTONE, trackPos);
                    } else {
                        showSettingsPermissionDialog(REQUEST_RINGTONE, trackPos);
                    }
                }
                break;
            }
            case MENUITEMGROUP_FOR_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startPermissionFlow(REQUEST_NOTIFICATION_SOUND, trackPos);
                    } else {
                        showSettingsPermissionDialog(REQUEST_NOTIFICATION_SOUND, trackPos);
                    }
                }
                break;
            }
            case MENUITEMGROUP_FOR_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startPermissionFlow(REQUEST_ALARM_SOUND, trackPos);
                    } else {
                        showSettingsPermissionDialog(REQUEST_ALARM_SOUND, trackPos);
                    }
                }
                break;
            }
            case MENUITEMGROUP_FOR_SHARE: {
                if (shareAllowed) {
                    Intent streamDataIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPos);
                        if (track != null) {
                            String msgStr = buildTrackText(track);
                            // buildTrackText wraps its text in the listening-to string; the
                            // screen-title text is the fallback when that result is empty.
                            if (msgStr.length() == 0) {
                                msgStr = getString( R.string.listening_to,
                                    NavigationItems.getTitle(this, activityIndex) );
                            }

                            streamDataIntent = new Intent(android.content.Intent.ACTION_SEND);
                            streamDataIntent.setType("text/plain");
                            streamDataIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (streamDataIntent != null) {
                        startActivity(streamDataIntent);
                    }
                }
                break;
            }
            // Downloads the track and plays it when the download finishes. The play intent selects
            // the track by index and playlist id and carries a PendingIntent that reloads the
            // saved playlist file; it is itself wrapped in a PendingIntent that the cache service
            // fires. Two fresh request codes keep the two PendingIntents from matching each other
            // or older ones.
            case GROUPID_FOR_STREAM_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPos);
                    if ( (track != null) && (track.isCacheable()) &&
                         (!track.trackType.isLiveStream()) ) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.galnerio.santridigital.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.galnerio.santridigital.extra.TRACK_INDEX", trackPos);
                        playIntent.putExtra("com.galnerio.santridigital.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galnerio.santridigital.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galnerio.santridigital.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio498468_PlaylistManager.getActionPrefix());
                        if ( (title != null) && (!title.isEmpty()) ) {
                            playIntent.putExtra("com.galnerio.santridigital.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio498468_PlaylistManager.createLoadIntent(this, "Audio498468_playlist.json");
                        playIntent.putExtra("com.galnerio.santridigital.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playCacheIntent != null) {
                            // A bound cache service gets a direct call; without a binding the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, playCacheIntent);
                            } else {
                                // Ask the cache service to download it and play it when finished
                                Intent downloadIntent = new Intent("com.galnerio.santridigital.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galnerio.santridigital.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.galnerio.santridigital.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galnerio.santridigital.extra.AUTOPLAY_INTENT", playCacheIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Caches the track without playing it, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false; live streams and non-cacheable items are skipped.
            case MENUITEMGROUP_FOR_CACHE_TRACK: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPos);
                    if ( (track != null) && (track.isCacheable()) &&
                         (!track.trackType.isLiveStream()) ) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(track.uri);
                        } else {
                            // Ask the cache service to download it without playing it
                            Intent downloadIntent = new Intent("com.galnerio.santridigital.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galnerio.santridigital.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.galnerio.santridigital.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Only queued or downloading entries are cancelled, through FileDownloader with the
            // URI, the current time and the active cache file name; this needs a bound cache
            // service.
            case MENUITEMGROUP_FOR_CANCEL_DOWNLOAD: {
                if ( (playlist != null) && (audioCacheService != null) ) {
                    AudioItem track = playlist.getItem(trackPos);
                    if (track != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = track.uri;
                        if ( (service.audioCacheMap != null) && (uri != null) && (uri.length() > 0) ) {
                            CacheItem.CacheStatus status = service.audioCacheMap.getStatus(uri);
                            if ( (status == CacheItem.CacheStatus.QUEUED) ||
                                 (status == CacheItem.CacheStatus.DOWNLOADING) ) {
                                Intent cancelIntent = new Intent("com.galnerio.santridigital.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.galnerio.santridigital.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.galnerio.santridigital.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.galnerio.santridigital.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case MENUITEMGROUP_FOR_PLAY:
            // Group 15 takes the same play path as MENUITEMGROUP_FOR_PLAY.
            case 15: {
                playTrackAt(trackPos);
                break;
            }
            // Pause acts only when the service plays this playlist and the chosen row is its
            // current index.
            case MENUITEMGROUP_FOR_PAUSE: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean isPlayingThisItem =
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos);
                    if (isPlayingThisItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoSlideShow(false);
                        Intent pauseItem = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                        startService(pauseItem);
                    }
                }
                break;
            }
            // Stop uses the same guard as pause: this playlist in the service and the chosen row
            // as its current index.
            case MENUITEMGROUP_FOR_STOP: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean isPlayingThisItem =
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos);
                    if (isPlayingThisItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoSlideShow(false);
                        Intent stopItem = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                        startService(stopItem);
                    }
                }
                break;
            }
            // Resets the stored progress to 0: the row being played also seeks the service to 0,
            // any other row only updates the cache record; the rows are redrawn afterwards so the
            // change shows.
            case MENUITEMGROUP_FOR_CLEAR_PROGRESS: {
                if ( (audioService != null) && (playlist != null) ) {
                    boolean doNotify = false;
                    boolean isPlayingThisItem =
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos);
                    if (isPlayingThisItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoSlideShow(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPos), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackPos), 0);
                        doNotify = true;
                    }

                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case MENUITEMGROUP_FOR_REMOVE_TRACK_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPos);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            // Ask the cache service to delete the file
                            Intent deleteIntent = new Intent("com.galnerio.santridigital.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galnerio.santridigital.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                result = super.onContextItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Share is pinned to the toolbar with an icon or removed; refresh stays only while
     * refreshNeeded, and a spinner requested before the menu existed is applied now that the item
     * exists. The three-argument super call is the base activity's own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh button only when the playlist can be updated
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item on to the base class: the shuffle items apply their mode
        // and still fall through, while the repeat items fall through only when there is no
        // playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the expansion so refreshList can scroll back
                // to it afterwards.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text priority: the service's loaded track (now-playing text, plus its URI
                // for link items), then the selected row, then the screen title. Example:
                // now-playing text 'Song' on a link item gives the listening-to text for 'Song', a
                // space, then the item URI.
                String cannedMsg = "";
                if ( (audioService != null) && (audioService.isTrackLoaded()) ) {
                    // Share the currently-playing track from the service
                    String msg = audioService.getNowPlayingText();
                    if ( (msg != null) && (msg.length() > 0) &&
                         (!msg.equals(getString(R.string.no_track))) ) {
                        cannedMsg = getString(R.string.listening_to, msg);
                    }
                    AudioItem streamedItem = audioService.getCurrentItem();
                    if ( (streamedItem != null) && (streamedItem.isLink()) ) {
                        if (cannedMsg.length() > 0) {
                            cannedMsg += " ";
                        }
                        cannedMsg += streamedItem.uri;
                    }
                } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    // Share the currently-selected item in the list
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    cannedMsg = buildTrackText(nowPlayingItem);
                }
                if (cannedMsg.length() == 0) {
                    cannedMsg = getString( R.string.listening_to,
                        NavigationItems.getTitle(this, activityIndex) );
                }
                Intent streamDataIntent = new Intent(android.content.Intent.ACTION_SEND);
                streamDataIntent.setType("text/plain");
                streamDataIntent.putExtra(android.content.Intent.EXTRA_TEXT, cannedMsg);
                startActivity(streamDataIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopItem = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                    startService(stopItem);
                }
                break;
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Named preference file holding the shuffle and repeat modes; savePlaybackState uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galnerio.santridigital.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first; with SEQUENTIAL as the default argument the result is set whenever
     * getPrefs returns a file, so the playlist, service and literal fallbacks apply only when it
     * does not. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF; // default
            }
        }
        return repeatMode;
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; the two
     * local variables are reused for the repeat submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem;
        SubMenu shuffleModeMenu;

        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem selectedMode = shuffleModeMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        shuffleModeItem = menu.findItem(R.id.repeat_mode);
        if (shuffleModeItem != null) {
            shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem selectedMode = shuffleModeMenu.findItem(selectedModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // saved so we can scroll back to the right position
    /**
     * The playlist this screen shows; replaced by load and expansion results and by the service's
     * instance in onServiceConnected when the two match.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    private AudioService audioService; // playlist holder and audio playback controller

    private AudioCacheService audioCacheService; // download/play controller
    private boolean cacheServiceBound;

    /**
     * The running or finished sync pass; non-null blocks startCacheSync until onStop cancels and
     * clears it.
     */
    private CacheSyncTask syncTask;

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * REQUEST_SETTINGS stays apart from the sound types 1 to 3, which double as permission request
     * codes.
     */
    private static final int REQUEST_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Context-menu group ids; each menu item's id holds the track position.
     */
    private static final int MENUITEMGROUP_FOR_RINGTONE = 1;
    private static final int MENUITEMGROUP_FOR_NOTIFICATION_SOUND = 2;
    private static final int MENUITEMGROUP_FOR_ALARM_SOUND = 3;
    private static final int MENUITEMGROUP_FOR_SHARE = 4;
    private static final int MENUITEMGROUP_FOR_TRACK_INFO = 6;
    private static final int GROUPID_FOR_STREAM_CACHE = 11;
    private static final int MENUITEMGROUP_FOR_CACHE_TRACK = 12;
    private static final int MENUITEMGROUP_FOR_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEMGROUP_FOR_PLAY = 14;
    private static final int MENUITEMGROUP_FOR_PAUSE = 16;
    private static final int MENUITEMGROUP_FOR_STOP = 17;
    private static final int MENUITEMGROUP_FOR_CLEAR_PROGRESS = 18;
    private static final int MENUITEMGROUP_FOR_REMOVE_TRACK_FROM_CACHE = 19;

    @Override
    protected boolean isDetailActivity() {
        // Return false from top-level activities
        return false;
    }

    /**
     * Derives normalColor from the passed color, or from the toolbar theme's text color when
     * passed -1, and accentColor as a dimmed normalColor, then tints the controls. With -1 and no
     * toolbar theme attribute, normalColor keeps its earlier value. The indicators start with
     * accentColor and are recoloured per mode by the two update methods.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                normalColor = toolbarColor;
            }
        } else {
            normalColor = toolbarColor;
        }

        accentColor = normalColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeAttr), normalColor);
        }

        // Playback controls
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /*
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshList() {
        // Without a RecyclerView nothing happens, including the auto-play check.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls hand the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Starts the cache sync now that a playlist is shown, if the cache service is already
        // bound.
        startCacheSync();

        // Jump to the saved position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePlaybackState; 0 when nothing was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing if we need to autoplay something from the new playlist
        if ( (playlist != null) && (audioService != null) ) {
            // Auto-play starts only when the service is stopped or paused on another playlist, so
            // a service playing, or paused on this playlist, keeps going; autoPlayTrack is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playlistSame = (playlist.matches(audioService.getPlaylist()));
                // Restart the player if it stopped, or it's paused on another playlist
                if ( (audioService.isStopped()) ||
                     ( (audioService.isPaused()) && (!playlistSame) ) ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // This return skips the reset below, which is already false on this path.
                    return;
                }
                boolean playlistSame = playlist.matches(audioService.getPlaylist());
                if ( (audioService.isStopped()) ||
                     ( (audioService.isPaused()) && (!playlistSame) ) ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: controls inflated and wired, list set up, activity index found, saved dialog
        // state restored, then the playlist is loaded, built from resources, or awaited while the
        // manager is busy; theme colors come last, once the views exist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498468_activity_title);

        // Add the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the activity list
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showingDialog;
        // Restores dialog text, title and menu flags; a restored pendingItem counts as an open
        // dialog, so the playlist load below ignores the age limit.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack extra, -1 when absent; autoPlayPending starts false on every create.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding no new request is sent; the request in
        // progress reports through the receiver registered in onStart.
        if (!Audio498468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload regardless of age while a dialog is being restored
                loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from the array resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio498468/playlist_934989_653135_498468";
                playlistExpander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
                Resources resources = getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio498468_track_files),
                        resources.getStringArray(R.array.Audio498468_track_titles),
                        resources.getStringArray(R.array.Audio498468_track_descriptions),
                        resources.getStringArray(R.array.Audio498468_track_types));
                playlistExpander.management = Playlist.Management.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                // Built synchronously, so the list shows at once without the manager service.
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy the flags come from the playlist type;
                // after recreation they were restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio498468_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to take the colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        // Binds both services, registers the three local receivers and refreshes the controls; the
        // bound flags and null checks keep a repeated onStart from binding or registering twice,
        // and onStop undoes the binds and registrations.
        super.onStart();

        // Get the player type to use throughout the activity
        playerType = PodcastPreferences.getPlayerMode(this);

        if ( (!serviceBound) && (!serviceStarting) ) {
            serviceStarting = true;
            // The service is only bound here, with BIND_AUTO_CREATE creating it when needed; a
            // play intent later starts it.
            Intent startServiceIntent = new Intent("com.galnerio.santridigital.audio.action.START",
                null, this, AudioService.class);
            startServiceIntent.putExtra("com.galnerio.santridigital.extra.PLAYER_TYPE", 0);
            // Bind to the service so we can use it through the service interface
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding reaches cacheServiceConnection, which selects the cache file and
        // starts the sync pass.
        if (!cacheServiceBound) {
            bindService(new Intent("com.galnerio.santridigital.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive status change updates from the audio service
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is included in the filter; AudioServiceReceiver has no branch for it
            // and lets it pass.
            IntentFilter intentFilter =
                new IntentFilter("com.galnerio.santridigital.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galnerio.santridigital.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galnerio.santridigital.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galnerio.santridigital.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galnerio.santridigital.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive notification when ringtones are set asynchronously
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.galnerio.santridigital.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galnerio.santridigital.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register to receive notification when the playlist has been loaded
            IntentFilter intentFilter =
                new IntentFilter("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galnerio.santridigital.Audio498468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Set up the controls in case a playlist is already loaded
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state with a manager-backed playlist: EXPANDED status
        // expands again and SAVED reloads with a one-day limit; other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio498468_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state on each pause so refreshList can scroll back
        // later.
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves a manager-backed playlist unless the manager is busy saving or
        // expanding, cancels the sync so startCacheSync can run again, unbinds both services,
        // unregisters the receivers and drops the cached title and seek-bar views.
        super.onStop();
        if (playlistExpandable && !Audio498468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what onCreate reads back; the scroll offset is read from the live view only while
        // the info dialog shows, while the text fields are written every time.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);

        // Remember whether the screen was showing a dialog and the data relevant to that dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Get the current scrolling position from the view if it's available
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Save the track info regardless of whether we're showing it now
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the menu state flags
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Stop fetching any track info
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Stop the time blink, which would otherwise go on for a finished screen
        stopProgressUpdates();

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, hiding each heading, divider and text
        // whose field is empty; for the progress dialog it starts the fetch suited to the pending
        // item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Make sure the data has been defined yet
                if ( (showingTrackInfo) && (trackInfoView != null) ) {
                    TextView textView;
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty or null title shows the no-title string instead.
                        if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scrolling position
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch their metadata from the stream URI unless isNewTrack
                    // rejects it, in which case the dialog opens at once with empty metadata.
                    if (item.trackType.isLiveStream()) {
                        // Live stream: fetch the SHOUTcast metadata unless it failed last time
                        boolean getNewData = isNewTrack(item.uri);
                        if (!getNewData) {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        } else {
                            pendingItem = item;
                            Audio498468_ShoutcastListener shoutcastListener = new Audio498468_ShoutcastListener(this, item);
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        }
                    } else {
                        // Other items read their tags: assets through a file descriptor, anything
                        // else by URI. Each task reports through the same listener, which
                        // continues the display path.
                        pendingItem = item;
                        Audio498468_TrackInfoListener trackInfoListener = new Audio498468_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // Read the tags from the bundled asset file
                            AssetMetadataTask assetLoader = new AssetMetadataTask(trackInfoListener);
                            pendingTask = assetLoader;
                            try {
                                String track = item.uri;
                                // A restored dialog can come before the playlist has loaded
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder 'music' and uri 'a.mp3' open the asset
                                // 'music/a.mp3'; a null or empty folder opens the uri as is.
                                if ( (folder != null) && (!"".equals(folder)) ) {
                                    track = folder + "/" + track;
                                }
                                AssetFileDescriptor trackAssetFd = getAssets().openFd(track);
                                assetLoader.execute(new AssetFileDescriptor[] {trackAssetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never started, so the pending fields are cleared and
                                // the fallback runnable is posted to show what is known without
                                // tags.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio498468_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Read the tags from the file
                            FileMetadataTask fileLoader = new FileMetadataTask(trackInfoListener);
                            pendingTask = fileLoader;
                            fileLoader.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Without a pending item the error runnable is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio498468_TrackInfoError(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds share text: the title followed by a parenthesized list of whichever of artist, album
     * and year are present, then the URI for link items; with no title, the URI alone. The result
     * is always wrapped in the listening-to string. Example: title 'Song', no artist, album 'LP',
     * year '1999' gives 'Song (LP, 1999)'.
     */
    private String buildTrackText(AudioItem nowPlayingItem) {
        String itemTitle = "";
        if (nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if ( (title != null) && (title.length() > 0) ) {
                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String year = nowPlayingItem.year;
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                itemTitle = title;
                if (nowPlayingItem.isLink()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += nowPlayingItem.uri;
                }
            } else {
                String uri = nowPlayingItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = nowPlayingItem.uri;
                }
            }
        }
        itemTitle = getString(R.string.listening_to, itemTitle);
        return itemTitle;
    }

    /**
     * Routes the control-panel buttons. Play hands this playlist to the service and plays the
     * current index; prev and next drive the service when it plays this playlist and otherwise
     * only move the list selection; shuffle and repeat cycle their modes with a toast.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Attempt to play the currently-selected track
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playActiveItem = new Intent(
                            audioService.getActionPlay(), null, this, audioService.getClass());
                        int position = 0;
                        if (playlist != null) {
                            // getCurrentIndex can be -1 when nothing is selected; that value is
                            // sent to the service as is.
                            position = playlist.getCurrentIndex();
                        }
                        playActiveItem.putExtra("com.galnerio.santridigital.extra.TRACK_INDEX", position);
                        playActiveItem.putExtra("com.galnerio.santridigital.extra.PLAYER_TYPE", 0);
                        startService(playActiveItem);
                    }
                    break;
                }
                case R.id.pause: {
                    // Attempt to pause the currently-playing track
                    if (audioService != null) {
                        Intent pauseItem = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                        startService(pauseItem);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopItem = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                        startService(stopItem);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrent()) {
                        // Go to previous track in playlist
                        Intent prevItem = new Intent(audioService.getActionPrevious(),
                                null, this, audioService.getClass());
                        startService(prevItem);
                    } else {
                        // Select the previous track in the list
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrent()) {
                        // Go to next track in playlist
                        Intent nextItem = new Intent(audioService.getActionNext(),
                                null, this, audioService.getClass());
                        startService(nextItem);
                    } else {
                        // Select the next track in the list
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.MoveReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // with its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each item's id is menuItemIndex, which onContextItemSelected reads back as the track
     * position, and the group id picks the action. The ringtone entry is added only on devices
     * with a phone radio.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        // We show a context menu only for real playlist items
        if ((playlist != null) && (playlist.isValidIndex(menuItemIndex))) {
            AudioItem track = playlist.getItem(menuItemIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENUITEMGROUP_FOR_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); // generic title
            }
            if ( (ringtoneAllowed) && (isCellularPhone()) ) {
                menu.add(MENUITEMGROUP_FOR_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENUITEMGROUP_FOR_NOTIFICATION_SOUND, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENUITEMGROUP_FOR_ALARM_SOUND, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENUITEMGROUP_FOR_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // Attempt to play the selected track
        playTrackAt(position);
    }

    /**
     * Reports true unless the telephony manager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as a phone.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its player
     * state and current index, in this activity's private preferences; refreshList reads listIndex
     * back. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // Save the list position and playback state used by refreshList()
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is the value syncWithServicePlaylist copied from the
                        // service, saved by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
