/*
 * Lets the user pick an ARGB colour, either by moving a cursor over a generated palette grid or by
 * stepping each channel and alpha one unit at a time. The constructor fills the grid once: six
 * grayscale columns on the left, then hues across and lightness down. A key press stores its code
 * in action and starts a worker running run(), which repeats that step faster and faster and
 * redraws after each one. It stops when keyReleased clears action or a newer worker replaces it.
 * setArgb and getArgb move the colour in and out as one packed int.
 */
package app;

import app.form.BaseCanvas;

public final class ColorPicker extends BaseCanvas implements Runnable {

/**
 * Row-major, gridWidth by gridHeight, so cell (x, y) is at x + y * gridWidth, the same indexing
 * that run uses for the cursor.
 */
private int[] palette;
private int gridWidth;
private int gridHeight;
/**
 * Key code the worker repeats; keyReleased sets it to 0, which ends the loop after the current
 * sleep.
 */
private int action;
/**
 * Holds only the newest worker; an older worker sees it differs from its own thread and quits.
 */
private volatile Thread worker;
private long frameDelay;
private int cursorX;
private int cursorY;
private int alpha;
private int red;
private int green;
private int blue;

public ColorPicker() {
 super(Strings.get("palette"));
 this.gridWidth = width / 2 - 10;
 this.gridHeight = width / 4 - 5;
 int columns = this.gridWidth;
 this.palette = new int[columns * (this.gridHeight)];
 for(int y = 0; y < this.gridHeight; ++y) {
  for(int x = 6; x < columns; ++x) {
   // Spans 0 at column 6 up to just under 240 at the last column, the 240-step hue circle that
   // hueChannel expects.
   int hue = (x - 6) * 240 / (columns - 6);
   int lightness = y * 240 / (this.gridHeight);
   // High and low channel levels on a 0-240 scale at full saturation; +120 rounds the / 240.
   float high = ((lightness <= 120) ? (lightness * 480 + 120) / 240 :
    (lightness + 240 - (lightness * 240 + 120) / 240));
   // For example, lightness 60 gives high 120 and low 0, and lightness 180 gives high 240 and low
   // 120.
   float low = lightness * 2 -  high;
   // Red samples the hue shifted +80 and blue -80, a third of the circle each way. At column 6
   // with lightness 60, this yields red 128, green 1 and blue 0.
   int r = (int)((hueChannel(low, high, hue + 80) * 255 + 120) / 240);
   int g = (int)((hueChannel(low, high, hue) * 255 + 120) / 240);
   int b = (int)((hueChannel(low, high, hue - 80) * 255 + 120) / 240);
   // The rounding terms can push a channel just past 0..255, so each one is clamped before it is
   // packed.
   if (r < 0) r = 0;
   if (r > 255) r = 255;
   if (g < 0) g = 0;
   if (g > 255) g = 255;
   if (b < 0) b = 0;
   if (b > 255) b = 255;
   this.palette[x + y * columns] = r << 16 | g << 8 | b;
  }
 }
 for(int y = 0; y < this.gridHeight; ++y) {
  // Grayscale strip lightens from black at the top row toward white at the bottom.
  int light = y * 255 / (this.gridHeight);
  for(int x = 0; x < 6; ++x) {
   this.palette[x + y * columns] = Noise.argb(0, light, light, light);
  }
 }
 setSelectCommand(Strings.get("select"));
 addCommand(Strings.get("back"));
}

@Override
protected final void showNotify() {
 paintChrome();
 redraw();
}

// arrow keys move the cursor; '#', '*' and '0' change alpha, 1-3 red, 4-6 green, 7-9 blue
@Override
public final void run() {
 // Reset for each worker. It starts at 150 ms and drops 5 ms per step until it reaches 10 ms,
 // which takes 28 steps, so a held key speeds up.
 this.frameDelay = 150L;
 while(true) {
  switch(this.action) {
   case -4:
    if (++this.cursorX >= this.gridWidth) {
     this.cursorX = 0;
    }
    // A cursor move replaces all three channels with the palette cell and keeps the current alpha
    // in the top byte, so earlier per-channel edits are dropped. Moves wrap at each edge of the
    // grid.
    setArgb(this.alpha << 24 | this.palette[this.cursorX + this.cursorY * this.gridWidth]);
    break;
   case -3:
    if (--this.cursorX < 0) {
     this.cursorX = this.gridWidth - 1;
    }
    setArgb(this.alpha << 24 | this.palette[this.cursorX + this.cursorY * this.gridWidth]);
    break;
   case -2:
    if (++this.cursorY >= this.gridHeight) {
     this.cursorY = 0;
    }
    setArgb(this.alpha << 24 | this.palette[this.cursorX + this.cursorY * this.gridWidth]);
    break;
   case -1:
    if (--this.cursorY < 0) {
     this.cursorY = this.gridHeight - 1;
    }
    setArgb(this.alpha << 24 | this.palette[this.cursorX + this.cursorY * this.gridWidth]);
    break;
   // Alpha and every channel wrap around: one step past 255 gives 0, and one step below 0 gives
   // 255.
   case 35:
    if (++this.alpha > 255) {
     this.alpha = 0;
    }
    break;
   case 42:
    if (--this.alpha < 0) {
     this.alpha = 255;
    }
    break;
   case 48:
    this.alpha = 0;
    break;
   // Each channel's three keys follow the same pattern: the first steps down, the middle one
   // zeroes, and the last steps up.
   case 49:
    if (--this.red < 0) {
     this.red = 255;
    }
    break;
   case 50:
    this.red = 0;
    break;
   case 51:
    if (++this.red > 255) {
     this.red = 0;
    }
    break;
   case 52:
    if (--this.green < 0) {
     this.green = 255;
    }
    break;
   case 53:
    this.green = 0;
    break;
   case 54:
    if (++this.green > 255) {
     this.green = 0;
    }
    break;
   case 55:
    if (--this.blue < 0) {
     this.blue = 255;
    }
    break;
   case 56:
    this.blue = 0;
    break;
   case 57:
    if (++this.blue > 255) {
     this.blue = 0;
    }
    break;
   // Any other code ends the worker at once, without a redraw or a sleep.
   default:
    return;
  }
  redraw();
  if (this.frameDelay > 10L) {
   this.frameDelay -= 5L;
  }
  try {
   Thread.sleep(this.frameDelay);
  } catch(InterruptedException ex) {
  }
  // Checked after the sleep, so a single press still performs exactly one step. A worker that a
  // newer press has replaced stops here too.
  if (this.action == 0 || this.worker != Thread.currentThread()) {
   System.gc();
   return;
  }
 }
}

private void redraw() {

 // background
 this.graphics.setColor(0xffffff);
 this.graphics.fillRect(0, 0, this.width, this.height);

 // palette grid
 this.graphics.drawRGB(this.palette, 0, this.gridWidth, 5, this.fontHeight * 2,
  this.gridWidth, this.gridHeight, false);

 // cursor box
 this.graphics.setColor(0xff0000);
 // A 3x3 box centred on the grid pixel at 5 + cursorX, which is where drawRGB placed that cell.
 this.graphics.drawRect(4 + this.cursorX, this.fontHeight * 2 + this.cursorY - 1, 2, 2);

 // palette border
 this.graphics.setColor(0x000000);
 this.graphics.drawRect(4, this.fontHeight * 2 - 1, this.gridWidth + 1, this.gridHeight + 1);

 // preview border
 this.graphics.drawRect(14 + this.gridWidth, this.fontHeight * 2 - 1, this.gridWidth + 1,
  this.gridHeight + 1);

 // preview blended over white
 this.graphics.setColor(255 - ((255 - this.red) * this.alpha / 255),
  255 - ((255 - this.green) * this.alpha / 255),
  255 - ((255 - this.blue) * this.alpha / 255));
 // Blends the colour over white, 255 - (255 - c) * alpha / 255 per channel. For example, red 255
 // at alpha 128 fills this half with (255, 127, 127).
 this.graphics.fillRect(15 + this.gridWidth, this.fontHeight * 2, this.gridWidth / 2,
  this.gridHeight);

 // preview blended over black
 this.graphics.setColor(this.red * this.alpha / 255,
  this.green * this.alpha / 255,
  this.blue * this.alpha / 255);
 // Blends over black, c * alpha / 255; the same red at alpha 128 gives (128, 0, 0).
 this.graphics.fillRect(15 + this.gridWidth + this.gridWidth / 2,
  this.fontHeight * 2, this.gridWidth / 2, this.gridHeight);

 // color value
 String currentColor = Integer.toHexString(Noise.argb(this.alpha, this.red, this.green, this.blue));
 // Integer.toHexString drops leading zeros, so for example "ff0000" is padded to "00ff0000" to
 // always show eight digits.
 while(currentColor.length() != 8) {
  currentColor = "0" + currentColor;
 }
 this.graphics.setColor(0);
 // Anchor 20 is Graphics.TOP | LEFT.
 this.graphics.drawString("color " + currentColor, 5, this.fontHeight * 2 + this.gridHeight + 5,
  20);

 // red label
 this.graphics.setColor(0xff0000);
 this.graphics.drawString("red", 5, this.height - ((this.fontHeight + 5) * 5), 20);

 // green label
 this.graphics.setColor(0x00ff00);
 this.graphics.drawString("green", 5, this.height - ((this.fontHeight + 5) * 4), 20);

 // blue label
 this.graphics.setColor(0x0000ff);
 this.graphics.drawString("blue", 5, this.height - ((this.fontHeight + 5) * 3), 20);

 // alpha label
 this.graphics.setColor(0x888888);
 this.graphics.drawString("alpha", 5, this.height - ((this.fontHeight + 5) * 2), 20);

 // red/green/blue/alpha sliders
 this.graphics.setColor(0);
 int sliderWidth = font.stringWidth("green");
 drawFrame(sliderWidth + 11, this.height - ((this.fontHeight + 4) * 5) - 1,
  this.width - (sliderWidth + 16), this.fontHeight);
 drawFrame(sliderWidth + 11, this.height - ((this.fontHeight + 4) * 4) - 1,
  this.width - (sliderWidth + 16), this.fontHeight);
 drawFrame(sliderWidth + 11, this.height - ((this.fontHeight + 4) * 3) - 1,
  this.width - (sliderWidth + 16), this.fontHeight);
 drawFrame(sliderWidth + 11, this.height - ((this.fontHeight + 4) * 2) - 1,
  this.width - (sliderWidth + 16), this.fontHeight);
 // Each fill is proportional to its value. With width 240 and a label width of 30, red 128 gives
 // 195 * 128 / 255 - 3 = 94 pixels.
 this.graphics.setColor(0x40af40);

 // red slider
 this.graphics.fillRect(sliderWidth + 12, this.height - ((this.fontHeight + 4) * 5 - 1) - 1,
  (this.width - (sliderWidth + 15)) * this.red / 255 - 3, this.fontHeight - 2);

 // green slider
 this.graphics.fillRect(sliderWidth + 12, this.height - ((this.fontHeight + 4) * 4 - 1) - 1,
  (this.width - (sliderWidth + 15)) * this.green / 255 - 3, this.fontHeight - 2);

 // blue slider
 this.graphics.fillRect(sliderWidth + 12, this.height - ((this.fontHeight + 4) * 3 - 1) - 1,
  (this.width - (sliderWidth + 15)) * this.blue / 255 - 3, this.fontHeight - 2);

 // alpha slider
 this.graphics.fillRect(sliderWidth + 12, this.height - ((this.fontHeight + 4) * 2 - 1) - 1,
  (this.width - (sliderWidth + 15)) * this.alpha / 255 - 3, this.fontHeight - 2);
 flushGraphics();
}

/**
 * Only splits the colour into the four fields; nothing is repainted until the next redraw.
 */
public final void setArgb(int color) {
 this.alpha = Noise.alphaOf(color);
 this.red = Noise.redOf(color);
 this.green = Noise.greenOf(color);
 this.blue = Noise.blueOf(color);
}

public final int getArgb() {
 return Noise.argb(this.alpha, this.red, this.green, this.blue);
}

/**
 * Returns one channel level on the 0..240 scale for hue h, after wrapping h into 0..240. The level
 * ramps from l up to s over hues 0 to 40, stays at s up to 120, falls back to l by 160 and stays
 * at l after that.
 */
private static float hueChannel(float l, float s, float h) {
 if (h < 0) {
  h += 240;
 }
 if (h > 240) {
  h -= 240;
 }
 // For example, h 20 gives l + ((s - l) * 20 + 20) / 40, which is about halfway between l and s.
 return (h < 40) ? (l + ((s - l) * h + 20) / 40) :
  ((h < 120) ? s : ((h < 160) ? (l + ((s - l) * (160 - h) +
  20) / 40) : l));
}

/**
 * Codes -7, -11 and -22 act as the right soft key, and -6 and -21 act as the left one. Neither
 * kind starts a worker.
 */
public final void keyPressed(int code) {
 switch(code) {
  case -22:
  case -11:
  case -7:
   fireRightSoftKey();
   break;
  case -21:
  case -6:
   fireLeftSoftKey();
   break;
  default:
   // Other keys are stored and handled by a new worker; a new thread starts on every
   // press, and the one before it stops after its sleep.
   this.action = code;
   this.worker = new Thread(this);
   this.worker.start();
   break;
 }
}

public final void keyReleased(int code) {
 // Any release stops the repeat, whichever key was let go.
 this.action = 0;
}

}
