/*
 * Robolectric tests of the Quick Pix and Rapid Questions lists: flagging from a row, the flag
 * filter, sorting by number or name, stepping through items with Next and Done, the bounds of the
 * pinch-zoom viewer, and the Quick Pix status file. The gesture helpers build MotionEvents by
 * hand, with one finger for drags and two explicit pointers for pinches, and idle the looper after
 * each event so that the view's handlers and any posted work run before the next event.
 * readStatuses decodes save_quick_pix into a map from item number to status byte.
 */
package ca.garribex.fmstudyguide;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QuickPixAndRapidQuestionsTest {

	@Test
	public void quickPixItemFlaggedFromItsRowOpensAndZoomsItsImageAndStaysFlagged() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_quick_pix);
		assertTrue(currentFragment(activity) instanceof QuickPixFragment);
		assertEquals(5, list(activity).getCount());
		assertNotNull(row(activity, "Quick Pix #4"));

		touchRow(activity, row(activity, "Quick Pix #4"), true);
		click(row(activity, "Quick Pix #4").findViewById(R.id.button_toggle_flagged));
		click(activity, R.id.button_flag_filter);
		assertEquals(1, list(activity).getCount());

		touchRow(activity, row(activity, "Quick Pix #4"), false);
		assertTrue(currentFragment(activity) instanceof CaseFragment);
		// The zoom button shows the item's image; the viewer must hold the very same Drawable,
		// which is 64 px wide.
		Drawable image = ((ImageButton) activity.findViewById(R.id.button_pix_zoom)).getDrawable();
		assertNotNull(image);
		click(activity, R.id.button_pix_zoom);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_overlay).getVisibility());
		PinchZoomImageView zoom = (PinchZoomImageView) activity.findViewById(R.id.pinch_zoom_image_view_quick_pix);
		assertSame(image, zoom.getDrawable());
		assertEquals(64, image.getIntrinsicWidth());

		// Restart: the flag was kept in save_quick_pix.
		activity = start();
		clickMenu(activity, R.string.label_quick_pix);
		click(activity, R.id.button_flag_filter);
		assertEquals(1, list(activity).getCount());
		assertNotNull(row(activity, "Quick Pix #4"));
	}

	@Test
	public void rapidQuestionsSurviveTheFilterChainByNextAndKeepTheirFlag() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_rapid_questions);
		assertTrue(currentFragment(activity) instanceof RapidQuestionsFragment);
		assertEquals(8, list(activity).getCount());
		click(activity, R.id.button_flag_filter);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_instructions).getVisibility());
		assertEquals(View.GONE, list(activity).getVisibility());
		click(activity, R.id.button_flag_filter);
		assertEquals(8, list(activity).getCount());

		touchRow(activity, row(activity, "Rapid Fire Question #1"), false);
		assertTrue(currentFragment(activity) instanceof CaseFragment);
		assertEquals("What is the first-line treatment for uncomplicated hypertension?", text(activity, R.id.textview_question));
		((TextView) activity.findViewById(R.id.edittext_your_answer)).setText("  Thiazide  ");
		click(activity, R.id.button_next);
		assertEquals("Thiazide", text(activity, R.id.textview_your_answer));
		click(activity, R.id.button_flag);
		assertTrue(activity.findViewById(R.id.button_flag).isSelected());
		// Done appears once the answer side is shown, and it moves on to the next question instead
		// of back to the list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_done).getVisibility());
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof CaseFragment);
		assertEquals("Which vitamin is advised before and in early pregnancy?", text(activity, R.id.textview_question));

		activity = start();
		clickMenu(activity, R.string.label_rapid_questions);
		click(activity, R.id.button_flag_filter);
		assertEquals(1, list(activity).getCount());
		assertNotNull(row(activity, "Rapid Fire Question #1"));
	}

	@Test
	public void quickPixSortsByNumberOrNameAndKeepsReadAndFlagAsOneStatusByte() throws IOException {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_quick_pix);
		assertEquals("Quick Pix #1", text(list(activity).getChildAt(0), R.id.textview_name_by_number));
		assertEquals("Quick Pix #5", text(list(activity).getChildAt(4), R.id.textview_name_by_number));
		click(activity, R.id.button_sort_by_name);
		String[] names = {"Blue Mark", "Green Spot", "Orange Lesion", "Red Patch", "Teal Line"};
		// The numbers column keeps each item's own number while the rows follow name order.
		String[] numbers = {"3", "2", "4", "1", "5"};
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], text(list(activity).getChildAt(i), R.id.textview_name));
			assertEquals(numbers[i], text(list(activity).getChildAt(i), R.id.textview_number));
		}

		// Stepping through an item to Done goes back to the list, still by name, and marks it read.
		touchRow(activity, row(activity, "Green Spot"), false);
		click(activity, R.id.button_next);
		click(activity, R.id.button_next);
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof QuickPixFragment);
		assertEquals("Blue Mark", text(list(activity).getChildAt(0), R.id.textview_name));
		View row = row(activity, "Green Spot");
		// A read item's toggle offers marking it unread.
		assertEquals(activity.getString(R.string.context_unread), text(row, R.id.button_toggle_completed));
		touchRow(activity, row, true);
		click(row.findViewById(R.id.button_toggle_flagged));

		// Read and flagged together are status 3, in the Quick Pix file only.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Item 2 has status 3, read and flagged, while item 1 has a record with status 0, and the
		// case-list file is never written.
		assertEquals(3, (int) readStatuses(new File(files, "save_quick_pix")).get(2));
		assertEquals(0, (int) readStatuses(new File(files, "save_quick_pix")).get(1));
		assertFalse(new File(files, "save_case_list").exists());
		start();
		// After the restart, index 1 in name order is Green Spot again.
		Question item = AppData.getInstance().getQuickPixItems(CaseSorting.SortMode.ByName).get(1);
		assertTrue(item.isCompleted() && item.isFlagged());
	}

	@Test
	public void rapidQuestionFlagFilterShowsOnlyFlaggedAndTheLastQuestionLeadsBackToTheList() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_rapid_questions);
		touchRow(activity, row(activity, "Rapid Fire Question #3"), true);
		click(row(activity, "Rapid Fire Question #3").findViewById(R.id.button_toggle_flagged));
		click(activity, R.id.button_flag_filter);
		assertEquals(1, list(activity).getCount());
		assertNotNull(row(activity, "Rapid Fire Question #3"));
		click(activity, R.id.button_flag_filter);

		// Scroll so that the last row is laid out before it is looked up among the list's
		// children.
		list(activity).setSelection(7);
		idle(500);
		touchRow(activity, row(activity, "Rapid Fire Question #8"), false);
		assertEquals("Which blood test screens for thyroid disease?", text(activity, R.id.textview_question));
		click(activity, R.id.button_next);
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof RapidQuestionsFragment);
		// Done after the last question returns to the list, with all eight rows because the filter
		// was turned off.
		assertEquals(8, list(activity).getCount());
	}

	@Test
	public void pinchZoomStaysBetweenFitAndFourTimesDragStopsAtTheEdgesAndReopeningFitsAgain() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_quick_pix);
		touchRow(activity, row(activity, "Quick Pix #1"), false);
		click(activity, R.id.button_pix_zoom);
		PinchZoomImageView view = (PinchZoomImageView) activity.findViewById(R.id.pinch_zoom_image_view_quick_pix);
		float w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		// The image is 64 × 48, so the fitted scale is the smaller of the two view-to-image
		// ratios.
		float fit = Math.min(w / 64f, h / 48f);

		// Fitted: whole width shown, centred vertically (the view is taller than the image).
		assertEquals(fit, matrix(view)[Matrix.MSCALE_X], 0.01f);
		assertEquals((h - 48f * fit) / 2f, matrix(view)[Matrix.MTRANS_Y], 0.5f);

		// Each pinch spreads from 180 to 280, about ×1.56, so eight pinches would give more than
		// ×30; the scale must stop at 4 × fit.
		pinch(view, 180f, 280f, 8);
		assertEquals(4f * fit, matrix(view)[Matrix.MSCALE_X], 0.01f);

		// Dragging far either way stops with an image edge at the view edge.
		drag(view, 10f, w - 10f);
		assertEquals(0f, matrix(view)[Matrix.MTRANS_X], 0.5f);
		drag(view, w - 10f, 10f);
		// At the left stop the image's right edge meets the view's right edge: translation = w −
		// 64 × 4 × fit.
		assertEquals(w - 64f * 4f * fit, matrix(view)[Matrix.MTRANS_X], 0.5f);

		// Pinching inward just as often must stop at the fitted scale, not below it.
		pinch(view, 280f, 180f, 8);
		assertEquals(fit, matrix(view)[Matrix.MSCALE_X], 0.01f);

		pinch(view, 180f, 280f, 1);
		// A single pinch gives about ×1.56, which is more than the 1.2 checked; closing and
		// reopening must reset to fit with no horizontal offset.
		assertTrue(matrix(view)[Matrix.MSCALE_X] > fit * 1.2f);
		click(activity, R.id.button_close);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_overlay).getVisibility());
		click(activity, R.id.button_pix_zoom);
		assertEquals(fit, matrix(view)[Matrix.MSCALE_X], 0.01f);
		assertEquals(0f, matrix(view)[Matrix.MTRANS_X], 0.5f);
	}

	// Helpers

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each event is recycled after dispatch, followed by a short idle so the view's handlers run.
	 */
	private static void touch(View target, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
		idle(50);
	}

	/** Four one-finger strokes across the view. */
	private static void drag(View view, float fromX, float toX) {
		float y = view.getHeight() / 2f;
		for (int n = 0; n < 4; n++) {
			long down = SystemClock.uptimeMillis();
			touch(view, down, MotionEvent.ACTION_DOWN, fromX, y);
			for (int i = 1; i <= 5; i++) {
				// Five steps per stroke, each one a fifth of the way from fromX to toX.
				touch(view, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5f, y);
			}
			touch(view, down, MotionEvent.ACTION_UP, toX, y);
			idle(500);
		}
	}

	/** Two fingers on the view's centre line, spread from one span to another, the given times. */
	private static void pinch(View view, float fromSpan, float toSpan, int times) {
		for (int n = 0; n < times; n++) {
			pinch(view, fromSpan, toSpan);
		}
	}

	private static void pinch(View view, float fromSpan, float toSpan) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// The first finger goes down alone, the second joins as pointer 1, eight moves change the
		// span, then pointer 1 lifts before the last finger.
		twoFingers(view, down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan);
		twoFingers(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan);
		for (int i = 1; i <= 8; i++) {
			twoFingers(view, down, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 8f);
		}
		twoFingers(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan);
		twoFingers(view, down, MotionEvent.ACTION_UP, 1, cx, cy, toSpan);
		idle(500);
	}

	private static void twoFingers(View view, long down, int action, int count, float cx, float cy, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointers sit span / 2 either side of the centre, so their distance equals span: a
			// span of 180 puts them at cx − 90 and cx + 90. With count 1 only the left one is
			// sent.
			coords[i].x = cx + ((i == 0) ? -span : span) / 2f;
			coords[i].y = cy;
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
				0, 0, 1f, 1f, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle(20);
	}

	private static float[] matrix(PinchZoomImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	/** The number to status byte records of a save file after its version int. */
	private static Map<Integer, Integer> readStatuses(File file) throws IOException {
		Map<Integer, Integer> statuses = new HashMap<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The file must start with version 1; records are then read until no bytes are left.
			assertEquals(1, in.readInt());
			while (in.available() > 0) {
				statuses.put(in.readInt(), (int) in.readByte());
			}
		}
		return statuses;
	}
}
