package brisanor.boot;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Writer that sends each write as a UDP datagram.
 */
public final class LogClient 
extends Writer
{
	private static final String ASCII = "ASCII";
	/**
	 * Static, so every LogClient shares the socket and packet from the most recent construction,
	 * which closes the socket before it.
	 */
	private static DatagramSocket f_DatagramSocket;
	private static DatagramPacket f_DatagramPacket;

	/**
	 * The uuid is ignored.
	 */
	public LogClient(String host, int port, String uuid)
	throws UnknownHostException, SocketException
	{
		this(host, port);
	}

	public LogClient(String host, int port) 
	throws UnknownHostException, SocketException
	{
		InetAddress address = InetAddress.getByName(host);
		synchronized (LogClient.class)
		{
			doClose();
			f_DatagramSocket = new DatagramSocket();
			f_DatagramPacket = new DatagramPacket(new byte[] {}, 0, address, port);
		}
	}

	/**
	 * Synchronized on the class, as doClose is, because the shared packet is refilled for each
	 * send. Characters outside ASCII are replaced during encoding.
	 */
	public final void log(String log) 
	throws IOException
	{
		byte[] data = log.getBytes(ASCII);
		synchronized (LogClient.class)
		{
			f_DatagramPacket.setData(data);
			f_DatagramPacket.setLength(data.length);
			f_DatagramSocket.send(f_DatagramPacket);
		}
	}

	// The shared socket is closed only by doClose().
	@Override
    public final void close() 
	throws IOException
	{
	}

	public final static synchronized void doClose()
	{
		if (f_DatagramSocket != null)
		{
			f_DatagramSocket.close();
			f_DatagramSocket = null;
		}
		f_DatagramPacket = null;
	}

	@Override
    public final void flush()
	throws IOException
	{
	}

	/**
	 * Each write call becomes exactly one datagram.
	 */
	@Override
    public final void write(char[] cbuf, int off, int len) 
	throws IOException
	{
		String log = new String(cbuf, off, len);
		log(log);
	}

}
