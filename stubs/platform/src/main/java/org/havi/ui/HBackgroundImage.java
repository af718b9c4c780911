// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

public class HBackgroundImage {

    private final byte[] f_Pixels;

    private Image f_Image;

    public HBackgroundImage(byte[] pixels) {
        f_Pixels = pixels;
    }

    /**
     * Decodes the image, then tells the listener whether it could.
     */
    public void load(HBackgroundImageListener l) {
        try {
            f_Image = ImageIO.read(new ByteArrayInputStream(f_Pixels));
        } catch (IOException e) {
            f_Image = null;
        }
        if (f_Image != null) {
            l.imageLoaded(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED));
        } else {
            l.imageLoadFailed(new HBackgroundImageEvent(this, HBackgroundImageEvent.BACKGROUNDIMAGE_INVALID));
        }
    }

    public void flush() {
        f_Image = null;
    }

    protected Image getImage() {
        return f_Image;
    }
}
