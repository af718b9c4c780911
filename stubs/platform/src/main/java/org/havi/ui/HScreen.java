// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

public class HScreen {

    private static final HScreen f_Default = new HScreen();

    private final HGraphicsDevice f_GraphicsDevice = new HGraphicsDevice();

    private final HBackgroundDevice f_BackgroundDevice = new HBackgroundDevice();

    public static HScreen getDefaultHScreen() {
        return f_Default;
    }

    public HGraphicsDevice getDefaultHGraphicsDevice() {
        return f_GraphicsDevice;
    }

    public HBackgroundDevice getDefaultHBackgroundDevice() {
        return f_BackgroundDevice;
    }
}
