/*
 * Checks how ScrollableText wraps a long text to its box and scrolls it, by reading the lines it
 * builds and comparing rendered pixels. paint draws the text into an off-screen image the size of
 * the box and returns its pixels. The first test compares views before and after scrolling; the
 * second checks that unbroken words and centred or right-aligned text stay inside the box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A text longer than its box wraps to the box's width and scrolls, as the help and error screens
 * show it.
 */
public class TextTest {
   /**
    * The text is several box widths long and holds one line break, so it needs both wrapping and
    * scrolling.
    */
   private static final String TEXT = "Walk through every room of the keep, break the candles for items and "
      + "beat the five guardians.\nUse the soft keys to open the pause menu, where stats, equipment and the "
      + "inventory wait. A fallen hero may try the same room again.";

   private static int[] paint(ScrollableText text, Rect box) {
      Image image = Image.createImage(box.width, box.height);
      Graphics g = image.getGraphics();
      text.paint(g);
      int[] pixels = new int[box.width * box.height];
      // Pixels are read row by row, box.width per row, so the same view painted twice gives equal
      // arrays.
      image.getRGB(pixels, 0, box.width, 0, 0, box.width, box.height);
      return pixels;
   }

   @Test
   public void longTextWrapsToTheBoxAndScrolls() {
      Emulator.start();
      Font font = GameSystem.getFont(1);
      // The box is 100 pixels wide and three lines high, each line being the font height plus 2.
      Rect box = new Rect(0, 0, 100, 3 * (font.getHeight() + 2));
      ScrollableText text = new ScrollableText(box, 0xffffff, 0, font);
      text.setText(TEXT);

      assertTrue(text.lines.length > text.getLinesPerView());
      StringBuffer words = new StringBuffer();
      for(int i = 0; i < text.lines.length; ++i) {
         // No wrapped line may be wider than the text's width.
         assertTrue(text.lines[i], font.stringWidth(text.lines[i]) <= text.width);
         words.append(text.lines[i]).append(' ');
      }
      // Joining the lines with single spaces must give back the text with its line break turned
      // into a space, so wrapping only splits between words and drops no word.
      assertEquals(TEXT.replace('\n', ' '), words.toString().trim());

      int[] top = paint(text, box);
      text.scroll(1);
      // A scroll of 1 from the top must change the picture.
      assertFalse("one line down shows other lines", java.util.Arrays.equals(top, paint(text, box)));
      for(int i = 0; i < 50; ++i) {
         text.scroll(15);
      }
      int[] bottom = paint(text, box);
      text.scroll(1);
      // After 50 scrolls of 15 the view is at the end, and a further scroll must leave the pixels
      // unchanged.
      assertArrayEquals("the end of the text stops the scroll", bottom, paint(text, box));
      for(int i = 0; i < 50; ++i) {
         text.scroll(0);
      }
      // After 50 scrolls of 0 the view is back to the first picture.
      assertArrayEquals(top, paint(text, box));
   }

   @Test
   public void longWordsAndAlignedTextStayInsideTheBox() {
      Emulator.start();
      Font font = GameSystem.getFont(1);
      // A box 60 pixels wide, narrower than the long word below.
      Rect box = new Rect(0, 0, 60, 5 * (font.getHeight() + 2));
      ScrollableText text = new ScrollableText(box, 0xffffff, 0, font);
      text.setAlignment(Graphics.TOP | Graphics.HCENTER);
      // The text is painted once before any text is set.
      paint(text, box);
      // A word with no spaces must be broken into non-empty pieces, each of which fits the width.
      text.setText("AB@CDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
      for(int i = 0; i < text.lines.length; ++i) {
         assertTrue("[" + text.lines[i] + "]", text.lines[i].length() > 0 && font.stringWidth(text.lines[i]) <= text.width);
      }

      text.setText("WW");
      text.setAlignment(Graphics.TOP | Graphics.RIGHT);
      int[] pixels = paint(text, box);
      boolean drawn = false;
      for(int i = 0; i < pixels.length; ++i) {
         boolean lit = (pixels[i] & 0xFFFFFF) != 0;
         // i % box.width is the pixel's column; right-aligned text must leave the last 7 columns
         // unlit.
         assertFalse("nothing over the scrollbar's strip", lit && i % box.width >= box.width - 7);
         drawn |= lit;
      }
      assertTrue(drawn);
   }
}
