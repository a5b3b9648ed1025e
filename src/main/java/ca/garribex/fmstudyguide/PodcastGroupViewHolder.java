/*
 * Row holder for a podcast group: it is built on the row view with the context-menu layout id,
 * shows the group's title, and does nothing on tap.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class PodcastGroupViewHolder extends ContextMenu
{
    private TextView titleView = null;

    private PodcastGroup group = null;

    public PodcastGroupViewHolder(Context context, View view)
    {
        super(view, R.id.layout_context_menu);

        if (view != null)
            titleView = AppUtils.castTo(view.findViewById(R.id.textview_name), TextView.class);
    }

    /**
     * A null group is stored, but the title text is left as it was.
     */
    public void bind(PodcastGroup group)
    {
        this.group = group;

        if ( (titleView != null) && (group != null) )
            titleView.setText(group.getTitle());
    }

    @Override
    protected void onTap(){}
}
