/*
 * Test listener that appends each outcome's detail to mEvents in call order, and each ready item
 * to mItems. So an index into mItems counts ready events only, not all events.
 */
package com.brivalor.net;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Records the outcomes of the downloads, and runs an action when a file is ready.
 */
public class DownloadProbe implements DownloadService.IListener
{
    public final ArrayList<Object> mEvents = new ArrayList<>();
    public final ArrayList<DownloadItem> mItems = new ArrayList<>();
    private final Runnable mOnReady;

    public DownloadProbe(Runnable onReady)
    {
        mOnReady = onReady;
    }

    @Override
    public void onFileReady(Uri uri, DownloadItem downloadItem, FileReadyDetails details)
    {
        mEvents.add(details);
        mItems.add(downloadItem);
        // The action runs after recording, so it already sees this event in the lists. A null
        // action is allowed.
        if (mOnReady != null)
        {
            mOnReady.run();
        }
    }

    @Override
    public void onFileUnavailable(Uri uri, FileUnavailableDetails details)
    {
        mEvents.add(details);
    }
}
