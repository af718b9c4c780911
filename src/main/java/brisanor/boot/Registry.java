/*
 * Singleton map of string keys to string values, persisted to "boot.reg" under a root directory.
 * init must set the file before load or store is called. load reads the whole file and merges its
 * entries into the map; store rewrites the file from the map. The file holds a two-byte big-endian
 * entry count, then, for each entry, a two-byte length and ASCII bytes for the key and then the
 * value.
 */
package brisanor.boot;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Registry
{
	private static Registry f_Instance;

	private static final String REGISTRY_FILE = "boot.reg";

	private HashMap f_HashMap = new HashMap();

	private File f_RegistryFile;

	public static synchronized Registry getInstance(){
		if (f_Instance == null){
			f_Instance = new Registry();
		}
		return f_Instance;
	}

	private Registry(){
	}

	public final void init(String discFileSystemRoot) 
	throws IOException
	{
		// Only sets the path and creates the parent directory when the file is missing; nothing is
		// read here.
		f_RegistryFile = new File(discFileSystemRoot, REGISTRY_FILE);
		if (!f_RegistryFile.exists()){
			BootClient.mkdirs(f_RegistryFile.getParentFile());
		}
	}

	public final Map getAll(){
		return f_HashMap;
	}

	public final void putAll(Map map){
		f_HashMap.putAll(map);
	}

	public final String getAttribute(String key){
		return (String) f_HashMap.get(key);
	}

	public final void setAttribute(String key, String value){
		f_HashMap.put(key, value);
	}

	public final String removeAttribute(String key){
		return (String) f_HashMap.remove(key);
	}

	public final void load() 
	throws IOException
	{
		if (f_RegistryFile == null){
			throw new IOException("boot.registry not initialized.");
		}

		if (!f_RegistryFile.exists()){
			throw new IOException("File not found: " + f_RegistryFile);
		}

		int length = (int) f_RegistryFile.length();
		byte[] data = new byte[length];

		InputStream in = new FileInputStream(f_RegistryFile);
		try
		{
			int n = 0;
			// A single read may return fewer bytes than asked for, so this loops until the file is
			// fully read.
			while (n < length)
			{
				int count = in.read(data, n, length - n);
				if (count < 0)
				{
					throw new EOFException();
				}
				n += count;
			}
		}
		finally
		{
			if (in != null){
				in.close();
				in = null;
			}
		}

		// Format: entry count, then length-prefixed ASCII key and value per entry.
		InputStream input = new ByteArrayInputStream(data);
		int count = readShort(input);
		// No key or value is longer than the file that holds it.
		byte[] buf = new byte[length];

		try 
		{
			for (int i = 0; i < count; i++) 
			{
				int len = readShort(input);
				// For a ByteArrayInputStream, available is exactly the number of bytes left, so
				// passing this check means the read fills len bytes.
				if (input.available() < len)
				{
					throw new EOFException();
				}
				input.read(buf, 0, len);
				String key = new String(buf, 0, len, "ASCII");

				len = readShort(input);
				if (input.available() < len)
				{
					throw new EOFException();
				}
				input.read(buf, 0, len);
				String value = new String(buf, 0, len, "ASCII");
				
				// Existing keys are overwritten, and keys not in the file stay in the map.
				f_HashMap.put(key, value);
			}
		}
		finally
		{
			if (input != null){
				input.close();
				input = null;
			}
		}
	}

	public final void store()
	throws IOException
	{
		if (f_RegistryFile == null){
			throw new IOException("boot.registry not initialized.");
		}

		// The old file is deleted before writing. If writing fails partway, a partial file is left
		// behind.
		f_RegistryFile.delete();

		OutputStream out = new BufferedOutputStream(new FileOutputStream(f_RegistryFile));
		try
		{
			// writeShort keeps only the low 16 bits, so a count or length above 65535 would not
			// read back as written. The iteration order of a HashMap is unspecified.
			writeShort(out, f_HashMap.size());
			Set set = f_HashMap.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext())
			{
				Map.Entry e = (Map.Entry)i.next();
				String key = (String)e.getKey();
				String value = (String)e.getValue();

				// String.getBytes with ASCII replaces any character it cannot encode with '?', so
				// such text does not survive a store and load.
				byte[] keyBytes = key.getBytes("ASCII");
				int len = keyBytes.length;
				writeShort(out, len);
				out.write(keyBytes, 0, len);

				byte[] valueBytes = value.getBytes("ASCII");
				len = valueBytes.length;
				writeShort(out, len);
				out.write(valueBytes, 0, len);
			}
			out.flush();
		}
		finally
		{
			if (out != null){
				out.close();
				out = null;
			}
		}
	}

	public final void delete()
	throws IOException
	{
		if (f_RegistryFile != null)
		{	
			// File.delete also returns false when the file does not exist, so a missing file
			// throws here.
			if (!f_RegistryFile.delete()){
				throw new IOException("Failed to delete: " + f_RegistryFile);
			}
		}
	}

	public final void clear()
	{
		if (f_HashMap != null){
			f_HashMap.clear();
		}
	}

	public final void destroy()
	{
		if (f_HashMap != null){
			f_HashMap.clear();
			f_HashMap = null;
		}
		f_RegistryFile = null;
	}

	/**
	 * Big-endian. read returns -1 at end, so OR-ing both bytes is negative if either is missing.
	 * Read unsigned, so lengths up to 65535 read back unchanged.
	 */
	private final int readShort(InputStream in) 
	throws IOException
	{
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
		{
			throw new EOFException();
		}
		return (ch1 << 8) + (ch2 << 0);
	}

	private final void writeShort(OutputStream out, int value) 
	throws IOException
	{
		// High byte first, matching readShort. For example, 258 is written as 0x01 then 0x02.
		out.write((value >>> 8) & 0xFF);
		out.write((value >>> 0) & 0xFF);
	}

    public final String toString()
    {
    	StringBuffer sb = new StringBuffer(1024);
        Set set = f_HashMap.entrySet();
        Iterator i = set.iterator();
        while(i.hasNext())
        {
            Map.Entry e = (Map.Entry)i.next();
			String key = (String)e.getKey();
			String value = (String)e.getValue();            
            // One key=value pair per line, in the map's unspecified order.
            sb.append(key).append('=').append(value).append('\n');
        }
        return sb.toString();
    }
}
