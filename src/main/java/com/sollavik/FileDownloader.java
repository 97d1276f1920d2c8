/*
 * Runs each start intent's download on the IntentService worker thread. It sends DOWNLOADING, then
 * checks the response code and then the content type, and only then lets write stream the body to
 * TO_PATH. result builds every outgoing broadcast from the start intent, and send posts it
 * locally. The finally block disconnects on every path, including the return after DOWNLOADED.
 */
package com.sollavik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S), with ACCEPT_HEADER as the Accept header, into TO_PATH. It sends
 * the local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, and ERROR (ERROR_MESSAGE) for an error status, a content type listed
 * in UNACCEPTABLE_MIME_TYPES or a failed connection or write. Each carries the start intent's
 * extras. Downloads run off the main thread, one after another.
 */
public class FileDownloader
   extends IntentService
   {
   public FileDownloader()
      {
      super("FileDownloader");
      }

   @Override
   protected void onHandleIntent(Intent intent)
      {
      // DOWNLOADING goes out before the URL is parsed, so even an unparsable FROM_URI gives
      // DOWNLOADING followed by ERROR.
      this.send(this.result("com.sollavik.FileDownloader.broadcast.DOWNLOADING", intent));
      String errorMessage;

      try
         {
         // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
         // reaches the catch below with its toString as the message.
         HttpURLConnection connection =
            (HttpURLConnection) new URL(intent.getStringExtra("com.sollavik.extra.FROM_URI")).openConnection();

         try
            {
            String accept = intent.getStringExtra("com.sollavik.extra.ACCEPT_HEADER");

            if (accept != null)
               {
               connection.setRequestProperty("Accept", accept);
               }

            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sollavik.extra.UNACCEPTABLE_MIME_TYPES");

            // Any code of 300 or more ends here. A 404 gives "HTTP 404 " followed by the server's
            // reason phrase.
            if (code >= 300)
               {
               errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
               }
            else if (type != null && unacceptable != null &&
                     unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
               {
               // Only the media type before any parameters is compared, trimmed and lowercased.
               // "text/html; charset=utf-8" is looked up as "text/html", so list entries must be
               // lowercase to match.
               errorMessage = "Unacceptable content type " + type;
               }
            else
               {
               this.write(connection, intent);
               this.send(this.result("com.sollavik.FileDownloader.broadcast.DOWNLOADED", intent));
               return;
               }
            }
         finally
            {
            connection.disconnect();
            }
         }
      catch (IOException e)
         {
         // Failures while reading or writing the body also land here, after DOWNLOADING and any
         // PROGRESS already sent.
         errorMessage = e.toString();
         }

      this.send(this.result("com.sollavik.FileDownloader.broadcast.ERROR", intent)
                .putExtra("com.sollavik.extra.ERROR_MESSAGE", errorMessage));
      }

   /**
    * PROGRESS is sent for the first block and then at most every half second.
    */
   private void write(HttpURLConnection connection, Intent intent)
      throws IOException
      {
      // This is -1 when the server gives no length, and TOTAL_BYTES is then -1.
      long totalBytes = connection.getContentLengthLong();
      long bytesRead = 0;
      // Starting at 0 lets the first block pass the 500 ms test, because the wall clock is far
      // above 500.
      long lastProgress = 0;
      byte[] buffer = new byte[65536];

      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(intent.getStringExtra("com.sollavik.extra.TO_PATH")))
         {
         int count;

         while ((count = in.read(buffer)) >= 0)
            {
            out.write(buffer, 0, count);
            bytesRead += count;
            long now = System.currentTimeMillis();

            // No PROGRESS is forced after the last block, so the last one sent can fall short of
            // the total. DOWNLOADED follows instead.
            if (now - lastProgress >= 500)
               {
               lastProgress = now;
               this.send(this.result("com.sollavik.FileDownloader.broadcast.PROGRESS", intent)
                         .putExtra("com.sollavik.extra.PROGRESS_BYTES", bytesRead)
                         .putExtra("com.sollavik.extra.TOTAL_BYTES", totalBytes));
               }
            }
         }
      }

   private Intent result(String action, Intent startIntent)
      {
      Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Copying the start extras lets receivers match a result to its download by FROM_URI or
      // TO_PATH.
      intent.putExtras(startIntent);
      return intent;
      }

   private void send(Intent intent)
      {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      }
   }
