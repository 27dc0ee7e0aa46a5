package com.teldefen.mdimobilelib.thirdparty;

import android.content.Context;

/**
 * SharedPreferences whose keys are hashed and values encrypted, handed on to
 * com.securepreferences.SecurePreferences (com.scottyab:secure-preferences-lib).
 */
public class SecurePreferences extends com.securepreferences.SecurePreferences {

	public SecurePreferences(Context context)
	{
		// Only the context is passed on; every other setting is the library's own.
		super(context);
	}
}
