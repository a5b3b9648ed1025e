/*
 * Keeps one shared registry of running downloads, each stored as a task paired with its
 * DownloadData, plus a list of listeners. download starts a DownloadTask with the manager itself
 * set as the data's listener, so every progress and completion report passes through here and is
 * forwarded to every registered listener. Downloads are keyed by local file name: a second request
 * for a file already in the registry is ignored, and an entry stays until its completion report
 * removes it. Each list is guarded by locking on the list object itself.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A singleton which manages all file download requests
 */

public class DownloadManager implements DownloadListener
{
    private static DownloadManager instance = null;

    private ArrayList<DownloadListener> listeners = null;
    private ArrayList<Pair<DownloadTask, DownloadData>> tasks = null;

    private DownloadManager()
    {
        listeners = new ArrayList<DownloadListener>();
        tasks = new ArrayList<Pair<DownloadTask, DownloadData>>();
    }

    public static DownloadManager getInstance()
    {
        if(instance == null)
            instance = new DownloadManager();
        return instance;
    }

    public void addListener(DownloadListener listener)
    {
        if(listener == null)
            return;
        synchronized(listeners)
        {
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Finds the first registered download whose file name equals outputFile and asks its task to
     * cancel, with interruption. The entry is removed only when the task later reports its result,
     * so the registry still holds it when this returns true.
     */
    public boolean cancel(String outputFile)
    {
        if(outputFile == null)
            return false;
        boolean foundDownload = false;
        synchronized(tasks)
        {
            for(Pair<DownloadTask, DownloadData> currentPair : tasks)
            {
                DownloadTask currentTask = currentPair.first;
                DownloadData currentData = currentPair.second;
                if((currentTask == null) || (currentData == null))
                    continue;
                String currentFile = currentData.getFileName();
                // The flag is recomputed on each pass, so it ends true only when the loop breaks
                // on a match.
                foundDownload = (currentFile != null) && outputFile.equals(currentFile);
                if(foundDownload)
                {
                    currentTask.cancel(true);
                    break;
                }
            }
        }
        return foundDownload;
    }

    /**
     * A remote path that is not a well-formed URL returns false without starting anything.
     */
    public boolean download(Context context, String localPath, String remotePath, int requestCode, String description)
    {
        try
        {
            URL url = new URL(remotePath);
            return download(context, localPath, url, requestCode, description);
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }

    /**
     * Returns false only for null arguments. A path that is already downloading returns true
     * without starting anything, so callers cannot tell a new download from one already running.
     * The entry is registered before the task starts, so isDownloading and cancel see it at once.
     */
    public boolean download(Context context, String localPath, URL remoteURL, int requestCode, String description)
    {
        if((context == null) || (localPath == null) || (remoteURL == null))
            return false;
        if(isDownloading(localPath))
        {
            Log.d("DownloadManager", "Ignoring download of file: " + localPath);
            return true;
        }
        DownloadData newData = new DownloadData(context, localPath, remoteURL, requestCode, description, this);
        DownloadTask newTask = new DownloadTask();
        synchronized(tasks)
        {
            tasks.add(Pair.create(newTask, newData));
        }
        // The shared thread-pool executor lets several downloads run in parallel instead of
        // queueing on AsyncTask's default serial executor.
        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newData);
        return true;
    }

    /**
     * Matches on local file name only, so two different URLs aimed at the same file count as the
     * same download.
     */
    public boolean isDownloading(String outputFile)
    {
        if(outputFile == null)
            return false;
        boolean foundDownload = false;
        synchronized(tasks)
        {
            for(Pair<DownloadTask, DownloadData> currentPair : tasks)
            {
                DownloadData currentData = currentPair.second;
                if(currentData == null)
                    continue;
                String currentFile = currentData.getFileName();
                foundDownload = (currentFile != null) && outputFile.equals(currentFile);
                if(foundDownload)
                    break;
            }
        }
        return foundDownload;
    }

    /**
     * Reached through DownloadData.reportResult on the main thread once a task ends. Every
     * registry pair holding this exact DownloadData instance (compared by identity) is removed,
     * which frees the file name for a new download, before the result is forwarded.
     */
    public void onComplete(DownloadData data, DownloadResult result)
    {
        synchronized(tasks)
        {
            Iterator<Pair<DownloadTask, DownloadData>> iterator = tasks.iterator();
            while (iterator.hasNext())
            {
                Pair<DownloadTask, DownloadData> currentPair = iterator.next();
                if((currentPair != null) && (currentPair.second == data))
                    iterator.remove();
            }
        }
        ArrayList<DownloadListener> listeners = null;
        synchronized(this.listeners)
        {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during its callback without disturbing the iteration.
            listeners = new ArrayList<DownloadListener>(this.listeners);
        }
        for(DownloadListener currentListener : listeners)
            currentListener.onComplete(data, result);
    }

    /**
     * Forwarded unchanged; progress arrives here already scaled to a fraction from 0 to 1.
     */
    public void onProgress(DownloadData data, float progress)
    {
        ArrayList<DownloadListener> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<DownloadListener>(this.listeners);
        }
        for(DownloadListener currentListener : listeners)
            currentListener.onProgress(data, progress);
    }

    public void removeListener(DownloadListener listener)
    {
        if(listener == null)
            return;
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
}
