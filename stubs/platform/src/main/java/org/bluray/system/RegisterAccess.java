// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.system;

/**
 * The general purpose registers, kept for the player's life.
 */
public class RegisterAccess {

    private static final RegisterAccess f_Instance = new RegisterAccess();

    private final int[] f_GPRs = new int[4096];

    public static RegisterAccess getInstance() {
        return f_Instance;
    }

    public synchronized int getGPR(int num) {
        return f_GPRs[num];
    }

    public synchronized void setGPR(int num, int value) {
        f_GPRs[num] = value;
    }
}
