// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.davic.net;

public class InvalidLocatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLocatorException(String reason) {
        super(reason);
    }
}
