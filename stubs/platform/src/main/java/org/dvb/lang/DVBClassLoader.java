// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;

/**
 * Loads classes and resources from jar files and class folders, local or remote, after the
 * parent.
 */
public abstract class DVBClassLoader extends SecureClassLoader {

    private final URLClassLoader f_Finder;

    public DVBClassLoader(URL[] urls, ClassLoader parent) {
        super(parent);
        f_Finder = new URLClassLoader(urls, null);
    }

    public static DVBClassLoader newInstance(URL[] urls, ClassLoader parent) {
        return new DVBClassLoader(urls, parent) {
        };
    }

    /**
     * findClass is public in this stub, where the DVB API declares it protected.
     */
    public Class findClass(String name) throws ClassNotFoundException {
        final URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            final InputStream in = url.openStream();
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
            final byte[] b = out.toByteArray();
            return defineClass(name, b, 0, b.length, new CodeSource(url, (Certificate[]) null));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    protected URL findResource(String name) {
        return f_Finder.findResource(name);
    }
}
