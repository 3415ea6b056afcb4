/*
 * Builds and dispatches every menu, form and preview screen of a mobile image editor that runs on
 * the MIDP lcdui display. Each screen is held in a static field and is created the first time it
 * is shown. onCommand tells screens apart by comparing the displayable against those fields. A
 * positive key confirms and zero or below goes back, and most branches then null the screen so the
 * next visit builds it again. The setup*Options methods fill a preview canvas with sliders, and
 * the apply* methods read them back into static parameter fields and run the chosen filter, warp
 * or rotation. The constructor must run before any static show method, because it sets the shared
 * listener and editor canvas.
 */
package app;

import app.form.CheckboxInput;
import app.form.ChoiceInput;
import app.form.ColorMapper;
import app.form.GroupList;
import app.form.IconList;
import app.form.ItemForm;
import app.form.ItemListener;
import app.form.Slider;
import app.form.TextInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The single ItemListener for all screens built here. The static show methods register the
 * instance stored in listener, so they only work once an instance has been constructed.
 */
public final class Menus implements ItemListener {

	/**
	 * Main menu. Its item order (new, open, save, settings, about, exit) is the index order that
	 * the menuForm branch of onCommand switches on.
	 */
	private static IconList menuForm;
	/**
	 * Directory list reused across visits. openFileBrowser clears its items and fills it again for
	 * the current Settings.basePath.
	 */
	private static IconList fileBrowser;
	/**
	 * Second-level menu whose nine entries, 0 to 8, each map to one case of the otherMenu switch
	 * in onCommand.
	 */
	private static IconList otherMenu;
	private static IconList adjustmentsMenu;
	private static IconList warpMenu;
	private static IconList effectsMenu;
	private static IconList gradientMenu;
	private static IconList selectionMenu;
	private static IconList backgroundMenu;
	private static IconList paintModeMenu;
	private static IconList imageMenu;

	/**
	 * Width and height inputs shared by the new-image, canvas-size and image-size forms. Each of
	 * those forms nulls them when it closes, so the next form gets inputs seeded from the current
	 * sizes.
	 */
	private static TextInput widthField, heightField;
	/**
	 * New-image form, built fresh each time the first main-menu entry is chosen.
	 */
	private static ItemForm sizeForm;
	private static ItemForm canvasSizeForm;
	private static ItemForm imageSizeForm;
	/**
	 * Interpolation choice whose selectedIndex (0 to 3) is passed to ImageEditor.scale.
	 */
	private static ChoiceInput interpolateChoice;
	/**
	 * Keep-proportion checkbox. It starts checked, and onEvent reads it to link the two size
	 * fields.
	 */
	private static CheckboxInput proportionBox;
	private static GroupList instrumentsList;
	private static ItemForm scaleForm;
	/**
	 * Zoom slider that holds zoom minus one, so a zoom of 3 is stored as 2.
	 */
	private static Slider scaleSlider;
	private static ItemForm floodFillForm;
	private static Slider toleranceSlider;
	private static ItemForm primitiveForm;
	/**
	 * Brush slider that holds brushWidth minus one. Confirming the form adds the one back.
	 */
	private static Slider diameterSlider;
	/**
	 * Two flags: index 0 is antialiasing and index 1 is fill. They are copied to and from
	 * editorCanvas.antiAlias and editorCanvas.filled.
	 */
	private static CheckboxInput primitiveOptions;
	private static ItemForm saveForm;
	/**
	 * Directory and base name for saving. The export path is their plain concatenation plus an
	 * extension, so the path text must end with a separator.
	 */
	private static TextInput pathField, fileNameField;
	/**
	 * Format choice of wav, png and jpg. Its index is passed straight to ImageExporter.export and
	 * decides which extra control updateFormatOptions adds.
	 */
	private static ChoiceInput formatChoice;
	/**
	 * JPEG quality slider. It exists only while jpg is the chosen format.
	 */
	private static Slider qualitySlider;
	/**
	 * PNG colour type choice. It exists only while png is the chosen format.
	 */
	private static ChoiceInput colorTypeChoice;
	private static ItemForm settingsForm;
	/**
	 * Settings inputs. stepField edits Settings.undoSteps and heapField edits
	 * Settings.timeoutMillis.
	 */
	private static TextInput stepField, heapField;

	/**
	 * Preview canvases for adjustments, warps, effects and rotation. Each is built with its own
	 * byte kind and routes its commands back to onCommand.
	 */
	private static PreviewCanvas adjustmentCanvas;
	private static PreviewCanvas warpCanvas;
	private static PreviewCanvas effectCanvas;
	private static PreviewCanvas rotateCanvas;

	/**
	 * Selection clipboard screen. showSelect creates it, and it must exist before the cut, copy
	 * and paste cases in onCommand run.
	 */
	private static InsertScreen selectionTool;
	/**
	 * Colour editor. It is seeded from the current palette slot and dropped after each use.
	 */
	private static ColorPicker colorPicker;

	/**
	 * The one Menus instance, set by the constructor. Static builders pass it to setListener.
	 */
	private static Menus listener;
	/**
	 * The drawing canvas that most branches return to. Its selection, map size and palette feed
	 * the forms and filters.
	 */
	private static MapEditorCanvas editorCanvas;
	/**
	 * Connection used to list the current directory. The IOException path in openFileBrowser tries
	 * to close it again.
	 */
	private FileConnection fileConnection;
	/**
	 * Listing being walked: the file system roots at "/", otherwise the entries of basePath.
	 */
	private Enumeration entries;

	private static ImageEditor imageOps;
	/**
	 * Default file name for saving. It starts as "test", becomes the opened file's name without
	 * its extension, and is updated from the save form.
	 */
	private static String baseFileName;

  /**
   * Filter objects created on first use. Some filters are called through these instances and
   * others as static methods.
   */
  private static ImageFilters effectFilters;
		private static CanvasHolder warpOps;
		private static Filters adjustmentFilters;
		/**
		 * Index of the selected adjustment, effect or warp. setup*Options and apply* switch on it,
		 * so it must match the order of the matching menu.
		 */
		public static int adjustmentIndex;
		public static int effectIndex;
		public static int warpIndex;
		/**
		 * Slider values that outlive the preview screens. The constructor seeds them,
		 * setup*Options copies them into new sliders, and apply* writes the user's choice back.
		 * The red, green and blue fields are 0/1 switches for invert.
		 */
		private static int redChannel;
		private static int greenChannel;
		private static int blueChannel;
		private static int brightness;
		private static int contrast;
		private static int posterizeLevels;
		private static int sharpenAmount;
		private static int brushSize;
		private static int smoothness;
		/**
		 * Shared by emboss, relief, smear and pinch, so changing it in one is the start value for
		 * the others.
		 */
		private static int angle;
		private static int radius;
		private static int gridSize;
		/**
		 * Shared by marble, crystallize and contour. The sliders clamp it, to at most 15 for
		 * marble and at least 3 for the other two, because their ranges differ.
		 */
		private static int scale;
		private static int shape;
		private static int distance;
		private static int lowerThreshold;
		private static int upperThreshold;
		private static int colorFlag;
		private static int fadeEdges;
		private static int zoomBlurRadius;
		/**
		 * Shared by dither, diffusion and contour.
		 */
		private static int levels;
		private static int wavelength;
		private static int cutRotate;
		private static int tolerance;
		private static int saturation;
		private static int warpRadius;
		private static int amplitude;
		private static int sphereRadiusX;
		private static int sphereRadiusY;
		private static int refractionIndex;
		private static int randomness;
		private static int numColors;
		private static int amount;

	static {
		byte[] data = { 71, 114, 97, 102, 83, 104, 111, 116, 10, 10, -48, -92, -47, -125, -48, -67, -48, -70, -47, -122,
				-48, -72, -48, -66, -48, -67, -48, -80, -48, -69, -47, -116, -48, -67, -47, -117, -48, -71, 32, -48,
				-72, 32, -48, -65, -47, -128, -48, -66, -47, -127, -47, -126, -48, -66, -48, -71, 32, -48, -78, 32, -48,
				-72, -47, -127, -48, -65, -48, -66, -48, -69, -47, -116, -48, -73, -48, -66, -48, -78, -48, -80, -48,
				-67, -48, -72, -48, -72, 32, -48, -77, -47, -128, -48, -80, -47, -124, -48, -72, -47, -121, -48, -75,
				-47, -127, -48, -70, -48, -72, -48, -71, 32, -47, -128, -48, -75, -48, -76, -48, -80, -48, -70, -47,
				-126, -48, -66, -47, -128, 32, -48, -76, -48, -69, -47, -113, 32, -47, -126, -48, -75, -48, -69, -48,
				-75, -47, -124, -48, -66, -48, -67, -48, -66, -48, -78, 32, -47, -127, 32, 106, 50, 109, 101, 46, 10,
				10, -48, -97, -48, -66, -48, -68, -48, -66, -47, -119, -47, -116, 32, -48, -65, -47, -128, -48, -66,
				-48, -75, -48, -70, -47, -126, -47, -125, 58, 10, 82, 49, 56, 48, 51, 52, 54, 48, 54, 52, 56, 52, 50,
				10, 90, 49, 50, 52, 53, 50, 56, 48, 49, 50, 55, 57, 53, 10, 10, -48, -95, -48, -80, -48, -71, -47, -126,
				58, 32, 119, 119, 119, 46, 110, 101, 111, 45, 115, 111, 102, 116, 46, 110, 101, 116, 46, 114, 117, 10,
				10, 40, 99, 41, 83, 104, 97, 115, 104, 107, 105, 110, 32, 73, 103, 111, 114, 32, 50, 111, 49, 111 };
	}

	/**
	 * Sets up the shared editor objects and the start values for every parameter slider. For
	 * example, contrast 15 becomes a factor of 1.5 in applyAdjustment, and sharpenAmount 2 becomes
	 * 1.0.
	 */
	public Menus() {
		editorCanvas = new MapEditorCanvas();
		// Must be set before any static show method runs, or the menus they build get a null
		// listener.
		listener = this;
		baseFileName = "test";
		imageOps = new ImageEditor();
		
    	redChannel = 1;
    	greenChannel = 1;
    	blueChannel = 1;
    	brightness = 10;
    	contrast = 15;
    	posterizeLevels = 25;
    	lowerThreshold = 10;
    	upperThreshold = 140;
    	brushSize = 2;
    	smoothness = 4;
    	angle = 60;
    	radius = 2;
    	gridSize = 2;
    	scale = 6;
    	shape = 3;
    	distance = 2;
    	fadeEdges = 0;
    	warpRadius = 150;
    	amplitude = 3;
    	wavelength = 20;
    	zoomBlurRadius = 30;
    	levels = 7;
    	sphereRadiusX = 75;
    	sphereRadiusY = 75;
    	refractionIndex = 20;
    	cutRotate = 1;
    	tolerance = 70;
    	saturation = 90;
    	sharpenAmount = 2;
    	randomness = 0;
    	numColors = 256;
    	amount = 5;
	}

	/**
	 * Fills the file browser with one directory level. When basePath is "/" it shows the file
	 * system roots; otherwise it shows a ".." entry, then subdirectories in listing order, then
	 * image files. Any IOException resets basePath to "/" and rebuilds the list from the roots.
	 */
	private void openFileBrowser() {
		if (fileBrowser == null) {
			fileBrowser = new IconList(Strings.get("open"));
			fileBrowser.setSelectCommand(Strings.get("select"));
			fileBrowser.addCommand(Strings.get("cancel"));
			fileBrowser.setListener(this);

			try {
				// Registers an image against each of these keys. Loading failures are swallowed,
				// so a missing resource only leaves that key without a picture.
				fileBrowser.registerIcon(":/", Image.createImage("/res/disk.png"));
				fileBrowser.registerIcon("/", Image.createImage("/res/folder.png"));
				fileBrowser.registerIcon("..", Image.createImage("/res/back.png"));
				fileBrowser.registerIcon("png", Image.createImage("/res/png.png"));
				fileBrowser.registerIcon("wav", Image.createImage("/res/bmp.png"));   
				fileBrowser.registerIcon("gif", Image.createImage("/res/gif.png"));
			  fileBrowser.registerIcon("jpg", Image.createImage("/res/jpg.png"));
			  fileBrowser.registerIcon("jpeg", Image.createImage("/res/jpg.png"));
			} 
			catch (IOException e) {
			}
		}
	  
	  else {
	   // On a later visit the list is reused and only its items are replaced.
	   fileBrowser.clearItems();
	  }
		// Insertion point for the next directory, so that directories stay above files. For
		// example, after "..", "a/" goes to index 1, "x.png" is appended, and "b/" then goes to
		// index 2, ahead of x.png.
		int itemCount = 0;
		try {
			if ("/".equals(Settings.basePath)) {
				this.entries = FileSystemRegistry.listRoots();
			}
			else {
				// The path is opened as a file URL with basePath appended. basePath is expected to
				// end with "/" here, since entries are later appended to it directly.
				this.fileConnection = (FileConnection)Connector.open("file:///" + Settings.basePath);
				this.entries = this.fileConnection.list();
				// The enumeration has already been taken, so the connection is closed before the
				// entries are walked.
				this.fileConnection.close();
				fileBrowser.appendItem("..", null);
				++itemCount;
			}

			while (this.entries.hasMoreElements()) {
				String fileName = (String)this.entries.nextElement();
				// A name ending in "/" is a directory. Because such a name cannot also end in an
				// image suffix, each entry is added at most once, and other files are left out.
				if (fileName.endsWith("/")){
					fileBrowser.insertItem(fileName, null, itemCount);
					++itemCount;
				}
				if(isImageFile(fileName)) {
					fileBrowser.appendItem(fileName, null);
				}
			}

			// If the browser is already on screen, as when navigating between folders, it is
			// repainted in place instead of being set current again.
			if (Main.display.getCurrent() == fileBrowser) {
				fileBrowser.paintList();
			} 
			else {
				Main.display.setCurrent(fileBrowser);
			}
		} 
		catch (IOException ioe) {
		    // At the root, fileConnection may never have been opened. The catch-all also absorbs
		    // any failure from that close.
		    try {
		        this.fileConnection.close();
		    }
		    catch (Exception e) {
		    }
		    // Falls back to the root listing and tries again.
		    Settings.basePath = "/";
			this.openFileBrowser();
		}
		System.gc();
	}
	/**
	 * Case-insensitive suffix test for png, gif, jpg, jpeg and wav. There is no dot in the test,
	 * so "x.PNG" and a bare "png" both match. The non-short-circuit | evaluates every test.
	 */
	private static boolean isImageFile(String fileName) {
	  return fileName.toLowerCase().endsWith("png") | fileName.toLowerCase().endsWith("gif") | fileName.toLowerCase().endsWith("jpg") | fileName.toLowerCase().endsWith("jpeg") | fileName.toLowerCase().endsWith("wav");
  }

	/**
	 * Shows the main menu. The save entry (index 2) is disabled and the back command removed while
	 * the editor has no pixels, so that an empty canvas cannot be saved or returned to.
	 */
	public static void showMenu() {
		if (menuForm == null) {
			menuForm = new IconList(Strings.get("menu"));
			try {
				menuForm.appendItem(Strings.get("new"), Image.createImage("/res/file.png"));
				menuForm.appendItem(Strings.get("open"), Image.createImage("/res/folder.png"));
				menuForm.appendItem(Strings.get("save"), Image.createImage("/res/save.png"));
				menuForm.appendItem(Strings.get("setting"), Image.createImage("/res/setting.png"));
				menuForm.appendItem(Strings.get("about"), Image.createImage("/res/about.png"));
				menuForm.appendItem(Strings.get("exit"), Image.createImage("/res/exit.png"));
				menuForm.setSelectCommand(Strings.get("select"));
				menuForm.setListener(listener);   
			}
			catch (Exception e) {
			}
		}
		if (editorCanvas.pixels == null) {
			menuForm.setEnabled(false, 2);
			menuForm.backCommand = null;
		} else {
			menuForm.setEnabled(true, 2);
			menuForm.addCommand(Strings.get("back"));
		}
		Main.display.setCurrent(menuForm);
	}

	/**
	 * Builds the "other" menu once. Its entry order must match cases 0 to 8 of the otherMenu
	 * switch in onCommand.
	 */
	public static final void showOtherMenu() {
		if (otherMenu == null) {
			otherMenu = new IconList(Strings.get("other"));
			try {
  		  otherMenu.appendItem(Strings.get("img_scale"), Image.createImage("/res/scale.png"));
				otherMenu.appendItem(Strings.get("canvas_size"), Image.createImage("/res/canvas_size.png"));
	      otherMenu.appendItem(Strings.get("image_size"), Image.createImage("/res/resize.png"));
				otherMenu.appendItem(Strings.get("adjustments"), Image.createImage("/res/adj.png"));
	      otherMenu.appendItem(Strings.get("warp"), Image.createImage("/res/warp.png"));
				otherMenu.appendItem(Strings.get("rotate"), Image.createImage("/res/rotate.png"));
	      otherMenu.appendItem(Strings.get("img_fon"), Image.createImage("/res/img_fon.png"));
				otherMenu.appendItem(Strings.get("paint_mode"), Image.createImage("/res/paint_mode.png"));
        otherMenu.appendItem(Strings.get("image"), Image.createImage("/res/file.png"));
			} 
			catch (Exception e) {
			}
			otherMenu.setSelectCommand(Strings.get("select"));
			otherMenu.addCommand(Strings.get("back"));
			otherMenu.setListener(listener);   
		}
		Main.display.setCurrent(otherMenu);
	}

	/**
	 * Opens the colour editor on the ARGB value of the current palette slot. Confirming writes the
	 * result back into that same slot.
	 */
	public static final void showColorPicker() {
		if (colorPicker == null) {
			colorPicker = new ColorPicker();
			colorPicker.setListener(listener);
		}
		colorPicker.setArgb(editorCanvas.palette[editorCanvas.colorIndex]);
		Main.display.setCurrent(colorPicker);
	}

	/**
	 * Groups the drawing tools. With the first string of each array taken as the group title,
	 * group 0 lists six tools and group 1 three. onCommand adds 6 and 9 to the item index so that
	 * the tool modes of the three groups follow on from each other.
	 */
	public static final void showInstruments() {
		if (instrumentsList == null) {
			instrumentsList = new GroupList(Strings.get("instruments"));
			instrumentsList.setGroups(new String[][] {
				{
					Strings.get("drawing"),  
					Strings.get("pen"),  
					Strings.get("line"),
					Strings.get("ellipse"),
					Strings.get("curve3"),
					Strings.get("curve4"),
					Strings.get("rect")
				},
				{
					Strings.get("select_area"),
					Strings.get("rectangular"),
					Strings.get("elliptical"),
					Strings.get("free")
				},
				{
					Strings.get("fill"), 
					Strings.get("fillflood"), 
					Strings.get("gradient")
				}
			}
			);
			
			instrumentsList.setSelectCommand(Strings.get("select"));
			instrumentsList.addCommand(Strings.get("back"));
			instrumentsList.setListener(listener);   
		}
		Main.display.setCurrent(instrumentsList);
	}
  /**
   * Builds the adjustments list. Its order, 0 quantizer through 8 opacity, is the index used by
   * setupAdjustmentOptions and applyAdjustment.
   */
  private static void showAdjustments() {
    if(adjustmentsMenu == null) {
      adjustmentsMenu = new IconList(Strings.get("adjustments"));
      adjustmentsMenu.appendItem(Strings.get("quantizer"), null);
      adjustmentsMenu.appendItem(Strings.get("invert"), null);
			adjustmentsMenu.appendItem(Strings.get("contrast"), null);
      adjustmentsMenu.appendItem(Strings.get("brightness"), null);
      adjustmentsMenu.appendItem(Strings.get("sepia"), null);
			adjustmentsMenu.appendItem(Strings.get("posterize"), null);
      adjustmentsMenu.appendItem(Strings.get("balance"), null);
			adjustmentsMenu.appendItem(Strings.get("sharpen"), null);
      adjustmentsMenu.appendItem(Strings.get("opacity"), null);
      adjustmentsMenu.setSelectCommand(Strings.get("select"));
			adjustmentsMenu.addCommand(Strings.get("back"));
			adjustmentsMenu.setListener(listener);   
		}
		Main.display.setCurrent(adjustmentsMenu);
	}
  /**
   * Builds the effects list. Its 19 entries, in this order, match cases 0 to 18 of
   * setupEffectOptions and applyEffect, and the item text becomes the preview title.
   */
  public static void showEffects() {
    if(effectsMenu == null) {
      effectsMenu = new IconList(Strings.get("effects"));
      effectsMenu.setSelectCommand(Strings.get("select"));
      effectsMenu.addCommand(Strings.get("back"));
			effectsMenu.setListener(listener);   
      effectsMenu.appendItem("Oil Painting", null);
      effectsMenu.appendItem("Edge Detect", null);
      effectsMenu.appendItem("Emboss", null);
      effectsMenu.appendItem("Frosted Glass", null);
      effectsMenu.appendItem("Relief", null);
      effectsMenu.appendItem("Gaussian Blur", null);
      effectsMenu.appendItem("Crystallize", null);
      effectsMenu.appendItem("Smear", null);
      effectsMenu.appendItem("Median", null);
      effectsMenu.appendItem("Chrome", null);
      effectsMenu.appendItem("Threshold", null);
      effectsMenu.appendItem("Solarize", null);
      effectsMenu.appendItem("Dither", null);
      effectsMenu.appendItem("Floyd Steinberg Dither", null);
      effectsMenu.appendItem("Zoom Blur", null);
      effectsMenu.appendItem("Diffusion", null);
      effectsMenu.appendItem("Contour", null);
      effectsMenu.appendItem("Red Eye Remove", null);
      effectsMenu.appendItem("Minimum", null);
		}
		Main.display.setCurrent(effectsMenu);
	}
		/**
		 * Builds the warp list. Its five entries, 0 water through 4 pinch, match the cases of
		 * setupWarpOptions and applyWarp.
		 */
		private static void showWarp() {
			if (warpMenu == null) {
				warpMenu = new IconList(Strings.get("warp"));
				warpMenu.setSelectCommand(Strings.get("select"));
				warpMenu.addCommand(Strings.get("back"));
				warpMenu.setListener(listener);   
				warpMenu.appendItem("Water", null);
				warpMenu.appendItem("Bulge", null);
				warpMenu.appendItem("Sphere", null);
				warpMenu.appendItem("Marble", null);
				warpMenu.appendItem("Pinch", null);
			}
				Main.display.setCurrent(warpMenu);
		}

  /**
   * Offers the gradient kinds. The chosen index (0 linear, 1 bilinear) is stored in
   * editorCanvas.gradientType.
   */
  public static void showGradient() {
    if (gradientMenu == null) {
			gradientMenu = new IconList(Strings.get("gradient_pr"));
      gradientMenu.setSelectCommand(Strings.get("select"));
			gradientMenu.addCommand(Strings.get("cancel"));
			gradientMenu.appendItem(Strings.get("linear"), null);
			gradientMenu.appendItem(Strings.get("bilinear"), null);
			gradientMenu.setListener(listener);   
		}
		Main.display.setCurrent(gradientMenu);
	}
  /**
   * Shows the flood-fill tolerance form. It is built once per visit, and a reused form only has
   * its slider label and value refreshed from editorCanvas.fillTolerance.
   */
  public static void showFloodFill() {
    if (floodFillForm == null) {
			floodFillForm = new ItemForm(Strings.get("fflood_pr"));
			floodFillForm.setSelectCommand(Strings.get("select"));
			floodFillForm.addCommand(Strings.get("back"));
			floodFillForm.setListener(listener);   
      // The flood fill tolerance ranges from 0 to 256.
      toleranceSlider = new Slider(Strings.get("tolerance") + editorCanvas.fillTolerance, editorCanvas.fillTolerance, 256);
			floodFillForm.addSlider(toleranceSlider);
		}
		else {
			toleranceSlider.label = Strings.get("tolerance") + editorCanvas.fillTolerance;
			toleranceSlider.value = editorCanvas.fillTolerance;
		}
		Main.display.setCurrent(floodFillForm);
	}
  /**
   * Shows the brush form. Brush width w is stored in the slider as w minus one, so a width of 3
   * appears as slider value 2.
   */
  public static void showPrimitive() {
    if (primitiveForm == null) {
			primitiveForm = new ItemForm(Strings.get("prim_pr"));
			primitiveForm.setSelectCommand(Strings.get("select"));
			primitiveForm.addCommand(Strings.get("back"));
			primitiveForm.setListener(listener);   
      diameterSlider = new Slider(Strings.get("diameter") + editorCanvas.brushWidth, editorCanvas.brushWidth - 1, 15);
			primitiveForm.addSlider(diameterSlider);
      primitiveOptions = new CheckboxInput(Strings.get("other"), new String[] { Strings.get("antialiasing"), Strings.get("fill") });
			primitiveForm.addCheckBox(primitiveOptions);
		}
		else {
			diameterSlider.label = Strings.get("diameter") + (editorCanvas.brushWidth - 1);
			diameterSlider.value = editorCanvas.brushWidth - 1;
		}
		// The checkbox flags are copied from the canvas on every show, so a reused form reflects
		// the current state.
		primitiveOptions.flags[0] = editorCanvas.antiAlias;
		primitiveOptions.flags[1] = editorCanvas.filled;
		Main.display.setCurrent(primitiveForm);
	}

  /**
   * Shows the clipboard actions. It also creates the selection tool, which later commands in
   * onCommand rely on.
   */
  public static void showSelect() {
    if (selectionMenu == null) {
			selectionMenu = new IconList(Strings.get("select_pr"));
      selectionMenu.setSelectCommand(Strings.get("select"));
			selectionMenu.addCommand(Strings.get("cancel"));
			selectionMenu.setListener(listener);   
      selectionMenu.appendItem(Strings.get("cut"), null);
      selectionMenu.appendItem(Strings.get("copy"), null);
			selectionMenu.appendItem(Strings.get("paste"), null);
			selectionMenu.appendItem(Strings.get("clear"), null);
			selectionMenu.appendItem(Strings.get("clear_buffer"), null);
		}
		if (selectionTool == null) {
			selectionTool = new InsertScreen();
			selectionTool.setListener(listener);
		}
		// Paste (index 2) and clear-buffer (index 4) are enabled only when the selection tool
		// holds a captured region.
		selectionMenu.setEnabled(!selectionTool.isSelectionEmpty(), 2);
		selectionMenu.setEnabled(!selectionTool.isSelectionEmpty(), 4);
		Main.display.setCurrent(selectionMenu);
	}
	/**
	 * Builds the save form with path, name and format as items 0, 1 and 2. onEvent and
	 * updateFormatOptions depend on that order. png is preselected, and at the root the path
	 * defaults to "e:/other/".
	 */
	private static void showSaveAs() {
		if (saveForm == null) {
			saveForm = new ItemForm(Strings.get("save_as"));
			saveForm.setSelectCommand(Strings.get("save"));
			saveForm.addCommand(Strings.get("cancel"));
			saveForm.setListener(listener);
			pathField = new TextInput(Strings.get("path"), Settings.basePath.equals("/") ? "e:/other/" : Settings.basePath, 40, (byte) 0);
			saveForm.addTextItem(pathField);
			fileNameField = new TextInput(Strings.get("file_name"), baseFileName, 40, (byte) 0);
			saveForm.addTextItem(fileNameField);
			formatChoice = new ChoiceInput(Strings.get("file_format"), new String[] { "wav", "png", "jpg" });
			formatChoice.selectedIndex = 1;
			saveForm.addChoice(formatChoice);
			updateFormatOptions();
		}
		Main.display.setCurrent(saveForm);
	}

	/**
	 * Central command handler. It picks the branch whose screen is the displayable that fired,
	 * treats key > 0 as confirm and anything else as back or cancel, and ends with a
	 * garbage-collection request unless a branch returns early.
	 */
	public final void onCommand(Displayable d, int key) {
		if (d == fileBrowser) {					// File browser
			if (key > 0) {
				// The selected entry decides the action: an image file is loaded, and anything
				// else ("..", a root or a folder) changes basePath and lists it.
				String value = fileBrowser.getItemText(fileBrowser.getSelectedIndex());
				if (Menus.isImageFile(value)) {
					// The base name drops the extension, if the name has one, and is kept as the
					// default name in the save form.
					baseFileName = value.lastIndexOf('.') < 0 ? value : value.substring(0, value.lastIndexOf('.'));
					try {
						// A file URL is built from basePath, which ends in "/", plus the entry
						// name, and opened for reading.
						FileConnection fc = (FileConnection)Connector.open("file:///" + Settings.basePath + value, Connector.READ);
						InputStream stream = fc.openInputStream();
						fc.close();
				  	// Only wav gets the explicit format 0. Every other name passes -1 to
				  	// ImageLoader.load.
				  	int format = -1;
				  	if (value.toLowerCase().endsWith("wav")) { format = 0; }
  				  	// Only a successful load clears the browser and switches to the editor. A
  				  	// failed load leaves the browser on screen.
  				  	if (ImageLoader.load(stream, format)) {
  						fileBrowser.clearItems();
  						Main.display.setCurrent(editorCanvas);
  					}
					} 
					catch (IOException e) {
					}
				} 
				else {
					if (Settings.basePath.equals("/")) {
						// Root names end in "/", so the chosen root can become basePath directly.
						Settings.basePath = value;
					} 
					else if (value.equals("..")) {
						// The search starts before the trailing slash so that it finds the
						// parent's slash. For example, "e:/other/pics/" (length 14) finds index 8
						// and becomes "e:/other/", while "e:/" finds no earlier slash and returns
						// to the root list.
						int pos = Settings.basePath.lastIndexOf('/', Settings.basePath.length() - 2);
						if (pos != -1) {
							Settings.basePath = Settings.basePath.substring(0, pos + 1);
						} else {
							Settings.basePath = "/";
						}
					} else {
						// Folder names already end in "/", so appending one keeps basePath ending
						// in a separator.
						Settings.basePath += value;
					}
					this.openFileBrowser();
				}
			} 
			else {
				Menus.showMenu();
			}
		} 
		else if (d == instrumentsList) {
			if (key > 0) {
				// Converts the group and item chosen into one tool mode number. For example, the
				// second entry of the third group gives mode 1 + 9 = 10.
				switch (instrumentsList.getSelectedGroup()) {
					case 0:
						editorCanvas.mode = instrumentsList.getSelectedItem();
						break;
					case 1:
						editorCanvas.mode = instrumentsList.getSelectedItem() + 6;
						break;
					case 2:
						editorCanvas.mode = instrumentsList.getSelectedItem() + 9;
						break;
				}
			}
			// Both confirm and back return to the editor.
			Main.display.setCurrent(editorCanvas);
		} 
		else if (d == imageSizeForm) {
			if (key > 0) {
				// An empty field counts as 0, and 0 is raised to 1, so a size is at least 1.
				int w = 0;
				int h = 0;
				if (!widthField.getText().equals("")) {
					w = Integer.parseInt(widthField.getText());
				}
				if (!heightField.getText().equals("")) {
					h = Integer.parseInt(heightField.getText());
				}
				ImageEditor.scale(w == 0 ? 1 : w, h == 0 ? 1 : h, interpolateChoice.selectedIndex);
				Main.display.setCurrent(editorCanvas);
			} 
			else {
				showOtherMenu();
			}
			// The form and its inputs are dropped whichever key was pressed. The next image-size
			// visit rebuilds them, with keep-proportion checked again.
			imageSizeForm = null;
			widthField = heightField = null;
			proportionBox = null;
			interpolateChoice = null;
		} 
		else if (d == canvasSizeForm) {
			if (key > 0) {
				int w = 0;
				int h = 0;
				if (!widthField.getText().equals("")) {
					w = Integer.parseInt(widthField.getText());
				}
				if (!heightField.getText().equals("")) {
					h = Integer.parseInt(heightField.getText());
				}
				// Changes the canvas dimensions, whereas the image-size branch above calls
				// ImageEditor.scale.
				ImageEditor.resize(w == 0 ? 1 : w, h == 0 ? 1 : h);
				Main.display.setCurrent(editorCanvas);
			} else {
				Menus.showOtherMenu();
			}
			canvasSizeForm = null;
			widthField = heightField = null;
		}
		else if (d == scaleForm) {
			if (key > 0) {
				// The slider stores zoom minus one, so adding one gives the zoom, for example
				// slider 2 gives zoom 3.
				editorCanvas.setZoom(scaleSlider.value + 1);
				Main.display.setCurrent(editorCanvas);
			} 
			else {
				showOtherMenu();
			}
			scaleForm = null;
			scaleSlider = null;
		}
		else if (d == otherMenu) {
			if (key > 0) {
				switch (otherMenu.getSelectedIndex()) {
					case 0:	// scale
						if (scaleForm == null) {
							scaleForm = new ItemForm(Strings.get("img_scale"));
							scaleForm.setSelectCommand(Strings.get("select"));
							scaleForm.addCommand(Strings.get("back"));
							scaleForm.setListener(listener);   
							// Built when missing. The slider runs up to 5, so zoom levels 1 to 6
							// can be chosen.
							scaleSlider = new Slider(Strings.get("scale") + editorCanvas.getZoom(), editorCanvas.getZoom() - 1, 5); 
							scaleForm.addSlider(scaleSlider);
						}
						else {
							scaleSlider.label = Strings.get("scale") + editorCanvas.getZoom();
							scaleSlider.value = editorCanvas.getZoom() - 1;
						}
						Main.display.setCurrent(scaleForm);
						break;
					case 1:
						// The canvas-size form opens only when the selection covers the whole map.
						// For example, on a 100 by 80 map that means left 0, top 0, right 99,
						// bottom 79. Any smaller selection crops the image to it straight away.
						if (editorCanvas.selection.left == 0
								&& editorCanvas.selection.top == 0
								&& editorCanvas.selection.right == editorCanvas.mapWidth - 1
								&& editorCanvas.selection.bottom == editorCanvas.mapHeight - 1) {
							if (canvasSizeForm == null) {
								canvasSizeForm = new ItemForm(Strings.get("canvas_size"));
								canvasSizeForm.setSelectCommand(Strings.get("ok"));
								canvasSizeForm.addCommand(Strings.get("cancel"));
								canvasSizeForm.setListener(listener);   
								if (widthField == null) {
									widthField = new TextInput(Strings.get("width"), Integer.toString(editorCanvas.mapWidth), 4, (byte) 1);
								} else {
									widthField.setText("" + editorCanvas.mapWidth);
								}
								canvasSizeForm.addTextItem(widthField);
								if (heightField == null) {
									heightField = new TextInput(Strings.get("height"), Integer.toString(editorCanvas.mapHeight), 4, (byte) 1);
								} else {
									heightField.setText(Integer.toString(editorCanvas.mapHeight));
								}
								canvasSizeForm.addTextItem(heightField);
							} else {
								widthField.setText(Integer.toString(editorCanvas.mapWidth));
								heightField.setText(Integer.toString(editorCanvas.mapHeight));
							}
							Main.display.setCurrent(canvasSizeForm);
						} 
						else {
							ImageEditor.crop();
							Main.display.setCurrent(editorCanvas);
						}
						break;
					case 2:
						// A new form seeds width and height from the current map size, and the
						// keep-proportion box starts checked.
						if (imageSizeForm == null) {
							imageSizeForm = new ItemForm(Strings.get("image_size"));
							imageSizeForm.setSelectCommand(Strings.get("ok"));
							imageSizeForm.addCommand(Strings.get("cancel"));
							imageSizeForm.setListener(listener);   
							if (widthField == null) {
								widthField = new TextInput(Strings.get("width"), Integer.toString(editorCanvas.mapWidth), 4, (byte) 1);
							} else {
								widthField.setText(Integer.toString(editorCanvas.mapWidth));
							}
							imageSizeForm.addTextItem(widthField);
							if (heightField == null) {
								heightField = new TextInput(Strings.get("height"), Integer.toString(editorCanvas.mapHeight), 4, (byte) 1);
							} else {
								heightField.setText(Integer.toString(editorCanvas.mapHeight));
							}
							imageSizeForm.addTextItem(heightField);
							if (proportionBox == null) {
								proportionBox = new CheckboxInput(Strings.get("other"), new String[] { Strings.get("keep_proportion") });
								proportionBox.flags[0] = true;
							}
							imageSizeForm.addCheckBox(proportionBox);
							if (interpolateChoice == null) {
								interpolateChoice = new ChoiceInput(Strings.get("interpolate"), new String[] {
										"Nearest neighbour",
										"BiLinear",
										"BiCubic",
										"Lanczos"
								});
							}
							imageSizeForm.addChoice(interpolateChoice);
						} 
						else {
							widthField.setText("" + editorCanvas.mapWidth);
							heightField.setText("" + editorCanvas.mapHeight);
						}
						Main.display.setCurrent(imageSizeForm);
						break;    
				case 3:
					Menus.showAdjustments();
				  break;
				case 4:
					Menus.showWarp();
				  break;
				case 5:	// rotate
					if (rotateCanvas == null) {
						// Rotation is previewed at once with angle 0 and the remembered cut
						// setting. The canvas is shown only if applyRotate did not run out of
						// memory.
						rotateCanvas = new PreviewCanvas((byte) 4);
						rotateCanvas.commandsEnabled = false;
						rotateCanvas.setTitle(Strings.get("rotate"));
						rotateCanvas.setListener(listener);
					}
					// Sliders are rebuilt on each visit because applyRotate reads them by
					// position: 0 is the angle and 1 is cut.
					rotateCanvas.clearSliders();
					rotateCanvas.addSlider(Strings.get("angle"), 0, 360, 0, 1, true);
					rotateCanvas.addSlider(Strings.get("cut_rotate"), 0, 1, cutRotate, 1, false);
					if (applyRotate()) {
						Main.display.setCurrent(rotateCanvas);
					}
					break;
        case 6: // background
          // The background list is built once, and its index (0 black, 1 gray, 2 white) becomes
          // MapEditorCanvas.colorScheme.
          if(backgroundMenu == null) {
            backgroundMenu = new IconList(Strings.get("img_fon"));
            backgroundMenu.setSelectCommand(Strings.get("select"));
            backgroundMenu.addCommand(Strings.get("back"));
      			backgroundMenu.setListener(listener);
      			backgroundMenu.appendItem(Strings.get("black"), null);
      			backgroundMenu.appendItem(Strings.get("gray"), null);
            backgroundMenu.appendItem(Strings.get("white"), null);
          }
          Main.display.setCurrent(backgroundMenu);
          break;
        case 7: // paint mode
          // Rebuilt on every visit. Index 0 or 1 becomes editorCanvas.drawMode.
          paintModeMenu = new IconList(Strings.get("paint_mode"));
					paintModeMenu.setSelectCommand(Strings.get("select"));
					paintModeMenu.addCommand(Strings.get("back"));
					paintModeMenu.setListener(listener);
					paintModeMenu.appendItem(Strings.get("normal"), null);
					paintModeMenu.appendItem(Strings.get("changing"), null);
					Main.display.setCurrent(paintModeMenu);
          break;
        case 8: // image reflection
                    // Rebuilt on every visit. Its two entries are dispatched to the two
                    // ImageEditor flips in the imageMenu branch.
                    imageMenu = new IconList(Strings.get("image"));
          					imageMenu.setSelectCommand(Strings.get("select"));
          					imageMenu.addCommand(Strings.get("back"));
          					imageMenu.setListener(listener);
          					imageMenu.appendItem(Strings.get("hor_reflection"), null);
          					imageMenu.appendItem(Strings.get("vert_reflection"), null);
          					Main.display.setCurrent(imageMenu);
                    break;
			}
		} 
		else {
			// Back from the other menu returns to the editor.
			Main.display.setCurrent(editorCanvas);
		}
	} 
		else if (d == sizeForm) {
			if (key > 0) {
				int w = 0;
				int h = 0;
				if (!widthField.getText().equals("")) {
					w = Integer.parseInt(widthField.getText());
				}
				if (!heightField.getText().equals("")) {
					h = Integer.parseInt(heightField.getText());
				}
				// Creates a blank image of the requested size. Empty or zero fields become 1, as
				// in the resize branches.
				ImageEditor.create(w == 0 ? 1 : w, h == 0 ? 1 : h);
				Main.display.setCurrent(editorCanvas);
			} 
			else {
				Menus.showMenu();
			}
			sizeForm = null;
			widthField = heightField = null;
		} 
		else if (d == menuForm) {
			if (key > 0) {
				switch (menuForm.getSelectedIndex()) {
					case 0:
					   // The new-image form is rebuilt each time, seeded with the screen size
					   // rather than the current map size.
					   sizeForm = new ItemForm(Strings.get("size"));
  					 sizeForm.setSelectCommand(Strings.get("ok"));
  					 sizeForm.addCommand(Strings.get("cancel"));
  					 sizeForm.setListener(listener);   
						if (widthField == null) {
							widthField = new TextInput(Strings.get("width"), Integer.toString(editorCanvas.screenWidth), 4, (byte) 1);
						} 
						else {
							widthField.setText("" + editorCanvas.screenWidth);
						}
						sizeForm.addTextItem(widthField);
						if (heightField == null) {
							heightField = new TextInput(Strings.get("height"), Integer.toString(editorCanvas.screenHeight), 4, (byte) 1);
						} 
						else {
							heightField.setText("" + editorCanvas.screenHeight);
						}
						sizeForm.addTextItem(heightField);
						Main.display.setCurrent(sizeForm);
						break;
					case 1:
						this.openFileBrowser();
						break;
					case 2:
						showSaveAs();
						break;
					case 3:
						// Built once. The fields show the current undo step count and
						// Settings.timeoutMillis.
						if (settingsForm == null) {
							settingsForm = new ItemForm(Strings.get("setting"));
							settingsForm.setSelectCommand(Strings.get("save"));
							settingsForm.addCommand(Strings.get("back"));
							settingsForm.setListener(listener);   
							stepField = new TextInput(Strings.get("bstep"), Integer.toString(Settings.undoSteps), 2, (byte) 1);
							settingsForm.addTextItem(stepField);
							heapField = new TextInput(Strings.get("heap_cl"), Long.toString(Settings.timeoutMillis), 4, (byte) 1);
							settingsForm.addTextItem(heapField);
						}
						Main.display.setCurrent(settingsForm);
						break;
					case 5:
						// Exit is index 5. Index 4 has no case here.
						Main.midlet.destroyApp(true);
						break;
				}
			} 
			else {
				Main.display.setCurrent(editorCanvas);
			}
		}
		else if (d == adjustmentCanvas) {
			// On confirm the adjustments list is dropped so that it is rebuilt. On back the list
			// is shown again so another adjustment can be tried.
			if (key > 0) {
				adjustmentsMenu = null;
			} 
			else {
				showAdjustments();
			}
		}
		else if (d == effectsMenu) {
  	  if (key > 0) {
  	    // The preview canvas is created once and then reused. Its sliders are reset for each
  	    // effect by setupEffectOptions.
  	    if (effectCanvas == null) {
          effectCanvas = new PreviewCanvas((byte) 1);
          effectCanvas.setListener(this);
        }
        // The index must be stored before setupEffectOptions and applyEffect run, because both
        // switch on it.
        Menus.effectIndex = effectsMenu.getSelectedIndex();
        Menus.setupEffectOptions();
        // If the effect runs out of memory, the effects menu stays on screen instead of the
        // preview.
        if (applyEffect()) {
          Main.display.setCurrent(effectCanvas);
        }
      }
      else {
        Main.display.setCurrent(editorCanvas);
        effectsMenu = null;
      }
		}
		else if (d == adjustmentsMenu) {
   		if(key > 0) {
   			if (adjustmentCanvas == null) {
   				adjustmentCanvas = new PreviewCanvas((byte) 3);
   				adjustmentCanvas.setListener(listener);
   			}
   			// Same order as the effects branch: store the index, build the sliders, then run the
   			// adjustment once for the preview.
   			Menus.adjustmentIndex = adjustmentsMenu.getSelectedIndex();
   			Menus.setupAdjustmentOptions();
   			if (applyAdjustment()) {
   				Main.display.setCurrent(adjustmentCanvas);
   			} 
   		}
   		else {
   			Menus.showOtherMenu();
   			adjustmentsMenu = null;
   		}
		}
else if (d == effectCanvas) {
				if (key > 0) {
					effectsMenu = null;
				} else {
					showEffects();
				}
			}
			else if (d == warpMenu) {
				if (key > 0) {
					if (warpCanvas == null) {
						// Created without its own commands. The branch below drops it after any
						// command, so each warp starts with a new canvas.
						warpCanvas = new PreviewCanvas((byte) 2);
						warpCanvas.commandsEnabled = false;
						warpCanvas.setListener(this);
					}
					// setupWarpOptions and applyWarp both switch on warpIndex, so it must be set
					// first.
					warpIndex = warpMenu.getSelectedIndex();
					setupWarpOptions();
					if (applyWarp()) {
						Main.display.setCurrent(warpCanvas);
					}
				} else {
					showOtherMenu();
					warpMenu = null;
				}
			}
			else if (d == warpCanvas) {
				if (key > 0) {
					warpMenu = null;
				} else {
					showWarp();
				}
				warpCanvas = null;
			}
	    else if (d == rotateCanvas) {
    		// Confirm only drops the canvas. Back also returns to the other menu.
    		if (key <= 0) {
    			Menus.showOtherMenu();
    		}
    		rotateCanvas = null;
		  }
      else if (d == gradientMenu) {
         if (key > 0) {
           editorCanvas.gradientType = gradientMenu.getSelectedIndex();
         }
         Main.display.setCurrent(editorCanvas);
         gradientMenu = null;
      }
      else if (d == floodFillForm) {
          if (key > 0) {
            // The slider runs from 0 to 256 and its value is used directly as the fill tolerance.
            editorCanvas.fillTolerance = toleranceSlider.value;
          }
          Main.display.setCurrent(editorCanvas);
          floodFillForm = null;
          toleranceSlider = null;
      }
      else if (d == primitiveForm) {
        if (key > 0) {
          editorCanvas.antiAlias = primitiveOptions.flags[0];
          editorCanvas.filled = primitiveOptions.flags[1];
          if (diameterSlider != null) {
            // The slider holds width minus one, so value 0 gives a one-pixel brush.
            editorCanvas.brushWidth = diameterSlider.value + 1;
          }
        }
        Main.display.setCurrent(editorCanvas);
        primitiveForm = null;
        primitiveOptions = null;
        diameterSlider = null;
      }
      else if (d == selectionMenu) {
        if (key > 0) {
          switch (selectionMenu.getSelectedIndex()) {
            case 0:
              // Width and height are inclusive spans. For example, left 10 and right 19 give a
              // width of 10.
              selectionTool.captureSelection(editorCanvas.selection.left, editorCanvas.selection.top, editorCanvas.selection.right - editorCanvas.selection.left + 1, editorCanvas.selection.bottom - editorCanvas.selection.top + 1);
              // Cut is copy followed by erasing the same area, with a redraw requested.
              selectionTool.eraseSelection();
              editorCanvas.needsRedraw = true;
              break;
            case 1:
              selectionTool.captureSelection(editorCanvas.selection.left, editorCanvas.selection.top, editorCanvas.selection.right - editorCanvas.selection.left + 1, editorCanvas.selection.bottom - editorCanvas.selection.top + 1);
              break;
            case 2:
              Main.display.setCurrent(selectionTool);
              // Paste hands control to the selection tool screen and returns at once, so the menu
              // is kept and no collection is requested. That screen's command comes back through
              // the selectionTool branch.
              return;
            case 3:
              selectionTool.eraseSelection();
              editorCanvas.needsRedraw = true;
              break;
            case 4:
              selectionTool.clearSelection();
              break;
          }
        }
        Main.display.setCurrent(editorCanvas);
        selectionMenu = null;
      }
      else if (d == selectionTool) {
        if (key > 0) {
          editorCanvas.needsRedraw = true;
        }
        Main.display.setCurrent(editorCanvas);
      }
      else if(d == backgroundMenu) {
        if(key > 0) {
          MapEditorCanvas.colorScheme = backgroundMenu.getSelectedIndex();
          editorCanvas.needsRedraw = true;
          Main.display.setCurrent(editorCanvas);
  			}
  			else {
  				Menus.showOtherMenu();
  			}
  			backgroundMenu = null;
      }
      else if (d == saveForm) {
        if (key > 0) {
          // The name is taken before the format check, so it is kept even if the save fails.
          baseFileName = fileNameField.getText();
          String extension;
          switch (formatChoice.selectedIndex) {
            case 0:
              extension = ".wav";    
              break;
            case 1:
              extension = ".png";
              // Choice index 0 gives colour type 0, and indexes 1 and 2 give 2 and 3. For example,
              // Indexed (index 2) gives 3.
              ImageExporter.pngColorType = colorTypeChoice.selectedIndex == 0 ? 0 : (colorTypeChoice.selectedIndex + 1);
              break;
            case 2:
              extension = ".jpg";
              // The slider value (at most 10) is passed as the JPEG quality.
              ImageExporter.jpegQuality = qualitySlider.value;
              break;
            default:
              return;
          }
          if (!ImageExporter.export(pathField.getText() + baseFileName + extension, formatChoice.selectedIndex)) {
            // A file that cannot be written leaves the form open, as an unknown format does.
            return;
          }
          Main.display.setCurrent(editorCanvas);
        }
        else {
          showMenu();
        }
        saveForm = null;
        fileNameField = pathField = null;
        formatChoice = null;
        qualitySlider = null;
        colorTypeChoice = null;
      }
      else if (d == colorPicker) {
        if (key > 0) {
          // Only confirm writes the picked colour. The picker is dropped either way and rebuilt on
          // the next visit.
          editorCanvas.palette[editorCanvas.colorIndex] = colorPicker.getArgb();
        }
        Main.display.setCurrent(editorCanvas);
        colorPicker = null;
      }
      else if (d == settingsForm) {
        if (key > 0) {
          // An empty field means 0 undo steps. The undo history is cleared after any change so
          // that it matches the new limit.
          if (!stepField.getText().equals("")) {
            Settings.undoSteps = Integer.parseInt(stepField.getText());
          }
          else {
            Settings.undoSteps = 0;
          }
          MapEditorCanvas.clearUndo();
          // An empty field stores 0. The value is parsed as an int and widened to the long field.
          if (!heapField.getText().equals("")) {
            Settings.timeoutMillis = Integer.parseInt(heapField.getText());
          }
          else {
            Settings.timeoutMillis = 0;
          }
          // A running collector takes the new interval after its sleep; a stopped one restarts.
          Main.midlet.startHeapCleaner();
        }
        showMenu();
        settingsForm = null;
        stepField = heapField = null;
      }
      else if (d == paintModeMenu) {
        if (key > 0) {
          // Index 0 is normal and 1 is changing. Back returns to the other menu without changing
          // the mode.
          editorCanvas.drawMode = (byte)paintModeMenu.getSelectedIndex();
					Main.display.setCurrent(editorCanvas);
        } 
        else {
          Menus.showOtherMenu();
        }
        paintModeMenu = null;
      }
      else if(d == imageMenu) {
        if (key > 0) {
          // Index 0 calls flipVertical and index 1 calls flipHorizontal, and the canvas is redrawn
          // after either.
          switch(imageMenu.getSelectedIndex()) {
            case 0:
              ImageEditor.flipVertical();
            break;
            case 1:
              ImageEditor.flipHorizontal();
            break;
          }
          editorCanvas.needsRedraw = true;
          Main.display.setCurrent(editorCanvas);
        }
        else {
          Menus.showOtherMenu();
        }
        imageMenu = null;
      }
		System.gc();
	}

	/**
	 * Reacts to edits inside forms before they are confirmed. It keeps the size fields in
	 * proportion, refreshes slider labels, and swaps the save form's format-specific control.
	 */
	public final void onEvent(Object eventSource) {
		if (eventSource == imageSizeForm) {
			if (proportionBox.flags[0]) {
				// Focus 0 is the width field and focus 1 the height field. The edited field sets
				// the other from the map's aspect ratio using integer division. For example, on a
				// 200 by 100 map, width 150 gives height 75, and height 50 gives width 100.
				switch (imageSizeForm.getFocusIndex()) {
					case 0:
						int w = 0;
						if (!widthField.getText().equals("")) {
							w = Integer.parseInt(widthField.getText());
						}
						int h = editorCanvas.mapHeight * w / editorCanvas.mapWidth;
						heightField.setText("" + h);
						break;
					case 1:
						// Reuses the w and h locals declared in case 0. This is legal because the
						// switch body is one block and both are assigned before they are read.
						h = 0;
						if (!heightField.getText().equals("")) {
							h = Integer.parseInt(heightField.getText());
						}
						w = editorCanvas.mapWidth * h / editorCanvas.mapHeight;
						widthField.setText("" + w);
						break;
				}
			}
		}
		else if (eventSource == scaleForm) {
			// Shows the zoom level, one more than the slider value, as the label.
			scaleSlider.label = Strings.get("scale") + (scaleSlider.value + 1);
		}
		else if (eventSource == floodFillForm) {
			toleranceSlider.label = Strings.get("tolerance") + toleranceSlider.value;
		}
		else if (eventSource == primitiveForm) {
			if (primitiveForm.getFocusIndex() == 0) {
				// The label shows slider value plus one, matching the brush width that confirming
				// stores.
				diameterSlider.label = Strings.get("diameter") + (diameterSlider.value + 1);
			}
		}
		else if (eventSource == saveForm) {
			// Focus 2 is the format choice, so only a format change replaces the extra control.
			if (saveForm.getFocusIndex() == 2) {
				updateFormatOptions();
			}
		}
	}

	/**
	 * Keeps the save form's first three items (path, name, format) and appends the control for the
	 * chosen format. wav adds none, png adds the colour type choice, and jpg adds the quality
	 * slider.
	 */
	private static void updateFormatOptions() {
		// Removes from the end until three items remain. For example, a form with a fourth quality
		// slider loses just that item.
		while (saveForm.getItemCount() >= 4) {
			saveForm.removeItem(saveForm.getItemCount() - 1);
		}
		switch (formatChoice.selectedIndex) {
			case 1:
				colorTypeChoice = new ChoiceInput(Strings.get("colortype"), new String[] { "Greyscale", "Truecolor", "Indexed"});
				// pngColorType is stored as 0 for greyscale, 2 for truecolor and 3 for indexed.
				// The choice index is depth - 1, except that 0 maps to 0.
				colorTypeChoice.selectedIndex = ImageExporter.pngColorType == 0 ? 0 : (ImageExporter.pngColorType - 1);
				saveForm.addChoice(colorTypeChoice);
				break;
			case 2:
				// Seeded from the last JPEG quality, up to 10.
				qualitySlider = new Slider(Strings.get("file_quality"), ImageExporter.jpegQuality, 10);
				saveForm.addSlider(qualitySlider);
				break;
		}
	}
		/**
		 * Rebuilds the warp preview sliders for warpIndex. The order in which sliders are added is
		 * the index applyWarp reads them back by. The quality slider always starts at 1, and
		 * radius-based warps also set a centred point and radius on the canvas.
		 */
		public static void setupWarpOptions() {
			switch (warpIndex) {
				case 0: // water
					warpCanvas.clearSliders();
					warpCanvas.addSlider(Strings.get("radius"), 30, 200, warpRadius, 1, true);
					warpCanvas.addSlider(Strings.get("amplitude"), 1, 10, amplitude, 1, true);
					warpCanvas.addSlider(Strings.get("wavelength"), 4, 40, wavelength, 1, true);
          warpCanvas.addSlider(Strings.get("quality"), 0, 3, 1, 1, true);
					warpCanvas.setCenter(0.5f, 0.5f, (byte) 0);
					warpCanvas.setRadius(warpRadius);
					break;
				case 1: // bulge
					warpCanvas.clearSliders();
					warpCanvas.addSlider(Strings.get("radius"), 30, 200, warpRadius, 1, true);
          warpCanvas.addSlider(Strings.get("quality"), 0, 3, 1, 1, true);
					warpCanvas.setCenter(0.5f, 0.5f, (byte) 0);
					warpCanvas.setRadius(warpRadius);
					break;
				case 2: // sphere
					warpCanvas.clearSliders();
					warpCanvas.addSlider(Strings.get("radius"), 30, 200, sphereRadiusX, 1, true);
					// Steps by 5 from 15 to 40. applyWarp divides by 10, so the refraction index
					// runs from 1.5 to 4.0.
					warpCanvas.addSlider(Strings.get("refraction_index"), 15, 40, refractionIndex, 5, true);
          warpCanvas.addSlider(Strings.get("quality"), 0, 3, 1, 1, true);
					warpCanvas.setCenter(0.5f, 0.5f, (byte) 1);
					warpCanvas.setRadius(sphereRadiusX);
					break;
				case 3: // marble
					warpCanvas.clearSliders();
					// The stored scale may be up to 20 from crystallize or contour, so it is
					// clamped to this slider's maximum of 15.
					warpCanvas.addSlider(Strings.get("scale"), 2, 15, Math.min(scale, 15), 1, true);
          warpCanvas.addSlider(Strings.get("quality"), 0, 3, 1, 1, true);
					break;
				case 4: // pinch
					warpCanvas.clearSliders();
					warpCanvas.addSlider(Strings.get("radius"), 30, 200, warpRadius, 1, true);
					warpCanvas.addSlider(Strings.get("angle"), 0, 90, angle, 1, true);
          warpCanvas.addSlider(Strings.get("amount"), -10, 10, amount, 1, true);
          warpCanvas.addSlider(Strings.get("quality"), 0, 3, 1, 1, true);
					warpCanvas.setCenter(0.5f, 0.5f, (byte) 0);
					break;
			}
		}
		// the quality slider picks nearest, bilinear, bicubic or Lanczos sampling of the source canvas
		public static boolean applyWarp() {
			try {
				if (warpOps == null) {
					warpOps = new CanvasHolder();
				}
				switch (warpIndex) {
					case 0: { // water
						warpRadius = warpCanvas.getSliderValue(0);
						amplitude = warpCanvas.getSliderValue(1);
						wavelength = warpCanvas.getSliderValue(2);
						int mode = warpCanvas.getSliderValue(3);
						float centerX = warpCanvas.getCenterX();
						float centerY = warpCanvas.getCenterY();
						int waveRadius = warpRadius;
						// The amplitude slider value is divided by 10, so 3 gives 0.3.
						float waveAmplitude = amplitude / 10.0f;
						int waveLength = wavelength;
						ScreenRegion.ensureBuffer();
						int width = warpOps.canvas.mapWidth;
						int height = warpOps.canvas.mapHeight;
						float cx = warpOps.canvas.mapWidth * centerX;
						float cy = warpOps.canvas.mapHeight * centerY;
						// Falls back to the distance from the centre to the nearer of the top or
						// left edge when the radius is 0.
						if (waveRadius == 0) {
							waveRadius = (int) Math.min(cx, cy);
						}
						int radius2 = waveRadius * waveRadius;
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								float dx = x - cx;
								float dy = y - cy;
								float dist2 = dx * dx + dy * dy;
								if (dist2 > radius2) {
									ScreenRegion.pixels[x + y * width] = warpOps.canvas.getPixel(x, y);
								} else {
									float dist = (float) Math.sqrt(dist2);
									// The ripple phase follows distance over wavelength in radians
									// and fades linearly to 0 at the radius edge. Multiplying by
									// wavelength / dist turns the shift into a fraction of dx and
									// dy, and the centre pixel skips that division.
									float shift = waveAmplitude * (float) Math.sin(dist / waveLength * 6.2831855f - 1.0f) * ((waveRadius - dist) / waveRadius);
									if (dist != 0.0f) {
										shift *= waveLength / dist;
									}
									float srcX = x + dx * shift;
									float srcY = y + dy * shift;
									// Mode 0 truncates to the nearest pixel; modes 1 to 3 call the
									// canvas's interpolating samplers.
									switch (mode) {
										case 0:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.getPixel((int) srcX, (int) srcY);
											break;
										case 1:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBilinear(srcX, srcY);
											break;
										case 2:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBicubic(srcX, srcY);
											break;
										case 3:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleLanczos(srcX, srcY);
											break;
									}
								}
							}
						}
						break;
					}
					case 1: { // bulge
						warpRadius = warpCanvas.getSliderValue(0);
						int mode = warpCanvas.getSliderValue(1);
						float centerX = warpCanvas.getCenterX();
						float centerY = warpCanvas.getCenterY();
						// Here the radius slider is a strength. Divided by 100, a value of 150
						// gives 1.5, while the affected disc has a radius of min(cx, cy).
						float strength = warpRadius;
						ScreenRegion.ensureBuffer();
						int width = warpOps.canvas.mapWidth;
						int height = warpOps.canvas.mapHeight;
						float cx = warpOps.canvas.mapWidth * centerX;
						float cy = warpOps.canvas.mapHeight * centerY;
						float min = Math.min(cx, cy);
						float factor = strength / 100.0f;
						for (int y = 0; y < height; y++) {
							float dy = y - cy;
							for (int x = 0; x < width; x++) {
								float dx = x - cx;
								float falloff = 1.0f - (float) Math.sqrt(dx * dx + dy * dy) / min;
								if (falloff > 0.0f) {
									// Stretch is below 1 inside the disc, so pixels sample nearer
									// the centre, which magnifies it. For example, at half the
									// disc radius with factor 1.5, stretch is 1 - 1.5 * 0.25 =
									// 0.625, so a pixel 40 to the right of the centre samples 25
									// to the right.
									float stretch = 1.0f - factor * falloff * falloff;
									float offsetX = dx * stretch;
									float offsetY = dy * stretch;
									switch (mode) {
										case 0:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.getPixel((int) (offsetX + cx), (int) (offsetY + cy));
											break;
										case 1:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBilinear(offsetX + cx, offsetY + cy);
											break;
										case 2:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBicubic(offsetX + cx, offsetY + cy);
											break;
										case 3:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleLanczos(offsetX + cx, offsetY + cy);
											break;
									}
								} else {
									ScreenRegion.pixels[x + y * width] = warpOps.canvas.getPixel(x, y);
								}
							}
						}
						break;
					}
					case 2: { // sphere
						sphereRadiusX = warpCanvas.getSliderValue(0);
						// Both radii come from the single radius slider, so the sphere is circular
						// unless the value read is 0.
						sphereRadiusY = warpCanvas.getSliderValue(0);
						refractionIndex = warpCanvas.getSliderValue(1);
						int mode = warpCanvas.getSliderValue(2);
						float centerX = warpCanvas.getCenterX();
						float centerY = warpCanvas.getCenterY();
						float refraction = refractionIndex / 10.0f;
						int radiusX = sphereRadiusX;
						int radiusY = sphereRadiusY;
						ScreenRegion.ensureBuffer();
						int width = warpOps.canvas.mapWidth;
						int height = warpOps.canvas.mapHeight;
						float cx = width * centerX;
						float cy = height * centerY;
						if (radiusX == 0) {
							radiusX = width / 2;
						}
						if (radiusY == 0) {
							radiusY = height / 2;
						}
						int radiusX2 = radiusX * radiusX;
						int radiusY2 = radiusY * radiusY;
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								float dx = x - cx;
								float dy = y - cy;
								float dx2 = dx * dx;
								float dy2 = dy * dy;
								// This is the ellipse test dy² >= rY²(1 - dx²/rX²). Points on or
								// outside the ellipse keep their original pixel.
								if (dy2 >= radiusY2 - radiusY2 * dx2 / radiusX2) {
									ScreenRegion.pixels[x + y * width] = warpOps.canvas.getPixel(x, y);
								} else {
									float invRefraction = 1.0f / refraction;
									// Height of the sphere surface above the point, scaled by
									// rX·rY. It is 0 at the rim and largest at the centre.
									float z = (float) Math.sqrt((1.0f - dx2 / radiusX2 - dy2 / radiusY2) * (radiusX * radiusY));
									float z2 = z * z;
									// Bends the ray separately along x and along y with Snell's
									// law, asin(sin(incidence) / n), and steps back along the
									// refracted direction by the height. The acos, asin and pow
									// calls go through FillTool rather than java.lang.Math, whose
									// CLDC version lacks them.
									float angleX = (float) FillTool.acos(dx / Math.sqrt(dx2 + z2));
									float incidenceX = 1.5707964f - angleX;
									float srcX = x - (float) Math.tan(1.5707964f - angleX
											- (float) FillTool.asin(Math.sin(incidenceX) * invRefraction)) * z;
									float angleY = (float) FillTool.acos(dy / Math.sqrt(dy2 + z2));
									float incidenceY = 1.5707964f - angleY;
									float srcY = y - (float) Math.tan(1.5707964f - angleY
											- (float) FillTool.asin(Math.sin(incidenceY) * invRefraction)) * z;
									switch (mode) {
										case 0:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.getPixel((int) srcX, (int) srcY);
											break;
										case 1:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBilinear(srcX, srcY);
											break;
										case 2:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBicubic(srcX, srcY);
											break;
										case 3:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleLanczos(srcX, srcY);
											break;
									}
								}
							}
						}
						break;
					}
					case 3: { // marble
						scale = warpCanvas.getSliderValue(0);
						int mode = warpCanvas.getSliderValue(1);
						float marbleScale = scale;
						ScreenRegion.ensureBuffer();
						int width = warpOps.canvas.mapWidth;
						int height = warpOps.canvas.mapHeight;
						float[] offsetsX = new float[256];
						float[] offsetsY = new float[256];
						// Builds a 256-entry table of offsets on a circle whose radius is the
						// scale. For example, with scale 6, index 0 gives (0, 6) and index 64
						// gives (-6, 0).
						for (int i = 0; i < 256; i++) {
							float theta = 6.2831855f * i / 256.0f;
							offsetsX[i] = (float) (-marbleScale * Math.sin(theta));
							offsetsY[i] = (float) (marbleScale * Math.cos(theta));
						}
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								// Maps noise in -1..1 onto table indexes of roughly 0 to 254,
								// clamped to 0..255, so each pixel is displaced in a direction
								// chosen by the noise.
								int index = Noise.clamp255((int) (127.0f * (1.0f + Noise.noise(x / marbleScale, y / marbleScale))));
								float srcX = x + offsetsX[index];
								float srcY = y + offsetsY[index];
								switch (mode) {
									case 0:
										ScreenRegion.pixels[width * y + x] = warpOps.canvas.getPixel((int) srcX, (int) srcY);
										break;
									case 1:
										ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBilinear(srcX, srcY);
										break;
									case 2:
										ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBicubic(srcX, srcY);
										break;
									case 3:
										ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleLanczos(srcX, srcY);
										break;
								}
							}
						}
						break;
					}
					case 4: { // pinch
						warpRadius = warpCanvas.getSliderValue(0);
						angle = warpCanvas.getSliderValue(1);
						amount = warpCanvas.getSliderValue(2);
						int mode = warpCanvas.getSliderValue(3);
						float centerX = warpCanvas.getCenterX();
						float centerY = warpCanvas.getCenterY();
						float pinchRadius = warpRadius;
						// The amount slider runs -10..10, giving an exponent of 1..-1. Positive
						// values pull pixels in, negative values push pixels outward.
						float pinchAmount = amount / 10.0f;
						ScreenRegion.ensureBuffer();
						int width = warpOps.canvas.mapWidth;
						int height = warpOps.canvas.mapHeight;
						// The angle slider is divided by 10 to give radians of twist at the
						// centre, for example 60 gives 6.0. The twist falls off with the square of
						// (1 - distance) to nothing at the edge.
						float twist = angle / 10.0f;
						float cx = warpOps.canvas.mapWidth * centerX;
						float cy = warpOps.canvas.mapHeight * centerY;
						if (pinchRadius == 0.0f) {
							pinchRadius = Math.min(cx, cy);
						}
						float radius2 = pinchRadius * pinchRadius;
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								float dx = x - cx;
								float dy = y - cy;
								float dist2 = dx * dx + dy * dy;
								// The exact centre is left out because sin(0) raised to a negative
								// exponent has no finite value. Points beyond the radius are
								// copied unchanged.
								if (!(dist2 > radius2) && dist2 != 0.0f) {
									float dist = (float) Math.sqrt(dist2 / radius2);
									// Distance is normalised to the radius. For example, with
									// amount 5 (0.5) at half radius, sin(π/4)^-0.5 ≈ 1.19, so the
									// pixel samples about 19% farther out.
									float pinch = (float) FillTool.pow(Math.sin(1.5707963267948966 * dist), -pinchAmount);
									float px = dx * pinch;
									float py = dy * pinch;
									float falloff = 1.0f - dist;
									float rotation = twist * falloff * falloff;
									float sin = (float) Math.sin(rotation);
									float cos = (float) Math.cos(rotation);
									float srcX = cx + cos * px - sin * py;
									float srcY = cy + sin * px + cos * py;
									switch (mode) {
										case 0:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.getPixel((int) srcX, (int) srcY);
											break;
										case 1:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBilinear(srcX, srcY);
											break;
										case 2:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleBicubic(srcX, srcY);
											break;
										case 3:
											ScreenRegion.pixels[width * y + x] = warpOps.canvas.sampleLanczos(srcX, srcY);
											break;
									}
								} else {
									ScreenRegion.pixels[x + y * width] = warpOps.canvas.getPixel(x, y);
								}
							}
						}
						break;
					}
				}
				System.gc();
				// The title comes from the warp list, so warpMenu must still exist when this runs.
				warpCanvas.setTitle(warpMenu.getItemText(warpIndex));
				return true;
			} 
			catch (OutOfMemoryError e) {
				return false;
			}
		}
      	 /**
      	  * Rebuilds the adjustment sliders for adjustmentIndex, in the order applyAdjustment reads
      	  * them. The balance and opacity sliders start at 0 on every visit rather than at a
      	  * remembered value.
      	  */
      	 public static void setupAdjustmentOptions() {
		   switch(adjustmentIndex) {
			  case 0: // quantizer
				adjustmentCanvas.clearSliders();
        adjustmentCanvas.addSlider(Strings.get("num_colors"), 1, 1024,  numColors, 1, true);
        // The quantizer quality runs from 0 to 2. Modes 0 and 1 map each pixel to the nearest
        // palette entry, with a ColorMapper flag that is set only for 1, and mode 2 dithers.
        adjustmentCanvas.addSlider(Strings.get("quality"), 0, 2, 0, 1, true);
			  break;
			  case 1: // invert
				adjustmentCanvas.clearSliders();
        adjustmentCanvas.addSlider(Strings.get("r_channel"), 0, 1, redChannel, 1, false);
			  adjustmentCanvas.addSlider(Strings.get("g_channel"), 0, 1, greenChannel, 1, false);
  			adjustmentCanvas.addSlider(Strings.get("b_channel"), 0, 1, blueChannel, 1, false);
			  break;
			  case 2: // contrast
				adjustmentCanvas.clearSliders();
		    adjustmentCanvas.addSlider(Strings.get("value"), 10, 100, contrast, 1, true);
			  break;
				case 3: // brightness
				adjustmentCanvas.clearSliders();
		    adjustmentCanvas.addSlider(Strings.get("value"), -100, 100, brightness, 1, true);
			  break;
			  case 4: // sepia
				adjustmentCanvas.clearSliders();
			  break;
			  case 5: // posterize
				adjustmentCanvas.clearSliders();
		    adjustmentCanvas.addSlider(Strings.get("value"), 5, 50, posterizeLevels, 1, true);
			  break;
         case 6: // balance
        adjustmentCanvas.clearSliders();
        adjustmentCanvas.addSlider(Strings.get("r_channel"), -255, 255, 0, 1, true);
        adjustmentCanvas.addSlider(Strings.get("g_channel"), -255, 255, 0, 1, true);
  			adjustmentCanvas.addSlider(Strings.get("b_channel"), -255, 255, 0, 1, true);
        break;
         case 7: // sharpen
        adjustmentCanvas.clearSliders();
        adjustmentCanvas.addSlider(Strings.get("value"), 1, 8, sharpenAmount, 1, true);
			  break;
         case 8: // opacity
        adjustmentCanvas.clearSliders();
        adjustmentCanvas.addSlider(Strings.get("value"), -128, 128,  0, 1, true);
			  break;
        }
		 }
		/**
		 * Copies the current selection into ScreenRegion, then runs the chosen adjustment with the
		 * slider values, saving the remembered ones. It sets the preview title from the
		 * adjustments list and returns false only on OutOfMemoryError.
		 */
		public static boolean applyAdjustment() {
			try {
				if(adjustmentFilters == null) {
					adjustmentFilters = new Filters();
				}
        // The capture spans the selection inclusively: width is right - left + 1 and height is
        // bottom - top + 1.
        ScreenRegion.capture(editorCanvas.selection.left, editorCanvas.selection.top, editorCanvas.selection.right - editorCanvas.selection.left + 1, editorCanvas.selection.bottom - editorCanvas.selection.top + 1);
		switch(adjustmentIndex) {
			case 0: {
            numColors = adjustmentCanvas.getSliderValue(0);
            int mode = adjustmentCanvas.getSliderValue(1);
            int nColors = numColors;
            int width = ScreenRegion.width;
            int height = ScreenRegion.height;
            int y;
            int x;
            switch (mode) {
              case 0:
              case 1: {
                ColorMapper mapper = new ColorMapper(ScreenRegion.pixels, width, height, nColors, mode == 1, true);
                int colors[] = mapper.getPalette();
       
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        // Each pixel is replaced by the palette colour whose index ColorMapper
                        // returns for it.
                        ScreenRegion.pixels[x + y * width] = colors[mapper.mapColor(ScreenRegion.pixels[x + y * width])];
                    }
                }
                break;
              }
              // Mode 2 dithers the selection to the computed palette (Floyd-Steinberg), so it
              // returns early with its own title update.
              case 2: {
                ColorMapper mapper = new ColorMapper(ScreenRegion.pixels, width, height, nColors, false, true); 
                ImageFilters.floydSteinbergDither(mapper.getPalette());
                System.gc();
                adjustmentCanvas.setTitle(adjustmentsMenu.getItemText(adjustmentIndex));
                return true;
              }
            }
				System.gc();
				break;
			}
			case 1:
			    redChannel = adjustmentCanvas.getSliderValue(0);
			    greenChannel = adjustmentCanvas.getSliderValue(1);
			    blueChannel = adjustmentCanvas.getSliderValue(2);
					// Slider value 1 inverts that channel and 0 leaves it alone.
					Filters.invert(redChannel == 1, greenChannel == 1, blueChannel == 1);
			  	break;
			case 2:
				contrast = adjustmentCanvas.getSliderValue(0);
				// The slider runs 10 to 100, giving a factor of 1.0 to 10.0. The default 15 gives
				// 1.5.
				Filters.adjustContrast(contrast / 10.0f);
				break;
			case 3:
				brightness = adjustmentCanvas.getSliderValue(0);
				Filters.brighten(brightness);
				break;
			case 4: 
				Filters.sepia();
				break;
			case 5:
				posterizeLevels = adjustmentCanvas.getSliderValue(0);
				Filters.posterize(posterizeLevels);
				break;
             case 6:
            Filters.shiftChannels(adjustmentCanvas.getSliderValue(0), adjustmentCanvas.getSliderValue(1), adjustmentCanvas.getSliderValue(2));
             break;
		   case 7:
            sharpenAmount = adjustmentCanvas.getSliderValue(0);
				// The slider runs 1 to 8 and is halved, so the default 2 gives a strength of 1.0.
				Filters.sharpen(sharpenAmount / 2.0f);
				break;
          case 8:
            // The opacity slider value, from -128 to 128, is passed as it is.
            Filters.setAlpha(adjustmentCanvas.getSliderValue(0));
            break;
		}
		System.gc();
		adjustmentCanvas.setTitle(adjustmentsMenu.getItemText(adjustmentIndex));
		return true;
		} 
catch (OutOfMemoryError e) {
	return false;
}
}
	/**
	 * Rebuilds the effect preview sliders for effectIndex, in the order applyEffect reads them.
	 * Effects with no parameters just clear the sliders. Parameters shared with other screens are
	 * clamped to this slider's range, as with scale for crystallize and contour.
	 */
	public static void setupEffectOptions() {
  	switch (effectIndex) {
			case 0: // oil painting
				effectCanvas.clearSliders();
	  		// Brush size and smoothness become the two arguments to ImageFilters.modeFilter.
	  		effectCanvas.addSlider(Strings.get("brush"), 1, 6, brushSize, 1, true);
		    effectCanvas.addSlider(Strings.get("smootnes"), 1, 10, smoothness, 1, true);
			  break;
			case 1:
				effectCanvas.clearSliders();
			  break;
			case 2:
				effectCanvas.clearSliders();
		    effectCanvas.addSlider(Strings.get("angle"), 0, 90, angle, 1, true);
			  break;
			case 3:
		  	effectCanvas.clearSliders();
		    effectCanvas.addSlider(Strings.get("radius"), 1, 6, radius, 1, true);
			  break;
			case 4:
				effectCanvas.clearSliders();
				effectCanvas.addSlider(Strings.get("angle"), 0, 90, angle, 1, true);
				break;
			case 5:
				effectCanvas.clearSliders();
				effectCanvas.addSlider(Strings.get("radius"), 1, 6, radius, 1, true);
				break;
			case 6: // crystallize
				effectCanvas.clearSliders();
				effectCanvas.addSlider(Strings.get("grid"), 1, 4, gridSize, 1, false);
				effectCanvas.addSlider(Strings.get("scale"), 3, 20, Math.max(scale, 3), 1, true);
				effectCanvas.addSlider(Strings.get("fade_edges"), 0, 1, fadeEdges, 1, false);
				effectCanvas.addSlider(Strings.get("randomness"), 0, 10, randomness, 1, true);
				break;
			case 7: // smear
				effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("shape"), 0, 3, shape, 1, false);
		    effectCanvas.addSlider(Strings.get("distance"), 1, 20, distance, 1, true);
		    effectCanvas.addSlider(Strings.get("angle"), 0, 90, angle, 1, true);
			  break;
			case 8: // median
				effectCanvas.clearSliders();
			  break;
			case 9: // chrome
				effectCanvas.clearSliders();
			  break;
			case 10: // threshold
			  effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("lower_threshold"), 1, 128, lowerThreshold, 1, true);
		    effectCanvas.addSlider(Strings.get("upper_threshold"), 1, 255, upperThreshold, 1, true);
			  break;
			case 11: // solarize
				effectCanvas.clearSliders();
				break;
			case 12: // dither
				effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("levels"), 2, 32, levels, 1, true);
		    effectCanvas.addSlider(Strings.get("color"), 0, 1, colorFlag, 1, false);
			  break;
			case 13:
				effectCanvas.clearSliders();
			  break;
			case 14: // zoom blur
  			effectCanvas.clearSliders();
	  		// The zoom blur radius steps by 5 from 10 to 100.
	  		effectCanvas.addSlider(Strings.get("radius"), 10, 100, zoomBlurRadius, 5, true);
		    break;
			case 15: // diffusion
				effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("levels"), 2, 32, levels, 1, true);
		    effectCanvas.addSlider(Strings.get("color"), 0, 1, colorFlag, 1, false);
			      break;
			case 16: // contour
				effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("levels"), 2, 32, levels, 1, true);
		    effectCanvas.addSlider(Strings.get("scale"), 3, 20, Math.max(scale, 3), 1, true);
			      break;
			case 17: // red eye remove
				effectCanvas.clearSliders();
	  		effectCanvas.addSlider(Strings.get("tolerance"), 20, 100, tolerance, 2, true);
		    effectCanvas.addSlider(Strings.get("saturation"), 20, 100, saturation, 2, true);
			      break;
			case 18: // minimum
				effectCanvas.clearSliders();
			  break;
		}
	}
		/**
		 * Copies the selection into ScreenRegion, then runs the chosen effect on it with the
		 * current slider values, saving the remembered ones. It sets the preview title from the
		 * effects list. On OutOfMemoryError it releases the captured pixels before returning
		 * false.
		 */
		public static boolean applyEffect() {
			try {
				if (effectFilters == null) {
					effectFilters = new ImageFilters();
				}
        ScreenRegion.capture(editorCanvas.selection.left, editorCanvas.selection.top, editorCanvas.selection.right - editorCanvas.selection.left + 1, editorCanvas.selection.bottom - editorCanvas.selection.top + 1);
				switch (effectIndex) {
					case 0: // oil painting
						brushSize = effectCanvas.getSliderValue(0);
						smoothness = effectCanvas.getSliderValue(1);
						ImageFilters.modeFilter(brushSize, smoothness);
						break;
					case 1: // edge detect
						ImageFilters.sobelEdges();
						break;
					case 2: // emboss
						angle = effectCanvas.getSliderValue(0);
						ImageFilters.emboss(angle);
						break;
					case 3: // frosted glass
						radius = effectCanvas.getSliderValue(0);
						ImageFilters.frostedGlass(radius);
						break;
					case 4: // relief
						angle = effectCanvas.getSliderValue(0);
						ImageFilters.colorEmboss(angle);
						break;
					case 5: // gaussian blur
						radius = effectCanvas.getSliderValue(0);
						ImageFilters.slidingWindowBlur(radius);
						break;
					case 6: // crystallize
						gridSize = effectCanvas.getSliderValue(0);
				    scale = effectCanvas.getSliderValue(1);
				    fadeEdges = effectCanvas.getSliderValue(2);
						randomness = effectCanvas.getSliderValue(3);
						// The fade-edges slider is 0 or 1 and is turned into a boolean.
						effectFilters.renderVoronoi(gridSize, scale, fadeEdges == 1, randomness);
						break;
					case 7: // smear
						shape = effectCanvas.getSliderValue(0);
						distance = effectCanvas.getSliderValue(1);
						angle = effectCanvas.getSliderValue(2);
						ImageFilters.paintStrokes(shape, distance, angle);
						break;
					case 8: // median
						effectFilters.medianFilter();
						break;
					case 9: // chrome
						effectFilters.sinusoidalTone();
						break;
					case 10: // threshold
						lowerThreshold = effectCanvas.getSliderValue(0);
						upperThreshold = effectCanvas.getSliderValue(1);
						ImageFilters.applyLuminanceMask(lowerThreshold, upperThreshold);
						break;
					case 11: // solarize
						effectFilters.triangleTone();
						break;
					case 12: // dither
						levels = effectCanvas.getSliderValue(0);
						colorFlag = effectCanvas.getSliderValue(1);
						// Slider value 1 for colour selects the colour variant.
						effectFilters.orderedDither(colorFlag == 1, levels);
						break;
					case 13: // floyd steinberg dither to black and white
						int[] pal = { -16777216, -1 };
						ImageFilters.floydSteinbergDither(pal);
						break;
					case 14: // zoom blur
						zoomBlurRadius = effectCanvas.getSliderValue(0);
						ImageFilters.zoomBlur(zoomBlurRadius);
						break;
					case 15: // diffusion
						levels = effectCanvas.getSliderValue(0);
						colorFlag = effectCanvas.getSliderValue(1);
						ImageFilters.diffuseQuantize(colorFlag == 1, levels);
						break;
					case 16: // contour
						levels = effectCanvas.getSliderValue(0);
						scale = effectCanvas.getSliderValue(1);
						ImageFilters.posterizeEdges(levels, scale);
						break;
					case 17: // red eye remove
						tolerance = effectCanvas.getSliderValue(0);
						saturation = effectCanvas.getSliderValue(1);
						effectFilters.removeRedEye(tolerance, saturation);
					break;
					case 18: // minimum
						ImageFilters.erode();
						break;
				}
				System.gc();
				effectCanvas.setTitle(effectsMenu.getItemText(effectIndex));
				return true;
			} 
			catch (OutOfMemoryError e) {
				// Dropping the captured buffer lets the collection reclaim it, so the editor is
				// usable again after a failed preview.
				ScreenRegion.pixels = null;
				System.gc();
				return false;
			}
		}
		/**
		 * Rotates the image with the preview's slider values, straight away when rotate is chosen.
		 * It returns false on OutOfMemoryError so the other menu stays on screen.
		 */
		public static boolean applyRotate() {
			try {
				// The angle is in degrees, 0–360. The centre is given as 0.5, a relative position.
				// The second slider switches cutting on or off and is kept for the next rotate.
				cutRotate = rotateCanvas.getSliderValue(1);
				ImageEditor.rotate(rotateCanvas.getSliderValue(0), 0.5, rotateCanvas.getSliderValue(1) == 1);
				System.gc();
				return true;
			} catch (OutOfMemoryError e) {
				return false;
			}
		}
}
