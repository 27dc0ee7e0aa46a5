package com.teldefen.mdimobilelib;

/*
 * The primary purpose of the interface is to handle the SGI AutoAuth pattern. The basic flow is:
 * 1) shell initiates credential retrieval
 * 2) user is prompted for credentials in a popup dialog
 * 3) invisible web-view controller loads & submits login page
 * 4) shell calls loggedInCallback when complete
 * 5) shell reloads web page and all is well in the world of mashup hacking!
 */
public interface IMdiWebViewInterface {

	/**
	 * Gives the host a chance to handle a url itself; the boolean is the override decision.
	 */
	boolean shouldOverrideUrlLoading(MdiWebViewController wvc, String url);
	
	/**
	 * Reports whether autoAuth has already logged the user in.
	 */
	boolean isUserLoggedIn();
	
	//called when intially loading, after a user automatically logs in via autoAuth
	void autoAuthLoggedInUser(MdiWebViewController wvc);
	
	void onPageLoadStarted(MdiWebViewController wvc, String url);	//can use this event to show your own throbber. (good for displaying remote loads without the generic spinny wait cursor in the viewport)
	
	void onPageLoadFinished(MdiWebViewController wvc, String url);	//good place to increment page view counters, just be sure to ignore the autoAuth loads.
	
	void onError(MdiWebViewController wvc, int errorCode, String description, String failingUrl);	//some webview events can throw errors such as 404's, this lets you deal with it however you want
	
	void onCommandReceived(MdiWebViewController wvc, String command, String[] arguments);	//this lets you hook into native events. eg onclick="MdiWebViewController.invokeCommand('showToast', 'hello world');" to show a native toast message

}
