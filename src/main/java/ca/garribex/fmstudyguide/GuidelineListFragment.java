/*
 * Shows the guideline links from the shared app data in a list backed by a GuidelineAdapter, which
 * also acts as the list's scroll and touch listener. populateList is called both from initialize
 * and from onCreateView, and it does nothing until the list view exists.
 */
package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class GuidelineListFragment extends BaseFragment {

    private ListView listView = null;

    @Override
    public void initialize(Bundle state) {
        populateList();
    }

    public void populateList() {
        // If called before onCreateView has found the list, this returns early and the list is
        // filled by onCreateView's own call.
        if (listView == null) { return; }
        // Assign an adapter to load guidelines.
        MainActivity activity = getMainActivity();
        ArrayList<PageLink> guidelines = AppData.getInstance().getGuidelines();
        // No activity or no guidelines gives a null adapter, which empties the list and clears its
        // scroll and touch listeners.
        GuidelineAdapter adapter = ((activity == null) || (guidelines.size() <= 0) ? null :
                new GuidelineAdapter(activity, this, guidelines));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setOnTouchListener(adapter);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflate the XML layout for this fragment.
        View fragmentView = inflater.inflate(R.layout.fragment_guidelines, container, false);

        // Get controls.
        if (fragmentView != null) {
            listView = AppUtils.castTo(fragmentView.findViewById(R.id.listview),
                    ListView.class);
        }
        populateList();

        // Return the view.
        return fragmentView;
    }
}
