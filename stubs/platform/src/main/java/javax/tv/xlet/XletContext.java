// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.xlet;

public interface XletContext {

    Object getXletProperty(String key);

    void notifyDestroyed();

    void notifyPaused();

    void resumeRequest();
}
