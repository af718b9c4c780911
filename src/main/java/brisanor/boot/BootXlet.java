/*
 * Sets a fixed boot version string and a 1920x1080 screen, initialising ScreenManager with that
 * size and logging any failure instead of throwing.
 */
package brisanor.boot;

public final class BootXlet extends AbstractBootXlet {

    static {
        BOOT_VERSION	= "BOOT-1080/1.0/2.0.0";
    }

    @Override
    protected void initScreenPreference() {
        screenWidth	= 1920;
        screenHeight = 1080;
        try {
            ScreenManager.getInstance().init(screenWidth, screenHeight);
        } catch(Exception e) {
            log.error("BootXlet", e.getMessage(), e);
        }
    }

}
