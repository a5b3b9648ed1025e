/*
 * Drives the mini-exam screen under Robolectric through the shared AppTestSupport helpers. rows
 * turns the list's adapter into heading texts and "kind:number" strings, so whole exams can be
 * compared. shownRow and shownDone read the done mark from the laid-out rows, so the list must be
 * idled before they are used. Tests restart with start() to prove that the exam and its marks come
 * back from the save_mini_exam file, and one test writes that file byte by byte to fix its format.
 */
package ca.garribex.fmstudyguide;

import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MiniExamTest {

	/** The rows as the list shows them: headings and entry names, each entry as "kind:number". */
	private static List<String> rows(MainActivity activity) {
		ListView list = list(activity);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Each row view is built afresh with no recycled view, so it reflects its item even
			// when off screen; the check below ties each entry's shown name to its item's
			// subtitle.
			TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.textview_name);
			if (row instanceof ExamEntry) {
				ExamEntry entry = (ExamEntry) row;
				assertEquals(entry.getItem().getSubtitle(), name.getText().toString());
				rows.add(entry.getKind() + ":" + entry.getItem().getNumber());
			} else {
				rows.add(name.getText().toString());
			}
		}
		return rows;
	}

	/** The shown row at the given list position (the list is laid out by idle). */
	private static View shownRow(MainActivity activity, int position) {
		ListView list = list(activity);
		// getChildAt counts only the rows laid out on screen, so the adapter position is shifted
		// by the first visible one; a position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static boolean shownDone(MainActivity activity, int position) {
		View row = shownRow(activity, position);
		TextView name = (TextView) row.findViewById(R.id.textview_name);
		Button toggle = (Button) row.findViewById(R.id.button_toggle_completed);
		// The strike-through on the name is the done mark; the assertion also requires the row's
		// toggle to offer the opposite action, unread when struck and read otherwise.
		boolean struck = (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
		assertEquals(struck ? activity.getString(R.string.context_unread) : activity.getString(R.string.context_read),
				toggle.getText().toString());
		return struck;
	}

	private static File saveFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "save_mini_exam");
	}

	@Test
	public void longExamIsDrawnAndAnEntryFinishedIsMarkedDoneAndKept() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_mini_exam);
		assertTrue(currentFragment(activity) instanceof MiniExamFragment);
		Button option = (Button) activity.findViewById(R.id.button_option);
		assertEquals(View.VISIBLE, option.getVisibility());
		assertEquals(activity.getString(R.string.option_new_mini_exam), option.getText().toString());
		// With no saved exam a short one is drawn: 2 cases, 1 Quick Pix, 2 rapid questions.
		assertEquals(8, rows(activity).size());

		// The option button opens a submenu, which closes again once an exam length is picked.
		click(option);
		View submenu = currentFragment(activity).getView().findViewById(R.id.viewgroup_submenu);
		assertEquals(View.VISIBLE, submenu.getVisibility());
		click(activity, R.id.button_long_exam);
		assertEquals(View.INVISIBLE, submenu.getVisibility());

		List<String> exam = rows(activity);
		String cases = activity.getString(R.string.mini_exam_title_cases);
		String quickPix = activity.getString(R.string.mini_exam_title_quick_pix);
		String questions = activity.getString(R.string.mini_exam_title_questions);
		// 23 rows are three headings at 0, 11 and 16, with 10 cases, 4 Quick Pix and 6 rapid
		// questions between them.
		assertEquals(23, exam.size());
		assertEquals(Arrays.asList(cases, quickPix, questions),
				Arrays.asList(exam.get(0), exam.get(11), exam.get(16)));
		for (int i = 0; i < exam.size(); i++) {
			String kind = (i < 11) ? "Case:" : (i < 16) ? "QuickPix:" : "RapidQuestion:";
			assertTrue(exam.get(i), (i == 0) || (i == 11) || (i == 16) || exam.get(i).startsWith(kind));
		}
		// A set of the same size shows that no row repeats, so no item was drawn twice.
		assertEquals(23, new HashSet<>(exam).size());

		// Open the first case, step through it to the end and come back to the exam.
		assertFalse(shownDone(activity, 1));
		Question first = ((ExamEntry) list(activity).getAdapter().getItem(1)).getItem();
		touchRow(activity, shownRow(activity, 1), false);
		CaseFragment opened = (CaseFragment) currentFragment(activity);
		assertSame(first, AppData.getInstance().getCurrentItem());
		// Clicks done when it shows and next otherwise, until the case fragment is replaced; the
		// bound of 100 steps keeps a case that never ends from looping forever.
		for (int steps = 0; currentFragment(activity) == opened; steps++) {
			assertTrue(steps < 100);
			View done = opened.getView().findViewById(R.id.button_done);
			click(done.getVisibility() == View.VISIBLE ? done : opened.getView().findViewById(R.id.button_next));
		}
		assertTrue(currentFragment(activity) instanceof MiniExamFragment);
		// Coming back must not redraw the exam: the rows equal those from before the case was
		// opened, and only row 1 is marked.
		assertEquals(exam, rows(activity));
		assertTrue(shownDone(activity, 1));
		assertFalse(shownDone(activity, 2));

		// A restart reads back the same exam and the same mark.
		activity = start();
		clickMenu(activity, R.string.label_mini_exam);
		assertEquals(exam, rows(activity));
		assertTrue(shownDone(activity, 1));
		assertFalse(shownDone(activity, 2));
	}

	@Test
	public void rowMenuTogglesDoneBothWaysAndSavesIt() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_mini_exam);
		List<String> exam = rows(activity);
		// The toggle marks the entry without opening it; each state is checked again after a
		// restart, so both directions are saved.
		Button toggle = (Button) shownRow(activity, 1).findViewById(R.id.button_toggle_completed);
		click(toggle);
		assertTrue(shownDone(activity, 1));
		activity = start();
		clickMenu(activity, R.string.label_mini_exam);
		assertEquals(exam, rows(activity));
		assertTrue(shownDone(activity, 1));
		click(shownRow(activity, 1).findViewById(R.id.button_toggle_completed));
		assertFalse(shownDone(activity, 1));
		activity = start();
		clickMenu(activity, R.string.label_mini_exam);
		assertFalse(shownDone(activity, 1));
	}

	@Test
	public void saveFileHoldsKindCodeNumberAndDoneAndUnknownNumbersAreDropped() throws IOException {
		acceptTerms();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The layout is an int version of 1, then records of a kind code byte, an item number int
		// and a done boolean; the screen below shows code 0 as cases, 1 as Quick Pix and 2 as
		// rapid questions.
		out.writeInt(1);
		out.writeByte(2); out.writeInt(7); out.writeBoolean(true);
		// No case numbered 99 exists, so this record is dropped on load.
		out.writeByte(0); out.writeInt(99); out.writeBoolean(false);
		out.writeByte(1); out.writeInt(3); out.writeBoolean(false);
		out.writeByte(0); out.writeInt(12); out.writeBoolean(true);
		try (FileOutputStream file = new FileOutputStream(saveFile())) {
			file.write(bytes.toByteArray());
		}
		MainActivity activity = start();
		clickMenu(activity, R.string.label_mini_exam);
		assertEquals(Arrays.asList(activity.getString(R.string.mini_exam_title_cases), "Case:12",
				activity.getString(R.string.mini_exam_title_quick_pix), "QuickPix:3",
				activity.getString(R.string.mini_exam_title_questions), "RapidQuestion:7"), rows(activity));
		// Positions 1, 3 and 5 are the entries under the three headings: Case:12 done, QuickPix:3
		// not done and RapidQuestion:7 done, as their records say.
		assertTrue(shownDone(activity, 1));
		assertFalse(shownDone(activity, 3));
		assertTrue(shownDone(activity, 5));

		// Saving writes the same records back in exam order, without the dropped one.
		AppData.getInstance().saveMiniExam();
		// reset empties the buffer so the same stream writes the expected bytes; the record order
		// 2, 1, 0 is the file's order, not the grouped order shown on screen.
		bytes.reset();
		out.writeInt(1);
		out.writeByte(2); out.writeInt(7); out.writeBoolean(true);
		out.writeByte(1); out.writeInt(3); out.writeBoolean(false);
		out.writeByte(0); out.writeInt(12); out.writeBoolean(true);
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(saveFile().toPath()));

		// A file of another version counts as no exam, so a short one is drawn.
		try (FileOutputStream file = new FileOutputStream(saveFile())) {
			file.write(new byte[] {0, 0, 0, 2, 0, 0, 0, 0, 1, 1});
		}
		activity = start();
		clickMenu(activity, R.string.label_mini_exam);
		assertEquals(8, rows(activity).size());
	}

	@Test
	public void drawingAWholePoolTakesEveryItemOnceUnderItsKind() {
		startAccepted();
		AppData data = AppData.getInstance();
		// The counts match what the loop takes from each pool, so every pool is drawn whole.
		ExamSet exam = new ExamSet(12, 5, 8);
		List<ExamEntry> entries = exam.getEntries();
		assertEquals(25, entries.size());
		List<List<Question>> pools = Arrays.asList(data.getCaseItemsAll(), data.getQuickPixItemsAll(),
				data.getRapidQuestions());
		ExamEntry.ItemKind[] kinds = {ExamEntry.ItemKind.Case, ExamEntry.ItemKind.QuickPix,
				ExamEntry.ItemKind.RapidQuestion};
		int start = 0;
		for (int k = 0; k < 3; k++) {
			List<Question> drawn = new ArrayList<>();
			// Entries come kind by kind, so each pool's slice starts where the previous one ended.
			for (ExamEntry entry : entries.subList(start, start + pools.get(k).size())) {
				assertEquals(kinds[k], entry.getKind());
				assertFalse(entry.isFlagged());
				drawn.add(entry.getItem());
			}
			// Set equality shows the slice holds every item of its pool; since the slice is the
			// pool's size, each item appears only once.
			assertEquals(new HashSet<>(pools.get(k)), new HashSet<>(drawn));
			start += pools.get(k).size();
		}
	}
}
