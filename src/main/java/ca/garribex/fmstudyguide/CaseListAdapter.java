/*
 * Feeds a list of cases to a list view, one row per Question, in whatever order the supplied list
 * already has. getView inflates a row only when no recycled view is offered and attaches a
 * CaseContextMenu to it. On every call it then fetches that menu from the view's tag and binds it
 * to the case at the row's position, along with the sort order and list mode.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CaseListAdapter extends ContextMenuAdapter {

    //
    // ----------  Member Variables ----------
    //

    private LayoutInflater inflater = null;
    /**
     * Held by reference and never re-sorted here, so rows appear in exactly the order the caller
     * built.
     */
    private ArrayList<Question> cases = null;
    private CaseSorting.SortMode sortOrder = CaseSorting.SortMode.ByNumber;
    private CaseFragment.Mode listMode = CaseFragment.Mode.CaseListByNumber;
    private Context context = null;

    //
    // ----------  Constructors ----------
    //

    public CaseListAdapter(Context context, ArrayList<Question> cases, CaseSorting.SortMode sortOrder, CaseFragment.Mode listMode) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cases = cases;
        this.sortOrder = sortOrder;
        this.listMode = listMode;
    }

    //
    // ----------  Getter Methods ----------
    //

    public int getCount() {
        return this.cases.size();
    }

    public Object getItem(int position) {
        return this.cases.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so an id names a slot in the list rather than a
        // particular case.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View retVal = convertView;
        if (retVal == null && this.inflater != null) {
            retVal = this.inflater.inflate(R.layout.list_element_case_list, parent, false);
            if (retVal != null) {
                attachMenu(new CaseContextMenu(this.context, retVal), retVal);
            }
        }
        if (retVal != null) {
            // A recycled view keeps the menu it was given when inflated, so that menu is rebound
            // instead of building a new one; if the tag holds no CaseContextMenu the row is
            // returned unbound.
            CaseContextMenu menu = AppUtils.castTo(retVal.getTag(), CaseContextMenu.class);
            if (menu != null) {
                menu.setListener(this);
                // Resets any sliding menu left open on a recycled row before it shows another
                // case.
                menu.hideSlidingView();
                // Positions past the end of the list leave the row unbound instead of throwing.
                Question newCase = (this.cases != null && this.cases.size() > position) ? this.cases.get(position) : null;
                if (newCase != null) {
                    menu.bind(newCase, this.sortOrder, this.listMode);
                }
            }

        }

        return retVal;
    }
}
