/*
 * Base class of the boot tests that run a whole boot. Before each test it starts a BootService on
 * free loopback ports that prints into serviceOut, fills bootInfo and bootProperties to point at
 * it, and sends the player's BUDA, persistent storage and disc to a temporary folder. A test
 * changes these and then calls powerOn or boot, which write the files and create a Player. All of
 * System.out is copied into a static buffer, and waitFor reads it from the mark taken at power-on;
 * after each test the player is quit and the service stopped.
 */
package brisanor.boot;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import bootservice.BootService;
import player.Player;

/**
 * Runs the boot as the program joins it: the stand-in boot service on free loopback ports, and
 * the stand-in player with its BUDA in a temporary folder, loading the xlet from target/classes
 * under a boot.properties written for the service's ports.
 */
public abstract class BootRig {

    /**
     * Static and shared by every test in the JVM; mark keeps each power-on's output apart, and
     * reads lock OUT so the length and substring agree.
     */
    private static final StringBuffer OUT = new StringBuffer();

    static {
        // Output still goes to the real console; each byte is added as one char, so non-ASCII text
        // does not come out decoded.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                OUT.append((char) b);
            }
        }, true));
    }

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** The disc's x2let/boot.properties. */
    protected final Properties bootProperties = new Properties();

    /** The boot info that the service sends. */
    protected final Properties bootInfo = new Properties();

    /**
     * The settings handed to each new Player.
     */
    protected final Properties settings = new Properties();

    /**
     * What the boot service prints, checked by waitForService.
     */
    protected final ByteArrayOutputStream serviceOut = new ByteArrayOutputStream();

    protected BootService service;

    protected Player player;

    /**
     * Length of OUT at the last power-on; out() starts there.
     */
    private int mark;

    @Before
    public final void startService() throws IOException {
        // Port 0 gives the service free TCP and UDP ports; it reads the boot info from the file
        // that powerOn writes.
        final Properties serviceSettings = new Properties();
        serviceSettings.setProperty("service.ports", "0");
        serviceSettings.setProperty("service.udp.port", "0");
        serviceSettings.setProperty("service.bootinfo", new File(tmp.getRoot(), "bootinfo").getPath());
        service = new BootService(serviceSettings, new PrintStream(serviceOut, true));
        final String host = url(service.getPort(0));
        bootInfo.setProperty("user.agent", "RigAgent/1.0");
        bootInfo.setProperty("log.url", url(service.getUdpPort()));
        bootInfo.setProperty("runtime.url", host + "/files/RuntimeXlet.jar");
        bootInfo.setProperty("boot.title.locator", "bd://1");
        bootInfo.setProperty("root.url", host + "/root");
        // boot.properties starts from the project's resource, with boot.urls pointed at this
        // service.
        final InputStream in = new FileInputStream("src/main/resources/x2let/boot.properties");
        bootProperties.load(in);
        in.close();
        bootProperties.setProperty("boot.urls", host + "/boot");
        settings.setProperty("player.buda", new File(tmp.getRoot(), "BUDA").getPath());
        settings.setProperty("player.persistent", new File(tmp.getRoot(), "persistent").getPath());
        // The disc path is the temporary disc folder plus target/classes, joined by the path
        // separator, so the xlet's classes come from the build output.
        settings.setProperty("player.disc", new File(tmp.getRoot(), "disc").getPath() + File.pathSeparator + "target/classes");
    }

    protected static String url(int port) {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Writes the disc's boot.properties and the boot info, and powers the player on.
     */
    protected final void powerOn() throws IOException {
        // The disc's x2let folder is made before boot.properties is written into it.
        final File x2let = new File(tmp.getRoot(), "disc/x2let");
        x2let.mkdirs();
        final OutputStream out = new FileOutputStream(new File(x2let, "boot.properties"));
        bootProperties.store(out, null);
        out.close();
        final FileWriter info = new FileWriter(new File(tmp.getRoot(), "bootinfo"));
        // Written as plain key=value lines, with no escaping of keys or values.
        for (final Iterator i = bootInfo.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            info.write(e.getKey() + "=" + e.getValue() + "\n");
        }
        info.close();
        // The mark is taken before the Player exists, so out() holds everything the player prints.
        synchronized (OUT) {
            mark = OUT.length();
        }
        player = new Player(settings);
    }

    protected final void boot() throws IOException {
        powerOn();
        player.startTitle(1);
    }

    protected final File discRoot() {
        // The disc's folder under BUDA, where tests look for boot.reg and the downloaded files.
        return new File(tmp.getRoot(), "BUDA/7fff0001/1a2b");
    }

    /** What was printed since the player was powered on. */
    protected final String out() {
        synchronized (OUT) {
            return OUT.substring(mark);
        }
    }

    protected final String waitFor(String text) throws InterruptedException {
        return waitFor(text, 1);
    }

    /**
     * Waits until what was printed holds text the given number of times, and returns it.
     */
    protected final String waitFor(String text, int times) throws InterruptedException {
        return poll(null, text, times);
    }

    /**
     * Waits until what the service printed holds text, and returns it.
     */
    protected final String waitForService(String text) throws InterruptedException {
        return poll(serviceOut, text, 1);
    }

    protected static int count(String text, String s) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end counts; for example
        // "a,b," split at "," gives 3 pieces, so 2 matches.
        return text.split(Pattern.quote(s), -1).length - 1;
    }

    private String poll(ByteArrayOutputStream source, String text, int times) throws InterruptedException {
        String out = null;
        // 400 tries 50 ms apart wait about 20 seconds in all.
        for (int i = 0; i < 400; i++) {
            out = source == null ? out() : source.toString();
            if (count(out, text) >= times) {
                return out;
            }
            Thread.sleep(50);
        }
        // The failure shows the last text read, to see what was printed instead.
        fail("Not printed: " + text + "\n" + out);
        return null;
    }

    @After
    public final void stop() {
        // player is null when a test ends before powerOn.
        if (player != null) {
            player.quit();
        }
        service.stop();
    }
}
