/*
 * Shows a list of rows built from two parallel arrays, labels and ids, and reports taps to a
 * delegate. init stores the arrays and delegate, builds an ArrayAdapter over the labels and
 * registers the view as its own click listener, so init must run before rows can appear or be
 * tapped. Each row comes from the delegate's optional public
 * getViewForRowAtIndex(MdiSimpleListView, int), which is found by reflection. If that method is
 * absent or returns null, a plain text row is built instead. A tap maps its position back to a
 * label and an id and passes both to the delegate.
 */
package com.teldefen.mdimobilelib.views.simplelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MdiSimpleListView extends ListView implements AdapterView.OnItemClickListener{

	/**
	 * Notified of taps, and also searched by reflection for a custom row builder.
	 */
	private IMdiSimpleListViewDelegate _delegate = null;
	private String [] _itemLabels = null;
	/**
	 * Matched to _itemLabels by index; the adapter sizes the list from the labels, so this array
	 * needs at least as many entries.
	 */
	private String [] _itemIds = null;
	private ArrayAdapter<String> _adapter = null;
	
	
	public MdiSimpleListView(Context context) {
		super(context);
	}
	
	public MdiSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MdiSimpleListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@SuppressWarnings("unused")
	public void init(List<String> itemLabels, List<String> itemIds, IMdiSimpleListViewDelegate delegate){
		//--> convert from ArrayList to String []
		String [] itemLabelsStringArray = new String[itemLabels.size()];
		itemLabels.toArray(itemLabelsStringArray);
		String [] itemIdsStringArray = new String[itemIds.size()];
		itemIds.toArray(itemIdsStringArray);
		
		this.init(itemLabelsStringArray, itemIdsStringArray, delegate);
	}
	
	/**
	 * Stores the caller's arrays themselves; the click handler and the default rows read them by
	 * index.
	 */
	public void init(String [] itemLabels, String [] itemIds, IMdiSimpleListViewDelegate delegate){
		_delegate = delegate;
		_itemLabels = itemLabels;
		_itemIds = itemIds;
		
		this._createAdapter();
		this.setOnItemClickListener(this);
	}
	
	/**
	 * AdapterView.OnItemClickListener Implementation
	 */
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		//--> lookup the label and item Id (a custom row need not be a text view)
		String itemLabel = _itemLabels[position];
		// For an ArrayAdapter the row id equals its position, so the id and the position passed
		// below name the same row.
		String itemId = _itemIds[position];
		_delegate.itemSelected(this, itemLabel, itemId, (int)id);
		// The tint stays on this view object only; getView builds new views, so a redrawn row
		// loses it.
		view.setBackgroundColor(0xA06DADA8);
	}
	
	private void _createAdapter(){
		final MdiSimpleListView listView = this;
		_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, _itemLabels){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View customRow = null;
				//--> custom - override the default getView() flow to return a custom row view
				try {
					// getMethod finds only public methods with these exact parameter types;
					// MdiSimpleDropDown declares such a method, so a dropdown forwards the request
					// to its own delegate.
					Method m = listView._delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleListView.class, int.class);
					customRow = (View)m.invoke(listView._delegate, listView,  position);
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
					// An exception thrown inside the delegate's method is unwrapped and rethrown;
					// an IllegalAccessException falls through to the default row.
					throw new RuntimeException(e.getCause());
				} catch (NoSuchMethodException e) {
					//--> noop - this is fine
				}
				
				//--> default row handling
				if(customRow != null){
					return customRow;
				}
				else{
					// A new view is built on every call and convertView is never reused.
					TextView view = new TextView(getContext());
					view.setText(listView._itemLabels[position]);
					// The id is stored as the tag.
					view.setTag(listView._itemIds[position]);
					// The single-argument setTextSize is in scaled pixels, while the padding below
					// is in raw pixels.
					view.setTextSize(22);
					view.setPadding(10, 10, 10, 10);
					view.setTextColor(Color.BLACK);
					view.setBackgroundColor(Color.WHITE);
					return view;
				}
			}
		};
		this.setAdapter(_adapter);
	}
}
