import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel that fits the width of the viewport it is scrolled in and scrolls vertically, so its
 * contents shrink to the pane instead of being cut off on the right.
 */
public class JImprovedPanel extends JPanel implements Scrollable
{
public JImprovedPanel()
{
   super();
}

public Dimension getPreferredScrollableViewportSize()
{
   return getPreferredSize();
}

public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
{
   return 16;
}

/**
 * One visible page in the scrolling direction.
 */
public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
{
   if (orientation == SwingConstants.VERTICAL)
      return visibleRect.height;
   
   return visibleRect.width;
}

public boolean getScrollableTracksViewportWidth()
{
   return true;
}

public boolean getScrollableTracksViewportHeight()
{
   return false;
}
}
