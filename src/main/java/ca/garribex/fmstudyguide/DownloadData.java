/*
 * Holds everything about one download request: the local file name, the source URL, the caller's
 * request code and description, the listener to notify, and an output stream opened when the
 * object is built. The download worker writes to that stream and reports progress and its final
 * result back through the stored listener.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A class which contains information for a specific download, and related information.
 */

public class DownloadData
{
    private String fileName = null;
    private URL url = null;
    private int requestCode = 0;
    private String description = null;
    private DownloadListener listener = null;
    private FileOutputStream outputStream = null;

    /**
     * The destination is resolved under the app's private files directory, with any missing parent
     * folders created, and opened at once, so an existing file at that path is truncated before
     * any data arrives. If the context or path is null, or opening fails, the stream stays null
     * and a download using this object cannot write and ends in a failure result.
     */
    public DownloadData(Context context, String localPath, URL remoteURL, int requestCode, String description, DownloadListener callback)
    {
        fileName = localPath;
        url = remoteURL;
        this.requestCode = requestCode;
        this.description = description;
        listener = callback;
        outputStream = null;
        if((context != null) && (fileName != null))
        {
            try
            {
                File destinationFile = new File(context.getFilesDir(), fileName);
                File folder = destinationFile.getParentFile();
                if((folder != null) && !folder.exists())
                    folder.mkdirs();
                outputStream = new FileOutputStream(destinationFile);
            }
            catch (IOException e)
            {
                Log.e("DownloadData", e.toString());
            }
        }
    }

    /**
     * Null when the constructor could not open the file; the download task writes through this
     * stream and closes it.
     */
    public FileOutputStream getOutputStream()
    {
        return outputStream;
    }

    /**
     * With a null listener, progress and result reports do nothing.
     */
    public void reportProgress(float progress)
    {
        if (listener != null)
            listener.onProgress(this, progress);
    }

    public void reportResult(DownloadListener.DownloadResult result)
    {
        if (listener != null)
            listener.onComplete(this, result);
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getDescription()
    {
        return description;
    }

    public URL getUrl()
    {
        return url;
    }

    public int getRequestCode()
    {
        return requestCode;
    }
}
