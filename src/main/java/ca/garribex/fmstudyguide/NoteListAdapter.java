/*
 * List adapter with one row per note, each row driven by a NoteItemHolder with an attached context
 * menu. The note list is kept by reference and read live by getCount and getView, and row ids are
 * simply positions.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * An adapter for a set of topic notes
 */

public class NoteListAdapter extends ContextMenuAdapter
{
    private LayoutInflater inflater = null;
    private ArrayList<Note> notes = null;
    private Context context = null;
    private NoteListFragment host = null;

    public NoteListAdapter(Context activity, NoteListFragment ui, ArrayList<Note> items)
    {
        context = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        host = ui;
        notes = items;
    }

    /**
     * Closing any row's menu asks the host fragment to hide the soft keyboard.
     */
    @Override
    protected void onMenuDismissed()
    {
        if(host != null)
            host.hideKeyboard();
    }

    public void refresh()
    {
        if(host != null)
            host.refreshList();
    }

    public int getCount()
    {
        return notes.size();
    }

    public Object getItem(int position)
    {
        return notes.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Only a newly inflated row gets a new holder and menu; a recycled row reuses the holder in
     * its tag, which hideSlidingView resets before the row is bound again. A row without a holder,
     * or a position past the end of the list, is returned unbound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if((convertView == null) && (inflater != null))
        {
            convertView = inflater.inflate(R.layout.list_element_note_list, parent, false);
            if(convertView != null)
            {
                NoteItemHolder newHolder = new NoteItemHolder(context, convertView);
                attachMenu(newHolder, convertView);
            }
        }
        if(convertView != null)
        {
            NoteItemHolder holder = AppUtils.castTo(convertView.getTag(), NoteItemHolder.class);
            if(holder != null)
            {
                holder.setListener(this);
                holder.hideSlidingView();
                Note current = null;
                if((notes != null) && (notes.size() > position))
                    current = notes.get(position);
                if(current != null)
                    holder.bind(current);
            }
        }
        return convertView;
    }
}
