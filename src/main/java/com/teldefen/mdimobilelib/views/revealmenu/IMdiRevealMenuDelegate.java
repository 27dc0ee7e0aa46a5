package com.teldefen.mdimobilelib.views.revealmenu;

/**
 * Callbacks a reveal menu sends to its owner: a button press with its link and label, and
 * the menu opening and closing.
 */
public interface IMdiRevealMenuDelegate {
	void buttonEngaged(MdiRevealMenu revealMenu, String url, String title);
	
	void nativeShellMenuOpened();
	
	void nativeShellMenuWillClose();
	
	void nativeShellMenuClosed();
}
