/*
 * Shows the podcasts from the shared AppData as one scrolling list, with each group followed by
 * its podcasts, and has a button that narrows the list to flagged podcasts. Clicking the button
 * flips flaggedOnly and rebuilds the list through refreshList. refreshList also runs when the
 * fragment is initialized and each time its view is created. Each rebuild releases the old
 * adapter's holders before making a new one, and onDestroyView releases the adapter again when the
 * view goes.
 */
package ca.garribex.fmstudyguide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class PodcastListFragment extends BaseFragment {
    private PodcastListAdapter adapter = null;
    private ListView listView = null;
    private View instructionsLayout = null;
    private ImageButton flagFilterButton = null;
    /**
     * Starts false, so every podcast is listed until the filter button is first clicked.
     */
    private boolean flaggedOnly = false;

    private void toggleFlagFilter(View view) {

        flaggedOnly = !flaggedOnly;
        refreshList();

    }

    private void releaseAdapter() {

        if (adapter != null) {

            adapter.releaseHolders();
            adapter = null;

        }

    }

    private void refreshList() {

        MainActivity mainActivity = getMainActivity();
        AppData appData = AppData.getInstance();
        ArrayList<PodcastGroup> groups = appData.getPodcasts();

        // With no podcast data the method returns before touching any view, so the button's
        // selected look is not updated either.
        if (groups == null) return;

        // The flat list mixes PodcastGroup and Podcast objects for the adapter, and a group goes
        // in only if at least one of its podcasts passes the filter. With groups A [p1 flagged,
        // p2] and B [p3] and the filter on, the list is [A, p1] and B is left out.
        ArrayList<Object> itemList = new ArrayList<Object>();

        for (PodcastGroup group : groups) {

            if (group == null) continue;

            ArrayList<Podcast> podcasts = group.getPodcasts();

            if (podcasts == null || podcasts.size() <= 0) continue;

            boolean hasPodcast = false;

            for (Podcast podcast : podcasts) {

                if (podcast != null && (!flaggedOnly || podcast.getState() == Podcast.PodcastState.Flagged)) {

                    hasPodcast = true;
                    break;

                }

            }

            if (!hasPodcast) continue;

            itemList.add(group);

            for (Podcast podcast : podcasts) {

                if (podcast != null && (!flaggedOnly || podcast.getState() == Podcast.PodcastState.Flagged)) {

                    itemList.add(podcast);

                }

            }

        }

        // The instructions replace the list only when filtering. Unfiltered, an empty list still
        // shows the list view, with a null adapter.
        if (flaggedOnly && itemList.size() <= 0) {

            if (instructionsLayout != null) {

                instructionsLayout.setVisibility(View.VISIBLE);

            }

            if (listView != null) {

                listView.setVisibility(View.GONE);

            }

        }
        else {

            if (instructionsLayout != null) {

                instructionsLayout.setVisibility(View.GONE);

            }

            if (listView != null) {

                // Each rebuild makes a fresh adapter from the new item list, so the old one is
                // released first.
                releaseAdapter();

                if (mainActivity != null && itemList.size() > 0) {

                    adapter = new PodcastListAdapter(mainActivity, itemList);

                }
                else {

                    adapter = null;

                }

                // The adapter also serves as the list's scroll and touch listener, so all three
                // are set to the new adapter or all cleared together.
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
    public void initialize(Bundle arguments) {

        refreshList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        if (view != null) {

            listView = AppUtils.castTo(view.findViewById(R.id.listview), ListView.class);
            instructionsLayout = view.findViewById(R.id.layout_instructions);
            flagFilterButton = AppUtils.castTo(view.findViewById(R.id.button_flag_filter), ImageButton.class);

        }

        if (flagFilterButton != null) {

            flagFilterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    PodcastListFragment.this.toggleFlagFilter(view);

                }

            });

        }

        // The view fields are only set here, so this refresh fills the list once they exist.
        // Refresh calls made while they are null skip the view updates.
        refreshList();

        return view;

    }

    @Override
    public void onDestroyView() {

        if (flagFilterButton != null) {

            flagFilterButton.setOnClickListener(null);

        }

        releaseAdapter();
        super.onDestroyView();

    }

}
