// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

public class HBackgroundDevice extends HScreenDevice {

    protected HBackgroundDevice() {
    }

    public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate hbc) {
        if (!fitsScreen(hbc)) {
            return null;
        }
        if (hbc.isRequired(HBackgroundConfigTemplate.STILL_IMAGE)) {
            return new HStillImageBackgroundConfiguration();
        }
        return new HBackgroundConfiguration();
    }

    public boolean setBackgroundConfiguration(HBackgroundConfiguration hbc)
            throws SecurityException, HPermissionDeniedException, HConfigurationException {
        checkConfiguration(hbc);
        // This stub only checks the reservation and that a configuration was given, then returns
        // true; nothing is stored or applied, unlike HAVi, which makes the configuration current
        // for the device.
        return true;
    }
}
