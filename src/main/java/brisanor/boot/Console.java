/*
 * Paints one page of log lines from a LogBuffer as white text on a blue container sized to the
 * given root. show records which page to draw and repaints; paint then asks LogBuffer for the
 * first, last, previous, next or current page and draws each line. clear empties the buffer and
 * repaints.
 */
package brisanor.boot;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;

public final class Console extends Container {

	private static final long serialVersionUID = 1L;

	/**
	 * Page codes step by 10: FIRST_LOG 10, LAST_LOG 20, PREVIOUS_LOG 30, NEXT_LOG 40, CURRENT_LOG
	 * 50.
	 */
	public static final int FIRST_LOG	= 0x0a;

    public static final int LAST_LOG			= FIRST_LOG			+ 10;
    public static final int PREVIOUS_LOG		= LAST_LOG			+ 10;
    public static final int NEXT_LOG			= PREVIOUS_LOG		+ 10;
    public static final int CURRENT_LOG		= NEXT_LOG			+ 10;

    private final int FONT_SIZE = 18;
    private int fn_Width;
    private int fn_Height;
    private Font FONT;
    private LogBuffer f_LogBuffer;
    /**
     * Volatile so a page chosen through show on one thread is seen by paint on the painting
     * thread.
     */
    private volatile int fn_Type					= CURRENT_LOG;

    public Console(Container root, LogBuffer logbuffer) throws IOException {
		ScreenManager.getInstance().paintBlackIframe();
        f_LogBuffer = logbuffer;
        fn_Width = root.getWidth();
        fn_Height = root.getHeight();
        // A root reporting zero or negative size falls back to 1280x720.
        if (fn_Width <= 0
          || fn_Height <= 0) {
            fn_Width = 1280;
            fn_Height = 720;
        }
        FONT = new Font(null, Font.PLAIN, FONT_SIZE);
        setBounds( 0, 0, fn_Width, fn_Height);
        setBackground( Color.blue );

        root.setVisible( true );
        root.add( this );
        setVisible( true );
        root.repaint();
    }

    public final void show( int page ) {
        fn_Type = page;
        repaint();
    }

    public final void destroy() {
    }

    public final void paint( Graphics g ) {
        g.setColor( Color.white );
        g.setFont( FONT );
        g.clearRect( 0, 0, fn_Width, fn_Height );
        // Lines start at y=60 and advance by FONT_SIZE plus 4, i.e. 22 px, so the tenth line sits
        // at y=258.
        int pos = 60;
        String[]	logs = null;
        switch (fn_Type) {
        case FIRST_LOG:
	        logs = f_LogBuffer.getFirst();
		    break;
        case LAST_LOG:
	        logs = f_LogBuffer.getLast();
		    break;
        case PREVIOUS_LOG:
            logs = f_LogBuffer.getPrevious();
		    break;
        case NEXT_LOG:
            logs = f_LogBuffer.getNext();
		    break;
        case CURRENT_LOG:
	        logs = f_LogBuffer.getCurrent();
            break;
        default:
            break;
        }
        int n = logs.length;
        for (int i = 0 ; i < n ; i++) {
            g.drawString(logs[i], 60, pos);
            pos += FONT_SIZE;
            pos += 4;
        }
    }

    public final void clear() {
        f_LogBuffer.clear();
        repaint();
    }

}
