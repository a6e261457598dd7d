/*
 * Turns an http or https URI into a file in the app's cache and reports one of six outcomes to the
 * listener, on the calling thread. download first checks the scheme, then names the cache file by
 * the SHA-1 of the URI, inside a folder named after the lower-cased CacheType, and opens one
 * connection with fixed connect and read timeouts. A 304 hands back the existing file, and 404 and
 * every other non-200 code map to failure details. A 200 body is streamed into a part file that
 * then replaces the cache file. Exceptions from the connection are sorted into invalid URI,
 * unreachable network or a general failure, and any connection that was opened is disconnected in
 * finally.
 */
package com.brivalor.net;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Downloads a file into the cache, one file per URI in a folder per CacheType, and reports the
 * outcome to a listener on the calling thread. DownloadServiceHelper runs it off the main thread,
 * one download at a time, since two downloads of the same URI share its cache and part files.
 */
public class DownloadService
{
    /**
     * A null flag sends no If-Modified-Since header, so the server is asked for the full body
     * every time.
     */
    public enum DownloadFlag
    {
        /** A cached copy is kept when the server says it has not been modified since. */
        CHECK_FOR_UPDATE
    }

    /**
     * The enum name, lower-cased, is the cache sub-folder: CONFIGFILES maps to a configfiles
     * folder under the cache dir.
     */
    public enum CacheType
    {
        CONFIGFILES
    }

    public interface IListener
    {
        enum FileReadyDetails
        {
            DOWNLOADED,
            CACHED_COPY_UP_TO_DATE
        }

        enum FileUnavailableDetails
        {
            INVALID_URI,
            NETWORK_UNREACHABLE,
            URI_NOT_FOUND,
            DOWNLOAD_FAILED
        }

        void onFileReady(Uri uri, DownloadItem downloadItem, FileReadyDetails details);

        void onFileUnavailable(Uri uri, FileUnavailableDetails details);
    }

    /**
     * Used for both connecting and reading, so a server that stays silent for 15 seconds ends in
     * SocketTimeoutException and NETWORK_UNREACHABLE.
     */
    private static final int TIMEOUT_MS = 15000;
    private final File mCacheDir;

    public DownloadService(File cacheDir)
    {
        mCacheDir = cacheDir;
    }

    public void download(Uri uri, DownloadFlag flag, CacheType cacheType, IListener listener)
    {
        // A null URI counts as invalid: its scheme is taken as null, which matches neither http
        // nor https. The comparison ignores case, so HTTPS passes.
        String scheme = (uri == null) ? null : uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
        {
            listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.INVALID_URI);
            return;
        }

        // Example: a URI under CONFIGFILES lands in <cacheDir>/configfiles/<40 hex digits>. The
        // same URI text always gives the same file, so repeated downloads reuse it.
        File cacheFile = new File(new File(mCacheDir, cacheType.name().toLowerCase(Locale.ROOT)), fileName(uri));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The header is sent only when it is asked for and a cached copy exists. The file's
            // time is the server's Last-Modified, set after the previous 200.
            if (flag == DownloadFlag.CHECK_FOR_UPDATE && cacheFile.exists())
            {
                connection.setIfModifiedSince(cacheFile.lastModified());
            }

            // getResponseCode opens the connection, so connect and host failures surface here and
            // land in the catch blocks below.
            int responseCode = connection.getResponseCode();
            // On a 304 the file is left untouched, and its current copy is handed on.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                listener.onFileReady(uri, new DownloadItem(uri, cacheFile), IListener.FileReadyDetails.CACHED_COPY_UP_TO_DATE);
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
            {
                listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.URI_NOT_FOUND);
            }
            else if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // Any other code but 200, such as 500, counts as a failed download and leaves the
                // cache as it was.
                listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.DOWNLOAD_FAILED);
            }
            else
            {
                // The body goes to a temporary file first, so a failed download leaves the
                // cached copy whole.
                cacheFile.getParentFile().mkdirs();
                // The part file sits beside the cache file, so the move below stays within one
                // folder.
                File partFile = new File(cacheFile.getPath() + ".part");
                try (InputStream in = connection.getInputStream())
                {
                    Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // This runs only once the whole body is in the part file, which is then renamed
                // over any older copy.
                Files.move(partFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The server's time stamp is what the next If-Modified-Since asks about.
                if (connection.getLastModified() > 0)
                {
                    cacheFile.setLastModified(connection.getLastModified());
                }
                listener.onFileReady(uri, new DownloadItem(uri, cacheFile), IListener.FileReadyDetails.DOWNLOADED);
            }
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            // Covers URIs that pass the scheme check but are still rejected when the URL is built
            // or the connection is opened.
            listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.INVALID_URI);
        }
        catch (UnknownHostException | ConnectException | SocketTimeoutException e)
        {
            // These are subclasses of IOException, so they must be caught before the general
            // block. Any other IOException, such as a stream that breaks mid-body, counts as a
            // failed download.
            listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.NETWORK_UNREACHABLE);
        }
        catch (IOException e)
        {
            listener.onFileUnavailable(uri, IListener.FileUnavailableDetails.DOWNLOAD_FAILED);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String fileName(Uri uri)
    {
        try
        {
            // SHA-1 of the URI's UTF-8 text. BigInteger with signum 1 reads the 20 bytes as a
            // positive number.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            // %040x pads with leading zeros to 40 hex digits, so a digest that starts with a zero
            // byte still gives a name of the same length.
            return String.format("%040x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
