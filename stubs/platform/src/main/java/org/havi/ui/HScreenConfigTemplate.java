// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.havi.ui;

import java.util.HashMap;
import java.util.Map;

public abstract class HScreenConfigTemplate {

    public static final int REQUIRED = 1;

    public static final int PIXEL_RESOLUTION = 8;

    private final Map f_Priorities = new HashMap();

    private final Map f_Objects = new HashMap();

    HScreenConfigTemplate() {
    }

    /**
     * Neither the preference nor the priority is checked in this stub, whereas HAVi throws
     * IllegalArgumentException for one it does not define.
     */
    public void setPreference(int preference, int priority) {
        f_Priorities.put(new Integer(preference), new Integer(priority));
    }

    public void setPreference(int preference, Object object, int priority) {
        setPreference(preference, priority);
        f_Objects.put(new Integer(preference), object);
    }

    public Object getPreferenceObject(int preference) {
        return f_Objects.get(new Integer(preference));
    }

    final boolean isRequired(int preference) {
        return new Integer(REQUIRED).equals(f_Priorities.get(new Integer(preference)));
    }
}
