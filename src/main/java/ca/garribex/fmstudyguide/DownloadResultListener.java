package ca.garribex.fmstudyguide;

import android.content.Context;
import android.widget.Toast;

import java.util.Formatter;
import java.util.Locale;

// This listens for completed download progress and updates the podcast download status.
public class DownloadResultListener implements DownloadListener {

  private Context context = null;

  public DownloadResultListener(Context appContext) {
    context = appContext;
  }

  // Display an error toast message.
  private void showToast(String message) {
    if (context != null) {
      Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  @Override
  public void onProgress(DownloadData item, float progress) {
    // The state of a podcast does not require tracking progress in the podcast object.
  }

  @Override
  public void onComplete(DownloadData item, DownloadResult result) {

    // item must not be null. Without a file name there is nothing to match, so nothing changes.
    String filePath = item.getFileName();
    if (filePath == null) return;

    // Locate this podcast in the podcast list based on its file path.
    boolean foundPodcast = false;
    // Every podcast whose audio path equals the file name is updated. The loop does not stop at
    // the first match.
    for (PodcastGroup group : AppData.getInstance().getPodcasts()) {
      for (Podcast podcast : group.getPodcasts()) {
        if (podcast == null) continue;
        if (filePath.equals(podcast.getAudioPath())) {
          if (result == DownloadResult.Success) {
            // This podcast is now downloaded.
            podcast.setFailed(false);
            // On success, the podcast state becomes the request code carried by the download.
            podcast.setProgress(item.getRequestCode());
            // Only successes trigger a save, so a failed flag set below is not saved by this call.
            foundPodcast = true;
          } else {
            // Set the download error flag. Keep the same state.
            podcast.setFailed(true);

            // Display a generic failure notice for any errors other than cancellation.
            if (result != DownloadResult.Failed_Cancelled && context != null) {
              String failedMessage = context.getResources().getString(
                  R.string.generic_download_failed_message);
              StringBuilder messageBuilder = new StringBuilder();
              // The failure string is a format string that receives the item description as its
              // first argument.
              Formatter formatter = new Formatter(messageBuilder, Locale.CANADA);
              formatter.format(failedMessage, item.getDescription());
              showToast(messageBuilder.toString());
            }
          }
        }
      }
    }

    if (foundPodcast) AppData.getInstance().savePodcasts();
  }
}
