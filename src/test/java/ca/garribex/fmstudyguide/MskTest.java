package ca.garribex.fmstudyguide;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MskTest {

	/**
	 * The diagnosis that the final step expects, looked for in bold on the result page.
	 */
	private static final String ACL = "Anterior cruciate ligament tear";

	/** Opens a dropdown by its header and clicks the option button with the given tag. */
	private static void choose(MainActivity activity, int headerId, int dropdownId, String tag) {
		View header = activity.findViewById(headerId);
		// Clicking a header toggles its dropdown, so it is clicked only when closed; a click on an
		// open one would close it.
		if (!header.isSelected()) {
			click(header);
		}
		assertTrue(header.isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(dropdownId).getVisibility());
		click(((ViewGroup) activity.findViewById(dropdownId)).findViewWithTag(tag));
	}

	/** From the menu, picks the knee with the given age and timing tags. */
	private static void select(MainActivity activity, String age, String timing) {
		clickMenu(activity, R.string.label_msk);
		assertTrue(currentFragment(activity) instanceof MskSelectionFragment);
		// pick is kept apart for when the selection screen is already showing, as after done on
		// the summary.
		pick(activity, age, timing);
	}

	private static void pick(MainActivity activity, String age, String timing) {
		// Joint tag "0" is the knee, as the header text checked in the first test shows.
		choose(activity, R.id.button_joint, R.id.view_joint_dropdown, "0");
		choose(activity, R.id.button_age, R.id.view_age_dropdown, age);
		choose(activity, R.id.button_timing, R.id.view_timing_dropdown, timing);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String page(MainActivity activity, int webViewId) {
		// The shadow keeps only the data of the last loadDataWithBaseURL call, so this is the page
		// now shown.
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	/** Follows fmstudyguide://action links in the given page. */
	private static void links(MainActivity activity, int webViewId, String... actions) {
		for (String action : actions) {
			followLink((WebView) activity.findViewById(webViewId), "fmstudyguide://" + action);
		}
	}

	/** Makes the picks on the prompt page, checks that they enable next and clicks it. */
	private static void answer(MainActivity activity, String... actions) {
		links(activity, R.id.webview_prompt, actions);
		// Next must already be enabled by the picks, so a test that picks too few fails here
		// instead of clicking a disabled button.
		assertTrue(activity.findViewById(R.id.button_next).isEnabled());
		click(activity, R.id.button_next);
	}

	@Test
	public void userPlaysAnMskCaseToTheSummaryAndSeesTheBestScoreAfterARestart() {
		MainActivity activity = startAccepted();
		select(activity, "1", "0");
		assertEquals("Knee", text(activity, R.id.textview_joint));
		assertEquals("Adult", text(activity, R.id.textview_age));
		assertEquals("Acute", text(activity, R.id.textview_timing));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_bottom).getVisibility());
		// Before the case has been played there is no best score, so the not-applicable text
		// shows.
		assertEquals(activity.getString(R.string.not_applicable), text(activity, R.id.textview_points));
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof MskFragment);

		// History: a pick shows its result at once. Next stays at the right without the count.
		assertTrue(page(activity, R.id.webview_prompt).contains("twisted his right knee"));
		View next = activity.findViewById(R.id.button_next);
		View bar = (View) next.getParent();
		assertEquals(bar.getWidth() - bar.getPaddingRight(), next.getRight());
		links(activity, R.id.webview_prompt, "select:0");
		assertTrue(page(activity, R.id.webview_result).contains("He planted his foot"));
		// Points run up step by step: history 1, diagnosis 3 more to 4, findings 3 to 7,
		// investigations 2 to 9, final diagnosis 2 to 11 and the last step 2 to 13.
		assertEquals("1", text(activity, R.id.textview_points));
		click(activity, R.id.button_next);

		assertTrue(activity.findViewById(R.id.button_msk_diagnosis).isSelected());
		answer(activity, "select:0", "select:1", "select:2");
		assertEquals("4", text(activity, R.id.textview_points));

		// Findings, with the video link on their result.
		assertTrue(activity.findViewById(R.id.button_msk_findings).isSelected());
		answer(activity, "select:0", "select:1", "select:2");
		assertTrue(page(activity, R.id.webview_result).contains("Increased forward movement"));
		View video = activity.findViewById(R.id.button_video_link);
		assertEquals(View.VISIBLE, video.getVisibility());
		click(video);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/video/knee-ligament-exam", intent.getDataString());
		// With no app that plays the link, nothing is opened and the case goes on.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(video);
		click(activity, R.id.button_next);

		// Investigations, with the image zoom from the result page.
		answer(activity, "select:0", "select:1");
		assertTrue(page(activity, R.id.webview_result).contains("Complete ACL tear"));
		// A show/ link on the result page opens that image in the zoom overlay.
		links(activity, R.id.webview_result, "show/file:///android_asset/msk/knee_xray.png");
		View overlay = activity.findViewById(R.id.view_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertNotNull(((ImageView) overlay.findViewById(R.id.pinch_zoom_image_view_quick_pix)).getDrawable());
		click(overlay.findViewById(R.id.button_close));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals("9", text(activity, R.id.textview_points));
		click(activity, R.id.button_next);

		// Final diagnosis: the three confirmed diagnoses come first; the ACL tear is option 0.
		assertTrue(activity.findViewById(R.id.button_msk_final_diagnosis).isSelected());
		// At this step a single swap pick is enough to enable next.
		answer(activity, "swap:0");
		String diagnosis = page(activity, R.id.webview_result);
		assertTrue(diagnosis.contains("<h2>Correct</h2>"));
		assertTrue(diagnosis.contains("<b>" + ACL + "</b>"));
		assertTrue(diagnosis.contains("+2 pts"));
		click(activity, R.id.button_next);

		answer(activity, "select:0", "select:1");
		assertTrue(page(activity, R.id.webview_result).contains("Reduces swelling"));
		click(activity, R.id.button_next);
		assertTrue(page(activity, R.id.webview_summary).contains("Score: 13 / 13"));
		assertEquals("13", text(activity, R.id.textview_points));
		// Finishing the case writes the save file before the summary is left.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "save_msk_cases").exists());
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof MskSelectionFragment);

		activity = start();
		select(activity, "1", "0");
		// After a restart the points field shows the saved best over the maximum.
		assertEquals("13 / 13", text(activity, R.id.textview_points));
	}

	@Test
	public void picksFollowTheSelectSwapClearLimitsAndEachStepScoresOnce() {
		MainActivity activity = startAccepted();
		select(activity, "1", "0");
		click(activity, R.id.button_done);

		// Next with no history pick skips the history result.
		click(activity, R.id.button_next);
		assertTrue(activity.findViewById(R.id.button_msk_diagnosis).isSelected());
		assertTrue(page(activity, R.id.webview_prompt).contains("Consider the history so far"));
		View next = activity.findViewById(R.id.button_next);
		// At most three picks; next is enabled only at exactly three.
		assertEquals("0/3 selected", text(activity, R.id.textview_num_selected));
		assertFalse(next.isEnabled());

		// A repeated pick and an index past the list count nothing.
		links(activity, R.id.webview_prompt, "select:0", "select:1", "select:1", "select:9");
		// Picks 0 and 1 count once each; the repeat and index 9 leave the count at 2.
		assertEquals("2/3 selected", text(activity, R.id.textview_num_selected));
		assertFalse(next.isEnabled());
		links(activity, R.id.webview_prompt, "select:4");
		assertEquals("3/3 selected", text(activity, R.id.textview_num_selected));
		assertTrue(next.isEnabled());
		// clear:0 drops pick 0, leaving picks 1 and 4.
		links(activity, R.id.webview_prompt, "clear:0");
		assertEquals("2/3 selected", text(activity, R.id.textview_num_selected));
		assertFalse(next.isEnabled());
		// Unlike select, which adds a pick, swap:3 leaves the count at 1/3.
		links(activity, R.id.webview_prompt, "swap:3");
		assertEquals("1/3 selected", text(activity, R.id.textview_num_selected));

		// details opens the option's title and text in the overlay without changing the picks.
		links(activity, R.id.webview_prompt, "details:1");
		View overlay = activity.findViewById(R.id.view_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Meniscal tear", ((TextView) overlay.findViewById(R.id.textview_title)).getText().toString());
		assertEquals("Twisting on a bent knee.", ((TextView) overlay.findViewById(R.id.textview_details)).getText().toString());
		click(overlay.findViewById(R.id.button_close));
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// Points 1 + 1 - 1; answering the step again replaces its score.
		answer(activity, "swap:0", "select:1", "select:4");
		assertEquals("1", text(activity, R.id.textview_points));
		click(activity, R.id.button_msk_diagnosis);
		// Going back by the step's tab starts it again with no picks.
		assertEquals("0/3 selected", text(activity, R.id.textview_num_selected));
		answer(activity, "select:0", "select:1", "select:2");
		// 3, not 1 plus 3, so the step's earlier score is replaced.
		assertEquals("3", text(activity, R.id.textview_points));
	}

	@Test
	public void aWrongDiagnosisScoresNothingAndALowerScoreKeepsTheSavedBest() throws IOException {
		// The three ints written here give this case a saved best of 12, shown as "12 / 13"; they
		// are read back unchanged at the end.
		File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save_msk_cases");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(save));
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(12);
		out.close();
		MainActivity activity = startAccepted();
		select(activity, "1", "0");
		assertEquals("12 / 13", text(activity, R.id.textview_points));
		click(activity, R.id.button_done);

		// Same path as the first test without a history pick: diagnosis 3, findings 6,
		// investigations 8, wrong diagnosis still 8, last step 10.
		click(activity, R.id.button_next);
		answer(activity, "select:0", "select:1", "select:2");
		answer(activity, "select:0", "select:1", "select:2");
		click(activity, R.id.button_next);
		answer(activity, "select:0", "select:1");
		click(activity, R.id.button_next);
		// Option 1 of the final list is the confirmed meniscal tear.
		answer(activity, "swap:1");
		String diagnosis = page(activity, R.id.webview_result);
		assertTrue(diagnosis.contains("<h2>Incorrect</h2>"));
		assertTrue(diagnosis.contains("<b>" + ACL + "</b>"));
		assertTrue(diagnosis.contains("0 pts"));
		assertEquals("8", text(activity, R.id.textview_points));
		click(activity, R.id.button_next);
		answer(activity, "select:0", "select:1");
		click(activity, R.id.button_next);
		assertTrue(page(activity, R.id.webview_summary).contains("Score: 10 / 13"));

		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof MskSelectionFragment);
		// pick, not select, because done has already returned to the selection screen.
		pick(activity, "1", "0");
		assertEquals("12 / 13", text(activity, R.id.textview_points));
		// The lower score of 10 leaves the file as written, so the best stays 12.
		DataInputStream in = new DataInputStream(new FileInputStream(save));
		assertEquals(1, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(12, in.readInt());
		in.close();
	}
}
