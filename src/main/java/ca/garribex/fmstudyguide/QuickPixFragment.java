package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists QuickPix items sorted by number or name, optionally only the flagged ones. Sort and filter
 * live in fields, so they survive view recreation of the reused instance.
 */
public class QuickPixFragment extends BaseFragment implements View.OnClickListener {

	private ListView listView = null;
	private View instructionsView = null;
	private Button sortByNumberButton = null;
	private Button sortByNameButton = null;
	private ImageButton flagFilterButton = null;

	private CaseSorting.SortMode sortOrder = CaseSorting.SortMode.ByNumber;
	private boolean flaggedOnly = false;


	/**
	 * Returns without touching the views or sort buttons when no items are available.
	 */
	private void refreshList() {
		// Called when the fragment is shown, or the user changes the sort order or the flag filter.

		// Get the main activity and the list of items to display
		MainActivity activity = getMainActivity();
		ArrayList<Question> items = AppData.getInstance().getQuickPixItems(sortOrder);
		if (items == null) {
			return;
		}

		// If we're only displaying flagged items, remove any from the list that aren't flagged
		if (flaggedOnly) {
			// Unflagged items are collected first and removed afterwards, since removing inside
			// the for-each would throw ConcurrentModificationException. The list returned by
			// getQuickPixItems is edited in place.
			ArrayList<Question> unflaggedList = new ArrayList<Question>();
			for (Question aQuestion : items) {
				if (!aQuestion.isFlagged()) {
					unflaggedList.add(aQuestion);
				}
			}
			items.removeAll(unflaggedList);
		}

		// Determine whether to show the list or instructions. If we're only showing flagged cases, and there aren't any flagged
		// cases, show the instructions. Otherwise show the list
		if (flaggedOnly && (items.size() <= 0)) {
			if (instructionsView != null) {
				instructionsView.setVisibility(View.VISIBLE);
			}
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		} else {
			// Hide the instructions and populate the listview with items
			if (instructionsView != null) {
				instructionsView.setVisibility(View.GONE);
			}
			if (listView != null) {
				// The entry mode follows the current sort order.
				CaseFragment.Mode entryMode = (sortOrder == CaseSorting.SortMode.ByName) ?
						CaseFragment.Mode.QuickPixByName :
						CaseFragment.Mode.QuickPixByNumber;
				// An empty unfiltered list shows the list with no adapter rather than the
				// instructions. A null adapter also clears the scroll and touch listeners.
				CaseListAdapter adapter = ((activity != null) && (items.size() > 0)) ?
						new CaseListAdapter(activity, items, sortOrder, entryMode) : null;
				listView.setAdapter(adapter);
				listView.setOnScrollListener(adapter);
				listView.setOnTouchListener(adapter);
				listView.setVisibility(View.VISIBLE);
			}
		}

		// Update the sorting options
		updateSortButtons();
	}


	private void updateSortButtons() {
		if (sortByNumberButton != null) {
			sortByNumberButton.setSelected(sortOrder == CaseSorting.SortMode.ByNumber);
		}
		if (sortByNameButton != null) {
			sortByNameButton.setSelected(sortOrder == CaseSorting.SortMode.ByName);
		}
		if (flagFilterButton != null) {
			flagFilterButton.setSelected(flaggedOnly);
		}
	}


	// Public methods

	@Override
	public void initialize(Bundle arguments) {
		// Refresh the list. No arguments are required
		refreshList();
	}


	/**
	 * Picking the active sort again is ignored, while the flag button always toggles and
	 * refreshes.
	 */
	@Override
	public void onClick(View view) {
		if (view == sortByNumberButton) {
			if (sortOrder != CaseSorting.SortMode.ByNumber) {
				sortOrder = CaseSorting.SortMode.ByNumber;
				refreshList();
			}
		} else if (view == sortByNameButton) {
			if (sortOrder != CaseSorting.SortMode.ByName) {
				sortOrder = CaseSorting.SortMode.ByName;
				refreshList();
			}
		} else if (view == flagFilterButton) {
			flaggedOnly = !flaggedOnly;
			refreshList();
		}
	}

	/**
	 * Rebinds the widget fields and fills the list at once. sortOrder and flaggedOnly keep their
	 * earlier values.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_quick_pix, container, false);
		if (fragmentView != null) {
			listView = AppUtils.castTo(fragmentView.findViewById(R.id.listview), ListView.class);
			instructionsView = fragmentView.findViewById(R.id.layout_instructions);
			sortByNumberButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_sort_by_number), Button.class);
			sortByNameButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_sort_by_name), Button.class);
			flagFilterButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_flag_filter), ImageButton.class);
		}

		// Setup the widgets and display the items
		if (sortByNumberButton != null) {
			sortByNumberButton.setOnClickListener(this);
		}
		if (sortByNameButton != null) {
			sortByNameButton.setOnClickListener(this);
		}
		if (flagFilterButton != null) {
			flagFilterButton.setOnClickListener(this);
		}
		refreshList();

		return fragmentView;
	}

	/**
	 * Detach the click listeners so the destroyed buttons no longer call this fragment.
	 */
	@Override
	public void onDestroyView() {
		// Remove listeners from the widgets
		if (sortByNumberButton != null) {
			sortByNumberButton.setOnClickListener(null);
		}
		if (sortByNameButton != null) {
			sortByNameButton.setOnClickListener(null);
		}
		if (flagFilterButton != null) {
			flagFilterButton.setOnClickListener(null);
		}
		super.onDestroyView();
	}
}
