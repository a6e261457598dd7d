package com.brivalor.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The app's entry to the DownloadService: the gets run in turn on one background thread, and each
 * outcome reaches every registered listener on the main thread.
 */
public abstract class DownloadServiceHelper
{
    private static final ArrayList<DownloadService.IListener> sListeners = new ArrayList<DownloadService.IListener>();
    private static final ExecutorService sDownloadExecutor = Executors.newSingleThreadExecutor();
    private static DownloadService sDownloadService;
    private static final DownloadService.IListener sMainThreadNotifier = new DownloadService.IListener()
    {
        @Override
        public void onFileReady(final Uri uri, final DownloadItem downloadItem, final FileReadyDetails details)
        {
            notifyOnMainThread(listener -> listener.onFileReady(uri, downloadItem, details));
        }

        @Override
        public void onFileUnavailable(final Uri uri, final FileUnavailableDetails details)
        {
            notifyOnMainThread(listener -> listener.onFileUnavailable(uri, details));
        }
    };

    /**
     * Called by the app's start, each time its activity is created, with the Context whose cache
     * dir holds the downloads.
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
        sDownloadExecutor.execute(() -> downloadService.download(uri, flag, cacheType, sMainThreadNotifier));
    }

    private static void notifyOnMainThread(final Consumer<DownloadService.IListener> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A copy, since a listener may remove itself inside its callback.
            for (DownloadService.IListener listener : new ArrayList<DownloadService.IListener>(sListeners))
            {
                callback.accept(listener);
            }
        });
    }
}
