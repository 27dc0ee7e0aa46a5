/*
 * Shows one level of a slide-out side menu as a list whose rows are built in code from XML, with
 * deeper levels shown by further instances of this fragment. An init overload must run before the
 * view is created: it reads colors, fonts, title and the filtered item nodes from leftArea, and a
 * sub menu fills gaps from its parent. onViewCreated hands a copy of the items to
 * ButtonListAdapter, which draws each row. Clicking an item with a menu node pushes the cached
 * child fragment onto the back stack; any other click returns to the root and passes linkUri and
 * label to the container's delegate.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

// class that is used for the side menu drawer. It may load sub-menus from other instances of this class
// to implement a hierarchy of menus and submenus
public class MdiRevealMenuFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Static, so one value is shared by every menu level; onCreate sets it from the application
	 * context.
	 */
	public static String appPackageName;
    public boolean isSubMenu;   // is this a sub menu of another menu?
	// appearance
	public MdiColorInfo bgColor;
	public MdiColorInfo cellBgColor;
	/**
	 * Background for rows whose label is "Log Out", applied by applyLogoutTheme.
	 */
	public int logOutColor;
	public MdiColorInfo cellTextColor;
	public MdiColorInfo selectedBgColor;
	public MdiColorInfo separatorColor;
	// if a menu/submenu has no title it will use the root menu's title
	public String actionBarTitle;

	/**
	 * Item nodes left after filtering in parseConfiguration; while null (before init),
	 * onViewCreated builds no adapter.
	 */
	private List<XmlDom> _menuItems; 	// list of menu items
	private XmlDom _xmlData;			// xml data for the menu
	/**
	 * One child fragment per level, created on the first sub-menu click and re-initialised with
	 * the clicked node on each later click.
	 */
	private MdiRevealMenuFragment _subMenu = null;		// cached sub menu
	/**
	 * Null for a root menu; close and gotoRoot walk up through it, and parseConfiguration inherits
	 * font size and style from it.
	 */
	private MdiRevealMenuFragment _parent = null;		
	/**
	 * Passed unchanged to every sub menu opened from this level, so the same filter applies down
	 * the hierarchy.
	 */
	private String _filter;				// show only items with this filter name.
	/**
	 * Owning reveal menu; nearly every method reads its flags or views, so it must be set through
	 * init before use.
	 */
	public MdiRevealMenu parentContainer = null;
	public MdiColorInfo actionBarColor;
	public MdiColorInfo actionBarFontColor;

	public float cellFontSize;			// the size of the text in table cells
	public int cellFontStyle;			// the style of the text in table cells (as values from Typeface)
	public String cellFontName;		           // the name of the font in menus (as strings from Typeface)

	/**
	 * Row index set by setSelectedItem on clicks in SCEL mode; getView draws that row highlighted
	 * in a root menu.
	 */
	public int mSelectedItem;

	// default appearance, overridden from the XML in init
	
	public MdiRevealMenuFragment()
	{
		// These defaults apply only until init; parseConfiguration replaces the colors with values
		// read from the XML.
		_menuItems = null;

		actionBarColor = new MdiColorInfo();
		actionBarColor.solidColor = Color.WHITE;

		bgColor = new MdiColorInfo();
		bgColor.solidColor = Color.WHITE;
			
		cellBgColor = new MdiColorInfo();
		cellBgColor.solidColor = Color.WHITE;


		//red colour
		logOutColor = Color.parseColor("#6a0b12");

		cellFontSize = 14;		// default font size
		cellFontStyle = Typeface.BOLD;	// default font style
		cellFontName = "sans serif";

	    actionBarTitle = "";
		
	}
		
	/**
	 * Sets up a root menu; the parent-aware overload sets up a sub menu instead.
	 */
	public void init(MdiRevealMenu parentContainer, XmlDom xmlData, String filter)
	{
		this.parentContainer = parentContainer;
		_xmlData = xmlData;
        isSubMenu = false;
		_filter = filter;

		// revealMenu is a flag on the shared container that ButtonListAdapter reads when it is
		// built, so the most recent init on any level decides whether the logo row is appended:
		// false here adds it for the root.
		if(this.parentContainer.isNMLottery==true)
		{
			this.parentContainer.revealMenu=false;
		}
		// After a PR login an attached fragment is detached and reattached so its view, and the
		// login or logout button row, is built again. A new fragment builds its view anyway.
		if(this.parentContainer.isPRLogin==true && isAdded()){

			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// With reordering disabled the detach and attach run in order as two steps instead
				// of being merged into no change, so the view is actually rebuilt.
				fragTransaction.setReorderingAllowed(false);
			}
			fragTransaction.detach(this).attach(this).commit();
		}

		// Runs after the configuration parse, so every path in applyMenuFontName sets
		// cellFontStyle last, replacing any fontStyle the parse read.
		parseConfiguration();
		applyMenuFontName(parentContainer,_xmlData);
	}
	public void init(MdiRevealMenu parentContainer, MdiRevealMenuFragment parentMenu, XmlDom xmlData,String filter)
	{
		this.parentContainer = parentContainer;
		this.isSubMenu = true;
		_parent = parentMenu;
		_xmlData = xmlData;

		_filter = filter;

		if(this.parentContainer.isNMLottery==true)
		{
			// Setting revealMenu true keeps ButtonListAdapter from appending the logo row to
			// sub-menu lists.
			this.parentContainer.revealMenu=true;
		}



		parseConfiguration();
		// Fonts for a sub menu are looked up in the parent level's XML, not in the sub menu's own
		// node.
		applyMenuFontName(parentContainer,parentMenu._xmlData);
	}

	/**
	 * The three lookups run in order and each one that succeeds overwrites the previous one, so
	 * leftArea/bottom wins over leftArea, which wins over rightArea. A missing node makes
	 * XmlDom.child return null and the next call throw, caught below, so a failing lookup keeps
	 * the earlier value. For a name "Roboto" the asset "Roboto.ttf" is opened only to check that
	 * it exists, then loaded with NORMAL style; a missing file falls back to "sans serif" in BOLD.
	 */
	public void applyMenuFontName(MdiRevealMenu parentContainer, XmlDom result)
	{
         String fontNameString = null;
         try
		 {
			 fontNameString = result.child("rightArea").child("menuItems").child("fontName").child("android").text();
		 }catch (NullPointerException npe) {
			 MdiUtils.log(this, "Menu Font Name : does not exit in config file under right menu ");
		 }

		 try
		 {
             fontNameString = result.child("leftArea").child("menuItems").child("fontName").child("android").text();
		 }catch (NullPointerException npe) {
			 MdiUtils.log(this, "Menu Font Name : does not exit in config file under left menu ");
		 }

		try
		{
			fontNameString = result.child("leftArea").child("bottom").child("menuItems").child("fontName").child("android").text();
		}catch (NullPointerException npe) {
			MdiUtils.log(this, "Menu Font Name : does not exit in config file under left menu ");
		}

		if(fontNameString != null) {

			try {
				InputStream  ttfFile = parentContainer.getResources().getAssets().open(fontNameString + ".ttf");
				ttfFile.close();
				this.cellTypeface = Typeface.createFromAsset(parentContainer.getResources().getAssets(), fontNameString + ".ttf");
				this.cellFontStyle = Typeface.NORMAL;
			} catch (IOException e) {
				MdiUtils.log(this, "Menu Font Name : ttf file mentioned in config file does not exit ");
				this.cellTypeface = MdiUtils.fontNameToTypeFace("sans serif");
				this.cellFontStyle = Typeface.BOLD;
				e.printStackTrace();
			}
		}else
		{
			// With no configured font name the default cellFontName is used.
			this.cellTypeface = MdiUtils.fontNameToTypeFace(cellFontName);
			this.cellFontStyle = Typeface.BOLD;
		}



	}



	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// setRetainInstance keeps this instance across activity recreation, so the parsed
		// configuration, _parent and _subMenu survive a configuration change.
		appPackageName = getActivity().getApplicationContext().getPackageName();
			
	}

	private void parseConfiguration()
	{
		if (_xmlData == null)
			throw new java.lang.AssertionError("XmlData is missing.");
		
		XmlDom sideArea = _xmlData.child("leftArea");
		if (sideArea == null)
			throw new java.lang.AssertionError("menu xml is missing required 'leftArea' subNode");

		// Items are taken from leftArea/menuItems, or from leftArea/bottom/menuItems when the
		// first is absent.
		XmlDom menuItems = sideArea.child("menuItems");
		if (menuItems == null)
			menuItems = sideArea.child("bottom").child("menuItems");


		if (menuItems == null)
			throw new java.lang.AssertionError("menu->sideArea xml is missing required 'menuItems' subNode");

		XmlDom bgNode = null;
			 // The background is looked up under bottom first and, if that yields nothing, under
			 // leftArea.
			 bgNode = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "bottom", "bgColor");
		if(bgNode==null)
		{
			bgNode = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "bgColor");
		}
			bgColor = MdiColorInfo.createFromXml(bgNode);
		cellBgColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "bgColor"));
		selectedBgColor = MdiColorInfo.createFromXml(menuItems.child("selectedBgColor"));
		separatorColor = MdiColorInfo.createFromXml(menuItems.child("separatorColor"));

		cellTextColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontColor"));
		
		// font size for cell text
		XmlDom fontSizeNode = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontSize"); 
		// Precedence is the XML value, then the parent's size, then the constructor default of 14;
		// a non-numeric value throws NumberFormatException out of init.
		if(fontSizeNode != null)
			cellFontSize = Float.parseFloat(fontSizeNode.text());
		else if( _parent != null)
			cellFontSize = _parent.cellFontSize;
		
		// font style for cell text
		XmlDom fontStyleNode = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontStyle");
		if(fontStyleNode != null)
			cellFontStyle = MdiUtils.fontStyleNameToStyle(fontStyleNode.text()); 
		else if( _parent != null)
			cellFontStyle = _parent.cellFontStyle;		
		
		actionBarColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "bgColor"));
		actionBarFontColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "fontColor"));

		
		
		// With no title node the field keeps its previous value, which for a re-initialised cached
		// sub menu is the title from its last init.
		XmlDom menuTitleNode = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "title");
		if(menuTitleNode!=null)
			actionBarTitle = menuTitleNode.text();
		
		_menuItems = menuItems.children("item");

		// Removing through the iterator edits _menuItems in place. With _filter "guest", items
		// whose filter is empty or "guest" stay and an item with filter "member" is removed; with
		// no _filter, every item stays.
		Iterator<XmlDom> iter = _menuItems.iterator();

		String filterTmp = null;
		while(iter.hasNext())
		{
			XmlDom node = iter.next();
			filterTmp = null;
			// remove any nodes not needed due to filers
			if(_filter != null)
			{
				filterTmp = node.attr("filter");
				if( !filterTmp.equals("") && (filterTmp != null) && !filterTmp.equals(_filter))
					iter.remove();
			}
		}
		
		if( isSubMenu )
			_fillEmptyConfigFromParent();

	}	
	
	/**
	 * Called only for sub menus: a title still empty becomes "Back", and any color left null by
	 * the parse is taken from the parent level.
	 */
	private void _fillEmptyConfigFromParent()
	{
		if(_parent == null)
			throw new java.lang.AssertionError("menu xml is missing required 'leftArea' subNode");
		
		if( "".equals(actionBarTitle))
			actionBarTitle = "Back";

		if( bgColor == null)
			bgColor = _parent.bgColor;
			
		if( cellBgColor == null)
			cellBgColor = _parent.cellBgColor;
		
		if( selectedBgColor == null)
			selectedBgColor = _parent.selectedBgColor;
		
		if( separatorColor == null)
			separatorColor = _parent.separatorColor;

		if( cellTextColor == null)
			cellTextColor = _parent.cellTextColor;
		
		if( actionBarColor == null)
			actionBarColor = _parent.actionBarColor;
		
		if( actionBarFontColor == null)
			actionBarFontColor = _parent.actionBarFontColor;

	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);


		ListView lv = getListView();
		// Returns without an adapter if init has not run yet.
		if (lv == null || _menuItems == null)
			return;
		
		applyTableTheme(lv);
		lv.setClickable(true);
		lv.setOnItemClickListener(this);
		
		// a copy, so that the logo row the adapter may append is not added again with each new view
		buttonListAdapter = new ButtonListAdapter(this,android.R.layout.simple_list_item_1, new ArrayList<XmlDom>(_menuItems));

		setListAdapter(buttonListAdapter);
	}
	


	/**
	 * Used once, when the cached sub menu is first created; init then reparses colors from the
	 * clicked node.
	 */
	private void copyAppearance(MdiRevealMenuFragment subMenu)
	{
		subMenu.bgColor = this.bgColor.duplicate();
		subMenu.cellBgColor = this.cellBgColor.duplicate();
		subMenu.cellTextColor = this.cellTextColor.duplicate();
		subMenu.selectedBgColor = this.selectedBgColor.duplicate();
		subMenu.separatorColor = this.separatorColor.duplicate();
		subMenu.actionBarColor = this.actionBarColor.duplicate();
		subMenu.actionBarFontColor = this.actionBarFontColor.duplicate();
	}

	/**
	 * Ignores null and itself. The fragment replaces whatever is in the container's menuLayout and
	 * is added to the back stack under "RevealMenu", so popBackStack in close or gotoRoot brings
	 * back the previous level.
	 */
	public void openSubMenu(MdiRevealMenuFragment menuFragment)
	{

		if(menuFragment == null || menuFragment == this)
			return;
		
		// switch to menu fragment and add to back stack	
		FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
		
		fragTransaction.replace(this.parentContainer.menuLayout.getId(), menuFragment);
		fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragTransaction.addToBackStack("RevealMenu");
		fragTransaction.commit();




		
		// The commit runs later, so the action bar and currentMenuFragment are updated before the
		// new list appears; applyActionBarStyle only touches container views, not this fragment's
		// view.
		menuFragment.applyActionBarStyle();
		parentContainer.currentMenuFragment = menuFragment;
	}

	private void close(boolean wasCanceled)
	{
        // When canceled the back stack is not popped; only the parent's action bar style and the
        // container's current fragment are restored.
        if(wasCanceled == true)
        {
            _parent.applyActionBarStyle();
            parentContainer.currentMenuFragment = _parent;
            return;
        }



		// A normal close pops one back stack entry, showing the parent level again.
		if(isSubMenu && _parent != null) {


				getActivity().getFragmentManager().popBackStack();

				_parent.applyActionBarStyle();
				parentContainer.currentMenuFragment = _parent;


		}
	}

	/**
	 * Each level with a parent pops one back stack entry and recurses. For root, A, B with B
	 * showing, B pops, A pops, then root restyles the action bar and becomes the current fragment.
	 */
	public void gotoRoot() 
	{
		// walk up the parent chain until the root menu is reached
		if(_parent != null)
		{
			getActivity().getFragmentManager().popBackStack();
			_parent.gotoRoot();
		}
		else
		{
			applyActionBarStyle();
			parentContainer.currentMenuFragment = this;
		}
	}

	private void applyTableTheme(View listContainer)
	{
		listContainer.setBackgroundDrawable(bgColor.getDrawable());

		if (listContainer instanceof ListView) {

			ListView list = (ListView) listContainer;
			// The divider height is one pixel in the separator's solid color; the selector draws
			// the pressed row in selectedBgColor.
			list.setDivider(new ColorDrawable(this.separatorColor.solidColor));
			list.setDividerHeight(1);
			list.setSelector(selectedBgColor.getDrawable());
			 
		}
		
		
	}
	
	/**
	 * Created in onViewCreated; onItemClick uses it to mark the selected row in SCEL mode.
	 */
	public ButtonListAdapter buttonListAdapter;
    private void applyCellTheme(View v)
    {
        v.setBackgroundDrawable(cellBgColor.getDrawable());
    }

	private void applyLogoutTheme(View v)
	{
		v.setBackgroundColor(logOutColor);
	}
    /**
     * Set by applyMenuFontName; null before init.
     */
    Typeface cellTypeface = null;
	private void applyTextTheme(TextView tv)
	{
		tv.setTextColor(cellTextColor.solidColor);
		// the scale factor is only logged, the configured size is used as is
		Point screenSize= MdiUtils.getScreenSize(getActivity().getApplicationContext());
		float scale = (float)screenSize.y/1400f;
		float fontSize = this.cellFontSize ;

		MdiUtils.log(this, "Menu Font Scale: Screen height is " + screenSize.y);
		MdiUtils.log(this, "Menu Font Scale: Scale Factor is " + scale);
		MdiUtils.log(this, "Menu Font Scale: Final Font Size is " + fontSize);

		// The configured size is applied in scaled pixels, so it follows the user's text-size
		// setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);
		tv.setTypeface(cellTypeface, this.cellFontStyle);
	}
	/**
	 * Counts rows drawn by a root menu in SCEL mode; a row is highlighted only when it matches
	 * mSelectedItem and at least one row has already been drawn since the count was zeroed in
	 * applyActionBarStyle.
	 */
	int drawnRowCount=0;



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (position >= 0) {
			// get the object clicked on
			final XmlDom item = (XmlDom) parent.getItemAtPosition(position);
			// An item with a nested menu node opens a sub menu; any other item is a leaf link.
			if(item.child("menu")!=null)
			{
				if(parentContainer.isSCELLottery==true)
				{
					buttonListAdapter.setSelectedItem(position);

					buttonListAdapter.notifyDataSetChanged();

				} {
				if (_subMenu == null)
				{
					_subMenu = new MdiRevealMenuFragment();
					copyAppearance(_subMenu);
				}
				XmlDom subMenuXml =null;
				try {
					// The child menu node is serialised and parsed again as a separate document.
					// If parsing fails, subMenuXml stays null and init then fails its assertion.
					subMenuXml = new XmlDom(item.child("menu").toString());
				}catch (SAXException e) {
					e.printStackTrace();
				}

				// Re-initialising on each click lets the one cached fragment show whichever
				// sub-menu node was clicked, with this fragment as its parent.
				_subMenu.init(parentContainer, this, subMenuXml, _filter);
				openSubMenu(_subMenu);
				}





			}
			else
			{
				if(parentContainer.isSCELLottery==true)
				{
					buttonListAdapter.setSelectedItem(position);
					buttonListAdapter.notifyDataSetChanged();

				}
				// A leaf click first unwinds to the root level, so the menu reopens at the top,
				// and then tells the delegate.
				if (_parent!=null)
				gotoRoot();
				parentContainer.showContent();

				getListView().clearChoices();

				getListView().requestLayout();

				String linkUri=item.child("linkUri").text();
				if (parentContainer._delegate != null)
				{
						Log.d("debug","MdiReveal Menu linkUri=="+linkUri+"label="+item.child("label").text());
						parentContainer._delegate.buttonEngaged(parentContainer, linkUri,item.child("label").text());
				}

			}


		}

	}
	

	/**
	 * Builds every row in code; convertView is not reused, so each getView call creates a new
	 * layout.
	 */
	private class ButtonListAdapter extends ArrayAdapter<XmlDom>
	{
        private MdiRevealMenuFragment parentMenu;
        private List<XmlDom> buttonEntries;
		XmlDom logoItem = null ;

		public ButtonListAdapter(MdiRevealMenuFragment parentMenu,int resource, List<XmlDom> items)
		{

			super(parentMenu.parentContainer.getContext(), resource, items);
			this.parentMenu = parentMenu;
			// xml snippet that represents a menu button

			if(parentContainer.revealMenu==false&&parentContainer.isNMLottery == true)
			{
				String label = "<label>"+parentContainer.nmAppLogoName+"</label>";
				String linkUri = "<linkUri>"+parentContainer.nmAppLogoLinkUri+"</linkUri>";
				String icon = "<icons>"+parentContainer.nmAppLogoIcon+"</icons>";
				String logoItemXml = "<item>"+label+ linkUri+icon+"</item>";
				Log.d("debug","ButtonList NMLottery =="+logoItemXml);

				try {
					logoItem =new XmlDom(logoItemXml);
				} catch (SAXException e) {
					e.printStackTrace();
				}
			 // If parsing failed, logoItem is null and a null entry is added.
			 items.add(logoItem);
			}
			buttonEntries = items;
		}

		public void setSelectedItem(int position) {
			mSelectedItem = position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// set style for entire cell
			RelativeLayout layout = new RelativeLayout(parent.getContext());
			layout.setPadding(30,0,30,0);

			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(100);
			parentMenu.applyCellTheme(layout);
			ImageView iv = null;
			
			// get the xml for this menu cell
			XmlDom data = buttonEntries.get(position);
			
        //Title of Menu
		 if(data.child("label") != null)
			{
				// toString serialises the label node, so the check matches myAccount anywhere in
				// it; while not logged in the row is returned blank but still takes a position.
				String value=data.child("label").toString();
			 if(value.contains(MdiRevealMenu.myAccount) && !MdiRevealMenu.isPRLogin)
				{
					return layout;
				}
			}

			if(data.child("icon")!=null)
			{
				// login and register buttons for NM apps

				if(data.child("label").text().equalsIgnoreCase("button"))
				{
					if(MdiRevealMenu.isPRLogin==true)
					{
						LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						logoutParams.weight = 1.0f;
						logoutParams.setMargins(50,50 ,50, 0);
						Button button = new Button(getContext());
						button.setMinWidth(500);
						button.setText(MdiRevealMenu.logout);
						button.setBackgroundColor(this.parentMenu.actionBarColor.solidColor);
						button.setTextColor(this.parentMenu.actionBarFontColor.solidColor);
						button.setLayoutParams(logoutParams);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each button closes the drawer through toggle and sends its label
								// to the delegate with an empty linkUri.
								parentContainer.toggle();
								parentContainer._delegate.buttonEngaged(parentContainer, "", MdiRevealMenu.logout);
							}
						});
						layout.addView(button);
					}
					else {
						LinearLayout bottomLayout = new LinearLayout(parent.getContext());
						bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
						bottomLayout.setPadding(20, 0, 20, 0);

						LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						loginParams.weight = 1.0f;

						loginParams.setMargins(20, 50, 5, 0);
						Button loginButton = new Button(getContext());
						loginButton.setAllCaps(false);
						loginButton.setTextSize(16);
						loginButton.setMinWidth(400);
						loginButton.setText(MdiRevealMenu.login);
						loginButton.setBackground(shape);
						loginButton.setLayoutParams(loginParams);

						loginButton.setBackgroundColor(this.parentMenu.actionBarColor.solidColor);
						loginButton.setTextColor(this.parentMenu.actionBarFontColor.solidColor);

						loginButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								parentContainer.toggle();
								parentContainer._delegate.buttonEngaged(parentContainer, "", MdiRevealMenu.login);
							}
						});


						bottomLayout.addView(loginButton);


						loginParams.setMargins(5, 50, 20, 0);
						Button registerButton = new Button(getContext());
						registerButton.setAllCaps(false);
						registerButton.setTextSize(16);
						registerButton.setMinWidth(400);
						registerButton.setBackground(shape);
						registerButton.setTextColor(this.parentMenu.actionBarFontColor.solidColor);
						registerButton.setText(MdiRevealMenu.register);
						registerButton.setLayoutParams(loginParams);
						registerButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								parentContainer.toggle();
								parentContainer._delegate.buttonEngaged(parentContainer, "", MdiRevealMenu.register);
							}
						});
						registerButton.setBackgroundColor(0xFFF84F31);
						bottomLayout.addView(registerButton);

						layout.addView(bottomLayout);
					}
					return layout;

				}
				
				String iconName = data.child("icon").text();
				Bitmap icon = null;
				icon = parentMenu.parentContainer.loadImage(iconName);

				if(icon == null)
				{
					// skip icon
				}
				else
				{
					iv = new ImageView(getContext());
					iv.setImageBitmap(icon);
					iv.setPadding(0,0,30,0);
					// Ids 1, 2 and 3 for icon, label and arrow let the RelativeLayout rules refer
					// to each other; the label is placed right of id 1.
					iv.setId(1);
					RelativeLayout.LayoutParams iconParams;		    
					iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);  
					iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
					iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					
					
					layout.addView(iv, iconParams);
				}
			}
			

			
			// add label text
			TextView tv = new TextView(parent.getContext());
			// This size is replaced by applyTextTheme or the SCEL branch below.
			tv.setTextSize(12.0f);
			tv.setPadding(0,30, 0,30);
			if(parentContainer.isSCELLottery==true)
			{
				if(isSubMenu == false) {

					// In SCEL root menus the row at mSelectedItem gets the viewfinder_laser color
					// instead of the theme color, keeping the configured size and typeface.
					if(position==mSelectedItem&&drawnRowCount>0) {
						tv.setTextColor(getContext().getResources().getColor(R.color.viewfinder_laser));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MdiRevealMenuFragment.this.cellFontSize);
						tv.setTypeface(MdiRevealMenuFragment.this.cellTypeface, MdiRevealMenuFragment.this.cellFontStyle);
					}
					else {
						parentMenu.applyTextTheme(tv);

					}
					drawnRowCount++;

				}
				else
				{
					parentMenu.applyTextTheme(tv);
				}
			}
			else
			{
				parentMenu.applyTextTheme(tv);
			}
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);  	


            // The match ignores case; such a row gets logOutColor, white text and, without an
            // icon, a centred label.
            if(data.child("label").text().equalsIgnoreCase("Log Out")) {
				applyLogoutTheme(layout);
				tv.setTextColor(Color.WHITE);
			}

			tv.setText(data.child("label").text());
			
			tv.setId(2);
			labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			if(iv == null) {
                if(data.child("label").text().equalsIgnoreCase("Log Out"))
					labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				else
                	labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
				labelParams.addRule(RelativeLayout.RIGHT_OF, iv.getId());
			
			layout.addView(tv, labelParams);
			
			// Items with a nested menu get a right-aligned arrow: a FontAwesome glyph in SCEL
			// mode, otherwise a themed ">".
			if(data.child("menu") != null)
			{
				// add arrow 
				TextView arrow = new TextView(parent.getContext());
				arrow.setTextSize(24.0f);

				if(parentContainer.isSCELLottery)
				{

					MdiRevealMenu.FontAwesomeManager.applyTypeFace(arrow, MdiRevealMenu.FontAwesomeManager.getTypeface(parentContainer.getContext(), MdiRevealMenu.FONTAWESOME));
					arrow.setText(getString(R.string.fa_menuArrow_scel));

					arrow.setTextColor(cellTextColor.solidColor);
				}
				else {
					parentMenu.applyTextTheme(arrow);
					arrow.setText(">");
				}



				
				arrow.setId(3);
				RelativeLayout.LayoutParams arrowParams;		    
				arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);  	
				arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				layout.addView(arrow, arrowParams);
			}
           // NM lottery app logo

			if(parentContainer.isNMLottery )
			{
				// The logo row shows its "icons" image at the bottom centre and clears its label
				// text; if the image fails to load, the row is left with the empty label.
				if(data.child("label").text().equals("NMLotteryLogo"))
				{
					String iconName = data.child("icons").text();
					Bitmap icon = null;

					icon = parentMenu.parentContainer.loadImage(iconName);
					if(icon == null)
					{
						// skip icon
					}
					else
					{
						iv = new ImageView(getContext());
						iv.setImageBitmap(icon);
						iv.setPadding(0,10, 0,0);

						RelativeLayout.LayoutParams logoParams;
						logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, iv.getId());
						logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, iv.getId());
						layout.addView(iv, logoParams);


					}
					tv.setText("");
				}
			}

			return layout;
		}
	}

	/**
	 * A root menu ignores this call, and wasCanceled is passed on to close.
	 */
	public void navigateUp(boolean wasCanceled)
	{
		if(isSubMenu)
			close(wasCanceled);
	}
	
	public void applyActionBarStyle()
	{
		// Without a custom action bar on the container nothing is styled.
		if(parentContainer.customActionBar == null) {

			return;

		}
		
		if(isSubMenu == false) 
		{
			// this is a root menu
			if(parentContainer.isNMLottery==true)
			{
				//   Root Menu back Button is Invisible for NM Lottery
				parentContainer.backIcon.setVisibility(View.INVISIBLE);

			}
			else {

				parentContainer.backIcon.setVisibility(View.GONE);
				if(parentContainer.isSCELLottery==true)
				{
					parentContainer.customActionBar.setBackgroundDrawable(this.parentContainer._actionBarColorOpen.getDrawable());
					parentContainer.scelCancelIcon.setVisibility(View.VISIBLE);

				}
			}
			parentContainer.resetTitle();
		}
		else 
		{
			parentContainer.backIcon.setVisibility(View.VISIBLE);

			// this is a sub menu, set the title from title attribute
			parentContainer.setTitle(actionBarTitle);
            // SCEL sub menus colour the bar with selectedBgColor, hide the cancel icon and zero
            // drawnRowCount for the highlight rule in getView.
            if(parentContainer.isSCELLottery==true&&isSubMenu)
            {
				parentContainer.customActionBar.setBackgroundDrawable(selectedBgColor.getDrawable());
				parentContainer.scelCancelIcon.setVisibility(View.INVISIBLE);
				drawnRowCount=0;
            }
		}
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}
}
