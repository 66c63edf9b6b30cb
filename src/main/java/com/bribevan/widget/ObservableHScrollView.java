/*
 * Extends the horizontal scroll view so that each change of scroll offset is forwarded to at most
 * one listener. The listener receives the view itself with the new and old offsets. With no
 * listener set, scrolling behaves as in the base class.
 */
package com.bribevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.bribevan.utils.ScrollHViewListener;

/**
 * A HorizontalScrollView that reports each scroll change to its ScrollHViewListener, so another
 * view can follow it.
 */
public class ObservableHScrollView extends HorizontalScrollView {

    /**
     * Only one listener is held: a later setScrollViewListener call replaces it, and null turns
     * forwarding off.
     */
    private ScrollHViewListener scrollViewListener = null;

    public ObservableHScrollView(Context context) {
        super(context);
    }

    public ObservableHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollHViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base call runs first, so the listener sees the view after it has handled the new
        // offset.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
