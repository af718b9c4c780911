// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;

import player.Screen;

public class HScreenDevice implements ResourceProxy {

    private ResourceClient f_Client;

    HScreenDevice() {
    }

    /**
     * A device that another client holds is handed over when that client agrees to release it.
     */
    public synchronized boolean reserveDevice(ResourceClient client) {
        if (f_Client != null && f_Client != client && !f_Client.requestRelease(this, null)) {
            return false;
        }
        f_Client = client;
        return true;
    }

    public synchronized void releaseDevice() {
        f_Client = null;
    }

    public synchronized ResourceClient getClient() {
        return f_Client;
    }

    /**
     * A configuration is set only on a reserved device.
     */
    final synchronized void checkConfiguration(Object configuration) throws HPermissionDeniedException, HConfigurationException {
        if (f_Client == null) {
            throw new HPermissionDeniedException("Device not reserved");
        }
        if (configuration == null) {
            throw new HConfigurationException("No configuration");
        }
    }

    /**
     * The screen has one resolution: a template that requires another one gets no configuration.
     */
    static final boolean fitsScreen(HScreenConfigTemplate template) {
        return !template.isRequired(HScreenConfigTemplate.PIXEL_RESOLUTION)
            || Screen.SIZE.equals(template.getPreferenceObject(HScreenConfigTemplate.PIXEL_RESOLUTION));
    }
}
