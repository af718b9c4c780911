// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.ti.selection;

import javax.tv.service.selection.ServiceContext;

import org.bluray.ti.Title;

public interface TitleContext extends ServiceContext {

    void start(Title title, boolean restart) throws SecurityException;
}
