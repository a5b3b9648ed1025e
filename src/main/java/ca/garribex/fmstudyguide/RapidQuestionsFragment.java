/*
 * Lists rapid questions sorted by number, with a flag button that switches between all questions
 * and only flagged ones. refreshList rebuilds the adapter on every change. When the filter leaves
 * nothing, it shows the instructions view in place of the list.
 */
package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class RapidQuestionsFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView = null;
    private View instructionsView = null;
    private ImageButton flagFilterButton = null;
    /**
     * Mirrored by the flag button's selected state after each refreshList.
     */
    private boolean flagFilterOn = false;

    private void refreshList() {

        MainActivity mainActivity = getMainActivity();

        ArrayList<Question> cases = AppData.getInstance().getRapidQuestions();
        if (cases == null) return;

        if (flagFilterOn) {

            // Unflagged items are gathered first and removed afterwards, since removing them
            // inside the for-each loop would throw ConcurrentModificationException.
            ArrayList<Question> tossList = new ArrayList<>();

            for (Question rapidQuestion : cases) {

                if (!rapidQuestion.isFlagged())
                    tossList.add(rapidQuestion);
            }

            cases.removeAll(tossList);
        }

        // With the filter off the list stays visible even when empty; the instructions replace it
        // only when filtering leaves no flagged items.
        if (!flagFilterOn || (cases.size() > 0)) {

            if (instructionsView != null)
                instructionsView.setVisibility(View.GONE);

            if (listView != null) {

                CaseListAdapter adapter = null;

                if ((mainActivity != null) && (cases.size() > 0))
                    adapter = new CaseListAdapter(mainActivity, cases, CaseSorting.SortMode.ByNumber, CaseFragment.Mode.RapidQuestion);

                // CaseListAdapter also serves as the scroll and touch listener; with no items or
                // no activity the adapter is null, which clears the list and detaches both
                // listeners.
                listView.setAdapter(adapter);
                listView.setOnScrollListener(adapter);
                listView.setOnTouchListener(adapter);
                listView.setVisibility(View.VISIBLE);
            }
        }

        else {

            if (instructionsView != null)
                instructionsView.setVisibility(View.VISIBLE);

            if (listView != null)
                listView.setVisibility(View.GONE);
        }

        updateFlagButton();
    }

    private void updateFlagButton() {

        if (flagFilterButton != null)
            flagFilterButton.setSelected(flagFilterOn);
    }

    @Override
    public void initialize(Bundle args) {

        refreshList();
    }

    @Override
    public void onClick(View v) {

        if (v == flagFilterButton) {

            flagFilterOn = !flagFilterOn;
            refreshList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rapid_questions, container, false);

        if (rootView != null) {

            listView = AppUtils.castTo(rootView.findViewById(R.id.listview), ListView.class);
            instructionsView = rootView.findViewById(R.id.layout_instructions);
            flagFilterButton = AppUtils.castTo(rootView.findViewById(R.id.button_flag_filter), ImageButton.class);
        }

        if (flagFilterButton != null)
            flagFilterButton.setOnClickListener(this);

        // Fills the list as soon as the views exist; initialize repeats the same refresh.
        refreshList();

        return rootView;
    }

    @Override
    public void onDestroyView() {

        if (flagFilterButton != null)
            flagFilterButton.setOnClickListener(null);

        super.onDestroyView();
    }
}
