/*
 * Drives what the image shows through one Matrix that the view applies directly. Every touch event
 * goes to the scale detector first. Its onScale multiplies the matrix by a clamped factor around
 * the fingers' focus point. A one-finger move outside a scale gesture translates the matrix by the
 * distance since the last event. The scale field tracks the matrix's total zoom so the clamp can
 * keep it within the two bounds.
 */
package fr.lannedor.rent.Views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that two fingers zoom (1x to 5x) and one finger pans.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type; under the other scale
        // types the view computes its own matrix.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so that scale times factor stays between 1 and 5. For example,
                // at scale 4 a detector factor of 2 becomes min(5/4, 2) = 1.25, which gives 5.
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                // The last point is updated on every move, even during a pinch, so a pan that
                // resumes afterwards starts from where the finger is now and does not jump.
                last.set(event.getX(), event.getY());
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
