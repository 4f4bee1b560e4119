/*
 * LinearLayout counterpart of ScrimInsetsFrameLayout, with the same drawing rules. It reads its
 * drawable from the ScrimInsetsFrameLayout styleable, so both layouts take the same XML attribute,
 * and it paints that drawable over the edge strips given by the insets passed to fitSystemWindows.
 * Drawing stays off until insets arrive with a drawable present, and those insets are consumed.
 * The drawable's callback points at this view only while the view is attached.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws a scrim drawable over the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;

	private Rect insets;

	private Rect scrimRect = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(0);

		a.recycle();

		// Skips this view's own drawing until insets are known.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Shifts by the scroll offset so the strips stay fixed to the visible edges rather
			// than moving with the content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimRect);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimRect);
			scrimDrawable.draw(canvas);

			// Left (between the insets)
			scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimRect);
			scrimDrawable.draw(canvas);

			// Right (between the insets)
			scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}

	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stored as a copy, independent of the Rect the caller passed.
		this.insets = new Rect(insets);

		// Without a drawable, drawing stays off even though insets are now known.
		setWillNotDraw(scrimDrawable == null);

		ViewCompat.postInvalidateOnAnimation(this);

		// Consume all the insets.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable request redraws of this view, but only while it is attached.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public interface InsetsCallback {
	}

	private InsetsCallback insetsCallback;

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}
}
