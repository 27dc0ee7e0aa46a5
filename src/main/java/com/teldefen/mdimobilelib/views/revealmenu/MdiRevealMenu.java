/*
 * Builds a sliding side menu on top of an activity and drives a custom action bar whose look
 * switches between a closed style and an open style. The constructor reads the package name to set
 * per-app flags and parses the rightArea (closed), leftArea (open) and topItems XML into style
 * fields. It then inflates the per-app action-bar layout, configures the slider and installs the
 * root MdiRevealMenuFragment through updateMenuItems. The open and close callbacks and the toggle
 * override call _applyActionBarStyle, which repaints the bar from those fields according to
 * isMenuShowing and, when closed, pops the menu fragment back stack to the root. Taps on the bar
 * are debounced into navigateUp and counted to raise a debug menu through the delegate.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.util.XmlDom;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Reveal Menu (aka. Menu Drawer)
 */
public class MdiRevealMenu extends SlidingMenu implements SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener, View.OnClickListener {
	/**
	 * Per-app icons: ncelIcon is found only for NC, mdIcon only for MD, ndIcon only for ND,
	 * scelIcon and scelCancelIcon only for SCEL, and homeIcon for NC and ND. In other apps they
	 * stay null, so _applyActionBarStyle touches each one only under its matching flag.
	 */
	public ImageView homeIcon,ncelIcon,mdIcon,ndIcon,scelIcon,scelCancelIcon;
	/**
	 * Container for the menu fragment, created once by updateMenuItems and handed to setMenu; its
	 * id is the target for adding and finding the fragment.
	 */
	public LinearLayout menuLayout;
	public AppCompatActivity _mainActivity;
	protected IMdiRevealMenuDelegate _delegate; // the class that we need to delegate to if something happens
	/**
	 * Unboxed in loadImage, so it must not be null when an image is loaded.
	 */
	public Boolean _loadImagesFromRes; // true = load icons from res, false = load icons from downloaded mdiDynamicConfig
	/**
	 * Replaced by each updateMenuItems call; _parseConfigXml reads it, and it is also handed to
	 * the PR menu fragment when that fragment is re-initialised.
	 */
	private XmlDom _xmlData; // the menu xml data
	private String _filter; // the AccessLevel filter
	private File _imageFolder; // location of mdiDynamicConfig folder
	/**
	 * The constructor dereferences this, so the activity must have a support action bar before
	 * this menu is built.
	 */
	private ActionBar _actionBar;
	public View customActionBar;
	/**
	 * badgeNumber is looked up only in apps matched by isSalesforceApp.
	 */
	public TextView customActionBarTextView,badgeNumber;
	public ImageButton menuIcon,backIcon;
	/**
	 * Filled from leftArea by _parseConfigXml only in the NM app; otherwise they stay null.
	 */
	public String nmAppLogoName,nmAppLogoLinkUri,nmAppLogoIcon;
	/**
	 * Set by detectLotteryApp from the package name. As Boolean objects they are null until then,
	 * and unboxing them earlier would throw, so detectLotteryApp must run first. At most one is
	 * true because each flag compares against a different package.
	 */
	public Boolean isNYLottery,isNMLottery,isNCLottery,isNDLottery,isSCELLottery,isMDLottery;
	public Boolean isGALottery,isPRLottery;
	/**
	 * Static, so it is shared by all instances; it is read only in the closed PR branch of
	 * _applyActionBarStyle, to re-init the current fragment.
	 */
	public static boolean isFlutter;
	public Menu _actionBarMenu;
	public ImageView lotteryIcon;
	public ImageView headerImage;
	public RelativeLayout cloudPageLay;
	public TextView msgBox;

	/// track our click-count and show debug menu on N quick taps (timed)
	private int _debugClickCount = 0;	// track our state
	private int _debugClickThreshold = 1300; // in milliseconds between each click
	private int _debugNumClicksNeeded = 5; // how many clicks in `clickThreshold` are needed to trigger it
	private Time _lastDebugClickTime;	// track the time
	private MdiColorInfo _actionBarColor = null;
	public MdiColorInfo _actionBarColorOpen = null;
	/**
	 * Closed-state (rightArea) and open-state (leftArea) style values. For size, alignment, font
	 * name and style, the defaults here remain only when neither XML area supplies the node, and
	 * each open value copies the closed one when leftArea lacks it.
	 */
	private int _actionBarFontColor = Color.BLACK;
	private int _actionBarFontColorOpen = Color.BLACK;
	private int _actionBarMenuIconColor = Color.BLACK;
	private int _actionBarCloseIconColor = Color.BLACK;
	private float _actionBarFontSize = 18;
	private float _actionBarFontSizeOpen = 18;
	private String _actionBarFontAlignment = "center";
	private String _actionBarFontAlignmentOpen = "center";
	private String _actionBarFontName = "Default"; // android font name (not name attribute)
	private String _actionBarFontNameOpen = "Default"; // android font name (not name attribute)
	private String _actionBarFontStyle = "bold";
	private String _actionBarFontStyleOpen = "bold";
	/**
	 * _actionBarTitle is always overwritten by _parseConfigXml; resetTitle restores one of these
	 * two titles, depending on isMenuShowing.
	 */
	private String _actionBarTitle = "";
	private String _actionBarTitleOpen = "";
	private XmlDom _debugMenu = null; // Debug Menu
	/**
	 * The topItems entries, or null when the XML has no topItems node.
	 */
	private List<XmlDom> _topItems = null; // top icon
	/**
	 * Link and icon text for each top item. Every item adds a link, but only items with an icon
	 * add one, so the two lists can differ in length, and index 0 of each may come from different
	 * items.
	 */
	private ArrayList<String> topItemLinkList = new ArrayList<>();
	private ArrayList<String> topItemIconList = new ArrayList<>();

	// fragments
	public MdiRevealMenuFragment topMenuFragment; // the root/top level fragment
	/**
	 * After updateMenuItems succeeds, this field and topMenuFragment point at the same new
	 * fragment. Remove sets both to null, and the closed branch of _applyActionBarStyle checks for
	 * null before popping the back stack.
	 */
	public MdiRevealMenuFragment currentMenuFragment; // the current menu fragment (used by navigateUp)

	// toggle timeout
	private Handler _toggleTimeout;

	// keys used for targeting font-awesome on handset
	public static final String FONTAWESOME = "fontawesome-webfont.ttf";

	// view sub-menu
	boolean revealMenu;
	/**
	 * Static, non-final label strings shared by every instance; this class never reads them
	 * itself.
	 */
	public static String myAccount = "Mi Cuenta";
	public static String myEntries = "MIS PARTICIPACIONES";
	public static String login = "Iniciar Sesi\u00f3n";
	public static String logout = "Cerrar sesi\u00f3n";
	/**
	 * Static and overwritten by each constructor call, so it holds the package of the most
	 * recently built menu; the instance code passes it to isSalesforceApp and isCustomActionBar.
	 */
	public static String appPackageName;
	public static String promotions = "Promociones";
	public static String feedback = "Comentarios";
	public static String ePlayslip = "playslip";
	public static String register = "Registrar";
	public static boolean isPRLogin;
	/**
	 * Raw rightArea bgColor and fontColor text, kept as strings after each parse alongside the
	 * parsed colour fields.
	 */
	public String bgColor;
	public String fontColor;


	// ------------------------------------------------------------------------
	// Public Methods
	// ------------------------------------------------------------------------


	/** Google Reveal Menu (aka. Menu Drawer) */
	public MdiRevealMenu(AppCompatActivity activity, XmlDom menuXml, Boolean loadImagesFromRes, IMdiRevealMenuDelegate delegate, String filter)
	{
		// base
		super(activity);

		// The fields are stored before anything else because detectLotteryApp and _parseConfigXml
		// read _mainActivity and _xmlData.
		_mainActivity = activity;
		_delegate = delegate;
		_loadImagesFromRes = loadImagesFromRes;
		_xmlData = menuXml;
		_filter = filter;

		appPackageName = _mainActivity.getApplicationContext().getPackageName();
		
		// get the debug menu (may be null)
		try
		{
			// Looks up raw/debug_menu by name. Any failure to find, open or parse it is printed
			// and leaves _debugMenu null, so getDebugMenu may return null.
			@SuppressLint("DiscouragedApi") int resId = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "raw", "debug_menu");
			InputStream debugMenuStream = _mainActivity.getResources().openRawResource(resId);
			_debugMenu = new XmlDom(debugMenuStream);
			debugMenuStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// setup our dynamic-image folder
		_imageFolder = new File(_mainActivity.getBaseContext().getFilesDir().getAbsolutePath() + "/mdiDynamicConfig");
		
		// cache our action-bar
		_actionBar = _mainActivity.getSupportActionBar();

		LayoutInflater inflater = LayoutInflater.from(_mainActivity);
		// Inflated before the per-app flags are known; every branch of the chain below inflates
		// again and replaces it.
		customActionBar = inflater.inflate(R.layout.custom_actionbar,null);


		// Order matters: the flags must be set before _parseConfigXml, which reads isNMLottery,
		// and before the layout choice below. Parsing must also precede the NC branch, which reads
		// topItemIconList.
		detectLotteryApp();
		_parseConfigXml();

		if (isNCLottery) {
			customActionBar =  inflater.inflate(R.layout.newactionbar,null);
			ncelIcon = customActionBar.findViewById(R.id.ncel_icon);
			homeIcon = customActionBar.findViewById(R.id.home_icon);
			homeIcon.setOnClickListener(this);
			// The first top item's icon replaces the NC home icon; if loadImage returns null, the
			// layout's own image stays.
			if (!topItemIconList.isEmpty()){
				Bitmap imageIcon = loadImage(topItemIconList.get(0));
				if (imageIcon != null){
					homeIcon.setImageBitmap(imageIcon);
				}
			}
		}
		else if (isMDLottery) {
			customActionBar =  inflater.inflate(R.layout.md_custom_action_bar,null);
			mdIcon = customActionBar.findViewById(R.id.md_icon);
		}
		else if(isNMLottery)  {

			customActionBar =  inflater.inflate(R.layout.nm_custom_actionbar,null);

		}
		else if(isNDLottery)  {
			customActionBar =  inflater.inflate(R.layout.nd_actionbar,null);
			ndIcon = customActionBar.findViewById(R.id.nd_icon);
			homeIcon = customActionBar.findViewById(R.id.home_icon);
			homeIcon.setOnClickListener(this);
		}
		else if(isNYLottery)  {

			customActionBar =  inflater.inflate(R.layout.custom_actionbar_msgicon,null);
		}
		else if (isSCELLottery){
			customActionBar =  inflater.inflate(R.layout.scel_customactionbar,null);
			scelIcon = customActionBar.findViewById(R.id.scel_icon);
			scelCancelIcon = customActionBar.findViewById(R.id.scel_cancel_icon);
		}
		else {
			customActionBar = inflater.inflate(R.layout.custom_actionbar, null);
		}

		// The same ids are looked up in whichever layout was inflated, so each per-app layout must
		// define title_text, reveal_icon and back_icon, which are dereferenced below.
		customActionBarTextView = customActionBar.findViewById(R.id.title_text);
		menuIcon = customActionBar.findViewById(R.id.reveal_icon);
		backIcon = customActionBar.findViewById(R.id.back_icon);
		lotteryIcon = customActionBar.findViewById(R.id.lottery_logo);
		headerImage = customActionBar.findViewById(R.id.ga_headerimage);

		// Message-badge views exist only for apps matched by isSalesforceApp. cloudPageLay, msgBox
		// and badgeNumber stay null elsewhere, and every later use of them in this class is
		// guarded by the same check.
		if (isSalesforceApp(appPackageName)){
			cloudPageLay = customActionBar.findViewById(R.id.cloudPage);
			msgBox = customActionBar.findViewById(R.id.msg);
			badgeNumber = customActionBar.findViewById(R.id.badger_unreadmsgcount);
			Typeface iconFont = FontAwesomeManager.getTypeface(_mainActivity.getApplicationContext(), FONTAWESOME);
			FontAwesomeManager.applyTypeFace(MdiRevealMenu.this.findViewById(R.id.msg), iconFont);
			msgBox.setTypeface(FontAwesomeManager.getTypeface(_mainActivity.getApplicationContext(), FONTAWESOME));
		}
			// Back taps go straight to navigateUp, while taps on the bar, the title or the menu
			// icon go through the debounced toggle in onClick.
			menuIcon.setOnClickListener(this);
			backIcon.setOnClickListener(this);
			customActionBar.setOnClickListener(this);
			// Make custom action bar title clickable
			customActionBarTextView.setClickable(true);
			customActionBarTextView.setOnClickListener(this);
		// push the necessary settings
		_actionBar.setDisplayShowHomeEnabled(false);
		_actionBar.setDisplayHomeAsUpEnabled(false);
		_actionBar.setDisplayShowTitleEnabled(false);
		_actionBar.setCustomView(customActionBar);
		_actionBar.setDisplayShowCustomEnabled(true);


		// The custom view has a parent only after setCustomView above. The cast assumes the
		// support action bar hosts it in a Toolbar, and zero absolute insets remove that Toolbar's
		// start and end insets.
		Toolbar parent = (Toolbar) customActionBar.getParent();
		parent.setContentInsetsAbsolute(0,0);

		// Initial per-app visibility: GA shows its logo in place of the title, PR hides the whole
		// bar, SCEL drops the bar-wide click listener, and apps outside isCustomActionBar show the
		// title and hide the logo. _applyActionBarStyle later overrides these settings for each
		// state.
		if (isGALottery) {
			lotteryIcon.setVisibility(View.VISIBLE);
			customActionBarTextView.setVisibility(View.INVISIBLE);
		}
		else if (isPRLottery) {
			_actionBar.hide();

		}
		else if (isSCELLottery) {
			customActionBar.setOnClickListener(null);
		}
		else if (!isCustomActionBar(appPackageName)){
			lotteryIcon.setVisibility(View.GONE);
			customActionBarTextView.setVisibility(View.VISIBLE);
		}

		final  MdiRevealMenu me = this;
		int wrapperResId = MdiUtils.getResourceIdByName(_mainActivity.getPackageName(), "id", "wrapper");
		RelativeLayout wrapper = _mainActivity.findViewById(wrapperResId);
		// The wrapper layout must exist in the activity. Adding any child to it hides the action
		// bar, and removing any child shows the bar again.
		wrapper.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			@Override
			public void onChildViewAdded(View parent, View child)
			{
				// hide the header when the divider shows up - futureproof
				me._actionBar.hide();
			}


			@Override
			public void onChildViewRemoved(View parent, View child)
			{
				// show the header when the divider goes away - futureproof
				me._actionBar.show();
			}
		});

		// parse the raw data
		_parseConfigXml();
		
		// update the UI
		_applyActionBarStyle();

		// push the general settings
		if (isNCLottery || isNMLottery || isNDLottery){
			// NC, NM and ND slide from the right; every other app slides from the left.
			setMode(RIGHT); // Right or Left slider
		}else{
			setMode(LEFT); // Right or Left slider
		}
		setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); // only allow dragging from the screen margin
		setShadowWidth(15); // the width of our drop-shadow
		int shadowDropId =  MdiUtils.getResourceIdByName(activity.getPackageName(), "drawable", "shadow");
		if (shadowDropId > 0)
		{
			setShadowDrawable(shadowDropId); // the drop-shadow image drawable
		}
		// When the menu is open, this many pixels of the content stay visible.
		setBehindOffset(120);
		setFadeDegree(0.35f); // transparency - no fade "1"
		setFadeEnabled(false); // 'slide' vs 'fade' effect
		
		// attach to next-gen
		this.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		
		// do initial menu bindings
		this.updateMenuItems(menuXml, filter);
		// wire up our events
		this.setOnOpenListener(this);
		// Listeners are registered last, so the _applyActionBarStyle calls they trigger run only
		// after the bar and the root fragment are in place.
		this.setOnOpenedListener(this);
		this.setOnCloseListener(this);
		this.setOnClosedListener(this);
	}

	/** Handle parsing of the configuration */
	private void _parseConfigXml()
	{
		// get the primary sub-nodes
		XmlDom right = _xmlData.child("rightArea");
		// rightArea holds the closed-menu style and leftArea the open-menu style. Both must be
		// present, along with their bgColor and fontColor nodes, since these are dereferenced
		// without checks. Color.parseColor throws IllegalArgumentException on an unknown colour
		// string.
		XmlDom  left = _xmlData.child("leftArea");
		XmlDom top = _xmlData.child("topItems");
		// topItems is optional. When it is present, both lists are cleared first so repeated
		// parses do not pile up entries, and each item must have linkUri while icon may be
		// missing. When it is absent, _topItems and the lists keep whatever an earlier parse left.
		if (top != null){
			_topItems = top.children("item");
			topItemIconList.clear();
			topItemLinkList.clear();
			// get top item iconList and uriList
			for(XmlDom topItem: _topItems){
				if (topItem.child("icon") != null){
					String topIcon = topItem.child("icon").text();
					topItemIconList.add(topIcon);
				}
				String topLink = topItem.child("linkUri").text();
				topItemLinkList.add(topLink);

			}

		}
		// ACTION BAR

			// full area bg color
			_actionBarColor = MdiColorInfo.createFromXml(right.child("bgColor"));
			_actionBarColorOpen = MdiColorInfo.createFromXml( left.child("bgColor"));
		    _actionBarFontColorOpen = Color.parseColor(left.child("fontColor").text());
			_actionBarFontColor = Color.parseColor(right.child("fontColor").text());

			bgColor = right.child("bgColor").text();
			fontColor = right.child("fontColor").text();
			Log.d("debug","MdiRevealMenu bgColor ="+bgColor+" fontColor ="+fontColor);

			// For NM, leftArea also supplies the app logo name, link and icon, and each of these
			// nodes must exist in that app's XML.
			if (isNMLottery) {
				revealMenu = false;
				nmAppLogoName = left.child("appLogoName").text();
				nmAppLogoLinkUri = left.child("appLogoLinkUri").text();
				nmAppLogoIcon = left.child("appLogoicon").text();
				Log.d("debug","MdiRevealMenu nmAppLogo ="+nmAppLogoName+"\n nmAppLogoLinkUri ="+nmAppLogoLinkUri+"\n nmAppLogoIcon="+nmAppLogoIcon);
			}
			// icons
			XmlDom iconColorNode = right.child("iconColor");
			// A missing iconColor makes the icon tint follow that area's font colour; for example,
			// with no rightArea iconColor and a fontColor of #FFFFFF, the menu icon is tinted
			// white.
			if (iconColorNode != null)
			{
				_actionBarMenuIconColor = Color.parseColor(iconColorNode.text());
			}
			else
			{
				_actionBarMenuIconColor = _actionBarFontColor;
			}
			XmlDom iconColorNodeOpen = left.child("iconColor");
			if (iconColorNodeOpen != null)
			{
				_actionBarCloseIconColor = Color.parseColor(iconColorNodeOpen.text());
			}
			else
			{
				_actionBarCloseIconColor = _actionBarFontColorOpen;
			}
			// title text
			_actionBarTitle = right.child("title").text();
			// The open title falls back to the closed title when leftArea has no title node.
			if (left.child("title") != null) {
				_actionBarTitleOpen = left.child("title").text();
			} else {
				_actionBarTitleOpen = _actionBarTitle;
			}
			
			// title: font
			XmlDom fontSizeNode            = right.child("fontSize");
			XmlDom fontSizeNodeOpen        = left.child("fontSize");
			// If only leftArea gives a size, it is used for the closed state too, so leftArea 20
			// with no rightArea size gives 20 for both. If neither area gives one, the closed size
			// keeps its current value (18 at first) and the open size copies it. Float.parseFloat
			// throws on non-numeric text.
			if(fontSizeNodeOpen!= null && fontSizeNode == null ) {
				fontSizeNode = fontSizeNodeOpen;
			}
			if(fontSizeNode != null) {
				_actionBarFontSize = Float.parseFloat(fontSizeNode.text());
			}

			if(fontSizeNodeOpen != null) {
				_actionBarFontSizeOpen = Float.parseFloat(fontSizeNodeOpen.text());
			} else {
				_actionBarFontSizeOpen = _actionBarFontSize;
			}

			// title: alignment
			XmlDom fontAlignmentNode      = right.child("fontAlignment");
			// Alignment, font name and font style follow one pattern: the closed value keeps its
			// previous value when rightArea lacks the node, and the open value copies the closed
			// one when leftArea lacks it.
			if(fontAlignmentNode != null) {
				_actionBarFontAlignment = fontAlignmentNode.text();
			}
			XmlDom fontAlignmentNodeOpen  = left.child("fontAlignment");
			if(fontAlignmentNodeOpen != null) {
				_actionBarFontAlignmentOpen = fontAlignmentNodeOpen.text();
			} else {
				_actionBarFontAlignmentOpen = _actionBarFontAlignment;
			}

			
			// title: font families
			XmlDom fontFamilyNode 		= right.tag( "android"); // will only parse the android style
			if(fontFamilyNode != null) {
				_actionBarFontName = fontFamilyNode.text();
			}
			XmlDom fontFamilyNodeOpen 		= left.tag( "android"); // will only parse the android style
			if(fontFamilyNodeOpen != null) {
				_actionBarFontNameOpen = fontFamilyNodeOpen.text();
			} else {
				_actionBarFontNameOpen = _actionBarFontName;
			}
			
			// title: fontWeight
			XmlDom fontStyleNode         = right.tag( "fontStyle");
			if(fontStyleNode != null) {
				_actionBarFontStyle = fontStyleNode.text();
			}
			XmlDom fontStyleNodeOpen         = left.tag( "fontStyle");
			if(fontStyleNodeOpen != null) {
				_actionBarFontStyleOpen = fontStyleNodeOpen.text();
			} else {
				_actionBarFontStyleOpen = _actionBarFontStyle;
			}
	}
	
	/** Map an alignment name to a text gravity */
	private int _alignmentToGravity(String alignment) {
		// The match is case-insensitive: "Right" maps to Gravity.RIGHT, and any value other than
		// left or right, "centre" included, falls back to Gravity.CENTER. A null alignment would
		// throw here.
		alignment = alignment.toLowerCase();
		if(alignment.equals("left")) {
			return Gravity.LEFT;
		} else if(alignment.equals("right")) {
			return Gravity.RIGHT;
		} else {
			return Gravity.CENTER;
		}
	}
	
	/** Adjust the UI for the current state */
	private void _applyActionBarStyle()
	{
		// bail if not ready
		if (customActionBar == null)
		{
			return;
		}
		
		// set the icon color
		if (!isNCLottery && !isNDLottery) {
			// Rebuilding a colour from its own four channels yields the same int, so each tint is
			// exactly the configured icon colour; NC and ND skip tinting both icons.
			menuIcon.setColorFilter(Color.argb(Color.alpha(_actionBarMenuIconColor), Color.red(_actionBarMenuIconColor), Color.green(_actionBarMenuIconColor), Color.blue(_actionBarMenuIconColor)));
		}
		if (!isNCLottery && !isNDLottery) {
			backIcon.setColorFilter(Color.argb(Color.alpha(_actionBarCloseIconColor), Color.red(_actionBarCloseIconColor), Color.green(_actionBarCloseIconColor), Color.blue(_actionBarCloseIconColor)));
		}

		Point size = MdiUtils.getScreenSize(_mainActivity.getApplicationContext());
		float scale = ((float)size.y)/1400.0f;
		int scaleType = scale < 1 ? -1 : (scale == 1 ? 0 : 1);

		if(isSalesforceApp(appPackageName)){
			msgBox.setTextColor(_actionBarFontColor);
		}

		// set the texts
		if (isMenuShowing()) // action-bar for the open-menu
		{
			// Open state: the per-app logos are hidden and the title is shown, so the bar shows
			// the open title in leftArea colours and fonts, with the menu icon gone.
			if (isNCLottery){
				homeIcon.setVisibility(View.GONE);
				customActionBarTextView.setVisibility(View.VISIBLE);
				ncelIcon.setVisibility(View.GONE);
			}
			if (isMDLottery){
				mdIcon.setVisibility(View.GONE);
				customActionBarTextView.setVisibility(View.VISIBLE);
			}
			if (isNMLottery) {
				// NM keeps the back icon's layout space with INVISIBLE, while other apps free it
				// with GONE; in both cases the back icon is not shown while the menu is open.
				backIcon.setVisibility(View.INVISIBLE);
			}
			else{
				backIcon.setVisibility(View.GONE);
			}
			customActionBar.setBackgroundDrawable(_actionBarColorOpen.getDrawable());
			customActionBarTextView.setTextColor(_actionBarFontColorOpen);
			customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontNameOpen), MdiUtils.fontStyleNameToStyle(_actionBarFontStyleOpen));
			customActionBarTextView.setText(_actionBarTitleOpen);
			customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSizeOpen);
			customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignmentOpen));
			menuIcon.setVisibility(View.GONE);

			if(isSalesforceApp(appPackageName)){

				cloudPageLay.setVisibility(View.GONE);
			}

			if (isNDLottery){
				homeIcon.setVisibility(View.GONE);
				customActionBarTextView.setVisibility(View.VISIBLE);
				ndIcon.setVisibility(View.GONE);
			}
			if (isGALottery) {
				lotteryIcon.setVisibility(View.GONE);
				headerImage.setVisibility(View.VISIBLE);
			}
			if (isSCELLottery) {
				customActionBarTextView.setVisibility(View.VISIBLE);
				scelIcon.setVisibility(View.INVISIBLE);
				scelCancelIcon.setVisibility(View.VISIBLE);
			}
			if (isPRLottery) {

				lotteryIcon.setVisibility(View.INVISIBLE);
				customActionBarTextView.setVisibility(View.VISIBLE);
				// PR re-inits the current fragment with the latest XML and filter on every open.
				// currentMenuFragment is dereferenced without a check here, unlike in the closed
				// branch.
				currentMenuFragment.init(this, _xmlData, _filter);
			}
		}
		else // action-bar for the normal MCB
		{
			// Closed state: rightArea colours, font and title, the menu icon visible and the back
			// icon gone.
			customActionBar.setBackgroundDrawable(_actionBarColor.getDrawable());
			customActionBarTextView.setTextColor(_actionBarFontColor);
			customActionBarTextView.setTypeface(MdiUtils.fontNameToTypeFace(_actionBarFontName), MdiUtils.fontStyleNameToStyle(_actionBarFontStyle));
			customActionBarTextView.setText(_actionBarTitle);
			customActionBarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _actionBarFontSize);
			customActionBarTextView.setGravity(_alignmentToGravity(_actionBarFontAlignment));

			menuIcon.setVisibility(View.VISIBLE);
			if(isSalesforceApp(appPackageName)){

				cloudPageLay.setVisibility(View.VISIBLE);

			}
			backIcon.setVisibility(View.GONE);
			if (isNCLottery){
				homeIcon.setVisibility(View.VISIBLE);
				ncelIcon.setVisibility(View.VISIBLE);
				customActionBarTextView.setVisibility(View.GONE);
			}
			if(isGALottery){
				customActionBarTextView.setVisibility(View.INVISIBLE);
				lotteryIcon.setVisibility(View.VISIBLE);
				headerImage.setVisibility(View.GONE);
			}
			if(isNDLottery){
				homeIcon.setVisibility(View.VISIBLE);
				ndIcon.setVisibility(View.VISIBLE);
				customActionBarTextView.setVisibility(View.GONE);
				// ND replaces the configured background, set above, with plain white.
				customActionBar.setBackgroundColor(Color.WHITE);
			}
			if(isMDLottery){
				mdIcon.setVisibility(View.VISIBLE);
				customActionBarTextView.setVisibility(View.GONE);
			}
			if (isSCELLottery){
				customActionBarTextView.setVisibility(View.GONE);
				scelIcon.setVisibility(View.VISIBLE);
				scelCancelIcon.setVisibility(View.INVISIBLE);
			}
			if (isPRLottery) {
				lotteryIcon.setBackground(null);
				lotteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.pr_logo_header));
				lotteryIcon.setVisibility(View.VISIBLE);
				customActionBarTextView.setVisibility(View.VISIBLE);
				// On close, PR re-inits the fragment only when isFlutter is set and a fragment
				// exists. No fragment exists during the constructor's first styling call, because
				// updateMenuItems runs later.
				if (isFlutter && currentMenuFragment != null){
					currentMenuFragment.init(this, _xmlData, _filter);
				}
			}
			// Closing resets the menu to its root: isSubMenu is cleared, and popBackStack is
			// queued once per entry counted now, so 3 entries queue 3 pops. popBackStack is
			// asynchronous, so the pops run after this method returns.
			if (currentMenuFragment != null){
				currentMenuFragment.isSubMenu = false;
				int backStackCount;
				if (currentMenuFragment.getFragmentManager() != null){
					backStackCount = currentMenuFragment.getFragmentManager().getBackStackEntryCount();
					for (int i = 1; i <= backStackCount; i++) {


						currentMenuFragment.getFragmentManager().popBackStack();
					}
				}

			}
		}
	}
	
	
	
	// ------------------------------------------------------------------------
	// Menu Items
	// ------------------------------------------------------------------------
	
	/** Init the root (menu) with the param xml data and filter */
	public void updateMenuItems(XmlDom menuXml, String filter)
	{
		// Stores the new XML and filter and reparses them, so titles and colours follow the new
		// data on the next _applyActionBarStyle call; this method does not repaint the bar itself.
		_filter = filter;
		_xmlData = menuXml;
		_parseConfigXml();
		
		// The container is built and set as the menu only on the first call; later calls reuse it
		// and swap only the fragment.
		if (menuLayout == null)
		{
			menuLayout = new LinearLayout(_mainActivity.getBaseContext());
			menuLayout.setId(0x31);
			menuLayout.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			menuLayout.setLayoutParams(rlParams);
			setMenu(menuLayout);
		}
		
			// pop backstack (to the root menu)
			FragmentManager fm = _mainActivity.getFragmentManager();
			// Pops back to and including the back-stack entry named RevealMenu, but only while the
			// window is on screen.
			if (_mainActivity.getWindow().getDecorView().getRootView().isShown())
			{
				fm.popBackStackImmediate( "RevealMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		
		// create the fragment (new)
			MdiRevealMenuFragment fragment = new MdiRevealMenuFragment();
			// init runs before the fragment is attached, passing this menu along with the freshly
			// parsed XML and filter.
			fragment.init(this, _xmlData, _filter);
		
		// build the transaction
		FragmentTransaction transaction = _mainActivity.getFragmentManager().beginTransaction();
		// remove old fragment if there is one
		Fragment currentFragment = _mainActivity.getFragmentManager().findFragmentById(menuLayout.getId());
		if (currentFragment != null)
		{
			transaction.remove(currentFragment);
		}
		// add the new
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		// commitAllowingStateLoss lets the commit go through after the activity has saved its
		// state. If add or commit still throws IllegalStateException, the method returns before
		// the pointers below change, so they keep the previous fragment.
		try
		{
			transaction.add(menuLayout.getId(), fragment);
			transaction.commitAllowingStateLoss();
		}
		catch (IllegalStateException e)
		{
			// Fragment is no longer valid
			return;
		}
		
		// update the internal-pointers for the root/top level fragment
		this.topMenuFragment = fragment;
		this.currentMenuFragment = fragment;
	}
	
	
	
    // ------------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------------
	
	
	/** toggle the menu */
	@Override
	public void toggle(boolean animate)
	{
		// post the base-classes action
		super.toggle(animate);

		// Only NC, NM and ND repaint here, right after the base toggle; the other apps rely on the
		// onOpen and onClose callbacks.
		if (isNCLottery || isNMLottery || isNDLottery){
			// update the UI
			_applyActionBarStyle();
		}


	}
	
	/** Load an image (based on pre-set load-from-res flag) - uses usual filter logic */
	public Bitmap loadImage(String imagePath)
	{
		// The source is chosen by _loadImagesFromRes. Both paths return the BitmapFactory result,
		// which is null when the image cannot be decoded.
		if (_loadImagesFromRes)
		{
			// just use the local resources
			return _loadImageFromRes(imagePath);
		}
		else
		{
			return _loadImageFromImageFolder(imagePath);
		}
	}



	/**
	 * Tears down the menu: it clears the container, queues one back-stack pop, and drops the
	 * fragment and activity references. currentMenuFragment must be non-null on entry. Afterwards
	 * any method that uses _mainActivity or the fragments would throw, so this must be the last
	 * call on the instance.
	 */
	public void Remove(){
		menuLayout.removeAllViews();
		currentMenuFragment.getFragmentManager().popBackStack();
		topMenuFragment =null;
		currentMenuFragment =null;
		_mainActivity = null;
	}

	/** Load an image from the local resources */
	private Bitmap _loadImageFromRes(String imagePath)
	{
		// Resolves imagePath to a resource id in the application package through MdiUtils, then
		// decodes that resource.
		int resId = MdiUtils.getResIdFromImagePath(imagePath, getContext(),_mainActivity.getApplicationContext().getPackageName());
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	/** Acquire bitmap from the synced-images folder (including image from package) */
	private Bitmap _loadImageFromImageFolder(String path)
	{
		// MdiUtils maps the path into _imageFolder, the mdiDynamicConfig folder under the app's
		// files directory. decodeFile returns null for a missing or undecodable file.
		String fullPath = MdiUtils.getImageFullPath(path, _imageFolder, getContext().getApplicationContext());
		return BitmapFactory.decodeFile(fullPath);
	}

	/** navigate up one menu level - includes any prompts or cancellations */
	public void navigateUp(boolean wasCanceled)
	{
		// Inside a sub-menu, the fragment handles going up one level and receives wasCanceled; at
		// the root, going up means toggling the drawer.
		if(currentMenuFragment != null && currentMenuFragment.isSubMenu) {
			currentMenuFragment.navigateUp(wasCanceled);
		} else {
			// not in a sub-menu, just toggle the menu
			this.toggle();
		}
	}



	// ------------------------------------------------------------------------
	// Event Wiring
	// ------------------------------------------------------------------------
	
	/** Closing the menu */
	@Override
	public void onClose()
	{
		// update the UI
		_applyActionBarStyle();
		
		// present it to external
		if (_delegate != null)
		{
			// The bar is restyled before the delegate hears of the close.
			_delegate.nativeShellMenuWillClose();
		}
	}
	
	/** Menu actually closed */
	@Override
	public void onClosed()
	{
		// present it to external
		if (_delegate != null)
		{
			_delegate.nativeShellMenuClosed();
		}
	}
	
	// ------------------------------------------------------------------------
	
	/** Opening the menu */
	@Override
	public void onOpen()
	{
		// update the UI (we're showing on-complete)
		_applyActionBarStyle();
	}
	
	/** Menu actually opened */
	@Override
	public void onOpened()
	{

		// NC, NM and ND repaint a second time once the menu is fully open, after onOpen has
		// already done so.
		if (isNCLottery || isNMLottery || isNDLottery){
			// update the UI
			_applyActionBarStyle();
		}
		// present it to external
		if (_delegate != null)
		{
			_delegate.nativeShellMenuOpened();
		}
	}
	
	// ------------------------------------------------------------------------

	
	
	/** Assign a new text to the title */
	public void setTitle(String toTitle)
	{
		// This is a temporary title: the next _applyActionBarStyle or resetTitle call replaces it
		// with the configured one.
		customActionBarTextView.setText(toTitle);
	}
	
	/** Set the text to the value found in the XML config data */
	public void resetTitle()
	{
		// Picks the open or closed configured title according to the drawer's current state.
		if (isMenuShowing())
		{
			customActionBarTextView.setText(_actionBarTitleOpen);
		}
		else
		{
			customActionBarTextView.setText(_actionBarTitle);
		}
	}
	

	/** Any button or custom action bar tapped */
	@Override
	public void onClick(View v)
	{
		// back-button, or other button taps
		if (v.getId() == R.id.back_icon)
		{
			// Back acts immediately, with no debounce and no debug-tap counting.
			navigateUp(false);
			return;
		}
		
		// custom action bar, or text in the custom action bar
		if (v.getId() == R.id.custom_actionbar || v.getId() == R.id.title_text || v.getId() == R.id.reveal_icon)
		{
			// clear any toggle events
			if (_toggleTimeout != null)
			{
				// Each tap cancels the pending navigateUp and posts a new one 150 ms later. A
				// burst of taps less than 150 ms apart therefore triggers a single navigateUp, 150
				// ms after the last tap.
				_toggleTimeout.removeCallbacksAndMessages(null);
				_toggleTimeout = null;
			}

			// setup new toggle event
			_toggleTimeout = new Handler();

			final MdiRevealMenu me = this;
			_toggleTimeout.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// run the navigate up
					me.navigateUp(false);
					me._toggleTimeout = null;
				}
			}, 150);

			// _toggleTimeout was set just above, so the debug counter sees every tap that reaches
			// this point.
			_checkDebugMenuTaps();
		}

		// The home icon sends the first top item's link to the delegate under the name Home. With
		// no top items nothing happens, and _delegate must be non-null here.
		if (v.getId() == R.id.home_icon){
			if (!topItemLinkList.isEmpty()) {
				_delegate.buttonEngaged(this, topItemLinkList.get(0), "Home");
			}

		}
		


	}
	
	/** See if we're repeatedly tapping the custom-action-bar (debug menu) */
	private void _checkDebugMenuTaps()
	{
		// ignore if no toggle is pending
		if (_toggleTimeout == null)
		{
			return;
		}
		
		// get the new time
		Time nowTime = new Time();
		// The very first tap only records its time and is not counted.
		if (_lastDebugClickTime == null)
		{
			_lastDebugClickTime = new Time();
			_lastDebugClickTime.setToNow();
			
			return;
		}
		else
		{
			nowTime = new Time();
			nowTime.setToNow();
		}
		
		// time has been stored, compare to now
		long timeDif = (nowTime.toMillis(true) - _lastDebugClickTime.toMillis(true));
		if (timeDif < _debugClickThreshold)
		{
			// Consecutive taps less than 1300 ms apart raise the count, and a slower gap restarts
			// it at 1 with the current tap. Trace: after a pause, tap 1 sets the count to 1, taps
			// 2 to 5 raise it to 5, and the fifth tap fires the debug request and resets the count
			// to 0. In the very first sequence the first tap only stores its time, so six quick
			// taps are needed.
			_debugClickCount++;
			
			if (_debugClickCount >= _debugNumClicksNeeded)
			{
				// present the debug menu
				_delegate.buttonEngaged(this, "showDebugMenu", "Debug Menu");
				_debugClickCount = 0;
			}
		}
		else
		{
			// reset - time dif too high
			_debugClickCount = 1;
		}
		
		// push the new time
		_lastDebugClickTime = nowTime;
	} 
	
	/** Get the cached debug menu */
	public XmlDom getDebugMenu()
	{
		return _debugMenu;
	}

	/** Detect which lottery app we're running in **/
	public void detectLotteryApp() {
		// Compares the application package case-insensitively against one package per flag. All
		// eight flags are assigned on every call, true on a match and false otherwise, so none
		// stays null afterwards.
		String packageName = _mainActivity.getApplicationContext().getPackageName();

		Log.d("debug","MdiRevealMenuPackageName=="+packageName);
		if (packageName.equalsIgnoreCase("com.teldefen.ncel")){
			isNCLottery = true;
		}else{
			isNCLottery = false;
		}
		if (packageName.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
			isNMLottery = true;
		}else{
			isNMLottery = false;
		}

		if (packageName.equalsIgnoreCase("com.teldefen.mdlottery")){
			isMDLottery = true;
		}else{
			isMDLottery = false;
		}
		if (packageName.equalsIgnoreCase("com.teldefen.galottery")){

			isGALottery = true;

		} else {
			isGALottery = false;

		}

		if (packageName.equalsIgnoreCase("com.dravotec.ndlottery")){

			isNDLottery = true;

		} else {
			isNDLottery = false;

		}
		if (packageName.equalsIgnoreCase("com.teldefen.nylottery")){

			isNYLottery = true;

		} else {
			isNYLottery = false;

		}

		if (packageName.equalsIgnoreCase("com.dravotec.scellottery")){

			isSCELLottery = true;

		} else {
			isSCELLottery = false;

		}
		if (packageName.equalsIgnoreCase("com.dravotec.prlottery")){

			isPRLottery = true;

		} else {
			isPRLottery = false;

		}
	}

	/**
	 * True for the packages behind the ND, NC, MD, NM, NY and SCEL flags. The constructor uses a
	 * false result, after the GA, PR and SCEL cases, to show the plain title and hide the logo.
	 */
	private boolean isCustomActionBar(String appPackage){
		if (appPackage.equalsIgnoreCase("com.dravotec.ndlottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.ncel")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.mdlottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.nylottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.dravotec.scellottery")){
			return true;
		}
		return false;
	}

	/**
	 * True for the NM, NY and SCEL packages plus two packages that have no flag of their own; a
	 * true result gates the lookup and use of the message-badge views.
	 */
	private boolean isSalesforceApp(String appPackage){
		if (appPackage.equalsIgnoreCase("com.dravotec.palottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.azlottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.nmlotteryrewards")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.teldefen.nylottery")){
			return true;
		}
		if (appPackage.equalsIgnoreCase("com.dravotec.scellottery")){
			return true;
		}
		return false;
	}

	public static class FontAwesomeManager {

		public static Typeface getTypeface(Context context, String font) {
			// Creates a new Typeface from the asset on every call, with no caching;
			// createFromAsset throws when the asset is missing.
			return Typeface.createFromAsset(context.getAssets(), font);
		}

		public static void applyTypeFace(View v, Typeface iconFont) {

			// Recurses depth-first into every ViewGroup and sets the typeface on each TextView
			// leaf; views that are neither are left untouched.
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;

				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					applyTypeFace(child, iconFont);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(iconFont);
			}
		}

	}


}
