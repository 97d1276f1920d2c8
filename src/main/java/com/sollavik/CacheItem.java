package com.sollavik;

import java.io.Serializable;

/**
 * The state of one entry of an AudioCacheMap. Clients of AudioCacheControl.getItem read the
 * fields directly.
 */
public class CacheItem
   implements Serializable
   {
   public enum Status
      {
      QUEUED,
      DOWNLOADING,
      DOWNLOADED,
      READY,
      CANCELLED,
      ERROR
      }

   public Status status = Status.READY;
   public boolean pinned;
   public int progress;
   public String tempPath = "";

   /**
    * The item that stands for a key with no entry.
    */
   public static CacheItem empty()
      {
      return new CacheItem();
      }
   }
