package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

// The case list fragment contains the list of cases to refresh.
public class CaseListFragment extends BaseFragment implements View.OnClickListener {

  private ListView caseListView = null;
  private View instructionsView = null;

  private Button sortByNumberButton = null;
  private Button sortByNameButton = null;
  private ImageButton flagFilterButton = null;

  private CaseSorting.SortMode sortMode = CaseSorting.SortMode.ByNumber;
  private boolean flaggedOnly = false;

  // Refresh the case list in response to changes in the sort mode.
  private void refreshList() {

    MainActivity activity = getMainActivity();

    // Retrieve the current case data list.
    ArrayList<Question> caseList = AppData.getInstance().getCaseItems(sortMode);
    // Without case data, return before the views and the sort buttons are touched, so they keep
    // their last state.
    if (caseList == null) return;

    // Show or hide cases depending on whether the flagged filter is applied.
    if (flaggedOnly) {
      // Gather the unflagged cases first and remove them after the loop; removing inside the
      // for-each loop would throw ConcurrentModificationException.
      ArrayList<Question> unflaggedCases = new ArrayList<>();
      for (Question item : caseList) {
        if (!item.isFlagged()) {
          unflaggedCases.add(item);
        }
      }
      caseList.removeAll(unflaggedCases);
    }

    // Check if any flagged cases exist.
    if (flaggedOnly && caseList.size() <= 0) {

      // Show instructions for how to flag cases if none are currently flagged.
      if (instructionsView != null) instructionsView.setVisibility(View.VISIBLE);
      if (caseListView != null) caseListView.setVisibility(View.GONE);

    } else {
      // Normal case - publish the filtered list of cases in the chosen sort order.
      if (instructionsView != null) instructionsView.setVisibility(View.GONE);

      if (caseListView != null) {

        // Determine the list mode based on the sorting mode.
        CaseFragment.Mode mode;
        // Any sort mode other than ByName uses the by-number adapter mode.
        if (sortMode == CaseSorting.SortMode.ByName) {
          mode = CaseFragment.Mode.CaseListByName;
        } else {
          mode = CaseFragment.Mode.CaseListByNumber;
        }

        // Attach the case list to the list view.
        CaseListAdapter adapter = null;
        // With no activity, or an empty unfiltered list, a null adapter clears the list and also
        // drops the scroll and touch listeners.
        if (activity != null && caseList.size() > 0) {
          adapter = new CaseListAdapter(activity, caseList, sortMode, mode);
        }
        caseListView.setAdapter(adapter);
        caseListView.setOnScrollListener(adapter);
        caseListView.setOnTouchListener(adapter);
        caseListView.setVisibility(View.VISIBLE);
      }
    }

    // Update the state of the buttons.
    updateSortButtons();
  }

  // Update the state of the sort buttons in response to changes in the sort mode.
  private void updateSortButtons() {

    // Each button's selected state mirrors the current field, so this must run after every change
    // to sortMode or flaggedOnly.
    if (sortByNumberButton != null) {
      sortByNumberButton.setSelected(sortMode == CaseSorting.SortMode.ByNumber);
    }
    if (sortByNameButton != null) {
      sortByNameButton.setSelected(sortMode == CaseSorting.SortMode.ByName);
    }
    if (flagFilterButton != null) {
      flagFilterButton.setSelected(flaggedOnly);
    }
  }

  @Override
  public void initialize(Bundle args) {

    // The views may already exist here, so redraw from the current sort and filter.
    refreshList();
  }

  @Override
  public void onClick(View view) {

    // Tapping the sort that is already active returns without a refresh. The flag filter button
    // always toggles and refreshes.
    if (view == sortByNumberButton) {
      if (sortMode == CaseSorting.SortMode.ByNumber) return;
      sortMode = CaseSorting.SortMode.ByNumber;
    } else if (view == sortByNameButton) {
      if (sortMode == CaseSorting.SortMode.ByName) return;
      sortMode = CaseSorting.SortMode.ByName;
    } else if (view == flagFilterButton) {
      flaggedOnly = !flaggedOnly;
    } else return;

    // Update UI to reflect the case list changes.
    refreshList();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // attachToRoot is false because the returned view is attached by the caller.
    View view = inflater.inflate(R.layout.fragment_case_list, container, false);

    if (view != null) {
      caseListView = AppUtils.castTo(view.findViewById(R.id.listview), ListView.class);
      instructionsView = view.findViewById(R.id.layout_instructions);

      // Hook the sort buttons.
      sortByNumberButton = AppUtils.castTo(view.findViewById(R.id.button_sort_by_number),
          Button.class);
      sortByNameButton = AppUtils.castTo(view.findViewById(R.id.button_sort_by_name), Button.class);
      flagFilterButton = AppUtils.castTo(view.findViewById(R.id.button_flag_filter),
          ImageButton.class);
    }

    // Setup button click handlers.
    if (sortByNumberButton != null) sortByNumberButton.setOnClickListener(this);
    if (sortByNameButton != null) sortByNameButton.setOnClickListener(this);
    if (flagFilterButton != null) flagFilterButton.setOnClickListener(this);

    // Runs after the fields are assigned; refreshList skips any view that is still null.
    refreshList();

    return view;
  }

  @Override
  public void onDestroyView() {

    // Undo setup button click handlers.
    if (sortByNumberButton != null) sortByNumberButton.setOnClickListener(null);
    if (sortByNameButton != null) sortByNameButton.setOnClickListener(null);
    if (flagFilterButton != null) flagFilterButton.setOnClickListener(null);

    super.onDestroyView();
  }
}
