// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.graphics;

import java.awt.Container;

import javax.tv.xlet.XletContext;

import player.Screen;

/**
 * One xlet runs at a time, so every context gets the screen's root container.
 */
public class TVContainer {

    public static Container getRootContainer(XletContext ctx) {
        return Screen.getInstance().getRoot();
    }
}
