/*
 * Robolectric tests of the podcast list and player: flagging a podcast from its row's swipe menu,
 * playing the bundled podcast and seeking through section links, recording the listened tenths,
 * downloading the remote podcast, and reading podcast save files of versions 2 and 3. Before each
 * test the media shadow is given a 15 s entry for the bundled asset and for the downloaded file,
 * so the player can prepare either one; after each test any stub server process is stopped. Tests
 * that check persistence call start() again and then look up Podcast objects by index through
 * podcast(). Download tests poll DownloadManager and idle the main looper until the background
 * task's result has been delivered.
 */
package ca.garribex.fmstudyguide;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

	/**
	 * LOCAL is bundled and has no download button; REMOTE is podcast 2, whose audio lives at
	 * podcasts/podcast_002.mp3 once downloaded.
	 */
	private static final String LOCAL = "Hypertension Basics";
	private static final String REMOTE = "Adult Immunization Review";
	/**
	 * Set only by the stub-server download test; stopServer ends it so that port 8765 is free for
	 * the tests that expect nothing to answer there.
	 */
	private Process server = null;

	@Before
	public void setUpMedia() throws IOException {
		// ShadowMediaPlayer only prepares sources it knows: the bundled asset (keyed by its offset,
		// as each openFd gives a new descriptor) and the downloaded file, both 15 s long.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("podcasts/podcast_001.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength()), new ShadowMediaPlayer.MediaInfo(15000, 0));
		// The media key built above depends only on the asset's offset, so the descriptor is not
		// needed after registration.
		afd.close();
		// Registered by URI even before the file exists, so tests that write or download the file
		// later find it preparable.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(downloaded())), new ShadowMediaPlayer.MediaInfo(15000, 0));
	}

	@After
	public void stopServer() throws InterruptedException {
		// waitFor after destroy makes sure the process has exited before the next test checks or
		// binds port 8765.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void listFlagsAPodcastFromTheSwipeMenuAndTheFlagSurvivesARestart() {
		MainActivity activity = openList();
		ListView list = list(activity);
		// Four entries, two of them the "Chronic Disease Care" and "Preventive Care" rows.
		assertEquals(4, list.getAdapter().getCount());
		assertNotNull(row(activity, "Chronic Disease Care"));
		assertNotNull(row(activity, "Preventive Care"));
		// The bundled podcast never needs downloading, so its row hides the download button.
		assertEquals(View.GONE, row(activity, LOCAL).findViewById(R.id.button_start_download).getVisibility());

		// With nothing flagged the filter shows the instructions instead of the list.
		View filter = currentFragment(activity).getView().findViewById(R.id.button_flag_filter);
		click(filter);
		assertEquals(View.VISIBLE, currentFragment(activity).getView().findViewById(R.id.layout_instructions).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		click(filter);

		View row = row(activity, LOCAL);
		View menu = row.findViewById(R.id.layout_context_menu);
		// Swipe from x = 300 to x = 100; the context menu slides in from the right, so its x drops
		// below the row's width.
		touch(activity, row, 300, 100);
		assertTrue(menu.getX() < row.getWidth());
		TextView menuButton = (TextView) row.findViewById(R.id.button_context_menu);
		assertEquals(activity.getString(R.string.context_flagged), menuButton.getText().toString());
		click(menuButton);
		// The row's flag icon shares the id button_flag_filter and becomes visible once the
		// podcast is flagged.
		assertEquals(View.VISIBLE, row.findViewById(R.id.button_flag_filter).getVisibility());

		// Restart, then filter on flags: two entries remain, "Chronic Disease Care" and LOCAL, and
		// REMOTE is gone.
		activity = openList(start());
		click(currentFragment(activity).getView().findViewById(R.id.button_flag_filter));
		assertEquals(2, list(activity).getAdapter().getCount());
		assertNotNull(row(activity, "Chronic Disease Care"));
		assertEquals(View.VISIBLE, row(activity, LOCAL).findViewById(R.id.button_flag_filter).getVisibility());
		assertNull(row(activity, REMOTE));
	}

	@Test
	public void bundledPodcastPlaysSeeksByASectionLinkAndKeepsTheListenedTenths() {
		MainActivity activity = openList();
		// Equal start and end x make a tap, which opens the player for that row.
		touch(activity, row(activity, LOCAL), 100, 100);
		assertTrue(currentFragment(activity) instanceof PodcastFragment);
		View page = currentFragment(activity).getView();
		assertEquals(LOCAL, ((TextView) page.findViewById(R.id.textview_podcast_title)).getText().toString());
		TextView time = (TextView) page.findViewById(R.id.textview_playback_time_label);
		// The 15000 ms registered for the asset shows as "0:15".
		assertEquals("0:00 / 0:15", time.getText().toString());
		WebView subtitle = (WebView) page.findViewById(R.id.webview_subtitle);
		String html = shadowOf(subtitle).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Authors:</td><td>Dr. A. Sample &<br>Dr. B. Sample</td>"));
		assertTrue(html, html.contains("Reviewer:</td><td>Dr. C. Reviewer</td>"));
		assertTrue(html, html.contains("Speaker:</td><td>Dr. A. Sample</td>"));
		// The #5 target is labelled (0:05), so the fragment is a position in seconds.
		assertTrue(html, html.contains("href=\"fmstudyguide://podcast/goto#5\"><emph>Measuring Blood Pressure (0:05)"));

		click(page.findViewById(R.id.button_play));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.button_play).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_pause).getVisibility());
		click(page.findViewById(R.id.button_pause));
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_play).getVisibility());

		// A section link seeks and also starts playback, which is why the pause button is shown
		// afterwards.
		followLink(subtitle, "fmstudyguide://podcast/goto#10");
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_pause).getVisibility());
		// Any time of 10 s or more, but below 20 s, begins "0:1".
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("0:1"));
		click(page.findViewById(R.id.button_pause));

		// Tenth 0 from the first play, tenths 6 (10 s) and 7 (10.5 s) after the seek; nothing between.
		start();
		// With a 15 s length each tenth spans 1.5 s: 10 s falls in tenth 6 (10 / 1.5 ≈ 6.7) and
		// 10.5 s in tenth 7, so the expected value is 1 + 64 + 128 = 193.
		assertEquals((1 << 0) | (1 << 6) | (1 << 7), podcast(1).getProgressBits());
	}

	@Test
	public void leavingThePlayerWhileItPlaysMarksNoFurtherTenth() {
		MainActivity activity = openList();
		touch(activity, row(activity, LOCAL), 100, 100);
		followLink((WebView) currentFragment(activity).getView().findViewById(R.id.webview_subtitle),
				"fmstudyguide://podcast/goto#10");
		// Leaving from 10 s and idling 2 s would reach 12 s, the start of tenth 8, if playback
		// carried on; only tenths 6 and 7 may be set.
		activity.onBackPressed();
		idle(2000);
		assertTrue(currentFragment(activity) instanceof LogoFragment);
		// No tenth 0 here, as playback started from the seek and not from the beginning.
		assertEquals((1 << 6) | (1 << 7), podcast(1).getProgressBits());
	}

	@Test
	public void remotePodcastDownloadsFromItsRowThroughTheStubServerAndThenPlaysFromTheFilesDir() throws Exception {
		// The stub script serves on port 8765; its output goes to a log file so that a failed
		// start can be inspected.
		server = new ProcessBuilder("sh", "stubs/podcast-server/serve.sh", "8765").redirectErrorStream(true)
				.redirectOutput(new File("target/podcast-server.log")).start();
		// Poll for up to 15 s until the stub accepts connections.
		long end = System.currentTimeMillis() + 15000;
		while (!answers()) {
			assertTrue("the stub server did not answer", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		File expected = new File("stubs/podcast-server/files/podcast_002.mp3");
		MainActivity activity = openList();
		View row = row(activity, REMOTE);
		row.findViewById(R.id.button_start_download).performClick();
		// Downloads are keyed by their path relative to the files directory, the same path that
		// downloaded() resolves.
		assertTrue(DownloadManager.getInstance().isDownloading("podcasts/podcast_002.mp3"));
		// The start button hides as soon as the download begins.
		assertEquals(View.GONE, row.findViewById(R.id.button_start_download).getVisibility());

		waitForDownload();
		// The saved file must match the stub's file byte for byte.
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(downloaded().toPath()));
		assertEquals(View.GONE, row.findViewById(R.id.button_start_download).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.textview_download_progress).getVisibility());

		// After a restart the saved version keeps the podcast local, and it plays from the file.
		activity = openList(start());
		// getProgress holds the downloaded version recorded in the save file, here 1 after the
		// finished download.
		assertEquals(1, podcast(2).getProgress());
		assertEquals(View.GONE, row(activity, REMOTE).findViewById(R.id.button_start_download).getVisibility());
		touch(activity, row(activity, REMOTE), 100, 100);
		View page = currentFragment(activity).getView();
		assertEquals(REMOTE, ((TextView) page.findViewById(R.id.textview_podcast_title)).getText().toString());
		assertEquals("0:00 / 0:15", ((TextView) page.findViewById(R.id.textview_playback_time_label)).getText().toString());
	}

	@Test
	public void downloadWhereNothingAnswersShowsTheFailureAndTheRetryButton() throws Exception {
		// Nothing must listen on 8765, so the connection fails.
		assertFalse("something listens on port 8765", answers());
		MainActivity activity = openList();
		View row = row(activity, REMOTE);
		click(row.findViewById(R.id.button_start_download));
		waitForDownload();

		// The failure toast quotes the podcast's title with single quotes.
		assertEquals(activity.getString(R.string.generic_download_failed_message, "'" + REMOTE + "'"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row.findViewById(R.id.button_retry_download).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.button_start_download).getVisibility());
		// No downloaded version is recorded for a failed download.
		assertEquals(0, podcast(2).getProgress());
	}

	@Test
	public void runningDownloadShowsItsProgressAndTheRowMenuCancelsIt() throws Exception {
		// Binding 8765 on loopback with a backlog of 1 makes the test itself the server the app
		// connects to; the 15 s timeout makes accept fail instead of hanging.
		try (ServerSocket held = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"))) {
			held.setSoTimeout(15000);
			MainActivity activity = openList();
			View row = row(activity, REMOTE);
			row.findViewById(R.id.button_start_download).performClick();
			try (Socket socket = held.accept()) {
				// A server that sends the first tenth of the body and then waits.
				InputStream in = socket.getInputStream();
				// Read the request until four bytes in a row are CR, LF, CR, LF, the end of the
				// headers: seen expects CR at 0 and 2 and LF at 1 and 3, and any other byte starts
				// the count again.
				for (int seen = 0; seen < 4; ) {
					seen = (in.read() == ((seen % 2 == 0) ? '\r' : '\n')) ? seen + 1 : 0;
				}
				OutputStream out = socket.getOutputStream();
				// A length of 40960 with only 4096 body bytes sent leaves the download at 4096 /
				// 40960 = 10 %.
				out.write("HTTP/1.0 200 OK\r\nContent-Length: 40960\r\n\r\n".getBytes("US-ASCII"));
				out.write(new byte[4096]);
				out.flush();
				TextView percent = (TextView) row.findViewById(R.id.textview_download_progress);
				long end = System.currentTimeMillis() + 15000;
				// Sleeping lets the download thread run, and idling delivers its progress update
				// to the main looper.
				while (percent.getVisibility() != View.VISIBLE) {
					assertTrue("no progress shown", System.currentTimeMillis() < end);
					Thread.sleep(20);
					idle(50);
				}
				assertEquals("10", percent.getText().toString());
				// 10 % is nearest the first of the five frames (0, 25, ... 100 %): its blue fill is 24dp down.
				ImageView frame = (ImageView) row.findViewById(R.id.imageview_download_progress);
				assertEquals(View.VISIBLE, frame.getVisibility());
				assertEquals(24, ((LayerDrawable) frame.getDrawable()).getLayerInsetTop(1));

				// A tap on a downloading row opens its menu, which offers cancelling instead of
				// flagging.
				touch(activity, row, 100, 100);
				TextView menuButton = (TextView) row.findViewById(R.id.button_context_menu);
				assertEquals(activity.getString(R.string.context_cancel_download), menuButton.getText().toString());
				click(menuButton);
				out.write(new byte[4096]);
				out.flush();
				waitForDownload();
			}
			// Unlike a failure, a cancel shows no toast; the row offers a retry and records no
			// download.
			assertNull(ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, row.findViewById(R.id.button_retry_download).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.textview_download_progress).getVisibility());
			assertEquals(0, podcast(2).getProgress());
		}
	}

	@Test
	public void aDownloadedPodcastThatCannotBeOpenedShowsNoLengthAndPlaysNothing() throws IOException {
		acceptTerms();
		// Version 3 record for podcast 2: normal state, no tenths, downloaded version 1.
		writeSave(3, new int[][] {{2, 0, 0, 1}});
		downloaded().getParentFile().mkdirs();
		// A one-byte file makes the download present, so the version is kept; the media shadow is
		// then told to throw on opening it.
		Files.write(downloaded().toPath(), new byte[] {1});
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.fromFile(downloaded())), new IOException("unreadable"));
		MainActivity activity = openList(start());
		touch(activity, row(activity, REMOTE), 100, 100);
		View page = currentFragment(activity).getView();
		TextView time = (TextView) page.findViewById(R.id.textview_playback_time_label);
		// The player could not prepare the file, so both times read 0:00, Play changes nothing,
		// and no tenth is recorded.
		assertEquals("0:00 / 0:00", time.getText().toString());
		click(page.findViewById(R.id.button_play));
		assertEquals("0:00 / 0:00", time.getText().toString());
		assertEquals(0, podcast(2).getProgressBits());
	}

	@Test
	public void saveFilesOfVersions2And3AreReadAndAMissingDownloadIsReset() throws IOException {
		acceptTerms();
		// Version 2 records: index, state byte, downloaded version (no listened tenths).
		writeSave(2, new int[][] {{1, 1, 0}, {2, 0, 1}});
		downloaded().getParentFile().mkdirs();
		// With the file present, podcast 2 keeps its downloaded version 1.
		Files.write(downloaded().toPath(), new byte[] {1});
		start();
		// State byte 1 loads as Flagged and 0 as Normal.
		assertEquals(Podcast.PodcastState.Flagged, podcast(1).getState());
		assertEquals(0, podcast(1).getProgressBits());
		assertEquals(1, podcast(2).getProgress());
		assertEquals(Podcast.PodcastState.Normal, podcast(2).getState());

		// Version 3 adds the tenths; only bits 0 to 9 count towards the completion.
		assertTrue(downloaded().delete());
		// 0x15 sets bits 0, 2 and 4, three of ten tenths, which gives 0.3; bit 10 is ignored.
		// 0x3FF sets all ten bits, which gives 1.0. With the file deleted, podcast 2's version
		// resets to 0.
		writeSave(3, new int[][] {{1, 0, 0x15 | (1 << 10), 0}, {2, 1, 0x3FF, 1}});
		start();
		assertEquals(0.3f, podcast(1).getCompletion(), 1e-6f);
		assertEquals(1f, podcast(2).getCompletion(), 0f);
		assertEquals(Podcast.PodcastState.Flagged, podcast(2).getState());
		assertEquals(0, podcast(2).getProgress());
	}

	/**
	 * Overwrites save_podcasts with a version int, then, for each record, an int index, a state
	 * byte and the remaining values as ints: one more for version 2 and two more for version 3.
	 */
	private static void writeSave(int version, int[][] records) throws IOException {
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("save_podcasts", 0))) {
			out.writeInt(version);
			for (int[] record : records) {
				out.writeInt(record[0]);
				out.writeByte(record[1]);
				for (int i = 2; i < record.length; i++) {
					out.writeInt(record[i]);
				}
			}
		}
	}

	/**
	 * Searches every group for the index; a missing index fails the test through AssertionError
	 * instead of returning null.
	 */
	private static Podcast podcast(int index) {
		for (PodcastGroup group : AppData.getInstance().getPodcasts()) {
			for (Podcast podcast : group.getPodcasts()) {
				if (podcast.getIndex() == index) {
					return podcast;
				}
			}
		}
		throw new AssertionError("No podcast " + index);
	}

	private static File downloaded() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "podcasts/podcast_002.mp3");
	}

	/**
	 * Succeeds only if something accepts a connection on local port 8765 within 500 ms; any
	 * IOException counts as nothing there.
	 */
	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 8765), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Lets the background task end and its result reach the main looper. */
	private static void waitForDownload() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// The sleep lets the download thread progress, and the short idle runs whatever it posted
		// to the main looper.
		while (DownloadManager.getInstance().isDownloading("podcasts/podcast_002.mp3")) {
			assertTrue("download did not end", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(50);
		}
		// One more idle after the download stops, so that its final result reaches the views.
		idle(1000);
	}

	private static MainActivity openList() {
		return openList(startAccepted());
	}

	private static MainActivity openList(MainActivity activity) {
		clickMenu(activity, R.string.label_podcasts);
		assertTrue(currentFragment(activity) instanceof PodcastListFragment);
		return activity;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) currentFragment(activity).getView().findViewById(R.id.listview);
	}

	/**
	 * Only rows currently laid out as list children are searched; a title that is filtered out or
	 * off screen returns null.
	 */
	private static View row(MainActivity activity, String title) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), title) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** A finger put down on the row at x and lifted at toX: a tap, or a swipe to the left. */
	private static void touch(MainActivity activity, View row, float x, float toX) {
		ListView list = list(activity);
		long now = SystemClock.uptimeMillis();
		// The down goes to the row while move and up go to the list; a tap sends no move at all.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		if (toX != x) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 10, 0));
		idle(1000);
	}
}
