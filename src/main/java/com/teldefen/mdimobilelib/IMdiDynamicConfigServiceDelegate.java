package com.teldefen.mdimobilelib;

/* Every application must use this delegate interface to interact with the Dynamic Config Service.
 * The MdiDynamicConfigService will call various methods defined here to allow the host app to finish the item.
 */
public interface IMdiDynamicConfigServiceDelegate {
    
    public void configDataUpdated();	//empty methods will automatically be called when that event occurs. This one lets the delegate know it can start looking at the new config when it wants.
    /**
     * Called from updateConfigData right after the config download is queued, before any result
     * arrives.
     */
    public void configUpdateInitiated();
    /**
     * Called on a failed config download, unparseable xml or a failed image download; not called
     * when the config is unchanged.
     */
    public void configUpdateFailed();
    public String getUserAgentString(MdiDynamicConfigService configService);	//a delegate MUST provide a valid user-agent string such as: "MdiGmailXmlService (Android)"
}
