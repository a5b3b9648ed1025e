/*
 * Drives one podcast row in a list. It binds a Podcast, works out whether the audio is local,
 * remote, downloading or failed, and shows the matching buttons, progress and context-menu label.
 * bind stores the podcast and calls refreshState, which registers this holder with the shared
 * DownloadManager while a download for the podcast's audio path is running. Download callbacks are
 * matched to the row by comparing the file name with that path. onTap and onClick open or close
 * the context menu, open the podcast screen, toggle the flag, or start, retry or cancel a
 * download, and then call refreshState.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PodcastViewHolder extends ContextMenu implements View.OnClickListener, DownloadListener {
    private MainActivity mainActivity = null;
    /**
     * The row's download-related state, separate from Podcast.PodcastState, which tracks the flag.
     * Only refreshState sets it.
     */
    private PodcastState state = PodcastState.RemotePodcast;
    private TextView titleView = null;
    private ImageButton flagButton = null;
    private ImageButton downloadButton = null;
    private ImageButton retryButton = null;
    private ImageView progressImage = null;
    private TextView progressText = null;
    private Button menuButton = null;
    /**
     * Loaded once per holder; onProgress shows its frames one at a time to match the progress,
     * instead of playing them as an animation.
     */
    private AnimationDrawable progressAnimation = null;
    private Podcast podcast = null;

    public PodcastViewHolder(Context context, View view) {
        super(view, R.id.layout_context_menu);

        mainActivity = AppUtils.castTo(context, MainActivity.class);
        progressAnimation = AppUtils.castTo(context.getResources().getDrawable(R.drawable.animation_download_progress), AnimationDrawable.class);

        if (view != null) {

            titleView = AppUtils.castTo(view.findViewById(R.id.textview_name), TextView.class);
            flagButton = AppUtils.castTo(view.findViewById(R.id.button_flag_filter), ImageButton.class);
            downloadButton = AppUtils.castTo(view.findViewById(R.id.button_start_download), ImageButton.class);
            retryButton = AppUtils.castTo(view.findViewById(R.id.button_retry_download), ImageButton.class);
            progressImage = AppUtils.castTo(view.findViewById(R.id.imageview_download_progress), ImageView.class);
            progressText = AppUtils.castTo(view.findViewById(R.id.textview_download_progress), TextView.class);
            menuButton = AppUtils.castTo(view.findViewById(R.id.button_context_menu), Button.class);

            if (flagButton != null) {

                flagButton.setOnClickListener(this);

            }

            if (downloadButton != null) {

                downloadButton.setOnClickListener(this);

            }

            if (retryButton != null) {

                retryButton.setOnClickListener(this);

            }

            if (menuButton != null) {

                menuButton.setOnClickListener(this);

            }

        }

    }

    private enum PodcastState {
        LocalPodcast, RemotePodcast, DownloadingPodcast, DownloadFailed
    }

    /**
     * Cancels by the podcast's audio path and stops listening. The row's state stays as it was
     * until refreshState runs, as it does right after a menu click.
     */
    private void cancelDownload() {

        if (podcast != null) {

            String path = podcast.getAudioPath();
            DownloadManager.getInstance().cancel(path);
            DownloadManager.getInstance().removeListener(this);

        }

    }

    /**
     * The checks run in order, so a playable podcast counts as local even while a download is
     * listed for it, and a running download wins over a recorded failure. A podcast that is
     * complete and not playable, downloading or failed also counts as local.
     */
    private void refreshState() {

        if (podcast == null) return;

        if (podcast.isPlayable()) {

            state = PodcastState.LocalPodcast;

        }
        else if (DownloadManager.getInstance().isDownloading(podcast.getAudioPath())) {

            state = PodcastState.DownloadingPodcast;
            // This registers the holder even when it did not start the download, so a row bound to
            // a podcast whose download is already running still gets progress.
            DownloadManager.getInstance().addListener(this);

        }
        else if (podcast.isDownloadFailed()) {

            state = PodcastState.DownloadFailed;

        }
        else if (!podcast.isComplete()) {

            state = PodcastState.RemotePodcast;

        }
        else {

            state = PodcastState.LocalPodcast;

        }

        if (flagButton != null) {

            boolean visible = (state == PodcastState.LocalPodcast && podcast.getState() == Podcast.PodcastState.Flagged);

            flagButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        if (downloadButton != null) {

            boolean visible = (state == PodcastState.RemotePodcast);

            downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        if (retryButton != null) {

            boolean visible = (state == PodcastState.DownloadFailed);

            retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        // Progress views are hidden and cleared on every refresh and reappear only with the next
        // onProgress call for this podcast.
        if (progressImage != null) {

            progressImage.setVisibility(View.GONE);

        }

        if (progressText != null) {

            progressText.setVisibility(View.GONE);
            progressText.setText("");

        }

        if (menuButton != null) {

            String text = null;

            switch (state) {

                case LocalPodcast:
                    // The label names the action the menu button will take: a flagged podcast
                    // offers to unflag, and any other podcast offers to flag.
                    text = (podcast.getState() == Podcast.PodcastState.Flagged ? AppUtils.unflaggedText : AppUtils.flaggedText);
                    break;

                case RemotePodcast:
                    text = AppUtils.startDownloadText;
                    break;

                case DownloadingPodcast:
                    text = AppUtils.cancelDownloadText;
                    break;

                case DownloadFailed:
                    text = AppUtils.retryDownloadText;
                    break;

            }

            if (text != null) {

                menuButton.setText(text);

            }

        }

    }

    private void startDownload() {

        if (podcast == null) return;

        String path = podcast.getAudioPath();
        String url = podcast.getUrl();
        int requestCode = podcast.getGoal();
        // The title is wrapped in single quotes, so a title Intro becomes 'Intro'.
        String description = "'" + podcast.getTitle() + "'";

        // The listener is added only when the download actually starts, and only with both a path
        // and a remote address.
        if (path != null && url != null && DownloadManager.getInstance().download(mainActivity, path, url, requestCode, description)) {

            DownloadManager.getInstance().addListener(this);

        }

    }

    @Override
    public void onProgress(DownloadData downloadData, float progress) {

        // Progress is ignored unless this row is downloading and the callback's file name equals
        // its podcast's audio path, since the callback may be for another file.
        if (state != PodcastState.DownloadingPodcast ||
                downloadData == null || podcast == null ||
                downloadData.getFileName() == null || !downloadData.getFileName().equals(podcast.getAudioPath())) return;

        if (progressImage != null && progressAnimation != null && progressAnimation.getNumberOfFrames() > 0) {

            int frameCount = progressAnimation.getNumberOfFrames();
            int frameIndex = 0;
            // Frames are spread evenly over 0 to 1 and the progress is rounded to the nearest one.
            // With 5 frames the step is 0.25, so progress 0.6 gives (0.6 + 0.125) / 0.25 = 2.9,
            // which is frame 2. With one frame the step is 1, and the clamp keeps the index at 0.
            float step = (frameCount > 1 ? 1.0f / (float)(frameCount - 1) : 1.0f);

            if (step > 0.0f) {

                frameIndex = (int)((progress + (step * 0.5f)) / step);

            }

            frameIndex = AppUtils.clampInt(frameIndex, 0, frameCount - 1);

            progressImage.setVisibility(View.VISIBLE);
            progressImage.setImageDrawable(progressAnimation.getFrame(frameIndex));

        }

        if (progressText != null) {

            // The percentage is truncated and capped at 99, so 0.999 and 1.0 both show 99.
            Integer progressInt = new Integer((int)(progress * 100.0f));
            progressInt = AppUtils.clampInt(progressInt, 0, 99);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(progressInt.toString());

        }

    }

    @Override
    public void onComplete(DownloadData downloadData, DownloadResult downloadResult) {

        if (downloadData == null || podcast == null ||
            downloadData.getFileName() == null || !downloadData.getFileName().equals(podcast.getAudioPath())) return;

        // Listening stops once this podcast's download ends, whatever its result, and refreshState
        // then reads the new state from the podcast.
        DownloadManager.getInstance().removeListener(this);
        refreshState();

    }

    public void bind(Podcast podcast) {

        this.podcast = podcast;

        if (titleView != null && podcast != null) {

            titleView.setText(podcast.getTitle());

        }

        refreshState();

    }

    @Override
    protected void onTap() {

        // A tap first closes an open menu. Otherwise a local podcast opens PodcastFragment with
        // its index, and any other state opens the menu.
        if (isOpen()) {

            setOpen(false, true);

        }
        else if (podcast == null || mainActivity == null) {

            return;

        }
        else {

            switch (state) {

                case LocalPodcast:

                    Bundle arguments = new Bundle();

                    arguments.putInt("Index", podcast.getIndex());
                    mainActivity.showFragment(PodcastFragment.class, arguments);

                    break;

                case RemotePodcast:
                case DownloadingPodcast:
                case DownloadFailed:

                    setOpen(true, true);
                    break;

            }

        }

    }

    /**
     * Removes the listener only when the row is in the downloading state, the state in which
     * refreshState registers it.
     */
    public void stopDownloadUpdates() {

        if (state == PodcastState.DownloadingPodcast) {

            DownloadManager.getInstance().removeListener(this);

        }

    }

    @Override
    public void onClick(View view) {

        // A flag-button click (only with a podcast bound) or a retry-button click falls through to
        // open the menu. The download button starts a download at once. The menu button runs the
        // action for the current state and then closes the menu.
        if (view == flagButton) {

            if (podcast == null) return;

        }
        else if (view == downloadButton) {

            startDownload();
            refreshState();
            return;

        }
        else if (view == retryButton) {

            // Opens the menu below.

        }
        else if (view == menuButton) {

            if (podcast == null) return;

            switch (state) {

                case LocalPodcast:

                    podcast.toggleFlag();
                    break;

                case DownloadFailed:

                    podcast.setFailed(false);
                    // No break here; we want to execute the lines in the next case,
                    // as well as those in this case.

                case RemotePodcast:

                    startDownload();
                    break;

                case DownloadingPodcast:

                    cancelDownload();
                    break;

            }

            // After every menu action the menu is closed and the row refreshed, so the label and
            // buttons match the new flag or download state.
            setOpen(false, true);
            refreshState();

            return;

        }
        else {

            return;

        }

        setOpen(true, true);

    }

}
