/*
 * Receives callbacks as a file's download starts, advances by index range, and finishes.
 */
package brisanor.boot;

import java.io.File;

public interface DownloadListener
{
    public void downloadStarted(File file);

    public void downloading(File file, long fromIndex, long toIndex);

    public void downloadFinished(File file);

}
