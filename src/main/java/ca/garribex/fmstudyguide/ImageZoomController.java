package ca.garribex.fmstudyguide;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch-zooms and drags an ImageView through its image matrix. Scale stays between fitScale and
 * maxScale, and both are recomputed on every layout change.
 */
public class ImageZoomController extends ScaleGestureDetector.SimpleOnScaleGestureListener
        implements View.OnLayoutChangeListener {

    // Attach to an image, and scale it.
    private ImageView imageView = null;
    // Maximum zoom relative to the fit-to-screen scale.
    private float maxZoomFactor = 1.0f;
    // Aspect ratio of image source.
    private float imageAspect = 1.0f;
    // Matrix describing a transformation from the image's coordinates to pixels on screen.
    private Matrix matrix = null;
    // Scaling factor such that the image plus padding fits exactly in the viewport.
    private float fitScale = 1.0f;
    // Max scaling such that we can't go too far in.
    private float maxScale = 1.0f;
    // Current scaling.
    private float scale = 1.0f;
    // Current translation.
    private PointF translation = null;
    // Scale gesture currently underway.
    private boolean scaling = false;
    // Drag gesture currently underway.
    private boolean dragging = false;
    // Coordinates of last touch event.
    private PointF lastTouch = null;

    ImageZoomController(ImageView view, float zoomFactor) {
        imageView = view;
        maxZoomFactor = zoomFactor;
        imageAspect = 1.0f;
        matrix = new Matrix();
        fitScale = 1.0f;
        maxScale = 1.0f;
        // Both bounds are 1 until fitImage runs, so scale starts at 1.
        scale = AppUtils.clampFloat(1.0f, fitScale, maxScale);
        translation = new PointF(0.0f, 0.0f);
        scaling = false;
        dragging = false;
        lastTouch = new PointF(0.0f, 0.0f);
        if (imageView != null) {
            imageView.addOnLayoutChangeListener(this);
        }
    }

    /**
     * For example, fitScale 0.5 with maxZoomFactor 4 gives maxScale 2. A request of 3 becomes 2,
     * and 0.2 becomes 0.5.
     */
    private void clampScale(float newScale) {
        // "Fit to screen" means "image plus padding occupies the entire viewport."
        // So, all scaling factors less than that are illegal.
        scale = AppUtils.clampFloat(newScale, fitScale, maxScale);
    }

    /**
     * Translation is in image units. For example, a view 1000 wide with fitScale 0.5 and scale 1
     * gives xMax 2000 and xMin 1000, so x may range from 0 to 1000.
     */
    private void clampTranslation(float x, float y) {
        // Important dimensions: width, height, scaling factor.
        float w = imageView.getWidth(), h = imageView.getHeight();

        // Max translation is "the distance you have to scroll the scaled viewport beyond its
        // un-scaled width. Divide by the scaling factor to find the number of pixels in the
        // un-scaled image.
        float xMax = (fitScale > 0.0f ? (w / fitScale) : 0.0f);
        float yMax = (fitScale > 0.0f ? (h / fitScale) : 0.0f);
        // The visible span in image units shrinks as scale grows.
        float xMin = (scale > 0.0f ? (w / scale) : 0.0f);
        float yMin = (scale > 0.0f ? (h / scale) : 0.0f);

        // Clamp translation according to:
        // fitScale <= scale <= maxScale
        // 0 <= translation <= maxTranslation - minTranslation.
        translation.x = AppUtils.clampFloat(x, 0.0f, xMax - xMin);
        translation.y = AppUtils.clampFloat(y, 0.0f, yMax - yMin);
        float scaleFactor = (fitScale > 0.0f ? (scale / fitScale) : 1.0f);

        // Now that we understand the current scaling and translation, we should adjust translation so
        // that we can't drag image off screen.

        // Aspect ratio of the canvas.
        float canvasAspect = (h > 0.0f ? w / h : 0.0f);
        // If canvasAspect > imageAspect, image will be cut off vertically.
        // If canvasAspect < imageAspect, image will be cut off horizontally.
        if (canvasAspect > imageAspect) {
            // Find how far x axis is cut off.
            float imageWidthInPixelsAfterFitScale = h * imageAspect;
            float imageWidthInPixelsAfterCurrentScale = imageWidthInPixelsAfterFitScale * scaleFactor;
            // If the scaled extent fits inside the view width, x is set outright to half the
            // negative gap over scale, which centers it. Otherwise x is capped so the far edge
            // cannot pass the view edge.
            if (imageWidthInPixelsAfterCurrentScale <= w) {
                translation.x = (scale > 0.0f ? (imageWidthInPixelsAfterCurrentScale - w) * 0.5f / scale : 0.0f);
            } else {
                translation.x = Math.min(translation.x, (scale > 0.0f ? (imageWidthInPixelsAfterCurrentScale - w) / scale : 0.0f));
            }
        } else if (imageAspect > 0.0f) {
            // Find how far y axis is cut off.
            float imageHeightInPixelsAfterFitScale = w / imageAspect;
            float imageHeightInPixelsAfterCurrentScale = imageHeightInPixelsAfterFitScale * scaleFactor;
            // Same rule on the y axis.
            if (imageHeightInPixelsAfterCurrentScale <= h) {
                translation.y = (scale > 0.0f ? (imageHeightInPixelsAfterCurrentScale - h) * 0.5f/ scale : 0.0f);
            } else {
                translation.y = Math.min(translation.y, (scale > 0.0f ? (imageHeightInPixelsAfterCurrentScale - h) / scale : 0.0f));
            }
        }
    }

    private void applyMatrix() {
        // Telescope in or out.
        matrix.setScale(scale, scale);

        // Move to current position.
        matrix.preTranslate(-translation.x, -translation.y);

        // Apply it.
        imageView.setImageMatrix(matrix);
    }

    public void fitImage() {
        Drawable drawable = (imageView != null ? imageView.getDrawable() : null);
        if (drawable == null) { return; }
        float imageWidth = drawable.getIntrinsicWidth(), imageHeight = drawable.getIntrinsicHeight();
        // A zero intrinsic height falls back to a square aspect.
        imageAspect = (imageHeight > 0.0f ? imageWidth / imageHeight : 1.0f);
        float canvasWidth = (imageView != null ? imageView.getWidth() : 0),
                canvasHeight = (imageView != null ? imageView.getHeight() : 0);
        float canvasAspect = (canvasHeight > 0.0f ? canvasWidth / canvasHeight : 0.0f);
        // The 0.0001 floor keeps fitScale and maxScale positive, so the divisions by scale stay
        // defined.
        if (canvasAspect > imageAspect) {
            fitScale = Math.max(0.0001f, ((imageHeight > 0.0f ? (canvasHeight / imageHeight) : 1.0f)));
        } else if (imageAspect > 0.0f) {
            fitScale = Math.max(0.0001f, (imageWidth > 0.0f ? (canvasWidth / imageWidth) : 1.0f));
        }
        // Allow zoom beyond fit-to-screen, but not infinitely.
        maxScale = Math.max(0.0001f, fitScale * maxZoomFactor);
        // Every layout change resets the zoom to fit, while the translation is only re-clamped.
        clampScale(fitScale);
        clampTranslation(translation.x, translation.y);
        applyMatrix();
    }

    public boolean handleTouch(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = event.getX(), y = event.getY();
        float dx = 0, dy = 0;
        // The action is not masked, so with a second finger down the pointer actions match no case
        // and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.x = x;
                lastTouch.y = y;
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Adjust translation.
                if (dragging && !scaling && (pointerCount == 1)) {
                    // Drag delta, scaled for dpi.
                    dx = scale > 0.0f ? (x - lastTouch.x) / scale : 0.0f;
                    dy = scale > 0.0f ? (y - lastTouch.y) / scale : 0.0f;
                    clampTranslation(translation.x - dx, translation.y - dy);
                    applyMatrix();
                }
                lastTouch.x = x;
                lastTouch.y = y;
                return true;

            case MotionEvent.ACTION_UP:
                // Release drag.
                dragging = false;
                return true;
        }
        return false;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        fitImage();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Get zoom factor.
        float factor = detector.getScaleFactor();
        // Remember the focus point before zooming.
        float x = detector.getFocusX(), y = detector.getFocusY();
        // The focus in image units before zooming, from screen = (image - translation) * scale.
        float focusX = scale > 0.0f ? x / scale + translation.x : 0.0f;
        float focusY = scale > 0.0f ? y / scale + translation.y : 0.0f;
        // After rescaling, solving focusX = x / scale + t for t keeps the same image point under
        // the fingers.
        clampScale(scale * factor);
        // After zooming to focus on a different point, translate so the original focus point is restored.
        clampTranslation(scale > 0.0f ? focusX - x / scale : 0.0f,
                scale > 0.0f ? focusY - y / scale : 0.0f);
        applyMatrix();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Set while pinching so that handleTouch stops dragging.
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
    }
}
