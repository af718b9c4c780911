package brisanor.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.XletContext;

import org.bluray.net.BDLocator;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;

/**
 * Helpers for the boot: splitting property values, starting disc titles, deleting folders.
 */
public final class BootUtils {

    private BootUtils() {
    }

    /**
     * Splits s at each delimiter; empty pieces are dropped. A null s gives null.
     */
    public static String[] split(String s, String delimiter) {
        if (s == null) {
            return null;
        }
        final StringTokenizer tokenizer = new StringTokenizer(s, delimiter);
        final String[] tokens = new String[tokenizer.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
        return tokens;
    }

    public static URL[] createURLs(String urls, String delimiter) throws MalformedURLException {
        final String[] tokens = split(urls, delimiter);
        final URL[] result = new URL[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            result[i] = new URL(tokens[i].trim());
        }
        return result;
    }

    /**
     * Starts the disc title that the locator names, in the title context of ctx.
     */
    public static void startTitle(XletContext ctx, String locator, boolean restart) throws Exception {
        final TitleContext titleContext = (TitleContext) ServiceContextFactory.getInstance().getServiceContext(ctx);
        final Title title = (Title) SIManager.createInstance().getService(new BDLocator(locator));
        titleContext.start(title, restart);
    }

    public static void startTitle(XletContext ctx, int titleNumber, boolean restart) throws Exception {
        startTitle(ctx, new StringBuffer("bd://").append(titleNumber).toString(), restart);
    }

    /**
     * Deletes dir with all it holds. A folder that does not exist is left as it is.
     */
    public static void deleteDirectory(File dir) throws IOException {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else if (!files[i].delete()) {
                    throw new IOException(new StringBuffer("Failed to delete: ").append(files[i]).toString());
                }
            }
        }
        if (dir.exists() && !dir.delete()) {
            throw new IOException(new StringBuffer("Failed to delete: ").append(dir).toString());
        }
    }
}
