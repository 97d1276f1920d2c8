package com.sollavik;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (the source url), at most size of them. AudioCacheSaver and
 * AudioCacheLoader write and read the whole map as a serialized object; the listeners are not
 * part of it. The methods are synchronized because the savers serialize the map off the main
 * thread.
 */
public class AudioCacheMap
   implements Serializable
   {
   public interface DeleteListener
      {
      void onDeleteResult(String key, String filePath, boolean success);
      }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   public transient AudioCacheControl.CacheStatusListener statusListener;
   public transient DeleteListener deleteListener;

   private final int size;
   /**
    * In access order, so the first unpinned entry is the least recently used one.
    */
   private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

   public AudioCacheMap(int size, DeleteListener listener)
      {
      this.size = size;
      this.deleteListener = listener;
      }

   public synchronized boolean hasEntry(String key)
      {
      return this.entries.containsKey(key);
      }

   /**
    * An entry holds a downloaded file while it is pinned.
    */
   public synchronized boolean isPresent(String key)
      {
      CacheItem item = this.entries.get(key);
      return item != null && item.pinned;
      }

   public synchronized CacheItem getItem(String key)
      {
      CacheItem item = this.entries.get(key);
      return (item != null) ? item : CacheItem.empty();
      }

   public synchronized void setStatus(String key, CacheItem.Status status)
      {
      this.getOrCreate(key).status = status;
      this.notifyStatus(key, status);
      }

   public synchronized void setPinned(String key, boolean pinned)
      {
      this.getOrCreate(key).pinned = pinned;
      }

   public synchronized void setProgress(String key, int progress)
      {
      this.getOrCreate(key).progress = progress;
      }

   public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status)
      {
      CacheItem item = this.getOrCreate(key);
      item.progress = progress;
      item.status = status;
      this.notifyStatus(key, status);
      }

   public synchronized void setTempPath(String key, String tempPath)
      {
      this.getOrCreate(key).tempPath = tempPath;
      }

   public synchronized String getTempPath(String key)
      {
      CacheItem item = this.entries.get(key);
      return (item != null && item.tempPath != null) ? item.tempPath : "";
      }

   /**
    * On Android java.io.tmpdir is the app's cache folder, so no Context is needed.
    */
   public String getDirectory()
      {
      return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
      }

   /**
    * The file name is the hex SHA-256 of the key, so different keys get different files.
    */
   public String getFilePath(String key)
      {
      try
         {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
         return new File(this.getDirectory(), String.format("%064x", new BigInteger(1, digest))).getPath();
         }
      catch (NoSuchAlgorithmException e)
         {
         throw new IllegalStateException(e);
         }
      }

   public String createTempPath(String key)
      {
      return this.getFilePath(key) + ".part";
      }

   /**
    * Entries of other replace those under the same key.
    */
   public synchronized void mergeFrom(AudioCacheMap other)
      {
      synchronized (other)
         {
         for (Map.Entry<String, CacheItem> entry : other.entries.entrySet())
            {
            this.evictFor(entry.getKey());
            this.entries.put(entry.getKey(), entry.getValue());
            }
         }
      }

   private CacheItem getOrCreate(String key)
      {
      CacheItem item = this.entries.get(key);

      if (item == null)
         {
         this.evictFor(key);
         item = new CacheItem();
         this.entries.put(key, item);
         }

      return item;
      }

   /**
    * Before a new key is added to a full map, the least recently used unpinned entry is removed and
    * its file, if there is one, deleted. Pinned entries stay.
    */
   private void evictFor(String key)
      {
      if (this.entries.containsKey(key) || this.entries.size() < this.size)
         {
         return;
         }

      Iterator<Map.Entry<String, CacheItem>> iterator = this.entries.entrySet().iterator();

      while (iterator.hasNext())
         {
         Map.Entry<String, CacheItem> entry = iterator.next();

         if (!entry.getValue().pinned)
            {
            iterator.remove();
            File file = new File(this.getFilePath(entry.getKey()));

            if (file.exists())
               {
               boolean success = file.delete();

               if (this.deleteListener != null)
                  {
                  this.deleteListener.onDeleteResult(entry.getKey(), file.getPath(), success);
                  }
               }

            return;
            }
         }
      }

   private void notifyStatus(String key, CacheItem.Status status)
      {
      if (this.statusListener != null)
         {
         this.statusListener.onStatusChanged(key, status);
         }
      }

   private synchronized void writeObject(ObjectOutputStream out)
      throws IOException
      {
      out.defaultWriteObject();
      }
   }
