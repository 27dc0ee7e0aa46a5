package com.teldefen.mdimobilelib.views.simpledropdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.simplelistview.IMdiSimpleListViewDelegate;
import com.teldefen.mdimobilelib.views.simplelistview.MdiSimpleListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A button that, when clicked, hides itself and shows a single-choice list. Picking a row hides
 * the list and reports the row to the delegate.
 */
public class MdiSimpleDropDown extends LinearLayout implements IMdiSimpleListViewDelegate {
	
	
	private ImageButton _button = null;
	private MdiSimpleListView _listView = null;
	private IMdiSimpleDropDownDelegate _delegate = null;
	private String [] _itemLabels = null;
	private String [] _itemIds = null;
	private int _selectedItemPosition = 0;
	
	public MdiSimpleDropDown(Context context) {
		super(context);
	}
	
	public MdiSimpleDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MdiSimpleDropDown(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * The lists are copied into arrays of their own sizes. Labels and ids are matched by index, so
	 * both should be the same length.
	 */
	@SuppressWarnings("unused")
	public void init(ArrayList<String> itemLabels, ArrayList<String> itemIds, int selectedItemPosition, IMdiSimpleDropDownDelegate delegate){
		
		//--> convert from ArrayList to String []
		String [] itemLabelsStringArray = new String[itemLabels.size()];
		itemLabels.toArray(itemLabelsStringArray);
		String [] itemIdsStringArray = new String[itemIds.size()];
		itemIds.toArray(itemIdsStringArray);
		
		init(itemLabelsStringArray, itemIdsStringArray, selectedItemPosition, delegate);
	}
	
	/**
	 * The layout must already hold children with ids mdiDdButton and mdiDdListView. If either is
	 * missing, the lookups return null and the calls below fail.
	 */
	public void init(String [] itemLabels, String [] itemIds, int selectedItemPosition, IMdiSimpleDropDownDelegate delegate){
		
		//--> get the contained UI controls
		_button = this.findViewById(R.id.mdiDdButton);
		_listView = this.findViewById(R.id.mdiDdListView);
		
		//--> stash the delegate and items
		_delegate = delegate;
		_itemIds = itemIds;
		_itemLabels = itemLabels;
		_selectedItemPosition = selectedItemPosition;
		
		//--> setup the list
		_listView.init(_itemLabels, _itemIds, this);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		this.setSelectedItem(_selectedItemPosition);
		
		final MdiSimpleDropDown dropDown = this;
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropDown._buttonClicked();
			}
		});
		
		//--> hide the listView
		_listView.setVisibility(View.GONE);
	}
	
	//--> getters
	public MdiSimpleListView getListView(){
		return _listView;
	}
	
	/**
	 * The list is shown before the optional hook runs, so the delegate sees it as visible.
	 */
	private void _buttonClicked(){
		_listView.setVisibility(View.VISIBLE);
		_button.setVisibility(View.GONE);
		
		//--> call the optional listWillActivate delegate
		try {
			Method m = _delegate.getClass().getMethod("listWillActivate", MdiSimpleDropDown.class);
			m.invoke(_delegate, this);
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (NoSuchMethodException e) {
			//--> noop - this is fine
		}
	}
	
	public void setSelectedItem(int position){
		_listView.setSelection(position);
	}
	
	/**
	 * MdiSimpleListViewDelegate Implementation
	 */
	
	@Override
	public void itemSelected(MdiSimpleListView list, String itemLabel, String itemId, int position) {
		// The list is hidden and the button shown again before the delegate is told, so a delegate
		// that shows the list again is not undone.
		_listView.setVisibility(View.GONE);
		_button.setVisibility(View.VISIBLE);
		
		//--> update the seleced item position
		this.setSelectedItem(position);
		
		
		//--> call the itemSelected delegate
		_delegate.itemSelected(this, itemLabel, itemId, position);
	}
	
	/**
	 * A public getViewForRowAtIndex(MdiSimpleDropDown, int) on the delegate may supply the row.
	 * Returning null, or having no such method, gives the default text row.
	 */
	public View getViewForRowAtIndex(MdiSimpleListView listView, int index) {
		//--> call the delegate and see if the user wants to supply a custom row
		try {
			Method m = _delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleDropDown.class, int.class);
			return (View)m.invoke(_delegate, this,  index);
			
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (NoSuchMethodException e) {
			//--> noop - this is fine
		}
		return null;
	}
}
