// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.event;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

/**
 * The key codes that a listener takes.
 */
public class UserEventRepository {

    private static final int[] ARROW_KEYS = { KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT };

    private final Set f_Keys = new HashSet();

    public UserEventRepository(String name) {
    }

    public synchronized void addKey(int keyCode) {
        f_Keys.add(new Integer(keyCode));
    }

    public synchronized void removeKey(int keyCode) {
        f_Keys.remove(new Integer(keyCode));
    }

    public void addAllArrowKeys() {
        for (int i = 0; i < ARROW_KEYS.length; i++) {
            addKey(ARROW_KEYS[i]);
        }
    }

    public void removeAllArrowKeys() {
        for (int i = 0; i < ARROW_KEYS.length; i++) {
            removeKey(ARROW_KEYS[i]);
        }
    }

    synchronized boolean holds(int keyCode) {
        return f_Keys.contains(new Integer(keyCode));
    }
}
