/*
 * Supplies one row per guideline link to a list, reusing recycled row views and pairing each new
 * row with a GuidelineItemHolder that carries its sliding menu. getView inflates a row only when
 * none is recycled, then reads the holder back from the row's tag, closes its sliding view and
 * binds the link at that position. Closing a menu asks the owning fragment to hide the keyboard.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GuidelineAdapter extends ContextMenuAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<PageLink> guidelines = null;
    private Context context = null;
    private GuidelineListFragment fragment = null;

    public GuidelineAdapter(Context applicationContext, GuidelineListFragment fragmentCreator,
                       ArrayList<PageLink> guidelineList) {
        // Store context, for later.
        context = applicationContext;
        // Cache the LayoutInflater service.
        inflater = (LayoutInflater) applicationContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        fragment = fragmentCreator;
        guidelines = guidelineList;
    }

    /**
     * Runs when a row's menu closes; the fragment may be null, so the call is guarded.
     */
    @Override
    protected void onMenuDismissed() {
        if (fragment != null) {
            fragment.hideKeyboard();
        }
    }

    @Override
    public int getCount() {
        return guidelines.size();
    }

    @Override
    public Object getItem(int i) {
        return guidelines.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so an item's id changes whenever the list changes order.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reload the view if needed.
        View v = convertView;
        if ((v == null) && (inflater != null)) {
            // Inflate a new view.
            v = inflater.inflate(R.layout.list_element_guidelines, parent, false);

            // Initialize holder.
            if (v != null) {
                // Attach a menu to this view.
                GuidelineItemHolder holder = new GuidelineItemHolder(context, v);
                // The holder is handed to attachMenu and not kept here; the binding step below
                // finds a holder only through the view's tag.
                attachMenu(holder, v);
            }
        }

        // Get view items.
        if (v != null) {
            GuidelineItemHolder holder = AppUtils.castTo(v.getTag(), GuidelineItemHolder.class);
            if (holder != null) {
                // Bind data.
                holder.setListener(this);
                // A recycled row may still show the menu of the item it held before, so the menu
                // is closed before rebinding.
                holder.hideSlidingView();
                // A position past the end of the list yields null, and the row is then returned
                // without new data.
                PageLink guideline = (((guidelines != null) && (guidelines.size() > position)) ?
                        guidelines.get(position) : null);
                if (guideline != null) {
                    holder.bind(guideline);
                }
            }
        }

        return v;
    }
}
