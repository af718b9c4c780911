// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.ui;

import java.awt.Graphics2D;

public abstract class DVBGraphics extends Graphics2D {

    public abstract void setDVBComposite(DVBAlphaComposite m) throws UnsupportedDrawingOperationException;
}
