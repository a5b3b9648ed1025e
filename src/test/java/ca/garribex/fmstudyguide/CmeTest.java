package ca.garribex.fmstudyguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CmeTest {

	/**
	 * FileProvider keeps its roots, read from the files dir, in a static cache; Robolectric gives each
	 * test a new files dir, so the cache of an earlier test would reject this test's file.
	 */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Marks the first n items completed through the app's own setter, which saves the list. */
	private static void complete(List<Question> items, int n) {
		for (int i = 0; i < n; i++) {
			items.get(i).setFlags(true, false);
		}
	}

	/** Gives the first n MSK cases a score, saved by setBestScore as MskFragment does. */
	private static void scoreMsk(int n) {
		for (int i = 0; i < n; i++) {
			AppData.getInstance().getMskItems().get(i).setBestScore(7);
		}
	}

	/** Marks the first tenths of a podcast listened, as the player does (saved at once). */
	private static void listen(Podcast podcast, int tenths) {
		for (int i = 0; i < tenths; i++) {
			podcast.markSectionDone(i);
		}
	}

	/** Restarts the app (reloading the saves), opens CME from the menu and lets the animation end. */
	private static MainActivity restartIntoCme() {
		MainActivity activity = start();
		clickMenu(activity, R.string.label_cme);
		idle(30000);
		assertTrue(currentFragment(activity) instanceof CmeFragment);
		return activity;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int bar(MainActivity activity, int id) {
		return ((ProgressBar) activity.findViewById(id)).getProgress();
	}

	/** Opens the name form, types a name and presses send. */
	private static void sendWithName(MainActivity activity, String name) {
		click(activity, R.id.button_email);
		((EditText) activity.findViewById(R.id.edittext_name)).setText(name);
		click(activity, R.id.button_send_email);
	}

	@Test
	public void savedProgressEarnsACreditAndEmailsTheCertificate() {
		startAccepted();
		AppData data = AppData.getInstance();
		complete(data.getCaseItemsAll(), 12);
		complete(data.getRapidQuestions(), 8);
		complete(data.getQuickPixItemsAll(), 5);
		scoreMsk(3);
		// 12/25 + 8/50 + 5/25 + 3/4 = 1.59 credits.
		MainActivity activity = restartIntoCme();

		assertEquals("12/12", text(activity, R.id.textview_num_cases));
		assertEquals("8/8", text(activity, R.id.textview_num_rapidquestions));
		assertEquals("5/5", text(activity, R.id.textview_num_quickpix));
		assertEquals("3/3", text(activity, R.id.textview_num_msk));
		assertEquals("0:00/0:00", text(activity, R.id.textview_num_podcasts));
		assertEquals(1000, bar(activity, R.id.progressbar_cases));
		assertEquals(1000, bar(activity, R.id.progressbar_msk));
		assertEquals(1f, activity.findViewById(R.id.layout_podcasts).getAlpha(), 0f);
		assertEquals("1", text(activity, R.id.textview_cme));
		assertEquals(activity.getString(R.string.cme_credits_earned_format, 1, 5),
				text(activity, R.id.textview_cme_num_credits_earned));
		View email = activity.findViewById(R.id.button_email);
		assertEquals(View.VISIBLE, email.getVisibility());

		click(email);
		View overlay = activity.findViewById(R.id.view_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		View send = activity.findViewById(R.id.button_send_email);
		EditText name = (EditText) activity.findViewById(R.id.edittext_name);
		assertFalse(send.isEnabled());
		name.setText("Jane Doe");
		assertTrue(send.isEnabled());
		name.setText("");
		assertFalse(send.isEnabled());
		name.setText("Jane Doe");
		click(send);

		File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared/credits.png");
		assertTrue(png.length() > 0);
		Bitmap certificate = BitmapFactory.decodeFile(png.getPath());
		assertEquals(960, certificate.getWidth());
		assertEquals(540, certificate.getHeight());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sendIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sendIntent.getAction());
		assertEquals("image/png", sendIntent.getType());
		assertEquals(activity.getString(R.string.cme_email_subject), sendIntent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("content://ca.garribex.fmstudyguide.fileprovider/shared/credits.png"),
				sendIntent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((sendIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void noProgressShowsNoCreditsAndNoEmailButton() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_cme);
		idle(30000);
		assertEquals("0/12", text(activity, R.id.textview_num_cases));
		assertEquals("0", text(activity, R.id.textview_cme));
		assertEquals(activity.getString(R.string.cme_no_credits_earned), text(activity, R.id.textview_cme_num_credits_earned));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_email).getVisibility());
	}

	@Test
	public void aWholeCreditIsNeededForTheCountAndTheEmail() {
		startAccepted();
		AppData data = AppData.getInstance();
		complete(data.getCaseItemsAll(), 10);
		complete(data.getRapidQuestions(), 4);
		scoreMsk(2);
		// 10/25 + 4/50 + 2/4 = 0.98: the bar moves, but no whole credit is earned.
		MainActivity activity = restartIntoCme();
		assertEquals(196, bar(activity, R.id.progressbar_cme));
		assertEquals("0", text(activity, R.id.textview_cme));
		assertEquals(activity.getString(R.string.cme_no_credits_earned), text(activity, R.id.textview_cme_num_credits_earned));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_email).getVisibility());

		// One more rapid question makes exactly 1 credit: counted, and its certificate can be sent.
		complete(AppData.getInstance().getRapidQuestions(), 5);
		activity = restartIntoCme();
		assertEquals(200, bar(activity, R.id.progressbar_cme));
		assertEquals("1", text(activity, R.id.textview_cme));
		assertEquals(activity.getString(R.string.cme_credits_earned_format, 1, 5),
				text(activity, R.id.textview_cme_num_credits_earned));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_email).getVisibility());
	}

	@Test
	public void onlyListenedTimeOnPodcastsAllowingCmeCounts() {
		startAccepted();
		// The podcast of the second group does not allow CME, so listening to it counts nothing.
		listen(AppData.getInstance().getPodcasts().get(1).getPodcasts().get(0), 10);
		MainActivity activity = restartIntoCme();
		assertEquals(0, bar(activity, R.id.progressbar_podcasts));

		// Half of the 15 s podcast that allows CME: 7 of 15 s counted.
		listen(AppData.getInstance().getPodcasts().get(0).getPodcasts().get(0), 5);
		activity = restartIntoCme();
		assertEquals(467, bar(activity, R.id.progressbar_podcasts));
	}

	@Test
	public void certificateFailuresKeepTheNameFormOpenWithAMessage() {
		startAccepted();
		complete(AppData.getInstance().getCaseItemsAll(), 12);
		scoreMsk(3);
		MainActivity activity = restartIntoCme();
		View overlay = activity.findViewById(R.id.view_overlay);

		// A file in the way of the shared folder: the image cannot be saved.
		File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared");
		try {
			assertTrue(shared.createNewFile());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		sendWithName(activity, "Jane Doe");
		assertEquals(activity.getString(R.string.error_creating_certificate), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// No app takes the chooser.
		assertTrue(shared.delete());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(activity, R.id.button_send_email);
		assertEquals(activity.getString(R.string.error_no_email_client), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(new File(shared, "credits.png").exists());

		// Closing the form and opening it again starts over with an empty name.
		click(activity, R.id.button_close);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		click(activity, R.id.button_email);
		assertEquals("", text(activity, R.id.edittext_name));
		assertFalse(activity.findViewById(R.id.button_send_email).isEnabled());
	}

	/** How far the sections have come in: each layout's alpha and each bar's progress. */
	private static float[] sectionsShown(MainActivity activity) {
		int[] layouts = {R.id.layout_cases, R.id.layout_rapidquestions, R.id.layout_quickpix, R.id.layout_msk, R.id.layout_podcasts};
		int[] bars = {R.id.progressbar_cases, R.id.progressbar_rapidquestions, R.id.progressbar_quickpix, R.id.progressbar_msk, R.id.progressbar_cme};
		float[] shown = new float[layouts.length + bars.length];
		for (int i = 0; i < layouts.length; i++) {
			shown[i] = activity.findViewById(layouts[i]).getAlpha();
			shown[layouts.length + i] = bar(activity, bars[i]);
		}
		return shown;
	}

	@Test
	public void reopeningCmeWhileItAnimatesStartsItOverAtTheSamePace() {
		startAccepted();
		complete(AppData.getInstance().getCaseItemsAll(), 12);
		scoreMsk(3);
		MainActivity activity = start();
		clickMenu(activity, R.string.label_cme);
		float[] firstVisit = sectionsShown(activity);
		clickMenu(activity, R.string.label_cases);
		clickMenu(activity, R.string.label_cme);
		// The steps of the first visit's animation must not drive the new one on.
		assertArrayEquals(firstVisit, sectionsShown(activity), 0f);
		idle(30000);
		assertEquals("1", text(activity, R.id.textview_cme));
	}
}
