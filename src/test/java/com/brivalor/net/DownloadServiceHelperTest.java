/*
 * Drives DownloadServiceHelper end to end against a local HTTP server. The first get downloads the
 * body into the app's cache, and the second is answered 304 and reuses that file. Results arrive
 * on the main looper, so each wait runs it until the probe has enough events. The probe is removed
 * in finally, since the helper's listener list is static and outlives the test.
 */
package com.brivalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceHelperTest
{
    @Test
    public void downloadsIntoTheCacheAndKeepsACurrentCopy() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        DownloadServiceHelper.init(application);
        DownloadProbe probe = new DownloadProbe(null);
        // Port 0 lets the system pick a free port, and uri reads that port back.
        try (TestHttpServer server = new TestHttpServer(0))
        {
            server.serve("/appconfig.json", "{\"AppConfigVersion\": 8}");
            Uri uri = server.uri("/appconfig.json");
            // Added twice, told once.
            DownloadServiceHelper.addListener(probe);
            // addListener skips a listener that is already in the list, so mEvents gets exactly
            // one entry per download.
            DownloadServiceHelper.addListener(probe);

            DownloadServiceHelper.get(uri, DownloadService.DownloadFlag.CHECK_FOR_UPDATE, DownloadService.CacheType.CONFIGFILES);
            TestHttpServer.awaitOnMainLooper(() -> !probe.mEvents.isEmpty());
            DownloadItem downloadItem = probe.mItems.get(0);
            assertEquals(uri, downloadItem.getUri());
            File cacheFile = downloadItem.getCacheFile();
            // The cache file must lie under the cache dir of the Context that init was given.
            assertTrue(cacheFile.getPath().startsWith(application.getCacheDir().getPath()));
            assertEquals("{\"AppConfigVersion\": 8}", new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8));

            // The server answers 304 to the second request, and the cached copy is handed on.
            DownloadServiceHelper.get(uri, DownloadService.DownloadFlag.CHECK_FOR_UPDATE, DownloadService.CacheType.CONFIGFILES);
            // The server's Last-Modified was stored as the file's time, so the second
            // If-Modified-Since is not older and the server answers 304.
            TestHttpServer.awaitOnMainLooper(() -> probe.mEvents.size() > 1);
            assertEquals(List.of(DownloadService.IListener.FileReadyDetails.DOWNLOADED,
                    DownloadService.IListener.FileReadyDetails.CACHED_COPY_UP_TO_DATE), probe.mEvents);
            // The 304 hands back the very file that the first download wrote.
            assertEquals(cacheFile, probe.mItems.get(1).getCacheFile());
        }
        finally
        {
            DownloadServiceHelper.removeListener(probe);
        }
    }
}
