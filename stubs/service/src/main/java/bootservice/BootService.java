// Stand-in for the boot service, its file host and the UDP log host, on loopback: they are other
// programs, which the boot reaches over the network.
package bootservice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * On each of service.ports (0 takes a free port):
 * POST /boot: the 2-byte length and the packages that follow it in, the Base64 of the boot info
 * (the key=value lines of service.bootinfo joined by '|') out; the first answer sets a session
 * cookie.
 * POST /root: the URLs of the VFS update files service.vfs (manifest, then signature).
 * POST /log: prints the text.
 * GET or HEAD /files/NAME: NAME from the first of the folders service.files that holds it.
 * On service.udp.port, prints each datagram.
 */
public final class BootService implements HttpHandler {

    private final PrintStream f_Out;

    private final File f_BootInfo;

    private final String[] f_Folders;

    private final String[] f_VfsFiles;

    private final HttpServer[] f_Servers;

    private final DatagramSocket f_Udp;

    private boolean f_CookieSet;

    public BootService(Properties settings, PrintStream out) throws IOException {
        f_Out = out;
        f_BootInfo = new File(settings.getProperty("service.bootinfo", "stubs/service/bootinfo.properties"));
        f_Folders = settings.getProperty("service.files", "stubs/runtime/target/classes;stubs/service/vfs").split(";");
        f_VfsFiles = settings.getProperty("service.vfs", "bumf.xml;bumf.sf").split(";");
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        final String[] ports = settings.getProperty("service.ports", "18080;18081").split(";");
        f_Servers = new HttpServer[ports.length];
        for (int i = 0; i < ports.length; i++) {
            f_Servers[i] = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(ports[i])), 0);
            f_Servers[i].createContext("/", this);
            f_Servers[i].start();
            print("HTTP on port " + getPort(i));
        }
        f_Udp = new DatagramSocket(Integer.parseInt(settings.getProperty("service.udp.port", "18090")), loopback);
        print("UDP log on port " + f_Udp.getLocalPort());
        final Thread receiver = new Thread("udp log") {
            public void run() {
                receive();
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    public int getPort(int i) {
        return f_Servers[i].getAddress().getPort();
    }

    public int getUdpPort() {
        return f_Udp.getLocalPort();
    }

    public void stop() {
        for (int i = 0; i < f_Servers.length; i++) {
            f_Servers[i].stop(0);
        }
        f_Udp.close();
    }

    private void print(String s) {
        f_Out.println("[service] " + s);
    }

    private void receive() {
        final byte[] buffer = new byte[65536];
        try {
            while (true) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                f_Udp.receive(packet);
                f_Out.println("[udp] " + new String(packet.getData(), 0, packet.getLength(), "ASCII"));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    public void handle(HttpExchange x) throws IOException {
        final String method = x.getRequestMethod();
        final String path = x.getRequestURI().getPath();
        final byte[] body = read(x.getRequestBody());
        print(method + " " + path + " | User-Agent: " + x.getRequestHeaders().getFirst("User-Agent")
            + " | Cookie: " + x.getRequestHeaders().getFirst("Cookie"));
        if (method.equals("POST") && path.equals("/boot")) {
            boot(x, body);
        } else if (method.equals("POST") && path.equals("/root")) {
            final StringBuffer urls = new StringBuffer();
            for (int i = 0; i < f_VfsFiles.length; i++) {
                urls.append(i == 0 ? "" : ";").append("http://").append(x.getRequestHeaders().getFirst("Host"))
                    .append("/files/").append(f_VfsFiles[i]);
            }
            answer(x, 200, urls.toString().getBytes("ASCII"));
        } else if (method.equals("POST") && path.equals("/log")) {
            print("log: " + new String(body, "ASCII"));
            answer(x, 200, new byte[0]);
        } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/files/")) {
            file(x, path.substring("/files/".length()));
        } else {
            answer(x, 404, "Not found".getBytes("ASCII"));
        }
    }

    private synchronized void boot(HttpExchange x, byte[] body) throws IOException {
        final int length = body.length < 2 ? -1 : ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
        if (length != body.length - 2) {
            answer(x, 400, "Bad packages length".getBytes("ASCII"));
            return;
        }
        print("packages: " + length / 4 + " (" + new String(body, 2, Math.min(length, 16), "ASCII") + "...)");
        final StringBuffer info = new StringBuffer();
        final BufferedReader in = new BufferedReader(new FileReader(f_BootInfo));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    info.append(info.length() == 0 ? "" : "|").append(line);
                }
            }
        } finally {
            in.close();
        }
        if (!f_CookieSet) {
            x.getResponseHeaders().set("Set-Cookie", "sid=" + Long.toHexString(new Random().nextLong()) + "; Path=/");
            f_CookieSet = true;
        }
        answer(x, 200, Base64.getEncoder().encode(info.toString().getBytes("ASCII")));
    }

    private void file(HttpExchange x, String name) throws IOException {
        for (int i = 0; name.indexOf('/') < 0 && !name.startsWith(".") && i < f_Folders.length; i++) {
            final File f = new File(f_Folders[i], name);
            if (f.isFile()) {
                if (x.getRequestMethod().equals("HEAD")) {
                    x.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
                    x.sendResponseHeaders(200, -1);
                    x.close();
                } else {
                    answer(x, 200, read(new FileInputStream(f)));
                }
                return;
            }
        }
        answer(x, 404, "Not found".getBytes("ASCII"));
    }

    private static void answer(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new BootService(System.getProperties(), System.out);
    }
}
