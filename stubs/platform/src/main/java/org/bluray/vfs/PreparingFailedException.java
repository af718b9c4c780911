// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.vfs;

public class PreparingFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PreparingFailedException(String reason) {
        super(reason);
    }
}
