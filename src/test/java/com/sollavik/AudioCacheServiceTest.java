/*
 * Drives AudioCacheService under Robolectric through onStartCommand intents and through the
 * binder. The worker services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) do not run by themselves. runStarted takes each one's start intent from the
 * shadow application and runs it through a ServiceController. Results come back as local
 * broadcasts, which collect in received and are taken by await. waitFor idles the main looper and
 * polls for up to ten seconds, because IntentService work runs on its own thread.
 */
package com.sollavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The test does the host's part: it runs each worker service that AudioCacheService starts, and
 * the downloads go to an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
   {
   /**
    * Every service built here is kept so tearDown can destroy it, which quits each IntentService's
    * worker thread before the next test.
    */
   private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
   /**
    * LocalBroadcastManager delivers through the main looper, so this fills only when waitFor or a
    * test idles that looper.
    */
   private final List<Intent> received = new ArrayList<>();
   /**
    * Only collects. await decides which broadcast a test takes, and in what order.
    */
   private final BroadcastReceiver receiver = new BroadcastReceiver()
      {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         AudioCacheServiceTest.this.received.add(intent);
         }
      };
   private Application application;
   private HttpServer server;

   @Before
   public void setUp()
      throws IOException
      {
      this.application = RuntimeEnvironment.getApplication();
      IntentFilter filter = new IntentFilter("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.sollavik.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.sollavik.AudioCache.broadcast.DELETED");
      filter.addAction("com.sollavik.AudioCache.broadcast.ERROR");
      filter.addAction("com.sollavik.AudioCache.broadcast.SAVED");
      filter.addAction("com.sollavik.AudioCache.broadcast.LOADED");
      filter.addAction("com.sollavik.AudioCache.broadcast.STATUS_CHANGE");
      // A filter matches an intent only if it lists every category of the intent. Broadcasts
      // carrying CATEGORY_DEFAULT, as the worker services' do, would be missed without this line.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this.application).registerReceiver(this.receiver, filter);

      // The body is the request path; /missing answers 404 and /page is an HTML page.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The server was bound to port 0, so the system picked a free port; url reads it back from
      // the server's address.
      this.server.createContext("/", exchange ->
         {
         String path = exchange.getRequestURI().getPath();
         byte[] body = path.getBytes(StandardCharsets.UTF_8);
         // /page is HTML so the failing-download test can check that this type is refused. Every
         // other path is served as audio.
         exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
         // The length is fixed to the body, so "/first.mp3" arrives as exactly 10 bytes. /missing
         // still sends its body with the 404.
         exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);

         try (OutputStream out = exchange.getResponseBody())
            {
            out.write(body);
            }
         });
      this.server.start();
      }

   @After
   public void tearDown()
      {
      for (ServiceController<? extends Service> controller : this.controllers)
         {
         controller.destroy();
         }

      // Unregistering stops later broadcasts from reaching a receiver whose test has ended.
      LocalBroadcastManager.getInstance(this.application).unregisterReceiver(this.receiver);
      // A delay of 0 closes the port at once, so the next test's server is bound fresh.
      this.server.stop(0);
      }

   @Test
   public void keepsRunningWithoutActionAndSetsItems()
      {
      AudioCacheService service = this.createService();
      // START and an intent with no action must both leave the service able to handle the SET_ITEM
      // requests that follow.
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.START"), 0, 1);
      service.onStartCommand(new Intent(), 0, 2);
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.SET_ITEM")
                             .putExtra("com.sollavik.extra.FROM_URI", "u")
                             .putExtra("com.sollavik.extra.STATUS", "ERROR"), 0, 3);
      // With no STATUS extra, this SET_ITEM must keep the ERROR set by the one before, which the
      // assertion below checks.
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.SET_ITEM")
                             .putExtra("com.sollavik.extra.FROM_URI", "u"), 0, 4);

      assertEquals(CacheItem.Status.ERROR, service.getItem("u").status);
      }

   @Test
   @SuppressWarnings("unchecked")
   public void boundClientSetsEntriesAndHearsStatusChanges()
      {
      // onBind hands out a ServiceBinder, and its getService is the service itself seen as
      // AudioCacheControl.
      AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) this.createService().onBind(new Intent())).getService();
      List<String> heard = new ArrayList<>();
      control.setStatusListener((key, status) -> heard.add(key + " " + status));

      control.setStatus("a", CacheItem.Status.QUEUED);
      control.setPinned("b", true);
      control.setProgressStatus("b", 5, CacheItem.Status.DOWNLOADING);

      assertTrue(control.hasEntry("a"));
      assertFalse(control.isPresent("a"));
      assertTrue(control.isPresent("b"));
      assertEquals(5, control.getItem("b").progress);
      assertFalse(control.hasEntry("c"));
      // setPinned adds nothing here; only the two status changes reach the listener, in call
      // order.
      assertEquals(List.of("a QUEUED", "b DOWNLOADING"), heard);
      // Besides the listener, each status change is broadcast with the key as FILE and the status
      // name. await takes the first one, for "a".
      Intent change = this.await("com.sollavik.AudioCache.broadcast.STATUS_CHANGE");
      assertEquals("a", change.getStringExtra("com.sollavik.extra.FILE"));
      assertEquals("QUEUED", change.getStringExtra("com.sollavik.extra.STATUS"));
      }

   @Test
   public void downloadsEachUrlAndLeavesForegroundAfterTheLast()
      throws IOException
      {
      AudioCacheService service = this.createService();
      String first = this.url("/first.mp3");
      String second = this.url("/second.mp3");
      this.startDownload(service, first);
      // Two downloads are queued before any FileDownloader runs, so the service must hold the
      // second until the first ends.
      this.startDownload(service, second);

      // Runs the FileDownloader start for the first url; the second has not been run yet.
      this.runStarted(FileDownloader.class);
      Intent downloaded = this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      assertEquals(first, downloaded.getStringExtra("com.sollavik.extra.FROM_URI"));
      assertEquals(service.getFilePath(first), downloaded.getStringExtra("com.sollavik.extra.TO_PATH"));
      // With the second download still pending, the service stays in the foreground.
      assertFalse(shadowOf(service).isForegroundStopped());
      NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
      // The progress notification counts bytes: the body "/first.mp3" is 10 bytes, so
      // EXTRA_PROGRESS is 10.
      assertEquals("/first.mp3".length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));

      this.runStarted(FileDownloader.class);
      this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      // Foreground ends only after the last queued download is done.
      assertTrue(shadowOf(service).isForegroundStopped());

      for (String url : new String[] {first, second})
         {
         assertTrue(service.isPresent(url));
         assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
         // Each file holds its url's path, for example the bytes of "/second.mp3", because the
         // server echoes the path.
         assertArrayEquals(url.substring(url.lastIndexOf('/')).getBytes(StandardCharsets.UTF_8),
                           Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
         }
      }

   @Test
   public void presentUrlIsNotDownloadedAgain()
      {
      AudioCacheService service = this.createService();
      String url = this.url("/present.mp3");
      this.startDownload(service, url);
      this.runStarted(FileDownloader.class);
      this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");

      this.startDownload(service, url);
      // A second DOWNLOAD for a url that is already present answers ALREADY_IN_CACHE instead of
      // downloading again.
      assertEquals(url, this.await("com.sollavik.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.sollavik.extra.FROM_URI"));
      // started drains the start queue, so this checks that no FileDownloader was started at all.
      assertFalse(this.started(FileDownloader.class));

      this.startDownload(service, this.url("/later.mp3"));
      // A new download puts the service back in the foreground; it leaves again once that download
      // ends.
      assertFalse(shadowOf(service).isForegroundStopped());
      this.runStarted(FileDownloader.class);
      this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      assertTrue(shadowOf(service).isForegroundStopped());
      }

   @Test
   public void failedDownloadsSendTheirMessage()
      {
      AudioCacheService service = this.createService();

      // /missing fails on its 404 code and /page on its text/html type. Both must give an ERROR
      // broadcast with a message, and leave the entry at ERROR.
      for (String url : new String[] {this.url("/missing"), this.url("/page")})
         {
         this.startDownload(service, url);
         this.runStarted(FileDownloader.class);
         Intent error = this.await("com.sollavik.AudioCache.broadcast.ERROR");
         assertEquals(url, error.getStringExtra("com.sollavik.extra.FILE"));
         // The message doubles as the assertion text, so a failure shows what the service sent.
         assertTrue(error.getStringExtra("com.sollavik.extra.ERROR_MESSAGE"), error.hasExtra("com.sollavik.extra.ERROR_MESSAGE"));
         assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
         }

      // An empty url must not start a FileDownloader.
      this.startDownload(service, "");
      assertFalse(this.started(FileDownloader.class));
      }

   @Test
   public void deleteRemovesTheFileOrReportsWhyNot()
      throws IOException
      {
      AudioCacheService service = this.createService();
      String url = this.url("/delete.mp3");
      File file = new File(service.getFilePath(url));
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[] {1});
      // Pinning makes the entry present, which is the state DELETE acts on here.
      service.setPinned(url, true);

      this.delete(service, url);
      // DELETED carries both the url and the path of the removed file.
      Intent deleted = this.await("com.sollavik.AudioCache.broadcast.DELETED");
      assertEquals(url, deleted.getStringExtra("com.sollavik.extra.FROM_URI"));
      assertEquals(file.getPath(), deleted.getStringExtra("com.sollavik.extra.TO_PATH"));
      assertFalse(file.exists());
      assertFalse(service.isPresent(url));

      // A folder that holds a file can't be deleted.
      String folderUrl = this.url("/folder");
      File folder = new File(service.getFilePath(folderUrl));
      // A directory with a child sits at the cached file's path, so File.delete fails there.
      new File(folder, "inside").mkdirs();
      service.setPinned(folderUrl, true);
      this.delete(service, folderUrl);
      // The ERROR message is the unable_to_delete_file string, formatted with the path that could
      // not be deleted.
      assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                   this.await("com.sollavik.AudioCache.broadcast.ERROR").getStringExtra("com.sollavik.extra.ERROR_MESSAGE"));

      // Clearing first means any broadcast from the unknown url's DELETE would show up below.
      this.received.clear();
      this.delete(service, this.url("/unknown.mp3"));
      // Idling delivers anything pending before the list is checked for emptiness.
      shadowOf(Looper.getMainLooper()).idle();
      // DELETE for a url with no entry must neither create one nor answer with a broadcast.
      assertFalse(service.hasEntry(this.url("/unknown.mp3")));
      assertTrue(this.received.isEmpty());
      }

   @Test
   public void savedCacheIsLoadedByANewService()
      throws InterruptedException
      {
      AudioCacheService service = this.createService();
      // saved.cache does not exist yet, and the test expects the service's ERROR broadcast once
      // the loader has run.
      this.loadCache(service, "saved.cache");
      this.runStarted(AudioCacheLoader.class);
      this.await("com.sollavik.AudioCache.broadcast.ERROR");

      // The end of the download saves the selected cache.
      String url = this.url("/saved.mp3");
      this.startDownload(service, url);
      this.runStarted(FileDownloader.class);
      this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      // The finished download started a saver for the selected cache, saved.cache.
      this.runStarted(AudioCacheSaver.class);
      assertEquals("saved.cache", this.await("com.sollavik.AudioCache.broadcast.SAVED").getStringExtra("com.sollavik.extra.FILENAME"));
      assertTrue(service.getFileStreamPath("saved.cache").exists());

      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.SAVE_CACHE")
                             .putExtra("com.sollavik.extra.ONLY_IF_CHANGED", true), 0, 1);
      // Nothing has changed since that save, so ONLY_IF_CHANGED starts no saver.
      assertFalse(this.started(AudioCacheSaver.class));
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.SAVE_CACHE"), 0, 1);
      // The service reads the wall clock, so the change must come at least a millisecond later.
      Thread.sleep(2);
      // A change made while the save runs is left for the next save.
      service.setStatus(url, CacheItem.Status.READY);
      this.runStarted(AudioCacheSaver.class);
      this.await("com.sollavik.AudioCache.broadcast.SAVED");
      // The READY change came after the save had begun, so ONLY_IF_CHANGED must now start a saver.
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.SAVE_CACHE")
                             .putExtra("com.sollavik.extra.ONLY_IF_CHANGED", true), 0, 1);
      this.runStarted(AudioCacheSaver.class);
      this.await("com.sollavik.AudioCache.broadcast.SAVED");

      // As in a new process: the first service is gone and the registry is empty.
      this.controllers.remove(0).destroy();
      // Clearing the registry makes the next service get its map from the file alone.
      AudioCacheService.putCacheMap("saved.cache", null);
      AudioCacheService next = this.createService();
      this.loadCache(next, "saved.cache");
      this.runStarted(AudioCacheLoader.class);
      assertEquals("saved.cache", this.await("com.sollavik.AudioCache.broadcast.LOADED").getStringExtra("com.sollavik.extra.FILENAME"));
      // The pin set by the download survived the save to disk and the load.
      assertTrue(next.isPresent(url));
      }

   @Test
   public void mergeFoldsAnotherFileIntoTheSelectedCache()
      throws IOException
      {
      AudioCacheService service = this.createService();
      this.loadCache(service, "main.cache");
      service.setStatus("current", CacheItem.Status.READY);
      // A second cache file is written directly with AudioCacheSaver.write, holding one pinned
      // entry.
      AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      old.setPinned("merged", true);
      File oldFile = service.getFileStreamPath("old.cache");
      AudioCacheSaver.write(oldFile, old);

      // The test sends the loader intent itself with MERGE_AND_DELETE true. The service then
      // receives LOADED for old.cache, a file it did not ask for.
      this.run(AudioCacheLoader.class, this.mergeIntent("old.cache"));
      assertEquals("old.cache", this.await("com.sollavik.AudioCache.broadcast.LOADED").getStringExtra("com.sollavik.extra.FILENAME"));
      assertTrue(service.isPresent("merged"));
      assertTrue(service.hasEntry("current"));
      // The merge goes into the map registered under main.cache, the same one the service answers
      // from.
      assertTrue(AudioCacheService.getCacheMap("main.cache").isPresent("merged"));
      // The merged file has to be deleted afterward; waitFor allows time for that.
      this.waitFor(() -> !oldFile.exists());
      // After merge and delete, the service records notfound_ plus the file name in its
      // AudioCacheService preferences.
      assertTrue(service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));

      // A merge request for a file that does not exist records the same flag.
      this.run(AudioCacheLoader.class, this.mergeIntent("gone.cache"));
      this.waitFor(() -> service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone.cache", false));
      }

   @Test
   public void downloadOfACacheNoLongerSelectedIsRecordedInItsFile()
      throws Exception
      {
      AudioCacheService service = this.createService();
      this.loadCache(service, "a.cache");
      String url = this.url("/updated.mp3");
      this.startDownload(service, url);
      // b.cache is selected while the download of the url, begun under a.cache, is still unrun.
      this.loadCache(service, "b.cache");

      this.runStarted(FileDownloader.class);
      // The download ends after the selection changed, so the service starts AudioCacheUpdater,
      // which records it in a.cache's file.
      this.runStarted(AudioCacheUpdater.class);
      Intent downloaded = this.await("com.sollavik.AudioCache.broadcast.DOWNLOADED");
      assertEquals(url, downloaded.getStringExtra("com.sollavik.extra.FROM_URI"));
      assertEquals(service.getFilePath(url), downloaded.getStringExtra("com.sollavik.extra.TO_PATH"));
      // Foreground ends even though the update ran in another service.
      assertTrue(shadowOf(service).isForegroundStopped());
      // The map of b.cache, now selected, never gets the url.
      assertFalse(service.hasEntry(url));
      // Read straight from disk, a.cache now has the url pinned.
      assertTrue(AudioCacheLoader.read(service.getFileStreamPath("a.cache")).isPresent(url));
      }

   private AudioCacheService createService()
      {
      // Only create is called; each test then sends its own onStartCommand calls.
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      this.controllers.add(controller);
      return controller.get();
      }

   private String url(String path)
      {
      return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
      }

   private void startDownload(AudioCacheService service, String url)
      {
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.DOWNLOAD")
                             .putExtra("com.sollavik.extra.FROM_URI", url), 0, 1);
      }

   private void delete(AudioCacheService service, String url)
      {
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.DELETE")
                             .putExtra("com.sollavik.extra.FROM_URI", url), 0, 1);
      }

   private void loadCache(AudioCacheService service, String filename)
      {
      service.onStartCommand(new Intent("com.sollavik.AudioCache.action.LOAD_CACHE")
                             .putExtra("com.sollavik.extra.FILENAME", filename), 0, 1);
      }

   private Intent mergeIntent(String filename)
      {
      // The explicit component is what lets Robolectric build the service from this intent.
      return new Intent(this.application, AudioCacheLoader.class)
         .putExtra("com.sollavik.extra.FILENAME", filename)
         .putExtra("com.sollavik.extra.MERGE_AND_DELETE", true);
      }

   private void run(Class<? extends Service> serviceClass, Intent intent)
      {
      // startCommand makes the IntentService queue the intent on its worker thread, so results
      // come later and callers use await.
      ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
      this.controllers.add(controller);
      }

   /**
    * Waits until a service of that class is started and runs it, as Android would; others started
    * before it are passed over.
    */
   private void runStarted(Class<? extends Service> serviceClass)
      {
      Intent[] found = new Intent[1];
      this.waitFor(() ->
         {
         Intent intent;

         // getNextStartedService removes each intent it returns, so the ones passed over are gone
         // for good.
         while ((intent = shadowOf(this.application).getNextStartedService()) != null)
            {
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
               {
               found[0] = intent;
               return true;
               }
            }

         return false;
         });
      // found[0] is set here, because waitFor fails instead of returning when nothing matched.
      this.run(serviceClass, found[0]);
      }

   private boolean started(Class<? extends Service> serviceClass)
      {
      boolean found = false;
      Intent intent;

      while ((intent = shadowOf(this.application).getNextStartedService()) != null)
         {
         // The loop keeps going after a match so the whole queue is emptied, and a later call sees
         // only new starts.
         found |= intent.getComponent().getClassName().equals(serviceClass.getName());
         }

      return found;
      }

   /**
    * Waits for the first broadcast of that action not yet taken, and takes it.
    */
   private Intent await(String action)
      {
      Intent[] found = new Intent[1];
      this.waitFor(() ->
         {
         for (Intent intent : this.received)
            {
            if (action.equals(intent.getAction()))
               {
               found[0] = intent;
               // remove returns true and ends the wait. The return right after it also leaves the
               // loop before the list changes under it.
               return this.received.remove(intent);
               }
            }

         return false;
         });
      return found[0];
      }

   private void waitFor(BooleanSupplier condition)
      {
      long end = System.currentTimeMillis() + 10000;

      while (System.currentTimeMillis() < end)
         {
         // Idling runs the main-thread work, such as local broadcast delivery, that the worker
         // threads have posted.
         shadowOf(Looper.getMainLooper()).idle();

         if (condition.getAsBoolean())
            {
            return;
            }

         try
            {
            // The short sleep gives the worker threads time to progress between checks.
            Thread.sleep(10);
            }
         catch (InterruptedException e)
            {
            fail("interrupted");
            }
         }

      // fail throws, so callers never go on with a null from await or runStarted.
      fail("timed out");
      }
   }
