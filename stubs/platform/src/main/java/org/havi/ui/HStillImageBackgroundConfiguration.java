// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

import java.awt.Image;
import java.io.IOException;

import player.Screen;

public class HStillImageBackgroundConfiguration extends HBackgroundConfiguration {

    protected HStillImageBackgroundConfiguration() {
    }

    public void displayImage(HBackgroundImage image) throws IOException, HPermissionDeniedException, HConfigurationException {
        final Image picture = image.getImage();
        if (picture == null) {
            throw new IOException("Background image not loaded");
        }
        Screen.getInstance().showBackground(null, picture);
    }
}
