/*
 * Image view that pans and pinch-zooms its picture. Each touch event goes first to an
 * ImageZoomController, then to a ScaleGestureDetector that uses the same controller as its scale
 * listener. Matrix scaling lets the controller place the image, with at most fourfold zoom;
 * resetZoom asks it to fit the image again.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PinchZoomImageView extends ImageView {

	private static float maxScale = 4.0f;

	private ImageZoomController gestureListener = null;
	private ScaleGestureDetector scaleDetector = null;

	public PinchZoomImageView(Context context) {
		super(context);
		initZoom(context);
	}


	public PinchZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initZoom(context);
	}


	private void initZoom(Context context) {
		// Create the listener class, and detector
		gestureListener = new ImageZoomController(this, maxScale);
		scaleDetector = new ScaleGestureDetector(context, gestureListener);

		// Setup the image view to use the matrix image scaling
		setScaleType(ScaleType.MATRIX);
	}


	public void resetZoom() {
		if (gestureListener != null) {
			gestureListener.fitImage();
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureListener != null) {
			gestureListener.handleTouch(event);
		}
		if (scaleDetector != null) {
			scaleDetector.onTouchEvent(event);
		}
		// Every event is consumed, so the view also receives the moves and lifts that follow a
		// touch.
		return true;
	}
}
