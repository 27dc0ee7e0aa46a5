/*
 * Callbacks an MdiOverlayMenu makes before and after showing or hiding, and when a button or debug
 * is engaged.
 */
package com.teldefen.mdimobilelib.views.overlaymenu;

public interface IMdiOverlayMenuDelegate {
	void menuWillShow(MdiOverlayMenu menu);
	void menuDidShow(MdiOverlayMenu menu);
	void menuWillHide(MdiOverlayMenu menu);
	void menuDidHide(MdiOverlayMenu menu);
	
	void buttonEngaged(MdiOverlayMenu menu, String assetId);
	void debugEngaged(MdiOverlayMenu menu);
}
