/*
 * Returns the app's private files directory, reached through the shared NativeShellActivity, which
 * must already exist.
 */
package com.teldefen.mdinativeshelllib;

import java.io.File;

public class Utils {
	
	public static File getLocalAssetsFolder() {
		return NativeShellActivity.getSharedInstance().getApplicationContext().getFilesDir();
	}
}
