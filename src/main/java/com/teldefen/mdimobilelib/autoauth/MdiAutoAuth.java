package com.teldefen.mdimobilelib.autoauth;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.engine.SystemWebView;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Captures login form data in the webview and automatically re-authenticates against configured domains.
 */
public class MdiAutoAuth {

	private List<XmlDom>	_domains;
	private SharedPreferences _sharedPrefs;
	private IMdiAutoAuthDelegate _delegate;
	private SystemWebView _webView;
	private XmlDom _xmlData;
	private AQuery _aq;
	private String _lastAuthRequestUri;
	private String _curRequestUri;
	private XmlDom _curRequestDomain;
	private List<Cookie> _prefetchedCookies;
	private HashMap<String, String> _prefetchedParams;
	/**
	 * Moves idle -> prefetching -> authenticating -> idle. A new auth request starts only from
	 * idle, so at most one runs at a time.
	 */
	private String _phase = "idle";

	public MdiAutoAuth()
	{

	}

	public void init (IMdiAutoAuthDelegate delegate, XmlDom xmlData, SystemWebView webView)
	{
		_delegate =		delegate;
		_sharedPrefs =	new SecurePreferences(webView.getContext());
		_xmlData =		xmlData;
		_webView =		webView;
		_aq =			new AQuery(webView.getContext());
		AQUtility.setDebug(true);

		// Without config XML, _domains stays null and no JS bridge is installed. Methods that loop
		// over _domains need it set.
		if (_xmlData == null)
				return;

		_domains = _xmlData.tags("domain");

		// hook the webview and inject in watcher js
		_webView.getSettings().setJavaScriptEnabled(true);

		final MdiAutoAuth me = this;
		class JsObject
		{
			@JavascriptInterface
			public void processFormData(String data) {
				me.processFormData(data);
			}
		}

		JsObject jsObject = new JsObject();
		// The name must match window.MdiAutoAuth in the injected script. Bridge calls arrive off
		// the UI thread, so processFormData reposts its work to the webview.
		_webView.addJavascriptInterface(jsObject, "MdiAutoAuth");

		// handle basic auth items

		_processBasicAuthDomains();
	}

	private void _processBasicAuthDomains()
	{
		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth") == false)
				continue;

			AuthenticationToken token = new AuthenticationToken();
			token.setUserName(domain.text("userName"));
			token.setPassword(domain.text("password"));

			String baseUri = domain.text("loginBaseUri");
			baseUri = baseUri.replace("http://", "");
			baseUri = baseUri.replace("https://", "");

			_delegate.setAuthenticationToken(token, baseUri, domain.text("realm"));
		}
	}

	/**
	 * Builds "user:password@" from the first basicauth domain that has a loginBaseUri, or returns
	 * null if none has one. It also overwrites the userName and password fields.
	 */
	public String _getBasicAuthCredentialsForSCELApp()
	{
		String credentials = null;

		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth") == false
					|| domain.text("loginBaseUri") == null)
				continue;

			userName = domain.text("userName");
			password = domain.text("password");

			credentials = userName + ":" + password + "@";
			break;
		}

		return credentials;
	}

	/**
	 * Analyzes outgoing requests and determine if they are intended for the auth domain.
	 * If so, initiate the authentication procedure.
	 *
	 * @param targetUri
	 * @return {boolean}
	 */
	public boolean scanRequest(String targetUri)
	{
		// Does nothing while the user is logged in. Every matching non-basicauth domain is tried,
		// and the result is true if any auth started. loginTriggerUri takes precedence over
		// loginBaseUri.
		if (_delegate.mdiAutoAuthIsUserLoggedIn())
			return false;

		boolean handled = false;

		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth"))
				continue; // skipping basic auth domains, these are dealt with separately.

			String domainString = domain.text("loginTriggerUri");
			if (domainString == null)
				domainString = domain.text("loginBaseUri");

			if (urlIsLoginPage(targetUri, domainString) == false)
				continue;

			// does auth for this domain, if success, set it to handled.

			if (_authenticateForDomain(domain, targetUri))
				handled = true;
		}

		return handled;
	}

	private boolean urlIsLoginPage(String uriA, String uriB)
	{
		// in debug mode the scheme is ignored when comparing
		if (MdiUtils.isDebug(_aq.getContext()))
		{
			uriA = uriA.replace("https://", "");
			uriA = uriA.replace("http://", "");
			uriB = uriB.replace("https://", "");
			uriB = uriB.replace("http://", "");
		}

		if (uriA.endsWith("/"))
			uriA = uriA.substring(0, uriA.length() - 1);

		if (uriB.endsWith("/"))
			uriB = uriB.substring(0, uriB.length() - 1);

		return uriA.equals(uriB);
	}

	/**
	 * Checks the server response for login pages that require automations. Attempts to register a autofill request
	 * js event.
	 * @param webView
	 * @param targetUri
	 */
	public void scanResponse(WebView webView, String targetUri)
	{
		if (_delegate.mdiAutoAuthIsUserLoggedIn())
			return;

		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth"))
				continue; // skipping basic auth domains, these are dealt with separately.
			// Unlike scanRequest, this matches only loginBaseUri.
			if (!urlIsLoginPage(targetUri, domain.text("loginBaseUri")))
				continue;

			// injecting script

			String js = "function parseForm(event) {"
					+ "    var form = this;"
					+ "    if (this.tagName.toLowerCase() != 'form')"
					+ "        form = this.form;"
					+ ""
					+ "    var data = '';"
					+ "    var inputs = form.getElementsByTagName('input');"
					+ "    for (var i = 0; i < inputs.length; i++) { "
					+ "        var field = inputs[i];"
					+ "        data += '&' + encodeURIComponent(field.name) + '=' + encodeURIComponent(field.value);"
					+ "    }"
					+ "    window.MdiAutoAuth.processFormData(data);"
					+ "}"
					+ ""
					+ "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)"
					+ "    document.forms[form_idx].addEventListener('submit', parseForm, false);"
					+ ""
					+ "var inputs = document.getElementsByTagName('input');"
					+ "for (var i = 0; i < inputs.length; i++) {"
					+ "    if (inputs[i].getAttribute('type') == 'button')"
					+ "        inputs[i].addEventListener('click', parseForm, false);"
					+ "}";
			// The script sends "&name=value" pairs, each part URL-encoded, to processFormData.
			// This happens on form submit or on a click of a type=button input. It is injected
			// again on every call, once per matching domain.
			webView.loadUrl(	"javascript:(function() { " +
					js +
					"})()");
			MdiUtils.log(this, "Injecting js");
		}
	}

	private final String _jsFormInjectCode = ""
		+"function parseForm(event) {"
		+"    var form = this;"
		+"    if (this.tagName.toLowerCase() != 'form')"
		+"        form = this.form;"
		+""
		+"    var data = '';"
		+"    var inputs = form.getElementsByTagName('input');"
		+"    for (var i = 0; i < inputs.length; i++) { "
		+"        var field = inputs[i];"
		+"        data += '&' + encodeURIComponent(field.name) + '=' + encodeURIComponent(field.value);"
		+"    }"
		+"    window.MdiAutoAuth.processFormData(data);"
		+"}"
		+""
		+"for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)"
		+"    document.forms[form_idx].addEventListener('submit', parseForm, false);"
		+""
		+"var inputs = document.getElementsByTagName('input');"
		+"for (var i = 0; i < inputs.length; i++) {"
		+"    if (inputs[i].getAttribute('type') == 'button')"
		+"        inputs[i].addEventListener('click', parseForm, false);"
		+"}";

	String formData, userName, password;


	public void processFormData(String formData)
	{
		MdiUtils.log(this, "processFormData");
		// Kept in a field and read by the posted runnable, so a second call before it runs
		// replaces the data.
		this.formData = formData;
		_webView.post(new Runnable(){
			@Override
			public void run() {
				// The domain is resolved from the page URL at run time by loginBaseUri, and
				// basicauth domains are not excluded.
				_gatherCredentialsForDomain(_getDomainForUrl(_webView.getUrl()), MdiAutoAuth.this.formData);
			}
		});
	}

	private XmlDom _getDomainForUrl(String url)
	{
		List<XmlDom> domains = _xmlData.tags("domain");

		for (XmlDom domain : domains)
		{
			if (!urlIsLoginPage(url, domain.text("loginBaseUri")))
				continue;

			return domain;
		}

		return null;
	}

	public void _gatherCredentialsForDomain(XmlDom currentDomain, String formData)
	{
		MdiUtils.log(this, "_gatherCredentialsForDomain");
		if (currentDomain == null)
			return;

		if (formData == null)
			return;

		// make sure the form data contains the non-prefetched login params
		XmlDom loginParamsNode = currentDomain.child("loginParams");
		// Saving happens only if the text of every non-prefetched param appears somewhere in the
		// form data. This is a substring check; otherwise nothing is stored.
		for (XmlDom param : loginParamsNode.tags("param"))
		{
			if (param.attr("prefetch") != "")
				continue;

			if (formData.contains(param.text()) == false)
				return;
		}

		// new credentials are being saved, so allow a fresh auth attempt.
		_lastAuthRequestUri = null;

		String realm = currentDomain.text("realm");
		String bucketName = _createSharedPrefsBucketName(realm);
		// The raw form string is stored per realm, so a later save for the same realm overwrites
		// it. commit writes synchronously.
		_sharedPrefs.edit().putString(bucketName, formData).commit();

		String params = _getSavedCredentialsForDomain(currentDomain);
		Log.e("getSavedCredentialsForDomain", params != null ? "credentials saved" : "credentials not saved");
	}

	private String _createSharedPrefsBucketName(String domainValue)
	{
		// The key comes from String.hashCode of the realm, so equal realm texts share one bucket.
		// A null realm throws here.
		return "MdiCredentialsData:" + domainValue.hashCode();
	}

	/**
	 * Does the work necessary for authenticating the user. In some cases, we have to authenticate twice - first
	 * to capture some dynamic values such as ASP login ID's. Once this is grabbed, we pull the user/password that
	 * the user entered on the form. Then, we then do a second http transaction to log the user (automatically) in.
	 * @param domain
	 * @param targetUri
	 */
	private boolean _authenticateForDomain(XmlDom domain, String targetUri)
	{
		// req data exists?
		MdiUtils.log(this, "_authenticateForDomain");
		MdiUtils.log(domain);
		// Auth does not start without saved credentials, while another request is running, or when
		// the URI repeats the last attempt.
		if (_getSavedCredentialsForDomain(domain) == null)
		{
			MdiUtils.log(this, "No credentials are saved, skipping auth.");
			return false;
		}

		// is this request already in progress?
		if ( ! _phase.equals("idle") )
		{
			MdiUtils.log(this, "auth request is already in progress - skipping. (" + _curRequestUri + ")");
			return false;
		}

		// we just did this authentication? Try not to do this twice, the creds are probably wrong.
		if ( targetUri.equals(_lastAuthRequestUri) )
		{
			MdiUtils.log("Auth for this domain attempted for second time, presuming creds failed and skiiping second attempt.");
			return false;
		}
		// Set before sending, and cleared only when new credentials are saved, so a failing URI is
		// retried only after fresh credentials.
		_lastAuthRequestUri = targetUri;

		// run this url (replacing method to GET)
		_curRequestUri = targetUri;

		if (MdiUtils.isDebug(_aq.getContext()))
			_curRequestUri = _curRequestUri.replace("https://","http://");
		_curRequestDomain = domain;
		_prefetchLoginPage();
		_delegate.mdiAutoAuthDidStartAuthRequest(this);
		return true;

	}

	/** Grabs an initial copy of the login form. There may be dynamic
	params that we have to grab from this page (like ASP.NET security ID values), so we request this.
	 */
	public void _prefetchLoginPage()
	{
		_phase = "prefetching";
		AjaxCallback<String> cb = new AjaxCallback<String>();
		// weakHandler calls _prefetchComplete by name, so renaming it or changing its parameters
		// breaks the callback without a compile error.
		cb = cb.url(_curRequestUri).type(String.class).weakHandler(this, "_prefetchComplete");
		// AQuery 0.25.9 follows redirects by itself (it has no redirect(boolean))
		cb.refresh(true);

		// copy over some params from the webview UAS to ensure the request is being treated like a web call.
		cb.header("User-Agent", _webView.getSettings().getUserAgentString());
		cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		cb.header("Accept-Encoding","gzip, deflate");
		cb.header("Accept-Language","en-US,en;q=0.5");
		cb.header("Connection","keep-alive");

		cb.method(AQuery.METHOD_GET);

		// auth is set on the shared AQuery instance, not on this callback.
		BasicHandle basicAuthHandle = getBasicAuthHandleForUrl(_curRequestUri);
		if (basicAuthHandle != null)
			_aq.auth(basicAuthHandle);

		_aq.ajax(cb);
	}

	/**
	 * Once the prefetch is complete, we extract any required dynamic parameters between their markers.
	 * Then, re-run the auth
	 * @param url
	 * @param html
	 * @param status
	 */
	public void _prefetchComplete(String url, String html, AjaxStatus status)
	{
		// Replaced on every attempt so that values from an earlier domain are not reused.
		_prefetchedParams = new HashMap<String, String>();

		// extract any custom data in the doc that must be grabbed for the login.
		XmlDom loginParamsNode = _curRequestDomain.child("loginParams");
		// Only params with prefetch="true" are read. Each value is the text between the first
		// startMarker and the next endMarker. For example, markers "id=\"" and "\"" on id="abc"
		// give abc.
		for (XmlDom param : loginParamsNode.tags("param", "prefetch", "true"))
		{
			String paramName =		param.attr("name");
			String markerStart =	param.attr("startMarker");
			String markerEnd =		param.attr("endMarker");

			// search in string for content; a failed prefetch or a missing marker ends this attempt.
			int start = (html == null) ? -1 : html.indexOf(markerStart);
			String rest = (start < 0) ? "" : html.substring(start + markerStart.length());

			int end = (start < 0) ? -1 : rest.indexOf(markerEnd);
			if (end < 0)
			{
				// Returns to idle without sending the POST or notifying the delegate.
				_phase = "idle";
				return;
			}
			String value = rest.substring(0, end);
			_prefetchedParams.put(paramName, value);
		}

		// if there were any cookies, add them to the list.

		_prefetchedCookies = status.getCookies();
		_doAuthenticationRequest();
	}

	public void _doAuthenticationRequest()
	{
		// grab the saved credentials. if none, do nothing.

		String creds = _getSavedCredentialsForDomain(_curRequestDomain);

		if (creds == null)
		{
			MdiUtils.log("No credentials are saved, skipping auth.");
			return;
		}

		_phase = "authenticating";

		// sub values in the creds with those in the prefetch dict
		HashMap<String, String> params = _formDataStringToParams(creds);

		// Prefetched values overwrite saved form values that have the same name.
		params = (HashMap<String, String>) params.clone();

		if (_prefetchedParams != null)
			for(HashMap.Entry<String, String> item : _prefetchedParams.entrySet())
			{
				String key = item.getKey();
				String value = item.getValue();

				params.put(key, value);
			}

		// ajaxcb - ensure the cookies from prefetch are there
		AjaxCallback<String> cb = new AjaxCallback<String>();
		// _authRequestComplete is also called by name and must keep this signature.
		cb = cb.url(_curRequestUri).type(String.class).weakHandler(this, "_authRequestComplete");
		// AQuery 0.25.9 follows redirects by itself (it has no redirect(boolean))
		cb.refresh(true);
		cb.header("User-Agent", _webView.getSettings().getUserAgentString());
		cb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		cb.header("Accept-Encoding","gzip, deflate");
		cb.header("Accept-Language","en-US,en;q=0.5");
		cb.header("Connection","keep-alive");
		if (_prefetchedCookies != null)
		{
			for (Cookie cookie : _prefetchedCookies)
				cb.cookie(cookie.getName(), cookie.getValue());
		}

		cb.method(AQuery.METHOD_POST);

		String enctype = "application/x-www-form-urlencoded";
		cb.header("Content-Type", enctype + ";charset=UTF-8");
		// Parameters are sent form-encoded in the POST body.
		cb.params(params);

		BasicHandle basicAuthHandle = getBasicAuthHandleForUrl(_curRequestUri);
		if (basicAuthHandle != null)
			_aq.auth(basicAuthHandle);

		_aq.ajax(cb);
	}

	public void _authRequestComplete(String url, String html, AjaxStatus status)
	{
		MdiUtils.log(this, "authRequestComplete");
		if (html != null)
		{
			MdiUtils.log(this, html);
		}

		// State is reset before the delegate is told, so the delegate may start a new auth from
		// its callback.
		_phase = "idle";
		_curRequestDomain = null;
		_curRequestUri = "";
		_syncCookies(url, status.getCookies());

		// The redirect target of the auth response is handed to the delegate.
		_delegate.mdiAutoAuthDidFinishAuthRequest(this, status.getRedirect());
	}

	/**
	 * Each cookie is set for the response URL with its own domain. CookieSyncManager is created
	 * first, and a sync follows every cookie.
	 */
	private void _syncCookies(String url, List<Cookie> cookies)
	{
		// update cookie manager for webview
		if (cookies.isEmpty())
			return;

		CookieSyncManager.createInstance(_aq.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : cookies)
		{
			cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain());
			CookieSyncManager.getInstance().sync();
		}
	}

	public void clearCredentialsForRealm(String realm)
	{
		String bucketName = _createSharedPrefsBucketName(realm);
		_sharedPrefs.edit().remove(bucketName).commit();
	}

	public void clearAllCredentials()
	{
		// Clears one bucket per configured realm. Domains that share a realm share the same
		// bucket.
		for (int i = 0; i < _domains.size(); i++)
			clearCredentialsForRealm(_domains.get(i).text("realm"));
	}

	private void _testRequest(String uri, String params)
	{
		AsyncHttpClient client = new AsyncHttpClient();

		PersistentCookieStore myCookieStore = new PersistentCookieStore(_webView.getContext());
		client.setCookieStore(myCookieStore);

		HashMap<String, String> paramsMap = _formDataStringToParams(params);

		client.post(uri, new RequestParams(paramsMap), new AsyncHttpResponseHandler()
		{
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(String response) {
				System.out.println(response);
			}

			@Override
			public void onFailure(Throwable e, String response)
			{
				System.out.println(e);
			}

			@Override
			public void onFinish() {
				// Completed the request (either success or failure)
			}
		});
	}

	private List<NameValuePair> _formatParamsForPost(String params)
	{
		// Same splitting rules as _formDataStringToParams, but names and values are kept
		// undecoded.
		String[] paramList = params.split("\\&");

		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		for (String param : paramList)
		{
			if (param.equals(""))
				continue;

			String[] nameAndValue = param.split("=", 2);
			String paramName = nameAndValue[0];

			if (paramName.equals(""))
				continue;

			String paramVal = "";
			if (nameAndValue.length == 2)
				paramVal = nameAndValue[1];

			nameValuePairList.add(new BasicNameValuePair(paramName, paramVal));
		}

		return nameValuePairList;
	}

	private String _getSavedCredentialsForDomain(XmlDom domain)
	{
		String realm = domain.text("realm");
		String bucketName = _createSharedPrefsBucketName(realm);
		return _sharedPrefs.getString(bucketName, null);
	}

	/**
	 * Converts the key=value&key2=value string into a hashmap.
	 * @param formData
	 * @return
	 */
	private HashMap<String, String> _formDataStringToParams(String formData)
	{
		HashMap<String, String> outMap = new HashMap<String, String>();

		// The injected script adds a leading "&", which yields an empty first entry that is
		// skipped. Only the first "=" splits, so "&u=a%3Db&p" gives u -> "a=b" and p -> "".
		String[] paramList = formData.split("\\&");

		for (String param : paramList)
		{
			if (param.equals(""))
				continue;

			String[] nameAndValue = param.split("=", 2);
			if (nameAndValue.length == 0)
				continue;

			// URLDecoder also turns "+" into a space. A repeated name keeps its last value.
			String paramName = URLDecoder.decode(nameAndValue[0]);

			if (paramName.equals(""))
				continue;

			String paramVal = "";
			if (nameAndValue.length == 2)
				paramVal = URLDecoder.decode(nameAndValue[1]);

			outMap.put(paramName, paramVal);
		}

		return outMap;
	}

	public BasicHandle getBasicAuthHandleForUrl(String url)
	{
		BasicHandle returnValue = null;

		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth") == false
					|| domain.text("loginBaseUri") == null)
				continue;

			// Returns the first basicauth domain whose loginBaseUri is contained in the URL,
			// ignoring case, or null if none matches.
			if (url.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase())  == false)
				continue;

			String userName = domain.text("userName");
			String password = domain.text("password");

			returnValue = new BasicHandle(userName, password);
			break;
		}

		return returnValue;
	}

	/**
	 * Returns a map containing user/password info for the domain.
	 * @param url
	 * @return
	 */
	public Map<String, String> getBasicAuthDetailsForUrl(String url)
	{
		// Returns null when no basicauth domain matches. Otherwise the map holds the keys
		// "userName" and "password".
		Map<String, String> returnValue = null;

		for (XmlDom domain : _domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth") == false
					|| domain.text("loginBaseUri") == null)
				continue;

			if (url.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase())  == false)
				continue;

			final String userName = domain.text("userName");
			final String password = domain.text("password");

			returnValue = new HashMap<String, String>()
			{
				{
					put("userName", userName);
					put("password", password);
				}
			};
			break;
		}

		return returnValue;
	}

}
