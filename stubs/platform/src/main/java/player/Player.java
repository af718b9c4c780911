// Stand-in for the Blu-ray player, the host of the disc's xlets: it sets what a BD-Live player
// sets, keeps the registers, starts the disc's titles and hands the remote's keys to the xlets.
package player;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.Properties;

import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.bluray.system.RegisterAccess;
import org.bluray.ti.Disc;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.dvb.event.EventManager;
import org.dvb.event.UserEvent;
import org.dvb.event.UserEventListener;

/**
 * Settings (system properties of the same names for main):
 * player.disc.id, player.org.id: the disc's ids;
 * player.boot.title: the title whose xlet is player.xlet, loaded from player.disc (jars or class
 * folders, separated by the path separator); every other title plays as a stand-in movie;
 * player.buda, player.persistent: the folders of bluray.bindingunit.root and dvb.persistent.root.
 * Commands on standard input: 0..9, enter, up, down, left, right, gpr N V, title N, pause,
 * screen, quit.
 */
public final class Player extends ServiceContextFactory implements TitleContext, XletContext, Disc {

    private static final String[] KEY_NAMES = { "enter", "up", "down", "left", "right" };

    private static final int[] KEY_CODES = { KeyEvent.VK_ENTER, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT };

    private static Player f_Instance;

    private final String f_DiscId;

    private final String f_OrgId;

    private final int f_BootTitle;

    private final String f_XletClass;

    private final URL[] f_Disc;

    private Xlet f_Xlet;

    private Thread f_Thread;

    /**
     * Taken by title starts and quit, so one waits for the xlet that the other destroys.
     */
    private final Object f_Titles = new Object();

    private volatile boolean f_Off;

    /**
     * Powers the player on: all registers 0, an empty screen, the BD-Live system properties set
     * and the disc's folder in the BUDA there.
     */
    public Player(Properties settings) throws IOException {
        f_DiscId = settings.getProperty("player.disc.id", "1a2b");
        f_OrgId = settings.getProperty("player.org.id", "7fff0001");
        f_BootTitle = Integer.parseInt(settings.getProperty("player.boot.title", "1"));
        f_XletClass = settings.getProperty("player.xlet", "brisanor.boot.BootXlet");
        final String[] disc = settings.getProperty("player.disc",
            "target/disc/brisanor-boot.jar" + File.pathSeparator + "target/disc/commons-codec.jar").split(File.pathSeparator);
        f_Disc = new URL[disc.length];
        for (int i = 0; i < disc.length; i++) {
            f_Disc[i] = new File(disc[i]).toURI().toURL();
        }
        final String buda = folder(settings.getProperty("player.buda", "target/player/BUDA"));
        new File(buda, f_OrgId + File.separator + f_DiscId).mkdirs();
        System.setProperty("bluray.bindingunit.root", buda);
        System.setProperty("dvb.persistent.root", folder(settings.getProperty("player.persistent", "target/player/persistent")));
        System.setProperty("bluray.profile.2", "YES");
        System.setProperty("bluray.localstorage.level", "5");
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission perm) {
                }
            });
        }
        for (int i = 0; i < 4096; i++) {
            RegisterAccess.getInstance().setGPR(i, 0);
        }
        Screen.getInstance().clear();
        f_Instance = this;
    }

    public static Player getInstance() {
        return f_Instance;
    }

    public static Title getTitle(int number) {
        return new DiscTitle(number);
    }

    public static void print(String s) {
        System.out.println("[player] " + s);
    }

    private static String folder(String path) {
        final File f = new File(path).getAbsoluteFile();
        f.mkdirs();
        return f.getPath();
    }

    /**
     * Destroys the running xlet and starts the title: the boot title loads its xlet anew from the
     * disc, then initXlet and startXlet run on a thread of their own.
     */
    public void startTitle(int number) {
        synchronized (f_Titles) {
            destroyXlet();
            play(number);
        }
    }

    private synchronized void play(int number) {
        if (f_Off) {
            return;
        }
        if (number != f_BootTitle) {
            print("Title " + number + " plays (stand-in movie)");
            return;
        }
        print("Title " + number + " starts " + f_XletClass);
        try {
            final Xlet xlet = (Xlet) new DiscLoader(f_Disc, Player.class.getClassLoader()).loadClass(f_XletClass).newInstance();
            f_Xlet = xlet;
            f_Thread = new Thread("xlet of title " + number) {
                public void run() {
                    runXlet(xlet);
                }
            };
            f_Thread.start();
        } catch (Exception e) {
            print("Title " + number + " failed: " + e);
        }
    }

    private void runXlet(Xlet xlet) {
        try {
            xlet.initXlet(this);
        } catch (Throwable t) {
            print("initXlet failed: " + t);
            // The xlet is destroyed: the platform takes back the keys it had asked for.
            if (xlet instanceof UserEventListener) {
                EventManager.getInstance().removeUserEventListener((UserEventListener) xlet);
            }
            synchronized (this) {
                if (f_Xlet == xlet) {
                    f_Xlet = null;
                }
            }
            return;
        }
        synchronized (this) {
            if (f_Xlet != xlet) {
                return;
            }
        }
        try {
            xlet.startXlet();
            print("Xlet started");
        } catch (Throwable t) {
            print("startXlet failed: " + t);
        }
    }

    /**
     * Destroys the running xlet, then waits at most 3 s, without the player's lock, for its
     * initXlet or startXlet to end.
     */
    private void destroyXlet() {
        final Thread thread;
        synchronized (this) {
            if (f_Xlet == null) {
                return;
            }
            try {
                f_Xlet.destroyXlet(true);
                print("Xlet destroyed");
            } catch (Throwable t) {
                print("destroyXlet failed: " + t);
            }
            f_Xlet = null;
            thread = f_Thread;
        }
        try {
            thread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void key(int code) {
        final int n = EventManager.getInstance().dispatch(
            new UserEvent(this, UserEvent.UEF_KEY_EVENT, KeyEvent.KEY_PRESSED, code, 0, System.currentTimeMillis()));
        print("Key " + KeyEvent.getKeyText(code) + " sent to " + n + " listener(s)");
    }

    public void command(String line) {
        final String[] words = line.trim().split("\\s+");
        final String c = words[0].toLowerCase();
        if (c.length() == 1 && c.charAt(0) >= '0' && c.charAt(0) <= '9') {
            key(KeyEvent.VK_0 + c.charAt(0) - '0');
            return;
        }
        for (int i = 0; i < KEY_NAMES.length; i++) {
            if (c.equals(KEY_NAMES[i])) {
                key(KEY_CODES[i]);
                return;
            }
        }
        if (c.equals("gpr") && words.length == 3) {
            RegisterAccess.getInstance().setGPR(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            print("GPR " + words[1] + " = " + words[2]);
        } else if (c.equals("title") && words.length == 2) {
            startTitle(Integer.parseInt(words[1]));
        } else if (c.equals("pause")) {
            pause();
        } else if (c.equals("screen")) {
            System.out.print(Screen.getInstance().text());
        } else if (c.equals("quit")) {
            quit();
        } else {
            print("Unknown: " + line + " (0-9, enter, up, down, left, right, gpr N V, title N, pause, screen, quit)");
        }
    }

    private synchronized void pause() {
        if (f_Xlet != null) {
            f_Xlet.pauseXlet();
            print("Xlet paused");
        }
    }

    /**
     * Destroys the running xlet and powers off: no title starts after this.
     */
    public void quit() {
        synchronized (f_Titles) {
            if (f_Off) {
                return;
            }
            destroyXlet();
            f_Off = true;
            print("Off");
        }
    }

    public static void main(String[] args) throws IOException {
        final Player player = new Player(System.getProperties());
        player.startTitle(player.f_BootTitle);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!player.f_Off && (line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                try {
                    player.command(line);
                } catch (RuntimeException e) {
                    print(line + ": " + e);
                }
            }
        }
        player.quit();
        System.exit(0);
    }

    public String getId() {
        return f_DiscId;
    }

    public Object getXletProperty(String key) {
        return "dvb.org.id".equals(key) ? f_OrgId : null;
    }

    public void notifyDestroyed() {
        print("notifyDestroyed");
    }

    public void notifyPaused() {
        print("notifyPaused");
    }

    public void resumeRequest() {
        print("resumeRequest");
    }

    public ServiceContext getServiceContext(XletContext ctx) {
        return this;
    }

    /**
     * Starts the title on a thread of its own, so the caller goes on while its xlet is destroyed.
     */
    public void start(Title title, boolean restart) {
        final int number = ((DiscTitle) title).f_Number;
        print("TitleContext.start: title " + number + ", restart " + restart);
        new Thread("title " + number) {
            public void run() {
                startTitle(number);
            }
        }.start();
    }

    private static final class DiscTitle implements Title {

        private final int f_Number;

        DiscTitle(int number) {
            f_Number = number;
        }
    }

    /**
     * Loads the disc's classes and resources from the disc first, so that every start of the boot
     * title gets fresh classes, as on a player, even where the disc's classes are also on the
     * class path.
     */
    private static final class DiscLoader extends URLClassLoader {

        DiscLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            return c;
        }

        public URL getResource(String name) {
            final URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }
    }
}
