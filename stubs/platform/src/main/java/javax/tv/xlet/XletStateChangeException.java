// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.xlet;

public class XletStateChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    public XletStateChangeException(String s) {
        super(s);
    }
}
