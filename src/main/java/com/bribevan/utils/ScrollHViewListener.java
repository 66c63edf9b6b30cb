/*
 * Callback for scroll changes of an ObservableHScrollView, giving the new and old offsets.
 */
package com.bribevan.utils;

import com.bribevan.widget.ObservableHScrollView;

public interface ScrollHViewListener {  
    void onScrollChanged(ObservableHScrollView scrollView, int x, int y,  
                         int oldx, int oldy);  
}
