// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.ui;

public class UnsupportedDrawingOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedDrawingOperationException(String reason) {
        super(reason);
    }
}
