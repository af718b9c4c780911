/*
 * Unit tests that run the boot's parts on their own, without a player or a boot service: Registry
 * storing to and loading from a temporary folder, LogBuffer paging, Log levels and the lines held
 * back until a writer is set, BootUtils splitting and URL building, and the format that Packages
 * produces.
 */
package brisanor.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootPartsTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void registryStoresItsEntriesAndLoadsThemOverTheCurrentOnes() throws Exception {
        final File dir = new File(tmp.getRoot(), "disc");
        final Registry registry = Registry.getInstance();
        // Registry is a single shared instance, so it is cleared and pointed at a fresh folder
        // first.
        registry.clear();
        registry.init(dir.getPath());
        try {
            // Nothing is stored yet, so load must throw IOException.
            registry.load();
            fail("loaded a missing boot.reg");
        } catch (IOException e) {
            // nothing stored yet
        }
        final Map entries = new HashMap();
        entries.put("user.agent", "Agent/1.0");
        entries.put("runtime.url", "http://127.0.0.1:1/files/RuntimeXlet.jar");
        // 1500 'v' characters, to check that a long value comes back whole.
        final String longValue = new String(new char[1500]).replace('\0', 'v');
        entries.put("long", longValue);
        registry.putAll(entries);
        registry.store();
        // After clear, "old" and "kept" are set; load must replace user.agent but keep "kept",
        // since it loads over the current entries instead of replacing them all.
        registry.clear();
        registry.setAttribute("user.agent", "old");
        registry.setAttribute("kept", "yes");
        registry.load();
        assertEquals("Agent/1.0", registry.getAttribute("user.agent"));
        // removeAttribute hands back the value it removes.
        assertEquals("http://127.0.0.1:1/files/RuntimeXlet.jar", registry.removeAttribute("runtime.url"));
        assertEquals("yes", registry.getAttribute("kept"));
        assertEquals(longValue, registry.getAttribute("long"));
        registry.delete();
        assertFalse(new File(dir, "boot.reg").exists());
    }

    @Test
    public void logBufferPagesByWholeScreensAndStopsAtTheEdges() {
        // Pages are 44 lines long. The console title sits at index 0 and line n at index n, 100
        // entries in all: pages start at 0 and 44, then clamp at 100 − 44 = 56; going back gives
        // 56 − 44 = 12, then clamps at 0.
        final LogBuffer buffer = new LogBuffer(44);
        for (int i = 1; i < 100; i++) {
            buffer.add("line " + i);
        }
        assertTrue(buffer.getFirst()[0].startsWith(">>> BRISANOR CONSOLE: "));
        assertEquals("line 44", buffer.getNext()[0]);
        assertEquals("line 56", buffer.getNext()[0]);
        assertEquals("line 56", buffer.getNext()[0]);
        assertEquals("line 12", buffer.getPrevious()[0]);
        final String[] first = buffer.getPrevious();
        assertEquals(44, first.length);
        assertTrue(first[0].startsWith(">>> BRISANOR CONSOLE: "));
        assertEquals("line 99", buffer.getLast()[43]);
        buffer.clear();
        // After clear one line is left.
        assertEquals(1, buffer.getCurrent().length);
    }

    @Test
    public void logPassesLevelsFromTheSetOneUpAndSendsThePreLogWithTheFirstLineAfterAWriter() throws Exception {
        // Log is a single shared instance, so setWriter(null) at the end leaves it without a
        // writer for other tests.
        final Log log = Log.getInstance();
        final List writes = new ArrayList();
        // At INFO the debug line is dropped, and the info line is held because no writer is set
        // yet.
        log.setLevel(Log.LOG_LEVEL_INFO);
        log.debug("Test", "hidden");
        log.info("Test", "before");
        log.setWriter(new Writer() {
            public void write(char[] cbuf, int off, int len) {
                writes.add(new String(cbuf, off, len));
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // The first write after the writer is set carries the held lines together with this one,
        // so "before" and "first" arrive as one write.
        log.warn("Test", "first");
        log.error("Test", "second");
        // At OFF even fatal is dropped, so exactly two writes are seen, the second "[ERROR] Test -
        // second" with no newline.
        log.setLevel(Log.LOG_LEVEL_OFF);
        log.fatal("Test", "off");
        log.setWriter(null);
        assertEquals(writes.toString(), 2, writes.size());
        final String preLog = (String) writes.get(0);
        assertTrue(preLog, preLog.contains("[INFO] Test - before\n[WARN] Test - first\n"));
        assertFalse(preLog, preLog.contains("hidden"));
        assertEquals("[ERROR] Test - second", writes.get(1));
    }

    @Test
    public void splitDropsNothingButEmptyPiecesAndCreateUrlsRefusesAMalformedOne() throws Exception {
        assertNull(BootUtils.split(null, ";"));
        assertArrayEquals(new String[] { "0", "3" }, BootUtils.split("0-3", "-"));
        // "|" splits; the empty piece after the trailing "|" is dropped, and ";" stays inside its
        // piece.
        assertArrayEquals(new String[] { "a=1", "b=x;y" }, BootUtils.split("a=1|b=x;y|", "|"));
        final URL[] urls = BootUtils.createURLs("http://127.0.0.1:1/boot;http://127.0.0.1:2/boot", ";");
        assertEquals(2, urls[1].getPort());
        try {
            // The second piece has no protocol, so new URL throws and createURLs fails as a whole.
            BootUtils.createURLs("http://127.0.0.1:1/boot;127.0.0.1:2", ";");
            fail("created a URL without a protocol");
        } catch (MalformedURLException e) {
            // refused
        }
    }

    @Test
    public void packagesAreFourUpperCaseHexDigitsEach() {
        final String packages = new Packages().toString();
        assertTrue(packages, packages.matches("([0-9A-F]{4})+"));
        // Computes the same four hex digits that Packages uses; "(....)*" ties the match to
        // four-character steps, so digits spanning two codes cannot match.
        final String javaLang = Integer.toHexString(0x10000 | ("java.lang".hashCode() & 0xFFFF)).substring(1).toUpperCase();
        assertTrue(packages.matches("(....)*" + javaLang + ".*"));
    }
}
