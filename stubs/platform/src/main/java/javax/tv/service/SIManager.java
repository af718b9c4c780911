// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.service;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

import org.bluray.net.BDLocator;

import player.Player;

public abstract class SIManager {

    protected SIManager() {
    }

    /**
     * The disc's titles are the only services: a BDLocator gives the title of its number.
     */
    public static SIManager createInstance() {
        return new SIManager() {
            public Service getService(Locator locator) throws InvalidLocatorException {
                if (!(locator instanceof BDLocator)) {
                    throw new InvalidLocatorException(locator);
                }
                return Player.getTitle(((BDLocator) locator).getTitleNumber());
            }
        };
    }

    public abstract Service getService(Locator locator) throws InvalidLocatorException, SecurityException;
}
