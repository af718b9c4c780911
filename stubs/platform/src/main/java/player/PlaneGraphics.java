// Stand-in for the Blu-ray player's BD-J platform: the DVBGraphics that its screen hands out.
package player;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.dvb.ui.DVBAlphaComposite;
import org.dvb.ui.DVBGraphics;

/**
 * Draws through a Graphics2D. Disposing it repaints the given screen, so what was drawn on a plane
 * shows; the strings it draws are added to the given buffer, one a line.
 */
public final class PlaneGraphics extends DVBGraphics {

    private final Graphics2D f_Graphics;

    private final Component f_Screen;

    private final StringBuffer f_Drawn;

    public PlaneGraphics(Graphics2D g, Component screen, StringBuffer drawn) {
        f_Graphics = g;
        f_Screen = screen;
        f_Drawn = drawn;
    }

    /**
     * The DVB API declares UnsupportedDrawingOperationException for a composite the platform
     * cannot draw, but this stub never throws it. The rule number goes to AlphaComposite as is, so
     * a rule or alpha that AlphaComposite rejects raises IllegalArgumentException instead.
     */
    public void setDVBComposite(DVBAlphaComposite m) {
        f_Graphics.setComposite(AlphaComposite.getInstance(m.getRule(), m.getAlpha()));
    }

    /**
     * Graphics.dispose only releases resources, but this also repaints the screen it was given.
     * Copies made by create hold no screen, so disposing one repaints nothing.
     */
    public void dispose() {
        f_Graphics.dispose();
        if (f_Screen != null) {
            f_Screen.repaint();
        }
    }

    /**
     * The copy shares this object's text buffer, so strings drawn through it are recorded as well.
     */
    public Graphics create() {
        return new PlaneGraphics((Graphics2D) f_Graphics.create(), null, f_Drawn);
    }

    public void drawString(String s, int x, int y) {
        drawString(s, (float) x, (float) y);
    }

    /**
     * Unlike Graphics.drawString, each string is also added to the buffer with a newline before it
     * is drawn. The int form comes here too, but AttributedCharacterIterator text is not recorded.
     */
    public void drawString(String s, float x, float y) {
        if (f_Drawn != null) {
            f_Drawn.append(s).append('\n');
        }
        f_Graphics.drawString(s, x, y);
    }

    public void drawString(AttributedCharacterIterator i, int x, int y) { f_Graphics.drawString(i, x, y); }
    public void drawString(AttributedCharacterIterator i, float x, float y) { f_Graphics.drawString(i, x, y); }
    public void translate(int x, int y) { f_Graphics.translate(x, y); }
    public void translate(double x, double y) { f_Graphics.translate(x, y); }
    public Color getColor() { return f_Graphics.getColor(); }
    public void setColor(Color c) { f_Graphics.setColor(c); }
    public void setPaintMode() { f_Graphics.setPaintMode(); }
    public void setXORMode(Color c) { f_Graphics.setXORMode(c); }
    public Font getFont() { return f_Graphics.getFont(); }
    public void setFont(Font font) { f_Graphics.setFont(font); }
    public FontMetrics getFontMetrics(Font f) { return f_Graphics.getFontMetrics(f); }
    public Rectangle getClipBounds() { return f_Graphics.getClipBounds(); }
    public void clipRect(int x, int y, int width, int height) { f_Graphics.clipRect(x, y, width, height); }
    public void setClip(int x, int y, int width, int height) { f_Graphics.setClip(x, y, width, height); }
    public Shape getClip() { return f_Graphics.getClip(); }
    public void setClip(Shape clip) { f_Graphics.setClip(clip); }
    public void copyArea(int x, int y, int width, int height, int dx, int dy) { f_Graphics.copyArea(x, y, width, height, dx, dy); }
    public void drawLine(int x1, int y1, int x2, int y2) { f_Graphics.drawLine(x1, y1, x2, y2); }
    public void fillRect(int x, int y, int width, int height) { f_Graphics.fillRect(x, y, width, height); }
    public void clearRect(int x, int y, int width, int height) { f_Graphics.clearRect(x, y, width, height); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { f_Graphics.drawRoundRect(x, y, w, h, aw, ah); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { f_Graphics.fillRoundRect(x, y, w, h, aw, ah); }
    public void drawOval(int x, int y, int width, int height) { f_Graphics.drawOval(x, y, width, height); }
    public void fillOval(int x, int y, int width, int height) { f_Graphics.fillOval(x, y, width, height); }
    public void drawArc(int x, int y, int w, int h, int start, int arc) { f_Graphics.drawArc(x, y, w, h, start, arc); }
    public void fillArc(int x, int y, int w, int h, int start, int arc) { f_Graphics.fillArc(x, y, w, h, start, arc); }
    public void drawPolyline(int[] xs, int[] ys, int n) { f_Graphics.drawPolyline(xs, ys, n); }
    public void drawPolygon(int[] xs, int[] ys, int n) { f_Graphics.drawPolygon(xs, ys, n); }
    public void fillPolygon(int[] xs, int[] ys, int n) { f_Graphics.fillPolygon(xs, ys, n); }
    public boolean drawImage(Image i, int x, int y, ImageObserver o) { return f_Graphics.drawImage(i, x, y, o); }
    public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver o) { return f_Graphics.drawImage(i, x, y, w, h, o); }
    public boolean drawImage(Image i, int x, int y, Color c, ImageObserver o) { return f_Graphics.drawImage(i, x, y, c, o); }
    public boolean drawImage(Image i, int x, int y, int w, int h, Color c, ImageObserver o) { return f_Graphics.drawImage(i, x, y, w, h, c, o); }
    public boolean drawImage(Image i, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver o) { return f_Graphics.drawImage(i, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, o); }
    public boolean drawImage(Image i, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color c, ImageObserver o) { return f_Graphics.drawImage(i, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, c, o); }
    public boolean drawImage(Image i, AffineTransform t, ImageObserver o) { return f_Graphics.drawImage(i, t, o); }
    public void drawImage(BufferedImage i, BufferedImageOp op, int x, int y) { f_Graphics.drawImage(i, op, x, y); }
    public void drawRenderedImage(RenderedImage i, AffineTransform t) { f_Graphics.drawRenderedImage(i, t); }
    public void drawRenderableImage(RenderableImage i, AffineTransform t) { f_Graphics.drawRenderableImage(i, t); }
    public void drawGlyphVector(GlyphVector v, float x, float y) { f_Graphics.drawGlyphVector(v, x, y); }
    public void draw(Shape s) { f_Graphics.draw(s); }
    public void fill(Shape s) { f_Graphics.fill(s); }
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return f_Graphics.hit(rect, s, onStroke); }
    public GraphicsConfiguration getDeviceConfiguration() { return f_Graphics.getDeviceConfiguration(); }
    public void setComposite(Composite comp) { f_Graphics.setComposite(comp); }
    public Composite getComposite() { return f_Graphics.getComposite(); }
    public void setPaint(Paint paint) { f_Graphics.setPaint(paint); }
    public Paint getPaint() { return f_Graphics.getPaint(); }
    public void setStroke(Stroke s) { f_Graphics.setStroke(s); }
    public Stroke getStroke() { return f_Graphics.getStroke(); }
    public void setRenderingHint(RenderingHints.Key key, Object value) { f_Graphics.setRenderingHint(key, value); }
    public Object getRenderingHint(RenderingHints.Key key) { return f_Graphics.getRenderingHint(key); }
    public void setRenderingHints(Map hints) { f_Graphics.setRenderingHints(hints); }
    public void addRenderingHints(Map hints) { f_Graphics.addRenderingHints(hints); }
    public RenderingHints getRenderingHints() { return f_Graphics.getRenderingHints(); }
    public void rotate(double theta) { f_Graphics.rotate(theta); }
    public void rotate(double theta, double x, double y) { f_Graphics.rotate(theta, x, y); }
    public void scale(double sx, double sy) { f_Graphics.scale(sx, sy); }
    public void shear(double shx, double shy) { f_Graphics.shear(shx, shy); }
    public void transform(AffineTransform t) { f_Graphics.transform(t); }
    public void setTransform(AffineTransform t) { f_Graphics.setTransform(t); }
    public AffineTransform getTransform() { return f_Graphics.getTransform(); }
    public void setBackground(Color color) { f_Graphics.setBackground(color); }
    public Color getBackground() { return f_Graphics.getBackground(); }
    public void clip(Shape s) { f_Graphics.clip(s); }
    public FontRenderContext getFontRenderContext() { return f_Graphics.getFontRenderContext(); }
}
