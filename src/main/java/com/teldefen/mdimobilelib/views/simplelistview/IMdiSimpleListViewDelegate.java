/*
 * Receives the label, id and position of the row the user tapped.
 */
package com.teldefen.mdimobilelib.views.simplelistview;

public interface IMdiSimpleListViewDelegate {
	void itemSelected(MdiSimpleListView listView, String itemLabel, String itemId, int position);
}
