package com.sollavik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map with
 * AudioCacheService.putCacheMap and answers with AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND
 * or ERROR. Each carries FILENAME and MERGE_AND_DELETE as given. Loads run off the main thread,
 * one at a time.
 */
public class AudioCacheLoader
   extends IntentService
   {
   public AudioCacheLoader()
      {
      super("AudioCacheLoader");
      }

   static AudioCacheMap read(File file)
      throws IOException, ClassNotFoundException
      {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
         {
         return (AudioCacheMap) in.readObject();
         }
      }

   @Override
   protected void onHandleIntent(Intent intent)
      {
      String filename = intent.getStringExtra("com.sollavik.extra.FILENAME");
      String action = "com.sollavik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      File file = getFileStreamPath(filename);

      if (file.exists())
         {
         try
            {
            AudioCacheService.putCacheMap(filename, AudioCacheLoader.read(file));
            action = "com.sollavik.AudioCacheLoader.broadcast.LOADED";
            }
         catch (IOException | ClassNotFoundException | ClassCastException e)
            {
            action = "com.sollavik.AudioCacheLoader.broadcast.ERROR";
            }
         }

      Intent outintent = new Intent(action);
      outintent.addCategory(Intent.CATEGORY_DEFAULT);
      outintent.putExtra("com.sollavik.extra.FILENAME", filename);
      outintent.putExtra("com.sollavik.extra.MERGE_AND_DELETE",
                         intent.getBooleanExtra("com.sollavik.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(outintent);
      }
   }
