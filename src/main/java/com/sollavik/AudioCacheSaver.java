package com.sollavik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder and answers with AudioCacheSaver.broadcast.SAVED, or ERROR when there is no
 * map or the write fails. Both carry FILENAME. Saves run off the main thread, one at a time.
 */
public class AudioCacheSaver
   extends IntentService
   {
   public AudioCacheSaver()
      {
      super("AudioCacheSaver");
      }

   /**
    * The notification of the services that are started with startForegroundService, on the
    * channel that AudioCacheService creates.
    */
   static Notification getNotification(Context context)
      {
      return new NotificationCompat.Builder(context, "audio_cache")
         .setCategory(NotificationCompat.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_sys_download_done)
         .setShowWhen(false)
         .build();
      }

   static void write(File file, AudioCacheMap cacheMap)
      throws IOException
      {
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
         {
         out.writeObject(cacheMap);
         }
      }

   @Override
   public void onCreate()
      {
      super.onCreate();
      // Ids 1 and 2 (AudioCacheUpdater) are apart from the download notification, which stopping
      // this service would otherwise remove.
      startForeground(1, AudioCacheSaver.getNotification(this));
      }

   @Override
   protected void onHandleIntent(Intent intent)
      {
      String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");
      String action = "com.sollavik.AudioCacheSaver.broadcast.ERROR";
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

      if (cacheMap != null)
         {
         try
            {
            AudioCacheSaver.write(getFileStreamPath(filename), cacheMap);
            action = "com.sollavik.AudioCacheSaver.broadcast.SAVED";
            }
         catch (IOException ignore)
            {
            }
         }

      Intent outintent = new Intent(action);
      outintent.addCategory(Intent.CATEGORY_DEFAULT);
      outintent.putExtra("com.sollavik.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(outintent);
      }
   }
