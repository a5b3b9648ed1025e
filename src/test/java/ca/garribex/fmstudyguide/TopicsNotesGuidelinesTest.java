/*
 * Robolectric tests of the 99 Topics, Notes and Guidelines screens and of the save_topics and
 * save_notes formats. Topic completed and flagged states and notes are changed through the UI,
 * then checked again after start() or AppData.init reloads them; the format tests write save files
 * by hand before loading. The rows helper reads the text of each row laid out in the list and
 * gives an empty list when the list is hidden behind the instructions. Guideline links are checked
 * through the intent the activity starts.
 */
package ca.garribex.fmstudyguide;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static ca.garribex.fmstudyguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicsNotesGuidelinesTest {

	private static View screen(MainActivity activity) {
		return currentFragment(activity).getView();
	}

	/** The texts of the list's shown rows, read from the given text view of each row. */
	private static ArrayList<String> rows(MainActivity activity, int textId) {
		ArrayList<String> texts = new ArrayList<>();
		ListView listView = list(activity);
		if (listView.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < listView.getChildCount(); i++) {
				texts.add(((TextView) listView.getChildAt(i).findViewById(textId)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Resources opens a submenu, from which the given entry is chosen.
	 */
	private static void openResource(MainActivity activity, int labelId) {
		// The logo screen of a new start has the menu open.
		clickMenu(activity, R.string.label_resources);
		clickMenu(activity, labelId);
	}

	private static void type(MainActivity activity, String text) {
		((EditText) screen(activity).findViewById(R.id.edittext_note)).setText(text);
	}

	private static File saveFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	@Test
	public void topicsMarkedCompletedAndFlaggedAreKeptAcrossARestart() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_resources);
		clickMenu(activity, R.string.label_ninety_nine_topics);
		assertTrue(currentFragment(activity) instanceof NinetyNineTopicsFragment);
		// Six topics, numbered and named as "n - Name".
		assertEquals(6, list(activity).getCount());
		assertEquals("1 - Abdominal Pain", rows(activity, R.id.textview_name).get(0));

		// Nothing flagged yet: the filter shows the instructions instead of the list.
		click(screen(activity).findViewById(R.id.button_flag_filter));
		assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.layout_instructions).getVisibility());
		assertEquals(View.GONE, list(activity).getVisibility());
		click(screen(activity).findViewById(R.id.button_flag_filter));

		touchRow(activity, row(activity, "2 - Asthma"), false);
		click(row(activity, "2 - Asthma").findViewById(R.id.button_toggle_completed));
		touchRow(activity, row(activity, "4 - Diabetes"), false);
		click(row(activity, "4 - Diabetes").findViewById(R.id.button_toggle_flagged));
		assertTrue(saveFile("save_topics").exists());

		activity = start();
		openResource(activity, R.string.label_ninety_nine_topics);
		View asthma = row(activity, "2 - Asthma");
		TextView asthmaTitle = (TextView) asthma.findViewById(R.id.textview_name);
		// A completed topic is struck through, offers marking it unread, and disables its flag
		// icon.
		assertTrue((asthmaTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(activity.getString(R.string.context_unread),
				((TextView) asthma.findViewById(R.id.button_toggle_completed)).getText().toString());
		assertFalse(asthma.findViewById(R.id.button_flag_filter).isEnabled());
		assertTrue(row(activity, "4 - Diabetes").findViewById(R.id.button_flag_filter).isEnabled());

		click(screen(activity).findViewById(R.id.button_flag_filter));
		assertEquals(View.GONE, screen(activity).findViewById(R.id.layout_instructions).getVisibility());
		assertEquals(1, list(activity).getCount());
		assertEquals("4 - Diabetes", rows(activity, R.id.textview_name).get(0));
	}

	@Test
	public void notesAreWrittenListedSearchedDeletedAndKept() {
		MainActivity activity = startAccepted();
		// No notes yet: the menu opens an empty note.
		clickMenu(activity, R.string.label_notes);
		assertTrue(currentFragment(activity) instanceof NoteFragment);
		type(activity, "Asthma pearl\nsecond line");
		// Marks the note as a pearl.
		click(screen(activity).findViewById(R.id.button_pearl));
		// Done goes to the list, in pearl mode for a pearl.
		click(activity, R.id.button_option);
		assertTrue(currentFragment(activity) instanceof NoteListFragment);
		assertTrue(screen(activity).findViewById(R.id.button_pearl_filter).isSelected());
		assertEquals("[Asthma pearl]", rows(activity, R.id.textview_name).toString());

		// New note: typed and flagged; the autosave keeps it after 10 s.
		click(activity, R.id.button_option);
		assertTrue(currentFragment(activity) instanceof NoteFragment);
		type(activity, "Diabetes follow-up");
		click(screen(activity).findViewById(R.id.button_flag));
		// Ten seconds of idling let the autosave store the new note.
		idle(10000);
		assertEquals(2, AppData.getInstance().getNoteCount());
		click(activity, R.id.button_option);
		assertTrue(screen(activity).findViewById(R.id.button_note_filter).isSelected());
		assertEquals("[Diabetes follow-up]", rows(activity, R.id.textview_name).toString());

		// In pearl mode with the flag filter on, there is no flagged pearl, so the instructions
		// show; note mode then lists the flagged note.
		click(screen(activity).findViewById(R.id.button_pearl_filter));
		click(screen(activity).findViewById(R.id.button_flag_filter));
		assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.layout_instructions).getVisibility());
		click(screen(activity).findViewById(R.id.button_note_filter));
		assertEquals("[Diabetes follow-up]", rows(activity, R.id.textview_name).toString());
		click(screen(activity).findViewById(R.id.button_flag_filter));

		// Search as you type, in the notes mode.
		SearchView search = (SearchView) screen(activity).findViewById(R.id.searchview_filter);
		// The query matches regardless of case, yet in notes mode the pearl is not listed;
		// switching to pearls shows it.
		search.setQuery("ASTHMA", false);
		idle(1000);
		assertTrue(rows(activity, R.id.textview_name).isEmpty());
		click(screen(activity).findViewById(R.id.button_pearl_filter));
		assertEquals("[Asthma pearl]", rows(activity, R.id.textview_name).toString());
		search.setQuery("", false);
		idle(1000);

		// Tap to edit, then delete the pearl from its row menu.
		touchRow(activity, row(activity, "Asthma pearl"), false);
		assertTrue(currentFragment(activity) instanceof NoteFragment);
		assertEquals("Asthma pearl\nsecond line",
				((EditText) screen(activity).findViewById(R.id.edittext_note)).getText().toString());
		// From the edited note back to the list, where the row's delete button removes it.
		click(activity, R.id.button_option);
		click(row(activity, "Asthma pearl").findViewById(R.id.button_delete));
		assertEquals(1, AppData.getInstance().getNoteCount());

		// An empty new note leaves no entry.
		click(activity, R.id.button_option);
		click(activity, R.id.button_option);
		assertEquals(1, AppData.getInstance().getNoteCount());

		activity = start();
		clickMenu(activity, R.string.label_notes);
		assertTrue(currentFragment(activity) instanceof NoteListFragment);
		assertEquals(1, AppData.getInstance().getNoteCount());
		assertEquals("[Diabetes follow-up]", rows(activity, R.id.textview_name).toString());
		// The flag survived the restart too.
		assertTrue(row(activity, "Diabetes follow-up").findViewById(R.id.button_flag_filter).isEnabled());
	}

	@Test
	public void choosingNotesAgainOnANoteSavesItAndABlankNoteIsNoEdit() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_notes);
		// With no notes saved, choosing Notes again on a blank note keeps a note open and saves
		// nothing, even after the autosave delay.
		clickMenu(activity, R.string.label_notes);
		idle(10000);
		assertEquals(0, AppData.getInstance().getNoteCount());

		type(activity, "Typed before the autosave");
		// Choosing Notes on a note with text saves it and opens a fresh blank note.
		clickMenu(activity, R.string.label_notes);
		assertEquals(1, AppData.getInstance().getNoteCount());
		assertEquals("", ((EditText) screen(activity).findViewById(R.id.edittext_note)).getText().toString());
		// Now that a note exists, choosing Notes on a blank note opens the list.
		clickMenu(activity, R.string.label_notes);
		assertTrue(currentFragment(activity) instanceof NoteListFragment);
		assertEquals("[Typed before the autosave]", rows(activity, R.id.textview_name).toString());
	}

	@Test
	public void openingAGuidelineStartsABrowserOnItsUrl() {
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_resources);
		clickMenu(activity, R.string.label_guidelines);
		assertTrue(currentFragment(activity) instanceof GuidelineListFragment);
		assertEquals(3, list(activity).getCount());

		View diabetes = row(activity, "Sample Diabetes Guideline");
		touchRow(activity, diabetes, false);
		click(diabetes.findViewById(R.id.button_open));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Open sends an ACTION_VIEW intent carrying the guideline's URL.
		assertEquals("https://example.org/guidelines/diabetes", intent.getDataString());

		// With no app that opens the link, nothing is opened and the list stays.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(diabetes.findViewById(R.id.button_open));
		assertTrue(currentFragment(activity) instanceof GuidelineListFragment);
	}

	private static Topic.Status status(int number) {
		for (Topic topic : AppData.getInstance().getTopics()) {
			if (topic.getNumber() == number) {
				return topic.getStatus();
			}
		}
		// A missing number fails the test instead of returning null.
		throw new AssertionError("No topic " + number);
	}

	@Test
	public void topicStatusBytesLoadAndSaveByIndex() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile("save_topics")));
		// Version 1, then records of an int topic number and a status byte: 1 loads as Completed,
		// 2 as Flagged.
		out.writeInt(1);
		out.writeInt(3);
		out.writeByte(1);
		out.writeInt(5);
		out.writeByte(2);
		out.writeInt(6);
		out.writeByte(9);   // unknown status: Normal
		// Two bytes are too few for a record of an int and a byte, so loading stops there and
		// keeps the earlier records.
		out.writeShort(4);  // a cut-off record: the ones before it are kept
		out.close();
		AppData.init(RuntimeEnvironment.getApplication());
		assertEquals(Topic.Status.Completed, status(3));
		assertEquals(Topic.Status.Flagged, status(5));
		assertEquals(Topic.Status.Normal, status(6));
		// A topic with no record loads as Normal.
		assertEquals(Topic.Status.Normal, status(1));

		// One status at a time: completing a flagged topic drops its flag; toggling again clears it.
		for (Topic topic : AppData.getInstance().getTopics()) {
			if (topic.getNumber() == 5) {
				topic.toggleCompleted();
			} else if (topic.getNumber() == 3) {
				topic.toggleCompleted();
				topic.toggleFlagged();
			}
		}
		// Loading again reads back what the toggles wrote, so each toggle has already saved the
		// file.
		AppData.init(RuntimeEnvironment.getApplication());
		assertEquals(Topic.Status.Completed, status(5));
		assertEquals(Topic.Status.Flagged, status(3));
		assertEquals(Topic.Status.Normal, status(6));
		// Four bytes of version plus one 5-byte record (int and byte) for each of the six topics:
		// 4 + 30 = 34.
		assertEquals(4 + 6 * 5, saveFile("save_topics").length());
	}

	@Test
	public void savedNotesListNewestFirstAndSearchTheWholeText() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile("save_notes")));
		out.writeInt(1);
		// Each note is written as a long time, a pearl flag, a flagged flag, then a UTF-8 text
		// length and bytes; the empty fourth note is not kept, which leaves three.
		Object[][] notes = {{1000L, false, false, "Older\nsecond line"}, {3000L, true, false, "Newest pearl"},
				{2000L, false, true, "Middle"}, {4000L, false, false, ""}};
		for (Object[] note : notes) {
			out.writeLong((Long) note[0]);
			out.writeBoolean((Boolean) note[1]);
			out.writeBoolean((Boolean) note[2]);
			byte[] text = ((String) note[3]).getBytes("UTF-8");
			out.writeInt(text.length);
			out.write(text);
		}
		out.close();
		MainActivity activity = startAccepted();
		clickMenu(activity, R.string.label_notes);
		assertEquals(3, AppData.getInstance().getNoteCount());
		// Notes mode lists newest first (2000 before 1000) and leaves out the pearl.
		assertEquals("[Middle, Older]", rows(activity, R.id.textview_name).toString());

		// The search looks past the first line, and the flag filter narrows it further.
		SearchView search = (SearchView) screen(activity).findViewById(R.id.searchview_filter);
		search.setQuery("SECOND", false);
		idle(1000);
		assertEquals("[Older]", rows(activity, R.id.textview_name).toString());
		click(screen(activity).findViewById(R.id.button_flag_filter));
		// "Older" matches but is not flagged, so with the flag filter on the instructions show.
		assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.layout_instructions).getVisibility());

		// With only pearls left, the list opens on the pearls.
		click(screen(activity).findViewById(R.id.button_flag_filter));
		search.setQuery("", false);
		idle(1000);
		click(row(activity, "Middle").findViewById(R.id.button_delete));
		click(row(activity, "Older").findViewById(R.id.button_delete));
		// After the restart only the pearl is left, so the list opens in pearl mode.
		activity = start();
		clickMenu(activity, R.string.label_notes);
		assertTrue(screen(activity).findViewById(R.id.button_pearl_filter).isSelected());
		assertEquals("[Newest pearl]", rows(activity, R.id.textview_name).toString());
	}
}
