// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.event;

import java.util.EventListener;

public interface UserEventListener extends EventListener {

    void userEventReceived(UserEvent e);
}
