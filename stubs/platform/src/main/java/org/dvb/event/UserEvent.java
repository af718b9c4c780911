// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.event;

import java.util.EventObject;

public class UserEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int UEF_KEY_EVENT = 1;

    private final int f_Type;

    private final int f_Code;

    public UserEvent(Object source, int family, int type, int code, int modifiers, long when) {
        super(source);
        f_Type = type;
        f_Code = code;
    }

    public int getType() {
        return f_Type;
    }

    public int getCode() {
        return f_Code;
    }
}
