/*
 * TextView that always reports itself as focused, so focus-dependent behaviour such as marquee
 * scrolling keeps running while other views hold focus.
 */
package com.ixlevan.usaindiana;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

    public ScrollingTextView(Context context)
    {
        super(context);
    }


    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean isFocused()
    {
        // Returns true whatever the real focus is.
        return true;
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect)
    {
        // Only focus gains are passed to TextView, so losing focus does not stop the focused
        // behaviour.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus losses are likewise kept from TextView.
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
