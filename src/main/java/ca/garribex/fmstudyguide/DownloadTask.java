/*
 * Background worker that downloads each given DownloadData over HTTP into that data's already open
 * output stream. doInBackground runs the transfers one after another on a worker thread and
 * collects one result per item. Throttled percentage updates and the final results are handed back
 * on the main thread, where each DownloadData forwards them to its listener. A cancelled task
 * delivers its results through onCancelled instead of onPostExecute, so results reach listeners
 * whether or not the task was cancelled.
 */
package ca.garribex.fmstudyguide;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Inputs are DownloadData items, progress values are pairs of an item and its whole percent, and
 * the result is one pair of item and outcome per input.
 */
public class DownloadTask extends AsyncTask<DownloadData, Pair<DownloadData, Integer>, Pair<DownloadData, DownloadListener.DownloadResult>[]>
{
    /**
     * Each pair is reported through its own DownloadData; pairs missing either the data or the
     * result are skipped.
     */
    private void deliverResults(Pair<DownloadData, DownloadListener.DownloadResult>[] results)
    {
        // A run with no items returns null, so there is nothing to deliver.
        int count = (results == null) ? 0 : results.length;
        for(int i=0; i<count; i++)
        {
            Pair<DownloadData, DownloadListener.DownloadResult> current = results[i];
            DownloadData currentData = current.first;
            DownloadListener.DownloadResult currentResult = current.second;
            if((currentData == null) || (currentResult == null))
                continue;
            currentData.reportResult(currentResult);
        }
    }

    /**
     * Never throws: a null item or URL, no HTTP connection or a non-200 status, a missing output
     * stream, cancellation and IO errors each end in a failure result, and only a read that runs
     * to the end of the body gives Success.
     */
    private DownloadListener.DownloadResult downloadFile(DownloadData data)
    {
        if(data == null)
            return DownloadListener.DownloadResult.Failed_InvalidData;
        URL url = data.getUrl();
        if(url == null)
            return DownloadListener.DownloadResult.Failed_InvalidURL;
        HttpURLConnection conn = null;
        try
        {
            conn = AppUtils.castTo(url.openConnection(), HttpURLConnection.class);
            if(conn == null)
                return DownloadListener.DownloadResult.Failed_ConnectionError;
            // Asking for the identity encoding keeps the body uncompressed, so the bytes read
            // match the content length used for progress.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Any status other than 200 OK, such as 206 or 404, is treated as a connection error.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return DownloadListener.DownloadResult.Failed_ConnectionError;
            FileOutputStream output = data.getOutputStream();
            if(output == null)
                return DownloadListener.DownloadResult.Failed_IOError;
            byte[] buffer = new byte[4096];
            InputStream stream = conn.getInputStream();
            // The length is -1 when the server does not send one; then no progress is published,
            // only the final result.
            int totalLength = conn.getContentLength();
            int totalRead = 0;
            int lastIntProgress = 0;
            for(;;)
            {
                // Cancellation is checked before each 4096-byte read, so a cancel takes effect
                // within one buffer unless the read itself blocks; bytes already written stay in
                // the file.
                if(isCancelled())
                    return DownloadListener.DownloadResult.Failed_Cancelled;
                int numRead = stream.read(buffer);
                if(numRead > 0)
                {
                    output.write(buffer, 0, numRead);
                    totalRead += numRead;
                    if(totalLength > 0)
                    {
                        // Long arithmetic keeps the product from overflowing on large files; e.g.
                        // 6,000 of 8,000 bytes gives 600,000 / 8,000 = 75. Only a change in the
                        // whole percent is published, so each file posts one update per percent
                        // step.
                        int currentIntProgress = (int)((totalRead * 100L) / totalLength);
                        if(currentIntProgress != lastIntProgress)
                        {
                            publishProgress(Pair.create(data, currentIntProgress));
                            lastIntProgress = currentIntProgress;
                        }
                    }
                }
                else
                    break;
            }
            // Closing here pushes the data to disk on success; closing a FileOutputStream that is
            // already closed again has no effect.
            output.flush();
            output.close();
        }
        catch (IOException e)
        {
            return DownloadListener.DownloadResult.Failed_IOError;
        }
        finally
        {
            if(conn != null)
                conn.disconnect();
            // The file is opened with the DownloadData, so it is closed here on every path too.
            AppUtils.closeQuietly(data.getOutputStream());
        }
        return DownloadListener.DownloadResult.Success;
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested; results hold
     * Failed_Cancelled for items not yet started, or whatever the running item ended with.
     */
    @Override
    protected void onCancelled(Pair<DownloadData, DownloadListener.DownloadResult>[] results)
    {
        deliverResults(results);
    }

    /**
     * Items are processed in order; once the task is cancelled, each remaining item is marked
     * Failed_Cancelled without opening a connection.
     */
    @Override
    protected Pair<DownloadData, DownloadListener.DownloadResult>[] doInBackground(DownloadData... params)
    {
        int numParams = (params == null) ? 0 : params.length;
        if(numParams <= 0)
            return null;
        Pair<DownloadData, DownloadListener.DownloadResult>[] results = new Pair[numParams];
        for(int i=0; i<numParams; i++)
        {
            DownloadData current = params[i];
            DownloadListener.DownloadResult currentResult;
            currentResult = isCancelled() ? DownloadListener.DownloadResult.Failed_Cancelled : downloadFile(current);
            results[i] = Pair.create(current, currentResult);
        }
        return results;
    }

    @Override
    protected void onPostExecute(Pair<DownloadData, DownloadListener.DownloadResult>[] results)
    {
        deliverResults(results);
    }

    /**
     * Runs on the main thread with the whole percentages from downloadFile; each is scaled to a
     * fraction, e.g. 75 becomes 0.75, and clamped so a body longer than its declared length still
     * reports at most 1.0.
     */
    @Override
    protected void onProgressUpdate(Pair<DownloadData, Integer>... progress)
    {
        int numProgress = progress.length;
        for(int i=0; i<numProgress; i++)
        {
            Pair<DownloadData, Integer> current = progress[i];
            DownloadData currentData = current.first;
            Integer currentProgress = current.second;
            if((currentData == null) || (currentProgress == null))
                continue;
            float currentFloatProgress = ((float)currentProgress) / 100.0f;
            currentFloatProgress = AppUtils.clampFloat(currentFloatProgress, 0.0f, 1.0f);
            currentData.reportProgress(currentFloatProgress);
        }
    }
}
