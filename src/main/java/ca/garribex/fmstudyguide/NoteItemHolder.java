/*
 * Holds the controls of one note row, showing the note's first line, its modified date in the
 * default date format and its flag state. It turns row taps and menu buttons into actions. A tap
 * on the row opens the note in NoteFragment. The toggle button flips the flag and saves, and the
 * delete button removes the note, saves and asks the owning NoteListAdapter to rebuild the list.
 * Every action works on the note from the latest bind call.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class NoteItemHolder extends ContextMenu implements View.OnClickListener {

    private MainActivity activity = null;
    private TextView dateView = null;
    private TextView nameView = null;
    private ImageButton flagButton = null;
    private Button deleteButton = null;
    private Button toggleFlagButton = null;
    private Note note = null;

    public NoteItemHolder(Context applicationContext, View rootView) {
        super(rootView, R.id.layout_context_menu);

        // Initialize controls.
        activity = AppUtils.castTo(applicationContext, MainActivity.class);
        if (rootView != null) {
            dateView = AppUtils.castTo(rootView.findViewById(R.id.textview_date),
                    TextView.class);
            nameView = AppUtils.castTo(rootView.findViewById(R.id.textview_name),
                    TextView.class);
            flagButton = AppUtils.castTo(rootView.findViewById(R.id.button_flag_filter),
                    ImageButton.class);
            deleteButton = AppUtils.castTo(rootView.findViewById(R.id.button_delete),
                    Button.class);
            toggleFlagButton = AppUtils.castTo(rootView.findViewById(R.id.button_toggle_flagged),
                    Button.class);
            if (flagButton != null) {
                // The flag icon only displays state; it is not clickable and takes no focus.
                flagButton.setClickable(false);
                flagButton.setFocusable(false);
            }
            if (deleteButton != null) {
                deleteButton.setFocusable(false);
                deleteButton.setOnClickListener(this);
            }
            if (toggleFlagButton != null) {
                toggleFlagButton.setFocusable(false);
                toggleFlagButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Refreshes the flag icon and the toggle label from the bound note.
     */
    private void updateViews() {
        // Show current flag state.
        if ((flagButton != null) && (note != null)) {
            // The icon shows flag state through its enabled state: enabled when flagged, disabled
            // when not.
            flagButton.setEnabled(note.flagged);
        }
        if ((toggleFlagButton != null) && (note != null)) {
            // The label names the action the button will take, so a flagged note shows the unflag
            // text and an unflagged note the flag text.
            String flaggedString = (note.flagged ? AppUtils.unflaggedText : AppUtils.flaggedText);
            toggleFlagButton.setText(flaggedString);
        }
    }

    public void bind(Note dataItem) {
        // Show the note's first line and date.
        note = dataItem;
        if ((nameView != null) && (note != null)) {
            String title = null;
            if ((note.text != null) && (note.text.length() > 0)) {
                try {
                    // Only the first line is shown: for text "Asthma\nInhaled steroids" the title
                    // is "Asthma"; readLine declares IOException, and a failure leaves no title.
                    title = new BufferedReader(new StringReader(note.text)).readLine();
                } catch (IOException ex) {
                    title = null;
                }
            }
            // Null or empty text sets a null title, which clears what a recycled row showed
            // before.
            nameView.setText(title);
        }
        if ((dateView != null) && (note != null)) {
            DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            GregorianCalendar modified = note.modified;
            // Only the date part is shown, formatted for the default locale; a note with no
            // modified time shows no date.
            dateView.setText(((dateFormat == null) || (modified == null) ? null :
                    dateFormat.format(modified.getTime())));
        }

        // Show flag state.
        updateViews();
    }

    @Override
    public void onTap() {
        if ((activity == null) || (note == null)) { return; }
        Bundle bundle = new Bundle();
        // The note is passed as a parcelable under the key "Note", the same key NoteListFragment
        // uses when it opens a new note.
        bundle.putParcelable("Note", note);
        activity.showFragment(NoteFragment.class, bundle);
    }

    @Override
    public void onClick(View v) {
        // Delete / toggle flag.
        if (v == toggleFlagButton) {
            // Flag, close, save, then updateViews refreshes the icon and label in place; the list
            // itself is not rebuilt.
            if (note != null) {
                // Toggle flag.
                note.flagged = !note.flagged;
                // Close menu.
                setOpen(false, true);
                // Save changes.
                AppData.getInstance().saveNotes();
                // Update.
                updateViews();
            }
        } else if (v == deleteButton) { // Delete.
            // Deleting needs the owning NoteListAdapter, reached through the menu's listener; with
            // any other listener, or no bound note, nothing is removed.
            NoteListAdapter listener = AppUtils.castTo(getListener(), NoteListAdapter.class);
            if ((note == null) || (listener == null)) { return; }
            AppData.getInstance().removeNote(note);
            AppData.getInstance().saveNotes();
            // The list is rebuilt after the save so the removed note's row goes away.
            listener.refresh();
        }
    }
}
