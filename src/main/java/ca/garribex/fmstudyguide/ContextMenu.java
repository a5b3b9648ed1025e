package ca.garribex.fmstudyguide;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

// Provides support for a view that slides in from the right edge of its parent view,
// aka a context menu
public abstract class ContextMenu implements ViewTreeObserver.OnGlobalLayoutListener {

    private View parentView = null; // Parent of the view to slide out of the way
    private View slidingView = null; // Slider which is a subview of the parent view
    private ContextMenuAdapter listener = null;

    private boolean open = false;
    private boolean dragging = false;
    private float touchDownX = 0.0f;
    private float touchOffset = 0.0f; // Distance from left of menu element to right edge of the parent

    public ContextMenu(View parentView, int viewResourceId) {
        this.parentView = parentView;
        if (parentView != null) {
            slidingView = parentView.findViewById(viewResourceId);

            // Listen for size change messages to position the menu properly
            ViewTreeObserver vto = parentView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(this);
        }
    }

    private void positionOffscreen() {
        // Set the current position to off-screen
        if ((parentView != null) && (slidingView != null)) {
            int parentWidth = parentView.getMeasuredWidth();
            if (parentWidth > 0) {
                int visibility = slidingView.getVisibility();
                if (visibility != View.VISIBLE) {

                    // Immediately move the sliding view off-screen, then make it visible
                    slidingView.animate()
                            .translationX(parentView.getMeasuredWidth())
                            .setDuration(0)
                            .start();
                    slidingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected ContextMenuAdapter getListener() {
        return (listener);
    }

    public void setListener(ContextMenuAdapter listener) {
        this.listener = listener;
    }

    public void setOpen(boolean open, boolean animate) {
        positionOffscreen();
        if ((slidingView != null) && (parentView != null)) {

            // Notify the list that this element should be the one open
            ContextMenuAdapter listener = this.listener;
            if (listener != null) {
                listener.openMenuFor(open ? this : null);
            }

            long duration = animate ? 250 : 0;
            int parentWidth = parentView.getWidth();
            float targetOffset = open ? (parentWidth - slidingView.getWidth()) : parentWidth;

            // Animate the sliding view into position
            DecelerateInterpolator animateInterpolator = new DecelerateInterpolator(1.0f);
            slidingView.animate()
                    .translationX(targetOffset)
                    .setDuration(duration)
                    .setInterpolator(animateInterpolator)
                    .start();
        }
        this.open = open;
    }

    public boolean onTouchUp(float x, float y) {

        // If we were dragging the menu then snap it open or closed
        boolean consumed = false;
        if (dragging) {
            consumed = true;
            if ((slidingView != null) && (parentView != null)) {

                // Handle the swipe according to the distance it moved
                if (slidingView.getX() < (parentView.getWidth() - (slidingView.getWidth() * 0.5f))) {
                    setOpen(true, true);
                } else {
                    setOpen(false, true);
                }
            }
            dragging = false;
        } else {

            // Nothing happened so we can just count this as a tap
            onTap();
        }

        return (consumed);
    }

    public boolean isOpen() {
        return (open);
    }

    public boolean onTouchMove(float x, float y) {

        if ((slidingView != null) && (parentView != null)) {

            // Handle the drag to allow the menu to be swiped open
            float dragX = x - touchDownX;
            float minimumDrag = 30.0f;
            if (Math.abs(dragX) < minimumDrag) {
                dragX = 0.0f;
            } else {
                if (dragX < 0) {
                    dragX += minimumDrag;
                } else {
                    dragX -= minimumDrag;
                }
                dragging = true;
            }

            // Allow the menu to be shifted to the left by a number of pixels but no more than
            // one full menu-width
            float adjustedOffset = AppUtils.clampFloat(dragX - touchOffset, -slidingView.getWidth(), 0.0f);
            if (adjustedOffset < 0.0f) {

                // Set the current position to off-screen
                positionOffscreen();

                // Move the menu over to reflect the touch / drag
                float menuOffScreenX = parentView.getWidth() + adjustedOffset;
                slidingView.animate()
                        .x(menuOffScreenX)
                        .setDuration(0)
                        .start();
                open = true; // Menu is dragged partly open so it is open

                // Notify the list that this element should be the one open
                ContextMenuAdapter listener = this.listener;
                if (listener != null) {
                    listener.openMenuFor(this);
                }
            }
        }

        return (dragging);
    }

    public boolean isDragging() {
        return (dragging);
    }

    public boolean onTouchDown(float x, float y) {
        if ((slidingView != null) && (parentView != null)) {

            // Keep track of the touch point in case we want to drag
            touchDownX = x;
            touchOffset = parentView.getWidth() - slidingView.getX();
        }

        return (false); // Never consume
    }

    protected abstract void onTap();

    public boolean cancelDrag() {
        dragging = false;

        return (true);
    }

    public void hideSlidingView() {
        if ((parentView != null) && (slidingView != null)) {

            // Immediately move the sliding view off-screen
            slidingView.animate()
                    .translationX(parentView.getWidth())
                    .setDuration(0)
                    .start();
        }
    }

    @Override
    public void onGlobalLayout() {
        positionOffscreen();
    }
}
