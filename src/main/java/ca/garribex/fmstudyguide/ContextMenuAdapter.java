package ca.garribex.fmstudyguide;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

// Derive from this class to support adapters with context menus.
public abstract class ContextMenuAdapter extends BaseAdapter implements View.OnTouchListener,
    AbsListView.OnScrollListener {

  // View being pressed in response to touch input.
  private View pressedView = null;

  // Track the context menu being touched.
  private ContextMenu touchedMenu = null;

  // Time of the touchDown event.
  private long touchStartTime = 0;

  // Currently open context menu.
  private ContextMenu openMenu = null;

  // Slide the open context menu closed. Call when the view is scrolling.
  public void closeMenu() {
    if (openMenu != null) {
      // The field is cleared before the menu closes, so a nested call to closeMenu finds no open
      // menu.
      ContextMenu menu = openMenu;
      openMenu = null;
      menu.setOpen(false, true);
    }
  }

  // Call from the context menu to notify the adapter to track the newly open menu.
  public void openMenuFor(ContextMenu menu) {
    // Reopening the same menu does nothing. Opening another closes the previous one, so at most
    // one menu is open.
    if (openMenu != menu) {
      closeMenu();
      openMenu = menu;
    }
  }

  // Attach a menu as the tag for a view that acts as the row container. Call from getView.
  // Only items in the attached view material get swipe behavior, including the context menu.
  protected void attachMenu(ContextMenu menu, View view) {

    // Store the view on the item to simplify touch event filtering.
    if (menu == null || view == null) return;
    menu.setListener(this);
    view.setTag(menu);
    view.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent event) {

        // When a touch event is both down and relevant, capture the view and menu to start drag.
        boolean eventHandled = false;
        // This row listener only captures the menu on touch down. Later events reach the adapter's
        // own onTouch, which the fragments set on the ListView.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          touchedMenu = AppUtils.castTo(view.getTag(), ContextMenu.class);
          if (touchedMenu != null) {
            pressedView = view;
            // This timestamp drives the 100 ms delay before a row shows as pressed.
            touchStartTime = System.currentTimeMillis();
            eventHandled = touchedMenu.onTouchDown(event.getRawX(), event.getRawY());
          }
        }
        return eventHandled;
      }
    });
  }

  // Override this to take additional actions on dismissal of a context menu.
  protected void onMenuDismissed() {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                       int totalItemCount) {

    // Interrupt dragging of the context menu when scrolling.
    if (touchedMenu == null || touchedMenu.isDragging()) return;

    // Slide the menu back down.
    closeMenu();

    // Unhighlight the pressed view and surrender it.
    if (pressedView != null) pressedView.setPressed(false);
    touchedMenu = null;

    onMenuDismissed();
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {

    // This will only fire for the view with the drag listener.
    if (touchedMenu == null || pressedView == null) return false;

    boolean eventHandled = false;
    switch (event.getAction()) {

      // No action on down. Touch down already selected the menu to drag.
      case MotionEvent.ACTION_DOWN:
        eventHandled = true;
        break;

      // Animate the shifting menu.
      case MotionEvent.ACTION_MOVE:
        // Allow the menu to move, return to see if the touch goes beyond canceling range.
        eventHandled = touchedMenu.onTouchMove(event.getRawX(), event.getRawY());
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - touchStartTime;

        // Highlight the pressed item if it has not begun dragging and is not a move event.
        pressedView.setPressed(elapsed > 100 && !eventHandled);
        break;

      // Animate the case item offscreen and show the context menu.
      case MotionEvent.ACTION_UP:
        eventHandled = touchedMenu.onTouchUp(event.getRawX(), event.getRawY());
        // Touch up always clears the pressed state and releases the captured view and menu.
        pressedView.setPressed(false);
        pressedView = null;
        touchedMenu = null;
        break;

      case MotionEvent.ACTION_CANCEL:
        eventHandled = touchedMenu.cancelDrag();
        // As on touch up, the pressed state is cleared and the view and menu are released.
        pressedView.setPressed(false);
        pressedView = null;
        touchedMenu = null;
        break;

      default:
        // Ignore other events.
        break;
    }

    // Return true when the event was handled.
    return eventHandled;
  }
}
