/*
 * Rewrites a URI by trying the "item" rules in the configured XML in document order, where each
 * rule has an "in" regular expression and an "out" replacement, and reports whether the result
 * should open externally. The rule document must be supplied through configure or the two-argument
 * constructor before translateUri runs; without it, the URI passes through unchanged with both
 * flags false. The first item that matches wins.
 */
package com.teldefen.mdimobilelib.uritranslator;

import android.content.Context;

import com.androidquery.util.XmlDom;

public class MdiUriTranslator
{
    private XmlDom _paramsXml;
    private Context context;

    /**
     * Set by translateUri and never cleared in this class, so once true it stays true for the
     * instance.
     */
    public boolean launchingExternalApp;

    public MdiUriTranslator()
    {
    }

    public MdiUriTranslator(XmlDom mdiUriTranslator, Context context)
    {
        this.context = context;
        configure(mdiUriTranslator);

    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public void configure(XmlDom mdiUriTranslator)
    {
        _paramsXml = mdiUriTranslator;
    }

    public MdiUriTranslatorResult translateUri(String uri)
    {
        if (_paramsXml == null)
        {
            return new MdiUriTranslatorResult(uri, false, false);
        }
        boolean shouldOpenExternally = false;
        boolean launchingNoPopUpExternalApp = false;
        for (XmlDom item : _paramsXml.tags("item"))
        {
            XmlDom out = item.child("out");
            String outStr = out.text();
            // An empty or absent out text keeps the incoming URI unchanged.
            if (outStr == null || outStr.equals(""))
            {
                outStr = uri;
            }
            String target = out.attr("target");

            XmlDom in = item.child("in");
            String pattern = in.text();

            if (item.child("popup") != null) {
                // This is recomputed for every item that has a popup child. Any earlier popup item
                // did not match, so it left false. The flag is therefore true only when the
                // returned item's own pattern matches and its popup text equals NO, ignoring case.
                launchingNoPopUpExternalApp = uri.matches(pattern) && item.child("popup").text().equalsIgnoreCase("NO");
            }
            // Any URI containing "google" is taken by the first item, whatever that item's pattern
            // is.
            if (uri.matches(pattern) || uri.contains("google"))
            {
                if (uri.contains("google") && (uri.contains("NYLotteryApp") || uri.contains("com.nyl.D3")))
                {
                    launchingExternalApp = true;
                }
                // A non-empty target attribute on out, for example target="_blank", marks the
                // result for external opening.
                shouldOpenExternally = target != null && !target.equals("");
                return new MdiUriTranslatorResult(outStr, shouldOpenExternally, launchingNoPopUpExternalApp);
            }
        }
        // With no match, the original URI comes back with both flags false.
        return new MdiUriTranslatorResult(uri, shouldOpenExternally, launchingNoPopUpExternalApp);
    }
}
