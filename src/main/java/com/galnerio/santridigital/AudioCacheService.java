package com.galnerio.santridigital;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	// ============================================================
	// Data members
	// ============================================================

	/**
	 * Maps file names to audio cache maps
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Stores a map under its file name so other components can fetch it by that name through
	 * getCacheMap. An empty or null name is ignored. A null map removes the entry instead of
	 * storing null, because ConcurrentHashMap rejects null values. The shared map is created
	 * lazily on the first store.
	 */
	static public void putCacheMap(String filename, AudioCacheMap map)
	{
		if (null != filename && filename.length() > 0)
		{
			if (null == cacheMaps)
				cacheMaps = new ConcurrentHashMap<>();
			if (null != cacheMaps)
			{
				// Store the map, or drop the entry when no map is given
				if (null != map)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	static public AudioCacheMap getCacheMap(String filename)
	{
		// Returns null for a null or empty name, and also before any map has ever been stored.
		if (null != filename && filename.length() > 0 && null != cacheMaps)
			return cacheMaps.get(filename);
		return null;
	}
	/**
	 * A true result means this cache file was already merged into another map and its file
	 * deleted. The name must not be null, since only its length is checked.
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean markedNotFound = false;
		if (filename.length() > 0)
		{
			// The preference file name and the "notfound_" prefix must match those in
			// markNotFound, or the flag written there is never read back.
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != sharedPrefs)
				markedNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
		}
		return markedNotFound;
	}
	/**
	 * Records in private preferences that this cache file no longer needs loading. apply() writes
	 * to disk asynchronously, so a read straight after this call sees the new value in memory.
	 */
	static private void markNotFound(Context context, String filename)
	{
		if (null != filename && filename.length() > 0)
		{
			// Remember that this cache file was not found
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != sharedPrefs)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (null != editor)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * File names of the current cache map and of the running load and save jobs
	 */
	String currentFileName = "";
	private String loadFileName;
	private String saveFileName;
	private String queuedLoadFileName = "";

	/**
	 * Times of the last activity and of the last completed save
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Both times start at zero, so a fresh service saves nothing until some activity is recorded.
	 * The comparison is strict, so activity in the same millisecond as the last save does not
	 * count as newer.
	 */
	private boolean hasNewerActivity() {return lastActivityTime > lastSaveTime;}
	/**
	 * Saves the current cache map if there was activity since the last save.
	 */
	private void saveIfChanged()
	{
		if (hasNewerActivity())
			startSave(currentFileName, audioCacheMap);
	}

	/**
	 * Android Notification Manager service. Used for the download progress notification.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One builder is reused for the life of the service, so progress updates replace the same
	 * notification. The "audio_cache" channel id must match the channel created in onCreate for
	 * Oreo and later.
	 */
	private NotificationCompat.Builder buildNotification()
	{
		if (null == notificationBuilder)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(com.galnerio.santridigital.R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}
	private int activeDownloads;

	/**
	 * Local broadcast support
	 */
	LocalBroadcastManager localBroadcastManager;
	private ItemListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Downloader events carry the cache file name that started the download. An event is handled
	 * when that name is the current file, or when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String filename = null;
			boolean isCurrentFile = false;
			String action = intent.getAction();

			// The downloader reports which cache file started the download
			if (null != (filename = intent.getStringExtra("com.galnerio.santridigital.extra.AUDIO_CACHE_FILENAME")))
				isCurrentFile = filename.equals(currentFileName);

			// On DOWNLOADING the URI is added to pendingDownloads, so later DOWNLOADED, CANCELLED
			// and ERROR events for it decrement activeDownloads.
			if ("com.galnerio.santridigital.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
				if (null != uriString && uriString.length() > 0 && (isCurrentFile || audioCacheMap.contains(uriString)))
				{
					// Update the cache entry status
					String path = intent.getStringExtra("com.galnerio.santridigital.extra.TO_PATH");
					audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(uriString);
					// Advise listeners that the file is being downloaded
					Intent broadcast = new Intent();
					broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.galnerio.santridigital.extra.FROM_URI", uriString);
					broadcast.putExtra("com.galnerio.santridigital.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}

			// Process the DOWNLOADED event
			if ("com.galnerio.santridigital.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
				if (null != uriString && uriString.length() > 0)
				{
					boolean decrementActiveDownloadCount = false;
					// For the current map, the entry's flag is set and its status becomes
					// DOWNLOADED before listeners hear of it. The status change also updates
					// lastActivityTime through statusListener.
					if (isCurrentFile || audioCacheMap.contains(uriString))
					{
						String path = intent.getStringExtra("com.galnerio.santridigital.extra.TO_PATH");
						audioCacheMap.setFlag(uriString, true);
						audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);
						// Check if the autoplay flag is set
						// If so, start the playback task
						if (intent.getBooleanExtra("com.galnerio.santridigital.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.galnerio.santridigital.extra.AUTOPLAY_INTENT");
							if (null != autoplayIntent)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException canceledException)
								{
								}
							}
						}
						// The counter is decremented only for downloads this service counted, so
						// events from other cache files do not push it below the real number of
						// active downloads.
						decrementActiveDownloadCount = isCurrentFile || isPendingDownload(uriString);
						// pendingDownloads goes back to null once empty. isPendingDownload treats
						// null as "nothing pending", and addPendingDownload recreates the set when
						// needed.
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Advise listeners that the file is available locally
						broadcastDownloaded(uriString, path);
						if (decrementActiveDownloadCount)
						{
							// Update the active downloads count and leave the foreground when the tally hits zero
							--activeDownloads;
							// The count is clamped at zero so stray events cannot drive it
							// negative. The cache is saved before the service leaves the
							// foreground, and stopForeground(true) also removes the progress
							// notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// Save the cache if needed.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When a download belongs to another cache file, that file's record is updated
					// by AudioCacheUpdater. The current map is not touched. All of the file name,
					// URI and path must be present, or the update is skipped.
					if (!isCurrentFile)
					{
						String path = intent.getStringExtra("com.galnerio.santridigital.extra.TO_PATH");
						if (null != filename && !filename.isEmpty() && null != uriString && !uriString.isEmpty() && null != path && !path.isEmpty())
						{
							// Asynchronously update the audio cache file
							// if this is NOT the current file
							Intent updaterIntent = new Intent("com.galnerio.santridigital.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (null != intent)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.galnerio.santridigital.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.galnerio.santridigital.extra.KEY", uriString);
							updaterIntent.putExtra("com.galnerio.santridigital.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.galnerio.santridigital.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
				if (null != uriString && uriString.length() > 0 && (isCurrentFile || audioCacheMap.contains(uriString)))
				{
					long progressBytes = intent.getLongExtra("com.galnerio.santridigital.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.galnerio.santridigital.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.galnerio.santridigital.extra.TO_PATH");
					String text = "";
					if (null != path)
					{
						// Shows only the file name. For example, "/data/x/song.mp3" becomes
						// "song.mp3". A backslash is used only when there is no slash, and a path
						// with neither is shown whole.
						int separatorIndex = path.lastIndexOf('/');
						if (separatorIndex < 0)
							separatorIndex = path.lastIndexOf('\\');
						if (separatorIndex >= 0)
							text = path.substring(separatorIndex + 1);
						else
							text = path;
					}
					// Byte counts are cast to int. Totals above 2147483647 bytes wrap when cast.
					Notification notification = buildNotification().setContentText(text).setProgress((int)totalBytes, (int)progressBytes, false).build();
					notificationManager.notify(com.galnerio.santridigital.R.id.audio_download_notification, notification);
				}
			}
			else if ("com.galnerio.santridigital.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
				if (null != uriString && uriString.length() > 0 && (isCurrentFile || audioCacheMap.contains(uriString)))
				{
					audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.CANCELLED);
					// As with DOWNLOADED, only a counted download lowers the count. A cancelled
					// download leaves the entry with status CANCELLED.
					if (isCurrentFile || isPendingDownload(uriString))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Save the cache if needed.
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.galnerio.santridigital.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
				if (null != uriString && uriString.length() > 0 && (isCurrentFile || audioCacheMap.contains(uriString)))
				{
					audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.ERROR);
					String errorString = intent.getStringExtra("com.galnerio.santridigital.extra.ERROR_MESSAGE");
					// An error broadcast with a message puts that message in the FILE extra.
					// Without a message, sendError sends an empty FILE.
					if (null != errorString && errorString.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.galnerio.santridigital.extra.FILE", errorString);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					else
						sendError();
					if (isCurrentFile || isPendingDownload(uriString))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Save the cache if needed.
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galnerio.santridigital.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				// Only the save currently in flight is handled. Broadcasts for other file names,
				// or ones arriving after saveFileName was cleared, are ignored.
				if (null != filePath && filePath.equals(saveFileName))
				{
					// Stamping the save time makes hasNewerActivity false until the next status
					// change, so saveIfChanged and ONLY_IF_CHANGED skip redundant saves.
					lastSaveTime = System.currentTimeMillis();

					// Advise listeners that the file was saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.galnerio.santridigital.extra.FILENAME", filePath);
					localBroadcastManager.sendBroadcast(broadcast);

					// saveFileName is cleared before the queued load starts, so a later save of
					// the same file is not refused by startSave's duplicate check.
					saveFileName = "";

					// Start the queued load job if one exists
					if (null != queuedLoadFileName && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				// A cancelled save does not update lastSaveTime, so the changes still count as
				// unsaved.
				if (null != filePath && filePath.equals(saveFileName))
				{
					// Advise listeners that the save was cancelled
					broadcastCancelled(filePath);

					saveFileName = "";

					// Start the queued load job if one exists
					if (null != queuedLoadFileName && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				// A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
				// tries again.
				if (null != filePath && filePath.equals(saveFileName))
				{
					sendError();
					saveFileName = "";

					// Start the queued load job if one exists
					if (null != queuedLoadFileName && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galnerio.santridigital.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				if (null != filePath && filePath.length() > 0)
				{
					// MERGE_AND_DELETE loads another cache file only to fold its entries into the
					// current file.
					boolean shouldDelete = intent.getBooleanExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE", false);
					// Merge the loaded map into the current one and delete its file
					if (shouldDelete)
					{
						// Merging the current file into itself is refused, since that would delete
						// the current file.
						if (null != filePath && filePath.length() > 0 && !filePath.equals(currentFileName))
						{
							AudioCacheMap cacheMap = getCacheMap(filePath);
							if (null != cacheMap)
							{
								// Acquire a reference to the shared cache map and listeners
								// if it hasn't been acquired already.
								// The loaded map takes over this service's listeners. The
								// current entries are merged into it, and it then becomes the
								// current map under currentFileName. The loaded file's own
								// name no longer owns a map.
								cacheMap.cacheEntryListener = cacheEntryListener;
								cacheMap.statusListener = statusListener;
								if (cacheMap != audioCacheMap && null != audioCacheMap)
								{
									cacheMap.mergeIn(audioCacheMap);
								}
								audioCacheMap = cacheMap;
								putCacheMap(currentFileName, audioCacheMap);
								// The source file is deleted in the background. The result of that
								// delete is not acted on.
								File f = getFileStreamPath(filePath);
								String filename = f.getAbsolutePath();
								if (f.exists())
								{
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleted(boolean success)
										{
										}
									});
									fileDeleteTask.execute(filename);
								}
								// The source file is marked not found so isMarkedNotFound reports
								// it as already merged. It is also dropped from the shared maps so
								// it cannot be picked up again by name.
								markNotFound(AudioCacheService.this, filePath);
								// Clear the map cache filePath
								if (null != filePath && filePath.length() > 0)
								{
									if (null != cacheMaps)
										cacheMaps.remove(filePath);
								}
								// Record the activity time
								lastActivityTime = System.currentTimeMillis();
								// Advise listeners that the file was loaded
								broadcastLoaded(filePath);
							}
						}
					}
					else
					{
						// Switch to the loaded map if it belongs to the current file
						if (filePath.equals(currentFileName))
						{
							// Acquire a map if it exists.  If there isn't one, create one.
							switchToFile(filePath, true);

							if (filePath.equals(queuedLoadFileName))
								queuedLoadFileName = "";

							// Record the activity time
							lastActivityTime = System.currentTimeMillis();
							// Advise listeners that the file was loaded
							broadcastLoaded(filePath);
							// loadFileName is cleared only after switching, so a LOAD_CACHE for
							// this file that arrives meanwhile is not started twice.
							loadFileName = "";
						}
						else if (filePath.equals(loadFileName))
							loadFileName = "";
					}
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				if (null != filePath && filePath.equals(loadFileName))
				{
					// Advise listeners that the load was cancelled
					broadcastCancelled(filePath);
					loadFileName = "";
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				boolean shouldDelete = intent.getBooleanExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE", false);
				// A missing source for a merge is not an error. It is only marked so
				// isMarkedNotFound reports it.
				if (shouldDelete)
				{
					markNotFound(AudioCacheService.this, filePath);
				}
				else if (null != filePath && filePath.equals(loadFileName))
				{
					sendError();
					loadFileName = "";
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
				boolean shouldDelete = intent.getBooleanExtra("com.galnerio.santridigital.extra.MERGE_AND_DELETE", false);
				// A failed merge-and-delete load is ignored. Its file is not marked, so
				// isMarkedNotFound stays false for it.
				if (shouldDelete)
				{
				}
				else if (null != filePath && filePath.equals(loadFileName))
				{
					sendError();
					loadFileName = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The updater has written another cache file. The counter and pending set change only
			// if this service counted the download, but listeners are told of the file in both
			// cases.
			if ("com.galnerio.santridigital.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.KEY");
				if (null != uriString && uriString.length() > 0)
				{
					String path = intent.getStringExtra("com.galnerio.santridigital.extra.PATH");
					// Check if the autoplay flag is set
					// If so, start the playback task
					if (intent.getBooleanExtra("com.galnerio.santridigital.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.galnerio.santridigital.extra.AUTOPLAY_INTENT");
						if (null != autoplayIntent)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException canceledException)
							{
							}
						}
					}
					if (isPendingDownload(uriString))
					{
						if (null != pendingDownloads)
						{
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// Advise listeners that the file is available locally
						broadcastDownloaded(uriString, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// Save the cache if needed.
							saveIfChanged();
							stopForeground(true);
						}
					}
					// Not a pending download of this service: only broadcast the result
					else
					{
						// Advise listeners that the file is available locally
						broadcastDownloaded(uriString, path);
					}
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.KEY");
				// Cancelled or failed updates only release the counted download. No broadcast is
				// sent to listeners.
				if (null != uriString && uriString.length() > 0 && isPendingDownload(uriString))
				{
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(uriString);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						// Save the cache if needed.
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.galnerio.santridigital.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.KEY");
				if (null != uriString && uriString.length() > 0 && isPendingDownload(uriString))
				{
					if (null != pendingDownloads)
					{
						pendingDownloads.remove(uriString);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						// Save the cache if needed.
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Contains a list of items that are queued for download
	 * (i.e., indicates a download is active)
	 */
	private Set<String> pendingDownloads;
	/**
	 * Created lazily. Adding a URI that is already pending has no effect, since the set holds each
	 * URI once.
	 */
	private void addPendingDownload(String path)
	{
		if (null == pendingDownloads)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(path);
	}

	/**
	 * Indicates whether or not a file is queued for download
	 * @param path the file path to check
	 * @return true if queued for download
	 */
	final boolean isPendingDownload(String path)
	{
		// Safe to call with a null path or while no download is pending. Both return false.
		return null != pendingDownloads && null != path && pendingDownloads.contains(path);
	}

	/**
	 * Relays delete results from the cache map to local listeners. A failure carries a readable
	 * message naming the path.
	 */
	private AudioCacheMap.CacheEntryListener cacheEntryListener = new AudioCacheMap.CacheEntryListener()
	{
		@Override
		public void onEntryDeleted(String uriString, String path, boolean success)
		{
			if (success)
				broadcastDeleted(uriString, path);
			else
				broadcastError(uriString, getString(com.galnerio.santridigital.R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The audio cache map for the current file
	 */
	AudioCacheMap audioCacheMap = new AudioCacheMap(cacheEntryListener);

	/**
	 * Every status change stamps lastActivityTime. That stamp is what makes saveIfChanged and
	 * ONLY_IF_CHANGED save. Listeners get a STATUS_CHANGE broadcast, then the bound listener, if
	 * any, is called.
	 */
	private ItemListener statusListener = new ItemListener()
	{
		@Override
		public void onStatusChanged(String uriString, CacheItem.CacheStatus status)
		{
			// Record the activity time
			lastActivityTime = System.currentTimeMillis();

			// Advise listeners of the status change
			Intent broadcast = new Intent();
			broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.galnerio.santridigital.extra.STATUS", status.name());
			broadcast.putExtra("com.galnerio.santridigital.extra.FILE", uriString);
			localBroadcastManager.sendBroadcast(broadcast);

			// Advise registered listeners of the status change
			if (null != listener)
				listener.onStatusChanged(uriString, status);
		}
	};


	// ============================================================
	// Event support
	// ============================================================

	/**
	 * Advises local listeners that an audio cache error occurred
	 */
	final void sendError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves without the changed check. An empty name is ignored, as is a name that is already
	 * being saved.
	 */
	final void saveCache(String filePath)
	{
		startSave(filePath, audioCacheMap);
	}

	final void broadcastDeleted(String uriString, String path)
	{
		// Advise listeners that the file was removed
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.FROM_URI", uriString);
		broadcast.putExtra("com.galnerio.santridigital.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String uriString, String path)
	{
		// Advise listeners that the file is available locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.FROM_URI", uriString);
		broadcast.putExtra("com.galnerio.santridigital.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filePath)
	{
		// Advise listeners that the job was cancelled
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.FILENAME", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filePath)
	{
		// Advise listeners that the file was loaded
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.FILENAME", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError(String filePath, String errorMessage)
	{
		// Advise listeners that an error occurred
		Intent broadcast = new Intent();
		broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.galnerio.santridigital.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.galnerio.santridigital.extra.FILE", filePath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	// ============================================================
	// Application lifecycle
	// ============================================================

	/**
	 * Start an instance of the service binder.
	 * @param intent the service launch intent
	 * @return a service binder
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes later clients get onRebind
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Oreo on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(com.galnerio.santridigital.R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Before attempting to set the listeners, make sure that there is an audio cache map.
		if (null == audioCacheMap || audioCacheMap == AudioCacheMap.EMPTY)
		{
			audioCacheMap = new AudioCacheMap(cacheEntryListener);
		}
		audioCacheMap.statusListener = statusListener;

		// Create a receiver for the file downloader
		if (null == downloaderReceiver)
		{
			IntentFilter downloaderIntentFilter = new IntentFilter("com.galnerio.santridigital.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.galnerio.santridigital.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.galnerio.santridigital.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.galnerio.santridigital.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.galnerio.santridigital.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		// Create a receiver for the audio cache saver
		if (null == saverReceiver)
		{
			IntentFilter saverIntentFilter = new IntentFilter("com.galnerio.santridigital.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.galnerio.santridigital.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.galnerio.santridigital.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				saveFileName = "";
			}
		}

		// Create a receiver for the audio cache loader
		if (null == loaderReceiver)
		{
			IntentFilter loaderIntentFilter = new IntentFilter("com.galnerio.santridigital.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.galnerio.santridigital.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.galnerio.santridigital.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.galnerio.santridigital.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadFileName = "";
			}
		}

		// Create a receiver for the audio cache updater
		if (null == updaterReceiver)
		{
			IntentFilter updaterIntentFilter = new IntentFilter("com.galnerio.santridigital.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.galnerio.santridigital.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.galnerio.santridigital.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// Disconnect listeners
		if (null != downloaderReceiver)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}
		if (null != loaderReceiver)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}
		if (null != updaterReceiver)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the audio cache if needed.
		saveIfChanged();

		// Detach the listeners from the cache map
		if (null != audioCacheMap)
		{
			audioCacheMap.statusListener = null;
			audioCacheMap.cacheEntryListener = null;
		}
		audioCacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action must not be null.
		String action = intent.getAction();
		if (action.equals("com.galnerio.santridigital.AudioCache.action.START"))
		{
			// Starting the service is all this action does
		}
		else if (action.equals("com.galnerio.santridigital.AudioCache.action.SAVE_CACHE"))
		{
			String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startSave ignores the request.
			if ((null == filePath || 0 == filePath.length()) && null != currentFileName && currentFileName.length() > 0)
				filePath = currentFileName;

			// This will allow the app to not re-save the file if it hasn't changed
			if (!intent.getBooleanExtra("com.galnerio.santridigital.extra.ONLY_IF_CHANGED", false) || hasNewerActivity())
				saveCache(filePath);
		}
		else if (action.equals("com.galnerio.santridigital.AudioCache.action.LOAD_CACHE"))
		{
			String filePath = intent.getStringExtra("com.galnerio.santridigital.extra.FILENAME");
			if ((null == filePath || 0 == filePath.length()) && null != currentFileName && currentFileName.length() > 0)
				filePath = currentFileName;

			startLoad(filePath);
		}
		else if (action.equals("com.galnerio.santridigital.AudioCache.action.SET_ITEM"))
		{
			// Ignored
		}
		else if (action.equals("com.galnerio.santridigital.AudioCache.action.DOWNLOAD"))
		{
			String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galnerio.santridigital.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galnerio.santridigital.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galnerio.santridigital.extra.AUTOPLAY_INTENT");
			downloadFile(uriString, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.galnerio.santridigital.AudioCache.action.DELETE"))
		{
			String uriString = intent.getStringExtra("com.galnerio.santridigital.extra.FROM_URI");
			deleteFile(uriString);
		}
		// The service is not restarted with a null intent after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// ============================================================
	// Events
	// ============================================================

	final void startLoad(String filePath)
	{
		if (null != filePath && filePath.length() > 0 && !filePath.equals(loadFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.galnerio.santridigital.extra.FILENAME", filePath);
			loadFileName = filePath;
			startService(intent);

			// Clear the queued load if it is this file
			if (filePath.equals(queuedLoadFileName))
				queuedLoadFileName = "";
		}
	}

	private void startSave(String filePath, AudioCacheMap cacheMap)
	{
		// The map is published under the file name before the saver starts, so it can be fetched
		// by that name through getCacheMap. A second save of a file that is already being saved is
		// dropped.
		if (null != filePath && filePath.length() > 0 && null != cacheMap && !filePath.equals(saveFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filePath, cacheMap);
			intent.putExtra("com.galnerio.santridigital.extra.FILENAME", filePath);
			saveFileName = filePath;
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Makes filePath current. A known map is adopted and gets this service's listeners, optionally
	 * absorbing the previous current map. An unknown name gets a new empty map, registered at
	 * once, while its file loads in the background.
	 */
	final void switchToFile(String filePath, boolean mergePrevious)
	{
		AudioCacheMap cacheMap = getCacheMap(filePath);
		if (null == cacheMap)
		{
			audioCacheMap = new AudioCacheMap(cacheEntryListener);
			audioCacheMap.statusListener = statusListener;
			putCacheMap(filePath, audioCacheMap);
			// Load the map from its file
			startLoad(filePath);
		}
		else
		{
			// Acquire a reference to the shared cache map and listeners
			// if it hasn't been acquired already.
			cacheMap.cacheEntryListener = cacheEntryListener;
			cacheMap.statusListener = statusListener;
			if (mergePrevious)
			{
				if (null != audioCacheMap && cacheMap != audioCacheMap)
					cacheMap.mergeIn(audioCacheMap);
			}
			audioCacheMap = cacheMap;
		}

		// Remember the current cache file
		currentFileName = filePath;
	}

	// ============================================================
	// Actions
	// ============================================================

	/**
	 * Downloads a file to the local cache if it isn't available.
	 * @param uriString the URI string to download
	 */
	public final boolean downloadIfNeeded(String uriString)
	{
		return downloadFile(uriString, false, false, null);
	}
	/**
	 * Returns true when the URI is already pending, already cached on disk, or a download was
	 * started. Returns false for an empty URI, when the service has no map, or when there is no
	 * network. The service goes to the foreground and counts a download only when it starts one.
	 */
	public final boolean downloadFile(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean retVal = true;
		// First test to see if this item is already being downloaded
		if (!isPendingDownload(uriString))
		{
			retVal = false;

			if (null != audioCacheMap && null != uriString && uriString.length() > 0)
			{
				// Do nothing if the file has already been cached
				boolean existsInCache = overwrite ? false : audioCacheMap.containsLocal(uriString);
				if (existsInCache)
				{
					String path = audioCacheMap.get(uriString);
					File file = new File(path);
					// The map entry alone is not trusted. The file must still exist on disk, or it
					// is downloaded again.
					if (file.exists())
					{
						retVal = true;
						// Advise listeners that the file is available locally
						audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.READY);
						Intent broadcast = new Intent();
						broadcast.setAction("com.galnerio.santridigital.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.galnerio.santridigital.extra.FROM_URI", uriString);
						broadcast.putExtra("com.galnerio.santridigital.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				if (!retVal && NetworkUtils.isAvailable())
				{
					audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.QUEUED);

					// The directory is created before the path is made, so the downloader can
					// write there.
					File file = new File(audioCacheMap.getDirectory());
					file.mkdirs();
					String path = audioCacheMap.makePath(uriString);
					audioCacheMap.set(uriString, path);

					// Start the download
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.galnerio.santridigital.extra.FROM_URI", uriString);
					intent.putExtra("com.galnerio.santridigital.extra.TO_PATH", audioCacheMap.get(uriString));
					intent.putExtra("com.galnerio.santridigital.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.galnerio.santridigital.extra.AUTOPLAY", autoplay);
					// Sends the current file name, which the downloader echoes back. This lets
					// events be matched to this map even after the user switches files.
					intent.putExtra("com.galnerio.santridigital.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.galnerio.santridigital.extra.TIMESTAMP", System.currentTimeMillis());
					if (null != autoplayIntent)
						intent.putExtra("com.galnerio.santridigital.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.galnerio.santridigital.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// HTML responses, such as error pages, are rejected as audio.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.galnerio.santridigital.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					Notification notification = buildNotification().setContentText("").build();
					++activeDownloads;
					startForeground(com.galnerio.santridigital.R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(uriString);
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Deletes the file in the local cache.
	 * @param uriString the URI string to delete
	 */
	public final boolean deleteFile(String uriString)
	{
		boolean retVal = false;
		if (null != audioCacheMap && null != uriString && uriString.length() > 0)
		{
			if (audioCacheMap.containsLocal(uriString))
			{
				retVal = true;

				// Remove the cached file
				final String path = audioCacheMap.get(uriString);
				if (null != path && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onDeleted(boolean success)
							{
								if (success)
								{
									audioCacheMap.setFlag(uriString, false);
									audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.READY);
									// Advise listeners that the file is gone
									broadcastDeleted(uriString, path);
								}
								else
								{
									broadcastError(uriString, getString(com.galnerio.santridigital.R.string.unable_to_delete_file, path));
								}
							}
						});
						fileDeleteTask.execute(path);
					}
					else
					{
						audioCacheMap.setFlag(uriString, false);
						audioCacheMap.setStatus(uriString, CacheItem.CacheStatus.READY);
					}
				}
			}
		}
		return retVal;
	}

	// ============================================================
	// AudioCacheApi
	// ============================================================

	/**
	 * Tests to see if the cache map has a record for given file.
	 * @param uriString the URI string to check
	 */
	@Override
	public final boolean hasCacheEntry(String uriString)
	{
		return null == audioCacheMap ? false : audioCacheMap.contains(uriString);
	}

	@Override
	public final boolean isFileCached(String uriString)
	{
		return null == audioCacheMap ? false : audioCacheMap.containsLocal(uriString);
	}

	@Override
	public final String getCachedPath(String uriString)
	{
		// Returns an empty string, not null, when there is no map.
		return null == audioCacheMap ? "" : audioCacheMap.get(uriString);
	}

	/**
	 * Sets the status for a cache item
	 */
	@Override
	public final void setItemStatus(String uriString, CacheItem.CacheStatus status)
	{
		if (null != audioCacheMap)
			audioCacheMap.setStatus(uriString, status);
	}

	@Override
	public final void setProgress(String uriString, int progress)
	{
		if (null != audioCacheMap)
			audioCacheMap.setProgress(uriString, progress);
	}

	@Override
	public final void setItemFlag(String uriString, boolean flag)
	{
		if (null != audioCacheMap)
			audioCacheMap.setFlag(uriString, flag);
	}

	@Override
	public final CacheItem getCacheItem(String uriString)
	{
		// Returns an empty CacheItem rather than null when there is no map.
		return null == audioCacheMap ? CacheItem.empty() : audioCacheMap.getItem(uriString);
	}
}
