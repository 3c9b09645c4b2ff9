/*
 * Extends the prefuse range slider with its own painting and enabled-state handling, and changes
 * nothing about how values map to pixels. paintComponent first draws the background and outline,
 * then the parent's customPaint hook, then two shaded thumb boxes with arrows and the range
 * rectangle between them. setEnabled swaps every colour between an enabled and a disabled set, and
 * paintComponent reads those colours on the next paint. Each value setter notifies change
 * listeners after delegating, and mouse and key handlers forward to the parent only while the
 * slider is enabled.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.UIManager;

import prefuse.util.ui.JRangeSlider;

public class JImprovedRangeSlider extends JRangeSlider
{
	/**
	 * These colours are read once, when the object is built, from the component and the
	 * look-and-feel defaults; setEnabled switches between each enabled and disabled pair.
	 */
	protected Color enabledBackground = getBackground();
	protected Color disabledBackground = UIManager.getColor("Button.disabledBackground");
	protected Color enabledForeground = getForeground();
	protected Color disabledForeground = UIManager.getColor("Button.disabledForeground");
	protected Color enabledThumbColor = UIManager.getColor("List.selectionBackground");
	protected Color disabledThumbColor = UIManager.getColor("Button.disabledBackground");
	protected Color enabledArrowColor = Color.BLACK;
	protected Color disabledArrowColor =  UIManager.getColor("Label.disabledForeground");
	/**
	 * Has no initializer, so each constructor sets it to the enabled arrow colour.
	 */
	protected Color arrowColor;
	
	public JImprovedRangeSlider(BoundedRangeModel model, int orientation, int direction)
	{
		super(model, orientation, direction);
		arrowColor = enabledArrowColor;
	}

	public JImprovedRangeSlider(int minimum, int maximum, int lowValue, int highValue, int orientation)
	{
		super(minimum, maximum, lowValue, highValue, orientation);
		arrowColor = enabledArrowColor;
	}

	public JImprovedRangeSlider(int minimum, int maximum, int lowValue, int highValue, int orientation, int direction)
	{
		super(minimum, maximum, lowValue, highValue, orientation, direction);
		arrowColor = enabledArrowColor;
	}

	
	public void paintComponent(Graphics g)
	{
		// One pixel is taken off each size so that drawRect's outline, which covers width+1 by
		// height+1 pixels, stays inside the component.
		Rectangle bounds = this.getBounds();
		int width = (int)bounds.getWidth() - 1;
		int height = (int)bounds.getHeight() - 1;
		// Example for a horizontal, forward slider with low at pixel 50 and high at 120: the low
		// box ends one pixel before 50, the range fills x 50 to 118 (width 69), and the high box
		// starts at 120.
		int min = toScreen(getLowValue());
		int max = toScreen(getHighValue());
		// With no range to show, the thumbs sit ARROW_SZ pixels in from each end, swapped when the
		// direction is reversed.
		if (empty)
		{
			if (direction == LEFTRIGHT_TOPBOTTOM)
			{
				min = ARROW_SZ;
				// A VERTICAL slider lays the thumbs along the y axis, so the track length is the
				// height.
				max = orientation == VERTICAL ? height - ARROW_SZ : width - ARROW_SZ;
			}
			else
			{
				min = orientation == VERTICAL ? height - ARROW_SZ : width - ARROW_SZ;
				max = ARROW_SZ;
			}
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getBackground());
		g2.fillRect(0, 0, width, height);
		g2.setColor(getForeground());
		g2.drawRect(0, 0, width, height);

		// Runs after the background and outline but before the thumbs, so the thumbs are drawn
		// over anything it paints.
		customPaint(g2, width, height);

		// Resets the stroke so the lighting and arrows use a one-pixel line whatever stroke was
		// set before this point.
		g2.setStroke(new BasicStroke(1.0f));

		if (orientation == VERTICAL)
		{
			if (direction == LEFTRIGHT_TOPBOTTOM)
			{
				// Draw the left box.
				g2.setColor(getForeground());
				g2.fillRect(0, min - ARROW_SZ, width, ARROW_SZ - 1);
				paint3DRectLighting(g2, 0, min - ARROW_SZ, width, ARROW_SZ - 1);

				// Draw the range rect
				if (thumbColor != null)
				{
					g2.setColor(thumbColor);
					g2.fillRect(0, min, width, max - min - 1);
					paint3DRectLighting(g2, 0, min, width, max - min - 1);
				}

				// Draw the right box.
				g2.setColor(getForeground());
				g2.fillRect(0, max, width, ARROW_SZ - 1);
				paint3DRectLighting(g2, 0, max, width, ARROW_SZ - 1);

				// Draw left arrow
				g2.setColor(arrowColor);
				// (width - ARROW_WIDTH) / 2 centers the arrow across the track, and +6 puts its
				// ARROW_HEIGHT depth near the middle of the 15 pixel box.
				paintArrow(g2, (width - ARROW_WIDTH) / 2.0, min - ARROW_SZ + 6.0, ARROW_WIDTH, ARROW_HEIGHT, true);

				// Draw right arrow
				paintArrow(g2, (width - ARROW_WIDTH) / 2.0, max + 6.0, ARROW_WIDTH, ARROW_HEIGHT, false);
			}
			else
			{

				// Draw the left box.
				g2.setColor(getForeground());
				g2.fillRect(0, min, width, ARROW_SZ - 1);
				paint3DRectLighting(g2, 0, min, width, ARROW_SZ - 1);

				// Draw the range rect
				if (thumbColor != null)
				{
					g2.setColor(thumbColor);
					g2.fillRect(0, max, width, min - max - 1);
					paint3DRectLighting(g2, 0, max, width, min - max - 1);
				}

				// Draw the right box.
				g2.setColor(getForeground());
				g2.fillRect(0, max - ARROW_SZ, width, ARROW_SZ - 1);
				paint3DRectLighting(g2, 0, max - ARROW_SZ, width, ARROW_SZ - 1);

				// Draw left arrow
				g2.setColor(arrowColor);
				paintArrow(g2, (width - ARROW_WIDTH) / 2.0, min + 6.0, ARROW_WIDTH, ARROW_HEIGHT, false);

				// Draw right arrow
				paintArrow(g2, (width - ARROW_WIDTH) / 2.0, max - ARROW_SZ + 6.0, ARROW_WIDTH, ARROW_HEIGHT, true);
			}
		}
		else
		{
			// Mirrors the vertical branch with the axes swapped; ARROW_HEIGHT and ARROW_WIDTH are
			// passed in swapped order so the arrows point along x.
			if (direction == LEFTRIGHT_TOPBOTTOM)
			{
				// Draw the left box.
				g2.setColor(getForeground());
				g2.fillRect(min - ARROW_SZ, 0, ARROW_SZ - 1, height);
				paint3DRectLighting(g2, min - ARROW_SZ, 0, ARROW_SZ - 1, height);

				// Draw the range rect
				if (thumbColor != null)
				{
					g2.setColor(thumbColor);
					g2.fillRect(min, 0, max - min - 1, height);
					paint3DRectLighting(g2, min, 0, max - min - 1, height);
				}

				// Draw the right box.
				g2.setColor(getForeground());
				g2.fillRect(max, 0, ARROW_SZ - 1, height);
				paint3DRectLighting(g2, max, 0, ARROW_SZ - 1, height);

				// Draw left arrow
				g2.setColor(arrowColor);
				paintArrow(g2, min - ARROW_SZ + 6.0, (height - ARROW_WIDTH) / 2.0, ARROW_HEIGHT, ARROW_WIDTH, true);

				// Draw right arrow
				paintArrow(g2, max + 6.0, (height - ARROW_WIDTH) / 2.0, ARROW_HEIGHT, ARROW_WIDTH, false);
			}
			else
			{
				// Draw the left box.
				g2.setColor(getForeground());
				g2.fillRect(min, 0, ARROW_SZ - 1, height);
				paint3DRectLighting(g2, min, 0, ARROW_SZ - 1, height);

				// Draw the range rect
				if (thumbColor != null)
				{
					g2.setColor(thumbColor);
					g2.fillRect(max, 0, min - max - 1, height);
					paint3DRectLighting(g2, max, 0, min - max - 1, height);
				}

				// Draw the right box.
				g2.setColor(getForeground());
				g2.fillRect(max - ARROW_SZ, 0, ARROW_SZ - 1, height);
				paint3DRectLighting(g2, max - ARROW_SZ, 0, ARROW_SZ - 1, height);

				// Draw left arrow
				g2.setColor(arrowColor);
				paintArrow(g2, min + 6.0, (height - ARROW_WIDTH) / 2.0, ARROW_HEIGHT, ARROW_WIDTH, false);

				// Draw right arrow
				paintArrow(g2, max - ARROW_SZ + 6.0, (height - ARROW_WIDTH) / 2.0, ARROW_HEIGHT, ARROW_WIDTH, true);
			}
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Reads the state back after the parent call instead of trusting the argument, so the
		// colours match what the component reports.
		if (this.isEnabled())
		{
			this.setBackground(enabledBackground);
			this.setForeground(enabledForeground);
			thumbColor = enabledThumbColor;
			arrowColor = enabledArrowColor;
		}
		else
		{
			this.setBackground(disabledBackground);
			this.setForeground(disabledForeground);
			thumbColor = disabledThumbColor;
			arrowColor = disabledArrowColor;			
		}
	}
	
	/**
	 * This setter and the four after it delegate first and then fire a change event, so listeners
	 * see the value already stored.
	 */
	public void setLowValue(int lowValue)
	{
		super.setLowValue(lowValue);
		fireChangeEvent();
	}
	
	public void setHighValue(int highValue)
	{
		super.setHighValue(highValue);
		fireChangeEvent();
	}
	
	public void setRange(int lowValue, int highValue)
	{
		super.setRange(lowValue, highValue);
		fireChangeEvent();
	}
	
	public void setMinimum(int minimum)
	{
		super.setMinimum(minimum);
		fireChangeEvent();
	}
	
	public void setMaximum(int maximum)
	{
		super.setMaximum(maximum);
		fireChangeEvent();
	}
	
	/**
	 * This handler and the four after it pass the event to the parent only while enabled, so a
	 * disabled slider ignores presses, drags, releases, moves and key presses.
	 */
	public void mousePressed(MouseEvent e) 
	{
		if (this.isEnabled())
		{
			super.mousePressed(e);
		}
	}
	
	public void mouseDragged(MouseEvent e)
	{
		if (this.isEnabled())
		{
			super.mouseDragged(e);
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if (this.isEnabled())
		{
			super.mouseReleased(e);
		}
	}

	public void mouseMoved(MouseEvent e)
	{
		if (this.isEnabled())
		{
			super.mouseMoved(e);
		}
	}

	public void keyPressed(KeyEvent e)
	{
		if (this.isEnabled())
		{
			super.keyPressed(e);
		}
	}

	
}
