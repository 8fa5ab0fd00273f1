/*
 * Draws part of an image with Graphics.drawRegion after trimming the requested source rectangle so
 * it stays inside the image's edges.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedImageDraw {
   // Clamps the source region to the image bounds before drawing it.
   public static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      int x = srcX;
      int y = srcY;
      int w = width;
      int h = height;
      // Example: srcX -5 and width 30 give x 0 and w 25, because a negative start shrinks the
      // width by the overhang.
      if (srcX < 0) {
         w = width + srcX;
         x = 0;
      }

      if (y < 0) {
         h = height + y;
         y = 0;
      }

      if (x + w > image.getWidth()) {
         w = image.getWidth() - x;
      }

      if (y + h > image.getHeight()) {
         h = image.getHeight() - y;
      }

      graphics.drawRegion(image, x, y, w, h, transform, destX, destY, anchor);
   }
}
