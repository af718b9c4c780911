// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package javax.tv.service.selection;

import javax.tv.xlet.XletContext;

import player.Player;

public abstract class ServiceContextFactory {

    protected ServiceContextFactory() {
    }

    public static ServiceContextFactory getInstance() {
        return Player.getInstance();
    }

    public abstract ServiceContext getServiceContext(XletContext ctx) throws SecurityException, ServiceContextException;
}
