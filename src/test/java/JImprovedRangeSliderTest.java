/*
 * Drives JImprovedRangeSlider directly through its mouse handlers and value setters. It checks
 * that disabling the slider blocks dragging and swaps in the look and feel's disabled colors, and
 * that each setter notifies change listeners.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.UIManager;

import org.junit.Test;

import prefuse.util.ui.JRangeSlider;

public class JImprovedRangeSliderTest
{
   /** Drags the middle of the range 40 pixels to the right. */
   private static void drag(JImprovedRangeSlider slider)
   {
      // x 116 is half the 232-pixel width the tests set, so the press lands inside the 20 to 80
      // range, and dragging to 156 shifts the low value.
      slider.mousePressed(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, 116, 10, 1, false));
      slider.mouseDragged(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, 156, 10, 1, false));
      slider.mouseReleased(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 156, 10, 1, false));
   }

   @Test
   public void disabledSliderIgnoresTheMouseAndUsesDisabledColors()
   {
      JImprovedRangeSlider slider = new JImprovedRangeSlider(0, 100, 20, 80, JRangeSlider.HORIZONTAL);
      slider.setSize(232, 20);
      Color background = slider.getBackground();

      slider.setEnabled(false);
      // While disabled, background and thumb both take Button.disabledBackground; re-enabling
      // restores the background saved beforehand.
      assertEquals(UIManager.getColor("Button.disabledBackground"), slider.getBackground());
      assertEquals(UIManager.getColor("Button.disabledBackground"), slider.getThumbColor());
      drag(slider);
      assertEquals(20, slider.getLowValue());
      assertEquals(80, slider.getHighValue());

      slider.setEnabled(true);
      assertEquals(background, slider.getBackground());
      drag(slider);
      assertNotEquals(20, slider.getLowValue());
   }

   @Test
   public void valueSettersFireAChangeEventEvenWithoutAChange()
   {
      JImprovedRangeSlider slider = new JImprovedRangeSlider(0, 100, 20, 80, JRangeSlider.HORIZONTAL);
      AtomicInteger events = new AtomicInteger();
      slider.addChangeListener(e -> events.incrementAndGet());
      // Each call repeats the current value, yet all five calls are counted.
      slider.setLowValue(20);
      slider.setHighValue(80);
      slider.setRange(20, 80);
      slider.setMinimum(0);
      slider.setMaximum(100);
      assertEquals(5, events.get());
   }
}
