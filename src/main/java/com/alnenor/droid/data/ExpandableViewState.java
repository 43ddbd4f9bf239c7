/*
 * Mutable holder for an expandable view's state, animation flag and both heights.
 */
package com.alnenor.droid.data;

public class ExpandableViewState
{
    public ViewState state = ViewState.COLLAPSED;
    public boolean isAnimating = false;
    public int collapsedHeight, expandedHeight;

    public static enum ViewState
    {
        COLLAPSED, EXPANDED
    }
}
