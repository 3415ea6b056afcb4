/*
 * Rasterizes lines, ellipses, rectangles, cubic and quadratic curves and polygons into pixels on
 * the EditorListener given to the constructor. Every pixel leaves through that listener's plot or
 * plotWeighted method, with a weight between 0 and 1 when anti-aliasing splits coverage between
 * neighbours. Most drawing methods choose between an integer path that plots whole pixels and a
 * floating-point anti-aliased path. Thick lines and thick ellipse outlines become point outlines
 * that go to an even-odd scanline filler. Beyond the listener the class keeps no state, so calls
 * can come in any order and each one draws independently.
 */
package app.form;

import app.FillTool;

public final class ShapeRasterizer {
   /**
    * Receives every pixel this class produces; set once in the constructor and never replaced.
    */
   private final EditorListener canvas;

   public ShapeRasterizer(EditorListener canvas) {
      this.canvas = canvas;
   }

   /**
    * Forwards to the listener unchanged; only the two curve methods call it.
    */
   private void plotWeighted(int x, int y, double weight) {
      this.canvas.plotWeighted(x, y, weight);
   }

   /**
    * Sends a full weight of 1.0 through the listener's weighted call, unlike the line and ellipse
    * code, which calls the listener's plain plot directly.
    */
   public final void plot(int x, int y) {
      this.canvas.plotWeighted(x, y, 1.0D);
   }

   /**
    * Width exactly 1.0 with antialias splits each step between two pixels, width 1.0 without it
    * walks integer Bresenham steps on truncated coordinates, and any other width becomes a
    * four-corner outline that fillPolygon fills.
    */
   public final void drawLine(double x1, double y1, double x2, double y2, double width, boolean antialias) {
      if (width == 1.0D) {
         if (antialias) {
            // Anti-aliased line: each column (or row when steep) is split between two pixels
            double endY = y2;
            double endX = x2;
            double startY = y1;
            double startX = x1;
            double dx = endX - startX;
            double dy = endY - startY;
            // A zero-length line plots nothing, which also keeps the gradient below from dividing
            // by zero.
            if (dx != 0.0D || dy != 0.0D) {
               boolean steep;
               // When |dx| equals |dy| the line counts as steep. Swapping the axes makes x the
               // longer axis, so the gradient stays within -1..1, and the steep flag swaps them
               // back at every plot.
               if (Math.abs(dx) > Math.abs(dy)) {
                  steep = false;
               } else {
                  steep = true;
                  double tmp = startX;
                  startX = startY;
                  startY = tmp;
                  tmp = endX;
                  endX = endY;
                  endY = tmp;
                  tmp = dx;
                  dx = dy;
                  dy = tmp;
               }

               // Ordering the endpoints so x rises lets the loop walk upward; after the swap dx is
               // positive.
               if (startX > endX) {
                  double tmp = startX;
                  startX = endX;
                  endX = tmp;
                  tmp = startY;
                  startY = endY;
                  endY = tmp;
                  dx = endX - startX;
                  dy = endY - startY;
               }

               // dx cannot be zero here: it holds the larger magnitude, and at least one delta is
               // nonzero.
               double gradient = dy / dx;
               // The minor coordinate at the centre of the first pixel column. For startX 2.3,
               // startY 1.0 and gradient 0.5 the column is 2 and the intersect is 1.0 + 0.5 * (2 -
               // 2.3) = 0.85.
               double startIntersect = startY + gradient * (Math.floor(startX + 0.5D) - startX);
               double startShifted = startX + 0.5D;
               // The share of the first column the line covers: column 2 spans 1.5 to 2.5, so a
               // start at 2.3 gives startShifted 2.8 and startGap 0.2.
               double startGap = 1.0D - (startShifted - Math.floor(startShifted));
               int startPixelX = (int)Math.floor(startX + 0.5D);
               int startPixelY = (int)Math.floor(startIntersect);
               // The gap is split between the pixel holding the intersect and the one after it, by
               // how far the intersect sits into its pixel: 0.85 gives 0.15 * 0.2 = 0.03 and 0.85
               // * 0.2 = 0.17.
               double startWeight = (1.0D - (startIntersect - Math.floor(startIntersect))) * startGap;
               double startNextWeight = (startIntersect - Math.floor(startIntersect)) * startGap;
               // After the steep swap the pixel coordinates are passed as (minor, major) to
               // restore the real axes.
               if (steep) {
                  this.canvas.plotWeighted(startPixelY, startPixelX, startWeight);
                  this.canvas.plotWeighted(startPixelY + 1, startPixelX, startNextWeight);
               } else {
                  this.canvas.plotWeighted(startPixelX, startPixelY, startWeight);
                  this.canvas.plotWeighted(startPixelX, startPixelY + 1, startNextWeight);
               }

               // The interior walk starts one column past the first endpoint and advances by the
               // gradient per column.
               double intersectY = startIntersect + gradient;
               // The last column is handled like the first, measured at the centre of column
               // floor(endX + 0.5).
               double endIntersect = endY + gradient * (Math.floor(endX + 0.5D) - endX);
               // The end gap is the part of the last column that the line covers. For endX = 7.3,
               // endShifted is 6.8 and endGap is 0.8.
               double endShifted = endX - 0.5D;
               double endGap = endShifted - Math.floor(endShifted);
               int endPixelX = (int)Math.floor(endX + 0.5D);
               int endPixelY = (int)Math.floor(endIntersect);
               double endWeight = (1.0D - (endIntersect - Math.floor(endIntersect))) * endGap;
               double endNextWeight = (endIntersect - Math.floor(endIntersect)) * endGap;
               if (steep) {
                  this.canvas.plotWeighted(endPixelY, endPixelX, endWeight);
                  this.canvas.plotWeighted(endPixelY + 1, endPixelX, endNextWeight);
               } else {
                  this.canvas.plotWeighted(endPixelX, endPixelY, endWeight);
                  this.canvas.plotWeighted(endPixelX, endPixelY + 1, endNextWeight);
               }

               // Interior columns lie strictly between the endpoint columns; when the endpoints
               // share a column or sit in adjacent ones, the loop does not run.
               for (int x = startPixelX + 1; x <= endPixelX - 1; x++) {
                  // The two weights always sum to 1: an intersect of 3.25 gives 0.75 to row 3 and
                  // 0.25 to row 4.
                  double weight = 1.0D - (intersectY - Math.floor(intersectY));
                  double nextWeight = intersectY - Math.floor(intersectY);
                  if (steep) {
                     this.canvas.plotWeighted((int)Math.floor(intersectY), x, weight);
                     this.canvas.plotWeighted((int)Math.floor(intersectY) + 1, x, nextWeight);
                  } else {
                     this.canvas.plotWeighted(x, (int)Math.floor(intersectY), weight);
                     this.canvas.plotWeighted(x, (int)Math.floor(intersectY) + 1, nextWeight);
                  }

                  intersectY += gradient;
               }
            }

            // Returning here keeps the integer path below from drawing the line a second time.
            return;
         }

         // Bresenham line
         int endY = (int)y2;
         // The int casts truncate toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
         int endX = (int)x2;
         int startY = (int)y1;
         int startX = (int)x1;
         int yStep = 1;
         boolean xMajor = true;
         // Together these two checks set yStep to -1 when x and y change in opposite directions,
         // meaning y falls as x rises.
         if (startX > endX && startY < endY) {
            yStep = -1;
         }

         if (startX < endX && startY > endY) {
            yStep = -1;
         }

         // Each axis is then sorted on its own, which loses the slope's sign; yStep keeps it.
         if (startX > endX) {
            int tmp = startX;
            startX = endX;
            endX = tmp;
         }

         if (startY > endY) {
            int tmp = startY;
            startY = endY;
            endY = tmp;
         }

         int deltaX = endX - startX;
         int deltaY = endY - startY;
         // Steep lines swap roles so the loop steps along the longer axis, and xMajor false swaps
         // them back when plotting. Equal deltas keep x as the major axis.
         if (deltaY > deltaX) {
            int tmp = startX;
            startX = startY;
            startY = tmp;
            tmp = endX;
            endX = endY;
            endY = tmp;
            tmp = deltaX;
            deltaX = deltaY;
            deltaY = tmp;
            xMajor = false;
         }

         // Integer decision term: a negative error keeps the minor coordinate and adds 2 * deltaY,
         // otherwise it steps and adds 2 * (deltaY - deltaX). For deltaX 4 and deltaY 2 the pixels
         // are (0,0), (1,1), (2,1), (3,2), (4,2).
         int error = deltaY * 2 - deltaX;
         int straightStep = deltaY * 2;
         int diagonalStep = 2 * (deltaY - deltaX);
         int x = startX;
         int y;
         // For a falling line the walk starts at the larger minor coordinate and steps down by
         // one.
         if (yStep == 1) {
            y = startY;
         } else {
            y = endY;
         }

         // The bound includes endX, so both endpoints are plotted, deltaX + 1 pixels in all.
         while (x <= endX) {
            if (xMajor) {
               this.canvas.plot(x, y);
            } else {
               this.canvas.plot(y, x);
            }

            x++;
            if (error < 0) {
               error += straightStep;
               continue;
            }

            y += yStep;
            error += diagonalStep;
         }

         return;
      }

      // Thick line: fill the quadrilateral offset by half the width on both sides
      double dx = x2 - x1;
      double dy = y2 - y1;
      // The scale turns (dy, -dx) into a perpendicular of length width / 2. For (0,0) to (10,0)
      // with width 4 it is 0.2, and the corners come out as (0,-2), (0,2), (10,2), (10,-2).
      double scale = width / 2.0D / Math.sqrt(dy * dy + dx * dx);
      double cornerX1 = dy * scale + x1;
      double cornerY1 = y1 - dx * scale;
      double cornerX4 = dy * scale + x2;
      double cornerY4 = y2 - dx * scale;
      double cornerX2 = x1 - dy * scale;
      double cornerY2 = dx * scale + y1;
      double cornerX3 = x2 - dy * scale;
      double cornerY3 = dx * scale + y2;
      // The corners are added in the order 1, 2, 3, 4 so the outline goes round the rectangle
      // without crossing itself, as the even-odd fill needs.
      PointList outline = new PointList();
      outline.addPoint(cornerX1, cornerY1);
      outline.addPoint(cornerX2, cornerY2);
      outline.addPoint(cornerX3, cornerY3);
      outline.addPoint(cornerX4, cornerY4);
      // Any width other than exactly 1.0 takes this path, fractional widths included.
      this.fillPolygon(outline, antialias);
   }

   /**
    * fill is checked before width, so filled ellipses ignore width. The paths are: filled
    * anti-aliased, filled integer, thin anti-aliased outline, thin integer outline, and a thick
    * outline filled as a ring.
    */
   public final void drawEllipse(double x1, double y1, double x2, double y2, boolean fill, double width, boolean antialias) {
      if (fill) {
         if (antialias) {
            double bottom = y2;
            double right = x2;
            double top = y1;
            double left = x1;
            // Sorting the corners makes left <= right and top <= bottom whatever order the caller
            // used.
            if (right < left) {
               double tmp = left;
               left = right;
               right = tmp;
            }

            if (bottom < top) {
               double tmp = top;
               top = bottom;
               bottom = tmp;
            }

            boolean transposed;
            // A box at least as wide as it is tall is transposed, so in the working frame radiusX
            // <= radiusY; every plot then swaps its arguments back.
            if (right - left < bottom - top) {
               transposed = false;
            } else {
               transposed = true;
               double tmp = left;
               left = top;
               top = tmp;
               tmp = right;
               right = bottom;
               bottom = tmp;
            }

            double radiusX = (right - left) / 2.0D;
            double radiusY = (bottom - top) / 2.0D;
            double centerX = (left + right) / 2.0D;
            double centerY = (top + bottom) / 2.0D;
            // The offset where the boundary's slope reaches magnitude 1, a*a / sqrt(a*a + b*b).
            // Inside it each column moves the boundary by at most about a pixel. For radii 3 and 4
            // it is 9 / 5 = 1.8.
            double limitX = radiusX * radiusX / Math.sqrt(radiusX * radiusX + radiusY * radiusY);
            int fromX = (int)Math.floor(centerX - limitX);
            int toX = (int)Math.ceil(centerX + limitX);
            // Column pass: floor and ceil widen the range so the flat top and bottom are fully
            // covered.
            for (int x = fromX; x <= toX; x++) {
               double t = (x - centerX) / radiusX;
               // Columns outside the ellipse make 1 - t*t negative; skipping them keeps sqrt from
               // returning NaN.
               if (!(1.0D - t * t < 0.0D)) {
                  double halfHeight = radiusY * Math.sqrt(1.0D - t * t);
                  // upperY is the first pixel at or beyond the boundary, weighted by how much of
                  // it the ellipse covers. Centre 5 and half height 2.3 give upperY 8, frac 0.7,
                  // weight 0.3.
                  int upperY = (int)Math.ceil(centerY + halfHeight);
                  double upperFrac = upperY - centerY - halfHeight;
                  if (!transposed) {
                     this.canvas.plotWeighted(x, upperY, 1.0D - upperFrac);
                  } else {
                     this.canvas.plotWeighted(upperY, x, 1.0D - upperFrac);
                  }

                  int lowerY = (int)Math.floor(centerY - halfHeight);
                  double lowerFrac = centerY - halfHeight - lowerY;
                  if (!transposed) {
                     this.canvas.plotWeighted(x, lowerY, 1.0D - lowerFrac);
                  } else {
                     this.canvas.plotWeighted(lowerY, x, 1.0D - lowerFrac);
                  }
               }
            }

            // The row pass uses the same slope point for rows; for radii 3 and 4 it is 16 / 5 =
            // 3.2. ceil and floor narrow this range to the steep sides.
            double limitY = radiusY * radiusY / Math.sqrt(radiusX * radiusX + radiusY * radiusY);
            int fromY = (int)Math.ceil(centerY - limitY);
            int toY = (int)Math.floor(centerY + limitY);
            for (int y = fromY; y <= toY; y++) {
               double t = (y - centerY) / radiusY;
               if (!(1.0D - t * t < 0.0D)) {
                  double halfWidth = radiusX * Math.sqrt(1.0D - t * t);
                  int leftX = (int)Math.floor(centerX - halfWidth);
                  double leftFrac = centerX - halfWidth - leftX;
                  if (!transposed) {
                     this.canvas.plotWeighted(leftX, y, 1.0D - leftFrac);
                  } else {
                     this.canvas.plotWeighted(y, leftX, 1.0D - leftFrac);
                  }

                  int rightX = (int)Math.ceil(centerX + halfWidth);
                  double rightFrac = rightX - centerX - halfWidth;
                  if (!transposed) {
                     this.canvas.plotWeighted(rightX, y, 1.0D - rightFrac);
                  } else {
                     this.canvas.plotWeighted(y, rightX, 1.0D - rightFrac);
                  }
               }
            }

            // Fill the interior with solid spans
            int spanFromX = (int)Math.ceil(centerX - radiusX);
            int spanToX = (int)Math.floor(centerX + radiusX);
            for (int x = spanFromX; x <= spanToX; x++) {
               double t = (x - centerX) / radiusX;
               if (!(1.0D - t * t < 0.0D)) {
                  double halfHeight = radiusY * Math.sqrt(1.0D - t * t);
                  // In the transposed frame a working column is a canvas row, so it becomes one
                  // horizontal span at y = x.
                  if (!transposed) {
                     int spanFrom = (int)Math.ceil(centerY - halfHeight);
                     int spanTo = (int)Math.floor(centerY + halfHeight);
                     for (int y = spanFrom; y <= spanTo; y++) {
                        this.canvas.plot(x, y);
                     }
                  } else {
                     this.drawHorizontalSpan((int)Math.ceil(centerY - halfHeight), (int)Math.floor(centerY + halfHeight), x);
                  }
               }
            }

            return;
         }

         // Midpoint ellipse, filled with horizontal spans
         int bottom = (int)y2;
         int right = (int)x2;
         int top = (int)y1;
         int left = (int)x1;
         int radiusX = Math.abs(right - left) / 2;
         int radiusY = Math.abs(bottom - top) / 2;
         int centerX = (left + right) / 2;
         int centerY = (top + bottom) / 2;
         long radiusYSquared = radiusY * radiusY;
         long radiusXSquared = radiusX * radiusX;
         int y = radiusY;
         int x = 0;
         long twoRadiusXSquared = radiusXSquared << 1;
         long fourRadiusXSquared = radiusXSquared << 2;
         long fourRadiusYSquared = radiusYSquared << 2;
         long twoRadiusYSquared = radiusYSquared << 1;
         // Starting decision value for the upper region, all in integers; its sign decides whether
         // y drops by one before x advances.
         long error = twoRadiusXSquared * ((radiusY - 1) * radiusY) + radiusXSquared + twoRadiusYSquared * (1L - radiusXSquared);
         // The upper region runs while radiusX² * y > radiusY² * x, where the boundary is flatter
         // than 45 degrees and x advances on every pass.
         for (; radiusXSquared * y > radiusYSquared * x; x++) {
            // Rows that keep the same y as x grows are drawn again with a wider span.
            this.drawHorizontalSpan(centerX - x, centerX + x, centerY - y);
            this.drawHorizontalSpan(centerX - x, centerX + x, centerY + y);
            if (error >= 0L) {
               y--;
               error -= fourRadiusXSquared * y;
            }

            error += twoRadiusYSquared * (3 + (x << 1));
         }

         // The lower region's decision value starts from the x and y where the upper loop stopped.
         // Here y falls every pass, and x grows only when the value is not positive.
         long lowerError = twoRadiusYSquared * (x + 1) * x + twoRadiusXSquared * (y * (y - 2) + 1) + (1L - twoRadiusXSquared) * radiusYSquared;
         // y = 0 is included, so the centre row is drawn, twice, because centerY - 0 equals
         // centerY + 0.
         while (y >= 0) {
            this.drawHorizontalSpan(centerX - x, centerX + x, centerY - y);
            this.drawHorizontalSpan(centerX - x, centerX + x, centerY + y);
            if (lowerError <= 0L) {
               x++;
               lowerError += fourRadiusYSquared * x;
            }

            y--;
            lowerError += twoRadiusXSquared * (3 - (y << 1));
         }

         return;
      }

      // The outline paths apply only to a width of exactly 1.0.
      if (width == 1.0D) {
         if (antialias) {
            double bottom = y2;
            double right = x2;
            double top = y1;
            double left = x1;
            if (right < left) {
               double tmp = left;
               left = right;
               right = tmp;
            }

            if (bottom < top) {
               double tmp = top;
               top = bottom;
               bottom = tmp;
            }

            boolean transposed;
            if (right - left < bottom - top) {
               transposed = false;
            } else {
               transposed = true;
               double tmp = left;
               left = top;
               top = tmp;
               tmp = right;
               right = bottom;
               bottom = tmp;
            }

            double radiusX = (right - left) / 2.0D;
            double radiusY = (bottom - top) / 2.0D;
            double centerX = (left + right) / 2.0D;
            double centerY = (top + bottom) / 2.0D;
            double limitX = radiusX * radiusX / Math.sqrt(radiusX * radiusX + radiusY * radiusY);
            int fromX = (int)Math.floor(centerX - limitX);
            int toX = (int)Math.ceil(centerX + limitX);
            for (int x = fromX; x <= toX; x++) {
               double t = (x - centerX) / radiusX;
               if (!(1.0D - t * t < 0.0D)) {
                  double halfHeight = radiusY * Math.sqrt(1.0D - t * t);
                  int upperY = (int)Math.ceil(centerY + halfHeight);
                  double upperFrac = upperY - centerY - halfHeight;
                  if (!transposed) {
                     // Each crossing is split across two pixels whose weights sum to 1: a frac of
                     // 0.7 puts 0.3 on upperY and 0.7 on the pixel just inside it.
                     this.canvas.plotWeighted(x, upperY, 1.0D - upperFrac);
                     this.canvas.plotWeighted(x, upperY - 1, upperFrac);
                  } else {
                     this.canvas.plotWeighted(upperY, x, 1.0D - upperFrac);
                     this.canvas.plotWeighted(upperY - 1, x, upperFrac);
                  }

                  int lowerY = (int)Math.floor(centerY - halfHeight);
                  double lowerFrac = centerY - halfHeight - lowerY;
                  if (!transposed) {
                     // The lower boundary mirrors this: lowerFrac goes to the pixel inside, and
                     // the remainder goes to lowerY.
                     this.canvas.plotWeighted(x, lowerY + 1, lowerFrac);
                     this.canvas.plotWeighted(x, lowerY, 1.0D - lowerFrac);
                  } else {
                     this.canvas.plotWeighted(lowerY + 1, x, lowerFrac);
                     this.canvas.plotWeighted(lowerY, x, 1.0D - lowerFrac);
                  }
               }
            }

            double limitY = radiusY * radiusY / Math.sqrt(radiusX * radiusX + radiusY * radiusY);
            int fromY = (int)Math.ceil(centerY - limitY);
            int toY = (int)Math.floor(centerY + limitY);
            for (int y = fromY; y <= toY; y++) {
               double t = (y - centerY) / radiusY;
               if (!(1.0D - t * t < 0.0D)) {
                  double halfWidth = radiusX * Math.sqrt(1.0D - t * t);
                  int leftX = (int)Math.floor(centerX - halfWidth);
                  double leftFrac = centerX - halfWidth - leftX;
                  if (!transposed) {
                     // Side crossings are split the same way, with leftFrac going to the pixel one
                     // step inside.
                     this.canvas.plotWeighted(leftX, y, 1.0D - leftFrac);
                     this.canvas.plotWeighted(leftX + 1, y, leftFrac);
                  } else {
                     this.canvas.plotWeighted(y, leftX, 1.0D - leftFrac);
                     this.canvas.plotWeighted(y, leftX + 1, leftFrac);
                  }

                  int rightX = (int)Math.ceil(centerX + halfWidth);
                  double rightFrac = rightX - centerX - halfWidth;
                  if (!transposed) {
                     this.canvas.plotWeighted(rightX, y, 1.0D - rightFrac);
                     this.canvas.plotWeighted(rightX - 1, y, rightFrac);
                  } else {
                     this.canvas.plotWeighted(y, rightX, 1.0D - rightFrac);
                     this.canvas.plotWeighted(y, rightX - 1, rightFrac);
                  }
               }
            }

            return;
         }

         // Midpoint ellipse outline
         int bottom = (int)y2;
         int right = (int)x2;
         int top = (int)y1;
         int left = (int)x1;
         int radiusX = Math.abs(right - left) / 2;
         int radiusY = Math.abs(bottom - top) / 2;
         int centerX = (left + right) / 2;
         int centerY = (top + bottom) / 2;
         long radiusYSquared = radiusY * radiusY;
         long radiusXSquared = radiusX * radiusX;
         int y = radiusY;
         int x = 0;
         long twoRadiusXSquared = radiusXSquared << 1;
         long fourRadiusXSquared = radiusXSquared << 2;
         long fourRadiusYSquared = radiusYSquared << 2;
         long twoRadiusYSquared = radiusYSquared << 1;
         long error = twoRadiusXSquared * ((radiusY - 1) * radiusY) + radiusXSquared + twoRadiusYSquared * (1L - radiusXSquared);
         for (; radiusXSquared * y > radiusYSquared * x; x++) {
            // At x = 0 or y = 0 two of the four points coincide and are plotted twice.
            this.canvas.plot(x + centerX, y + centerY);
            this.canvas.plot(x + centerX, centerY - y);
            this.canvas.plot(centerX - x, y + centerY);
            this.canvas.plot(centerX - x, centerY - y);
            if (error >= 0L) {
               y--;
               error -= fourRadiusXSquared * y;
            }

            error += twoRadiusYSquared * (3 + (x << 1));
         }

         long lowerError = twoRadiusYSquared * (x + 1) * x + twoRadiusXSquared * (y * (y - 2) + 1) + (1L - twoRadiusXSquared) * radiusYSquared;
         while (y >= 0) {
            this.canvas.plot(x + centerX, y + centerY);
            this.canvas.plot(x + centerX, centerY - y);
            this.canvas.plot(centerX - x, y + centerY);
            this.canvas.plot(centerX - x, centerY - y);
            if (lowerError <= 0L) {
               x++;
               lowerError += fourRadiusYSquared * x;
            }

            y--;
            lowerError += twoRadiusXSquared * (3 - (y << 1));
         }

         return;
      }

      // Thick outline: the ring between an inner and an outer ellipse, filled as two polygons
      PointList[] rings = new PointList[2];
      rings[0] = new PointList();
      rings[1] = new PointList();
      double left = x1;
      double top = y1;
      double right = x2;
      double bottom = y2;
      if (right < left) {
         double tmp = left;
         left = right;
         right = tmp;
      }

      if (bottom < top) {
         double tmp = top;
         top = bottom;
         bottom = tmp;
      }

      boolean transposed;
      if (right - left < bottom - top) {
         transposed = false;
      } else {
         transposed = true;
         double tmp = left;
         left = top;
         top = tmp;
         tmp = right;
         right = bottom;
         bottom = tmp;
      }

      // Inner radii shrink and outer radii grow by width / 2. A 10 by 20 box with width 2 gives
      // inner 4 and 9, outer 6 and 11.
      double innerRadiusX = (right - left - width) / 2.0D;
      double innerRadiusY = (bottom - top - width) / 2.0D;
      double outerRadiusX = (right - left + width) / 2.0D;
      double outerRadiusY = (bottom - top + width) / 2.0D;
      double centerX = (left + right) / 2.0D;
      double centerY = (top + bottom) / 2.0D;
      // Samples every 1.5 units down the right half. Offsets beyond the inner radius are left out
      // of the inner ring, where sqrt would return NaN.
      for (double offset = -outerRadiusY; offset <= outerRadiusY; offset += 1.5D) {
         double innerT = offset / innerRadiusY;
         double innerX = innerRadiusX * Math.sqrt(1.0D - innerT * innerT);
         double outerT = offset / outerRadiusY;
         double outerX = outerRadiusX * Math.sqrt(1.0D - outerT * outerT);
         // Points are stored in canvas coordinates, swapping back when the frame was transposed.
         if (!transposed) {
            if (Math.abs(offset) <= innerRadiusY) {
               rings[0].addPoint(centerX + innerX, centerY + offset);
            }

            rings[1].addPoint(centerX + outerX, centerY + offset);
         } else {
            if (Math.abs(offset) <= innerRadiusY) {
               rings[0].addPoint(centerY + offset, centerX + innerX);
            }

            rings[1].addPoint(centerY + offset, centerX + outerX);
         }
      }

      // Tracing back up the left half closes each ring, so its points run once around in one
      // direction.
      for (double offset = outerRadiusY; offset >= -outerRadiusY; offset -= 1.5D) {
         double innerT = offset / innerRadiusY;
         double innerX = -innerRadiusX * Math.sqrt(1.0D - innerT * innerT);
         double outerT = offset / outerRadiusY;
         double outerX = -outerRadiusX * Math.sqrt(1.0D - outerT * outerT);
         if (!transposed) {
            if (Math.abs(offset) <= innerRadiusY) {
               rings[0].addPoint(centerX + innerX, centerY + offset);
            }

            rings[1].addPoint(centerX + outerX, centerY + offset);
         } else {
            if (Math.abs(offset) <= innerRadiusY) {
               rings[0].addPoint(centerY + offset, centerX + innerX);
            }

            rings[1].addPoint(centerY + offset, centerX + outerX);
         }
      }

      if (rings != null) {
         // Even-odd scanline fill over both rings, with 8x8 subsampling when anti-aliased
         int factor = antialias ? 8 : 1;
         int[][] px = new int[rings.length][];
         int[][] py = new int[rings.length][];
         for (int r = 0; r < rings.length; r++) {
            int count = rings[r].size();
            px[r] = new int[count];
            py[r] = new int[count];
            for (int i = 0; i < count; i++) {
               Point pt = rings[r].getPoint(i);
               px[r][i] = (int)(pt.posX * factor);
               py[r][i] = (int)(pt.posY * factor);
            }
         }

         // The bounds start from the first outer point; the inner ring may have no points.
         Point first = rings[1].getPoint(0);
         double minX = first.posX;
         double minY = first.posY;
         double maxX = first.posX;
         double maxY = first.posY;
         // A point that lowers a minimum cannot also raise the maximum, because the first point
         // seeds both bounds, so the else branches miss nothing.
         for (int r = 0; r < rings.length; r++) {
            for (int i = 0; i < px[r].length; i++) {
               Point pt = rings[r].getPoint(i);
               double tx = pt.posX;
               double ty = pt.posY;
               if (minX > tx) {
                  minX = tx;
               } else if (maxX < tx) {
                  maxX = tx;
               }

               if (minY > ty) {
                  minY = ty;
               } else if (maxY < ty) {
                  maxY = ty;
               }
            }
         }

         // The bounds grow by one pixel on each side; the int cast truncates, so minX 3.7 gives
         // startX 2.
         int startX = (int)(minX - 1.0D);
         int startY = (int)(minY - 1.0D);
         int endX = (int)(maxX + 1.0D);
         int endY = (int)(maxY + 1.0D);
         // buff adds up covered samples for one pixel row. flags marks edge crossings on one
         // sub-scanline at sample resolution.
         byte[] buff = new byte[endX - startX];
         boolean[] flags = new boolean[factor * (endX - startX)];
         // Each pixel row is scanned factor times, once per sub-scanline.
         for (int y = 0; y < endY - startY; y++) {
            for (int sub = 0; sub < factor; sub++) {
               int scanY = factor * y + sub;
               // Crossings toggle a flag instead of setting it, so two edges meeting in the same
               // sample cancel out, as even-odd filling requires.
               for (int r = 0; r < rings.length; r++) {
                  for (int k = 0; k < px[r].length; k++) {
                     int fromX = px[r][k] - factor * startX;
                     int fromY = py[r][k] - factor * startY;
                     int toX = px[r][(k + 1) % px[r].length] - factor * startX;
                     int toY = py[r][(k + 1) % px[r].length] - factor * startY;
                     int v;
                     // The half-open test counts a vertex shared by two edges only once, and
                     // horizontal edges are skipped. Crossings at 0 or past the flag array are dropped.
                     if (Math.max(fromY, toY) > scanY && Math.min(fromY, toY) <= scanY && toY != fromY
                           && (v = (scanY - fromY) * (toX - fromX) / (toY - fromY) + fromX) < flags.length && v > 0) {
                        flags[v] = !flags[v];
                     }
                  }
               }

               // state flips at each crossing, and samples count as covered from one crossing
               // through the next. With factor 1, crossings at 2 and 5 cover samples 2 to 5. Each
               // flag is cleared as it is read, ready for the next sub-scanline.
               boolean state = false;
               for (int x = 0; x < buff.length; x++) {
                  int count = 0;
                  int base = x * factor;
                  for (int j = 0; j < factor; j++) {
                     if (flags[base + j]) {
                        flags[base + j] = false;
                        state = !state;
                        count++;
                     } else if (state) {
                        count++;
                     }
                  }

                  // A pixel collects at most 64 (8 rows of 8 samples), which fits in a byte.
                  buff[x] += count;
               }
            }

            // Flushed once all sub-scanlines of the row are done: 48 of 64 samples give weight
            // 0.75, and without anti-aliasing any covered pixel gets 1.0. Zeroing buff readies it
            // for the next row.
            for (int x = 0; x < buff.length; x++) {
               if (buff[x] != 0) {
                  double scale = factor;
                  this.canvas.plotWeighted(startX + x, startY + y, buff[x] / (scale * scale));
                  buff[x] = 0;
               }
            }
         }
      }
   }

   /**
    * Filling plots every pixel with both corners included. The outline draws the full vertical
    * edges, corners included, and horizontal edges without their ends, so each corner is plotted
    * once; edges use x1 and x2 as given, since either order names the same columns.
    */
   public final void drawRect(int x1, int y1, int x2, int y2, boolean fill) {
      int minX = Math.min(x1, x2);
      int minY = Math.min(y1, y2);
      int maxX = Math.max(x1, x2);
      int maxY = Math.max(y1, y2);
      if(fill) {
         for(int j = minY; j <= maxY; ++j) {
            for(int k = minX; k <= maxX; ++k) {
               this.canvas.plot(k, j);
            }
         }
         return;
      }

      for(int v = minY; v <= maxY; ++v) {
         this.canvas.plot(x1, v);
         this.canvas.plot(x2, v);
      }

      for(int j = minX + 1; j < maxX; ++j) {
         this.canvas.plot(j, y1);
         this.canvas.plot(j, y2);
      }
   }

   /**
    * t runs from 0 to 1 with an adaptive step. A repeated point retries from the last accepted t
    * with a step 1.1 times larger, and a jump of more than one pixel on either axis retries with a
    * step 1.1 times smaller. prevX and prevY start one unit off, so the start point at t = 0 is
    * accepted and drawn.
    */
   public final void drawCubicCurve(double startX, double startY, double control1X, double control1Y, double control2X, double control2Y, double endX, double endY, boolean antialias) {
      double step = 1.0D;
      double prevX = startX - 1.0D;
      double prevY = startY - 1.0D;
      // The step adapts so that consecutive points stay within one pixel of each other
      for (double t = 0.0D; t <= 1.0D; t += step) {
         double u = 1.0D - t;
         // Cubic Bernstein weights; they always sum to 1, so t = 0 gives the start point and t = 1
         // the end.
         double b0 = u * u * u;
         double b1 = u * 3.0D * u * t;
         double b2 = u * 3.0D * t * t;
         double b3 = t * t * t;
         double x = b0 * startX + b1 * control1X + b2 * control2X + b3 * endX;
         double y = b0 * startY + b1 * control1Y + b2 * control2Y + b3 * endY;
         if (x == prevX && y == prevY) {
            // The step grows before the loop increment re-adds it, so t moves on from the last
            // accepted value by the enlarged step.
            t -= step;
            step *= 1.1D;
         } else if (!(x - prevX > 1.0D) && !(y - prevY > 1.0D) && !(prevX - x > 1.0D) && !(prevY - y > 1.0D)) {
            // A mostly vertical move (|dx / dy| < 1) plots where the segment crosses row ceil(y),
            // otherwise where it crosses column ceil(x). Zero dy gives an infinite ratio, which
            // takes the column branch. From (2.0, 3.2) to (2.4, 4.0): row 4, crossX 2.4, weights
            // 0.6 at x = 2 and 0.4 at x = 3.
            if (Math.abs((x - prevX) / (y - prevY)) < 1.0D) {
               double row = Math.ceil(y);
               double crossX = (row - prevY) * (x - prevX) / (y - prevY) + prevX;
               if (antialias) {
                  this.plotWeighted((int)crossX, (int)row, 1.0D - (crossX - Math.floor(crossX)));
                  this.plotWeighted((int)crossX + 1, (int)row, crossX - Math.floor(crossX));
               } else {
                  this.plot(FillTool.round(crossX), (int)row);
               }
            } else {
               double column = Math.ceil(x);
               double crossY = (column - prevX) * (y - prevY) / (x - prevX) + prevY;
               if (antialias) {
                  this.plotWeighted((int)column, (int)crossY, 1.0D - (crossY - Math.floor(crossY)));
                  this.plotWeighted((int)column, (int)crossY + 1, crossY - Math.floor(crossY));
               } else {
                  this.plot((int)column, FillTool.round(crossY));
               }
            }

            prevX = x;
            prevY = y;
         } else {
            // Rewinding with a smaller step retries the same span at a finer spacing until the
            // move fits within one pixel.
            t -= step;
            step /= 1.1D;
         }
      }
   }

   /**
    * Uses the same adaptive stepping and crossing logic as drawCubicCurve, with quadratic weights:
    * t = 0.5 gives 0.25, 0.5 and 0.25.
    */
   public final void drawQuadCurve(double startX, double startY, double controlX, double controlY, double endX, double endY, boolean antialias) {
      double step = 1.0D;
      double prevX = startX - 1.0D;
      double prevY = startY - 1.0D;
      // The step adapts so that consecutive points stay within one pixel of each other
      for (double t = 0.0D; t <= 1.0D; t += step) {
         double u = 1.0D - t;
         double b0 = u * u;
         double b1 = u * 2.0D * t;
         double b2 = t * t;
         double x = b0 * startX + b1 * controlX + b2 * endX;
         double y = b0 * startY + b1 * controlY + b2 * endY;
         if (x == prevX && y == prevY) {
            t -= step;
            step *= 1.1D;
         } else if (!(x - prevX > 1.0D) && !(y - prevY > 1.0D) && !(prevX - x > 1.0D) && !(prevY - y > 1.0D)) {
            if (Math.abs((x - prevX) / (y - prevY)) < 1.0D) {
               double row = Math.ceil(y);
               double crossX = (row - prevY) * (x - prevX) / (y - prevY) + prevX;
               if (antialias) {
                  this.plotWeighted((int)crossX, (int)row, 1.0D - (crossX - Math.floor(crossX)));
                  this.plotWeighted((int)crossX + 1, (int)row, crossX - Math.floor(crossX));
               } else {
                  this.plot(FillTool.round(crossX), (int)row);
               }
            } else {
               double column = Math.ceil(x);
               double crossY = (column - prevX) * (y - prevY) / (x - prevX) + prevY;
               if (antialias) {
                  this.plotWeighted((int)column, (int)crossY, 1.0D - (crossY - Math.floor(crossY)));
                  this.plotWeighted((int)column, (int)crossY + 1, crossY - Math.floor(crossY));
               } else {
                  this.plot((int)column, FillTool.round(crossY));
               }
            }

            prevX = x;
            prevY = y;
         } else {
            t -= step;
            step /= 1.1D;
         }
      }
   }

   public final void fillPolygon(PointList list, boolean antialias) {
      // A null list or one with fewer than three points draws nothing.
      if(list != null && list.size() > 2) {
         // Even-odd scanline fill, with 8x8 subsampling when anti-aliased
         int factor = antialias ? 8 : 1;
         int count = list.size();
         int[] px = new int[count];
         int[] py = new int[count];
         for(int i = 0; i < count; ++i) {
            Point pt = list.getPoint(i);
            px[i] = (int)(pt.posX * factor);
            py[i] = (int)(pt.posY * factor);
         }

         Point pt = list.getPoint(0);
         double minX = pt.posX;
         double minY = pt.posY;
         double maxX = pt.posX;
         double maxY = pt.posY;
         for(int i = 1; i < count; ++i) {
            pt = list.getPoint(i);
            double tx = pt.posX;
            double ty = pt.posY;
            if(minX > tx) {
               minX = tx;
            }
            else if(maxX < tx) {
               maxX = tx;
            }

            if(minY > ty) {
               minY = ty;
            }
            else if(maxY < ty) {
               maxY = ty;
            }
         }

         int startX = (int)(minX - 1.0D);
         int startY = (int)(minY - 1.0D);
         int endX = (int)(maxX + 1.0D);
         int endY = (int)(maxY + 1.0D);
         byte[] buff = new byte[endX - startX];
         boolean[] flags = new boolean[factor * (endX - startX)];

         for(int y = 0; y < endY - startY; ++y) {
            for(int i = 0; i < factor; ++i) {
               int scanY = factor * y + i;

               // The modulo pairs the last point with the first, so the outline is closed without
               // repeating a point.
               for(int k = 0; k < count; ++k) {
                  int fromX = px[k] - factor * startX;
                  int fromY = py[k] - factor * startY;
                  int toX = px[(k + 1) % count] - factor * startX;
                  int toY = py[(k + 1) % count] - factor * startY;
                  // The half-open test on y counts a vertex shared by two edges once and skips
                  // horizontal edges. The crossing's x comes from integer division, which
                  // truncates toward zero.
                  if(Math.max(fromY, toY) > scanY && Math.min(fromY, toY) <= scanY && toY != fromY) {
                     int v = (scanY - fromY) * (toX - fromX) / (toY - fromY) + fromX;
                     flags[v] = !flags[v];
                  }
               }

               boolean state = false;

               for(int x = 0; x < buff.length; ++x) {
                  int covered = 0;
                  int base = x * factor;

                  for(int j = 0; j < factor; ++j) {
                     if(flags[base + j]) {
                        flags[base + j] = false;
                        state = !state;
                        ++covered;
                     }
                     else if(state) {
                        ++covered;
                     }
                  }

                  // At most 64 samples reach one pixel (8 by 8), which fits in the byte buffer.
                  buff[x] += covered;
               }
            }

            for(int x = 0; x < buff.length; ++x) {
               if(buff[x] != 0) {
                  double scale = factor;
                  // The weight is covered samples over factor squared; the buffer entry is then
                  // zeroed for the next row.
                  this.canvas.plotWeighted(startX + x, startY + y, buff[x] / (scale * scale));
                  buff[x] = 0;
               }
            }
         }
         return;
      }
   }

   /**
    * Plots the row from (from, y) to (to, y), with both ends included.
    */
   private void drawHorizontalSpan(int from, int to, int y) {
      // from greater than to plots nothing.
      for(int x = from; x <= to; ++x) {
         this.canvas.plot(x, y);
      }

   }
}
