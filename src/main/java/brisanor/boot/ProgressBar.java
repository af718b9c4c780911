/*
 * AWT component that draws a dark grey frame with a bar inside it. The bar's length is value's
 * position between minimum and maximum, scaled to the width. Each setter repaints only when the
 * value actually changes. bootFailed switches the bar to dark red.
 */
package brisanor.boot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public final class ProgressBar 
extends Component
{
	private static final long serialVersionUID = 1L;

	private int minimum;

	private int maximum = 100;

	private int value   = 0;

	private Color f_Color = Color.blue.darker().darker();

	public ProgressBar(int x, int y, int width, int height, int minimum, int maximum)
	{
		setBounds(x, y, width, height);
		setMinimum(minimum);
		setMaximum(maximum);
		setVisible(true);
	}

	public final void setColor(Color color) {
		f_Color = color;
	}

	public final void bootFailed(int value)
	{
		f_Color = Color.red.darker();
		setValue(value);
	}

	public final void setMinimum(int minimum)
	{
		if (this.minimum != minimum)
		{
			this.minimum = minimum;
			repaint();
		}
	}

	public final int getMinimum() {
		return minimum;
	}

	public final void setMaximum(int maximum)
	{
		if (this.maximum != maximum)
		{
			this.maximum = maximum;
			repaint();
		}
	}

	public final int getMaximum() {
		return maximum;
	}

	public final void setValue(int value)
	{
		if (this.value != value)
		{
			this.value = value;
			repaint();
		}
	}

	public final int getValue() {
		return value;
	}

	public final void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		// The multiplication comes before the division, so integer division does not cut small
		// ratios to 0. For example, minimum 0, maximum 100, width 200 and value 25 give 50 pixels.
		// Requires maximum != minimum.
		int length = ((value - minimum) * w) / (maximum - minimum);
		g.setColor(Color.darkGray);
		g.drawRect(0, 0, w - 1, h - 1);
		g.fillRect(1, 1, w - 2, h - 2);
		g.setColor(f_Color);
		g.drawRect(0, 0, length - 1, h - 1);
		// The fill is inset by one pixel inside its own outline.
		g.fillRect(1, 1, length - 2, h - 2);
	}

	public final void destroy(){
		f_Color = null;
	}
}
