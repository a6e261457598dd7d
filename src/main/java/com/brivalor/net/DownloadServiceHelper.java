package com.brivalor.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's entry to the DownloadService: the gets run in turn on one background thread, and each
 * outcome reaches every registered listener on the main thread.
 */
public abstract class DownloadServiceHelper
{
    private static final ArrayList<DownloadService.IListener> sListeners = new ArrayList<DownloadService.IListener>();
    private static final ExecutorService sDownloadExecutor = Executors.newSingleThreadExecutor();
    private static DownloadService sDownloadService;

    /**
     * Called once by the app's start, with the Context whose cache dir holds the downloads.
     */
    public static void init(Context context)
    {
        sDownloadService = new DownloadService(context.getApplicationContext().getCacheDir());
    }

    public static void addListener(DownloadService.IListener listener)
    {
        if (!sListeners.contains(listener))
        {
            sListeners.add(listener);
        }
    }

    public static void removeListener(DownloadService.IListener listener)
    {
        sListeners.remove(listener);
    }

    public static void get(final Uri uri, final DownloadService.DownloadFlag flag, final DownloadService.CacheType cacheType)
    {
        final DownloadService downloadService = sDownloadService;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final DownloadService.IListener mainThreadNotifier = new DownloadService.IListener()
        {
            @Override
            public void onFileReady(final Uri uri, final DownloadItem downloadItem, final FileReadyDetails details)
            {
                mainHandler.post(() -> {
                    // A copy, since a listener may remove itself inside its callback.
                    for (DownloadService.IListener listener : new ArrayList<DownloadService.IListener>(sListeners))
                    {
                        listener.onFileReady(uri, downloadItem, details);
                    }
                });
            }

            @Override
            public void onFileUnavailable(final Uri uri, final FileUnavailableDetails details)
            {
                mainHandler.post(() -> {
                    for (DownloadService.IListener listener : new ArrayList<DownloadService.IListener>(sListeners))
                    {
                        listener.onFileUnavailable(uri, details);
                    }
                });
            }
        };

        sDownloadExecutor.execute(() -> downloadService.download(uri, flag, cacheType, mainThreadNotifier));
    }
}
