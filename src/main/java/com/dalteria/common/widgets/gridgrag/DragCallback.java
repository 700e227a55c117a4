package com.dalteria.common.widgets.gridgrag;

/**
 * Told by DragGridView when a drag starts and ends.
 */
public interface DragCallback {
    void startDrag(int position);

    void endDrag(int position);
}
