/*
 * Robolectric tests that drive the app through the case list, random draws and the binary save
 * files, checking both what the screen shows and what is written back to disk. Helpers turn a list
 * row into its visible text, find rows by that text, and read text or visibility by view id. Each
 * test first writes any save files it needs, then starts the app, because a start reloads the
 * items from the assets and those files. Status bytes follow the encoding in Question: 1 read, 2
 * flagged, 3 both, and any other value reads as neither.
 */
package ca.garribex.fmstudyguide;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CasesTest {

	// What a row shows: the subtitle by number, or "number name" by name.
	private static String rowText(View row) {
		// The sort mode decides which views are visible. By number, the row shows only its
		// subtitle, such as "Case #1". By name, the number and name views are joined with a space,
		// such as "3 Cough in a Child".
		TextView byNumber = (TextView) row.findViewById(R.id.textview_name_by_number);
		if (byNumber.getVisibility() == View.VISIBLE) {
			return byNumber.getText().toString();
		}
		return ((TextView) row.findViewById(R.id.textview_number)).getText() + " "
				+ ((TextView) row.findViewById(R.id.textview_name)).getText();
	}

	private static boolean menuOpen(MainActivity activity, String text) {
		// The row view's tag holds its ContextMenu. isOpen is true once setOpen opens the menu or
		// a drag moves it partly open.
		return ((ContextMenu) row(activity, text).getTag()).isOpen();
	}

	private static String rowAt(MainActivity activity, int index) {
		return rowText(list(activity).getChildAt(index));
	}

	/**
	 * This differs from AppTestSupport.row by matching the row's composed text, so a by-name row
	 * matches even though its text spans two views. Only rows the ListView has laid out are
	 * searched, and an AssertionError is thrown when none match.
	 */
	private static View row(MainActivity activity, String text) {
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			if (rowAt(activity, i).equals(text)) {
				return list(activity).getChildAt(i);
			}
		}
		throw new AssertionError("No row " + text);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String loaded(WebView webView) {
		// Only the most recent loadDataWithBaseURL call that the shadow recorded is returned.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Steps through the shown item with Next and leaves it with Done. */
	private static void finishItem(MainActivity activity) {
		// The loop ends only when Next is hidden, which happens on an item's last step, where Done
		// is shown instead.
		while (shown(activity, R.id.button_next)) {
			click(activity, R.id.button_next);
		}
		click(activity, R.id.button_done);
	}

	private static Question drawRandom(MainActivity activity) {
		clickMenu(activity, R.string.label_random_case);
		Question item = AppData.getInstance().getCurrentItem();
		// A section title extends the item's subtitle, so the title "Case #3-1" starts with the
		// subtitle "Case #3".
		assertTrue(text(activity, R.id.textview_case_title).startsWith(item.getSubtitle()));
		return item;
	}

	/** Strike-through, flag icon and the labels of the row's menu buttons. */
	private static String rowState(View row) {
		TextView name = (TextView) row.findViewById(R.id.textview_name_by_number);
		// A read row is shown by the strike-through paint flag, and a flagged row by its enabled
		// flag icon. The toggle button labels are appended, giving for example "struck Mark
		// unread/Flag".
		boolean struck = (name.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0;
		return (struck ? "struck " : "") + (row.findViewById(R.id.button_flag_filter).isEnabled() ? "flagged " : "")
				+ ((TextView) row.findViewById(R.id.button_toggle_completed)).getText() + "/"
				+ ((TextView) row.findViewById(R.id.button_toggle_flagged)).getText();
	}

	private static File saveFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/** Writes a save file: a version int, then a number int and a status byte per item. */
	private static void writeSave(String name, int version, Map<Integer, Integer> statuses) throws IOException {
		// The file goes into the app's files directory, where start() reads it. The try block
		// closes the stream, so the bytes are on disk before the app starts.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile(name)))) {
			out.writeInt(version);
			for (Map.Entry<Integer, Integer> entry : statuses.entrySet()) {
				out.writeInt(entry.getKey());
				out.writeByte(entry.getValue());
			}
		}
	}

	private static Map<Integer, Integer> statuses(int last, int status) {
		// Every item from 1 to last gets the same status, so statuses(5, 3) marks five items both
		// read and flagged.
		Map<Integer, Integer> map = new HashMap<>();
		for (int i = 1; i <= last; i++) {
			map.put(i, status);
		}
		return map;
	}

	@Test
	public void caseListSortsOpensACaseThroughItsSectionsAndKeepsItReadAndFlagged() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_cases);
		// Sorting by number is the default on first entry to the list.
		assertTrue(activity.findViewById(R.id.button_sort_by_number).isSelected());
		assertEquals("Case #1", rowAt(activity, 0));

		click(activity, R.id.button_sort_by_name);
		// Sorting by name is alphabetical, so "Cough" comes before "Earache".
		assertEquals("3 Cough in a Child", rowAt(activity, 0));
		assertEquals("11 Earache", rowAt(activity, 1));

		// Nothing is flagged yet: the filter shows how to flag instead of a list.
		click(activity, R.id.button_flag_filter);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_instructions).getVisibility());
		assertEquals(View.GONE, list(activity).getVisibility());
		click(activity, R.id.button_flag_filter);

		click(activity, R.id.button_sort_by_number);
		assertEquals("Case #1", rowAt(activity, 0));
		click(activity, R.id.button_sort_by_name);
		touchRow(activity, row(activity, "3 Cough in a Child"), false);

		// Section 1 opens on its description, with pearls and links to hand.
		assertEquals("Case #3-1", text(activity, R.id.textview_case_title));
		assertTrue(text(activity, R.id.textview_intro).startsWith("A 4-year-old boy"));
		assertTrue(shown(activity, R.id.button_pearls));
		assertTrue(shown(activity, R.id.button_links));
		assertEquals(View.GONE, activity.findViewById(R.id.layout_pix_zoom).getVisibility());

		click(activity, R.id.button_pearls);
		assertTrue(loaded((WebView) activity.findViewById(R.id.webview_pearls)).contains("fast breathing"));
		click(activity, R.id.button_close);
		click(activity, R.id.button_links);
		assertTrue(loaded((WebView) activity.findViewById(R.id.webview_links)).contains("childhood-cough"));
		click(activity, R.id.button_close);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_overlay).getVisibility());

		click(activity, R.id.button_next);
		assertEquals("What is the most likely cause?", text(activity, R.id.textview_question));
		// Section 1 has two questions: a second question button is shown and a third is not.
		assertTrue(shown(activity, R.id.button_question2));
		assertFalse(shown(activity, R.id.button_question3));
		((EditText) activity.findViewById(R.id.edittext_your_answer)).setText("  a cold  ");
		click(activity, R.id.button_next);
		// The answer is shown with its surrounding spaces trimmed.
		assertEquals("a cold", text(activity, R.id.textview_your_answer));
		assertTrue(loaded((WebView) activity.findViewById(R.id.webview_textbook_answer)).contains("viral upper respiratory"));
		assertTrue(activity.findViewById(R.id.button_question1).isSelected());

		click(activity, R.id.button_question2);
		assertEquals("Which signs would worry you?", text(activity, R.id.textview_question));
		// The first Next moves to question 2's answer step, and the second moves on to section 2.
		click(activity, R.id.button_next);
		click(activity, R.id.button_next);

		// Section 2: its intro, and the case info overlay gathers both descriptions.
		assertEquals("Case #3-2", text(activity, R.id.textview_case_title));
		assertTrue(text(activity, R.id.textview_intro).startsWith("Ten days later"));
		TextView option = (TextView) activity.findViewById(R.id.button_option);
		assertEquals(activity.getString(R.string.option_case_info), option.getText().toString());
		click(activity, R.id.button_next);
		assertEquals(View.VISIBLE, option.getVisibility());
		click(option);
		String info = text(activity, R.id.textview_case_info);
		// The case info joins the sections' descriptions with a blank line between them.
		assertTrue(info.startsWith("A 4-year-old boy") && info.contains("\n\nTen days later"));
		click(activity, R.id.button_close);

		click(activity, R.id.button_next);
		click(activity, R.id.button_question2);
		click(activity, R.id.button_next);
		assertTrue(shown(activity, R.id.button_done));
		assertFalse(shown(activity, R.id.button_next));
		// The flag is set before Done, and Done itself marks the case read, so both survive the
		// restart below.
		click(activity, R.id.button_flag);
		click(activity, R.id.button_done);
		assertTrue(currentFragment(activity) instanceof CaseListFragment);

		// After a restart the case is read and flagged, and the flagged filter lists it alone.
		activity = start();
		clickMenu(activity, R.string.label_cases);
		// Index 2 of getCaseItemsAll is case 3.
		Question third = AppData.getInstance().getCaseItemsAll().get(2);
		assertTrue(third.isCompleted() && third.isFlagged());
		assertTrue(row(activity, "Case #3").findViewById(R.id.button_flag_filter).isEnabled());
		click(activity, R.id.button_flag_filter);
		assertEquals(1, list(activity).getChildCount());
		assertEquals("Case #3", rowAt(activity, 0));
	}

	@Test
	public void randomCaseGivesEachUncompletedItemOnceThenStartsOver() {
		MainActivity activity = startAccepted();
		AppData data = AppData.getInstance();
		// A random draw takes from all three lists, so total counts every item in them.
		int total = data.getCaseItemsAll().size() + data.getQuickPixItemsAll().size() + data.getRapidQuestions().size();
		Set<Question> drawn = new HashSet<>();

		// Done on a random item marks it read and shows the next random item.
		Question first = drawRandom(activity);
		drawn.add(first);
		finishItem(activity);
		assertTrue(first.isCompleted());
		assertTrue(currentFragment(activity) instanceof CaseFragment);
		drawn.add(data.getCurrentItem());
		// A set size of 2 proves that the item shown after Done differs from the first draw.
		assertEquals(2, drawn.size());

		// A case read from the list meanwhile is left out of the draw.
		clickMenu(activity, R.string.label_cases);
		Question listed = null;
		// The first case by number that was not drawn is chosen, so it is read through the list
		// and not through a draw.
		for (Question item : data.getCaseItems(CaseSorting.SortMode.ByNumber)) {
			if (!drawn.contains(item)) {
				listed = item;
				break;
			}
		}
		touchRow(activity, row(activity, listed.getSubtitle()), false);
		finishItem(activity);
		assertTrue(listed.isCompleted());

		boolean zoomed = false;
		// The case read from the list is never drawn, so drawn plus that case accounts for every
		// item. Each draw must therefore be unread and new, which add returning true checks.
		while (drawn.size() < total - 1) {
			Question item = drawRandom(activity);
			assertFalse(item.isCompleted());
			assertTrue(drawn.add(item));
			// The zoom overlay is checked once, on the first drawn item that has an image.
			if (item.hasImage() && !zoomed) {
				assertTrue(shown(activity, R.id.layout_pix_zoom));
				click(activity, R.id.button_pix_zoom);
				assertEquals(View.VISIBLE, activity.findViewById(R.id.view_overlay).getVisibility());
				assertNotNull(((PinchZoomImageView) activity.findViewById(R.id.pinch_zoom_image_view_quick_pix)).getDrawable());
				click(activity, R.id.button_close);
				zoomed = true;
			}
		}
		assertTrue(zoomed);
		assertFalse(drawn.contains(listed));
		// All drawn: the next draw starts over from every item.
		assertNotNull(drawRandom(activity));
	}

	@Test
	public void savedStatusBytesShowInTheRowsAndTheRowMenuWritesThemBack() throws IOException {
		Map<Integer, Integer> saved = new HashMap<>();
		saved.put(1, 1);
		saved.put(2, 2);
		saved.put(3, 3);
		saved.put(4, 3);
		// Status 7 is outside 0 to 3, so case 5 starts as neither read nor flagged.
		saved.put(5, 7);
		writeSave("save_case_list", 1, saved);
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_cases);
		assertEquals("struck Mark unread/Flag", rowState(row(activity, "Case #1")));
		assertEquals("flagged Mark read/Unflag", rowState(row(activity, "Case #2")));
		assertEquals("flagged Mark read/Unflag", rowState(row(activity, "Case #4")));
		assertEquals("Mark read/Flag", rowState(row(activity, "Case #5")));

		// A swipe from the right edge opens the row menu. Toggling read closes the menu and
		// strikes the row through.
		touchRow(activity, row(activity, "Case #5"), true);
		assertTrue(menuOpen(activity, "Case #5"));
		click(row(activity, "Case #5").findViewById(R.id.button_toggle_completed));
		assertFalse(menuOpen(activity, "Case #5"));
		assertEquals("struck Mark unread/Flag", rowState(row(activity, "Case #5")));
		touchRow(activity, row(activity, "Case #4"), true);
		// Toggling the flag on case 4 leaves it read and unflagged.
		click(row(activity, "Case #4").findViewById(R.id.button_toggle_flagged));
		assertEquals("struck Mark unread/Flag", rowState(row(activity, "Case #4")));
		// Mark read on a read and flagged case leaves it read.
		touchRow(activity, row(activity, "Case #3"), true);
		click(row(activity, "Case #3").findViewById(R.id.button_toggle_completed));
		assertEquals("struck Mark unread/Flag", rowState(row(activity, "Case #3")));

		// One menu open at a time; a tap on an open row closes its menu and stays on the list.
		touchRow(activity, row(activity, "Case #6"), true);
		// Opening case 3's menu tells the list that it is the open one, which closes case 6's
		// menu.
		touchRow(activity, row(activity, "Case #3"), true);
		assertFalse(menuOpen(activity, "Case #6"));
		// A touch with no drag reaches ContextMenu.onTap, which here closes the menu rather than
		// opening the case.
		touchRow(activity, row(activity, "Case #3"), false);
		assertFalse(menuOpen(activity, "Case #3"));
		assertTrue(currentFragment(activity) instanceof CaseListFragment);

		// The save holds every case in list order with its status byte.
		try (DataInputStream in = new DataInputStream(new FileInputStream(saveFile("save_case_list")))) {
			assertEquals(1, in.readInt());
			// Twelve cases are saved. Cases 1, 3, 4 and 5 end up read (1), case 2 stays flagged
			// only (2), and case 6 is 0 because its menu was opened and closed without a change.
			byte[] expected = {1, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
			for (int i = 0; i < expected.length; i++) {
				assertEquals(i + 1, in.readInt());
				assertEquals("case " + (i + 1), expected[i], in.readByte());
			}
			// Nothing follows the twelve entries.
			assertEquals(0, in.available());
		}

		// A save of another version is ignored.
		writeSave("save_case_list", 2, saved);
		start();
		// Case 1 was saved as read, so status 0 here shows that the whole file was skipped.
		assertEquals(0, AppData.getInstance().getCaseItemsAll().get(0).getStatus());
	}

	@Test
	public void randomCaseDrawsOnlyItemsLeftUncompletedInTheSaves() throws IOException {
		// All 12 cases start read except case 2, which is flagged only, and case 5, whose status 7
		// reads as neither. Five quick pix are saved as 3 and eight questions as 1.
		Map<Integer, Integer> cases = statuses(12, 1);
		cases.put(2, 2);
		cases.put(5, 7);
		writeSave("save_case_list", 1, cases);
		writeSave("save_quick_pix", 1, statuses(5, 3));
		writeSave("save_questions", 1, statuses(8, 1));
		MainActivity activity = startAccepted();
		Set<Integer> drawn = new HashSet<>(Arrays.asList(drawRandom(activity).getNumber(),
				drawRandom(activity).getNumber()));
		// The two draws return exactly numbers 2 and 5, the items the saves leave unread.
		assertEquals(new HashSet<>(Arrays.asList(2, 5)), drawn);
		// Once those two are drawn, a third draw still yields an item.
		assertNotNull(drawRandom(activity));
	}
}
