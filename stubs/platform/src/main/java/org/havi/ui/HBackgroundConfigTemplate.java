// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

public class HBackgroundConfigTemplate extends HScreenConfigTemplate {

    public static final int STILL_IMAGE = 11;
}
