package com.garlenix.yassenmichary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	//	Callback that can be registered through setOnInsetsCallback.
	public interface InsetsCallback {
	}
	private Rect scrimBounds = new Rect();
	/**
	 * Set by fitSystemWindows. Nothing is drawn while this is null.
	 */
	private Rect insets;
	private Drawable scrimDrawable;
	//
	private InsetsCallback insetsCallback;

	/**
	 * Stores the insets callback.
	 * @param callback The callback.
	 */
	public void setOnInsetsCallback(		InsetsCallback callback){
		insetsCallback = callback;
	}

	/**
	 * Constructor.
	 * @param context App context.
	 * @param attrs Layout attributes.
	 */
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Constructor.
	 * @param context App context.
	 * @param attrs Layout attributes.
	 * @param defStyleAttr Def Style attributes.
	 */
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Only index 0 of the ScrimInsetsFrameLayout styleable is read, the scrim drawable.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, LayoutAttributes.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (attributes == null) {
			return;
		}
		scrimDrawable = attributes.getDrawable(0);
		attributes.recycle();
		// Drawing stays off until fitSystemWindows delivers insets, and then it is turned on only
		// if a scrim drawable exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(		Canvas		canvas) {
		// Children are drawn first, so the scrim is painted over them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (insets != null && scrimDrawable != null){
			final int sc = canvas.save();
			// Offsetting by the scroll position keeps the strips at the view's visible edges while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			//	Top.
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			//	Bottom.
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			//	Left side.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side strips run only between the top and bottom strips, so the corners are not
			// painted twice. For example, with height 1000, top 50 and bottom 100, the left strip
			// spans y 50 to 900.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			//	Right side.
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			//
			canvas.restoreToCount(sc);
		}
	}

	/**
	 * Returning true consumes the insets. super is not called, so no padding is applied from them.
	 */
	@Override
	protected boolean fitSystemWindows(		Rect		insets) {
		//	Create a local copy.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		//
		return true;
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		if (scrimDrawable != null){
			// As the callback, this view can be invalidated when the drawable changes. The
			// callback is cleared on detach so the drawable stops referring to the detached view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if (scrimDrawable != null){
			scrimDrawable.setCallback(null);
		}
	}
}
