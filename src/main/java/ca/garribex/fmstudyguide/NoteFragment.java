/*
 * Shows one note for editing and keeps the shared note store in step with it. The note comes from
 * the "Note" argument; typing in the editor and taps on the note, pearl and flag buttons change it
 * in place and set a dirty flag, and saveNote writes it back only while that flag is set. Saves
 * happen on a ten-second repeating timer while the fragment is resumed, on pause, before another
 * note is loaded and before returning to the note list. The text watcher is attached only while
 * resumed and after the editor is filled, so filling it never marks the note as changed.
 */
package ca.garribex.fmstudyguide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * A fragment which allows the viewing and editing of a single topic note
 *
 */

public class NoteFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher
{
    private TextView dateView = null;
    private EditText noteEditor = null;
    private ImageButton noteButton = null;
    private ImageButton pearlButton = null;
    private ImageButton flagButton = null;
    /**
     * Posted on the root view; each run saves and posts itself again, so it repeats every ten
     * seconds until onPause removes it.
     */
    private Runnable autoSaveTask = null;
    private Note note = null;
    /**
     * Set by text edits and button changes, cleared by loading or saving; saveNote does nothing
     * while it is false.
     */
    private boolean dirty = false;

    public NoteFragment()
    {
        autoSaveTask = new Runnable()
        {
            public void run()
            {
                saveNote();
                View parent = getView();
                if(parent != null)
                    parent.postDelayed(this, 10 * 1000);
            }
        };
    }

    /**
     * Missing params leave note null, and with a null note the update, save and click methods do
     * nothing.
     */
    private void loadNote(Bundle params)
    {
        note = (params == null) ? null : AppUtils.castTo(params.getParcelable("Note"), Note.class);
        dirty = false;
    }

    /**
     * Uses the locale's default date style, so only the date is shown, not the time of day.
     */
    private void updateDate()
    {
        if((dateView != null) && (note != null))
        {
            String dateText = null;
            DateFormat format = SimpleDateFormat.getDateInstance();
            if((format != null) && (note.modified != null))
                dateText = format.format(note.modified.getTime());
            dateView.setText(dateText);
        }
    }

    /**
     * The note and pearl buttons act as a pair: noteButton is selected for a plain note and
     * pearlButton for a pearl, never both. The flag button mirrors the flagged marker.
     */
    private void updateButtons()
    {
        if(note != null)
        {
            if(noteButton != null)
                noteButton.setSelected(!note.pearl);
            if(pearlButton != null)
                pearlButton.setSelected(note.pearl);
            if(flagButton != null)
                flagButton.setSelected(note.flagged);
        }
    }

    private void updateEditor()
    {
        if((noteEditor != null) && (note != null))
            noteEditor.setText(note.text);
    }

    /**
     * Only a dirty note is written: it is removed from and added back to the shared AppData, then
     * saveNotes runs. Clearing dirty afterwards lets the timer, pause and navigation calls skip a
     * note that has not changed.
     */
    private void saveNote()
    {
        if(dirty && (note != null))
        {
            AppData.getInstance().removeNote(note);
            AppData.getInstance().addNote(note);
            AppData.getInstance().saveNotes();
            dirty = false;
        }
    }

    @Override
    public void setupOptionButton(Context context, Button button)
    {
        if((button != null) && (context != null))
        {
            button.setText(context.getResources().getString(R.string.option_done));
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initialize(Bundle params)
    {
        // Saves the note being left. The watcher is detached while the new note is shown, as in
        // onResume, so that loading it does not count as an edit.
        saveNote();
        if(noteEditor != null)
            noteEditor.removeTextChangedListener(this);
        loadNote(params);
        updateDate();
        updateEditor();
        updateButtons();
        // When the fragment is not resumed the watcher stays off, and onResume attaches it later.
        if((noteEditor != null) && isResumed())
            noteEditor.addTextChangedListener(this);
    }

    /**
     * Each edit stamps the note with the current time and refreshes the date label before copying
     * the whole editor text into the note.
     */
    public void afterTextChanged(Editable editable)
    {
        if(note != null)
        {
            note.modified = new GregorianCalendar();
            updateDate();
            note.text = editable.toString();
            dirty = true;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Saves, then opens the note list with FilterPearls set to 1 when the current note is a pearl
     * and 0 otherwise. With no activity attached nothing happens, not even the save.
     */
    @Override
    public void onRefresh()
    {
        MainActivity activity = getMainActivity();
        if(activity != null)
        {
            saveNote();
            boolean isPearl = (note != null) && note.pearl;
            Bundle arguments = new Bundle();
            arguments.putByte("FilterPearls", (byte)(isPearl ? 1 : 0));
            activity.showFragment(NoteListFragment.class, arguments);
        }
    }

    /**
     * Tapping the note or pearl button that is already selected returns early and leaves dirty
     * unchanged; only a real switch, or any tap on the flag button, marks the note dirty and
     * redraws the buttons. E.g. on a plain note pearlButton sets pearl to true, while noteButton
     * does nothing.
     */
    @Override
    public void onClick(View v)
    {
        if((v == null) || (note == null))
            return;
        if((v == noteButton) && note.pearl)
            note.pearl = false;
        else if((v == pearlButton) && !note.pearl)
            note.pearl = true;
        else if(v == flagButton)
            note.flagged = note.flagged ? false : true;
        else
            return;
        dirty = true;
        updateButtons();
    }

    /**
     * Views missing from the layout stay null and are skipped elsewhere. The note is loaded here
     * from the arguments, but the views are filled only in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        View output = inflator.inflate(R.layout.fragment_note, container, false);
        if(output != null)
        {
            dateView = AppUtils.castTo(output.findViewById(R.id.textview_date), TextView.class);
            noteEditor = AppUtils.castTo(output.findViewById(R.id.edittext_note), EditText.class);
            noteButton = AppUtils.castTo(output.findViewById(R.id.button_note), ImageButton.class);
            pearlButton = AppUtils.castTo(output.findViewById(R.id.button_pearl), ImageButton.class);
            flagButton = AppUtils.castTo(output.findViewById(R.id.button_flag), ImageButton.class);
            ViewTreeObserver observer = output.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
        }
        if(noteButton != null)
            noteButton.setOnClickListener(this);
        if(pearlButton != null)
            pearlButton.setOnClickListener(this);
        if(flagButton != null)
            flagButton.setOnClickListener(this);
        loadNote(getArguments());
        return output;
    }

    @Override
    public void onDestroyView()
    {
        if(noteButton != null)
            noteButton.setOnClickListener(null);
        if(pearlButton != null)
            pearlButton.setOnClickListener(null);
        if(flagButton != null)
            flagButton.setOnClickListener(null);
        View parent = getView();
        if(parent != null)
            AppUtils.removeLayoutListener(parent.getViewTreeObserver(), this);
        super.onDestroyView();
    }

    /**
     * Runs on every layout pass: whenever the editor lacks focus it is focused and the soft
     * keyboard is asked to show, so typing can start without a tap. Once the editor has focus the
     * call returns at once.
     */
    public void onGlobalLayout()
    {
        if((noteEditor == null) || noteEditor.hasFocus())
            return;
        Activity activity = getMainActivity();
        if(activity != null)
        {
            Object service = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager manager = (service != null) ? (InputMethodManager)(service) : null;
            if(manager != null)
            {
                noteEditor.requestFocus();
                manager.showSoftInput(noteEditor, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * The timer is stopped and the watcher removed before the final save, so no timed run or text
     * change can act after it.
     */
    @Override
    public void onPause()
    {
        View parent = getView();
        if((parent != null) && (autoSaveTask != null))
            parent.removeCallbacks(autoSaveTask);
        if(noteEditor != null)
            noteEditor.removeTextChangedListener(this);
        saveNote();
        super.onPause();
    }

    /**
     * Views are filled before the watcher is attached, so the text set by updateEditor does not
     * mark the note dirty; the first timed save runs ten seconds later.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateDate();
        updateEditor();
        updateButtons();
        if(noteEditor != null)
            noteEditor.addTextChangedListener(this);
        View parent = getView();
        if((parent != null) && (autoSaveTask != null))
            parent.postDelayed(autoSaveTask, 10 * 1000);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
