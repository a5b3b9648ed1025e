/*
 * Lists notes from the shared app data under three filters: a mode that shows either pearls or
 * regular notes but never both, an optional flagged-only filter, and a case-insensitive search on
 * the note text. Filter state lives in fields, and every change to it ends in refreshList, which
 * rebuilds the filtered list and a fresh NoteListAdapter and sets the filter buttons' selected
 * states. The requested pearl mode comes from a bundle and is then corrected by resetFilters to a
 * kind of note that exists. onRefresh opens NoteFragment on a new, empty Note.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

public class NoteListFragment extends BaseFragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    private ListView noteList = null;
    private View emptyView = null;
    private ImageButton noteFilterButton = null;
    private ImageButton pearlFilterButton = null;
    private ImageButton flagFilterButton = null;
    private SearchView searchView = null;
    /**
     * Raw query text; refreshList lowercases it, and an empty string means no search.
     */
    private String searchText = "";
    private boolean flagFilter = false;
    /**
     * True shows only pearls, false only regular notes.
     */
    private boolean pearlFilter = false;

    /**
     * A null bundle, or a "FilterPearls" byte of 0, both select regular notes.
     */
    private void restoreFilterState(Bundle state) {
        // Show pearls only if the arguments ask for them.
        pearlFilter = ((state != null) &&
                (state.getByte("FilterPearls") != 0));
    }

    private void resetFilters() {
        // Clear filters.
        flagFilter = false;
        searchText = "";
        if (searchView != null) {
            searchView.setQuery("", false);
        }

        // Show pearls if there are only pearls, and don't show them if there are none.
        ArrayList<Note> notes = AppData.getInstance().getNotes();
        // Notes with null or empty text are not counted, matching refreshList, which never shows
        // them.
        int pearlCount = 0;
        int regularCount = 0;
        if (notes != null) {
            for (Note n : notes) {
                if ((n == null) || (n.text == null) || (n.text.length() <= 0)) { continue; }
                if (n.pearl) {
                    ++pearlCount;
                } else {
                    ++regularCount;
                }
            }
        }
        // The requested mode holds only when both kinds exist. Example: pearls were asked for but
        // there are 0 pearls and 4 regular notes, so pearlFilter becomes false; with 3 pearls and
        // 0 regular notes it becomes true whatever was asked.
        if (pearlCount <= 0) {
            pearlFilter = false;
        } else if (regularCount <= 0) {
            pearlFilter = true;
        }

        // Refresh.
        refreshList();
    }

    /**
     * Makes the shared button visible and labels it as the new-note action.
     */
    @Override
    public void setupOptionButton(Context context, Button button) {
        if ((button == null) || (context == null)) { return; }
        button.setText(context.getResources().getString(R.string.option_new_note));
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void initialize(Bundle state) {
        // Restore before reset, since resetFilters may override the restored pearl mode.
        restoreFilterState(state);
        resetFilters();
    }

    @Override
    public void onRefresh() {
        MainActivity activity = getMainActivity();
        if (activity == null) { return; }
        // The new note is not added to AppData here; it goes to NoteFragment under the same "Note"
        // key that NoteItemHolder uses for existing notes.
        Note newNote = new Note();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Note", newNote);
        activity.showFragment(NoteFragment.class, bundle);
    }

    public void refreshList() {
        MainActivity activity = getMainActivity();

        // Build a filtered list of notes.
        ArrayList<Note> notes = new ArrayList<>();
        ArrayList<Note> sourceList = AppData.getInstance().getNotes();
        if (sourceList != null) {
            // Lowercased once so each note is matched case-insensitively: a search for "ecg"
            // matches "ECG leads".
            String lowerSearch = ((searchText != null) && (searchText.length() > 0)
                    ? searchText.toLowerCase() : null);
            for (Note n : sourceList) {
                // Skip notes that don't match the flag and pearl filters.
                if ((flagFilter && !n.flagged) || (n.pearl != pearlFilter)) { continue; }
                if ((n.text == null) || (n.text.length() <= 0)) {continue; }
                if ((lowerSearch == null) ||
                        (n.text.toLowerCase().contains(lowerSearch))) { notes.add(n); }
            }
        }

        // If no notes show instructions.
        if (flagFilter && (notes.size() <= 0)) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (noteList != null) {
                noteList.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (noteList != null) {
                // Assign an adapter to load notes.
                NoteListAdapter adapter = ((activity == null) || (notes.size() <= 0) ? null :
                        new NoteListAdapter(activity,
                        this, notes));
                noteList.setAdapter(adapter);
                noteList.setOnScrollListener(adapter);
                noteList.setOnTouchListener(adapter);
                noteList.setVisibility(View.VISIBLE);
            }
        }

        if (noteFilterButton != null) {
            // The note and pearl buttons work as a pair, exactly one selected at a time.
            noteFilterButton.setSelected(!pearlFilter);
        }
        if (pearlFilterButton != null) {
            pearlFilterButton.setSelected(pearlFilter);
        }
        if (flagFilterButton != null) {
            flagFilterButton.setSelected(flagFilter);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignore null clicks.
        if (v == null) { return; }

        // Tapping the button of the mode already shown reaches the final branch and returns
        // without a refresh.
        if ((v == noteFilterButton) && pearlFilter) {
            hideKeyboard();
            pearlFilter = false;
        } else if ((v == pearlFilterButton) && !pearlFilter) {
            hideKeyboard();
            pearlFilter = true;
        } else if (v == flagFilterButton) {
            hideKeyboard();
            flagFilter = !flagFilter;
        } else {
            return;
        }

        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflate the XML layout for this fragment.
        View fragmentView = inflater.inflate(R.layout.fragment_note_list, container, false);

        if (fragmentView != null) {
            // Get controls.
            noteList = AppUtils.castTo(fragmentView.findViewById(R.id.listview),
                    ListView.class);
            emptyView = fragmentView.findViewById(R.id.layout_instructions);
            noteFilterButton = AppUtils.castTo(fragmentView.findViewById(
                    R.id.button_note_filter), ImageButton.class);
            pearlFilterButton = AppUtils.castTo(fragmentView.findViewById(
                    R.id.button_pearl_filter), ImageButton.class);
            flagFilterButton = AppUtils.castTo(fragmentView.findViewById(
                    R.id.button_flag_filter), ImageButton.class);
            searchView = AppUtils.castTo(fragmentView.findViewById(
                    R.id.searchview_filter), SearchView.class);
        }

        // Listen for taps.
        if (noteFilterButton != null) {
            noteFilterButton.setOnClickListener(this);
        }
        if (pearlFilterButton != null) {
            pearlFilterButton.setOnClickListener(this);
        }
        if (flagFilterButton != null) {
            flagFilterButton.setOnClickListener(this);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }

        // Re-initialize with proper state.
        restoreFilterState(getArguments());
        // Filters are rebuilt from the arguments each time the view is created, so the search text
        // and flag filter start cleared.
        resetFilters();

        // Return the view.
        return fragmentView;
    }

    /**
     * Detaches the fragment from its buttons and search box before its view goes away, so they no
     * longer call back into it.
     */
    @Override
    public void onDestroyView() {
        // Remove listeners.
        if (noteFilterButton != null) {
            noteFilterButton.setOnClickListener(null);
        }
        if (pearlFilterButton != null) {
            pearlFilterButton.setOnClickListener(null);
        }
        if (flagFilterButton != null) {
            flagFilterButton.setOnClickListener(null);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action; filtering has already
        // happened as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke rebuilds the list, and a null query counts as no search.
        searchText = (newText == null ? "" : newText);
        refreshList();
        return false;
    }
}
