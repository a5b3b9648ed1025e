/*
 * Image button that lays a light grey tint over its image while it is pressed. A press tints the
 * image once and a release or cancel removes the tint, with the tinted flag stopping repeated work
 * on later events.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class QuickPixZoomButton extends ImageButton {

	private boolean tinted = false;


	public QuickPixZoomButton(Context context) {
		super(context);
	}


	public QuickPixZoomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public QuickPixZoomButton(Context context, AttributeSet attrs, int styleId) {
		super(context, attrs, styleId);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If this is a ButtonDown/Up action, tint or remove the tint from the button
		Drawable image = getDrawable();
		if (image != null) {
			// The tint changes only on a press or a release or cancel; moves keep it as it is, and
			// the event is still passed to the button for click handling.
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && !tinted) {
				image.setColorFilter(AppUtils.lightGreyTintColor, PorterDuff.Mode.SRC_OVER);
				tinted = true;
				invalidate();
			} else if (((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) && tinted) {
				image.clearColorFilter();
				tinted = false;
				invalidate();
			}
		}
		return super.onTouchEvent(event);
	}
}
