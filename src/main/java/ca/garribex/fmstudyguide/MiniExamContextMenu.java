package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

// Context menu peeking below the exam items.
public class MiniExamContextMenu extends ContextMenu implements View.OnClickListener {

  // Callback the main activity.
  private MainActivity activity = null;

  private TextView titleView = null;
  private Button completedButton = null;

  // Metadata for the exam entry.
  private ExamEntry entry = null;

  public MiniExamContextMenu(Context context, View container) {

    // Attach to the entry's context menu layout group.
    super(container, R.id.layout_context_menu);

    // If this is null, onTap never opens the question.
    activity = AppUtils.castTo(context, MainActivity.class);

    if (container != null) {
      titleView = AppUtils.castTo(container.findViewById(R.id.textview_name), TextView.class);
      completedButton = AppUtils.castTo(container.findViewById(R.id.button_toggle_completed),
          Button.class);
      if (completedButton != null) {
        // Non-focusable, so the ListView row still receives item clicks.
        completedButton.setFocusable(false);
        completedButton.setOnClickListener(this);
      }
    }
  }

  // Update the title style and button label from the entry state.
  private void updateViews() {

    // Show the flagged state of the question item using strikethrough and color.
    if (titleView != null && entry != null) {
      int textColor;
      // Here the flag alone drives strike-through and the button label, unlike cases, where
      // completion does.
      if (entry.isFlagged()) {
        titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        textColor = AppUtils.lightGreyColor;
      } else {
        titleView.setPaintFlags(titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        textColor = AppUtils.darkGreyColor;
      }
      titleView.setTextColor(textColor);
    }

    // Set the completed button label from the entry state.
    if (completedButton != null && entry != null) {
      String completedText;
      if (entry.isFlagged()) {
        completedText = AppUtils.unreadText;
      } else {
        completedText = AppUtils.readText;
      }
      completedButton.setText(completedText);
    }
  }

  // Bind the menu to the given question item.
  public void bind(ExamEntry exam) {

    entry = exam;
    // The title is left unchanged when the entry or its item is null.
    if (titleView != null && entry != null && entry.getItem() != null) {
      titleView.setText(entry.getItem().getSubtitle());
    }
    updateViews();
  }

  @Override
  public void onTap() {

    if (isOpen()) {
      // Close the context menu.
      setOpen(false, true);
    } else if (entry != null && entry.getItem() != null && activity != null) {
      // Open this question.
      AppData.getInstance().setCurrentItem(entry.getItem());
      Bundle contentArgs = new Bundle();
      // Questions opened from this menu always use MiniExam mode.
      contentArgs.putInt("Entry", CaseFragment.Mode.MiniExam.getValue());
      activity.showFragment(CaseFragment.class, contentArgs);
    }
  }

  @Override
  public void onClick(View view) {

    // Clicks from any other view, or with no bound entry, are ignored.
    if (view == completedButton && entry != null) {
      // Toggle state of this question.
      entry.toggleFlag();
      setOpen(false, true);
      updateViews();
    }
  }
}
