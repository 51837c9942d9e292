package com.torvarex.genredohouse.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView showing its image fitted to the view, which the user zooms (pinch, double tap) and
 * drags through the image matrix. A touch on a zoomed image or a pinch tells the moving listener
 * that a drag starts, and lifting the last finger that it stops.
 */
public class MatrixImageView extends ImageView {

	/** Told when a drag of the image starts and stops, e.g. so a pager stops swiping meanwhile. */
	public interface OnMovingListener {
		void startDrag();

		void stopDrag();
	}

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix = new Matrix();
	private float baseScale = 1f;
	private float lastX, lastY;
	private boolean moving = false;
	private OnMovingListener moveListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					fitImage();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	public void setOnMovingListener(OnMovingListener listener) {
		moveListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				if (isZoomed()) {
					setMoving(true);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				setMoving(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (moving && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that stays down carries on the drag from where it is.
				int stay = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stay);
				lastY = event.getY(stay);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setMoving(false);
				break;
		}
		return true;
	}

	private void setMoving(boolean m) {
		if (m == moving) {
			return;
		}
		moving = m;
		if (moveListener != null) {
			if (m) {
				moveListener.startDrag();
			} else {
				moveListener.stopDrag();
			}
		}
	}

	private boolean isZoomed() {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[Matrix.MSCALE_X] > baseScale * 1.01f;
	}

	/** Scales the image to fit the view, centred. */
	private void fitImage() {
		Drawable d = getDrawable();
		// matrix is still null while the ImageView constructor sets an XML src.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		baseScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float fx, float fy) {
		if (getDrawable() == null) {
			return;
		}
		float[] v = new float[9];
		matrix.getValues(v);
		float scale = v[Matrix.MSCALE_X];
		float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, fx, fy);
		keepInView();
	}

	/** Centres an image smaller than the view and keeps a larger one covering it edge to edge. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0, dy = 0;
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
