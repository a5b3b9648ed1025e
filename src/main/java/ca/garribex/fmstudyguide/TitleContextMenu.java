package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

// Context menu peeking below title rows.
public class TitleContextMenu extends ContextMenu {

  private TextView titleView = null;

  public TitleContextMenu(Context context, View container) {

    // Attach to the row's context menu layout group.
    super(container, R.id.layout_context_menu);

    if (container != null) {
      // Find the title text view.
      titleView = AppUtils.castTo(container.findViewById(R.id.textview_name), TextView.class);
    }
  }

  public void setTitle(String title) {

    // A null title leaves the earlier text in place.
    if (titleView != null && title != null) {
      titleView.setText(title);
    }
  }

  /**
   * Title rows have no tap action.
   */
  @Override
  protected void onTap() {

    // Tapping on the title row has no special action.
  }
}
