/*
 * Tests BootClient against the boot service that BootRig starts on a loopback port, and against
 * small com.sun HttpServer instances built inside a test for replies the service never gives. The
 * tests cover picking one of several host URLs and refusing a host URL that has a path, posting a
 * log line and sending a UDP line, turning an HTTP error into an IOException, sizing a body
 * without Content-Length, and downloads through BootClient.TxFile that keep, replace or roll back
 * a file. Each check reads what the service printed into serviceOut, or the bytes left on disk.
 */
package brisanor.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BootClientTest extends BootRig {

    @Test
    public void theRuntimesCallsPickAHostPostALogAndSendADatagram() throws Exception {
        // host is the running service; other names a port that was just closed, so nothing answers
        // there. The assertion accepts either one, so it holds whichever way getURL chooses.
        final URL host = new URL(url(service.getPort(0)));
        final URL other = new URL(url(BootJobsTest.closedPort()));
        final URL picked = new BootClient(new URL[] { host, other }).getURL();
        assertTrue(picked.equals(host) || picked.equals(other));
        try {
            // The constructor takes host URLs only: the same host with the path "/boot" must be
            // refused with MalformedURLException.
            new BootClient(new URL[] { new URL(host, "/boot") });
            fail("a host URL with a path");
        } catch (MalformedURLException e) {
            // refused
        }
        // The service echoes a log post as "[service] log: ..."; the check runs without waiting,
        // so it relies on the post being answered before log returns.
        BootClient.log(new URL(host, "/log"), null, "hello from the runtime");
        assertTrue(serviceOut.toString().contains("[service] log: hello from the runtime"));
        // A datagram arrives on its own schedule, so this check polls with waitForService instead
        // of reading serviceOut once.
        new LogClient("127.0.0.1", service.getUdpPort(), "uuid").write("a runtime line");
        waitForService("[udp] a runtime line");
    }

    @Test
    public void anHttpErrorComesBackAsAnIOExceptionWithItsStatus() throws Exception {
        try {
            // The service has no missing.jar, so it answers 404 and the message must start with
            // "HTTP/404 | ".
            new BootClient().executeHttpMethod(new URL(url(service.getPort(0)) + "/files/missing.jar"), null, null);
            fail("no error");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP/404 | "));
        }
    }

    @Test
    public void withoutContentLengthTheBodyNeedsBrisanorContentLength() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                if (x.getRequestURI().getPath().equals("/sized")) {
                    // Only the /sized path gets the length header, with the value 5.
                    x.getResponseHeaders().set("brisanor.content.length", "5");
                }
                // A length of 0 makes HttpServer send the body chunked, so no Content-Length
                // header goes out and the client has only the custom header to go by.
                x.sendResponseHeaders(200, 0);
                final OutputStream out = x.getResponseBody();
                // The body is 15 bytes; with brisanor.content.length at 5 the client must stop
                // after "hello".
                out.write("hello, and more".getBytes("ASCII"));
                out.close();
            }
        });
        server.start();
        final String base = url(server.getAddress().getPort());
        try {
            assertEquals("hello", new String(new BootClient().executeHttpMethod(new URL(base + "/sized"), null, null), "ASCII"));
            try {
                // /unsized has neither length, so the read must be refused rather than reading to
                // the end of the stream.
                new BootClient().executeHttpMethod(new URL(base + "/unsized"), null, null);
                fail("read without a length");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Not found: Content-Length and brisanor.content.length"));
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aDownloadKeepsAFileOfUnchangedSizeAndFetchesWhenForcedOrChanged() throws Exception {
        // The served bytes are read from the file the service hands out, to compare with what
        // lands on disk.
        final URL url = new URL(url(service.getPort(0)) + "/files/bumf.sf");
        final byte[] served = Files.readAllBytes(new File("stubs/service/vfs/bumf.sf").toPath());
        final BootClient.TxFile f = new BootClient.TxFile(tmp.getRoot(), "bumf.sf");
        final byte[] same = new byte[served.length];
        // Same length as the served file but all zero bytes, so only a real fetch can change the
        // contents.
        Files.write(f.toPath(), same);
        // Not forced and the size matches, so the zeros must stay: the size alone decides that
        // nothing is fetched.
        new BootClient().downloadURL(url, null, f, null, false);
        assertArrayEquals(same, Files.readAllBytes(f.toPath()));
        // Forced, so the file is fetched even though its size matches.
        new BootClient().downloadURL(url, null, f, null, true);
        assertArrayEquals(served, Files.readAllBytes(f.toPath()));
        // "changed" is 7 bytes, so the size no longer matches and an unforced download must fetch
        // again.
        Files.write(f.toPath(), "changed".getBytes("ASCII"));
        new BootClient().downloadURL(url, null, f, null, false);
        assertArrayEquals(served, Files.readAllBytes(f.toPath()));
        // The file named by prepare() must not be left behind once a download is done.
        assertFalse(f.prepare().exists());
    }

    @Test
    public void aFailedDownloadRollsBackAndLeavesTheFileAsItWas() throws Exception {
        // The file starts as "old", which a failed download must leave in place.
        final BootClient.TxFile f = new BootClient.TxFile(tmp.getRoot(), "bumf.sf");
        Files.write(f.toPath(), "old".getBytes("ASCII"));
        // The listener throws from downloading, so the download fails partway once bytes start
        // arriving.
        final DownloadListener failing = new DownloadListener() {
            public void downloadStarted(File file) {
            }

            public void downloading(File file, long fromIndex, long toIndex) {
                throw new IllegalStateException("no space");
            }

            public void downloadFinished(File file) {
            }
        };
        try {
            // Forced, so the size check cannot skip the fetch; the listener's
            // IllegalStateException must come through unchanged.
            new BootClient().downloadURL(new URL(url(service.getPort(0)) + "/files/bumf.sf"), null, f, failing, true);
            fail("no failure");
        } catch (IllegalStateException e) {
            // rolled back
        }
        assertEquals("old", new String(Files.readAllBytes(f.toPath()), "ASCII"));
        assertFalse(f.prepare().exists());

        // The connection closes before the declared length has come.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // Declares 10 bytes but writes 5 and closes, so the body ends short of its
                // declared length.
                x.sendResponseHeaders(200, 10);
                x.getResponseBody().write("short".getBytes("ASCII"));
                x.close();
            }
        });
        server.start();
        try {
            // A short body must end in an IOException instead of being committed.
            new BootClient().downloadURL(new URL(url(server.getAddress().getPort()) + "/bumf.sf"), null, f, null, true);
            fail("committed a short body");
        } catch (IOException e) {
            // rolled back
        } finally {
            server.stop(0);
        }
        // After both failures the file still holds "old" and nothing from prepare() remains.
        assertEquals("old", new String(Files.readAllBytes(f.toPath()), "ASCII"));
        assertFalse(f.prepare().exists());
    }
}
