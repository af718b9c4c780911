/*
 * Fetches files and byte payloads over HTTP, posts log text back, and keeps a list of host-only
 * URLs with one picked at construction. downloadURL and executeHttpMethod both go through
 * executeHttpURLConnection, which returns the body length with the still-open response stream.
 * downloadURL copies that stream into a sibling prepared file that TxFile then commits over the
 * target, or deletes if anything failed. The first Set-Cookie value seen by
 * executeHttpURLConnection or log is kept in a static field and sent as Cookie on every later
 * request from any instance. SocketFactory separately opens a TCP socket on a helper thread so a
 * slow connect can be abandoned.
 */
package brisanor.boot;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BootClient {

    private static final String	LOG_NAME	= "BootClient";
    private static final Log log	= Log.getInstance();

    /** Buffer size for I/O */
    private static final int BUFFER_SIZE = 8192;

    /** Names of character encodings */
    public static final String ASCII	= "ASCII";

	/**
	 * Fallback response header read only when Content-Length is absent; its value must parse as a
	 * non-negative long.
	 */
	private static final String KEY_BRISANOR_CONTENT_LENGTH	= "brisanor.content.length";
    /**
     * Sent as User-Agent when non-null; volatile so a value set on one thread is seen by threads
     * making requests.
     */
    protected static volatile String HTTP_USER_AGENT;

    /**
     * Candidate hosts, each with an empty path as checked by the constructor; stays null after the
     * no-argument constructor.
     */
    private URL[] f_HostURLs;
    private boolean f_IsSingleHost;
    private URL f_CurrentHostURL = null;

    public BootClient() {
    }

    public BootClient(URL[] hosturls) throws MalformedURLException {
        int n = hosturls.length;
        String path;
        for (int i = 0; i < n; i++) {
            URL url = hosturls[i];
            path = url.getPath();
            if (path != null
            && !path.equals(""))
                throw new MalformedURLException("Not host.url: " + url);
        }
        f_HostURLs = hosturls;
        if (hosturls.length == 1)
            f_IsSingleHost = true;
		// f_CurrentHostURL is still null here, so with several hosts the first random draw is
		// taken as is.
		f_CurrentHostURL = getHostURL();
    }

    public final URL getURL() {
        return f_CurrentHostURL;
    }

    /**
     * Math.random() lies in [0,1), so scaling by the host count and truncating gives an index from
     * 0 to length-1; with 3 hosts, 0.7 gives 2.1 and index 2.
     */
    private final URL getRandomHostURL() {
        if (f_IsSingleHost)
            return f_HostURLs[0];
        else {
            int n = (int)(f_HostURLs.length * Math.random());
            return f_HostURLs[n];
        }
    }

    /**
     * With more than one host it draws again until the pick differs from the current host by
     * URL.equals; with no current host yet, the first draw is returned.
     */
    private final URL getHostURL() {
        if (f_HostURLs.length > 1) {
            if (f_CurrentHostURL == null)
                return getRandomHostURL();
            URL hosturl;
            do {
                hosturl = getRandomHostURL();
            } while (hosturl.equals(f_CurrentHostURL));
            return hosturl;
        }
        else
            return f_HostURLs[0];
    }

    /**
     * Copies until end of stream or until exactly length bytes are written, whichever comes first.
     * Bytes past the declared length are left unread. Returns the number of bytes copied; a stream
     * that ends before length bytes throws EOFException.
     */
    private final long downloading(
        InputStream input,
        OutputStream output,
        long length,
        File f,
        DownloadListener listener
    ) throws IOException {
        // The listener gets downloadStarted before any read, then downloading(f, length, size)
        // after every chunk with the running total, e.g. 8192 then 16384 when reads fill the
        // buffer.
        if (listener != null)
            listener.downloadStarted( f );
        byte[] buffer = new byte[ BUFFER_SIZE ];
        long size = 0;
        int n = 0;
        if (listener != null) {
            while (-1 != (n = input.read(buffer))) {
                output.write( buffer, 0, n );
                size += n;
                listener.downloading(f, length, size);
                if (size == length)
                    break;
            }
        }
        else {
            while (-1 != (n = input.read(buffer))) {
                output.write( buffer, 0, n );
                size += n;
                if (size == length)
                    break;
            }
        }
        // A short copy, e.g. 15000 of 20000 bytes, throws here, so downloadURL never sets
        // committed and rolls the prepared file back.
        if (size < length)
            throw new EOFException("Downloaded " + size + " of " + length + " bytes: " + f);
        return size;
    }

    /**
     * Installs the body of url into f through the prepared sibling file, which is committed over f
     * or deleted only after both streams are closed. Without force, an existing non-empty f whose
     * length equals the response length counts as up to date and nothing is read. The request is
     * sent before prepare, so an HTTP failure throws with no file touched.
     */
    public final void downloadURL(
        URL url,
        Map requestHeaders,
        TxFile f,
        DownloadListener listener,
        boolean force
    ) throws IOException {
        Object[] rhd = executeHttpURLConnection(url, requestHeaders, null);
        long length = ((Long) rhd[0]).longValue();
        InputStream input = (InputStream) rhd[1];
        BufferedOutputStream output = null;
        boolean committed = false;
        // prepare only computes the sibling path; the file itself is created by the
        // FileOutputStream opened below.
        File preparedFile = f.prepare();
        try {
            // The boolean result is not checked; a missing directory surfaces when the
            // FileOutputStream is opened.
            BootClient.mkdirs(f.getParentFile());
            if (! force) {
                log.trace(LOG_NAME, "Start downloading: " + url.toString());
                // File.length() is 0 both for a missing and for an empty file, so both take the
                // new-version branch.
                long current = f.length();
                if (current > 0) {
                    if (current != length) {
                        log.debug(LOG_NAME, "Update found: " + length + " bytes.");
                        output = new BufferedOutputStream( new FileOutputStream( preparedFile ) );
                        downloading( input, output, length, f, listener );
                        committed = true;
                    } else {
                        // Nothing is written and the unread response is just closed; commit then
                        // finds no prepared file and leaves f as it was.
                        log.debug(LOG_NAME, "No update found: " + length + "  bytes.");
                        committed = true;
                    }
                } else {
                    log.debug(LOG_NAME, "New version found: " + length + " bytes.");
                    output = new BufferedOutputStream(
                        new FileOutputStream( preparedFile )
                    );
                    downloading(input, output, length, f, listener);
                    committed = true;
                }
            } else {
				// force skips the size comparison and always rewrites f from the response.
				log.debug(LOG_NAME, "Forced download (length/lastModified): " + length);
				output = new BufferedOutputStream( new FileOutputStream( preparedFile ) );
				downloading( input, output, length, f, listener );
				committed = true;
            }
        }
        finally {
            // Closing first flushes the buffered bytes into the prepared file before it is
            // renamed; the inner finally still runs commit or rollback if a close throws.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            finally {
                // committed stays false only when something in the try block threw; rollback
                // deletes the partial prepared file and the original exception keeps propagating
                // unless rollback itself throws and replaces it.
                if ( !committed ) {
                    log.warn( LOG_NAME, "Transaction failed: " );
                    log.warn( LOG_NAME, url );
                    log.warn( LOG_NAME, "Starting rollback: " );
                    log.warn( LOG_NAME, f.toString() );
                    f.rollback(preparedFile);
                    log.warn( LOG_NAME, "Rollback succeeded: " );
                    log.warn( LOG_NAME, f.toString() );
                } else {
                    log.trace( LOG_NAME, "Starting commit: " );
                    log.trace( LOG_NAME, f.toString() );
                    f.commit(preparedFile);
                    log.trace( LOG_NAME, "Commit succeeded: " );
                    log.trace( LOG_NAME, f.toString() );
                }
            }
            // Runs on success and on failure alike, but is skipped when a close, commit or
            // rollback throws.
            if (listener != null)
                listener.downloadFinished( f );
        }
    }

    /**
     * Sends value as the request body when non-null, which makes HttpURLConnection issue a POST,
     * and returns exactly the declared number of body bytes: a Content-Length of 512 yields a
     * 512-byte array, and a body that ends sooner throws EOFException. The stream is closed here
     * on both outcomes.
     */
    public final byte[] executeHttpMethod(URL url, Map requestHeaders, byte[] value)
        throws IOException {
        Object[] rhc = executeHttpURLConnection(url, requestHeaders, value);
        long length = ((Long) rhc[0]).longValue();
        byte[] bytes = null;
        InputStream in = null;
        try {
            in = (InputStream) rhc[1];
            bytes = BootClient.readFully(in, 0, (int) length);
        }
        finally {
            if (in != null) {
                in.close() ;
                in = null;
            }
        }
        return bytes;
    }

    /**
     * On HTTP 200 returns {Long length, open InputStream}; the caller owns and must close the
     * stream. The length comes from Content-Length, or else from the brisanor.content.length header.
     * Any failure, including the IOExceptions thrown here, is rewrapped as "HTTP/status | message
     * | cause".
     */
    private final Object[] executeHttpURLConnection(URL url, Map requestHeaders, byte[] value) throws IOException {
        BufferedOutputStream output = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        int status = -1;
        String message = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            // Redirects are followed, so the status checked below is that of the final response;
            // caching is off so each call reaches the server.
            conn.setInstanceFollowRedirects( true );
            conn.setUseCaches( false );
            // Keys and values must be Strings; anything else throws ClassCastException, which the
            // catch below turns into an IOException.
            if (requestHeaders != null) {
                Set set = requestHeaders.entrySet();
                Iterator i = set.iterator();
                Map.Entry e;
				String key, v;
                while ( i.hasNext() ) {
                    e = (Map.Entry) i.next();
                    key = (String)e.getKey();
                    v = (String) e.getValue();
                    conn.setRequestProperty( key, v );
                }
            }
            // Set after the caller's headers, so these replace any User-Agent or Cookie entry
            // given in the map.
            if (HTTP_USER_AGENT != null)
                conn.setRequestProperty(KEY_HTTP_USER_AGENT, HTTP_USER_AGENT);
            if (COOKIE != null)
				conn.setRequestProperty(KEY_COOKIE, COOKIE);
            // A body turns output on, which switches the request to POST; Content-Length is the
            // byte count, e.g. 3 for a 3-byte array.
            if (value != null) {
                conn.setDoOutput(true);
                final int length = value.length;
                conn.setRequestProperty( KEY_HTTP_CONTENT_LENGTH, String.valueOf( length ));
                output = new BufferedOutputStream( conn.getOutputStream() );
                output.write(value, 0, length);
                output.flush();
            }
            in = conn.getInputStream();
            status = conn.getResponseCode();
            message = conn.getResponseMessage();
            // Only 200 is accepted; any other status getInputStream let through, such as 204 or
            // 206, throws "Illegal access".
            switch (status) {
            case HttpURLConnection.HTTP_OK:
				long length = conn.getContentLength();
				// getContentLength returns -1 when Content-Length is missing or not a number; the
				// fallback header then supplies it, e.g. "4096" gives 4096.
				if (length == -1) {
					final String brisanorLength = conn.getHeaderField( KEY_BRISANOR_CONTENT_LENGTH );
					if (brisanorLength == null) {
						// With no length from either header the body is still read to its end,
						// only to report its size in the error.
						final byte[] nolengthdata = BootClient.readFully(in);
						throw new IOException("Not found: Content-Length and " + KEY_BRISANOR_CONTENT_LENGTH + " | length: " + nolengthdata.length);
					} else {
						try {
							length = Long.parseLong(brisanorLength);
						} catch(NumberFormatException ne) {
							throw new IOException("Illegal: " + KEY_BRISANOR_CONTENT_LENGTH + " | " + brisanorLength + " | " + ne.toString());
						}
						if (length < 0)
							throw new IOException("Illegal " + KEY_BRISANOR_CONTENT_LENGTH);
					}
				}
				// Only the first cookie is kept: once COOKIE is set, later Set-Cookie headers are
				// ignored. Attributes after the first ';' are dropped, so "SID=ab12; Path=/"
				// stores "SID=ab12".
				if (COOKIE == null) {
					String c = conn.getHeaderField(SET_COOKIE);
					if (c != null) {
						int semi = c.indexOf(";");
						if (semi >= 0)
							c = c.substring(0, semi);
						COOKIE = c;
					}
				}
				// The stream leaves open; the finally below closes only the request body stream,
				// so the caller must close this one.
				return new Object[] { new Long(length), in };
            default:
				throw new IOException("Illegal access: " + status);
			}
        } catch(Exception ex) {
			// The response stream is closed quietly first, since on failure it is never handed to
			// the caller.
			if (in != null) {
				try {
				    in.close() ;
				    in = null;
				} catch(Exception ie) {
				}
			}
			// No connection means no status to report, e.g. when a non-HTTP URL fails the cast, so
			// only the cause text is kept.
			if (conn == null)
				throw new IOException(ex.toString());
			// If getResponseCode throws here, that exception propagates in place of the rebuilt
			// one.
			status = conn.getResponseCode();
			message = conn.getResponseMessage();

			InputStream is = null;
			try {
				is = conn.getErrorStream();
				if (is != null) {
					BootClient.readFully(is);
					throw new IOException("HTTP/" + status + " | " + message + " | " + ex.toString());
				} else {
					throw new IOException("HTTP/" + status + " | " + message + " | " + ex.toString());
				}
			} finally {
				if (is != null) {
					is.close() ;
					is = null;
				}
			}
        } finally {
			// Closing in here would break the success path, which returns it to the caller.
			if (output != null) {
				try {
					output.close() ;
					output = null;
				} catch(Exception oe) {
				}
			}
        }
    }

    /**
     * Posts the log text, encoded as ASCII, with the shared User-Agent and Cookie, then reads and
     * drops the response body. It follows the same steps and error rewrapping as
     * executeHttpURLConnection, except that output is always enabled, the body is consumed here,
     * and both streams are closed in the finally. Inside this method the parameter log hides the
     * static logger field.
     */
    public static final void log(URL url, Map requestHeaders, String log) throws IOException {

		BufferedOutputStream output = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		int status = -1;
		String message = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects( true );
			conn.setUseCaches( false );
			if (requestHeaders != null) {
				Set set = requestHeaders.entrySet();
				Iterator i = set.iterator();
				Map.Entry e;
				String key, v;
				while ( i.hasNext() ) {
					e = (Map.Entry) i.next();
					key = (String)e.getKey();
					v = (String) e.getValue();
					conn.setRequestProperty( key, v );
				}
			}
			if (HTTP_USER_AGENT != null)
				conn.setRequestProperty(KEY_HTTP_USER_AGENT, HTTP_USER_AGENT);
			if (COOKIE != null)
				conn.setRequestProperty(KEY_COOKIE, COOKIE);
			if (log != null) {
				final byte[] logbyte = log.getBytes( ASCII );
				final int length = logbyte.length;
				conn.setRequestProperty( KEY_HTTP_CONTENT_LENGTH, String.valueOf( length ));
				output = new BufferedOutputStream( conn.getOutputStream() );
				output.write(logbyte, 0, length);
				output.flush();
			}
			in = conn.getInputStream();
			status = conn.getResponseCode();
			message = conn.getResponseMessage();
			switch (status) {
			case HttpURLConnection.HTTP_OK:
				long length = conn.getContentLength();
				if (length == -1) {
					final String brisanorLength = conn.getHeaderField( KEY_BRISANOR_CONTENT_LENGTH );
					if (brisanorLength == null) {
						final byte[] nolengthdata = BootClient.readFully(in);
						throw new IOException("Not found: Content-Length and " + KEY_BRISANOR_CONTENT_LENGTH + " | length: " + nolengthdata.length);
					} else {
						try {
							length = Long.parseLong(brisanorLength);
						} catch(NumberFormatException ne) {
							throw new IOException("Illegal: " + KEY_BRISANOR_CONTENT_LENGTH + " | " + brisanorLength + " | " + ne.toString());
						}
						if (length < 0)
							throw new IOException("Illegal " + KEY_BRISANOR_CONTENT_LENGTH);
					}
				}
				// The response body is read by its declared length and dropped; a length of 0
				// skips the read.
				if (length > 0)
					BootClient.readFully(in, 0, (int) length);
				// Same first-cookie rule as executeHttpURLConnection; whichever path sees
				// Set-Cookie first fills COOKIE for both.
				if (COOKIE == null) {
					String c = conn.getHeaderField(SET_COOKIE);
					if (c != null) {
						int semi = c.indexOf(";");
						if (semi >= 0)
							c = c.substring(0, semi);
						COOKIE = c;
					}
				}
				break;
			default:
				throw new IOException("Illegal access: " + status);
			}
		} catch(Exception ex) {
			if (in != null) {
				try {
					in.close() ;
					in = null;
				} catch(Exception ie) {
				}
			}
			if (conn == null)
				throw new IOException(ex.toString());
			status = conn.getResponseCode();
			message = conn.getResponseMessage();

			InputStream is = null;
			try {
				is = conn.getErrorStream();
				if (is != null) {
					BootClient.readFully(is);
					throw new IOException("HTTP/" + status + " | " + message + " | " + ex.toString());
				} else {
					throw new IOException("HTTP/" + status + " | " + message + " | " + ex.toString());
				}
			} finally {
				if (is != null) {
					is.close() ;
					is = null;
				}
			}
		} finally {
			if (output != null) {
				try {
					output.close() ;
					output = null;
				} catch(Exception oe) {
				}
			}
			// On success in is still open and is closed here; after a failure the catch has
			// already closed it and set it to null.
			if (in != null) {
				try {
					in.close() ;
					in = null;
				} catch(Exception ie) {
				}
			}
		}
	}

	public void destroy() {
	}

    /**
     * Reads until end of stream, growing the array as needed; an empty stream gives a zero-length
     * array.
     */
    private static final byte[] readFully(InputStream input) throws IOException  {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Loops because one read may return fewer bytes than asked, e.g. len 10000 may arrive as 8192
     * then 1808. End of stream before len bytes throws EOFException, and len 0 returns an empty
     * array without reading. The array holds exactly len bytes, so off must be 0, as every caller
     * passes.
     */
    private static final byte[] readFully(InputStream in, int off, int len) throws IOException {
        if (len < 0)
            throw new IndexOutOfBoundsException();
        final byte[] b = new byte[len];
        int n = 0;
        int count = 0;
        while (n < len) {
            count = in.read(b, off + n, len - n);
            if (count < 0)
                throw new EOFException();
            n += count;
        }
        return b;
    }

    /**
     * Returns false when dir already exists and true when this call created it. If the single
     * mkdir fails, the parent chain is created and mkdir tried again; if dir still does not exist
     * afterwards, waitFor polls for it and its answer is returned.
     */
    protected static final boolean mkdirs(File dir) {
        if (dir.exists())
            return false;
        if (dir.mkdir())
            return true;
        final File parent = dir.getParentFile();
        // parent.exists() covers a parent chain that mkdirs did not create because it was already
        // there.
        boolean b = ( parent != null
                && ( parent.mkdirs() || parent.exists() )
                && dir.mkdir() );
        if (!dir.exists())
            return waitFor(dir, 10);
        else
            return b;
    }

    /**
     * tick must reach 10 before each timeout step, so one step spans 11 polls; with seconds = 10
     * the twelfth step returns false after about 13 seconds of sleeping. An InterruptedException
     * clears the interrupt flag and polling simply continues.
     */
    private static final boolean waitFor(File file, int seconds) {
        int timeout = 0, tick = 0;
        while ( ! file.exists() ) {
            // polls every 100ms
            if (tick++ >= 10) { // one second elapsed
                tick = 0;
                if (timeout++ > seconds)
                    return false;
            }
            try {
                Thread.sleep(100L);
            } catch(InterruptedException ignore) {
            } catch(Exception ex) {
                break;
            }
        }
        return true;
    }

    // Session cookie taken from the first Set-Cookie response
    private static String COOKIE;

    /**
     * A target file written through a sibling prepared file: prepare names the sibling, commit
     * moves it over the target, rollback deletes it. Both commit and rollback do nothing when the
     * prepared file does not exist, and both throw for a null argument.
     */
    static final class TxFile extends File {
        private static final long serialVersionUID = 1L;
        /**
         * Appended to the full path, so "lib/app.jar" prepares "lib/app.jar$" in the same
         * directory.
         */
        private static final char PREPARED_SUFFIX = '$';
        private static final long FILE_WAIT_TIMEOUT
            = 10 * 1000; // 10 seconds

        public TxFile(File parent, String child) {
            super(parent, child);
        }

        public TxFile(String pathname) {
            super(pathname);
        }

        public TxFile(String parent, String child) {
            super(parent, child);
        }

        public final File prepare() {
            return new File(getPath() + PREPARED_SUFFIX);
        }

        public final void rollback(File preparedFile) throws IOException {
            if (preparedFile == null)
                throw new IOException("Rollback: the prepared-file is null.");
            if (preparedFile.exists()
                && ! preparedFile.delete() )
                throw new IOException( "Rollback: failed to delete the " +
                    "prepared-file: " + preparedFile.toString() );
        }

        public final void commit(File preparedFile) throws IOException {
            if (preparedFile == null)
                throw new IOException("Commit: the prepared-file is null.");
            if (preparedFile.exists()) {
                // The existing target is deleted first because File.renameTo may fail when the
                // destination exists.
                if (exists() && ! delete())
                    throw new IOException( "Commit: failed to delete the" +
                        " source-file: " + toString() );
            	if (! preparedFile.renameTo(this) )
                	throw new IOException( "Commit: failed to rename the " +
                    	"prepared-file: " + preparedFile.toString() );
                try {
				    // After the rename the target must be visible within FILE_WAIT_TIMEOUT, or
				    // commit throws even though renameTo reported success.
				    if (! isFileAvailable(this, FILE_WAIT_TIMEOUT))
						throw new IOException( "Failed to commit: " + toString() );
				} catch(InterruptedException ie) {
					throw new IOException( "Failed to commit: " + toString() + " | " + ie.toString() );
				}
            }
        }

        public final String toString() {
			return super.toString();
        }

        /**
         * Checks f, then waits on this TxFile's monitor until f exists or msecs have passed,
         * recomputing the remainder from the start time so early wake-ups don't extend the total:
         * with msecs 10000 and a wake-up at 3000 ms it waits 7000 more. A pending interrupt throws
         * at once and clears the flag; an interrupt during wait passes a notify to another waiter
         * before rethrowing.
         */
        private final boolean isFileAvailable(File f, long msecs) throws InterruptedException {

            if ( Thread.interrupted()) throw new InterruptedException();
            synchronized (this) {
                if (f.exists()) return true;
                if (msecs <= 0) return false;
                long waitTime = msecs;
                long start = System.currentTimeMillis();
                try {
                    for (;;) {
                        wait(waitTime);
                        if (f.exists()) return true;
                        waitTime = msecs - (System.currentTimeMillis() - start);
                        if (waitTime <= 0) return false;
                    }
                }
                catch(InterruptedException ex) {
                    notify();
                    throw ex;
                }
            }
        }
    }

    static final class SocketFactory {

        private static final long POLL_DELAY = 100L; // 100msec

        /**
         * Connects on a separate thread so the caller can give up after about timeout ms, checking
         * every POLL_DELAY. On timeout the connect thread is left running. A connect error seen
         * before the deadline is rethrown as is; an interrupt ends the wait, flag kept.
         */
        public static final Socket createSocket(String host, int port, long timeout )
            throws InterruptedIOException, IOException {
            Socket sock = null;
            SocketThread st = new SocketThread(host, port);
            st.start();
            // timer adds POLL_DELAY per sleep rather than measuring wall time, so time spent in
            // the checks is not counted.
            int timer = 0;
            // State is checked before each sleep: with timeout 250 the checks run at about 0, 100
            // and 200 ms, and the loop exits after the third sleep at timer 300 without checking
            // again.
            do {
                if ( st.isConnected() ) {
                    sock = st.getSocket();
                    break;
                }
                else if ( st.isError() )
                    throw st.getException();
                try {
                    Thread.sleep( POLL_DELAY );
                } catch(InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException( "Interrupted while connecting" );
                }
                timer += POLL_DELAY;
            } while (timer <= timeout);
            if (sock == null)
                throw new InterruptedIOException( "Could not execute for " +
                    timeout + " milliseconds");
            return sock;
        }

        /**
         * Runs the blocking connect while createSocket polls isConnected and isError; both result
         * fields are volatile so the polling thread sees what run sets.
         */
        static final class SocketThread extends Thread {

            private volatile Socket socket;
            private String host;
            private int port	= 0;
            private volatile IOException	ioexception;

            public SocketThread(String host, int port) {
                this.host = host;
                this.port = port;
            }

            public final void run() {
                Socket socket = null;
                try {
                    socket = new Socket(host, port);
                    // Disables Nagle's algorithm so small writes go out without waiting to be
                    // batched.
                    socket.setTcpNoDelay(true);
                    // Reads on the returned socket throw SocketTimeoutException once
                    // SOCKET_SO_TIME_OUT passes without data.
                    socket.setSoTimeout(SOCKET_SO_TIME_OUT);
                } catch(IOException ioe) {
                    ioexception = ioe;
                    return;
                }
                // Published only after its options are set, so isConnected never reports a socket
                // still being configured; on failure socket stays null and only ioexception is
                // set.
                this.socket = socket;
            }

            public final boolean isConnected() {
                if (socket != null)
                    return true;
                return false;
            }

            public final boolean isError() {
                if (ioexception != null)
                    return true;
                return false;
            }

            public final Socket getSocket() {
                return socket;
            }

            public final IOException getException() {
                return ioexception;
            }

        }

    }

    private static final int SOCKET_SO_TIME_OUT	= 1 * 60 * 60 * 1000; // 1 hour
    private static final String	KEY_HTTP_CONTENT_LENGTH	= "Content-Length";
    private static final	String	KEY_HTTP_USER_AGENT	= "User-Agent";
    private static final	String	KEY_COOKIE			= "Cookie";
    private static final	String	SET_COOKIE			= "Set-Cookie";

}
