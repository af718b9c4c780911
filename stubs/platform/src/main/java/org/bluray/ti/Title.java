// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.bluray.ti;

import javax.tv.service.Service;

public interface Title extends Service {
}
