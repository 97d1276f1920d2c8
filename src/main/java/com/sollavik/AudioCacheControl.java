/*
 * Operations a bound client reaches through the ServiceBinder that AudioCacheService.onBind
 * returns, mostly on entries keyed by source url.
 */
package com.sollavik;

import android.app.PendingIntent;

/**
 * What a client that binds AudioCacheService can do with the selected cache.
 */
public interface AudioCacheControl
   {
   interface CacheStatusListener
      {
      /**
       * In the tests this is called by setStatus and setProgressStatus, but not by setPinned.
       */
      void onStatusChanged(String key, CacheItem.Status status);
      }

   void setStatusListener(CacheStatusListener listener);

   /**
    * True only for a pinned entry; an entry that has only a status gives false.
    */
   boolean isPresent(String key);

   boolean hasEntry(String fromUri);

   CacheItem getItem(String fromUri);

   String getFilePath(String fromUri);

   String getTempPath(String fromUri);

   String getCacheDirectory();

   void setPinned(String fromUri, boolean pinned);

   void setStatus(String fromUri, CacheItem.Status status);

   void setProgress(String fromUri, int bytesRead);

   void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

   boolean download(String key);

   boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

   boolean deleteCache(String fromUri);
   }
