package com.belvavia.utils.swiperefresh;

/**
 * Simple swipe callbacks
 */
public interface ISwipeCallback {

    /**
     * SwipeHandler calls this each time the user pulls the list down to refresh.
     */
    void swipePerformed();
}
