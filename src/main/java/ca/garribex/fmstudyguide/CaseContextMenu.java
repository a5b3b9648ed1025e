package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

// Context menu peeking below the case items.
public class CaseContextMenu extends ContextMenu implements View.OnClickListener {

  // Callback the main activity.
  private MainActivity activity = null;

  private TextView nameView = null;
  private TextView numberView = null;
  private TextView nameByNumberView = null;
  private ImageButton flagButton = null;
  private Button completedButton = null;
  private Button flaggedButton = null;

  // Data model for the case item.
  private Question caseItem = null;

  // Adapter type being shown in the list.
  private CaseFragment.Mode listType = CaseFragment.Mode.CaseListByNumber;

  public CaseContextMenu(Context context, View container) {

    // Attach to the case's context menu layout group.
    super(container, R.id.layout_context_menu);

    // If this is null, onTap never opens the case.
    activity = AppUtils.castTo(context, MainActivity.class);

    if (container != null) {
      // Find the case name shown when sorting by name.
      nameView = AppUtils.castTo(container.findViewById(R.id.textview_name), TextView.class);

      // Find the case number and the name shown when sorting by number.
      numberView = AppUtils.castTo(container.findViewById(R.id.textview_number), TextView.class);
      nameByNumberView = AppUtils.castTo(container.findViewById(R.id.textview_name_by_number),
          TextView.class);

      // Find the case flag button.
      flagButton = AppUtils.castTo(container.findViewById(R.id.button_flag_filter),
          ImageButton.class);

      // Find the completion and flagged buttons.
      completedButton = AppUtils.castTo(container.findViewById(R.id.button_toggle_completed),
          Button.class);
      flaggedButton = AppUtils.castTo(container.findViewById(R.id.button_toggle_flagged),
          Button.class);

      // Prevent focus on the buttons.
      if (flagButton != null) {
        // The flag button is only an indicator. It is not clickable, so taps reach the row.
        flagButton.setClickable(false);
        flagButton.setFocusable(false);
      }
      if (completedButton != null) {
        // A focusable child in a ListView row stops the row from receiving item clicks, so the
        // buttons are made non-focusable.
        completedButton.setFocusable(false);
        completedButton.setOnClickListener(this);
      }
      if (flaggedButton != null) {
        flaggedButton.setFocusable(false);
        flaggedButton.setOnClickListener(this);
      }
    }
  }

  // Apply or remove strikethrough on the text item and color text differently.
  private void applyStrike(TextView view, boolean applyStrike) {

    // A case must be bound before any style is changed.
    if (view == null || caseItem == null) return;

    int color;
    if (applyStrike) {
      // The OR and AND-NOT change only the strike-through bit and keep the other paint flags.
      view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      color = AppUtils.lightGreyColor;
    } else {
      view.setPaintFlags(view.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
      color = AppUtils.darkGreyColor;
    }
    view.setTextColor(color);
  }

  // Update the text styles, flag icon and button labels from the case state.
  private void updateViews() {

    // Apply strike through paint effect if this case was completed and is not flagged.
    boolean completed = (caseItem != null && caseItem.isCompleted() && !caseItem.isFlagged());
    if (caseItem != null) {
      applyStrike(nameView, completed);
      applyStrike(numberView, completed);
      applyStrike(nameByNumberView, completed);
    }

    // Show the flag icon if the case is flagged.
    if (flagButton != null && caseItem != null) {
      // The enabled state, not visibility, switches the flag icon.
      flagButton.setEnabled(caseItem.isFlagged());
    }

    // Configure the completed button.
    if (completedButton != null && caseItem != null) {
      String completedText;
      if (completed) {
        completedText = AppUtils.unreadText;
      } else {
        completedText = AppUtils.readText;
      }
      completedButton.setText(completedText);
    }
    if (flaggedButton != null && caseItem != null) {
      String flaggedText;
      if (caseItem.isFlagged()) {
        flaggedText = AppUtils.unflaggedText;
      } else {
        flaggedText = AppUtils.flaggedText;
      }
      flaggedButton.setText(flaggedText);
    }
  }

  public void bind(Question item, CaseSorting.SortMode sortMode, CaseFragment.Mode type) {

    // Cache the bound data model.
    caseItem = item;
    listType = type;

    // Show the title based on the sort.
    if (caseItem != null && nameView != null && numberView != null && nameByNumberView != null) {
      // ByName shows the title and the number. ByNumber shows only the subtitle. INVISIBLE keeps
      // the layout space of the hidden views.
      switch (sortMode) {
        case ByName:
          nameView.setText(caseItem.getTitle());
          numberView.setText(Integer.toString(caseItem.getOrder()));
          nameView.setVisibility(View.VISIBLE);
          numberView.setVisibility(View.VISIBLE);
          nameByNumberView.setVisibility(View.INVISIBLE);
          break;
        case ByNumber:
          nameByNumberView.setText(caseItem.getSubtitle());
          nameByNumberView.setVisibility(View.VISIBLE);
          nameView.setVisibility(View.INVISIBLE);
          numberView.setVisibility(View.INVISIBLE);
          break;
        default:
          break;
      }
    }

    // Restyle on every bind because the row's views may still carry the previous case's styling.
    updateViews();
  }

  @Override
  public void onTap() {

    // A tap while the menu is open only closes it and does not open the case.
    if (isOpen()) {
      // Close the context menu.
      setOpen(false, true);
    } else if (caseItem != null && activity != null) {
      // Open this case.
      AppData.getInstance().setCurrentItem(caseItem);
      Bundle contentArgs = new Bundle();
      // The adapter mode travels under the "Entry" key to CaseFragment.
      contentArgs.putInt("Entry", listType.getValue());
      activity.showFragment(CaseFragment.class, contentArgs);
    }
  }

  @Override
  public void onClick(View view) {

    if (view == completedButton) {
      if (caseItem == null) return;
      // Toggle the read state that the button's label shows.
      caseItem.setFlags(!(caseItem.isCompleted() && !caseItem.isFlagged()), false);
    } else if (view == flaggedButton) {
      if (caseItem == null) return;
      // Toggle flag on this case.
      caseItem.toggleFlag();
    } else return;

    // Hide the context menu.
    setOpen(false, true);
    // Restyle so the labels and strike-through reflect the toggled state.
    updateViews();
  }
}
