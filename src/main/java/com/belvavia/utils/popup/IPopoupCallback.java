package com.belvavia.utils.popup;

/**
 * Simple callback for popup dismissal actions
 */
public interface IPopoupCallback<T> {
    /**
     * actionId tells which action dismissed the popup, and args carries its payload typed by T.
     */
    void actionPerformed(int actionId, T args);
}
