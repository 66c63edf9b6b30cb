/*
 * Callback that receives an ObservableScrollView's new and previous scroll offsets on each scroll.
 */
package com.bribevan.utils;

import com.bribevan.widget.ObservableScrollView;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                         int oldx, int oldy);

}
