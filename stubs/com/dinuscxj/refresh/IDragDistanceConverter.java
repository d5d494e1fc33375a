/*
 * Stand-in for the drag-distance converter interface of RecyclerRefreshLayout
 * (com.dinuscxj:recyclerrefreshlayout), which Maven Central does not serve. Written from the app's
 * own use (util.DragDistanceConverterEg, util.RecyclerFragment).
 */
package com.dinuscxj.refresh;

/**
 * Turns how far the finger has dragged into how far the refresh indicator and the list move.
 */
public interface IDragDistanceConverter {
    /**
     * @param scrollDistance  how far the finger has moved down since the drag began, in px
     * @param refreshDistance the offset at which a release starts a refresh, in px
     * @return the offset to show, in px
     */
    float convert(float scrollDistance, float refreshDistance);
}
