// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.vfs;

import java.io.File;

import player.Player;

/**
 * The update itself is the player's: a request is checked and recorded, not carried out.
 */
public class VFSManager {

    private static final VFSManager f_Instance = new VFSManager();

    protected VFSManager() {
    }

    public static VFSManager getInstance() throws SecurityException, UnsupportedOperationException {
        return f_Instance;
    }

    public void requestUpdating(String manifestFile, String signatureFile, boolean initBackupRegs)
            throws PreparingFailedException {
        if (!new File(manifestFile).isFile() || !new File(signatureFile).isFile()) {
            throw new PreparingFailedException("File not found: " + manifestFile + " / " + signatureFile);
        }
        Player.print("VFS update requested: " + manifestFile + " " + signatureFile + " initBackupRegs=" + initBackupRegs);
    }
}
