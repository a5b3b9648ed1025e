/*
 * Adapts a mixed list of PodcastGroup and Podcast objects to list rows, inflating a group layout
 * or an item layout for each row. A recycled view is reused only when its tag holds the holder
 * type that the row needs. Each new row's holder is attached as a context menu, and on every bind
 * the adapter becomes its listener and its sliding view is hidden. Item holders are tracked so
 * their download updates can be stopped when their view is recycled into a group row or when
 * releaseHolders is called.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PodcastListAdapter extends ContextMenuAdapter
{
    private LayoutInflater inflater = null;
    /**
     * Untyped list: each row is checked for PodcastGroup, and everything else goes through the
     * item branch.
     */
    private ArrayList items = null;
    private Context context = null;

    /**
     * Only item-row holders are tracked, so releaseHolders can stop their download updates; group
     * holders are not tracked.
     */
    private ArrayList<PodcastViewHolder> holders = null;

    public PodcastListAdapter(Context context, ArrayList items)
    {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.holders = new ArrayList<PodcastViewHolder>();
    }

    /**
     * contains prevents the same holder from being tracked twice.
     */
    private void registerHolder(PodcastViewHolder holder)
    {
        if (!holders.contains(holder))
            holders.add(holder);
    }

    /**
     * Stops the holder's download updates before dropping it.
     */
    private void unregisterHolder(PodcastViewHolder holder)
    {
        if (holders.contains(holder))
        {
            holder.stopDownloadUpdates();
            holders.remove(holder);
        }
    }

    /**
     * Stops every tracked holder's download updates and forgets them all.
     */
    public void releaseHolders()
    {
        for (PodcastViewHolder holder : holders)
        {
            if (holder != null)
                holder.stopDownloadUpdates();
        }
        // Holders whose views are still on screen are forgotten too, so getView does not track
        // them again until it inflates new rows.
        holders.clear();
    }


    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int i) { return items.get(i); }

    /**
     * The ID is just the position, so it changes whenever the list changes.
     */
    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View view, ViewGroup parent)
    {
        if ( (i < 0) && (i >= items.size()) )
            return null;

        if (PodcastGroup.class.isInstance(items.get(i)))
        {
            // A recycled item row is not reused for a group; its holder's download updates are
            // stopped and it is untracked first.
            if ( (view != null) && (AppUtils.castTo(view.getTag(), PodcastGroupViewHolder.class) == null) && (view != null) )
            {
                //Cannot safely re-use this view.
                unregisterHolder(AppUtils.castTo(view.getTag(), PodcastViewHolder.class));
                view = null;
            }

            if ( (view == null) && (inflater != null) )
            {
                view = inflater.inflate(R.layout.list_element_podcast_groups, parent, false);
                if (view != null)
                    attachMenu(new PodcastGroupViewHolder(context, view), view);
            }

            if (view != null)
            {
                PodcastGroupViewHolder holder = AppUtils.castTo(view.getTag(), PodcastGroupViewHolder.class);
                if (holder != null)
                {
                    holder.setListener(PodcastListAdapter.this);
                    holder.hideSlidingView();
                    PodcastGroup data = AppUtils.castTo(items.get(i), PodcastGroup.class);
                    if (data != null)
                        holder.bind(data);
                }
            }//if there was a view
        }//if we have a podcast group on this row
        else
        {
            // A recycled group row is simply dropped, since group holders are never tracked.
            if ( (view != null) && (AppUtils.castTo(view.getTag(), PodcastViewHolder.class) == null) && (view != null) )
                view = null;

            if ( (view == null) && (inflater != null) )
            {
                view = inflater.inflate(R.layout.list_element_podcasts, parent, false);
                if (view != null)
                {
                    PodcastViewHolder holder = new PodcastViewHolder(context, view);
                    attachMenu(holder, view);
                    // Only newly inflated item holders are registered, so recycled rows keep the
                    // registration from when they were created.
                    registerHolder(holder);
                }
            }

            if (view != null)
            {
                PodcastViewHolder holder = AppUtils.castTo(view.getTag(), PodcastViewHolder.class);
                if (holder != null)
                {
                    holder.setListener(PodcastListAdapter.this);
                    holder.hideSlidingView();
                    // Only Podcast data is bound; any other type leaves the row's earlier
                    // binding.
                    Podcast data = AppUtils.castTo(items.get(i), Podcast.class);
                    if (data != null)
                        holder.bind(data);
                }
            }
        }//else this row is a single item

        // Can return null when there is no usable view and no inflater.
        return view;
    }//getView
}//PodcastListAdapter
