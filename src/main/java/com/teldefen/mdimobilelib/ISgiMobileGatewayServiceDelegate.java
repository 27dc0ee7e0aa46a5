package com.teldefen.mdimobilelib;

public interface ISgiMobileGatewayServiceDelegate {
	

	/**
	 * Receives the native shell config uri once the gateway lookup succeeds.
	 */
	public void getNativeShellConfigUriSucceeded(String configUri);
	public void getNativeShellConfigUriFailed(int errorCode, String errorDescription);
	
	public String getUserAgentString(SgiMobileGatewayService mgs);	//a delegate MUST provide a valid user-agent string such as: "MdiGmailXmlService (Android)"
	
	public String getDeviceUdid(); //Android does not have a standard way of getting this, so the calling app must be able to provide it
}
