// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.storage;

import java.io.File;

public class StorageManager {

    private static final StorageManager f_Instance = new StorageManager();

    protected StorageManager() {
    }

    public static StorageManager getInstance() {
        return f_Instance;
    }

    /**
     * The free and total bytes of the file system that holds the player's BUDA folder.
     */
    public DataAreaInfo getBindingunitDataAreaInfo() {
        final File buda = new File(System.getProperty("bluray.bindingunit.root"));
        return new DataAreaInfo() {
            public long getFreeSpace() {
                return buda.getFreeSpace();
            }

            public long getTotalSpace() {
                return buda.getTotalSpace();
            }
        };
    }
}
