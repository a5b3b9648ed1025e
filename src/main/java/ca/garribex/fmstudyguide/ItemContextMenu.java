/*
 * Drives a per-item options menu for a Topic: it shows the topic's total and title, styles the
 * title and buttons by the topic's status, and lets the user toggle the completed or flagged
 * state. bind must be called with a topic before the buttons do anything. onTap opens or closes
 * the menu, and a button press updates the topic, closes the menu and redraws to match the new
 * status.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A class which hosts a handful of user selectable options for a selected item.
 *
 */

public class ItemContextMenu extends ContextMenu implements View.OnClickListener
{
    private TextView titleView = null;
    private ImageButton flagFilterButton = null;
    private Button completedButton = null;
    private Button flaggedButton = null;

    private Topic item = null;

    /**
     * All views are looked up under rootView. Any view that is not found stays null and is
     * skipped everywhere else in this class.
     */
    public ItemContextMenu(Context context, View rootView)
    {
        super(rootView, R.id.layout_context_menu);
        if(rootView != null)
        {
            titleView = AppUtils.castTo(rootView.findViewById(R.id.textview_name), TextView.class);
            flagFilterButton = AppUtils.castTo(rootView.findViewById(R.id.button_flag_filter), ImageButton.class);
            completedButton = AppUtils.castTo(rootView.findViewById(R.id.button_toggle_completed), Button.class);
            flaggedButton = AppUtils.castTo(rootView.findViewById(R.id.button_toggle_flagged), Button.class);
            // The flag filter icon is an indicator only; it never takes clicks or focus.
            if(flagFilterButton != null)
            {
                flagFilterButton.setClickable(false);
                flagFilterButton.setFocusable(false);
            }
            if(completedButton != null)
            {
                completedButton.setFocusable(false);
                completedButton.setOnClickListener(this);
            }
            if(flaggedButton != null)
            {
                flaggedButton.setFocusable(false);
                flaggedButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Reads the bound topic's status afresh on every call, so it must run after any change to that
     * status; null views, or a null topic, are left untouched.
     */
    private void updateViews()
    {
        int currentPaintFlags;
        final int paintStrikeFlag = Paint.STRIKE_THRU_TEXT_FLAG;
        if((titleView != null) && (item != null))
        {
            // A completed title is struck through and drawn in light grey; every other status
            // clears the strike and uses dark grey.
            if(item.getStatus() == Topic.Status.Completed)
            {
                currentPaintFlags = titleView.getPaintFlags();
                // Only the strike-through flag is set or cleared here, so the other paint flags on the
                // title are preserved.
                currentPaintFlags |= paintStrikeFlag;
                titleView.setPaintFlags(currentPaintFlags);
                titleView.setTextColor(AppUtils.lightGreyColor);
            }
            else
            {
                currentPaintFlags = titleView.getPaintFlags();
                currentPaintFlags &= ~paintStrikeFlag;
                titleView.setPaintFlags(currentPaintFlags);
                titleView.setTextColor(AppUtils.darkGreyColor);
            }
        }
        if((flagFilterButton != null) && (item != null))
        {
            boolean flagged = (item.getStatus() == Topic.Status.Flagged);
            flagFilterButton.setEnabled(flagged);
        }
        // Each button's label names the action a press will take: a completed topic offers
        // unreadText and any other readText, and the flagged button works the same way with its
        // own pair.
        if((completedButton != null) && (item != null))
        {
            String currentText = (item.getStatus() == Topic.Status.Completed) ?
                    AppUtils.unreadText : AppUtils.readText;
            completedButton.setText(currentText);
        }
        if((flaggedButton != null) && (item != null))
        {
            String currentText = (item.getStatus() == Topic.Status.Flagged) ?
                AppUtils.unflaggedText : AppUtils.flaggedText;
            flaggedButton.setText(currentText);
        }
    }

    /**
     * Stores the topic and writes the title as its total, a dash and its title, e.g. total 12 and
     * title "Anemia" give "12 - Anemia", then applies the status styling. Passing null keeps the
     * old title text and makes both buttons do nothing.
     */
    public void bind(Topic topic)
    {
        item = topic;
        if((titleView != null) && (item != null))
        {
            String nameText = Integer.toString(item.getTotal()) + " - ";
            nameText += item.getTitle();
            titleView.setText(nameText);
        }
        updateViews();
    }

    @Override
    public void onTap()
    {
        if(isOpen())
            setOpen(false, true);
        else
            setOpen(true, true);
    }

    /**
     * Only the two status buttons are handled; any other view returns before the menu closes.
     * After a toggle the menu is closed first, then updateViews redraws from the topic's new
     * status.
     */
    @Override
    public void onClick(View v)
    {
        if((v == completedButton) && (item != null))
            item.toggleCompleted();
        else if((v == flaggedButton) && (item != null))
            item.toggleFlagged();
        else
            return;
        setOpen(false, true);
        updateViews();
    }
}
