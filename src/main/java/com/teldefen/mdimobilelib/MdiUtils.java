package com.teldefen.mdimobilelib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.androidquery.util.XmlDom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MdiUtils {

	private static final String TAG = "MdiUtils";

	// ------------------------------------------------------------------------
	// Logging
	// ------------------------------------------------------------------------

	public static void log(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(Object obj)
	{
		Log.d(TAG, String.valueOf(obj));
	}

	/** Logs with the caller's simple class name as tag. */
	public static void log(Object caller, String msg)
	{
		// A null caller falls back to TAG, so getClass() is reached only when caller is non-null.
		String tag = caller == null ? TAG : caller.getClass().getSimpleName();
		// Anonymous classes have an empty simple name, so their full binary name (e.g. "Outer$1")
		// becomes the tag.
		if (tag.isEmpty())
			tag = caller.getClass().getName();
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	// ------------------------------------------------------------------------
	// Resources and build config
	// ------------------------------------------------------------------------

	/** The id of a resource from packageName's R class, e.g. ("com.x", "id", "wrapper"); 0 when there is none. */
	public static int getResourceIdByName(String packageName, String type, String name)
	{
		try {
			// Nested R classes are named with "$", e.g. "com.x.R$id"; getInt(null) reads the
			// static field. Any failure gives 0, which is never a valid resource id.
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/** A static field of the app's BuildConfig (e.g. "DEBUG"); null when the class or field is missing. */
	public static Object getBuildConfigValue(Context context, String fieldName)
	{
		try {
			// Looks up the BuildConfig of the app's package, so library code reads the app's
			// DEBUG, not its own.
			return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isDebug(Context context)
	{
		Object value = getBuildConfigValue(context, "DEBUG");
		// A missing class or field, or a non-boolean value, counts as not debug.
		return value instanceof Boolean && (Boolean) value;
	}

	/** Debug builds only: HttpsURLConnection accepts any certificate and host name (test servers). */
	public static void invalidSslSetup(Context context)
	{
		if (!isDebug(context))
			return;
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAll, new SecureRandom());
			// These are process-wide defaults: they apply to every HttpsURLConnection opened
			// afterwards, not only those to test servers.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------
	// Files
	// ------------------------------------------------------------------------

	/** "a/b/icon.png" gives "icon.png", or "icon" without the extension. */
	public static String getFileNameFromPath(String path, boolean withExtension)
	{
		if (path == null)
			return null;
		// lastIndexOf gives -1 when there is no slash, so +1 keeps the whole path.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 leaves names starting with a dot as they are (".nomedia"). Only the last
		// extension goes: "a.tar.gz" gives "a.tar".
		if (!withExtension && dot > 0)
			name = name.substring(0, dot);
		return name;
	}

	/** The file's text (UTF-8); "" when it is missing or unreadable. */
	public static String readFileText(File file)
	{
		if (file == null || !file.exists())
			return "";
		try (InputStream in = new FileInputStream(file)) {
			return _readStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String loadTextFileFromAssets(Context context, String fileName)
	{
		try (InputStream in = context.getAssets().open(fileName)) {
			return _readStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Copies a file, or a folder recursively, over dest (created as needed). */
	public static void copyFileOrFolder(File src, File dest) throws IOException
	{
		if (src.isDirectory()) {
			// An existing dest folder is reused; any files in it with other names are kept.
			if (!dest.exists() && !dest.mkdirs())
				throw new IOException("Could not create " + dest);
			String[] names = src.list();
			// list() can return null on an I/O error; the folder then stays empty and no exception
			// is thrown.
			if (names != null)
				for (String name : names)
					copyFileOrFolder(new File(src, name), new File(dest, name));
		} else {
			// An existing dest file is truncated and overwritten.
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
				_copy(in, out);
			}
		}
	}

	/** Deletes a file or a folder with its contents; nothing happens when it is missing. */
	public static void deleteFolder(File folder)
	{
		if (folder == null || !folder.exists())
			return;
		// listFiles() returns null for a plain file, which ends the recursion.
		File[] children = folder.listFiles();
		if (children != null)
			for (File child : children)
				deleteFolder(child);
		// The children go first because a non-empty folder cannot be deleted. A false result from
		// delete() is not checked.
		folder.delete();
	}

	private static String _readStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_copy(in, out);
		// The whole stream is decoded at once, so a UTF-8 character split across two buffer reads
		// stays whole.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void _copy(InputStream in, OutputStream out) throws IOException
	{
		// Neither stream is closed here; the callers own them.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	// ------------------------------------------------------------------------
	// Images (dynamic config)
	// ------------------------------------------------------------------------

	/**
	 * The URL an image is downloaded from. MdiDynamicConfigService passes
	 * "<imagesFolderUri>/android/<imagePath>"; it is used as is (trimmed).
	 */
	public static String transformImageUri(String url, Context context)
	{
		return url == null ? null : url.trim();
	}

	/**
	 * The local file of a downloaded image: MdiDynamicConfigService saves each image as
	 * getFileNameFromPath(transformImageUri(url), false) in the config folder, so the same name is
	 * built here from the config's image path.
	 */
	public static String getImageFullPath(String path, File folder, Context context)
	{
		// E.g. path "img/logo.png" and folder "/data/cfg" give "/data/cfg/logo". The extension is
		// dropped, as in the saved name.
		return folder.getAbsolutePath() + "/" + getFileNameFromPath(transformImageUri(path, context), false);
	}

	/** The drawable named after the image's file name without extension; 0 when there is none. */
	public static int getResIdFromImagePath(String path, Context context, String packageName)
	{
		// Resource names carry no extension, so "icons/home.png" looks up drawable "home".
		String name = getFileNameFromPath(path == null ? null : path.trim(), false);
		if (name == null || name.isEmpty())
			return 0;
		return getResourceIdByName(packageName, "drawable", name);
	}

	// ------------------------------------------------------------------------
	// Misc
	// ------------------------------------------------------------------------

	/** Lowercase hex SHA-1 of the UTF-8 text. */
	public static String sha1(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The host of the url (null for urls without one, e.g. "about:blank"). */
	public static String getDomainName(String url) throws URISyntaxException
	{
		// Malformed urls, e.g. ones with unencoded spaces, throw URISyntaxException instead of
		// returning null.
		return new URI(url).getHost();
	}

	/** orientation 1: vertical (top to bottom), 0: horizontal (left to right). */
	public static GradientDrawable createDrawableGradient(int startColor, int stopColor, int orientation)
	{
		// Any value other than 1 gives horizontal.
		GradientDrawable.Orientation o = orientation == 1 ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.LEFT_RIGHT;
		return new GradientDrawable(o, new int[] { startColor, stopColor });
	}

	/** Screen size in pixels (x = width, y = height). */
	public static Point getScreenSize(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/** A font family name from the config ("sans serif", "serif", "monospace"...); unknown names give the default family. */
	public static Typeface fontNameToTypeFace(String name)
	{
		if (name == null || name.trim().isEmpty() || name.trim().equalsIgnoreCase("default"))
			return Typeface.DEFAULT;
		// "Sans Serif" becomes "sans-serif", the family name Typeface.create expects.
		return Typeface.create(name.trim().toLowerCase(Locale.US).replace(' ', '-'), Typeface.NORMAL);
	}

	/** "bold", "italic", "bolditalic" / "bold_italic" / "bold italic" to a Typeface style; else NORMAL. */
	public static int fontStyleNameToStyle(String name)
	{
		if (name == null)
			return Typeface.NORMAL;
		String s = name.toLowerCase(Locale.US);
		// These are substring tests, so any name holding both words, in any order or with any
		// separator, gives BOLD_ITALIC, e.g. "italic-bold".
		boolean bold = s.contains("bold");
		boolean italic = s.contains("italic");
		if (bold && italic)
			return Typeface.BOLD_ITALIC;
		if (bold)
			return Typeface.BOLD;
		if (italic)
			return Typeface.ITALIC;
		return Typeface.NORMAL;
	}

	/**
	 * Finds the node named parentName (xml itself or its first descendant of that name) and returns
	 * its childName child; when it has none, the parent's childName, and so on up to xml itself.
	 * E.g. (menu, "menuItems", "bgColor") gives menuItems/bgColor, else leftArea/bgColor, else
	 * menu/bgColor. Null when none is found.
	 */
	public static XmlDom xmlFindInSelfOrFirstParent(XmlDom xml, String parentName, String childName)
	{
		if (xml == null)
			return null;
		Element top = xml.getElement();
		// When xml itself has the name, it is the start even if a descendant has the same name.
		Element start = top.getTagName().equals(parentName) ? top : null;
		if (start == null) {
			XmlDom named = xml.tag(parentName);
			if (named == null)
				return null;
			start = named.getElement();
		}
		// Only Element ancestors are visited, and the walk stops at xml. Nodes above xml are never
		// searched.
		for (Node node = start; node instanceof Element; node = node.getParentNode()) {
			// child() looks at direct children only.
			XmlDom child = new XmlDom((Element) node).child(childName);
			if (child != null)
				return child;
			if (node == top)
				break;
		}
		return null;
	}
}
