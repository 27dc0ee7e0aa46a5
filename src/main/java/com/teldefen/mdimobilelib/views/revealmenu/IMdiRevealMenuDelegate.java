package com.teldefen.mdimobilelib.views.revealmenu;

/**
 * Callbacks a reveal menu sends to its owner: a button press with its title and callback name, and
 * the menu opening and closing.
 */
public interface IMdiRevealMenuDelegate {
	void buttonEngaged(MdiRevealMenu revealMenu, String title, String jsCallbackName);
	
	void nativeShellMenuOpened();
	
	void nativeShellMenuWillClose();
	
	void nativeShellMenuClosed();
}
