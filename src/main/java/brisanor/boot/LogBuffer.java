/*
 * Holds log lines for a console screen, with a title line at index 0 after construction and after
 * clear. A window of at most fn_ScreenSize lines, the half-open range [fn_FromIndex, fn_ToIndex),
 * pages through the list. getFirst, getPrevious, getNext and getCurrent each move the window and
 * return its lines as a new array.
 */
package brisanor.boot;

import java.util.ArrayList;
import java.util.List;

public final class LogBuffer
{
	private static final String LOG_TITLE = "" 
	                                      + ">>> BRISANOR CONSOLE: " 
										  + AbstractBootXlet.BOOT_VERSION;

	/**
	 * Only the initial capacity; the list keeps growing past it.
	 */
	private static final int SIZE = 1000;

	private ArrayList f_ArrayList;

	private final int fn_ScreenSize;

	private int fn_FromIndex = 0;

	private int fn_ToIndex   = 0;

	public LogBuffer(int screensize)
	{
		fn_ScreenSize = screensize;
		f_ArrayList = new ArrayList(SIZE);
		f_ArrayList.add(LOG_TITLE);
	}

	public final List getLogList()
	{
		return f_ArrayList;
	}

	public final void add(String log)
	{
		f_ArrayList.add(log);
	}

	public final String[] getFirst()
	{
		fn_FromIndex = 0;
		int size = f_ArrayList.size();
		// When the list is shorter than a screen, the window covers all of it. For example, with
		// 10 lines and a screen of 44, the window is [0, 10).
		if (size >= fn_ScreenSize)
		{
			fn_ToIndex = fn_ScreenSize;
			List list = f_ArrayList.subList(0, fn_ScreenSize);
			return (String[]) list.toArray(new String[list.size()]);
		}
		else
		{
			fn_ToIndex = size;
			List list = f_ArrayList.subList(0, fn_ToIndex);
			return (String[]) list.toArray(new String[list.size()]);
		}
	}

	public final String[] getLast()
	{
		return getCurrent();
	}

	public final String[] getPrevious()
	{
		// Moves back one full page; otherwise it snaps to the first page. For example, from 50
		// with a screen of 44, the window becomes [6, 50).
		if (fn_FromIndex >= fn_ScreenSize)
		{
			fn_ToIndex = fn_FromIndex;
			fn_FromIndex = fn_ToIndex - fn_ScreenSize;
			List list = f_ArrayList.subList(fn_FromIndex, fn_ToIndex);
			return (String[]) list.toArray(new String[list.size()]);
		}
		else
		{
			return getFirst();
		}
	}

	public final String[] getNext()
	{
		int size = f_ArrayList.size();
		if (fn_ToIndex >= size) {
			return getLast();
		}
		// Moves forward only by a full page. A partial last page falls to getLast, which aligns
		// the window to the end. For example, with 100 lines and a screen of 44: [0, 44) goes to
		// [44, 88), and the next call gives [56, 100).
		if (size >= (fn_ToIndex + fn_ScreenSize))
		{
			fn_FromIndex = fn_ToIndex;
			fn_ToIndex += fn_ScreenSize;
			List list = f_ArrayList.subList(fn_FromIndex, fn_ToIndex);
			return (String[]) list.toArray(new String[list.size()]);
		}
		else
		{
			return getLast();
		}
	}

	public final String[] getCurrent()
	{
		int size = f_ArrayList.size();
		if (size >= fn_ScreenSize)
		{
			fn_FromIndex = size - fn_ScreenSize;
			fn_ToIndex = size;
			List list = f_ArrayList.subList(fn_FromIndex, fn_ToIndex);
			return (String[]) list.toArray(new String[list.size()]);
		}
		else
		{
			fn_FromIndex = 0;
			fn_ToIndex = size;
			List list = f_ArrayList.subList(fn_FromIndex, fn_ToIndex);
			return (String[]) list.toArray(new String[list.size()]);
		}
	}

	public final void clear()
	{
		fn_FromIndex = 0;
		fn_ToIndex   = 0;
		f_ArrayList.clear();
		f_ArrayList.add(LOG_TITLE);
	}

	public final void destroy()
	{
		if (f_ArrayList != null)
		{
			f_ArrayList.clear();
			f_ArrayList = null;
		}
	}
}
