/*
 * Carries translateUri's output: the rewritten URI, whether it should open outside the app, and
 * whether the matching rule's popup was NO.
 */
package com.teldefen.mdimobilelib.uritranslator;

public class MdiUriTranslatorResult
{
    public String translatedUri;
    public boolean shouldOpenExternally;
    public boolean launchingNoPopUpExternalApp;

    public MdiUriTranslatorResult(String translatedUri, boolean shouldOpenExternally, boolean launchingNoPopUpExternalApp)
    {
        this.translatedUri = translatedUri;
        this.shouldOpenExternally = shouldOpenExternally;
        this.launchingNoPopUpExternalApp = launchingNoPopUpExternalApp;
    }
}
