package com.sollavik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after another cache was selected (action
 * AudioCacheUpdater.action.SET_DOWNLOADED): it marks KEY pinned and DOWNLOADED in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in that file), writes the file and
 * answers with AudioCacheUpdater.broadcast.SAVED, or ERROR when that fails. Both carry the start
 * extras. Updates run off the main thread, one at a time.
 */
public class AudioCacheUpdater
   extends IntentService
   {
   public AudioCacheUpdater()
      {
      super("AudioCacheUpdater");
      }

   @Override
   public void onCreate()
      {
      super.onCreate();
      startForeground(2, AudioCacheSaver.getNotification(this));
      }

   @Override
   protected void onHandleIntent(Intent intent)
      {
      String filename = intent.getStringExtra("com.sollavik.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.sollavik.extra.KEY");
      String action = "com.sollavik.AudioCacheUpdater.broadcast.ERROR";
      File file = getFileStreamPath(filename);

      try
         {
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

         if (cacheMap == null)
            {
            cacheMap = AudioCacheLoader.read(file);
            }

         // As in AudioCacheService, the pin is set before the status.
         cacheMap.setPinned(key, true);
         cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
         AudioCacheSaver.write(file, cacheMap);
         action = "com.sollavik.AudioCacheUpdater.broadcast.SAVED";
         }
      catch (IOException | ClassNotFoundException | ClassCastException ignore)
         {
         }

      Intent outintent = new Intent(action);
      outintent.addCategory(Intent.CATEGORY_DEFAULT);
      outintent.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(outintent);
      }
   }
