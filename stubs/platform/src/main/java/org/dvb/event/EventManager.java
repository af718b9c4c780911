// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventManager {

    private static final EventManager f_Instance = new EventManager();

    private final Map f_Listeners = new HashMap();

    public static EventManager getInstance() {
        return f_Instance;
    }

    public synchronized void addUserEventListener(UserEventListener listener, UserEventRepository userEvents) {
        f_Listeners.put(listener, userEvents);
    }

    public synchronized void removeUserEventListener(UserEventListener listener) {
        f_Listeners.remove(listener);
    }

    /**
     * Not in the BD-J API: the player hands in a key of the remote here. Each listener whose
     * repository holds the key gets it; returns how many did.
     */
    public int dispatch(UserEvent e) {
        final Map listeners;
        synchronized (this) {
            listeners = new HashMap(f_Listeners);
        }
        int n = 0;
        final Iterator i = listeners.entrySet().iterator();
        while (i.hasNext()) {
            final Map.Entry entry = (Map.Entry) i.next();
            if (((UserEventRepository) entry.getValue()).holds(e.getCode())) {
                ((UserEventListener) entry.getKey()).userEventReceived(e);
                n++;
            }
        }
        return n;
    }
}
