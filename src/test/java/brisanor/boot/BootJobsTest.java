/*
 * Runs whole boots that succeed or recover, and checks what the player, the runtime and the boot
 * service print along the way. Covered here are a normal boot that loads RuntimeXlet and stores
 * boot.reg, every classload.flow step and the fallback from a failed step or a failed boot URL, a
 * VFS update, restarting boots chosen by GPR 0, the key-driven console, the context and screen
 * handed to the runtime, lifecycle calls passed on to it, and log levels set through GPR 4095.
 * When a test needs a file host with different files, it starts another BootService on a folder of
 * its own and stops it in finally.
 */
package brisanor.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.bluray.system.RegisterAccess;
import org.havi.ui.HScreen;
import org.junit.Test;

import bootservice.BootService;
import player.Screen;

public class BootJobsTest extends BootRig {

    /**
     * Binds port 0 to get a free port number and closes the socket at once, so a connection to
     * that port is refused.
     */
    static int closedPort() throws Exception {
        final ServerSocket socket = new ServerSocket(0);
        final int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A file host of its own, for the files in folder. */
    private BootService fileHost(File folder) throws IOException {
        // Both ports are 0 so this host gets free ones of its own; service.files makes it serve
        // the given folder.
        final Properties serviceSettings = new Properties();
        serviceSettings.setProperty("service.ports", "0");
        serviceSettings.setProperty("service.udp.port", "0");
        serviceSettings.setProperty("service.files", folder.getPath());
        return new BootService(serviceSettings, new PrintStream(serviceOut, true));
    }

    @Test
    public void normalBootLoadsAndStartsTheRuntimeAndStoresBootReg() throws Exception {
        boot();
        final String out = waitFor("[player] Xlet started");
        // The loaded class prints as RuntimeXlet@ followed by its hash, so only the prefix is
        // checked.
        assertTrue(out, out.contains("[INFO] BootXlet - RuntimeXlet loaded: RuntimeXlet@"));
        assertTrue(out, out.contains("[runtime] startXlet"));
        // The packages went to the boot service; the boot info's user agent and the session
        // cookie came back with the runtime's download.
        assertTrue(serviceOut.toString(), serviceOut.toString().matches("(?s).*POST /boot .*\\[service\\] packages: [1-9].*"
            + "GET /files/RuntimeXlet.jar \\| User-Agent: RigAgent/1.0 \\| Cookie: sid=\\w+\n.*"));
        // The downloaded runtime jar is kept under the disc root in files/.
        assertTrue(new File(discRoot(), "files/RuntimeXlet.jar").isFile());
        // Registry is a single shared instance, so it is cleared and pointed at the disc root
        // before load reads the boot.reg that the boot wrote.
        final Registry registry = Registry.getInstance();
        registry.clear();
        registry.init(discRoot().getPath());
        registry.load();
        // A normal boot leaves boot.state at "0", the user agent from the boot info and a
        // boot.time made only of digits.
        assertEquals("0", registry.getAttribute("boot.state"));
        assertEquals("RigAgent/1.0", registry.getAttribute("user.agent"));
        assertTrue(registry.getAttribute("boot.time").matches("\\d+"));
    }

    @Test
    public void eachClassLoadFlowStepLoadsTheRuntime() throws Exception {
        // Steps 0 to 5 each load the runtime in a different way, and the message names the way
        // through ConstantsBootXlet.CL_TYPES; step 6 leads to the VFS update instead.
        for (int step = 0; step < 6; step++) {
            // bootInfo is written to the file the service reads when powerOn runs, so a change
            // takes effect on the next boot.
            bootInfo.setProperty("classload.flow", String.valueOf(step));
            boot();
            final String out = waitFor("[player] Xlet started");
            assertTrue(out, out.contains("RuntimeXlet has loaded on " + ConstantsBootXlet.CL_TYPES[step]));
            player.quit();
        }
    }

    @Test
    public void aClassLoadStepThatFailsFallsThroughToTheNext() throws Exception {
        // A file host with the runtime's loose class but not its jar.
        final File classes = tmp.newFolder("classes");
        // The host holds the loose RuntimeXlet.class but no jar, so the jar step fails and a later
        // step in "0-2" loads the class remotely.
        Files.copy(new File("stubs/runtime/target/classes/RuntimeXlet.class").toPath(), new File(classes, "RuntimeXlet.class").toPath());
        final BootService host = fileHost(classes);
        try {
            bootInfo.setProperty("runtime.url", url(host.getPort(0)) + "/files/RuntimeXlet.jar");
            bootInfo.setProperty("classload.flow", "0-2");
            boot();
            final String out = waitFor("[player] Xlet started");
            assertTrue(out, out.contains("Failed to load RuntimeXlet : classload type - DVBClassLoader download jar"));
            assertTrue(out, out.contains("RuntimeXlet has loaded on DVBClassLoader remote class"));
        } finally {
            // Stopped in finally so the extra host's ports are freed even when an assertion fails.
            host.stop();
        }
    }

    @Test
    public void theSecondBootUrlServesWhenTheFirstIsDownOrAnswersAnError() throws Exception {
        final String boot = url(service.getPort(0)) + "/boot";
        // boot.urls is split at ";"; the first URL is a closed port, so the second one must serve
        // the boot.
        bootProperties.setProperty("boot.urls", url(closedPort()) + "/boot;" + boot);
        boot();
        waitFor("[player] Xlet started");
        player.quit();
        // This time the first URL reaches the service but answers an error, and serviceOut must
        // show POST /missing before POST /boot.
        bootProperties.setProperty("boot.urls", url(service.getPort(0)) + "/missing;" + boot);
        boot();
        waitFor("[player] Xlet started");
        assertTrue(serviceOut.toString(), serviceOut.toString().matches("(?s).*POST /missing .*POST /boot .*"));
    }

    @Test
    public void vfsUpdateDownloadsTheFilesRequestsTheUpdateAndStartsTheBootTitle() throws Exception {
        bootInfo.setProperty("classload.flow", "6");
        boot();
        final String out = waitFor("[player] TitleContext.start: title 1, restart true");
        final File manifest = new File(discRoot(), "bumf.xml");
        final File signature = new File(discRoot(), "bumf.sf");
        assertTrue(out, out.contains("[player] VFS update requested: " + manifest + " " + signature + " initBackupRegs=true"));
        // The downloaded files must match the served ones in length.
        assertEquals(new File("stubs/service/vfs/bumf.xml").length(), manifest.length());
        assertEquals(new File("stubs/service/vfs/bumf.sf").length(), signature.length());
        player.quit();

        // A file that fails to download is not replaced by the one left from the update before.
        final File vfs = tmp.newFolder("vfs");
        Files.copy(new File("stubs/service/vfs/bumf.xml").toPath(), new File(vfs, "bumf.xml").toPath());
        final BootService host = fileHost(vfs);
        try {
            // root.url now points at the new host, so the missing bumf.sf fails the update and no
            // update is requested.
            bootInfo.setProperty("root.url", url(host.getPort(0)) + "/root");
            boot();
            final String failed = waitFor("[player] Xlet started");
            assertTrue(failed, failed.contains("[FATAL] BootXlet - Failed to update VFS."));
            assertFalse(failed, failed.contains("VFS update requested"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aRestartingBootTakesItsPropertiesFromBootRegOrElseBootPropertiesAndKeepsBootReg() throws Exception {
        // GPR 0 set to 2 with no boot.reg yet: the boot falls back to boot.properties and posts to
        // /boot once.
        powerOn();
        RegisterAccess.getInstance().setGPR(0, 2);
        player.startTitle(1);
        String out = waitFor("[player] Xlet started");
        assertTrue(out, out.contains("Failed to load boot.registry and try to load from boot.properties"));
        assertEquals(1, count(serviceOut.toString(), "POST /boot"));
        // GPR 0 at 0 is a normal boot that posts again and stores boot.reg; the next restarting
        // boot reads boot.reg and posts nothing, so three starts make two posts.
        RegisterAccess.getInstance().setGPR(0, 0);
        player.startTitle(1);
        waitFor("[player] Xlet started", 2);
        RegisterAccess.getInstance().setGPR(0, 2);
        player.startTitle(1);
        out = waitFor("[player] Xlet started", 3);
        assertEquals(out, 3, count(out, "[runtime] startXlet"));
        assertEquals(serviceOut.toString(), 2, count(serviceOut.toString(), "POST /boot"));
        player.quit();
        // After this restarting boot, quitting leaves boot.reg in place, while the quit after a
        // normal boot below deletes it.
        assertTrue(new File(discRoot(), "boot.reg").isFile());
    }

    @Test
    public void consoleModeShowsTheLogPagesAndTakesItsKeys() throws Exception {
        // [0] opens the console, which waits for [1]; the second wait asks for two prompts, since
        // the first is already in the output.
        boot();
        player.key(KeyEvent.VK_0);
        waitFor(">>> Press [1] to proceed...");
        player.key(KeyEvent.VK_1);
        waitFor(">>> Press [1] to proceed...", 2);
        // Shows the console again, should the boot have cleared the screen since the first [0].
        player.key(KeyEvent.VK_0);
        // The first line of the console's first page, and a line that only a later page holds.
        final String title = ">>> BRISANOR CONSOLE: BOOT-1080/1.0/2.0.0\n";
        final String end = "[TRACE] BootXlet - Starting startXlet\n";
        // The boot's own screen may stay beneath the console, painted first: the console's page
        // is the screen's text from the title on.
        player.key(KeyEvent.VK_LEFT);
        // Prepending "\n" lets the title match at the start of a line even when it is the first
        // line of the screen.
        String screen = Screen.getInstance().text();
        assertTrue(screen, ("\n" + screen).contains("\n" + title));
        // [DOWN] moves away from the first page, [RIGHT] goes to the page holding end, and [UP]
        // moves away from it.
        player.key(KeyEvent.VK_DOWN);
        screen = Screen.getInstance().text();
        assertFalse(screen, screen.contains(title));
        player.key(KeyEvent.VK_RIGHT);
        screen = Screen.getInstance().text();
        assertTrue(screen, screen.contains(end));
        player.key(KeyEvent.VK_UP);
        screen = Screen.getInstance().text();
        assertFalse(screen, screen.contains(end));

        // [9] deletes the disc's BUDA folder; the check runs without waiting, so the key is
        // handled before player.key returns.
        player.key(KeyEvent.VK_9);
        assertFalse(discRoot().exists());
        assertTrue(out().matches("(?s).*>>> Deleting BUDA for the disc...\nBUDA: \\d+ / \\d+ \\(free / total\\).*"));
        // [2] starts title 1 with restart false.
        player.key(KeyEvent.VK_2);
        waitFor("[player] TitleContext.start: title 1, restart false");
        waitFor("[player] Title 1 starts", 2);
    }

    @Test
    public void theRuntimeGetsTheBootAsItsContextAndTakesTheScreenOver() throws Exception {
        // A disc's id is 128 bits.
        final String discId = "8a7b6c5d4e3f20119a8b7c6d5e4f3021";
        // The player and boot.properties get the same disc id so the disc.id check passes, unlike
        // the "ffff" case that fails it.
        settings.setProperty("player.disc.id", discId);
        bootProperties.setProperty("disc.id", discId);
        boot();
        final String out = waitFor("[player] Xlet started");
        // The runtime prints what it finds in its context, which shows that it got the boot's xlet
        // context and class loader.
        assertTrue(out, out.contains("[runtime] initXlet: boot.version=BOOT-1080/1.0/2.0.0 disc.id=" + discId
            + " boot.xlet.context=true boot.classloader=true bar=7"));
        waitForService("[udp] RuntimeXlet: initXlet on BOOT-1080/1.0/2.0.0");
        // resumeRequest: nothing of the boot is left on the screen, its keys and devices released.
        assertEquals(0, Screen.getInstance().getRoot().getComponentCount());
        // The boot let go of the background device, so it has no client.
        assertNull(HScreen.getDefaultHScreen().getDefaultHBackgroundDevice().getClient());
        player.key(KeyEvent.VK_0);
        // [0] no longer opens the console: the boot's key listeners are gone and the key reaches
        // none.
        assertTrue(out(), out().contains("[player] Key 0 sent to 0 listener(s)"));
    }

    @Test
    public void pauseAndDestroyReachTheRuntimeAndAShutDownDeletesBootReg() throws Exception {
        boot();
        waitFor("[player] Xlet started");
        assertTrue(new File(discRoot(), "boot.reg").isFile());
        // A pause and the quit that destroys the xlet are both passed on to the runtime.
        player.command("pause");
        assertTrue(out(), out().contains("[runtime] pauseXlet"));
        player.quit();
        assertTrue(out(), out().contains("[runtime] destroyXlet"));
        // After a normal boot, quitting deletes boot.reg.
        assertFalse(new File(discRoot(), "boot.reg").exists());
    }

    @Test
    public void logLevelsComeFromTheRegisterThenBootPropertiesAndEveryLineReachesTheUdpLog() throws Exception {
        // GPR 4095 starts at ERROR and ends at the INFO from boot.properties; no DEBUG line and no
        // "Starting BootXlet" line may appear.
        bootProperties.setProperty("boot.log.level", "INFO");
        powerOn();
        RegisterAccess.getInstance().setGPR(4095, Log.LOG_LEVEL_ERROR);
        player.startTitle(1);
        final String out = waitFor("[player] Xlet started");
        assertFalse(out, out.contains("Starting BootXlet"));
        assertFalse(out, out.contains("[DEBUG]"));
        assertEquals(Log.LOG_LEVEL_INFO, RegisterAccess.getInstance().getGPR(4095));
        // Every INFO line the player printed must also reach the service over UDP, and there must
        // be at least four of them.
        final String[] lines = out.split("\n");
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("[INFO] ")) {
                waitForService(lines[i]);
                n++;
            }
        }
        assertTrue(out, n >= 4);
    }
}
