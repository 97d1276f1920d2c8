package com.sollavik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask
   extends AsyncTask<String, Void, Boolean>
   {
   public interface DeleteCallback
      {
      void onResult(boolean success);
      }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback)
      {
      this.callback = callback;
      }

   @Override
   protected Boolean doInBackground(String... paths)
      {
      return new File(paths[0]).delete();
      }

   @Override
   protected void onPostExecute(Boolean success)
      {
      this.callback.onResult(success);
      }
   }
