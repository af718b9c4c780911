// Stand-in for the disc's runtime xlet, another program: the boot downloads or fetches it, loads
// it and hands it the boot as its XletContext.
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.zip.Checksum;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
 * Uses what the boot's context offers: boot properties, x2let/boot.properties, the boot's log
 * writer, the class loader, and the boot screen as a Checksum (update(int) moves the bar,
 * update(byte[], int, int) shows a message, getValue reads the bar). Once started it tells the
 * boot with resumeRequest, and the boot hands the screen over.
 */
public class RuntimeXlet implements Xlet {

    private XletContext f_Boot;

    public void initXlet(XletContext ctx) throws XletStateChangeException {
        f_Boot = ctx;
        final Properties bootProperties = (Properties) ctx.getXletProperty("x2let/boot.properties");
        final Checksum screen = (Checksum) ctx.getXletProperty("boot.screen");
        screen.update(7);
        final byte[] message = "   RUNTIME...".getBytes();
        screen.update(message, 0, message.length);
        try {
            final Writer log = (Writer) ctx.getXletProperty("boot.log.writer");
            log.write("RuntimeXlet: initXlet on " + ctx.getXletProperty("boot.version"));
        } catch (IOException e) {
            throw new XletStateChangeException(e.toString());
        }
        print("initXlet: boot.version=" + ctx.getXletProperty("boot.version")
            + " disc.id=" + bootProperties.getProperty("disc.id")
            + " boot.xlet.context=" + (ctx.getXletProperty("boot.xlet.context") != null)
            + " boot.classloader=" + (ctx.getXletProperty("boot.classloader") == getClass().getClassLoader().getParent())
            + " bar=" + screen.getValue());
    }

    public void startXlet() {
        print("startXlet");
        f_Boot.resumeRequest();
    }

    public void pauseXlet() {
        print("pauseXlet");
    }

    public void destroyXlet(boolean unconditional) {
        print("destroyXlet");
    }

    private static void print(String s) {
        System.out.println("[runtime] " + s);
    }
}
