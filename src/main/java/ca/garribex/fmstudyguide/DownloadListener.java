/*
 * Callbacks for a download: progress as a fraction from 0 to 1 while it runs, then one final
 * outcome drawn from DownloadResult.
 */
package ca.garribex.fmstudyguide;

/**
 * A listener for download events.
 */

public interface DownloadListener {
    enum DownloadResult
    {
        Success,
        Failed_InvalidData,
        Failed_Cancelled,
        Failed_InvalidURL,
        Failed_ConnectionError,
        Failed_IOError,
    }

    void onProgress(DownloadData data, float progress);
    void onComplete(DownloadData data, DownloadResult result);
}
