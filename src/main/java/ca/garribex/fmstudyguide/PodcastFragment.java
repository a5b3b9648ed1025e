package ca.garribex.fmstudyguide;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

// ============================================================================
public class PodcastFragment extends BaseFragment
	implements View.OnClickListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
			SeekBar.OnSeekBarChangeListener
{
// Constructors
	public PodcastFragment()
	{
		super();

	// Initialize the builder required by the html formatter
		htmlBuilder = new StringBuilder();
		// A single builder and formatter are shared by showPodcast, buildDescriptionHtml and
		// updateTimeLabel. Each use clears the builder with setLength(0) before formatting and
		// reads it before the next use.
		htmlFormatter = new Formatter(htmlBuilder, Locale.CANADA);

	// Initialize handlers
		progressTicker = new Runnable()
		{
			@Override
			public void run()
			{
				// Re-posts itself every 500 ms while the view exists. cancelProgressUpdates
				// removes the pending run.
				updateProgress();

				View view = getView();

				if (view != null) {
					view.postDelayed(this, 500);
				}
			}
		};
	}

// Fields
	private TextView titleView = null;
	private SeekBar seekBar = null;
	private TextView timeLabel = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton flagButton = null;
	private WebView subtitleView = null;

	private StringBuilder htmlBuilder = null;
	private Formatter htmlFormatter = null;

	private Podcast podcast = null;
	private MediaPlayer mediaPlayer = null;

	private Runnable progressTicker = null;
	private boolean playing = false;
	private boolean seeking = false;

// Internal methods
	/** Creates a new MediaPlayer instance and initializes it with callback handlers and data from the given path.
	 * @param path Path to the file from which to stream audio or video.
	 * @param assets If true, the audio will be streamed from assets rather than internal storage.
	 * @return A new MediaPlayer instance, or null if the stream could not be created. */
	private MediaPlayer createPlayer(String path, boolean assets)
	{
		// Returns null when there is no activity, the file is missing or empty, or opening and
		// preparing throws IOException. Callers must null-check mediaPlayer.
		MediaPlayer player = null;
		Context context = getMainActivity();

		if (context == null) {
			return player;
		}

		try
		{
			if (assets)
			{
				AssetFileDescriptor fd = context.getAssets().openFd(path);
				FileDescriptor fileDescriptor = fd.getFileDescriptor();
				// An asset is a region inside a larger file, so the offset and length must be
				// passed along with the descriptor.
				long startOffset = fd.getStartOffset(), length = fd.getLength();

				player = new MediaPlayer();
				try {
					player.setDataSource(fileDescriptor, startOffset, length);
				} finally {
					// The player keeps its own copy of the descriptor.
					fd.close();
				}
				player.prepare();
			}
			else
			{
				File file = new File(context.getFilesDir(), path);

				if (file.exists() && (file.length() > 0))
				{
					Uri uri = Uri.fromFile(file);

					player = new MediaPlayer();
					player.setDataSource(context, uri);
					player.prepare();
				}
			}

			if (player == null) {
				return player;
			}
		}
		catch (IOException ex) {
			// A player that failed to open or prepare cannot play, so it is freed.
			releasePlayer(player);
			return null;
		}

		// Volume and listeners are set only on a successfully prepared player.
		player.setVolume(1, 1);
		player.setOnSeekCompleteListener(this);
		player.setOnErrorListener(this);

		return player;
	}

	/**
	 * Returns the first podcast with a matching index across all groups, or null if none matches.
	 */
	private static Podcast findPodcastByIndex(int index)
	{
		ArrayList<PodcastGroup> podcastGroups = AppData.getInstance().getPodcasts();

		if ((podcastGroups != null) && (podcastGroups.size() > 0))
		{
			for (PodcastGroup group : podcastGroups)
			{
				ArrayList<Podcast> podcasts = (group != null) ? group.getPodcasts() : null;

				if ((podcasts != null) && (podcasts.size() > 0))
				{
					for (Podcast podcast : podcasts)
					{
						if ((podcast != null) && (podcast.getIndex() == index)) {
							return podcast;
						}
					}
				}
			}
		}

		return null;
	}

	/** Frees all resources used by a given media player instance.
	 * @param player Instance of the media player to release. */
	private void releasePlayer(MediaPlayer player)
	{
		if (player != null)	{
			player.release();
		}
	}

	private void setSelectedState(View view, boolean value)
	{
		if (view != null) {
			view.setSelected(value);
		}
	}

	/** Creates a media player for the given podcast and displays some of its metadata.
	 * @param podcast Podcast to display in this view. */
	private void showPodcast(Podcast podcast)
	{
		this.podcast = podcast;

	// Free resources from the current podcast
		cancelProgressUpdates();

		releasePlayer(mediaPlayer);
		mediaPlayer = null;

	// Create a player for the new podcast and show its metadata
		if (this.podcast != null)
		{
			// Sections are loaded only to build the description and are released again below.
			// Afterwards getSections returns null, so buildDescriptionHtml works only between
			// these two calls.
			this.podcast.loadSections(getMainActivity());
			// A playable podcast streams from assets. Otherwise the same relative path is looked
			// up under internal storage.
			mediaPlayer = createPlayer(this.podcast.getAudioPath(), this.podcast.isPlayable());

			if (titleView != null) {
				titleView.setText(this.podcast.getTitle());
			}

			if (subtitleView != null)
			{
				// This must run before the builder is cleared below, because buildDescriptionHtml
				// writes into the same htmlBuilder.
				String html = buildDescriptionHtml();
				htmlBuilder.setLength(0);

				htmlFormatter.format("<!doctype html><html><head><style>body { font-family: &quot;Droid Sans&quot;;"
					+ " font-style: normal; font-size: %dpx; color:#333333 } ul { padding-left: 10px; }"
					+ " emph { color: #4f2b8a; font-weight: bold; }"
					+ "</style></head><body>%s</body></html>",
					14, html);

				subtitleView.loadDataWithBaseURL("file:///android_asset/", htmlBuilder.toString(), "text/html",
					"UTF-8", null);
				subtitleView.setBackgroundColor(Color.TRANSPARENT);
			}

		// Set the flagged state of the podcast
			setSelectedState(flagButton, (this.podcast.getState() == Podcast.PodcastState.Flagged));

		// Release sections from memory or else they will continue to consume memory
			this.podcast.releaseSections();
		}

		setButtonVisible(playButton, true);
		setButtonVisible(pauseButton, false);

	// Reset the playing flag and update the display
		playing = false;
		seeking = false;
		updateTimeLabel();
	}

	/** Pauses the current playback (if applicable) and seeks to the specified time in seconds. Then begins playing
	 * the audio.
	 * @param time Time in seconds to seek to. */
	private void seekToSecond(int time)
	{
	// Pause the playback
		if (playing) {
			pausePlayback();
		}

	// Seek to the given time
		if ((mediaPlayer != null) && (seekBar != null))
		{
			float duration = mediaPlayer.getDuration();
			// Maps seconds onto the seek bar scale. For example, 90 s of 180,000 ms gives 0.5 and
			// a progress of 500000.
			float fraction = (duration > 0) ? AppUtils.clampFloat((float) (time * 1000) / duration, 0, 1) : 0;

		// Set the thumb's position
			seekBar.setProgress((int) (fraction * 1000000.0f));
			updateTimeLabel();
		}

	// Start playback by simulating a click of the play button
		onClick(playButton);
		startPlayback();
	}

// Internal methods
	private void setButtonVisible(View view, boolean value)
	{
		if (view != null) {
			view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private String buildDescriptionHtml()
	{
		StringBuilder sb = new StringBuilder();

	// Format the list of author/reviewer/speakers as a table
		if (podcast != null)
		{
			int authorCount = podcast.getAuthorCount();
			int reviewerCount = podcast.getReviewerCount();
			int speakerCount = podcast.getSpeakerCount();

			if ((authorCount > 0) || (reviewerCount > 0) || (speakerCount > 0))
			{
				sb.append("<table style=\"color: #949699;\">");

				if (authorCount > 0)
				{
					String label = (authorCount <= 1) ? "Author:" : "Authors:";
					String value = podcast.getAuthors();

					htmlBuilder.setLength(0);
					htmlFormatter.format("<tr><td style=\"vertical-align: top; padding-right: 10px;\">%s</td>"
						+ "<td>%s</td></tr>", label, value);
					sb.append(htmlBuilder.toString());
				}

				if (reviewerCount > 0)
				{
					String label = (reviewerCount <= 1) ? "Reviewer:" : "Reviewers:";
					String value = podcast.getReviewers();

					htmlBuilder.setLength(0);
					htmlFormatter.format("<tr><td style=\"vertical-align: top; padding-right: 10px;\">%s</td>"
						+ "<td>%s</td></tr>", label, value);
					sb.append(htmlBuilder.toString());
				}

				if (speakerCount > 0)
				{
					String label = (speakerCount <= 1) ? "Speaker:" : "Speakers:";
					String value = podcast.getSpeakers();

					htmlBuilder.setLength(0);
					htmlFormatter.format("<tr><td style=\"vertical-align: top; padding-right: 10px;\">%s</td>"
						+ "<td>%s</td></tr>", label, value);
					sb.append(htmlBuilder.toString());
				}

				sb.append("</table>\n<p>\n");
			}

		// Format the table of contents and descriptions
			ArrayList<LessonSection> sections = podcast.getSections();

			for (LessonSection section : sections)
			{
				if (section != null)
				{
					// The section time is truncated to whole seconds. For example, 125 becomes the
					// link "#125" and the label "(2:05)". Title and text are inserted into the
					// HTML as they are.
					int seconds = (int) section.getTime(), minutes = seconds / 60;

					htmlBuilder.setLength(0);
					htmlFormatter.format("<a style=\"text-decoration: none;\" href=\"fmstudyguide://podcast/goto#%d\">"
						+ "<emph>%s (%d:%02d)</emph>"
						+ "<img style=\"padding: 2px 8px; vertical-align: bottom;\" src=\"icon_open_purple.png\""
						+ " alt=\"Play\" height=\"16\" width=\"16\"/></a>\n"
						+ "<p>\n%s\n<p>\n",
						seconds, section.getTitle(), minutes, (seconds - (minutes * 60)), section.getText());
					sb.append(htmlBuilder.toString());
				}
			}
		}

		return sb.toString();
	}

	/** Pauses the current MediaPlayer playback and cancels any progress ticker callbacks. */
	private void pausePlayback()
	{
		cancelProgressUpdates();

		// Pauses only while playing, so repeated calls do nothing.
		if ((mediaPlayer != null) && playing)
		{
			mediaPlayer.pause();
			playing = false;
		}
	}

	/** Start the playback and schedules periodic updates to the playback seek bar and time label. */
	private void startPlayback()
	{
	// Pause the playback, if applicable
		pausePlayback();

	// Start playback
		if (mediaPlayer != null)
		{
			mediaPlayer.start();
			playing = true;

			// The start position comes from the seek bar, not the player. For example, 250000 on a
			// 200,000 ms track gives 50,000 ms, clamped to the duration.
			int seek = 0;

			if (seekBar != null)
			{
				float fraction = (float) seekBar.getProgress() / 1000000.0f;
				float duration = mediaPlayer.getDuration();
				seek = (int) AppUtils.clampFloat(fraction * duration, 0, duration);
			}

			mediaPlayer.seekTo(seek);
			scheduleProgressUpdates();
		}
	}

	/** Schedules periodic updates to the playback seek bar and time label in the media player UI. */
	private void scheduleProgressUpdates()
	{
		View view = getView();

		if ((view != null) && (progressTicker != null)) {
			view.postDelayed(progressTicker, 500);
		}
	}

	private void cancelProgressUpdates()
	{
		View view = getView();

		if ((view != null) && (progressTicker != null)) {
			view.removeCallbacks(progressTicker);
		}
	}

	/** Updates the seek bar position based on the state of the mediaPlayer (even if the playback is paused). */
	private void updateProgress()
	{
		float current = 0, duration = 0;

		if (mediaPlayer != null)
		{
			current = mediaPlayer.getCurrentPosition();
			duration = mediaPlayer.getDuration();
		}

		if (seekBar != null)
		{
			float fraction = (duration > 0) ? AppUtils.clampFloat(current / duration, 0, 1) : 0;

		// The podcast is considered broken into 10 different sections; mark the section containing this
		// position as done.
			if (podcast != null)
			{
				// fraction is in 0..1, for example 0.37 gives tenth 3. fraction 1.0 gives 10, which
				// markSectionDone ignores. A newly reached tenth is saved immediately.
				int index = (int) Math.floor(10.0f * fraction);
				podcast.markSectionDone(index);
			}

			seekBar.setProgress((int) (fraction * 1000000.0f));
		}

		updateTimeLabel();
	}

	/** Updates the time label in the media player UI. */
	private void updateTimeLabel()
	{
		// The current time is derived from the seek bar, so the label follows the thumb while it
		// is dragged. For example, 500000 of 245 s gives 122.5 s and "2:02 / 4:05".
		float duration = (mediaPlayer != null) ? (mediaPlayer.getDuration() / 1000.0f) : 0;
		float current = (seekBar != null) ? (((float) seekBar.getProgress() / 1000000.0f)
			* duration) : 0;

		if (timeLabel != null)
		{
			int currentMinutes = (int) (current / 60), durationMinutes = (int) (duration / 60);
			htmlBuilder.setLength(0);

			htmlFormatter.format("%d:%02d / %d:%02d",
				currentMinutes, (int) (current - (currentMinutes * 60.0f)),
				durationMinutes, (int) (duration - (durationMinutes * 60.0f)));
			timeLabel.setText(htmlBuilder.toString());
		}
	}

// Overrides
	@Override
	public void initialize(Bundle args)
	{
		// A missing "Index" gives -1, which matches no podcast, so showPodcast(null) just clears
		// the player.
		Podcast podcast = (args != null) ? findPodcastByIndex(args.getInt("Index", -1)) : null;

		showPodcast(podcast);
	}

	@Override
	protected void onActivityDetached()
	{
		cancelProgressUpdates();

		releasePlayer(mediaPlayer);
		mediaPlayer = null;

		playing = false;
		seeking = false;

		super.onActivityDetached();
	}

	@Override
	public void onClick(View view)
	{
		if (view == playButton)
		{
			startPlayback();
			setButtonVisible(playButton, false);
			setButtonVisible(pauseButton, true);
		}
		else if (view == pauseButton)
		{
			pausePlayback();
			setButtonVisible(playButton, true);
			setButtonVisible(pauseButton, false);
		}
		else if (view == flagButton)
		{
			if (podcast != null)
			{
				podcast.toggleFlag();
				flagButton.setSelected(podcast.getState() == Podcast.PodcastState.Flagged);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		View view = (inflater != null) ? inflater.inflate(R.layout.fragment_podcast, parent, false) : null;

	// Get references to all of the controls
		if (view != null)
		{
			titleView = AppUtils.castTo(view.findViewById(R.id.textview_podcast_title), TextView.class);
			seekBar = AppUtils.castTo(view.findViewById(R.id.seekbar_playback), SeekBar.class);
			timeLabel = AppUtils.castTo(view.findViewById(R.id.textview_playback_time_label), TextView.class);
			playButton = AppUtils.castTo(view.findViewById(R.id.button_play), ImageButton.class);
			pauseButton = AppUtils.castTo(view.findViewById(R.id.button_pause), ImageButton.class);
			flagButton = AppUtils.castTo(view.findViewById(R.id.button_flag), ImageButton.class);
			subtitleView = AppUtils.castTo(view.findViewById(R.id.webview_subtitle), WebView.class);
		}

	// Update the seek bar if it exists
		if (seekBar != null)
		{
			// 1,000,000 is the fixed scale behind every progress / 1000000 conversion in this
			// class.
			seekBar.setMax(1000000);
			seekBar.setOnSeekBarChangeListener(this);
		}

	// Configure the subtitle view as an HTML viewer
		if (subtitleView != null)
		{
			SchemeWebViewClient webViewClient = new SchemeWebViewClient("fmstudyguide");
			webViewClient.registerHandler("podcast", new SchemeWebViewClient.UrlHandler()
			{
				@Override
				public boolean handle(Uri uri)
				{
					String command = (uri != null) ? uri.getLastPathSegment() : null;

					if ((command != null) && command.equalsIgnoreCase("goto"))
					{
						String hash = uri.getFragment();

						if (hash != null)
						{
							try {
								// The fragment of a "goto" link is a time in seconds. Non-numeric
								// values are logged and the link is not handled.
								int seek = Integer.parseInt(hash);
								seekToSecond(seek);
								return true;
							}
							catch (NumberFormatException ex) {
								Log.e("PodcastFragment", "Unknown command received: " + uri.toString());
							}
						}
					}

					return false;
				}
			});

			subtitleView.setWebViewClient(webViewClient);
		}

	// Set the click listeners for the playback controls
		setClickListener(playButton, this);
		setClickListener(pauseButton, this);
		setClickListener(flagButton, this);

	// Initialize the fragment UI using arguments, if any were specified
		initialize(getArguments());

		return view;
	}

	@Override
	public void onDestroyView()
	{
	// Remove click listeners and listeners from the seekbar
		setClickListener(playButton, null);
		setClickListener(pauseButton, null);
		setClickListener(flagButton, null);

		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(null);
		}

		// Removed while getView still returns the view, so no tick runs after the player is released.
		cancelProgressUpdates();

		super.onDestroyView();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		Log.e("PodcastFragment", "Error playing mp3 for podcast " + ((podcast != null) ? podcast.getIndex() : -1)
			+ ": " + what + ", " + extra);

	// Stop playback
		playing = false;
		cancelProgressUpdates();
		setButtonVisible(playButton, true);
		setButtonVisible(pauseButton, false);

		if (mediaPlayer != null) {
			// Returning true marks the error as handled, so MediaPlayer does not report
			// completion. The reset instance stays in mediaPlayer.
			mediaPlayer.reset(); // stop playback
		}

		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags refresh the label here. Programmatic setProgress calls are followed by
		// an explicit updateTimeLabel.
		if (fromUser) {
			updateTimeLabel();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (seekBar != null)
		{
			// Each start shows position 0. The next play begins from the thumb position.
			seekBar.setProgress(0);
			updateTimeLabel();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Remembers whether audio was playing when the drag began, so releasing resumes only in
		// that case, from the dropped position.
		seeking = playing;
		pausePlayback();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seeking)
		{
			startPlayback();
			seeking = false;
		}
	}
}
// ============================================================================
