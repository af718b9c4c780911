// Stand-in for the Blu-ray player's screen: a 1920x1080 window, its background plane and the
// graphics plane in front of it.
package player;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The background plane shows the still image or the colour last given. Before it lies the
 * graphics plane: the root container, whose getGraphics draws on a transparent image over the
 * background, and the xlets' components that paint on top.
 */
public final class Screen extends Frame {

    private static final long serialVersionUID = 1L;

    public static final Dimension SIZE = new Dimension(1920, 1080);

    private static Screen f_Instance;

    private final BufferedImage f_Plane = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_ARGB);

    private final Container f_Root = new Container() {
        private static final long serialVersionUID = 1L;

        public Graphics getGraphics() {
            final Graphics2D g = f_Plane.createGraphics();
            g.setBackground(new Color(0, true));
            return new PlaneGraphics(g, Screen.this, null);
        }
    };

    private Color f_Color = Color.black;

    private Image f_Image;

    public static synchronized Screen getInstance() {
        if (f_Instance == null) {
            f_Instance = new Screen();
        }
        return f_Instance;
    }

    private Screen() {
        super("Blu-ray player");
        setUndecorated(true);
        setLayout(null);
        setSize(SIZE);
        f_Root.setBounds(0, 0, SIZE.width, SIZE.height);
        add(f_Root);
        setVisible(true);
    }

    public Container getRoot() {
        return f_Root;
    }

    /**
     * Shows the image on the background plane, or the colour when there is no image.
     */
    public synchronized void showBackground(Color color, Image image) {
        if (color != null) {
            f_Color = color;
        }
        f_Image = image;
        repaint();
    }

    /**
     * Power-on: an empty graphics plane over a black background.
     */
    void clear() {
        f_Root.removeAll();
        final Graphics g = f_Root.getGraphics();
        g.clearRect(0, 0, SIZE.width, SIZE.height);
        g.dispose();
        showBackground(Color.black, null);
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        synchronized (this) {
            if (f_Image != null) {
                g.drawImage(f_Image, 0, 0, SIZE.width, SIZE.height, null);
            } else {
                g.setColor(f_Color);
                g.fillRect(0, 0, SIZE.width, SIZE.height);
            }
        }
        g.drawImage(f_Plane, 0, 0, null);
        super.paint(g);
    }

    /**
     * The strings on the graphics plane, one a line, in the order they are painted.
     */
    public String text() {
        final StringBuffer drawn = new StringBuffer();
        final Graphics2D g = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    f_Root.paint(new PlaneGraphics(g, null, drawn));
                }
            });
        } catch (Exception e) {
            drawn.append(e).append('\n');
        }
        return drawn.toString();
    }
}
