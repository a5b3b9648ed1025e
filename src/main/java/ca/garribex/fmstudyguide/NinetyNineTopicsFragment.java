/*
 * Shows the list of topics, with a button that switches between all topics and only flagged ones.
 * onCreateView inflates the layout, keeps references to the list, the instructions panel and the
 * filter button, and wires the button to flip flaggedOnly. Each path then goes through
 * refreshList, which rebuilds the list's adapter from the topics AppData returns. Every view
 * reference is null-checked, so refreshList can also run from initialize before any view exists,
 * and then it touches no view.
 */
package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class NinetyNineTopicsFragment extends BaseFragment {

    private ListView listView = null;
    private View instructionsView = null;
    private ImageButton flagFilterButton = null;
    /**
     * Starts false, so the first display shows every topic; each filter click flips it.
     */
    private boolean flaggedOnly = false;

    private void onFlagFilterClick(View v) {
        flaggedOnly = !flaggedOnly;
        refreshList();
    }

    private void refreshList() {
        MainActivity mainActivity = getMainActivity();
        ArrayList<Topic> topics = AppData.getInstance().getTopics();

        if (topics == null) {
            return;
        }

        // Filter out anything that isn't flagged if requested
        if (flaggedOnly) {
            // Non-flagged topics are collected first and removed in one call afterwards, since
            // removing from the list inside the for-each loop would throw
            // ConcurrentModificationException. The removal acts on the list AppData returned.
            ArrayList<Topic> removableItems = new ArrayList<>();
            for (Topic topic : topics) {
                if (topic.getStatus() != Topic.Status.Flagged) {
                    removableItems.add(topic);
                }
            }
            topics.removeAll(removableItems);
        }

        // If there are no topics to be displayed, show the instruction window
        if (flaggedOnly && (topics.size() <= 0)) {
            if (instructionsView != null) {
                instructionsView.setVisibility(View.VISIBLE);
            }
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
        } else {
            if (instructionsView != null) {
                instructionsView.setVisibility(View.GONE);
            }
            if (listView != null) {
                TopicListAdapter adapter = null;
                // With no activity or no topics the adapter stays null, so the next three calls
                // clear the list's adapter, scroll listener and touch listener.
                if ((mainActivity != null) && (topics.size() > 0)) {
                    adapter = new TopicListAdapter(mainActivity, topics);
                }
                listView.setAdapter(adapter);
                listView.setOnScrollListener(adapter);
                listView.setOnTouchListener(adapter);
                listView.setVisibility(View.VISIBLE);
            }
        }
        if (flagFilterButton != null) {
            flagFilterButton.setSelected(flaggedOnly);
        }
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        refreshList();
    }
    
	// onCreateView - Called when the fragment should create its view object hierarchy. We're
    //                ignoring any saved state and creating the view from scratch all the time
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View fragmentView = inflater.inflate(R.layout.fragment_ninety_nine_topics, container, false);
        if (fragmentView != null) {

            // Save subview references
            listView = AppUtils.castTo(fragmentView.findViewById(R.id.listview), ListView.class);
            instructionsView = fragmentView.findViewById(R.id.layout_instructions);
            flagFilterButton = AppUtils.castTo(fragmentView.findViewById(R.id.button_flag_filter), ImageButton.class);
        }
        if (flagFilterButton != null) {
            flagFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFlagFilterClick(view);
                }
            });
        }

        // Load topics into the view
        refreshList();

        return (fragmentView);
    }

    @Override
    public void onDestroyView() {
        if (flagFilterButton != null) {
            flagFilterButton.setOnClickListener(null);
        }

        super.onDestroyView();
    }
}
