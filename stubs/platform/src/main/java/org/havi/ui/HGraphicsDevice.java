// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

public class HGraphicsDevice extends HScreenDevice {

    protected HGraphicsDevice() {
    }

    public HGraphicsConfiguration getBestConfiguration(HGraphicsConfigTemplate hgct) {
        return fitsScreen(hgct) ? new HGraphicsConfiguration() : null;
    }

    public boolean setGraphicsConfiguration(HGraphicsConfiguration hgc)
            throws SecurityException, HPermissionDeniedException, HConfigurationException {
        checkConfiguration(hgc);
        return true;
    }
}
