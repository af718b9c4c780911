// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.ti;

import player.Player;

public class DiscManager {

    private static final DiscManager f_Instance = new DiscManager();

    public static DiscManager getDiscManager() {
        return f_Instance;
    }

    public Disc getCurrentDisc() {
        return Player.getInstance();
    }
}
