/*
 * Process-wide singleton logger. It formats each message with a level tag, drops it if it is below
 * the threshold, and sends it to the in-memory LogBuffer, standard output, an optional Console
 * (repainted), and an optional Writer. Until a writer has received output, every line is also
 * gathered in a pre-log buffer, so the first writer gets everything logged before it. The
 * threshold starts at LOG_LEVEL_OFF, so nothing is emitted until setLevel lowers it.
 */
package brisanor.boot;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

public final class Log
{
	private static final long serialVersionUID = 1L;

	protected static boolean showDateTime = false;

	public static final int LOG_LEVEL_TRACE = 1;

	public static final int LOG_LEVEL_DEBUG = 2;

	public static final int LOG_LEVEL_INFO  = 3;

	public static final int LOG_LEVEL_WARN  = 4;

	public static final int LOG_LEVEL_ERROR = 5;

	public static final int LOG_LEVEL_FATAL = 6;

	/**
	 * A message is shown when its level is at least the threshold. ALL (0) lets every level
	 * through, and OFF (7) is above FATAL (6), so it blocks all.
	 */
	public static final int LOG_LEVEL_ALL   = 0;

	public static final int LOG_LEVEL_OFF   = LOG_LEVEL_FATAL + 1;

	protected final static String LF = "\n";

	// Collects log lines until the first write to the log client.
	private StringBuffer f_PreLogBuffer = new StringBuffer(2048);

	/**
	 * Stays false until the pre-log buffer has been sent to a writer; after that, each line goes
	 * to the writer on its own.
	 */
	private volatile boolean f_BootLogEnabled;

	private Console f_Console;

	private Writer f_LogClient;

	/**
	 * LogBuffer pages hold 44 lines.
	 */
	private final int SCREEN_SIZE = 44;

	private LogBuffer f_LogBuffer = new LogBuffer(SCREEN_SIZE);

	private int fn_LogLevel;

	private static Log f_Instance;

	public final void setConsole(Console console)
	{
		f_Console = console;
	}

	public final void setLogger(BootClient client){
	}

	public final void setLogger(LogClient client)
	{
		setWriter(client);
	}

	/**
	 * Closes any previous writer and ignores a failure to close. For a LogClient the close does
	 * nothing, so its shared socket stays open.
	 */
	public final void setWriter(Writer client)
	{
		if (f_LogClient != null){
			try{
				f_LogClient.close();
			} catch(IOException e){
				// ignore.
			}
			f_LogClient = null;
		}
		f_LogClient = client;
	}

	public final void setWriterByUrl(String logUrl) 
	throws IOException
	{
		// new URL throws MalformedURLException, an IOException, for a bad string. getPort returns
		// -1 when the URL gives no port, and that -1 is passed to LogClient unchanged.
		URL url = new URL(logUrl);
		String host = url.getHost();
		int port = url.getPort();
		
		f_LogClient = new LogClient(host, port);
	}

	public final Writer getWriter(){
		return f_LogClient;
	}

	/**
	 * Once this runs, write skips the buffer and getLogBuffer returns null.
	 */
	public final void closeLogBuffer(){
		if (f_LogBuffer != null)
		{
			f_LogBuffer.destroy();
			f_LogBuffer = null;
		}
	}

	public static final Log getInstance()
	{
		if (f_Instance == null) {
			f_Instance = new Log();
		}
		return f_Instance;
	}

	public final LogBuffer getLogBuffer()
	{
		return f_LogBuffer;
	}

	private Log()
	{
		setLevel(LOG_LEVEL_OFF);
	}

	public final void setLevel(int level)
	{
		fn_LogLevel = level;
	}

	public final int getLevel()
	{
		return fn_LogLevel;
	}

	private final void log(int type, String name, Object message, Throwable t)
	{
		StringBuffer buf = new StringBuffer(128);

		switch (type)
		{
			case LOG_LEVEL_TRACE:
				buf.append("[TRACE] ");
				break;

			case LOG_LEVEL_DEBUG:
				buf.append("[DEBUG] ");
				break;

			case LOG_LEVEL_INFO:
				buf.append("[INFO] ");
				break;

			case LOG_LEVEL_WARN:
				buf.append("[WARN] ");
				break;

			case LOG_LEVEL_ERROR:
				buf.append("[ERROR] ");
				break;

			case LOG_LEVEL_FATAL:
				buf.append("[FATAL] ");
				break;
		}

		// A null message leaves nothing after the separator. For example, error("Boot", null)
		// gives "[ERROR] Boot - ".
		buf.append(name).append(" - ");

		if (message != null) {
			buf.append(String.valueOf(message));
		} else {
			buf.append("");
		}

		if (t != null)
		{
			buf.append(" <");
			buf.append(t.toString());
			buf.append(">");
			buf.append(LF);

			// The stack trace goes on the lines after the throwable's toString text.
			StringWriter sw = new StringWriter(1024);
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.close();
			buf.append(sw.toString());
		}
		write(buf);
	}

	protected final void write(StringBuffer buffer){
		String log = buffer.toString();
		// The line is added to the buffer before the console repaints, so the repaint already
		// shows it.
		if (f_LogBuffer != null){
			f_LogBuffer.add(log);
		}

		System.out.println(log);

		if (f_Console != null){
			f_Console.repaint();
		}

		// The line is appended before the writer check, so a first flush of the buffer includes
		// it.
		if (f_PreLogBuffer != null){
			f_PreLogBuffer.append(log).append(LF);
		}

		// The first write with a writer present sends the whole pre-log buffer, this line
		// included, and drops it. Later writes send each line.
		if (f_LogClient != null){
			try {
				if (f_BootLogEnabled)
				{
					f_LogClient.write(log);
				}
				else
				{
					// If this write throws, f_PreLogBuffer is not yet null and f_BootLogEnabled
					// stays false. The next write with a writer then retries the whole buffer.
					if (f_PreLogBuffer != null){
						f_LogClient.write(f_PreLogBuffer.toString());
						f_PreLogBuffer = null;
					}
					f_BootLogEnabled = true;
				}
			} catch (IOException ie){
				ie.printStackTrace();
			}
		}
	}

	private final boolean isLevelEnabled(int level)
	{
		// Example: with the threshold at INFO (3), debug (2) is dropped and warn (4) passes.
		if (level >= fn_LogLevel) {
			return true;
		} else {
			return false;
		}
	}

	public final void debug(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_DEBUG)) {
			log(LOG_LEVEL_DEBUG, name, message, null);
		}
	}

	public final void debug(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_DEBUG)) {
			log(LOG_LEVEL_DEBUG, name, message, t);
		}
	}

	public final void trace(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_TRACE)) {
			log(LOG_LEVEL_TRACE, name, message, null);
		}
	}

	public final void trace(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_TRACE)) {
			log(LOG_LEVEL_TRACE, name, message, t);
		}
	}

	public final void info(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_INFO)) {
			log(LOG_LEVEL_INFO, name, message, null);
		}
	}

	public final void info(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_INFO)) {
			log(LOG_LEVEL_INFO, name, message, t);
		}
	}

	public final void warn(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_WARN)) {
			log(LOG_LEVEL_WARN, name, message, null);
		}
	}

	public final void warn(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_WARN)) {
			log(LOG_LEVEL_WARN, name, message, t);
		}
	}

	public final void error(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_ERROR)) {
			log(LOG_LEVEL_ERROR, name, message, null);
		}
	}

	public final void error(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_ERROR)) {
			log(LOG_LEVEL_ERROR, name, message, t);
		}
	}

	public final void fatal(String name, Object message)
	{
		if (isLevelEnabled(LOG_LEVEL_FATAL)) {
			log(LOG_LEVEL_FATAL, name, message, null);
		}
	}

	public final void fatal(String name, Object message, Throwable t)
	{
		if (isLevelEnabled(LOG_LEVEL_FATAL)) {
			log(LOG_LEVEL_FATAL, name, message, t);
		}
	}

	public final boolean isDebugEnabled() {
		return isLevelEnabled(LOG_LEVEL_DEBUG);
	}

	public final boolean isErrorEnabled() {
		return isLevelEnabled(LOG_LEVEL_ERROR);
	}

	public final boolean isFatalEnabled() {
		return isLevelEnabled(LOG_LEVEL_FATAL);
	}

	public final boolean isInfoEnabled() {
		return isLevelEnabled(LOG_LEVEL_INFO);
	}

	public final boolean isTraceEnabled() {
		return isLevelEnabled(LOG_LEVEL_TRACE);
	}

	public final boolean isWarnEnabled() {
		return isLevelEnabled(LOG_LEVEL_WARN);
	}
}
