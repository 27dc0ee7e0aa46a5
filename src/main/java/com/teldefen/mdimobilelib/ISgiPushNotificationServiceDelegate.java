package com.teldefen.mdimobilelib;

import java.util.HashMap;

public interface ISgiPushNotificationServiceDelegate {
	

	/**
	 * Called when registration succeeds, with the returned tokens as one string.
	 */
	public void registerDeviceSucceeded(SgiPushNotificationService pns, String tokens);
	public void registerDeviceFailed(SgiPushNotificationService pns, int errorCode, String errorDescription);
	
	public String getUserAgentString(SgiPushNotificationService pns);	//a delegate MUST provide a valid user-agent string such as: "MdiGmailXmlService (Android)"
	public String getDeviceUdid(SgiPushNotificationService pns); //Android does not have a standard way of getting this, so the calling app must be able to provide it
	/**
	 * Lets the host supply cookies for the registration request.
	 */
	public String getCookies(SgiPushNotificationService pns);
	/**
	 * Lets the host add extra key/value parameters to the registration request.
	 */
	public HashMap<String, String> getExtraParams(SgiPushNotificationService pnService);
}
