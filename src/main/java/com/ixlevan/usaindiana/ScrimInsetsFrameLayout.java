/*
 * Frame layout that paints a scrim drawable over the system-window insets, on top of its children.
 * initAttributes reads the drawable, fitSystemWindows stores the insets and turns drawing on, and
 * draw then fills the four edge bands. Drawing stays off until insets arrive.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback
    {
    }


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }


    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) return;
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows supplies insets, because there is nothing to
        // paint before then.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas)
    {
        // The scrim is drawn after the children so it lies over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrimDrawable != null))
        {
            int state = canvas.save();
            // Shifting by the scroll offset keeps the bands on the visible edges when the content
            // is scrolled; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(state);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied. Returning true consumes them, so the children are not padded by
        // them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // With the view as callback, a drawable that changes state or animates can invalidate this
        // view; clearing it on detach stops the drawable from referring to a detached view.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }


    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

}
