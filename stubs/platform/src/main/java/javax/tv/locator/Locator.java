// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.locator;

public interface Locator {
}
