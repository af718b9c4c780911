// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

import java.awt.Color;

import player.Screen;

public class HBackgroundConfiguration {

    protected HBackgroundConfiguration() {
    }

    public void setColor(Color color) throws HPermissionDeniedException, HConfigurationException {
        Screen.getInstance().showBackground(color, null);
    }
}
