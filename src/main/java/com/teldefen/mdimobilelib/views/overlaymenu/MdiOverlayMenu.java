package com.teldefen.mdimobilelib.views.overlaymenu;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Slide-in overlay menu: a background image, a main toggle button along one edge and button pages
 * built from XML. Call init() before layout; positions are recomputed on every onLayout.
 */
public class MdiOverlayMenu extends LinearLayout implements View.OnClickListener, Animator.AnimatorListener
{

	// Fields
	private static long _debugClickThreshold = 300;
	/**
	 * A main-button tap sequence counts only while each tap lands within _debugClickThreshold ms
	 * of the previous one; reaching this count fires debugEngaged instead of a toggle.
	 */
	private static int _debugNumClicksNeeded = 7;
	private int _debugClickCount = 0;
	private Time _lastDebugClickTime;
	private Handler _menuToggleTimeoutHandler;

	/**
	 * Starts OPEN so the hideMenu(false) in the first onLayout is not skipped and moves the menu
	 * to its closed position.
	 */
	private MenuState _menuState = MenuState.OPEN;
	private IMdiOverlayMenuDelegate _delegate;
	private Rect _mainBtnFrame;
	private Point _originalBGSize;
	private Point _menuOpenPos;
	private Point _menuClosedPos;
	private ImageButton _mainButton;
	private String _orientation;
	private List<ImageButton> _buttons;
	List<TableLayout> _pages;
	private int _buttonAreaWidth;
	private int _buttonAreaHeight;
	private int _buttonsPerPage;
	private Point _suggestedButtonSize;
	private int _hPadding;
	private int _vPadding;
	private File _imageFolder;
	private String _resPackageName;
	private Boolean _loadImagesFromRes = false;
	private XmlDom _xmlData;
	private String _filter;
	private boolean _showGuides;

	public enum MenuState { OPEN, CLOSED }

	
	// Constructor
	public MdiOverlayMenu(Context context)
	{
		super(context);
		
		_menuOpenPos = new Point(0, 0);
		_menuClosedPos = new Point(0, 0);
	}

	
	public MdiOverlayMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		_menuOpenPos = new Point(0, 0);
		_menuClosedPos = new Point(0, 0);
	}

	
	// init() - Sets up the view
	public void init(IMdiOverlayMenuDelegate delegate, XmlDom xmlData, Boolean loadImagesFromRes, String resPackageName, String filter)
	{
		// Set properties
		MdiUtils.log(this, "init");
		_delegate = delegate;
		_xmlData = xmlData;
		// Accepted values are "top", "bottom", "left" and "right"; any other text leaves the first
		// page and main button unadded in _createPages.
		XmlDom orientationTag = xmlData.tag("orientation");
		_orientation = (orientationTag != null) ? orientationTag.text() : null;
		if (_orientation == null)
			_orientation = "bottom"; // Default
		_loadImagesFromRes = loadImagesFromRes;
		_resPackageName = resPackageName;
		_filter = filter;
		XmlDom showGuidesTag = xmlData.tag("showGuides");
		// Both tag spellings are accepted; only "1" or "true" (any case) turn on the tinted guide
		// backgrounds.
		if (showGuidesTag == null)
			showGuidesTag = xmlData.tag("showGuide");
		if (showGuidesTag != null) {
			if (showGuidesTag.text().toLowerCase().equals("1") || showGuidesTag.text().toLowerCase().equals("true"))
				_showGuides = true;
		}
		_imageFolder = new File(getContext().getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");
		Point screenSize = getPortraitScreenSize();

		// Set the background
		Bitmap backgroundImage = null;
		if (_loadImagesFromRes == false) {
			MdiUtils.log(this, "Loading images from downloaded files");
			backgroundImage = _loadImage(xmlData.tag("imagePath").text());
		}
		// A null downloaded background makes the menu switch permanently to resources, so button
		// images later load from res as well and the two sets are not mixed.
		if (_loadImagesFromRes == true || backgroundImage == null) {
			MdiUtils.log(this, "Loading images from res");
			// Load the background image
			int resId = MdiUtils.getResIdFromImagePath(xmlData.tag("imagePath").text(), getContext(), _resPackageName);
			backgroundImage = BitmapFactory.decodeResource(getResources(), resId);
			if (_loadImagesFromRes == false) {
				MdiUtils.log(this, "There was a problem with the downloaded images, starting fresh..");
				_loadImagesFromRes = true;
			}
		}

		if (backgroundImage != null) {
			// Set the original background size
			_originalBGSize = new Point(backgroundImage.getWidth(), backgroundImage.getHeight());

			// Resize the background to a reasonable screen width
			float aspectRatio = (float)backgroundImage.getWidth() / (float)backgroundImage.getHeight();
			// Scaled to the portrait screen width, keeping the aspect ratio; for example, a
			// 1000x250 image on a 720-wide screen becomes 720x180.
			Bitmap resizedBG = Bitmap.createScaledBitmap(backgroundImage, screenSize.x, (int)(screenSize.x / aspectRatio), true);

			// Set the background
			setBackgroundDrawable(new BitmapDrawable(getResources(), resizedBG));

			// Occupy the menu
			_initButtons();

			// Separate the menu into pages
			_createPages();
		} else {
			MdiUtils.log(this, "Menu cannot be created - background image failed to load!");
		}
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	}


	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Now that the menu has its size, recalculate the open and closed positions.
		_calcMenuPositions();
		// Runs on every layout pass, so the menu snaps closed without animation whenever it is
		// laid out again and notifies the delegate only if it was open.
		hideMenu(false); // Move the menu out of view (according to orientation)
	}
	
	
	// Occupies the ImageButtons
	private void _initButtons()
	{
		List<XmlDom> buttonList = _xmlData.child("menu").tags("item");
		_buttons = new ArrayList<>();
		
		// For each button in the list, process it and add it to the _buttons array
		for (XmlDom buttonKv : buttonList) {
			// See if this image should be added based on the filter
			if (_filter != null) {
				String filterTag = buttonKv.attr("filter");
				// A button with a non-empty filter attribute appears only when it equals _filter;
				// buttons without the attribute always appear.
				if (filterTag.equals("") == false && filterTag != null) {
					if (filterTag.equals(_filter) == false) {
						continue; // filter on this image - don't add it to the menu
					}
				}
			}
			// Create the button view
			ImageButton button = new ImageButton(getContext());
			button.setBackgroundColor(android.graphics.Color.TRANSPARENT);

			// Set properties
			button.setTag(buttonKv.text("linkUri"));
			button.setOnClickListener(this);
			
			// Create a States list for the "normal" and "pressed" state
			StateListDrawable states = new StateListDrawable();
			
			// Try to add the pressed state
			String pressedPath = buttonKv.text("touchedImagePath");
			if (pressedPath != null && !pressedPath.equals("")) {
				Bitmap pressedBmp = _loadImage(pressedPath);
				if (pressedBmp != null) {
					BitmapDrawable pressedButton = new BitmapDrawable(getResources(), pressedBmp);
					states.addState(new int[]{ android.R.attr.state_pressed }, pressedButton);
				}
			}

			// Add the normal state
			Bitmap normalBmp = _loadImage(buttonKv.text("imagePath"));
			if (normalBmp != null) {

				// Save the suggested button size
				_suggestedButtonSize = new Point(normalBmp.getWidth(), normalBmp.getHeight());

				BitmapDrawable normalButton = new BitmapDrawable(getResources(), normalBmp);
				// The empty state set matches every state, so it must come after the pressed state
				// or the pressed image would never be chosen.
				states.addState(new int[]{}, normalButton);
			}

			// Set the button icon
			button.setImageDrawable(states);
			_buttons.add(button);
		}
	}
	
	// Returns the screen size; gives the width and height from a portrait view
	// Result: Point.x == width, Point.y == height
	private Point getPortraitScreenSize()
	{
		// Query the default display to figure out how big the screen is.
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		// We always want portrait, so basically re-orient if the screen came back oddly
		if (screenSize.x > screenSize.y) {
			int temp = screenSize.x;
			screenSize.x = screenSize.y;
			screenSize.y = temp;
		}
		
		return screenSize;
	}

	
	@Override
	public void onClick(View sender)
	{
		// See if it was the main button that was pressed
		if (sender.getId() == 2000) {
			// The first tap starts the count and schedules a toggle; each later tap within the
			// threshold cancels and reschedules it, so the toggle happens once after the taps
			// stop.
			if (_menuToggleTimeoutHandler == null) {
				_debugClickCount = 1;
				_menuToggleTimeoutHandler = new Handler();

				// Timeout to toggle the menu
				final MdiOverlayMenu menu = this;
				_menuToggleTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						menu.toggleMenu();
						menu._debugClickCount = 0;
						menu._menuToggleTimeoutHandler = null;
					}
				}, _debugClickThreshold);

			} else {
				_debugClickCount++;
				MdiUtils.log("clicks: " + _debugClickCount);
				_menuToggleTimeoutHandler.removeCallbacksAndMessages(null); // Cancel the hide/reset timeout

				// Timeout to toggle the menu
				final MdiOverlayMenu menu = this;
				_menuToggleTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						menu.toggleMenu();
						menu._debugClickCount = 0;
						menu._menuToggleTimeoutHandler = null;
					}
				}, _debugClickThreshold);

				// Did we reach our magic number?
				if (_debugClickCount >= _debugNumClicksNeeded) {
					_delegate.debugEngaged(this);
					_debugClickCount = 0;
					_menuToggleTimeoutHandler.removeCallbacksAndMessages(null); // Cancel the hide/reset timeout
					_menuToggleTimeoutHandler = null;
				}
			}
			return;
		}
		
		// Notify the delegate that this link was engaged
		_delegate.buttonEngaged(this, (String)sender.getTag());
	}
	
	
	// Break up the buttons into pages
	private void _createPages()
	{
		// Builds pages only once, even if called again.
		if (_pages != null) {
			return;
		}

		if (getBackground() == null) {
			MdiUtils.log(this, "The menu could not be initialized; Background is null!");
			return;
		}
		
		_pages = new ArrayList<>();
		Point screenSize = getPortraitScreenSize();
		int availWidth = getBackground().getMinimumWidth();
		int availHeight = getBackground().getMinimumHeight();

		// Get the padding
		XmlDom padding = _xmlData.tag("menu").tag("itemPadding");
		// Padding attributes are fractions of the background size, such as 0.05 for 5%.
		float hPaddingPercent = Float.parseFloat(padding.attr("horizontal"));
		_hPadding = (int)(availWidth * hPaddingPercent);
		float vPaddingPercent = Float.parseFloat(padding.attr("vertical"));
		_vPadding = (int)(availHeight * vPaddingPercent);
		
		// Determine how many buttons should fit on a row
		ImageButton sampleBtn = _buttons.get(_buttons.size() - 1);
		float btnAspect = (float)sampleBtn.getDrawable().getMinimumHeight() / (float)sampleBtn.getDrawable().getMinimumWidth();
		// Columns use the unscaled background width. For example, a 1000px background, 180px
		// buttons and 20px padding give round(1000/200) = 5 across.
		int numBtnsAcross = Math.round((float)_originalBGSize.x / (_suggestedButtonSize.x + _hPadding));
		
		// Determine the size of the menu as a whole
		int menuWidth = Math.min(availWidth, screenSize.x);
		float bgAspect = (float)availHeight / (float)availWidth; // heightOverWidth
		int menuHeight = (int)(menuWidth * bgAspect);
		XmlDom frame = _xmlData.tag("frame");
		float pctWidth = Float.parseFloat(frame.attr("width"));
		int mainBtnWidth = (int) Math.floor(menuWidth * pctWidth);
		float pctHeight = Float.parseFloat(frame.attr("height"));
		int mainBtnHeight = (int) Math.floor(menuHeight * pctHeight);
		float pctX = Float.parseFloat(frame.attr("x"));
		int x = (int)(menuWidth * pctX);
		float pctY = Float.parseFloat(frame.attr("y"));
		int y = (int)(menuHeight * pctY);
		
		// Set the frame based on orientation - "top" and "bottom" always have y = 0; "left" and "right" always have x = 0;
		if (_orientation.equals("top") || _orientation.equals("bottom")) {
			// The main button sits flush against the menu edge that stays visible when closed, so
			// only its position along that edge is used.
			y = 0;
		} else {
			x = 0;
		}
		_mainBtnFrame = new Rect(x, y, x + mainBtnWidth, y + mainBtnHeight);
		
		// Determine the size of each button area
		availWidth = menuWidth - _hPadding;
		availHeight = menuHeight - _vPadding;
		if (_orientation.equals("top") || _orientation.equals("bottom")) {
			availHeight = availHeight - mainBtnHeight;
		} else {
			availWidth = availWidth - mainBtnWidth;
		}
		// Each cell takes an equal share of the remaining width plus the padding back, and its
		// height follows the button image's aspect ratio.
		_buttonAreaWidth = (availWidth / numBtnsAcross) + _hPadding;
		_buttonAreaHeight = ((int)(_buttonAreaWidth * btnAspect)) + _vPadding;
		
		// Determine how many button can fit on one page and how many pages we need
		int numRowsPerPage = Math.round((float)availHeight / _buttonAreaHeight);
		_buttonsPerPage = numBtnsAcross * numRowsPerPage;
		// Rounding up adds a partial last page; for example, 11 buttons at 8 per page give 2
		// pages.
		int numPages = (int) Math.ceil((float)_buttons.size() / (float)_buttonsPerPage);
		int maxRows = 0;
		for (int i = 0; i < numPages; i++) {
			// Create a TableLayout for this page
			TableLayout page = _createPage(i, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Fill the page row by row
			int numRows = 0;
			TableRow row = null;
			for (int b = 0; b < _buttonsPerPage; b++) {
                int btnIndex = (b + (i*_buttonsPerPage));
                // Stops filling the last page once the buttons run out.
                if (btnIndex > _buttons.size() - 1) {
					break;
				}
                
				// A new row starts every numBtnsAcross buttons.
				if (b % numBtnsAcross == 0) {
					row = new TableRow(page.getContext());
                    row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
					row.setGravity(Gravity.CENTER | Gravity.CLIP_VERTICAL);
					page.addView(row, LayoutParams.MATCH_PARENT, _buttonAreaHeight);
					numRows++;
				}
				
				// Size the button
				ImageButton button = _buttons.get(btnIndex);
				button.setLayoutParams(new TableRow.LayoutParams(_buttonAreaWidth, _buttonAreaHeight, 0.0f));
				button.setAdjustViewBounds(true);

				// Add the button to the page
				row.addView(button);
			}

			// Add the page to the array of pages
			_pages.add(page);

			// Save number of rows
			if (numRows > maxRows)
				maxRows = numRows;
		}
		
		// Create the Layout that will house the pager and main button
		RelativeLayout mainLayout = new RelativeLayout(getContext());
		if (_orientation.equals("top") || _orientation.equals("bottom")) {
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		mainLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		// Create the main button, set its properties
		_mainButton = new ImageButton(getContext());
		_mainButton.setVisibility(View.VISIBLE);
		_mainButton.setBackgroundColor(_showGuides ? 0x33ff0000 : android.graphics.Color.TRANSPARENT);
		_mainButton.setOnClickListener(this);
		_mainButton.setId(2000);
		
		// Create the JustForSize spacer
		View justForScale = new View(getContext());
		justForScale.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		justForScale.setId(1999);
		RelativeLayout.LayoutParams justForScaleParams;
		if (_orientation.equals("top") || _orientation.equals("bottom")) {
			justForScaleParams = new RelativeLayout.LayoutParams(_mainBtnFrame.left, mainBtnHeight);
		} else {
			justForScaleParams = new RelativeLayout.LayoutParams(0, _mainBtnFrame.top);
		}
		justForScaleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		justForScaleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		justForScale.setLayoutParams(justForScaleParams);
		
		// Position the button so it is to the right of JustForSize for "top" or "bottom" orientations (or below it otherwise)
		RelativeLayout.LayoutParams mainButtonParams = new RelativeLayout.LayoutParams(mainBtnWidth, mainBtnHeight);
		if (_orientation.equals("top") || _orientation.equals("bottom")) {
			mainButtonParams.addRule(RelativeLayout.RIGHT_OF, justForScale.getId());
		} else {
			mainButtonParams.addRule(RelativeLayout.BELOW, justForScale.getId());
		}
		_mainButton.setLayoutParams(mainButtonParams);
		
		// Add the button to the layout
		mainLayout.addView(justForScale);
		mainLayout.addView(_mainButton);
		
		// Lastly, add the main button AND the first page to this view, ordered according to the orientation.
		if (_orientation.equals("top")) {
			setOrientation(VERTICAL);
			addView(_pages.get(0));
			addView(mainLayout);
			setGravity(Gravity.BOTTOM);
		} else if (_orientation.equals("bottom")) {
			setOrientation(VERTICAL);
			addView(mainLayout);
			addView(_pages.get(0));
		} else if (_orientation.equals("left")) {
			setOrientation(HORIZONTAL);
			RelativeLayout container = new RelativeLayout(getContext());
			container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.addView(_pages.get(0));
			addView(container);
			addView(mainLayout);
		} else if (_orientation.equals("right")) {
			setOrientation(HORIZONTAL);
			addView(mainLayout);
			RelativeLayout container = new RelativeLayout(getContext());
			container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.addView(_pages.get(0));
			addView(container);
			setGravity(Gravity.LEFT);
		}
	}
	
	// Create and size a particular page, based on the parameters that have been set.
	private TableLayout _createPage(Integer index, int width, int height)
	{
		TableLayout page = new TableLayout(getContext());
        page.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		page.setTag(index);
		page.setBackgroundColor(_showGuides ? 0x330000ff : android.graphics.Color.TRANSPARENT);
		// Return the page
		return page;
	}

	
	private void _calcMenuPositions()
	{
		// Sanity
		if (_mainBtnFrame == null) {
			return;
		}
		
		Point screenSize = getPortraitScreenSize();
		
		// Calc the OPEN and CLOSED menu positions based on orientation
		if (_orientation.equals("top")) {
			// When closed, only the main-button strip stays on screen and the rest of the menu
			// sits above the top edge.
			_menuClosedPos.y = 0 - (getHeight() - _mainBtnFrame.height()); // Top of menuView - main button height
			_menuOpenPos.y = 0;
			_menuClosedPos.x = 0;
			_menuOpenPos.x = 0;
			
			// Move the menu horizontally to line up with main button
			if (getX() != _menuClosedPos.x) {
				setX(_menuClosedPos.x);
			}
			
		} else if (_orientation.equals("bottom")) {
		
			if ( _resPackageName.equals("com.dravotec.tennesseelottery") )
			{
			
				_menuClosedPos.y = screenSize.y - _mainBtnFrame.height() - 60;
				_menuOpenPos.y = screenSize.y - getHeight() - 60;
			}
			else
			{
				_menuClosedPos.y = screenSize.y - _mainBtnFrame.height();
				_menuOpenPos.y = screenSize.y - getHeight();
				
			}
			_menuOpenPos.x = 0;
			_menuClosedPos.x = 0;
			
			// Move the menu horizontally to line up with main button
			if (getX() != _menuClosedPos.x) {
				setX(_menuClosedPos.x);
			}

		} 
		else if (_orientation.equals("left")) {
			// The closed x moves the menu left until only the main button's width remains on
			// screen; left and right menus are centred vertically.
			_menuClosedPos.x = -getWidth() + _mainBtnFrame.width();
			_menuOpenPos.x = 0;
			_menuClosedPos.y = (int)((screenSize.y - getHeight()) / 2.0);
			_menuOpenPos.y = _menuClosedPos.y;

			// Move the menu vertically if needed
		    if (getY() != _menuClosedPos.y) {
				setY(_menuClosedPos.y);
			}

		} else if (_orientation.equals("right")) {
			_menuClosedPos.x = screenSize.x - _mainBtnFrame.width();
			_menuOpenPos.x = screenSize.x - getWidth();
			_menuClosedPos.y = (int)((screenSize.y - getHeight()) / 2.0);
			_menuOpenPos.y = _menuClosedPos.y;

			// Move the menu vertically if needed
			if (getY() != _menuClosedPos.y) {
				setY(_menuClosedPos.y);
			}

		}
		
		// If orientation is "top", offset the menu so there's minimal room between the main button and the pages
		if (_orientation.equals("top")) {
			// Pulls the open menu up by the gap above the first page, less half the vertical
			// padding, but never below zero.
			int spacer = (_pages.get(0).getTop() - (_vPadding / 2));
			if (spacer < 0)
				spacer = 0;
			_menuOpenPos.y = 0 - spacer;
		} else if (_orientation.equals("bottom")) {
			// The open height covers only the first page and the main button, so the menu's total
			// height is not used for bottom menus. The closed position's offset applies here too.
			int spacer = (_pages.get(0).getHeight() + _mainBtnFrame.height());
			_menuOpenPos.y = screenSize.y - spacer - (_resPackageName.equals("com.dravotec.tennesseelottery") ? 60 : 0);
		}
	}

	
	public boolean isOpen()
	{
		if (_menuState == MenuState.OPEN) {
			return true;
		}
		return false;
	}
	
	
	public void toggleMenu()
	{
		Log.d("", "toggleMenu");
		if (_menuState == MenuState.CLOSED) {
			showMenu(true);
		} else if (_menuState == MenuState.OPEN) {
			hideMenu(true);
		} else {
			showMenu(true); // default
		}
	}
	
	
	public void hideMenu(Boolean animate)
	{
		Log.d("", "hideMenu");
		// These guards prevent repeated delegate callbacks and animations when the menu is already
		// in the requested state.
		if (_menuState == MenuState.CLOSED) { // if already closed, just return
			return;
		}
		// The state is set before the animation starts; onAnimationEnd reads it to decide which
		// "did" callback to send.
		_menuState = MenuState.CLOSED;

		_delegate.menuWillHide(this);

		if (animate == false) {
			this.setY(_menuClosedPos.y);
			this.setX(_menuClosedPos.x);
			_delegate.menuDidHide(this);
		} else {
			if (_orientation.equals("top") || _orientation.equals("bottom"))
				this.animate().y(_menuClosedPos.y).setListener(this);
			else
				this.animate().x(_menuClosedPos.x).setListener(this);
		}
	}
	
	
	public void showMenu(Boolean animate)
	{
		Log.d("", "showMenu");
		if (_menuState == MenuState.OPEN) {
			return;
		}
		_menuState = MenuState.OPEN;

		_delegate.menuWillShow(this);

		if (animate == false) {
			this.setY(_menuOpenPos.y);
			this.setX(_menuOpenPos.x);
			_delegate.menuDidShow(this);
		} else {
			if (_orientation.equals("top") || _orientation.equals("bottom"))
				this.animate().y(_menuOpenPos.y).setListener(this);
			else
				this.animate().x(_menuOpenPos.x).setListener(this);
		}
	}
	
	
	private Bitmap _loadImage(String path)
	{
		// Return the requested image
		if (_loadImagesFromRes == true) {
			return _loadImageFromRes(path);
		} else {
			return _loadImageFromImageFolder(path);
		}
	}
	
	
	private Bitmap _loadImageFromRes(String path)
	{
		int resId = MdiUtils.getResIdFromImagePath(path, getContext(), _resPackageName);
		return BitmapFactory.decodeResource(getResources(), resId);
	}
	
	
	private Bitmap _loadImageFromImageFolder(String path)
	{
		return BitmapFactory.decodeFile(MdiUtils.getImageFullPath(path, _imageFolder, getContext().getApplicationContext()));
	}


	public List<TableLayout> getPages()
	{
		return _pages;
	}


	@Override
    public void onAnimationCancel(Animator animation){}
	
	
	@Override
    public void onAnimationEnd(Animator animation) 
	{
		// Fires menuDidShow/menuDidHide based on the current state, so a toggle during an
		// animation reports the newest state.
		if (_menuState == MenuState.OPEN) {
			_delegate.menuDidShow(this);
		} else
			_delegate.menuDidHide(this);
    }
	
	
	@Override
    public void onAnimationRepeat(Animator animation){}
	
	
	@Override
    public void onAnimationStart(Animator animation){}
}
