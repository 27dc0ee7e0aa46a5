/*
 * Receives the label, id and position of an item picked from a dropdown.
 */
package com.teldefen.mdimobilelib.views.simpledropdown;

public interface IMdiSimpleDropDownDelegate {
	void itemSelected(MdiSimpleDropDown dropDown, String label, String id, int position);
}
