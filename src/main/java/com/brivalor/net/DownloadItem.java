package com.brivalor.net;

import android.net.Uri;

import java.io.File;

/**
 * A downloaded file: the URI it was requested from and its copy in the cache.
 */
public class DownloadItem
{
    private final Uri mUri;
    private final File mCacheFile;

    public DownloadItem(Uri uri, File cacheFile)
    {
        mUri = uri;
        mCacheFile = cacheFile;
    }

    public Uri getUri()
    {
        return mUri;
    }

    public File getCacheFile()
    {
        return mCacheFile;
    }
}
