/*
 * Finds the Cordova configuration XML resource, trying "cordova" before "config", and hands it to
 * the inherited parser.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class MdiCordovaConfigXmlParser extends ConfigXmlParser {

	@Override
	public void parse(Context action) {
		int id = action.getResources().getIdentifier("cordova", "xml",
				action.getPackageName());
		if (id == 0) {
			id = action.getResources().getIdentifier("config", "xml",
					action.getPackageName());
			LOG.i("CordovaLog", "cordova.xml missing, reverting to config.xml");
		}

		// Resources.getIdentifier returns 0 when neither resource exists, so parsing is skipped.
		if (id == 0) {
			LOG.i("CordovaLog", "cordova.xml missing. Ignoring...");
			return;
		}

		XmlResourceParser xml = action.getResources().getXml(id);
		parse(xml);
	}
}
