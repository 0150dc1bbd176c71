/*
 * LinearLayout that paints a drawable over the system window insets once the framework reports
 * them. The drawable comes from the layout's XML attributes, fitSystemWindows stores the inset
 * sizes and turns drawing on, and draw then paints four bands around the edges on top of the
 * children. When no drawable was set, drawing stays off and nothing extra is painted, while the
 * children are laid out as in a plain LinearLayout.
 */
package com.syratec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs; draw paints nothing before then.
     */
    private Rect insets;
    /**
     * Reused for every band so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    /**
     * defStyle is passed on as the default style attribute when the drawable is read.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Reads the insetForeground drawable of the ScrimInsetsFrameLayout styleable. Drawing stays off
     * until insets arrive.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout
                        , defStyleAttr, 0);
        if (array == null) return;
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is drawn after super so it lies over the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) return;
        // Side bands span only from the top inset down to the bottom inset so the corners are not
        // painted twice. Example: width 1080, height 1920, insets top 63 and bottom 126 with no
        // side insets give bands at y 0 to 63 and 1794 to 1920 across the width, and two side
        // bands of zero width.
        int saved = canvas.save();
        // Undoes the scroll offset so the bands stay at the view's edges instead of moving with
        // scrolled content.
        canvas.translate(getScrollX(), getScrollY());
        // Top
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Left (Cross)
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        // Right (Cross)
        scrimBounds.set(width - insets.right, insets.top, width,
                height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // Keeps its own copy so later changes to the passed Rect do not move the bands; super is
        // not called, so no padding is applied for the insets, and returning true marks them
        // consumed.
        insets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As callback, this view is invalidated when the drawable asks to be redrawn.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so the drawable no longer refers to this view once it is detached.
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

} // ScrimInsetsLinearLayout
