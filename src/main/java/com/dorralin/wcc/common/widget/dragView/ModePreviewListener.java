package com.dorralin.wcc.common.widget.dragView;

/**
 * Call-backs of the measuring overlay to the screen that shows the mode choice.
 */
public interface ModePreviewListener {
    /** A measuring child was added. */
    void onModeChanged();

    /** A measuring child was selected. */
    void onSelected();
}
