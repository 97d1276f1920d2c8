/*
 * Runs an Android service that holds the selected AudioCacheMap and hands long work to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. It reports their
 * results as its own local AudioCache broadcasts. Requests arrive through onStartCommand actions
 * and the public AudioCacheControl methods; the helpers answer through local broadcasts that the
 * four inner receivers, registered in onCreate, turn into map updates. Start paths and receivers
 * share pendingDownloads, activeDownloads, pendingSaveFile, pendingLoadFile and the change and
 * save timestamps. Each started download raises activeDownloads and keeps the service in the
 * foreground; each tracked download that ends lowers it, and at zero the selected map is saved if
 * it changed and the notification is removed. A static registry maps cache file names to
 * AudioCacheMap objects, so registered maps outlive a service instance.
 */
package com.sollavik;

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

/**
 * AudioCacheService manages the audio cache: loading and saving cache maps, and downloading and
 * deleting cached files.
 *
 * To start a download, start the service with the AudioCache.action.DOWNLOAD action and the
 * source url in the FROM_URI extra.
 *
 * Results are sent as local broadcasts with category Intent.CATEGORY_DEFAULT:
 *
 *    Success:
 *       Action: AudioCache.broadcast.DOWNLOADED
 *       Data:
 *           String: From (extra FROM_URI)
 *           String: To (extra: TO_PATH)
 *
 *    Error:
 *       Action: AudioCache.broadcast.ERROR
 *       Data:
 *           String: ERROR_MESSAGE (optional)
 *           String: file (extra FILE)
 */
public class AudioCacheService
   extends Service
   implements AudioCacheControl
   {
   /**
    * Static registry from cache file name to AudioCacheMap, shared by all instances and created
    * lazily by putCacheMap. It is a ConcurrentHashMap, which takes no null keys or values, so
    * putCacheMap and getCacheMap check both first. startSave registers a map here before starting
    * the saver with only the file name. selectCache and mergeAndDelete look maps up here.
    */
   static private Map<String, AudioCacheMap> cacheMaps;

   /**
    * Mirrors FileDownloader broadcasts into the selected map, the AudioCache broadcasts, the
    * download notification and the activeDownloads count. A broadcast is handled when its
    * AUDIO_CACHE_FILENAME matches currentAudioFile or the selected map already has an entry for
    * its FROM_URI. Broadcasts with an empty or missing FROM_URI are ignored.
    */
   public class FileDownloaderReceiver
      extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         String filename = intent.getStringExtra("com.sollavik.extra.AUDIO_CACHE_FILENAME");
         // startDownload stamps currentAudioFile into AUDIO_CACHE_FILENAME, so isCurrent is true
         // only when the same cache file is still selected now. A download started under another
         // file is still handled if the selected map happens to hold its URI.
         boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentAudioFile);

         // DOWNLOADING and DOWNLOADED are tested by separate ifs, and the remaining actions chain
         // off the DOWNLOADED test; an intent has one action, so at most one branch runs.
         if ("com.sollavik.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (isCurrent || AudioCacheService.this.audioCache.hasEntry(fromUri))
                  {
                  String toPath = intent.getStringExtra("com.sollavik.extra.TO_PATH");
                  AudioCacheService.this.audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                  // The URI is also added in startDownload. pendingDownloads is a set, so the
                  // second add leaves one copy.
                  AudioCacheService.this.addPendingDownload(fromUri);

                  Intent outintent = new Intent();
                  outintent.setAction("com.sollavik.AudioCache.broadcast.DOWNLOADING");
                  outintent.addCategory(Intent.CATEGORY_DEFAULT);
                  outintent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
                  outintent.putExtra("com.sollavik.extra.TO_PATH", toPath);
                  AudioCacheService.this.broadcastManager.sendBroadcast(outintent);
                  }
               }
            }

         if ("com.sollavik.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (isCurrent || AudioCacheService.this.audioCache.hasEntry(fromUri))
                  {
                  String toPath = intent.getStringExtra("com.sollavik.extra.TO_PATH");
                  // A finished file is pinned before its status becomes DOWNLOADED; deleteCache is
                  // the path here that unpins it again.
                  AudioCacheService.this.audioCache.setPinned(fromUri, true);
                  AudioCacheService.this.audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                  boolean autoPlay = intent.getBooleanExtra("com.sollavik.extra.AUTOPLAY", false);

                  if (autoPlay)
                     {
                     // The caller's PendingIntent fires as soon as the file is in place. If it was
                     // cancelled in the meantime, the send is dropped without a report.
                     PendingIntent autoPlayIntent = intent.getParcelableExtra("com.sollavik.extra.AUTOPLAY_INTENT");

                     if (autoPlayIntent != null)
                        {
                        try
                           {
                           autoPlayIntent.send();
                           }
                        catch (PendingIntent.CanceledException ignore)
                           {
                           }
                        }
                     }

                  // alreadyDownloading must be read before the URI is removed from
                  // pendingDownloads below. Otherwise a tracked download would never lower
                  // activeDownloads, and the service would stay in the foreground.
                  boolean alreadyDownloading = isCurrent || AudioCacheService.this.isPendingDownload(fromUri);

                  if (AudioCacheService.this.pendingDownloads != null)
                     {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);

                     // pendingDownloads is set back to null when it empties, so every reader
                     // null-checks it; isPendingDownload returns false for null.
                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                        AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                  Intent outintent = new Intent();
                  outintent.setAction("com.sollavik.AudioCache.broadcast.DOWNLOADED");
                  outintent.addCategory(Intent.CATEGORY_DEFAULT);
                  outintent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
                  outintent.putExtra("com.sollavik.extra.TO_PATH", toPath);
                  AudioCacheService.this.broadcastManager.sendBroadcast(outintent);

                  // Only a tracked download lowers the count. Example: with two downloads started,
                  // activeDownloads is 2. The first DOWNLOADED brings it to 1 and nothing else
                  // happens. The second brings it to 0, so the selected map is saved if changed
                  // and stopForeground(true) removes the notification.
                  if (alreadyDownloading)
                     {
                     AudioCacheService.this.activeDownloads--;

                     if (AudioCacheService.this.activeDownloads <= 0)
                        {
                        // Resetting to zero keeps the count equal to the running downloads. Left
                        // at -1, two later starts would count as 1, and the first completion would
                        // leave the foreground while the second still ran.
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                        }
                     }
                  }

               // if the intent didn't target the current audio cache, let the AudioCacheUpdater
               // update the cache it belongs to.
               if (!isCurrent)
                  {
                  // This runs whether or not the entry check above passed. It starts the updater
                  // only when the file name, URI and path are all non-empty.
                  String toPath = intent.getStringExtra("com.sollavik.extra.TO_PATH");

                  if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                      toPath != null && !toPath.isEmpty())
                     {
                     Intent startIntent = new Intent("com.sollavik.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                     getApplicationContext(), AudioCacheUpdater.class);

                     // Copying every extra first carries AUTOPLAY and AUTOPLAY_INTENT along. The
                     // puts after it re-key the URI and path as KEY and PATH, the names
                     // AudioCacheUpdaterReceiver reads back from the updater's broadcasts.
                     startIntent.putExtras(intent.getExtras());

                     startIntent.putExtra("com.sollavik.extra.AUDIO_CACHE_FILENAME", filename);
                     startIntent.putExtra("com.sollavik.extra.KEY", fromUri);
                     startIntent.putExtra("com.sollavik.extra.PATH", toPath);
                     // startForegroundService lets a background start go ahead on Android 8 and
                     // later; the started service must then call startForeground promptly.
                     ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                     }
                  }
               }
            }
         else if ("com.sollavik.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (isCurrent || AudioCacheService.this.audioCache.hasEntry(fromUri))
                  {
                  // Missing byte counts default to 0. Both longs are narrowed to int for
                  // setProgress; for example, 512 of 2048 bytes read shows a bar one quarter full.
                  long bytesRead = intent.getLongExtra("com.sollavik.extra.PROGRESS_BYTES", 0);
                  long byteCount = intent.getLongExtra("com.sollavik.extra.TOTAL_BYTES", 0);
                  String toPath = intent.getStringExtra("com.sollavik.extra.TO_PATH");
                  String filePart = (toPath != null) ? getFileName(toPath) : "";
                  // The shared builder is reused, so each update changes only the text and bar of
                  // the same notification.
                  Notification notification =
                     getNotificationBuilder()
                     .setContentText(filePart)
                     .setProgress((int) byteCount, (int) bytesRead, false)
                     .build();
                  // Posting under the id given to startForeground replaces the foreground
                  // notification in place instead of adding a second one.
                  AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                  }
               }
            }
         else if ("com.sollavik.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (isCurrent || AudioCacheService.this.audioCache.hasEntry(fromUri))
                  {
                  // The status is set for every handled cancel. As in the DOWNLOADED branch, the
                  // count drops only for the current file or a tracked download.
                  AudioCacheService.this.audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                  if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri))
                     {
                     if (AudioCacheService.this.pendingDownloads != null)
                        {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                           {
                           AudioCacheService.this.pendingDownloads = null;
                           }
                        }

                     AudioCacheService.this.activeDownloads--;

                     if (AudioCacheService.this.activeDownloads <= 0)
                        {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                        }
                     }
                  }
               }
            }
         else if ("com.sollavik.FileDownloader.broadcast.ERROR".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (isCurrent || AudioCacheService.this.audioCache.hasEntry(fromUri))
                  {
                  AudioCacheService.this.audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                  String msg = intent.getStringExtra("com.sollavik.extra.ERROR_MESSAGE");

                  // A non-empty message is sent with the URI in FILE. Otherwise broadcastError
                  // sends an error with no message and an empty FILE.
                  if (msg != null && msg.length() > 0)
                     {
                     AudioCacheService.this.broadcastErrorMessage(fromUri, msg);
                     }
                  else
                     {
                     AudioCacheService.this.broadcastError();
                     }

                  // Same untracking and count rule as for a cancel: only the current file or a URI
                  // in pendingDownloads lowers activeDownloads.
                  if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri))
                     {
                     if (AudioCacheService.this.pendingDownloads != null)
                        {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                           {
                           AudioCacheService.this.pendingDownloads = null;
                           }
                        }

                     AudioCacheService.this.activeDownloads--;

                     if (AudioCacheService.this.activeDownloads <= 0)
                        {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                        }
                     }
                  }
               }
            }
         }
      }

   /**
    * Accepts an AudioCacheSaver result only when its FILENAME equals pendingSaveFile, the file of
    * the latest save started by startSave. A result for an earlier save, replaced by a save of
    * another file, is ignored. Every accepted outcome clears pendingSaveFile and then starts any
    * load held in pendingLoadName.
    */
   public class AudioCacheSaverReceiver
      extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();

         if ("com.sollavik.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

            if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile))
               {
               // lastSavedTime advances only on success, to the time the save started, so changes
               // made while it ran stay unsaved. After a cancel or error, hasUnsavedChanges stays
               // true and the next saveCurrentCache tries again.
               AudioCacheService.this.lastSavedTime = AudioCacheService.this.pendingSaveTime;

               Intent outintent = new Intent();
               outintent.setAction("com.sollavik.AudioCache.broadcast.SAVED");
               outintent.addCategory(Intent.CATEGORY_DEFAULT);
               outintent.putExtra("com.sollavik.extra.FILENAME", filename);
               AudioCacheService.this.broadcastManager.sendBroadcast(outintent);
               // Clearing pendingSaveFile reopens startSave for this name, which skips a file
               // while its save is pending.
               AudioCacheService.this.pendingSaveFile = "";

               // A load held in pendingLoadName starts once the save slot is free. startLoad
               // clears the name too when it matches.
               if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0)
                  {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                  AudioCacheService.this.pendingLoadName = "";
                  }
               }
            }
         else if ("com.sollavik.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

            if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile))
               {
               // The cancel is reported with the file name through the same AudioCache CANCELLED
               // broadcast used for cancelled loads.
               AudioCacheService.this.broadcastCancelled(filename);
               AudioCacheService.this.pendingSaveFile = "";

               if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0)
                  {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                  AudioCacheService.this.pendingLoadName = "";
                  }
               }
            }
         else if ("com.sollavik.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

            if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile))
               {
               // Save errors go out with neither the file name nor a message.
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingSaveFile = "";

               if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0)
                  {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                  AudioCacheService.this.pendingLoadName = "";
                  }
               }
            }
         }
      }

   /**
    * Handles AudioCacheLoader results. LOADED is matched against currentAudioFile or handled as a
    * merge. CANCELLED, FILE_NOT_FOUND and ERROR are matched against pendingLoadFile. Results for
    * any other file are dropped.
    */
   public class AudioCacheLoaderReceiver
      extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();

         if ("com.sollavik.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

            if (filename != null && filename.length() > 0)
               {
               // MERGE_AND_DELETE marks a load whose file is folded into the selected map and then
               // removed. LOADED and FILE_NOT_FOUND act on the flag, and an ERROR for such a load
               // is ignored.
               boolean mergeAndDelete = intent.getBooleanExtra("com.sollavik.extra.MERGE_AND_DELETE", false);

               if (mergeAndDelete)
                  {
                  // mergeAndDelete returns false when the file is the selected one or no map is
                  // registered under its name; nothing is broadcast then.
                  if (AudioCacheService.this.mergeAndDelete(filename))
                     {
                     AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(filename);
                     }
                  }
               else if (filename.equals(AudioCacheService.this.currentAudioFile))
                  {
                  // With merge on, selectCache takes the map registered under this name and merges
                  // the in-memory map into it. If none is registered, it installs an empty map and
                  // calls startLoad, which does nothing while pendingLoadFile still equals this
                  // name. Clearing pendingLoadFile only after this call keeps that from starting a
                  // second load.
                  AudioCacheService.this.selectCache(filename, true);

                  if (filename.equals(AudioCacheService.this.pendingLoadName))
                     {
                     AudioCacheService.this.pendingLoadName = "";
                     }

                  // A completed load counts as a change, so hasUnsavedChanges turns true and the
                  // next saveCurrentCache writes the merged map.
                  AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(filename);
                  AudioCacheService.this.pendingLoadFile = "";
                  }
               }
            }
         else if ("com.sollavik.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

            if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFile))
               {
               AudioCacheService.this.broadcastCancelled(filename);
               AudioCacheService.this.pendingLoadFile = "";
               }
            }
         else if ("com.sollavik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.sollavik.extra.MERGE_AND_DELETE", false);

            if (mergeAndDelete)
               {
               // For a merge load whose file is gone, the name is only recorded as not found in
               // preferences; no error is broadcast.
               AudioCacheService.markNotFound(AudioCacheService.this, filename);
               }
            else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFile))
               {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingLoadFile = "";
               }
            }
         else if ("com.sollavik.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.sollavik.extra.MERGE_AND_DELETE", false);

            if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.pendingLoadFile))
               {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.pendingLoadFile = "";
               }
            }
         }
      }

   /**
    * Handles AudioCacheUpdater results, keyed by the URI in KEY. The updater is started by
    * FileDownloaderReceiver for downloads whose file name was not the selected one. A URI still in
    * pendingDownloads is untracked and lowers activeDownloads, as a local completion would.
    */
   public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver
      {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();

         if ("com.sollavik.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.KEY");

            if (fromUri != null && fromUri.length() > 0)
               {
               String toPath = intent.getStringExtra("com.sollavik.extra.PATH");
               boolean autoPlay = intent.getBooleanExtra("com.sollavik.extra.AUTOPLAY", false);

               if (autoPlay)
                  {
                  PendingIntent autoPlayIntent = intent.getParcelableExtra("com.sollavik.extra.AUTOPLAY_INTENT");

                  if (autoPlayIntent != null)
                     {
                     try
                        {
                        autoPlayIntent.send();
                        }
                     catch (PendingIntent.CanceledException ignore)
                        {
                        }
                     }
                  }

               // isPendingDownload returns true only when pendingDownloads is non-null, so the
               // remove below needs no null check.
               boolean alreadyDownloading = AudioCacheService.this.isPendingDownload(fromUri);

               if (alreadyDownloading)
                  {
                  AudioCacheService.this.pendingDownloads.remove(fromUri);

                  if (AudioCacheService.this.pendingDownloads.isEmpty())
                     {
                     AudioCacheService.this.pendingDownloads = null;
                     }

                  AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                  AudioCacheService.this.activeDownloads--;

                  if (AudioCacheService.this.activeDownloads <= 0)
                     {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveCurrentCache();
                     AudioCacheService.this.stopForeground(true);
                     }
                  }
               else
                  {
                  // An untracked URI still gets a DOWNLOADED broadcast but leaves the count alone.
                  // This is the case when FileDownloaderReceiver has already removed it.
                  AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                  }
               }
            }
         else if ("com.sollavik.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.KEY");

            if (fromUri != null && fromUri.length() > 0)
               {
               // Cancel and error from the updater broadcast nothing; they only untrack the URI
               // and lower the count.
               if (AudioCacheService.this.isPendingDownload(fromUri))
                  {
                  if (AudioCacheService.this.pendingDownloads != null)
                     {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);

                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                        AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                  AudioCacheService.this.activeDownloads--;

                  if (AudioCacheService.this.activeDownloads <= 0)
                     {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveCurrentCache();
                     AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         else if ("com.sollavik.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
            String fromUri = intent.getStringExtra("com.sollavik.extra.KEY");

            if (fromUri != null && fromUri.length() > 0)
               {
               if (AudioCacheService.this.isPendingDownload(fromUri))
                  {
                  if (AudioCacheService.this.pendingDownloads != null)
                     {
                     AudioCacheService.this.pendingDownloads.remove(fromUri);

                     if (AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                        AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                  AudioCacheService.this.activeDownloads--;

                  if (AudioCacheService.this.activeDownloads <= 0)
                     {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveCurrentCache();
                     AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
      }

   /**
    * Each receiver is created and registered once in onCreate and unregistered in onDestroy. A
    * non-null field means the receiver is registered.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * lastChangeTime and lastSavedTime are wall-clock milliseconds compared by hasUnsavedChanges.
    * Example: a status change at 1000 and a save started at 900 that then succeeds leave
    * lastSavedTime at 900, below 1000, so the map still counts as unsaved.
    */
   private long lastChangeTime;
   private long lastSavedTime;
   /**
    * Start time of the save in progress.
    */
   private long pendingSaveTime;
   /**
    * Downloads started through showForegroundNotification that have not yet ended; the service
    * leaves the foreground when this returns to zero.
    */
   private int activeDownloads;
   /**
    * URIs with a download in flight. The set is created on first add and set back to null when
    * emptied.
    */
   private Set<String> pendingDownloads;
   /**
    * File name of the save in flight, or empty when none. It is set to empty in onCreate when the
    * saver receiver is registered.
    */
   private String pendingSaveFile;
   /**
    * File name of the load in flight, or empty when none. It is cleared by the loader receiver on
    * LOADED, CANCELLED and matching errors.
    */
   private String pendingLoadFile;
   /**
    * Name of the selected cache file. It stays empty until selectCache runs, the only method here
    * that sets it.
    */
   String currentAudioFile = "";
   /**
    * Name of a load to start after the pending save ends. It is cleared by startLoad and by a
    * matching LOADED.
    */
   private String pendingLoadName = "";
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;

   /**
    * Local broadcast manager set in onCreate; every result of this service goes out in-process
    * through it.
    */
   LocalBroadcastManager broadcastManager;

   /**
    * The bound client's single listener, called after each STATUS_CHANGE broadcast; null when none
    * is set.
    */
   private AudioCacheControl.CacheStatusListener statusListener;

   /**
    * Size argument for each AudioCacheMap this service creates: in the field initializer, in
    * onCreate and in selectCache.
    */
   static int getDefaultCacheSize()
      {
      return 1024;
      }

   /**
    * Given to every map this service creates or adopts. A map's delete is reported as DELETED, or
    * as an ERROR whose message names the file.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
      {
      @Override
      public final void onDeleteResult(final String key, final String filePath, final boolean success)
         {
         if (success)
            {
            AudioCacheService.this.broadcastDeleted(key, filePath);
            }
         else
            {
            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
         }
      };

   /**
    * Fields initialize in textual order, so deleteListener above is already set here; moving this
    * line above it would pass null. cacheStatusListener is declared below and is still null at
    * this point, so onCreate attaches it.
    */
   AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);

   /**
    * Attached to the selected map. Any status change counts as unsaved and is broadcast as
    * STATUS_CHANGE, with the status name and the URI under FILE. It is then passed on to the bound
    * client's listener.
    */
   private CacheStatusListener cacheStatusListener = new CacheStatusListener()
      {
      @Override
      public final void onStatusChanged(final String key, final CacheItem.Status status)
         {
         AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

         final Intent intent = new Intent();
         intent.setAction("com.sollavik.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.sollavik.extra.STATUS", status.name());
         intent.putExtra("com.sollavik.extra.FILE", key);
         AudioCacheService.this.broadcastManager.sendBroadcast(intent);

         if (AudioCacheService.this.statusListener != null)
            {
            AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
         }
      };

   /**
    * Sets up the broadcast manager, the notification channel, the selected map and the four
    * receivers. Each receiver block is guarded by a null check, so setup never registers a
    * receiver twice.
    */
   @Override
   public void onCreate()
      {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
         // This id must match the one given to NotificationCompat.Builder in
         // getNotificationBuilder for the notification to post on Android 8 and later.
         String channelId = "audio_cache";
         String title = getString(R.string.audio_manager_notification_channel);
         // Low importance and the settings below keep the download notification silent, hidden on
         // the lock screen and off the launcher badge.
         NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
         }

      // The field initializer has normally built the map already; this replaces a null map or the
      // shared EMPTY placeholder.
      if (this.audioCache == null || this.audioCache == AudioCacheMap.EMPTY)
         {
         this.audioCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
         }

      this.audioCache.statusListener = this.cacheStatusListener;

      if (this.downloaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.sollavik.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.sollavik.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.sollavik.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.sollavik.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.sollavik.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();

         this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }

      if (this.saverReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.sollavik.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.sollavik.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.sollavik.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();

         this.broadcastManager.registerReceiver(this.saverReceiver, filter);
         // An empty pendingSaveFile means no save is in flight.
         this.pendingSaveFile = "";
         }

      if (this.loaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.sollavik.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.sollavik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.sollavik.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.sollavik.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();

         this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
         this.pendingLoadFile = "";
         }

      if (this.updaterReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.sollavik.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.sollavik.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.sollavik.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheUpdaterReceiver();

         this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
         }
      }

   /**
    * Dispatches start actions; an unknown action does nothing. Returning START_NOT_STICKY means
    * the system does not recreate the service after killing it until it is started again.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
      {
      String action = intent.getAction();

      if ("com.sollavik.AudioCache.action.START".equals(action))
         {
         // nothing to do
         }
      else if ("com.sollavik.AudioCache.action.SAVE_CACHE".equals(action))
         {
         String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

         // An empty or missing FILENAME falls back to the selected file. If neither is set,
         // saveCache gets no name and startSave does nothing.
         if ((filename == null || (filename.length() == 0)) &&
             (this.currentAudioFile != null) && (this.currentAudioFile.length() > 0))
            {
            filename = this.currentAudioFile;
            }

         boolean onlyIfChanged = intent.getBooleanExtra("com.sollavik.extra.ONLY_IF_CHANGED", false);

         // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful save.
         if (!onlyIfChanged || this.hasUnsavedChanges())
            {
            this.saveCache(filename);
            }
         }
      else if ("com.sollavik.AudioCache.action.LOAD_CACHE".equals(action))
         {
         String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");

         // Same fallback to the selected file as for SAVE_CACHE.
         if ((filename == null || (filename.length() == 0)) &&
             (this.currentAudioFile != null) && (this.currentAudioFile.length() > 0))
            {
            filename = this.currentAudioFile;
            }

         // Another file is selected; selectCache loads it unless its map is already registered.
         if (filename != null && filename.length() > 0 && !filename.equals(this.currentAudioFile))
            {
            this.selectCache(filename, false);
            }
         else
            {
            // Reached for an empty name or the selected file. The file is reloaded, and startLoad
            // ignores empty names and a name that is already loading.
            this.startLoad(filename);
            }
         }
      else if ("com.sollavik.AudioCache.action.SET_ITEM".equals(action))
         {
         String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");
         String status = intent.getStringExtra("com.sollavik.extra.STATUS");

         if (fromUri != null && fromUri.length() > 0 && status != null)
            {
            // STATUS must be the exact name of a CacheItem.Status constant, as STATUS_CHANGE
            // broadcasts send it; Enum.valueOf throws for any other string.
            this.setStatus(fromUri, CacheItem.Status.valueOf(status));
            }
         }
      else if ("com.sollavik.AudioCache.action.DOWNLOAD".equals(action))
         {
         String fromUri = intent.getStringExtra("com.sollavik.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.sollavik.extra.OVERWRITE", false);
         boolean autoPlay = intent.getBooleanExtra("com.sollavik.extra.AUTOPLAY", false);
         PendingIntent autoPlayIntent = intent.getParcelableExtra("com.sollavik.extra.AUTOPLAY_INTENT");
         // autoPlayIntent may be null; startDownload then adds no AUTOPLAY_INTENT extra.
         this.startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
         }
      else if ("com.sollavik.AudioCache.action.DELETE".equals(action))
         {
         String uri = intent.getStringExtra("com.sollavik.extra.FROM_URI");
         this.deleteCache(uri);
         }

      return Service.START_NOT_STICKY;
      }

   final void broadcastLoaded(String filename)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      }

   final void broadcastCancelled(String filename)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      }

   final void broadcastDeleted(String fromUri, String file)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
      intent.putExtra("com.sollavik.extra.TO_PATH", file);
      this.broadcastManager.sendBroadcast(intent);
      }

   /**
    * Error with no message and an empty FILE. It is used for save and load failures and for
    * downloader errors that carry no message.
    */
   final void broadcastError()
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FILE", "");
      this.broadcastManager.sendBroadcast(intent);
      }

   final void broadcastErrorMessage(String fromUri, String errorMessage)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("com.sollavik.extra.FILE", fromUri);
      this.broadcastManager.sendBroadcast(intent);
      }

   /**
    * Records that a cache file was not found, in the private preferences file named
    * AudioCacheService, under the key notfound_ followed by the file name. apply writes
    * asynchronously. Null or empty names are ignored.
    */
   private static void markNotFound(Context context, String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

         if (sharedPrefs != null)
            {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
               {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
               }
            }
         }
      }

   /**
    * Saves the selected map only when hasUnsavedChanges is true. It is called when the download
    * count reaches zero and from onDestroy.
    */
   private void saveCurrentCache()
      {
      if (this.hasUnsavedChanges())
         {
         this.startSave(this.currentAudioFile, this.audioCache);
         }
      }

   final void saveCache(String filename)
      {
      this.startSave(filename, this.audioCache);
      }

   /**
    * Registers the map under the name in the static registry, then starts AudioCacheSaver with
    * only FILENAME. A name equal to pendingSaveFile is skipped, so repeated requests for one file
    * start one saver. A request for another file replaces pendingSaveFile, and
    * AudioCacheSaverReceiver then ignores the earlier save's result.
    */
   private void startSave(String filename, AudioCacheMap cache)
      {
      if (filename != null && filename.length() > 0 && cache != null)
         {
         if (!filename.equals(this.pendingSaveFile))
            {
            Intent svcIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            svcIntent.putExtra("com.sollavik.extra.FILENAME", filename);
            this.pendingSaveFile = filename;
            this.pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, svcIntent);
            }
         }
      }

   /**
    * Starts AudioCacheLoader for a file unless it is already the pending load; the loader answers
    * through AudioCacheLoaderReceiver. This uses plain startService, unlike saves and updater
    * runs.
    */
   final void startLoad(String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         if (!filename.equals(this.pendingLoadFile))
            {
            Intent svcIntent = new Intent(this, AudioCacheLoader.class);
            svcIntent.putExtra("com.sollavik.extra.FILENAME", filename);
            this.pendingLoadFile = filename;
            startService(svcIntent);

            if (filename.equals(this.pendingLoadName))
               {
               this.pendingLoadName = "";
               }
            }
         }
      }

   /**
    * A null map removes the name, and a null or empty name is ignored. The registry is created on
    * first use, even for a removal.
    */
   public static void putCacheMap(String filename, AudioCacheMap cacheMap)
      {
      if (filename != null && filename.length() > 0)
         {
         if (AudioCacheService.cacheMaps == null)
            {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

         if (cacheMap != null)
            {
            AudioCacheService.cacheMaps.put(filename, cacheMap);
            }
         else
            {
            AudioCacheService.cacheMaps.remove(filename);
            }
         }
      }

   /**
    * Returns null for a null or empty name, a registry not yet created or an unknown name.
    */
   public static AudioCacheMap getCacheMap(String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         if (AudioCacheService.cacheMaps != null)
            {
            return AudioCacheService.cacheMaps.get(filename);
            }
         }

      return null;
      }

   /**
    * Makes filename the selected cache file. A registered map is adopted with this service's
    * listeners attached; with mergeCurrent, the in-memory entries are merged into it. Otherwise a
    * fresh empty map is registered and a load is started, whose LOADED result calls back here with
    * mergeCurrent true. currentAudioFile is set in both cases, before any load finishes.
    */
   final void selectCache(String filename, boolean mergeCurrent)
      {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

      if (cacheMap == null)
         {
         this.audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
         this.audioCache.statusListener = cacheStatusListener;
         AudioCacheService.putCacheMap(filename, this.audioCache);
         this.startLoad(filename);
         }
      else
         {
         cacheMap.deleteListener = this.deleteListener;
         cacheMap.statusListener = this.cacheStatusListener;

         // Skipping mergeFrom when the registered map already is the selected one keeps a map from
         // being merged into itself.
         if (mergeCurrent && this.audioCache != null && cacheMap != this.audioCache)
            {
            cacheMap.mergeFrom(this.audioCache);
            }

         this.audioCache = cacheMap;
         }

      this.currentAudioFile = filename;
      }

   /**
    * The comparison is strict, so a change in the same millisecond the save started counts as
    * saved.
    */
   private boolean hasUnsavedChanges()
      {
      return this.lastChangeTime > this.lastSavedTime;
      }

   /**
    * Creates the set on first use; adding an existing key leaves one copy.
    */
   private void addPendingDownload(String key)
      {
      if (this.pendingDownloads == null)
         {
         this.pendingDownloads = new ArraySet<String>();
         }

      this.pendingDownloads.add(key);
      }

   final boolean isPendingDownload(String key)
      {
      if (this.pendingDownloads != null && key != null)
         {
         return this.pendingDownloads.contains(key);
         }

      return false;
      }

   /**
    * Falls back to false once onDestroy has cleared the map. The getters below use the same
    * fallback, with empty values.
    */
   public final boolean isPresent(String key)
      {
      if (this.audioCache != null)
         {
         return this.audioCache.isPresent(key);
         }

      return false;
      }

   /**
    * Entry point for bound clients: no overwrite and no autoplay.
    */
   public final boolean download(String key)
      {
      return this.startDownload(key, false, false, null);
      }

   /**
    * Builds the download notification once and keeps the builder, so setContentText and
    * setProgress calls carry into later builds. setOnlyAlertOnce keeps updates from alerting
    * again, and setOngoing keeps the user from dismissing it.
    */
   private NotificationCompat.Builder getNotificationBuilder()
      {
      if (this.notificationBuilder == null)
         {
         this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
         }

      return this.notificationBuilder;
      }

   /**
    * Returns true when the URI is already downloading, already cached with its file on disk, or a
    * download was started. Returns false for a null or empty URI, no map, or no connection. A
    * started download is marked QUEUED, gets a temp path stored in the map, raises activeDownloads
    * with the foreground notification, and is tracked in pendingDownloads.
    */
   public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
      {
      if (this.isPendingDownload(fromUri))
         {
         return true;
         }

      if (this.audioCache != null && fromUri != null && fromUri.length() > 0)
         {
         // Without overwrite, a present entry whose file still exists is set READY and reported as
         // ALREADY_IN_CACHE. If the file is gone, the download goes ahead.
         if (!overwrite && this.audioCache.isPresent(fromUri))
            {
            final String filePath = this.audioCache.getFilePath(fromUri);
            final File file = new File(filePath);

            if (file.exists())
               {
               this.audioCache.setStatus(fromUri, CacheItem.Status.READY);
               this.broadcastAlreadyCached(fromUri, filePath);
               return true;
               }
            }

         // Without a connection nothing is queued, false is returned, and the entry keeps its
         // earlier status.
         if (ConnectivityUtils.isConnected())
            {
            audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            File dir = new File(audioCache.getDirectory());
            // mkdirs creates the cache directory and its parents. Its result is not checked, and
            // it is also false when the directory already exists.
            dir.mkdirs();

            String tempPath = audioCache.createTempPath(fromUri);
            audioCache.setTempPath(fromUri, tempPath);
            Intent dlIntent = new Intent(this, FileDownloader.class);
            dlIntent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
            // The downloader gets the final file path as TO_PATH; the temp path set just above is
            // not put in the intent.
            dlIntent.putExtra("com.sollavik.extra.TO_PATH", audioCache.getFilePath(fromUri));
            dlIntent.putExtra("com.sollavik.extra.ACCEPT_HEADER", "audio/*");
            dlIntent.putExtra("com.sollavik.extra.AUTOPLAY", autoPlay);
            // The selected file name travels with the download and is compared with
            // currentAudioFile when FileDownloader broadcasts arrive. A download that finishes
            // after another file was selected is then passed to AudioCacheUpdater.
            dlIntent.putExtra("com.sollavik.extra.AUDIO_CACHE_FILENAME", this.currentAudioFile);
            dlIntent.putExtra("com.sollavik.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoPlayIntent != null)
               {
               dlIntent.putExtra("com.sollavik.extra.AUTOPLAY_INTENT", autoPlayIntent);
               }

            dlIntent.putExtra("com.sollavik.extra.OVERWRITE", false);
            ArrayList<String> errorTypeList = new ArrayList<String>();
            errorTypeList.add("text/html");
            dlIntent.putStringArrayListExtra("com.sollavik.extra.UNACCEPTABLE_MIME_TYPES", errorTypeList);
            final Notification notification = this.getNotificationBuilder().setContentText("").build();
            this.showForegroundNotification(notification);
            startService(dlIntent);
            addPendingDownload(fromUri);
            return true;
            }
         }

      return false;
      }

   /**
    * Deletes the cached file of a present entry and returns true. Returns false for an empty URI,
    * no map, an entry not present, or when ConnectivityUtils reports no connection. An existing
    * file is deleted on a FileDeleteTask. A missing file only unpins the entry and sets it READY,
    * with no broadcast. An empty path returns true with nothing changed.
    */
   public final boolean deleteCache(String fromUri)
      {
      if (this.audioCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isConnected())
         {
         if (this.audioCache.isPresent(fromUri))
            {
            final String filePath = this.audioCache.getFilePath(fromUri);

            if (filePath != null && filePath.length() > 0)
               {
               final File file = new File(filePath);

               if (file.exists())
                  {
                  // The callback reads the audioCache field when it runs, so it acts on whichever
                  // map is selected at that time. Success unpins, sets READY and broadcasts
                  // DELETED; failure broadcasts an error message naming the file.
                  FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                     {
                     @Override
                     public final void onResult(boolean success)
                        {
                        if (success)
                           {
                           AudioCacheService.this.audioCache.setPinned(fromUri, false);
                           AudioCacheService.this.audioCache.setStatus(fromUri, CacheItem.Status.READY);
                           broadcastDeleted(fromUri, filePath);
                           }
                        else
                           {
                           AudioCacheService.this.broadcastErrorMessage(fromUri,
                                                                        getString(R.string.unable_to_delete_file, filePath));
                           }
                        }
                     };

                  new FileDeleteTask(deleteCallback).execute(filePath);
                  }
               else
                  {
                  this.audioCache.setPinned(fromUri, false);
                  this.audioCache.setStatus(fromUri, CacheItem.Status.READY);
                  }
               }

            return true;
            }
         }

      return false;
      }

   /**
    * Called once per started download. Repeated startForeground calls with the same id update the
    * one notification rather than adding another.
    */
   private void showForegroundNotification(final Notification notification)
      {
      ++this.activeDownloads;
      startForeground(R.id.audio_download_notification, notification);
      }

   /**
    * Used for updater results; FileDownloaderReceiver builds the same DOWNLOADED intent inline.
    */
   final void broadcastDownloaded(final String fromUri, final String toPath)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
      intent.putExtra("com.sollavik.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
      }

   /**
    * Sent when startDownload finds the file already on disk, with the path under TO_PATH as in a
    * DOWNLOADED broadcast.
    */
   private void broadcastAlreadyCached(final String fromUri, final String toPath)
      {
      Intent intent = new Intent();
      intent.setAction("com.sollavik.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sollavik.extra.FROM_URI", fromUri);
      intent.putExtra("com.sollavik.extra.TO_PATH", toPath);
      this.broadcastManager.sendBroadcast(intent);
      }


   /**
    * The receivers are unregistered before saveCurrentCache runs, so this service does not receive
    * the result of that final save.
    */
   @Override
   public void onDestroy()
      {
      if (this.downloaderReceiver != null)
         {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
         }

      if (this.saverReceiver != null)
         {
         this.broadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.pendingSaveFile = "";
         }

      if (this.loaderReceiver != null)
         {
         this.broadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.pendingLoadFile = "";
         }

      if (this.updaterReceiver != null)
         {
         this.broadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
         }

      this.saveCurrentCache();

      // The map may stay in the static registry after this service is gone, so its listeners are
      // cleared to stop it calling back into this instance.
      if (this.audioCache != null)
         {
         this.audioCache.statusListener = null;
         this.audioCache.deleteListener = null;
         }

      this.audioCache = null;
      super.onDestroy();
      }

   @Override
   public void onTaskRemoved(Intent rootIntent)
      {
      super.onTaskRemoved(rootIntent);
      }

   /**
    * Returning true makes the system call onRebind when clients bind again.
    */
   @Override
   public boolean onUnbind(Intent intent)
      {
      return true;
      }

   @Override
   public void onLowMemory()
      {
      super.onLowMemory();
      }


   @Override
   public IBinder onBind(Intent intent)
      {
      // Each bind returns a new ServiceBinder that wraps this service as AudioCacheControl.
      return new ServiceBinder<AudioCacheControl>(this);
      }


   /**
    * Only one listener is kept; a new call replaces the previous one, and null removes it.
    */
   public final void setStatusListener(AudioCacheControl.CacheStatusListener listener)
      {
      this.statusListener = listener;
      }

   public final boolean hasEntry(String fromUri)
      {
      if (this.audioCache != null)
         {
         return this.audioCache.hasEntry(fromUri);
         }

      return false;
      }

   public final String getCacheDirectory()
      {
      if (this.audioCache != null)
         {
         return this.audioCache.getDirectory();
         }

      return "";
      }

   public final CacheItem getItem(String fromUri)
      {
      if (this.audioCache != null)
         {
         return this.audioCache.getItem(fromUri);
         }

      // With no map, an empty CacheItem is returned instead of null.
      return CacheItem.empty();
      }

   public final void setPinned(String fromUri, boolean pinned)
      {
      if (this.audioCache != null)
         {
         this.audioCache.setPinned(fromUri, pinned);
         }
      }

   public final void setProgress(String fromUri, int bytesRead)
      {
      if (this.audioCache != null)
         {
         this.audioCache.setProgress(fromUri, bytesRead);
         }
      }

   public final void setStatus(String fromUri, CacheItem.Status status)
      {
      if (this.audioCache != null)
         {
         this.audioCache.setStatus(fromUri, status);
         }
      }

   public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status)
      {
      if (this.audioCache != null)
         {
         this.audioCache.setProgressStatus(fromUri, progress, status);
         }
      }

   public final String getFilePath(String fromUri)
      {
      if (this.audioCache != null)
         {
         return this.audioCache.getFilePath(fromUri);
         }

      return "";
      }

   public final String getTempPath(String fromUri)
      {
      if (this.audioCache != null)
         {
         return this.audioCache.getTempPath(fromUri);
         }

      return "";
      }

   /**
    * Folds the selected map into the map loaded from filename and makes the result the selected
    * map, registered under currentAudioFile. filename is then removed: its file in the app's files
    * directory is deleted asynchronously, it is recorded as not found, and it leaves the registry.
    * Returns false, changing nothing, for an empty name, the selected file or a name with no
    * registered map. currentAudioFile itself stays the same.
    */
   private boolean mergeAndDelete(String filename)
      {
      if (filename != null && filename.length() > 0 && !filename.equals(this.currentAudioFile))
         {
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

         if (cacheMap != null)
            {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheStatusListener;

            if (cacheMap != this.audioCache && this.audioCache != null)
               {
               cacheMap.mergeFrom(this.audioCache);
               }

            this.audioCache = cacheMap;
            // putCacheMap ignores an empty currentAudioFile, so with no file selected the merged
            // map becomes the selected map without being registered.
            AudioCacheService.putCacheMap(this.currentAudioFile, this.audioCache);

            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();

            if (file.exists())
               {
               // A failed delete is not reported; markNotFound below runs either way.
               FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                  {
                  @Override
                  public final void onResult(boolean success)
                     {
                     // the result is ignored
                     }
                  };

               new FileDeleteTask(deleteCallback).execute(path);
               }

            markNotFound(this, filename);

            if (AudioCacheService.cacheMaps != null)
               {
               AudioCacheService.cacheMaps.remove(filename);
               }

            return true;
            }
         }

      return false;
      }

   /**
    * Returns the part after the last '/', or after the last '\' only when the path has no '/'.
    * Example: "/data/a/b.mp3" gives "b.mp3", "x\y.mp3" gives "y.mp3", "b.mp3" comes back whole,
    * and null gives an empty string.
    */
   private static String getFileName(String filePath)
      {
      if (filePath != null)
         {
         int pos = filePath.lastIndexOf('/');

         if (pos < 0)
            {
            pos = filePath.lastIndexOf('\\');
            }

         if (pos >= 0)
            {
            return filePath.substring(pos + 1);
            }

         return filePath;
         }

      return "";
      }
   }
