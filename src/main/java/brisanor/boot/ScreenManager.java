package brisanor.boot;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;
import org.dvb.ui.DVBAlphaComposite;
import org.dvb.ui.DVBGraphics;
import org.havi.ui.HBackgroundConfigTemplate;
import org.havi.ui.HBackgroundConfiguration;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HBackgroundImage;
import org.havi.ui.HGraphicsConfigTemplate;
import org.havi.ui.HGraphicsConfiguration;
import org.havi.ui.HGraphicsDevice;
import org.havi.ui.HScreen;
import org.havi.ui.HStillImageBackgroundConfiguration;
import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

/**
 * This class is responsible for managing access to the physical screen
 */
public final class ScreenManager implements ResourceClient, HBackgroundImageListener {

    /**
     * The logging category name for the class.
     */
    private static final String LOG_NAME = "ScreenManager";

    /**
     * Private singleton instance
     */
    private static ScreenManager f_Instance;

    /**
     * Boot file location
     */
    public static final String BOOT_BACKGROUND_FILE = "/brisanor/boot/boot.jpg";
    
    /**
     * Black background file location
     */
    public static final String BLACK_BACKGROUND_FILE = "/brisanor/boot/black.jpg";
    
    /**
     * log content
     */
    private Log f_Log = Log.getInstance();

    private HStillImageBackgroundConfiguration bgConfig;
    private HBackgroundDevice bgDevice;
    private HGraphicsDevice gDevice;
    private HBackgroundImage newBgImage;

    /**
     * initialization Singleton
     * @return ScreenManager instance
     */
    public static final synchronized ScreenManager getInstance() {
        if (f_Instance == null) {
            f_Instance = new ScreenManager();
        }
        return f_Instance;
    }

    /**
     * private constructor
     */
    private ScreenManager() {
    }

    /**
     * Initializes the screen manager singleton. This reserves the Graphics and Background devices
     * for use and sets the graphics device to the supplied screen resolutions
     * @param scrWidth - the screen width for the Graphics device
     * @param scrHeight - the screen height for the Graphics device
     * @return true if successful
     */
    public final boolean init(int scrWidth, int scrHeight) {
        // Get the standard HAVi screen
        HScreen screen = HScreen.getDefaultHScreen();
        // Get the standard HAVi graphics device
        HGraphicsDevice hGDevice = screen.getDefaultHGraphicsDevice();

        // Check if we can reserve the device
        if (hGDevice.reserveDevice(this)) {
            // We have exclusive access to the device.
            // Create a configuration template so that we can get
            // the best configuration for our standard display
            HGraphicsConfigTemplate hGTemplate = new HGraphicsConfigTemplate();
            hGTemplate.setPreference(HGraphicsConfigTemplate.PIXEL_RESOLUTION,
                    new Dimension(scrWidth, scrHeight),
                    HGraphicsConfigTemplate.REQUIRED);

            // Get the best configuration available for our device
            HGraphicsConfiguration hGCfg = hGDevice.getBestConfiguration(hGTemplate);

            // A failure to apply the graphics configuration releases the graphics device and ends
            // init with false before the background device is reserved. A failed graphics
            // reservation does not stop it: setup continues with the background device.
            try {
                // Try to set our graphics configuration
                hGDevice.setGraphicsConfiguration(hGCfg);
            } catch (Exception e) {
                f_Log.warn(LOG_NAME, "Failed to initialize IFrame...", e);
                hGDevice.releaseDevice();
                return false;
            }
            gDevice = hGDevice;
        }

        // Get the HAVi background device
        HBackgroundDevice hBgDevice = screen.getDefaultHBackgroundDevice();

        // Try reserving the device
        if (hBgDevice.reserveDevice(this)) {
            // We have reserved it; destroy releases it whatever init returns.
            bgDevice = hBgDevice;
            // Now setup the configuration for our background image
            // Build up the configuration template
            HBackgroundConfigTemplate hBGCfg = new HBackgroundConfigTemplate();
            hBGCfg.setPreference(HBackgroundConfigTemplate.STILL_IMAGE, HBackgroundConfigTemplate.REQUIRED);
            hBGCfg.setPreference(HBackgroundConfigTemplate.PIXEL_RESOLUTION,
                    new Dimension(scrWidth, scrHeight), HBackgroundConfigTemplate.REQUIRED);

            // Get the background configuration
            HBackgroundConfiguration backconfig = hBgDevice.getBestConfiguration(hBGCfg);
            // Set the configuration on the device
            try {
                hBgDevice.setBackgroundConfiguration(backconfig);
            } catch (Exception ex) {
                f_Log.warn(LOG_NAME, "Failed to initialize IFrame...", ex);
                return false;
            }
            // We have a background device ready for use
            if (backconfig instanceof HStillImageBackgroundConfiguration) {
                // Set our background config
                bgConfig = (HStillImageBackgroundConfiguration) backconfig;
                // bgConfig is set only on this path, so after a false result the paint methods
                // load images but display nothing.
                return true;
            }
        } else {
            f_Log.warn(LOG_NAME, "Failed to initialize IFrame...");
        }
        return false;
    }

    /**
     * This method is used to clear the graphic layer in case it has an old image painted.
     * @param rootContainer - the root container to be cleared
     */
    public final void clearGraphicLayer(Container rootContainer) {
        try {
            // getGraphics can return null when the container is not displayable; the check below
            // skips clearing in that case.
            DVBGraphics dVBGrap = (DVBGraphics) rootContainer.getGraphics();
            // Check if we have a graphics context
            if (dVBGrap != null) {
                // The Clear composite writes fully transparent pixels, so the background plane
                // shows through the cleared area.
                dVBGrap.setDVBComposite(DVBAlphaComposite.Clear);
                dVBGrap.fillRect(0, 0, rootContainer.getWidth(), rootContainer.getHeight());
                // This context came from getGraphics, so it is disposed here rather than left to
                // the container.
                dVBGrap.dispose();
                dVBGrap = null;
            }
        } catch (Exception e) {
            f_Log.warn(LOG_NAME, "Graphics Layer Clear", e);
        }
    }

    /**
     * Paints a black image over the screen
     */
    public final void paintBlackIframe() {
        final HBackgroundImage oldBgImage = newBgImage;
        try {
            // Create a new image
            newBgImage = loadImage(BLACK_BACKGROUND_FILE);
            // Attempt to load the image
            newBgImage.load(this);
            // The image is loaded even when init did not succeed; only the display step depends on
            // bgConfig.
            if (bgConfig != null) {
                // Display the image
                bgConfig.displayImage(newBgImage);
            }
            // The image shown before is no longer needed.
            if (oldBgImage != null) {
                oldBgImage.flush();
            }
        } catch (Exception ex) {
            // Missing or unreadable image files end up here via the IOException from loadImage.
            f_Log.fatal(LOG_NAME, "Failed to paintBlackIframe: " + BLACK_BACKGROUND_FILE, ex);
        }
    }

    /**
     * Paints an image over the screen (boot.jpg)
     */
    public final void paintImageIframe() {
        final HBackgroundImage oldBgImage = newBgImage;
        try {
            // Create a new image
            newBgImage = loadImage(BOOT_BACKGROUND_FILE);
            // Attempt to load the image
            newBgImage.load(this);
            if (bgConfig != null) {
                // Display the image
                bgConfig.displayImage(newBgImage);
            }
            if (oldBgImage != null) {
                oldBgImage.flush();
            }

        } catch (Exception ex) {
            f_Log.fatal(LOG_NAME, "Failed to paint ImageIframe", ex);
        }
    }

    /**
     * Releases the graphics and background devices and the current background image
     */
    public final void destroy() {
        // Release the graphics device
        if (gDevice != null) {
            gDevice.releaseDevice();
            gDevice = null;
        }
        // Release the background device
        if (bgDevice != null) {
            bgDevice.releaseDevice();
            bgDevice = null;
            bgConfig = null;
        }
        // Release the new image
        if (newBgImage != null) {
            // Each paint call flushes the image before it, so only the most recent one is left.
            newBgImage.flush();
            newBgImage = null;
        }
    }

    /**
     * Displays the background color on screen
     * @param col - the color of the background
     */
    public final void displayBgColor(Color col) {
        try {
            // bgConfig is null until init succeeds and again after destroy; the resulting
            // exception is caught here and only printed.
            bgConfig.setColor(col);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---- IMPLEMENTATION OF INTERFACE ResouceClient ---- */

    /**
     * From ResourceClient
     * @param proxy - of the resource
     */
    public final void notifyRelease(ResourceProxy proxy) {
    }

    /**
     * From ResourceClient
     * @param proxy - of the resource
     */
    public final void release(ResourceProxy proxy) {
    }

    /**
     * From ResourceClient
     * @param proxy - of the resource
     * @param requestData - data associated with the request
     * @return true if is ok to release resource
     */
    public final boolean requestRelease(ResourceProxy proxy, Object requestData) {
        // Every release request from another client is granted, and notifyRelease and release do
        // nothing, so bgConfig and bgDevice stay set after the platform takes the devices back.
        return true;
    }

    /* ---- IMPLEMENTATION OF INTERFACE HBackgroundImageListener ---- */

    /**
     * From HBackgroundImageListener
     * @param e - event dealing with background image
     */
    public final void imageLoadFailed(HBackgroundImageEvent e) {
    }

    /**
     * From HBackgroundImageListener
     * @param event - Image from background
     */
    public final void imageLoaded(HBackgroundImageEvent event) {
    }

    /**
     * Simple helper method to assist with loading a new image
     * @param path - file path of the image
     * @return the new background image
     * @throws java.io.IOException if there's an error finding the image or writing the image to our new buffer
     */
    private final HBackgroundImage loadImage(String path) throws IOException {
        // The leading slash makes the path absolute, so it resolves from the classpath root
        // through AbstractBootXlet's class loader.
        InputStream in = AbstractBootXlet.class.getResourceAsStream(path);

        if (in != null) {
            try {
                // The whole file is collected in memory, 8192 bytes at a time, because
                // HBackgroundImage is built from a byte array.
                byte[] buffer = new byte[8192];
                int n = 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                while (-1 != (n = in.read(buffer))) {
                    out.write(buffer, 0, n);
                }
                return new HBackgroundImage(out.toByteArray());
            } catch (IOException ie) {
                f_Log.fatal(LOG_NAME, "Failed to load an image", ie);
                // The exception is rethrown after logging, so the calling paint method logs the
                // same failure again.
                throw ie;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // A resource that cannot be found is reported as an IOException, the same as a read
            // failure.
            throw new IOException("Failed to find the image");
        }
    }
    
}
