package com.teldefen.mdinativeshelllib.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app language: saved in the default shared preferences and applied to the resources
 * in place (not through createConfigurationContext), so that the activity, whose base context
 * came from onAttach, reads the same Resources that setLocale updates later.
 */
public class LocaleHelper {

	/**
	 * Kept in the default shared preferences, shared with the rest of the app.
	 */
	private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

	/** Applies the saved language (default: the device language) and returns the context. */
	public static Context onAttach(Context context)
	{
		return _updateResources(context, getLanguage(context));
	}

	/** The saved language, or the default locale's language. */
	public static String getLanguage(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
	}

	/** Saves the language and applies it to the context's (and its application's) resources. */
	public static Context setLocale(Context context, String language)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
		return _updateResources(context, language);
	}

	private static Context _updateResources(Context context, String language)
	{
		// The code is not checked; an unknown language still gives a Locale.
		Locale locale = new Locale(language);
		// After this, Locale.getDefault() returns this language, so getLanguage's fallback is no
		// longer the device language.
		Locale.setDefault(locale);
		Context app = context.getApplicationContext();
		_applyLocale(context.getResources(), locale);
		// The application's resources are updated only when they are a different object, so the
		// same Resources is not updated twice.
		if (app != null && app.getResources() != context.getResources())
			_applyLocale(app.getResources(), locale);
		return context;
	}

	@SuppressWarnings("deprecation")
	private static void _applyLocale(Resources res, Locale locale)
	{
		// A copy, so the configuration held by res changes only through updateConfiguration.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
