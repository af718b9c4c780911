// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui.event;

import java.util.EventObject;

public class HBackgroundImageEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int BACKGROUNDIMAGE_LOADED = 1;

    public static final int BACKGROUNDIMAGE_INVALID = 4;

    /**
     * Nothing reads the event's id, so it is not kept.
     */
    public HBackgroundImageEvent(Object source, int id) {
        super(source);
    }
}
