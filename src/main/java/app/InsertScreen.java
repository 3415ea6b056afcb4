/*
 * Pastes a block cut from the shared MapEditorCanvas map at a position the user moves.
 * captureSelection copies the selected cells and a mask of them from the board, and stores the
 * block's origin in static fields. showNotify places the block back at that origin and centres the
 * map on screen. Keys 2/4/6/8 move the block through a worker thread that redraws until the key is
 * released. Select or 5 stamps the masked cells onto the board, with undo, and leaves the screen.
 * '#' toggles a preview that hides the chrome and outlines.
 */
package app;

import app.form.BaseCanvas;
import app.form.Point;

public final class InsertScreen extends BaseCanvas implements Runnable {

private MapEditorCanvas board;
private Thread thread;
/**
 * When true, the chrome and all outlines are hidden so only the map and the block are drawn.
 */
private boolean previewMode;
private int keyAction;
/**
 * Screen position of the map's top-left corner; run shifts it to scroll near the edges.
 */
private int left;
private int top;
/**
 * Block offset from the map origin, in map cells; it is where keyPressed stamps the block.
 */
private int dragX;
private int dragY;
/**
 * Static, so the origin survives leaving and reopening the screen; showNotify resets the drag to
 * it each time.
 */
private static int capturedX;
private static int capturedY;
/**
 * Cells outside the mask stay 0, so the alpha-aware drawRGB in redraw leaves them transparent.
 */
private int[] selectionPixels;
private boolean[] selectionMask;
private int selectionWidth;
private int selectionHeight;

public InsertScreen() {
 super(Strings.get("insert"));
 this.board = MapEditorCanvas.getInstance();
 this.previewMode = false;
 setSelectCommand(Strings.get("select"));
 addCommand(Strings.get("back"));
}

@Override
public final void showNotify() {
 this.dragX = InsertScreen.capturedX;
 this.dragY = InsertScreen.capturedY;
 // Centres the map. For example, screen width 240 and map width 100 give left 70.
 this.left = (this.width - this.board.mapWidth) / 2;
 this.top = (this.height - this.board.mapHeight) / 2;
 if (!this.previewMode) {
  paintChrome();
 } else {
  this.graphics.setClip(0, 0, this.width, this.height);
 }
 redraw();
}

private void redraw() {
 this.graphics.setColor(MapEditorCanvas.colorTable[MapEditorCanvas.colorScheme]);
 this.graphics.fillRect(0, 0, this.width, this.height);
 // Alpha is processed, so cells of value 0, such as erased ones, show the background fill.
 this.graphics.drawRGB(this.board.pixels, 0, this.board.mapWidth, this.left, this.top, this.board.mapWidth, this.board.mapHeight, true);
 this.graphics.drawRGB(this.selectionPixels, 0, this.selectionWidth, this.left + this.dragX, this.top + this.dragY, this.selectionWidth, this.selectionHeight, true);
 if (!this.previewMode) {
  this.graphics.setColor(0xff0000);
  this.graphics.drawRect(this.left - 1, this.top - 1, this.board.mapWidth + 1, this.board.mapHeight + 1);
  // outline drawn solid white, then dotted black (stroke style 1) on top
  switch(this.board.selectionShape) {
   case 0:
    this.graphics.setColor(0xffffff);
    this.graphics.drawRect(this.left + this.dragX - 1, this.top + this.dragY - 1, this.selectionWidth + 1, this.selectionHeight + 1);
    this.graphics.setStrokeStyle(1);
    this.graphics.setColor(0x000000);
    this.graphics.drawRect(this.left + this.dragX - 1, this.top + this.dragY - 1, this.selectionWidth + 1, this.selectionHeight + 1);
    break;
   case 1:
    this.graphics.setColor(0xffffff);
    this.graphics.drawArc(this.left + this.dragX - 1, this.top + this.dragY - 1, this.selectionWidth, this.selectionHeight, 0, 360);
    this.graphics.setStrokeStyle(1);
    this.graphics.setColor(0x000000);
    this.graphics.drawArc(this.left + this.dragX - 1, this.top + this.dragY - 1, this.selectionWidth, this.selectionHeight, 0, 360);
    break;
   case 2:
    int selX = this.board.selection.left;
    int selY = this.board.selection.top;
    int last = this.board.path.size();
    for(int i = 0; i < last; ++i) {
     Point pt = this.board.path.getPoint(i);
     // The modulo joins the last point back to the first, closing the outline. Points are offset
     // by the selection's top-left so the outline follows the dragged block.
     Point pt2 = this.board.path.getPoint((i + 1) % last);
     this.graphics.setStrokeStyle(0);
     this.graphics.setColor(0xffffff);
     this.graphics.drawLine(this.left + this.dragX + (int)(pt.posX - selX), this.top + this.dragY + (int)(pt.posY - selY), this.left + this.dragX + (int)(pt2.posX - selX), this.top + this.dragY + (int)(pt2.posY - selY));
     this.graphics.setStrokeStyle(1);
     this.graphics.setColor(0x000000);
     this.graphics.drawLine(this.left + this.dragX + (int)(pt.posX - selX), this.top + this.dragY + (int)(pt.posY - selY), this.left + this.dragX + (int)(pt2.posX - selX), this.top + this.dragY + (int)(pt2.posY - selY));
    }
    break;
  }
  // Resets to solid so later drawing is not left dotted.
  this.graphics.setStrokeStyle(0);
 }
 flushGraphics();
}

// keys 2/4/6/8 move the pasted block, scrolling the map near the screen edges
@Override
public final void run() {
 long frameDelay = 100L;
 while(true) {
  long timeStart = System.currentTimeMillis();
  switch(this.keyAction) {
   case 50:
    this.dragY--;
    // When the block comes within a tenth of the screen of an edge, the map shifts one pixel the
    // other way, so the block stays put on screen. On a 240-pixel-wide screen that margin is 24
    // pixels.
    if (this.top + this.dragY < this.height / 10) {
     ++this.top;
    }
    break;
   case 52:
    this.dragX--;
    if (this.left + this.dragX < this.width / 10) {
     ++this.left;
    }
    break;
   case 54:
    this.dragX++;
    if (this.left + this.dragX > this.width - this.width / 10) {
     --this.left;
    }
    break;
   case 56:
    this.dragY++;
    if (this.top + this.dragY > this.height - this.height / 10) {
     --this.top;
    }
    break;
  }
  redraw();
  // The delay goes 100, 80, 60, 40, 20 and then stays at 5 ms.
  frameDelay = (frameDelay - 10L - 10L > 5L) ? (frameDelay - 10L - 10L) :
   5L;
  long timeElapsed = System.currentTimeMillis() - timeStart;
  try {
   // Time spent on the frame is subtracted so the frame rate stays steady, and the sleep is never
   // shorter than 1 ms.
   Thread.sleep(Math.max(1L, frameDelay - timeElapsed));
  } catch(InterruptedException ex) {
  }
  if (this.keyAction == 0) {
   return;
  }
 }
}

/**
 * Dropped before a new capture so the old arrays can be reclaimed before the next pair is
 * allocated.
 */
public final void clearSelection() {
 this.selectionPixels = null;
 this.selectionMask = null;
 System.gc();
}

public final void captureSelection(int x, int y, int w, int h) {
 clearSelection();
 InsertScreen.capturedX = x;
 InsertScreen.capturedY = y;
 this.selectionWidth = w;
 this.selectionHeight = h;
 this.selectionPixels = new int[w * h];
 this.selectionMask = new boolean[w * h];
 for(int j = 0; j < h; ++j) {
  for(int i = 0; i < w; ++i) {
   // Only cells the board reports as selected are copied and marked; the rest of the w by h box
   // stays empty.
   if (this.board.isSelected(i + x, j + y)) {
    this.selectionPixels[i + j * w] = this.board.pixels[i + x + (j + y) * this.board.mapWidth];
    this.selectionMask[i + j * w] = true;
   }
  }
 }
}

public final void eraseSelection() {
 // Undo is asked for the whole map; pushUndo clips it to the selection bounds, which hold every
 // erased cell.
 MapEditorCanvas.pushUndo(0, 0, this.board.mapWidth, this.board.mapHeight);
 // The selection bounds are inclusive on all four sides.
 for(int j = this.board.selection.top; j <= this.board.selection.bottom; ++j) {
  for(int i = this.board.selection.left; i <= this.board.selection.right; ++i) {
   if (this.board.isSelectedIndex(i + j * this.board.mapWidth)) {
    this.board.pixels[i + j * this.board.mapWidth] = 0;
   }
  }
 }
}

/**
 * True before any capture and after clearSelection.
 */
public final boolean isSelectionEmpty() {
 if (this.selectionPixels == null) {
  return true;
 }
 return false;
}

public final void keyPressed(int code) {
 switch(code) {
  case -22:
  case -7:
   fireRightSoftKey();
   return;
  case -21:
  case -6:
  case 53:
   // Undo area is saved before painting; the two extra cells on the right and bottom match the
   // refresh area below.
   MapEditorCanvas.pushUndoClamped(this.dragX, this.dragY, this.dragX + this.selectionWidth + 1, this.dragY + this.selectionHeight + 1);
   // Suspends per-cell drawing during the loop; the whole area is refreshed once by redrawArea
   // afterwards.
   this.board.suspendDraw = true;
   for(int i = 0; i < this.selectionWidth; ++i) {
    for(int j = 0; j < this.selectionHeight; ++j) {
     // Cells that would land off the map are skipped, so the block may overhang an edge.
     if (i + this.dragX >= 0 && i + this.dragX < this.board.mapWidth) {
      if (j + this.dragY >= 0 && j + this.dragY < this.board.mapHeight) {
       if (this.selectionMask[i + j * this.selectionWidth]) {
        this.board.paintCellColor(i + this.dragX, j + this.dragY, this.selectionPixels[i + j * this.selectionWidth]);
       }
      }
     }
    }
   }
   this.board.redrawArea(this.dragX, this.dragY, this.dragX + this.selectionWidth + 1, this.dragY + this.selectionHeight + 1);
   this.board.suspendDraw = false;
   fireLeftSoftKey();
   return;
  case 35:
   // After toggling, control falls through to set keyAction, so the worker performs the redraw
   // that shows the change.
   this.previewMode = !this.previewMode;
   if (!this.previewMode) {
    paintChrome();
   } else {
    this.graphics.setClip(0, 0, this.width, this.height);
   }
   break;
 }
 this.keyAction = code;
 // A thread is started only if none is running; a live one just picks up the new keyAction.
 if (this.thread == null || !this.thread.isAlive()) {
  this.thread = new Thread(this);
  this.thread.start();
 }
}

public final void keyReleased(int code) {
 // Clearing the action ends the worker after its current sleep.
 this.keyAction = 0;
}

}
