// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

public class HPermissionDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public HPermissionDeniedException(String reason) {
        super(reason);
    }
}
