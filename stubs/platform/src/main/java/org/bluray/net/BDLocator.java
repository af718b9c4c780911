// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.net;

import javax.tv.locator.Locator;

import org.davic.net.InvalidLocatorException;

/**
 * A title locator: bd://N, or bd://N.rest, where N is the title number.
 */
public class BDLocator implements Locator {

    private final int f_TitleNumber;

    public BDLocator(String url) throws InvalidLocatorException {
        if (url == null || !url.startsWith("bd://")) {
            throw new InvalidLocatorException(url);
        }
        String title = url.substring(5);
        final int dot = title.indexOf('.');
        if (dot >= 0) {
            title = title.substring(0, dot);
        }
        try {
            f_TitleNumber = Integer.parseInt(title);
        } catch (NumberFormatException e) {
            throw new InvalidLocatorException(url);
        }
    }

    public int getTitleNumber() {
        return f_TitleNumber;
    }
}
