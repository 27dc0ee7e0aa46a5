/*
 * Callbacks that MdiAutoAuth uses to check login state, report when automatic logins start and
 * finish, and pass on basic-auth tokens.
 */
package com.teldefen.mdimobilelib.autoauth;

import org.apache.cordova.AuthenticationToken;

public interface IMdiAutoAuthDelegate
{
	/**
	 * Returning true makes MdiAutoAuth skip scanning both requests and responses.
	 */
	boolean mdiAutoAuthIsUserLoggedIn();
    void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth mdiAutoAuth, String redirect);
    void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth mdiAutoAuth);
    void setAuthenticationToken(AuthenticationToken authenticationToken, String host, String realm);
}
