/*
 * Stand-in for Dsiner's SlideManager (com.d.lib.slidelayout, not served by a registry here): keeps
 * at most one SlideLayout of a list open.
 */
package com.d.lib.slidelayout;

public class SlideManager {
    private SlideLayout openLayout;

    public void onChange(SlideLayout layout, boolean open) {
        if (open) {
            if (openLayout != null && openLayout != layout) openLayout.close();
            openLayout = layout;
        } else if (openLayout == layout) {
            openLayout = null;
        }
    }

    /** Closes the open row if it is another one; true when it did. */
    public boolean closeAll(SlideLayout layout) {
        if (openLayout == null || openLayout == layout || !openLayout.isOpen()) return false;
        openLayout.close();
        return true;
    }
}
