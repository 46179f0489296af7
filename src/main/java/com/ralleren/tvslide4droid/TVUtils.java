package com.ralleren.tvslide4droid;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.exoplayer2.C;
import com.ralleren.dialog.DialogRegistry;
import com.ralleren.services.deviceid.DeviceIdProviderImpl;
import com.ralleren.storage.TVStorageAdapter;
import com.ralleren.tvslide4droid.util.MediaUtils;
import com.ralleren.tvslide4droid.util.TypeConverters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

/**
 * Static helpers of the player: files and downloads, flag file, time and schedule, strings,
 * YouTube and DRM (part A), and UI, dialogs, device and system (part B).
 */
public final class TVUtils {
	private static final String TAG = "TVUtils";

	private TVUtils() {
	}

	// =========================================================================================
	// Shared state
	// =========================================================================================

	/** Connect and read timeout, in ms, of the HTTP requests to the server. */
	public static final int HTTP_TIMEOUT = 20000;

	/**
	 * The two threads the script engines run on: one for the scripts of elements, one for the
	 * scripts of web listeners.
	 */
	public static LooperThread scriptLooper1 = createScriptLooper("Script engine");
	public static LooperThread scriptLooper2 = createScriptLooper("Script engine web");

	private static LooperThread createScriptLooper(String name) {
		try {
			return LooperThread.createLooperThread(name);
		} catch (Throwable t) {
			// Without an Android looper (plain JVM) the helpers stay usable; scripts can't run.
			TVLog.e(TAG, "Unable to start " + name + " thread: " + t.toString());
			return null;
		}
	}

	private static final Random random = new Random();

	// =========================================================================================
	// Download status
	// =========================================================================================

	private static final Object infoSync = new Object();
	private static String infoService = "";
	private static String actualDownloadElement = null;
	private static int lastDownloadFailures = 0;

	public static void setInfoService(String text) {
		synchronized (infoSync) {
			infoService = (text == null) ? "" : text;
		}
	}

	public static void clearInfoService() {
		setInfoService("");
	}

	/**
	 * The current download step ("Idle" when none), the element being downloaded and the failure
	 * count of the last complete download.
	 */
	public static String getInfoService() {
		synchronized (infoSync) {
			String s = infoService.isEmpty() ? "Idle" : infoService;
			if (actualDownloadElement != null && !s.contains(actualDownloadElement))
				s += " (" + actualDownloadElement + ")";
			if (lastDownloadFailures > 0)
				s += " - last download: " + lastDownloadFailures + " failed file(s)";
			return s;
		}
	}

	/** Name of the element whose files are being fetched, null when between elements. */
	public static void setActualDownloadElement(String name) {
		synchronized (infoSync) {
			actualDownloadElement = name;
		}
	}

	public static void setLastDownloadFailures(int n) {
		synchronized (infoSync) {
			lastDownloadFailures = n;
		}
	}

	/** Downloads stop when the application quits; downloadList then reports 999. */
	public static boolean isDownloadCancelled() {
		return isQuitting;
	}

	// =========================================================================================
	// HTTP and URLs
	// =========================================================================================

	/**
	 * Opens a connection with the standard timeouts. Requests to the configured server's host
	 * carry HTTP Basic authentication when TVPrefs holds credentials (stored encrypted, decrypted
	 * here with TVCrypto).
	 */
	public static HttpURLConnection getHttpConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(HTTP_TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		if (url.getHost() != null && url.getHost().equalsIgnoreCase(getHost(TVPrefs.tvServer))
				&& TVPrefs.httpLogin != null && !TVPrefs.httpLogin.isEmpty()
				&& TVPrefs.httpPassword != null && !TVPrefs.httpPassword.isEmpty()) {
			String login = TVCrypto.decrypt(TVPrefs.httpLogin);
			String password = TVCrypto.decrypt(TVPrefs.httpPassword);
			setBasicAuth(connection, login, password);
		}
		return connection;
	}

	private static HttpURLConnection openConnection(String url, String user, String password, String token) throws IOException {
		HttpURLConnection connection = getHttpConnection(makeCorrectURL(url));
		if (user != null && !user.isEmpty())
			setBasicAuth(connection, user, password);
		if (token != null && !token.isEmpty())
			connection.setRequestProperty("Authorization", "Bearer " + token);
		return connection;
	}

	private static void setBasicAuth(HttpURLConnection connection, String login, String password) {
		if (login != null && !login.isEmpty() && password != null) {
			String loginPass = login + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(loginPass.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}
	}

	public static URL makeCorrectURL(String url) throws MalformedURLException {
		return makeCorrectURL(url, true);
	}

	/**
	 * Turns a text address into a URL: the "https://TLS12/" marker is dropped, and with encode the
	 * path and query are percent-encoded where they hold characters a URL can't carry (spaces,
	 * accents...). Without encode only spaces are encoded.
	 */
	public static URL makeCorrectURL(String url, boolean encode) throws MalformedURLException {
		if (url == null)
			throw new MalformedURLException("null URL");
		String s = url.trim();
		if (s.startsWith("https://TLS12/"))
			s = "https://" + s.substring(14);
		if (!encode)
			return new URL(s.replace(" ", "%20"));
		URL raw = new URL(s);
		try {
			String path = raw.getPath();
			String query = raw.getQuery();
			// Already encoded addresses are decoded first so that they are not encoded twice.
			if (path != null && path.contains("%")) path = uriDecode(path);
			if (query != null && query.contains("%")) query = uriDecode(query);
			URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(), path, query, raw.getRef());
			return new URL(uri.toASCIIString());
		} catch (Exception e) {
			return new URL(s.replace(" ", "%20"));
		}
	}

	private static String uriDecode(String s) {
		try {
			return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Host of the URL in lower case, "" when the text is no URL. */
	public static String getHost(String url) {
		try {
			String host = new URL(url.trim()).getHost();
			return host == null ? "" : host.toLowerCase(Locale.ROOT);
		} catch (Exception e) {
			return "";
		}
	}

	/** Host of the URL, or the text itself when it is no URL. */
	public static String getURLHost(String url) {
		try {
			String host = new URL(url.trim()).getHost();
			return (host == null || host.isEmpty()) ? url : host;
		} catch (Exception e) {
			return url;
		}
	}

	/** Port of the URL, the scheme's default port when none is given, "" when it is no URL. */
	public static String getURLPort(String url) {
		try {
			URL u = new URL(url.trim());
			int port = u.getPort() >= 0 ? u.getPort() : u.getDefaultPort();
			return port >= 0 ? Integer.toString(port) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Domain of the URL: the last two labels of its host ("www.a.example.com" gives
	 * "example.com"); an IP address or a one-label host is returned whole. Null when it is no URL.
	 */
	public static String getURLDom(String url) {
		try {
			String host = new URL(url.trim()).getHost();
			if (host == null || host.isEmpty())
				return null;
			host = host.toLowerCase(Locale.ROOT);
			if (host.matches("[0-9.]+") || host.contains(":"))
				return host;
			String[] labels = host.split("\\.");
			if (labels.length <= 2)
				return host;
			return labels[labels.length - 2] + "." + labels[labels.length - 1];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parent of the URL's directory, with a trailing slash: the server's storage root. For
	 * "http://h/p/TVTSlide/" and "http://h/p/nv/TVToolsWebService.asmx" this gives "http://h/p/".
	 * Throws IllegalArgumentException when the text is no URL.
	 */
	public static String getURLBase(String url) {
		String base = getURLRoot(url);
		if (base == null)
			throw new IllegalArgumentException("Not a URL: " + url);
		return base;
	}

	/** Same as getURLBase, but null when the text is no URL. */
	public static String getURLRoot(String url) {
		if (url == null)
			return null;
		try {
			URL u = new URL(url.trim());
			if (u.getHost() == null || u.getHost().isEmpty())
				return null;
			String path = u.getPath();
			if (path == null || path.isEmpty())
				path = "/";
			// Directory of the URL
			path = path.substring(0, path.lastIndexOf('/') + 1);
			// Its parent
			if (path.length() > 1) {
				String p = path.substring(0, path.length() - 1);
				path = p.substring(0, p.lastIndexOf('/') + 1);
			}
			String authority = u.getAuthority();
			return u.getProtocol() + "://" + authority + path;
		} catch (Exception e) {
			return null;
		}
	}

	/** Storage root of the configured server (see getURLBase), null when none is configured. */
	public static String getServerRoot() {
		return getURLRoot(TVPrefs.tvServer);
	}

	/**
	 * True when the URL answers with a success code within timeoutMs (a HEAD request, then a GET
	 * if the server refuses HEAD).
	 */
	public static boolean isValidRemotePath(String url, int timeoutMs) {
		int code = getResponseCode(url, timeoutMs, null, null);
		return code >= 200 && code < 400;
	}

	// HTTP status of a HEAD (or GET when HEAD is refused) request, -1 when no answer
	private static int getResponseCode(String url, int timeoutMs, String user, String password) {
		for (String method : new String[] {"HEAD", "GET"}) {
			HttpURLConnection connection = null;
			try {
				connection = openConnection(url, user, password, null);
				if (timeoutMs > 0) {
					connection.setConnectTimeout(timeoutMs);
					connection.setReadTimeout(timeoutMs);
				}
				connection.setRequestMethod(method);
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_BAD_METHOD && code != HttpURLConnection.HTTP_NOT_IMPLEMENTED)
					return code;
			} catch (Exception e) {
				TVLog.i(TAG, "No answer from " + url + ": " + e.toString());
				return -1;
			} finally {
				if (connection != null) connection.disconnect();
			}
		}
		return -1;
	}

	public static int checkRemoteFile(String url) {
		return checkRemoteFile(url, null, null);
	}

	/**
	 * 0 when the remote file exists, -1 when the server says it doesn't (404/410), -2 when the
	 * server can't be reached, -3 for any other refusal. user/password, when given, replace the
	 * configured credentials.
	 */
	public static int checkRemoteFile(String url, String user, String password) {
		int code = getResponseCode(url, HTTP_TIMEOUT, user, password);
		if (code < 0)
			return -2;
		if (code >= 200 && code < 300)
			return 0;
		if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
			return -1;
		return -3;
	}

	// Content length announced by the server for url, -1 when unknown or unreachable
	private static long getRemoteFileSize(String url) {
		for (String method : new String[] {"HEAD", "GET"}) {
			HttpURLConnection connection = null;
			try {
				connection = openConnection(url, null, null, null);
				connection.setRequestMethod(method);
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
					continue;
				if (code < 200 || code >= 300)
					return -1;
				return connection.getContentLengthLong();
			} catch (Exception e) {
				return -1;
			} finally {
				if (connection != null) connection.disconnect();
			}
		}
		return -1;
	}

	/**
	 * 1 when the local file exists and has the size the server announces for the remote one; with
	 * no remote name, 1 when the local file exists and is not empty. 0 otherwise, -1 when the
	 * server gives no size.
	 */
	public static int sameFileSize(String local, String remote) {
		File f = new File(local);
		if (!f.isFile())
			return 0;
		if (remote == null)
			return f.length() > 0 ? 1 : 0;
		long remoteSize = getRemoteFileSize(remote);
		if (remoteSize < 0)
			return -1;
		return remoteSize == f.length() ? 1 : 0;
	}

	/** 1 when the local text file has the same text as the remote one, 0 when not or unreadable. */
	public static int compareTextFiles(String localFile, String remoteFile) {
		String local = loadTextFile(localFile);
		if (local == null)
			return 0;
		String remote = downloadTextFile(remoteFile, false);
		if (remote == null)
			return 0;
		return local.equals(remote) ? 1 : 0;
	}

	/**
	 * Downloads url to local (parent directories are made). Returns 0 when the file is stored, 2
	 * when the download failed (no answer, HTTP error, size or MD5 mismatch, write error) and 1
	 * when it was cancelled because the application quits. On any non-zero result no file is left
	 * at local. md5 (hex or Base64, null/empty for none) is checked against the received bytes.
	 * checkContent asks for a fresh copy past any cache.
	 */
	public static int downloadFile(String local, String url, String md5, boolean checkContent) {
		if (isDownloadCancelled())
			return 1;
		File file = new File(local);
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean stored = false;
		int result = 2;
		try {
			connection = openConnection(url, null, null, null);
			connection.setRequestMethod("GET");
			if (checkContent) {
				connection.setUseCaches(false);
				connection.setRequestProperty("Cache-Control", "no-cache");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				TVLog.w(TAG, "Download of " + url + " failed: HTTP " + code);
				return 2;
			}
			long expected = connection.getContentLengthLong();
			createMissingDirsToFile(local);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[32768];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) >= 0) {
				if (isDownloadCancelled()) {
					TVLog.w(TAG, "Download of " + url + " cancelled");
					result = 1;
					return result;
				}
				out.write(buffer, 0, n);
				digest.update(buffer, 0, n);
				total += n;
			}
			out.close();
			out = null;
			if (expected >= 0 && total != expected) {
				TVLog.w(TAG, "Download of " + url + " incomplete: " + total + "/" + expected + " bytes");
				return 2;
			}
			if (md5 != null && !md5.trim().isEmpty() && !md5Matches(digest.digest(), md5.trim())) {
				TVLog.w(TAG, "Download of " + url + " has a wrong MD5 (expected " + md5 + ")");
				return 2;
			}
			stored = true;
			result = 0;
			TVLog.i(TAG, "Downloaded " + url + " to " + local + " (" + total + " bytes)");
		} catch (Exception e) {
			TVLog.w(TAG, "Download of " + url + " failed: " + e.toString());
			result = 2;
		} finally {
			if (out != null) try { out.close(); } catch (Exception ignored) {}
			if (in != null) try { in.close(); } catch (Exception ignored) {}
			if (connection != null) connection.disconnect();
			if (!stored && file.exists())
				file.delete();
		}
		return result;
	}

	private static boolean md5Matches(byte[] digest, String expected) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		if (hex.toString().equalsIgnoreCase(expected))
			return true;
		return Base64.encodeToString(digest, Base64.NO_WRAP).equals(expected);
	}

	public static String downloadTextFile(String url) {
		return downloadTextFile(url, true, false, null, null, null);
	}

	public static String downloadTextFile(String url, boolean logErrors) {
		return downloadTextFile(url, logErrors, false, null, null, null);
	}

	public static String downloadTextFile(String url, boolean logErrors, boolean noCache) {
		return downloadTextFile(url, logErrors, noCache, null, null, null);
	}

	public static String downloadTextFile(String url, boolean logErrors, boolean noCache, String user, String password) {
		return downloadTextFile(url, logErrors, noCache, user, password, null);
	}

	/**
	 * The text at url (charset from the answer, UTF-8 by default), null when it can't be had.
	 * logErrors logs a failure as a warning (false: the file may legitimately be missing).
	 * noCache asks for a fresh copy past any cache. user/password give HTTP Basic credentials in
	 * place of the configured ones, token a Bearer authorization.
	 */
	public static String downloadTextFile(String url, boolean logErrors, boolean noCache, String user, String password, String token) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = openConnection(url, user, password, token);
			connection.setRequestMethod("GET");
			if (noCache) {
				connection.setUseCaches(false);
				connection.setRequestProperty("Cache-Control", "no-cache");
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				if (logErrors) TVLog.w(TAG, "Text download of " + url + ": HTTP " + code);
				else TVLog.i(TAG, "Text download of " + url + ": HTTP " + code);
				return null;
			}
			Charset charset = StandardCharsets.UTF_8;
			String type = connection.getContentType();
			if (type != null) {
				Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
				if (m.find()) {
					try { charset = Charset.forName(m.group(1)); } catch (Exception ignored) {}
				}
			}
			in = connection.getInputStream();
			return stripBOM(new String(readAll(in), charset));
		} catch (Exception e) {
			if (logErrors) TVLog.w(TAG, "Text download of " + url + " failed: " + e.toString());
			else TVLog.i(TAG, "Text download of " + url + " failed: " + e.toString());
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) {}
			if (connection != null) connection.disconnect();
		}
	}

	public static Bitmap downloadBitmap(String url) {
		return downloadBitmap(url, 0, null, null);
	}

	/**
	 * The picture at url, scaled down by powers of two so that neither side stays above maxSize
	 * (0: full size). With a cache the file is fetched through it. Null when it can't be had.
	 */
	public static Bitmap downloadBitmap(String url, int maxSize, TVCache cache, BitmapFactory.Options options) {
		try {
			if (cache != null) {
				String localName = cache.getLocalFileName(url, false);
				if (localName == null)
					return null;
				return loadBitmap(localName, maxSize, maxSize);
			}
			if (!url.contains("://"))
				return loadBitmap(url, maxSize, maxSize);
			HttpURLConnection connection = openConnection(url, null, null, null);
			byte[] data;
			try {
				connection.setRequestMethod("GET");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					TVLog.w(TAG, "Bitmap download of " + url + ": HTTP " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				try {
					data = readAll(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			BitmapFactory.Options opts = (options != null) ? options : new BitmapFactory.Options();
			if (maxSize > 0) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
				opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSize, maxSize);
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Throwable e) {
			TVLog.w(TAG, "Bitmap download of " + url + " failed: " + e.toString());
			return null;
		}
	}

	// =========================================================================================
	// Local files and paths
	// =========================================================================================

	/** External storage root, without trailing slash (callers append "/tvslide/..."). */
	public static String getStorageDirectory() {
		return TVStorageAdapter.getExternalStorageDirectoryPath();
	}

	/** Directory of TVSlide.ini, with trailing slash. */
	public static String getPrefsFileDirectory() {
		return TVStorageAdapter.getPrefsFilePath();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Makes the directories above filePath. */
	public static void createMissingDirsToFile(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
			TVLog.w(TAG, "Unable to create directory " + parent);
	}

	public static String loadTextFile(String path) {
		return loadTextFile(path, "UTF-8");
	}

	/** The text of the file in that charset, null when it can't be read. */
	public static String loadTextFile(String path, String charset) {
		if (path == null)
			return null;
		File f = new File(path);
		if (!f.isFile())
			return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			return stripBOM(new String(readAll(in), Charset.forName(charset)));
		} catch (Exception e) {
			TVLog.w(TAG, "Unable to read " + path + ": " + e.toString());
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) {}
		}
	}

	/** Writes content (null: empty) as UTF-8, replacing the file; directories are made. */
	public static void writeTextFile(String path, String content) {
		createMissingDirsToFile(path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			TVLog.w(TAG, "Unable to write " + path + ": " + e.toString());
		} finally {
			if (out != null) try { out.close(); } catch (Exception ignored) {}
		}
	}

	/** Copies src to dst (arguments in that order: to, from). */
	public static boolean copyFile(String dst, String src) {
		createMissingDirsToFile(dst);
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[32768];
			int n;
			while ((n = in.read(buffer)) >= 0)
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			TVLog.w(TAG, "Copy of " + src + " to " + dst + " failed: " + e.toString());
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) {}
			if (out != null) try { out.close(); } catch (Exception ignored) {}
		}
	}

	public static boolean moveTempToFinal(String root) {
		return moveTempToFinal(root, ".tmp");
	}

	/**
	 * Under root and its subdirectories (not the cache directories), every "name" + tmpExt file
	 * replaces "name". True when all were moved (also when there were none).
	 */
	public static boolean moveTempToFinal(String root, String tmpExt) {
		File dir = new File(root);
		if (!dir.isDirectory())
			return true;
		return moveTempFiles(dir, tmpExt.toLowerCase(Locale.ROOT), true);
	}

	// Directories of the root that hold the TVCache copies: their ".tmp" files are downloads in
	// progress of the cache, which moves them itself.
	private static final String[] CACHE_DIRS = {"manager", "cache", "webfiles", "options"};

	private static boolean moveTempFiles(File dir, String tmpExt, boolean isRoot) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files == null)
			return true;
		for (File f : files) {
			if (f.isDirectory()) {
				if (isRoot && Arrays.asList(CACHE_DIRS).contains(f.getName()))
					continue;
				ok &= moveTempFiles(f, tmpExt, false);
			} else if (f.getName().toLowerCase(Locale.ROOT).endsWith(tmpExt)) {
				String name = f.getName();
				File target = new File(dir, name.substring(0, name.length() - tmpExt.length()));
				if (target.exists() && !target.delete())
					TVLog.w(TAG, "Unable to delete " + target);
				if (!f.renameTo(target)) {
					if (copyFile(target.getPath(), f.getPath())) {
						f.delete();
					} else {
						TVLog.e(TAG, "Unable to move " + f + " to " + target);
						ok = false;
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Deletes the files of localRoot + subDir that no list of manager uses, except keepFiles and
	 * files still being downloaded (".tmp", ".ltmp", ".ptmp"). Subdirectories are left alone.
	 */
	public static void cleanupUnusedFiles(String localRoot, String subDir, TVPlayListManager manager, String[] keepFiles) {
		if (subDir == null) subDir = "";
		File dir = new File(localRoot + subDir);
		File[] files = dir.listFiles();
		if (files == null || manager == null)
			return;
		for (File f : files) {
			if (!f.isFile())
				continue;
			String name = subDir + f.getName();
			String lower = name.toLowerCase(Locale.ROOT);
			if (lower.endsWith(".tmp") || lower.endsWith(".ltmp") || lower.endsWith(".ptmp"))
				continue;
			boolean keep = false;
			if (keepFiles != null) {
				for (String k : keepFiles) {
					if (k != null && k.equalsIgnoreCase(name)) {
						keep = true;
						break;
					}
				}
			}
			if (!keep && !manager.isInAnyList(name)) {
				TVLog.i(TAG, "Removing unused file " + name);
				if (!f.delete())
					TVLog.w(TAG, "Unable to remove " + f);
			}
		}
	}

	/** Deletes path and everything under it; with keepRoot the directory itself stays. */
	public static void deleteDirectory(String path, boolean keepRoot) {
		File dir = new File(path);
		deleteRecursive(dir);
		if (!keepRoot && dir.exists() && !dir.delete())
			TVLog.w(TAG, "Unable to delete " + dir);
	}

	private static void deleteRecursive(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				deleteRecursive(f);
			if (!f.delete())
				TVLog.w(TAG, "Unable to delete " + f);
		}
	}

	/** A file of dir picked at random (full path), null when it has none. */
	public static String getRandomFileName(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return null;
		ArrayList<File> list = new ArrayList<>();
		for (File f : files)
			if (f.isFile())
				list.add(f);
		if (list.isEmpty())
			return null;
		return list.get(random.nextInt(list.size())).getPath();
	}

	/** Last component of a path or URL. */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** Name of the directory holding the file: "a/b/c/file.xml" gives "c". */
	public static String getLastDirectory(String path) {
		if (path == null)
			return null;
		String p = path.replace('\\', '/');
		int end = p.lastIndexOf('/');
		if (end < 0)
			return "";
		int start = p.lastIndexOf('/', end - 1);
		return p.substring(start + 1, end);
	}

	/** path without its localRoot prefix; null stays null. */
	public static String removeLocalRoot(String path, String localRoot) {
		if (path == null || localRoot == null || localRoot.isEmpty())
			return path;
		return path.startsWith(localRoot) ? path.substring(localRoot.length()) : path;
	}

	/** name without a trailing ".tmp". */
	public static String removeTmp(String name) {
		if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".tmp"))
			return name.substring(0, name.length() - 4);
		return name;
	}

	public static boolean checkFileExtention(String path, String ext) {
		return path != null && ext != null && path.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT));
	}

	/** True when the file exists and its CRC32 is crc32. */
	public static boolean isCrc32Equal(File f, long crc32) {
		if (f == null || !f.isFile())
			return false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			CRC32 crc = new CRC32();
			byte[] buffer = new byte[32768];
			int n;
			while ((n = in.read(buffer)) >= 0)
				crc.update(buffer, 0, n);
			return crc.getValue() == crc32;
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (Exception ignored) {}
		}
	}

	/** First component of a schedule level ("Customer\Group\Device" gives "Customer"). */
	public static String getRootLevel(String scheduleLevel) {
		if (scheduleLevel == null)
			return "";
		String s = scheduleLevel.replace('\\', '/');
		while (s.startsWith("/"))
			s = s.substring(1);
		int p = s.indexOf('/');
		return p < 0 ? s : s.substring(0, p);
	}

	// "X:\..." or "X:/...": a path relative to the medias directory of the content tools
	private static boolean isTVToolsPath(String path) {
		return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
				&& (path.charAt(2) == '\\' || path.charAt(2) == '/');
	}

	public static String fixRemoteRoot(String name, String remoteRoot) {
		return fixRemoteRoot(name, remoteRoot, true);
	}

	/**
	 * Remote address of a file named in a schedule or design: URLs stay as they are, a tools path
	 * ("X:\dir\file") goes under the medias URL (published or not), any other name goes under
	 * remoteRoot with "/" separators.
	 */
	public static String fixRemoteRoot(String name, String remoteRoot, boolean published) {
		if (name == null)
			return null;
		String n = name.trim();
		if (n.contains("://"))
			return n;
		if (isTVToolsPath(n))
			return MediaUtils.getMediasUrl(published) + n.substring(3).replace('\\', '/');
		n = n.replace('\\', '/');
		while (n.startsWith("/"))
			n = n.substring(1);
		if (remoteRoot == null || remoteRoot.isEmpty())
			return n;
		return remoteRoot + (remoteRoot.endsWith("/") ? "" : "/") + n;
	}

	/** A tools path ("X:\dir\file") becomes its URL under the medias directory; others are kept. */
	public static String fixTVToolsPath(String path, boolean published) {
		if (path == null)
			return null;
		String p = path.trim();
		if (isTVToolsPath(p))
			return MediaUtils.getMediasUrl(published) + p.substring(3).replace('\\', '/');
		return path;
	}

	/**
	 * Backslashes become slashes; a path that is local to the machine that made the content (drive
	 * letter or network share) is reduced to its file name.
	 */
	public static String fixServerLocalFilename(String name) {
		if (name == null)
			return null;
		String s = name.trim();
		boolean local = isTVToolsPath(s) || s.startsWith("\\\\");
		s = s.replace('\\', '/');
		if (local)
			s = s.substring(s.lastIndexOf('/') + 1);
		return s;
	}

	public static String fixAndroidFilename(String name) {
		return fixAndroidFilename(name, false);
	}

	/**
	 * Local file name, relative to the local root, for a remote name: "/" separators, no scheme,
	 * drive letter or leading slash, and none of the characters * ? " < > | that Android storage refuses. A URL's host
	 * becomes its first directory; with url its query is kept in the name, otherwise dropped.
	 */
	public static String fixAndroidFilename(String name, boolean url) {
		if (name == null)
			return null;
		String s = name.trim().replace('\\', '/');
		int scheme = s.indexOf("://");
		if (scheme >= 0) {
			s = s.substring(scheme + 3);
			int q = s.indexOf('?');
			if (q >= 0 && !url)
				s = s.substring(0, q);
		} else if (isTVToolsPath(s)) {
			s = s.substring(3);
		}
		while (s.startsWith("/"))
			s = s.substring(1);
		// a name's own ':' stays: "playlist:", "epg:" ... names of designs are read after this (ELDesign.init)
		s = s.replaceAll("[*?\"<>|]", "_");
		while (s.contains("//"))
			s = s.replace("//", "/");
		return s;
	}

	/** Parses each comma-separated file name of name on its own with the design's parameters. */
	public static String fixFilenameComma(String name, TVStringParserParams params) {
		if (name == null || !name.contains(","))
			return (name == null) ? null : TVStringParser.staticParseString(name.replace('\\', '/'), params);
		String[] parts = name.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(TVStringParser.staticParseString(part.replace('\\', '/'), params));
		}
		return sb.toString();
	}

	/** Old-style design file names: the name is parsed with the design's parameters. */
	public static String transformFileName(String name, TVStringParserParams params) {
		if (name == null)
			return null;
		return TVStringParser.staticParseString(name.replace('\\', '/'), params);
	}

	/** "dir\image.png" gives "dir\image_fr.png" for the player's language fr. */
	public static String applyLanguageToFilename(String fileName) {
		String lang = TVPrefs.getLanguage();
		if (fileName == null || lang == null || lang.isEmpty())
			return fileName;
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		if (dot <= slash)
			return fileName + "_" + lang;
		return fileName.substring(0, dot) + "_" + lang + fileName.substring(dot);
	}

	/** URL of the thumbnail of a media file: the same name in the "thumbnails" subdirectory. */
	public static String getThumbnailFileURL(String url) {
		if (url == null)
			return null;
		int slash = url.lastIndexOf('/');
		return url.substring(0, slash + 1) + "thumbnails/" + url.substring(slash + 1);
	}

	/** A slide show's file list ("a;b|c" or one per line) as the comma-separated list it plays. */
	public static String parseSlideShowURL(String url) {
		if (url == null)
			return null;
		String[] parts = url.split("[,;|\\r\\n]+");
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			String s = p.trim();
			if (s.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(s);
		}
		return sb.toString();
	}

	/** Short name of a master database for the logs: its path below ".../databases/", no ".xml". */
	public static String simplifyMDBName(String name) {
		if (name == null)
			return "";
		String s = name.replace('\\', '/');
		int p = s.toLowerCase(Locale.ROOT).lastIndexOf("databases/");
		if (p >= 0)
			s = s.substring(p + 10);
		if (s.toLowerCase(Locale.ROOT).endsWith(".xml"))
			s = s.substring(0, s.length() - 4);
		return s;
	}

	/** info without the local root and server addresses, for display. */
	public static String stripCommonPath(String info) {
		if (info == null)
			return "";
		String s = info;
		if (TVPrefs.remoteRoot != null && !TVPrefs.remoteRoot.isEmpty()) s = s.replace(TVPrefs.remoteRoot, "");
		if (TVPrefs.tvServer != null && !TVPrefs.tvServer.isEmpty()) s = s.replace(TVPrefs.tvServer, "");
		if (TVPrefs.localRoot != null && !TVPrefs.localRoot.isEmpty()) s = s.replace(TVPrefs.localRoot, "");
		return s;
	}

	/**
	 * Town of a weather widget ("Paris, France") as the name of its file under the server's towns
	 * directory ("paris_france.xml"). Addresses and names that already end in ".xml" are kept.
	 */
	public static String transformWeatherURL(String s) {
		if (s == null || s.isEmpty() || s.contains("://") || s.toLowerCase(Locale.ROOT).endsWith(".xml"))
			return s;
		String name = stripAccents(s.trim().toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9]+", "_");
		name = name.replaceAll("^_+|_+$", "");
		return name + ".xml";
	}

	/** Appends msg as a line to storage + relPath (e.g. "/tvslide/watchdoglog.txt"). */
	public static void saveLog2(String relPath, String msg) {
		String path = getStorageDirectory() + relPath;
		createMissingDirsToFile(path);
		FileWriter w = null;
		try {
			w = new FileWriter(path, true);
			w.write(msg + "\n");
		} catch (Exception e) {
			TVLog.w(TAG, "Unable to write " + path + ": " + e.toString());
		} finally {
			if (w != null) try { w.close(); } catch (Exception ignored) {}
		}
	}

	/** Dated line in the watchdog log. */
	public static void saveWatchdogLog(String msg) {
		saveLog2("/tvslide/watchdoglog.txt", new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH).format(new MyDate()) + " - " + msg);
	}

	/** Storage directories of the device, one per line with their free and total space. */
	public static String getExternalStorage(Context c) {
		StringBuilder sb = new StringBuilder();
		sb.append(getStorageDirectory()).append(": ").append(getStorageInfo(getStorageDirectory()));
		if (c != null) {
			File[] dirs = c.getExternalFilesDirs(null);
			if (dirs != null) {
				for (File d : dirs) {
					if (d != null)
						sb.append("\n").append(d.getPath()).append(": ").append(getStorageInfo(d.getPath()));
				}
			}
		}
		return sb.toString();
	}

	/** Free and total space of the external storage. */
	public static String getExternalStorageInfo() {
		return getStorageInfo(getStorageDirectory());
	}

	/** Free and total space of the internal (data) storage. */
	public static String getInternalStorageInfo() {
		return getStorageInfo(Environment.getDataDirectory().getPath());
	}

	private static String getStorageInfo(String path) {
		try {
			StatFs stat = new StatFs(path);
			return String.format(Locale.ENGLISH, "%.2f/%.2f GB free", stat.getAvailableBytes() / 1073741824.0, stat.getTotalBytes() / 1073741824.0);
		} catch (Exception e) {
			return "unavailable";
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[32768];
		int n;
		while ((n = in.read(buffer)) >= 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String stripBOM(String s) {
		return (s != null && s.startsWith("\uFEFF")) ? s.substring(1) : s;
	}

	// =========================================================================================
	// File types
	// =========================================================================================

	private static final String[] IMAGE_EXT = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".tga"};
	private static final String[] VIDEO_EXT = {".mp4", ".m4v", ".mkv", ".avi", ".mov", ".wmv", ".mpg", ".mpeg", ".webm", ".ts", ".3gp", ".flv", ".vob", ".m2ts"};
	private static final String[] AUDIO_EXT = {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".wma", ".opus"};

	// Lower-case name without query string or fragment
	private static String plainName(String path) {
		if (path == null)
			return "";
		String s = path.trim().toLowerCase(Locale.ROOT);
		int q = s.indexOf('?');
		if (q >= 0) s = s.substring(0, q);
		int h = s.indexOf('#');
		if (h >= 0) s = s.substring(0, h);
		return s;
	}

	private static boolean hasExtension(String path, String[] exts) {
		String s = plainName(path);
		for (String e : exts)
			if (s.endsWith(e))
				return true;
		return false;
	}

	public static boolean isImageFile(String path) {
		return hasExtension(path, IMAGE_EXT);
	}

	public static boolean isVideoFile(String path) {
		return hasExtension(path, VIDEO_EXT);
	}

	public static boolean isAudioFile(String path) {
		return hasExtension(path, AUDIO_EXT);
	}

	public static boolean isPDFFile(String path) {
		return plainName(path).endsWith(".pdf");
	}

	public static boolean isPPTFile(String path) {
		String s = plainName(path);
		return s.endsWith(".ppt") || s.endsWith(".pptx") || s.endsWith(".pps") || s.endsWith(".ppsx") || s.endsWith("_ppt.zip");
	}

	public static boolean isXmlFile(String path) {
		return plainName(path).endsWith(".xml");
	}

	/**
	 * True for a live stream, played from its address and never downloaded: a streaming protocol
	 * (rtsp, rtmp, udp, rtp, mms, srt) or an HLS, DASH or Smooth Streaming manifest.
	 */
	public static boolean isStream(String name) {
		String s = plainName(name);
		if (s.matches("^(rtsp|rtsps|rtmp|rtmps|udp|rtp|mms|mmsh|srt)://.*"))
			return true;
		return s.contains("://") && (s.endsWith(".m3u8") || s.endsWith(".m3u") || s.endsWith(".mpd")
				|| s.endsWith(".ism") || s.endsWith("/manifest") || s.contains(".ism/"));
	}

	// =========================================================================================
	// Flag file and working range
	// =========================================================================================

	/**
	 * Value of key in the flag file, whose lines are "key=value" ("#" and ";" lines are
	 * comments; keys ignore case). defaultValue when the file or the key is missing.
	 */
	public static String checkFlagParameter(String flagFilePath, String key, String defaultValue) {
		String text = loadTextFile(flagFilePath);
		if (text == null || key == null)
			return defaultValue;
		for (String line : text.split("\\r?\\n")) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#") || l.startsWith(";"))
				continue;
			int eq = l.indexOf('=');
			if (eq <= 0)
				continue;
			if (l.substring(0, eq).trim().equalsIgnoreCase(key))
				return l.substring(eq + 1).trim();
		}
		return defaultValue;
	}

	/**
	 * Date of the published schedule: the flag file's "date" key (dd/MM/yyyy HH:mm:ss or
	 * yyyy-MM-dd HH:mm:ss), else the flag file's time. Null when there is no flag file.
	 */
	public static Date getFlagDate(String flagFilePath) {
		File f = new File(flagFilePath);
		if (!f.isFile())
			return null;
		String value = checkFlagParameter(flagFilePath, "date", null);
		if (value != null) {
			for (String pattern : new String[] {"dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"}) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
					sdf.setLenient(false);
					return sdf.parse(value);
				} catch (ParseException ignored) {
				}
			}
		}
		return new Date(f.lastModified() + TVPrefs.getTimeOffset());
	}

	// Working range as ms from midnight; -1 = none
	private static long workingStart = -1;
	private static long workingEnd = -1;

	/**
	 * Reads the daily working range from the flag file: "workingStart" and "workingEnd", HH:mm.
	 * Without both keys the player works all day.
	 */
	public static void updateWorkingRange(String flagFilePath) {
		int start = getMinFromHHMM(checkFlagParameter(flagFilePath, "workingStart", ""));
		int end = getMinFromHHMM(checkFlagParameter(flagFilePath, "workingEnd", ""));
		synchronized (TVUtils.class) {
			if (start >= 0 && end >= 0 && start != end) {
				workingStart = start * 60000L;
				workingEnd = end * 60000L;
				TVLog.i(TAG, "Working range " + msToHHMMSSMS(workingStart) + " - " + msToHHMMSSMS(workingEnd));
			} else {
				workingStart = -1;
				workingEnd = -1;
				TVLog.i(TAG, "No working range, playing all day");
			}
		}
	}

	/**
	 * False outside the flag file's working range (start included, end excluded; an end before the
	 * start spans midnight) and outside the opening hours of an off day (TVOffDays).
	 */
	public static boolean isInWorkingRange() {
		long start, end;
		synchronized (TVUtils.class) {
			start = workingStart;
			end = workingEnd;
		}
		if (start >= 0 && end >= 0) {
			long now = getMSInDay();
			boolean in = (start < end) ? (now >= start && now < end) : (now >= start || now < end);
			if (!in)
				return false;
		}
		return !TVOffDays.isOffDay();
	}

	// =========================================================================================
	// Time and dates
	// =========================================================================================

	/** Sleeps ms; true when the thread was interrupted (the caller should stop). */
	public static boolean threadSleep(long ms) {
		try {
			Thread.sleep(ms);
			return false;
		} catch (InterruptedException e) {
			// The interruption is reported once and not kept: many loops sleep again without
			// looking at the result.
			return true;
		}
	}

	/** Waits ms, whatever happens. */
	public static void waitFor(int ms) {
		long end = System.currentTimeMillis() + ms;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/** {hours, minutes, seconds} of "HH:mm:ss"; unreadable parts are 0. */
	public static int[] valuesFromHourMinSec(String hhmmss) {
		int[] v = new int[3];
		if (hhmmss == null)
			return v;
		String[] parts = hhmmss.trim().split(":");
		for (int i = 0; i < 3 && i < parts.length; i++)
			v[i] = TypeConverters.getIntFromString(parts[i].trim(), 0);
		return v;
	}

	/** Today at "HH:mm:ss", null when unreadable. */
	public static Date dateFromHourMinSec(String hhmmss) {
		if (hhmmss == null || !hhmmss.trim().matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?"))
			return null;
		int[] v = valuesFromHourMinSec(hhmmss);
		if (v[0] > 23 || v[1] > 59 || v[2] > 59)
			return null;
		Calendar cal = MyCalendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, v[0]);
		cal.set(Calendar.MINUTE, v[1]);
		cal.set(Calendar.SECOND, v[2]);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Minutes of "HH:mm" ("HH:mm:ss" allowed), -1 when unreadable. */
	public static int getMinFromHHMM(String hhmm) {
		if (hhmm == null)
			return -1;
		Matcher m = Pattern.compile("(\\d{1,2}):(\\d{1,2})(:\\d{1,2})?").matcher(hhmm.trim());
		if (!m.matches())
			return -1;
		int h = Integer.parseInt(m.group(1));
		int min = Integer.parseInt(m.group(2));
		if (h > 24 || min > 59)
			return -1;
		return h * 60 + min;
	}

	/** Time of day now (player clock) in ms from midnight. */
	public static long getMSInDay() {
		return msOfDay(MyCalendar.getInstance());
	}

	/** Time of day of d in ms from midnight of its own day. */
	public static long getMSInDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return msOfDay(cal);
	}

	/**
	 * ms from midnight of today + dayOffset days to d: 0 to 86399999 when d is on that day,
	 * negative or larger otherwise.
	 */
	public static long getMSInDay(Date d, int dayOffset) {
		Calendar cal = MyCalendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		return d.getTime() - cal.getTimeInMillis();
	}

	private static long msOfDay(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 3600000L + cal.get(Calendar.MINUTE) * 60000L
				+ cal.get(Calendar.SECOND) * 1000L + cal.get(Calendar.MILLISECOND);
	}

	/** start <= d < end. */
	public static boolean isDateBetweenTwoDates(Date d, Date start, Date end) {
		if (d == null || start == null || end == null)
			return false;
		return d.getTime() >= start.getTime() && d.before(end);
	}

	/** Today (player clock) at the time of day of timeOfDay. */
	public static Date makeDateToday(Date timeOfDay) {
		if (timeOfDay == null)
			return null;
		Calendar t = Calendar.getInstance();
		t.setTime(timeOfDay);
		Calendar cal = MyCalendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, t.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
		return cal.getTime();
	}

	public static Date incrementDateDay(Date d, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/** d plus hms = {hours, minutes, seconds} (negative values go back). */
	public static Date incrementDateHMS(Date d, int[] hms) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		if (hms != null) {
			if (hms.length > 0) cal.add(Calendar.HOUR_OF_DAY, hms[0]);
			if (hms.length > 1) cal.add(Calendar.MINUTE, hms[1]);
			if (hms.length > 2) cal.add(Calendar.SECOND, hms[2]);
		}
		return cal.getTime();
	}

	public static Date incrementDateMinutes(Date d, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.MINUTE, minutes);
		return cal.getTime();
	}

	/**
	 * date (read with dateFormat) plus minutes; null when either can't be read. The caller formats
	 * the result; outputDateFormat is not needed to build it.
	 */
	public static Date incrementDateMinutes(String date, String dateFormat, String minutes, String outputDateFormat) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
			Date d = sdf.parse(date);
			return incrementDateMinutes(d, Integer.parseInt(minutes.trim()));
		} catch (Exception e) {
			TVLog.w(TAG, "incrementDateMinutes(" + date + ", " + dateFormat + ", " + minutes + "): " + e.toString());
			return null;
		}
	}

	/** to - from in unit: 0 seconds, 1 minutes, 2 hours, 3 days. */
	public static int getDateDiff(Date from, Date to, int unit) {
		long ms = to.getTime() - from.getTime();
		switch (unit) {
			case 0: return (int) (ms / 1000L);
			case 2: return (int) (ms / 3600000L);
			case 3: return (int) (ms / 86400000L);
			default: return (int) (ms / 60000L);
		}
	}

	/**
	 * Difference in minutes between two dates given as text. Two forms are in use: (first,
	 * firstFormat, second, secondFormat), and (first, second, format, unit) where unit is
	 * "seconds", "minutes", "hours" or "days". Throws IllegalArgumentException when a date can't be
	 * read.
	 */
	public static int getDateDiff(String a, String b, String c, String d) {
		String first, firstFormat, second, secondFormat;
		int unit = 1;
		String u = (d == null) ? "" : d.trim().toLowerCase(Locale.ROOT);
		if (u.matches("s|sec|secs|seconds?|m|min|mins|minutes?|h|hours?|d|days?")) {
			first = a;
			second = b;
			firstFormat = c;
			secondFormat = c;
			unit = u.startsWith("s") ? 0 : u.startsWith("h") ? 2 : u.startsWith("d") ? 3 : 1;
		} else {
			first = a;
			firstFormat = b;
			second = c;
			secondFormat = d;
		}
		try {
			Date d1 = new SimpleDateFormat(firstFormat, Locale.getDefault()).parse(first);
			Date d2 = new SimpleDateFormat(secondFormat, Locale.getDefault()).parse(second);
			return getDateDiff(d1, d2, unit);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable date in getDateDiff: " + e.toString());
		}
	}

	/**
	 * Time from from to to written with format, whose fields are %w weeks, %d days, %hh/%h hours,
	 * %mm/%m minutes, %ss/%s seconds (two-letter forms on two digits). A field holds the rest
	 * left by the larger fields present in the format.
	 */
	public static String dateDifference(Date from, Date to, String format) {
		long s = Math.max(0L, (to.getTime() - from.getTime()) / 1000L);
		boolean hasW = format.contains("%w"), hasD = format.contains("%d"), hasH = format.contains("%h"), hasM = format.contains("%m");
		long w = 0, d = 0, h = 0, m = 0;
		if (hasW) { w = s / 604800L; s -= w * 604800L; }
		if (hasD) { d = s / 86400L; s -= d * 86400L; }
		if (hasH) { h = s / 3600L; s -= h * 3600L; }
		if (hasM) { m = s / 60L; s -= m * 60L; }
		if (!format.contains("%s")) s = 0;
		return format.replace("%w", Long.toString(w))
				.replace("%d", Long.toString(d))
				.replace("%hh", String.format(Locale.ROOT, "%02d", h))
				.replace("%h", Long.toString(h))
				.replace("%mm", String.format(Locale.ROOT, "%02d", m))
				.replace("%m", Long.toString(m))
				.replace("%ss", String.format(Locale.ROOT, "%02d", s))
				.replace("%s", Long.toString(s));
	}

	/** "3d 04:05:06" from from to to. */
	public static String dhmsDifference(Date from, Date to) {
		if (from == null || to == null)
			return "";
		long s = Math.max(0L, (to.getTime() - from.getTime()) / 1000L);
		return String.format(Locale.ROOT, "%dd %02d:%02d:%02d", s / 86400L, (s / 3600L) % 24, (s / 60L) % 60, s % 60);
	}

	/** "DD:HH:MM:SS". */
	public static String sToDDHHMMSS(long seconds) {
		long s = Math.max(0L, seconds);
		return String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", s / 86400L, (s / 3600L) % 24, (s / 60L) % 60, s % 60);
	}

	/** "HH:MM:SS" (hours may pass 24). */
	public static String sToHHMMSS(long seconds) {
		long s = Math.max(0L, seconds);
		return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600L, (s / 60L) % 60, s % 60);
	}

	/** "HH:MM:SS.mmm" (hours may pass 24). */
	public static String msToHHMMSSMS(long ms) {
		long v = Math.max(0L, ms);
		return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", v / 3600000L, (v / 60000L) % 60, (v / 1000L) % 60, v % 1000);
	}

	/** Date and time as sent to the web service: "yyyy-MM-dd'T'HH:mm:ss", "" for null. */
	public static String formatDateTime(Date d) {
		if (d == null)
			return "";
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(d);
	}

	/** Offset of the device's time zone from UTC now, in minutes. */
	public static int getTimeZoneOffsetMinutes() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	/** Offset of tz1 minus offset of tz2 now, in minutes (unknown names count as UTC). */
	public static int getTZDifferenceMinutes(String tz1, String tz2) {
		long now = System.currentTimeMillis();
		int o1 = (tz1 == null || tz1.isEmpty()) ? TimeZone.getDefault().getOffset(now) : TimeZone.getTimeZone(tz1).getOffset(now);
		int o2 = (tz2 == null || tz2.isEmpty()) ? TimeZone.getDefault().getOffset(now) : TimeZone.getTimeZone(tz2).getOffset(now);
		return (o1 - o2) / 60000;
	}

	/**
	 * A booking date "dd/MM/yyyy HH:mm" of this player moved to a room's time zone: with tzName
	 * (IANA) through that zone, else by tzMinutesDiff (player offset minus room offset). Unreadable
	 * dates are returned as they are.
	 */
	public static String adaptBookingDateToTimeZone(String date, int tzMinutesDiff, String tzName) {
		if (date == null)
			return null;
		SimpleDateFormat in = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
		try {
			Date d = in.parse(date.trim());
			if (tzName != null && !tzName.isEmpty()) {
				SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
				out.setTimeZone(TimeZone.getTimeZone(tzName));
				return out.format(d);
			}
			return in.format(incrementDateMinutes(d, -tzMinutesDiff));
		} catch (ParseException e) {
			return date;
		}
	}

	/** Day 0 (Monday) to 6 (Sunday) as a Calendar DAY_OF_WEEK. */
	public static int getDayCalendarNumber(int day) {
		int d = ((day % 7) + 7) % 7;
		return (d == 6) ? Calendar.SUNDAY : Calendar.MONDAY + d;
	}

	/** Calendar DAY_OF_WEEK as day 0 (Monday) to 6 (Sunday). */
	public static int getDayNumberFromCalendar(int calendarDayOfWeek) {
		return (calendarDayOfWeek + 5) % 7;
	}

	/** Name of day 0 (Monday) to 6 (Sunday) in the device's language. */
	public static String getDayName(int day) {
		return DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays()[getDayCalendarNumber(day)];
	}

	/** Bit of the day of cal in a week mask: 1 Monday, 2 Tuesday ... 64 Sunday. */
	public static int getDayMask(Calendar c) {
		return 1 << getDayNumberFromCalendar(c.get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * Date formats of the content tools, by code (code 10 is the caller's own pattern and is not
	 * handled here; 14 is a Unix time in seconds).
	 */
	private static final String[] DATE_FORMATS = {
		/* 0 */ "dd/MM/yyyy",
		/* 1 */ "dd/MM/yyyy HH:mm",
		/* 2 */ "dd/MM/yyyy HH:mm:ss",
		/* 3 */ "HH:mm",
		/* 4 */ "HH:mm:ss",
		/* 5 */ "yyyy-MM-dd",
		/* 6 */ "yyyy-MM-dd HH:mm:ss",
		/* 7 */ "yyyy-MM-dd'T'HH:mm:ss",
		/* 8 */ "EEEE dd MMMM yyyy",
		/* 9 */ "dd MMMM yyyy",
		/* 10 */ null,
		/* 11 */ "EEEE",
		/* 12 */ "dd/MM",
		/* 13 */ "MMMM yyyy",
		/* 14 */ null,
		/* 15 */ "EEE, dd MMM yyyy HH:mm:ss Z",
		/* 16 */ "dd/MM/yy",
		/* 17 */ "MM/dd/yyyy",
	};

	// Patterns tried when reading a date of that code, most precise first
	private static String[] readPatterns(int code) {
		switch (code) {
			case 0: return new String[] {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};
			case 1: return new String[] {"dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss"};
			case 5: return new String[] {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};
			case 7: return new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"};
			case 15: return new String[] {"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z"};
			default:
				if (code >= 0 && code < DATE_FORMATS.length && DATE_FORMATS[code] != null)
					return new String[] {DATE_FORMATS[code]};
				return new String[0];
		}
	}

	public static MyDate parseDate(String s, Locale l, int inFormat, String tzId) {
		return parseDate(s, l, inFormat, tzId, true);
	}

	/**
	 * Reads s written in date format inFormat (see DATE_FORMATS), in time zone tzId (null: the
	 * device's). Null when it can't be read; logError logs that.
	 */
	public static MyDate parseDate(String s, Locale l, int inFormat, String tzId, boolean logError) {
		if (s == null || s.trim().isEmpty())
			return null;
		String value = s.trim();
		if (inFormat == 14) {
			try {
				return new MyDate(Long.parseLong(value) * 1000L);
			} catch (NumberFormatException e) {
				if (logError) TVLog.w(TAG, "parseDate: " + s + " is no Unix time");
				return null;
			}
		}
		for (String pattern : readPatterns(inFormat)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, l == null ? Locale.getDefault() : l);
				sdf.setLenient(false);
				if (tzId != null)
					sdf.setTimeZone(TimeZone.getTimeZone(tzId));
				Date d = sdf.parse(value);
				return new MyDate(d.getTime());
			} catch (Exception ignored) {
			}
		}
		if (logError) TVLog.w(TAG, "parseDate: can't read " + s + " with format " + inFormat);
		return null;
	}

	/** d written in date format outFormat (see DATE_FORMATS), null when there is none. */
	public static String formatDate(Date d, Locale l, int outFormat) {
		if (d == null)
			return null;
		if (outFormat == 14)
			return Long.toString(d.getTime() / 1000L);
		if (outFormat < 0 || outFormat >= DATE_FORMATS.length || DATE_FORMATS[outFormat] == null)
			return null;
		return new SimpleDateFormat(DATE_FORMATS[outFormat], l == null ? Locale.getDefault() : l).format(d);
	}

	// =========================================================================================
	// Conditions of database rows
	// =========================================================================================

	/** Value of key in a conditions string ("key:value" items separated by commas), null if absent. */
	public static String getCondValue(String conditions, String key) {
		return ELBase.getCondValue(conditions, key);
	}

	/**
	 * True when now meets the conditions (same keys as the conditions of playlist elements): the
	 * time-of-day window hd:HH:mm to hf:HH:mm (start included, end excluded; none when the end is
	 * not after the start) and the date windows dd:yyyy-MM-dd to df:yyyy-MM-dd (both days included,
	 * now must be in one of them when there are any). Empty conditions are always met.
	 */
	public static boolean checkConditions(String conditions) {
		if (conditions == null || conditions.trim().isEmpty())
			return true;
		Calendar now = MyCalendar.getInstance();
		int start = getMinFromHHMM(getCondValue(conditions, "hd"));
		int end = getMinFromHHMM(getCondValue(conditions, "hf"));
		if (start >= 0 && end > start) {
			long ms = msOfDay(now);
			if (ms < start * 60000L || ms >= end * 60000L)
				return false;
		}
		boolean hasWindow = false, inWindow = false;
		Date open = null;
		boolean opened = false;
		Date today = now.getTime();
		for (String raw : conditions.split(",")) {
			String item = raw.trim();
			if (item.startsWith("dd:")) {
				if (opened) {
					hasWindow = true;
					inWindow |= isInDayWindow(today, open, null);
				}
				open = parseCondDay(item.substring(3));
				opened = true;
			} else if (item.startsWith("df:")) {
				hasWindow = true;
				inWindow |= isInDayWindow(today, opened ? open : null, parseCondDay(item.substring(3)));
				opened = false;
				open = null;
			}
		}
		if (opened) {
			hasWindow = true;
			inWindow |= isInDayWindow(today, open, null);
		}
		return !hasWindow || inWindow;
	}

	// first <= day of now <= last, either side may be open
	private static boolean isInDayWindow(Date now, Date first, Date last) {
		if (first != null && now.before(first))
			return false;
		if (last != null && !now.before(incrementDateDay(last, 1)))
			return false;
		return true;
	}

	private static Date parseCondDay(String value) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			sdf.setLenient(false);
			return sdf.parse(value.trim());
		} catch (Exception e) {
			return null;
		}
	}

	// =========================================================================================
	// Strings, numbers, reflection
	// =========================================================================================

	public static int getIntFromString(String s, int def) {
		return TypeConverters.getIntFromString(s, def);
	}

	public static long getLongFromString(String s, long def) {
		return TypeConverters.getLongFromString(s, def);
	}

	/** "key=value" entries separated by ";" (keys in lower case; an entry without "=" gives ""). */
	public static StringHashMap<String, String> getParameterArgs(String params) {
		StringHashMap<String, String> map = new StringHashMap<>();
		if (params == null)
			return map;
		for (String entry : params.split(";")) {
			String e = entry.trim();
			if (e.isEmpty())
				continue;
			int eq = e.indexOf('=');
			if (eq < 0)
				map.put(e.toLowerCase(Locale.ROOT), "");
			else
				map.put(e.substring(0, eq).trim().toLowerCase(Locale.ROOT), e.substring(eq + 1).trim());
		}
		return map;
	}

	public static String getUniqueString() {
		return UUID.randomUUID().toString();
	}

	/** Text of UTF-8 Base64 data; "" when it is no Base64, null for null. */
	public static String decodeBase64String(String b64) {
		if (b64 == null)
			return null;
		try {
			return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			TVLog.w(TAG, "Not Base64: " + b64);
			return "";
		}
	}

	public static int countCharOccurences(String s, char c) {
		if (s == null)
			return 0;
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}

	public static String getClassEnd(String className) {
		return getClassEnd(className, false);
	}

	/** Simple name of "class a.b.Name" ("Name"); pad makes it 20 characters wide for tables. */
	public static String getClassEnd(String className, boolean pad) {
		if (className == null)
			return "";
		String s = className.startsWith("class ") ? className.substring(6) : className;
		s = s.substring(s.lastIndexOf('.') + 1);
		return pad ? padRight(s, 20) : s;
	}

	public static String getFirstLine(String text) {
		if (text == null)
			return "";
		int n = text.indexOf('\n');
		String line = (n < 0) ? text : text.substring(0, n);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	public static String getTabs(int levels) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < levels; i++)
			sb.append('\t');
		return sb.toString();
	}

	public static String padLeft(String s, int n) {
		return (n <= 0) ? String.valueOf(s) : String.format("%" + n + "s", s);
	}

	public static String padRight(String s, int n) {
		return (n <= 0) ? String.valueOf(s) : String.format("%-" + n + "s", s);
	}

	/** Random number from min to max, both included. */
	public static int randInt(int min, int max) {
		if (max <= min)
			return min;
		return min + random.nextInt(max - min + 1);
	}

	public static String stripAccents(String s) {
		if (s == null)
			return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** list.get(index): the original field index of field index; index itself without a list. */
	public static int getIndexFromArrayList(ArrayList<Integer> list, int index) {
		if (list == null || index < 0 || index >= list.size())
			return index;
		return list.get(index);
	}

	/** Position of value in list (the field holding original field value), -1 when absent. */
	public static int reverseGetIndexFromArrayList(ArrayList<Integer> list, int value) {
		if (list == null)
			return value;
		return list.indexOf(value);
	}

	/** Elements of a play list, one per line, for the logs. */
	public static String getPlayLists(TVPlayList pl) {
		if (pl == null)
			return "";
		StringBuilder sb = new StringBuilder(pl.getName()).append('\n');
		for (int i = 0; i < pl.elementList.size(); i++) {
			ELBase e = pl.elementList.get(i);
			sb.append(String.format(Locale.ROOT, "%02d", i)).append(": ")
					.append(e == null ? "null" : getClassEnd(e.getClass().toString(), true) + " " + e.getName()).append('\n');
		}
		return sb.toString();
	}

	/** Fields of o and their values; with recursive the objects they hold are listed too. */
	public static String dumpClass(Object o, boolean recursive) {
		if (o == null)
			return "null";
		String dump = ClassFieldsTools.dump(o);
		if (recursive) {
			StringBuilder sb = new StringBuilder(dump);
			for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					try {
						f.setAccessible(true);
						Object v = f.get(o);
						if (v != null && !v.getClass().isPrimitive() && !(v instanceof String) && !(v instanceof Number)
								&& !(v instanceof Boolean) && !v.getClass().getName().startsWith("java."))
							sb.append(f.getName()).append(": ").append(ClassFieldsTools.dump(v));
					} catch (Exception ignored) {
					}
				}
			}
			return sb.toString();
		}
		return dump;
	}

	private static Field findField(Object obj, String fieldName) {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	/** Value of the field fieldName of obj (boxed), null when it has none. */
	public static Object getValue(Object obj, String fieldName) {
		if (obj == null || fieldName == null)
			return null;
		Field f = findField(obj, fieldName);
		if (f == null)
			return null;
		try {
			return f.get(obj);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets the field fieldName of obj from text, converted to the field's type. */
	public static void setValue(Object obj, String fieldName, String value) {
		if (obj == null || fieldName == null)
			return;
		Field f = findField(obj, fieldName.trim());
		if (f == null) {
			TVLog.w(TAG, "No field " + fieldName + " in " + obj.getClass().getSimpleName());
			return;
		}
		Class<?> t = f.getType();
		String v = (value == null) ? null : value.trim();
		try {
			if (t == String.class) f.set(obj, value);
			else if (t == int.class || t == Integer.class) f.set(obj, Integer.parseInt(v));
			else if (t == long.class || t == Long.class) f.set(obj, Long.parseLong(v));
			else if (t == float.class || t == Float.class) f.set(obj, Float.parseFloat(v));
			else if (t == double.class || t == Double.class) f.set(obj, Double.parseDouble(v));
			else if (t == boolean.class || t == Boolean.class) f.set(obj, TypeConverters.getBooleanFromString(v));
			else if (t == short.class || t == Short.class) f.set(obj, Short.parseShort(v));
			else if (t == byte.class || t == Byte.class) f.set(obj, Byte.parseByte(v));
			else if (t == char.class || t == Character.class) f.set(obj, (v == null || v.isEmpty()) ? '\0' : v.charAt(0));
			else TVLog.w(TAG, "Can't set field " + fieldName + " of type " + t.getSimpleName() + " from text");
		} catch (Exception e) {
			TVLog.w(TAG, "Can't set " + fieldName + " to " + value + ": " + e.toString());
		}
	}

	/** Stack of the calling thread, for the logs. */
	public static String getStackTrace() {
		StringWriter sw = new StringWriter();
		new Throwable("Stack trace").printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** "0A 1B FF": bytes in hexadecimal. */
	public static String toHexString(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format(Locale.ROOT, "%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	// =========================================================================================
	// Bitmaps and animations
	// =========================================================================================

	private static int sampleSize(int w, int h, int maxW, int maxH) {
		int sample = 1;
		if (w <= 0 || h <= 0)
			return 1;
		while ((maxW <= 0 || w / (sample * 2) >= maxW) && (maxH <= 0 || h / (sample * 2) >= maxH)
				&& (maxW > 0 || maxH > 0))
			sample *= 2;
		return sample;
	}

	/** A numbered picture sequence: coreName + number on digits digits + extension, from first. */
	public static class AnimFileInfo {
		public String coreName;
		public String extension;
		public int digits;
		public int first;

		@Override
		public String toString() {
			return coreName + "[" + digits + " digits from " + first + "]" + extension;
		}
	}

	/** "dir/anim0001.png" gives core "dir/anim", 4 digits, first 1, ".png"; null without a number. */
	public static AnimFileInfo getAnimFileInfo(String path) {
		if (path == null)
			return null;
		Matcher m = Pattern.compile("^(.*?)(\\d+)(\\.[^./\\\\]+)$").matcher(path);
		if (!m.matches())
			return null;
		AnimFileInfo a = new AnimFileInfo();
		a.coreName = m.group(1);
		a.digits = m.group(2).length();
		a.first = Integer.parseInt(m.group(2));
		a.extension = m.group(3);
		return a;
	}

	public static String getAnimFileName(String coreName, String ext, int digits, int index) {
		return coreName + String.format(Locale.ROOT, "%0" + Math.max(1, digits) + "d", index) + ext;
	}

	// =========================================================================================
	// YouTube
	// =========================================================================================

	/**
	 * The streams chosen for a YouTube video: streams[0] the video (or combined) URL, streams[1]
	 * a separate audio URL or "". It can be written to and read back from XML (getXML) to be
	 * shared with other players.
	 */
	public static class YouTubeStream {
		public String url;
		public String[] streams;
		public VideoMeta meta;
		public int resolution = 0;
		public int bitrate = 0;
		public int fps = 0;

		public YouTubeStream(String url, String[] streams, VideoMeta meta) {
			this.url = url;
			this.streams = streams;
			this.meta = meta;
		}

		/** Reads the XML written by getXML. */
		public YouTubeStream(String url, String xml) throws Exception {
			this.url = url;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();
			if (!"YouTubeStream".equals(root.getTagName()))
				throw new IllegalArgumentException("Not a YouTubeStream: " + root.getTagName());
			resolution = TypeConverters.getIntFromString(root.getAttribute("resolution"), 0);
			bitrate = TypeConverters.getIntFromString(root.getAttribute("bitrate"), 0);
			fps = TypeConverters.getIntFromString(root.getAttribute("fps"), 0);
			NodeList list = root.getElementsByTagName("stream");
			streams = new String[Math.max(2, list.getLength())];
			for (int i = 0; i < streams.length; i++)
				streams[i] = (i < list.getLength()) ? list.item(i).getTextContent() : "";
			NodeList metas = root.getElementsByTagName("meta");
			if (metas.getLength() > 0) {
				Element m = (Element) metas.item(0);
				meta = new VideoMeta(m.getAttribute("videoId"), m.getAttribute("title"), m.getAttribute("author"),
						m.getAttribute("channelId"), TypeConverters.getLongFromString(m.getAttribute("length"), 0L),
						TypeConverters.getLongFromString(m.getAttribute("views"), 0L), "1".equals(m.getAttribute("live")),
						m.getAttribute("description"));
			}
		}

		/**
		 * Time left, in ms, before the stream URLs expire (their "expire" parameter); 0 when
		 * unknown.
		 */
		public long getExpiration() {
			long min = Long.MAX_VALUE;
			if (streams != null) {
				Pattern p = Pattern.compile("[?&/]expire[=/](\\d+)");
				for (String s : streams) {
					if (s == null) continue;
					Matcher m = p.matcher(s);
					if (m.find())
						min = Math.min(min, Long.parseLong(m.group(1)) * 1000L);
				}
			}
			if (min == Long.MAX_VALUE)
				return 0;
			return Math.max(0L, min - System.currentTimeMillis());
		}

		public String getXML() {
			StringBuilder sb = new StringBuilder("<YouTubeStream");
			sb.append(" resolution=\"").append(resolution).append('"');
			sb.append(" bitrate=\"").append(bitrate).append('"');
			sb.append(" fps=\"").append(fps).append("\">");
			if (streams != null)
				for (String s : streams)
					sb.append("<stream>").append(xmlEscape(s)).append("</stream>");
			if (meta != null) {
				sb.append("<meta videoId=\"").append(xmlEscape(meta.getVideoId()))
						.append("\" title=\"").append(xmlEscape(meta.getTitle()))
						.append("\" author=\"").append(xmlEscape(meta.getAuthor()))
						.append("\" channelId=\"").append(xmlEscape(meta.getChannelId()))
						.append("\" length=\"").append(meta.getVideoLength())
						.append("\" views=\"").append(meta.getViewCount())
						.append("\" live=\"").append(meta.isLiveStream() ? "1" : "0")
						.append("\" description=\"").append(xmlEscape(meta.getShortDescription())).append("\"/>");
			}
			sb.append("</YouTubeStream>");
			return sb.toString();
		}

		@Override
		public String toString() {
			return "YouTubeStream " + url + " " + resolution + "p/" + bitrate + "kbps/" + fps + "fps";
		}
	}

	private static String xmlEscape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String youTubeLink(String urlOrId) {
		String s = urlOrId.trim();
		return s.contains("://") ? s : "https://www.youtube.com/watch?v=" + s;
	}

	// Runs the extractor and waits for its answer (at most 60 s)
	private static SparseArray<YtFile> extract(Context ctx, String link, final VideoMeta[] metaOut) {
		final CountDownLatch done = new CountDownLatch(1);
		@SuppressWarnings("unchecked")
		final SparseArray<YtFile>[] result = new SparseArray[1];
		new YouTubeExtractor(ctx) {
			@Override
			protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
				result[0] = ytFiles;
				metaOut[0] = videoMeta;
				done.countDown();
			}
		}.extract(link);
		try {
			if (!done.await(60, TimeUnit.SECONDS))
				TVLog.w(TAG, "YouTube extraction timeout for " + link);
		} catch (InterruptedException ignored) {
		}
		return result[0];
	}

	private static boolean inList(String ext, String[] list) {
		if (list == null || ext == null)
			return false;
		for (String s : list)
			if (s.equalsIgnoreCase(ext))
				return true;
		return false;
	}

	/**
	 * Extracts the streams of a YouTube video (URL or ID) and picks the best: the highest video
	 * not above maxRes (0: any) in videoContainers, then the highest frame rate. With no audio
	 * container the video must carry its own sound; otherwise the best audio stream in
	 * audioContainers goes with it. Null when nothing fits.
	 */
	public static YouTubeStream extractBestYouTubeQuality(Context ctx, String urlOrId, String[] videoContainers, String[] audioContainers, int maxRes) {
		if (urlOrId == null || urlOrId.trim().isEmpty())
			return null;
		String link = youTubeLink(urlOrId);
		VideoMeta[] meta = new VideoMeta[1];
		SparseArray<YtFile> files = extract(ctx, link, meta);
		if (files == null) {
			TVLog.w(TAG, "No YouTube stream for " + link);
			return null;
		}
		boolean separateAudio = audioContainers != null && audioContainers.length > 0;
		YtFile bestVideo = null, bestAudio = null;
		for (int i = 0; i < files.size(); i++) {
			YtFile f = files.valueAt(i);
			if (f == null || f.getFormat() == null)
				continue;
			int h = f.getFormat().getHeight();
			String ext = f.getFormat().getExt();
			if (h > 0) {
				if (!inList(ext, videoContainers) || (maxRes > 0 && h > maxRes))
					continue;
				if (!separateAudio && f.getFormat().getAudioBitrate() <= 0)
					continue;
				if (bestVideo == null || h > bestVideo.getFormat().getHeight()
						|| (h == bestVideo.getFormat().getHeight() && f.getFormat().getFps() > bestVideo.getFormat().getFps()))
					bestVideo = f;
			} else if (separateAudio && inList(ext, audioContainers)) {
				if (bestAudio == null || f.getFormat().getAudioBitrate() > bestAudio.getFormat().getAudioBitrate())
					bestAudio = f;
			}
		}
		if (bestVideo == null) {
			TVLog.w(TAG, "No suitable YouTube stream for " + link);
			return null;
		}
		boolean needsAudio = separateAudio && bestVideo.getFormat().getAudioBitrate() <= 0;
		YouTubeStream stream = new YouTubeStream(link, new String[] {bestVideo.getUrl(), (needsAudio && bestAudio != null) ? bestAudio.getUrl() : ""}, meta[0]);
		stream.resolution = bestVideo.getFormat().getHeight();
		stream.fps = bestVideo.getFormat().getFps();
		stream.bitrate = needsAudio && bestAudio != null ? bestAudio.getFormat().getAudioBitrate() : Math.max(0, bestVideo.getFormat().getAudioBitrate());
		TVLog.i(TAG, "YouTube stream: " + stream);
		return stream;
	}

	/** Extracts a YouTube video's streams and logs what was found. */
	public static void extractYouTube(Context ctx, String url) {
		VideoMeta[] meta = new VideoMeta[1];
		SparseArray<YtFile> files = extract(ctx, youTubeLink(url), meta);
		if (files == null || files.size() == 0) {
			TVLog.w(TAG, "No YouTube stream for " + url);
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			YtFile f = files.valueAt(i);
			if (f != null && f.getFormat() != null)
				TVLog.i(TAG, "YouTube " + url + " itag " + f.getFormat().getItag() + ": " + f.getFormat().getExt() + " " + f.getFormat().getHeight() + "p");
		}
	}

	/**
	 * Videos of a YouTube playlist, as watch URLs in playlist order, read from the playlist's page
	 * (through the cache when there is one). Empty when the page can't be had.
	 */
	public static ArrayList<String> extractYouTubePlaylist(String playlistId, TVCache cache) {
		ArrayList<String> list = new ArrayList<>();
		if (playlistId == null || playlistId.isEmpty())
			return list;
		String page = "https://www.youtube.com/playlist?list=" + playlistId;
		String text;
		if (cache != null) {
			String local = cache.getLocalFileName(page, false);
			text = (local != null) ? loadTextFile(local) : null;
		} else {
			text = downloadTextFile(page, false);
		}
		if (text == null) {
			TVLog.w(TAG, "Unable to read YouTube playlist " + playlistId);
			return list;
		}
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		Matcher m = Pattern.compile("\"videoId\"\\s*:\\s*\"([\\w-]{11})\"|watch\\?v=([\\w-]{11})").matcher(text);
		while (m.find())
			ids.add(m.group(1) != null ? m.group(1) : m.group(2));
		for (String id : ids)
			list.add("https://www.youtube.com/watch?v=" + id);
		TVLog.i(TAG, "YouTube playlist " + playlistId + ": " + list.size() + " videos");
		return list;
	}

	// =========================================================================================
	// DRM
	// =========================================================================================

	/**
	 * Authority (host[:port]) of the DRM licence requests: the configured server's, taken from the
	 * settings (TVPrefs.tvServer). "" when none is configured.
	 */
	public static String getServerAuthority() {
		try {
			String a = new URL(TVPrefs.tvServer.trim()).getAuthority();
			return a == null ? "" : a;
		} catch (Exception e) {
			return "";
		}
	}

	/** Name of a DRM scheme: "widevine", "playready", "clearkey", or the UUID itself. */
	public static String getDrmName(UUID drmSchemeID) {
		if (drmSchemeID == null)
			return "";
		if (C.WIDEVINE_UUID.equals(drmSchemeID)) return "widevine";
		if (C.PLAYREADY_UUID.equals(drmSchemeID)) return "playready";
		if (C.CLEARKEY_UUID.equals(drmSchemeID)) return "clearkey";
		return drmSchemeID.toString();
	}

	/**
	 * The Base64 protection header of a manifest: Smooth Streaming ProtectionHeader, DASH
	 * mspr:pro, or else cenc:pssh. "" when there is none.
	 */
	public static String getProtectionHeader(String manifest) {
		if (manifest == null)
			return "";
		String[] patterns = {
			"<ProtectionHeader[^>]*>\\s*([A-Za-z0-9+/=\\s]+?)\\s*</ProtectionHeader>",
			"<(?:\\w+:)?pro[^>]*>\\s*([A-Za-z0-9+/=\\s]+?)\\s*</(?:\\w+:)?pro>",
			"<(?:\\w+:)?pssh[^>]*>\\s*([A-Za-z0-9+/=\\s]+?)\\s*</(?:\\w+:)?pssh>"
		};
		for (String p : patterns) {
			Matcher m = Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(manifest);
			if (m.find())
				return m.group(1).replaceAll("\\s", "");
		}
		return "";
	}

	/**
	 * The licence URL that the player's DRM session posts its key requests to, for a media of
	 * DRM scheme drmName: the media's licenseServer when it is a full URL, else that path on
	 * serverAuthority (HTTPS). Null when neither gives one.
	 */
	public static String drmRequest(String serverAuthority, String licenseServer, String mediaUri, String drmName) {
		TVLog.i(TAG, "DRM " + drmName + " licence for " + mediaUri);
		if (licenseServer != null && licenseServer.contains("://"))
			return licenseServer.trim();
		if (serverAuthority == null || serverAuthority.isEmpty())
			return null;
		String path = (licenseServer == null) ? "" : licenseServer.trim();
		while (path.startsWith("/"))
			path = path.substring(1);
		return "https://" + serverAuthority + "/" + path;
	}

	// =====================================================================================
	// UI: main context, display sizes and text sizes
	// =====================================================================================

	/**
	 * The running activity when there is one (views need it), else the application.
	 */
	public static Context getMainContext() {
		if (TVPrefs.mainActivity != null) return TVPrefs.mainActivity;
		return TVPrefs.application;
	}

	private static DisplayMetrics getDisplayMetrics() {
		Context context = getMainContext();
		if (context != null) return context.getResources().getDisplayMetrics();
		return Resources.getSystem().getDisplayMetrics();
	}

	public static float getDensity() {
		return getDisplayMetrics().density;
	}

	private static final Object displaySync = new Object();
	private static Point physicalDisplaySize = null;
	private static Point realDisplaySize = null;

	public static Point getPhysicalDisplaySize() {
		return getPhysicalDisplaySize(false);
	}

	/**
	 * The size of the screen in device pixels. It is read once and kept; refresh reads it again.
	 */
	public static Point getPhysicalDisplaySize(boolean refresh) {
		synchronized (displaySync) {
			if (refresh || physicalDisplaySize == null) {
				Point p = new Point();
				Context context = getMainContext();
				WindowManager wm = (context != null) ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : null;
				if (wm != null) {
					wm.getDefaultDisplay().getRealSize(p);
				}
				if (p.x <= 0 || p.y <= 0) {
					DisplayMetrics dm = getDisplayMetrics();
					p.set(dm.widthPixels, dm.heightPixels);
				}
				physicalDisplaySize = p;
				if (refresh) TVLog.i("TVUtils/getPhysicalDisplaySize", "Physical display size: " + p.x + "x" + p.y);
			}
			return new Point(physicalDisplaySize);
		}
	}

	public static Point getRealDisplaySize() {
		return getRealDisplaySize(false);
	}

	/**
	 * The size of the space the content is laid out in: the virtual resolution when one is set
	 * (video wall, e-ink panel), else the physical size, turned when the screen is rotated by a
	 * quarter (TVPrefs.rotateScreen 1 or 3). It is kept; refresh computes it again.
	 */
	public static Point getRealDisplaySize(boolean refresh) {
		synchronized (displaySync) {
			if (refresh || realDisplaySize == null) {
				Point p;
				if (TVPrefs.virtualResX > 0 && TVPrefs.virtualResY > 0) {
					p = new Point(TVPrefs.virtualResX, TVPrefs.virtualResY);
				} else {
					p = getPhysicalDisplaySize(refresh);
					if (TVPrefs.rotateScreen == 1 || TVPrefs.rotateScreen == 3) {
						p = new Point(p.y, p.x);
					}
				}
				realDisplaySize = p;
				if (refresh) TVLog.i("TVUtils/getRealDisplaySize", "Real display size: " + p.x + "x" + p.y);
			}
			return new Point(realDisplaySize);
		}
	}

	/**
	 * Text sizes are given for a 1080 pixel high screen. The result is in dip, so that the text
	 * keeps the same share of the screen whatever its resolution and density.
	 */
	private static float scaleTextSize(int size, Point screen) {
		float reference = Math.min(screen.x, screen.y) / 1080f;
		return size * reference / getDensity();
	}

	public static float getTextSize(int size) {
		return scaleTextSize(size, getRealDisplaySize());
	}

	public static float getPhysicalTextSize(int size) {
		return scaleTextSize(size, getPhysicalDisplaySize());
	}

	public static String getDisplayOrientationString(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		String rot;
		switch (rotation) {
			case Surface.ROTATION_90: rot = "90"; break;
			case Surface.ROTATION_180: rot = "180"; break;
			case Surface.ROTATION_270: rot = "270"; break;
			default: rot = "0"; break;
		}
		int orientation = activity.getResources().getConfiguration().orientation;
		String orient = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "PORTRAIT"
				: (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "LANDSCAPE" : "UNDEFINED";
		return orient + " (rotation " + rot + ")";
	}

	/**
	 * "16:9" for 1920x1080: width and height divided by their greatest common divisor.
	 */
	public static String getAspectRatio(Point size) {
		int a = Math.abs(size.x), b = Math.abs(size.y);
		if (a == 0 || b == 0) return size.x + ":" + size.y;
		int x = a, y = b;
		while (y != 0) {
			int t = x % y;
			x = y;
			y = t;
		}
		return (a / x) + ":" + (b / x);
	}

	/**
	 * The largest rectangle of the source's aspect ratio that fits in dst, centred in it.
	 */
	public static Rect calculateAspectRatioFrame(Point srcSize, Rect dstRect) {
		int dw = dstRect.width(), dh = dstRect.height();
		if (srcSize.x <= 0 || srcSize.y <= 0) return new Rect(dstRect);
		int w = dw, h = (int) ((long) dw * srcSize.y / srcSize.x);
		if (h > dh) {
			h = dh;
			w = (int) ((long) dh * srcSize.x / srcSize.y);
		}
		int left = dstRect.left + (dw - w) / 2;
		int top = dstRect.top + (dh - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	// =====================================================================================
	// UI: views
	// =====================================================================================

	private static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static void runOnMainThread(Runnable r) {
		if (isMainThread()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Runs r on the main thread and waits for it. Returns false if the wait was interrupted.
	 */
	private static boolean runOnMainThreadAndWait(final Runnable r) {
		if (isMainThread()) {
			r.run();
			return true;
		}
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Full screen: status and navigation bars hidden. An interactive view gets the sticky
	 * immersive mode, so touches go to the content and a swipe only shows the bars for a while.
	 */
	public static void setUIVisibility(final View decorView, final boolean interactive) {
		if (decorView == null) return;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (interactive) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				decorView.setSystemUiVisibility(flags);
			}
		});
	}

	public static void showSoftKeyboard(final View view, final boolean show) {
		if (view == null) return;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm == null) return;
				if (show) {
					View target = view.findFocus() != null ? view.findFocus() : view;
					target.requestFocus();
					imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * The first view, root included, depth first, whose class has the simple name given.
	 */
	public static View getView(View root, String name) {
		if (root == null || name == null) return null;
		if (root.getClass().getSimpleName().equals(name)) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = getView(group.getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Describes the chain of parents from the view up to the root of its window, for logs.
	 */
	public static String backToRootView(View view) {
		StringBuilder sb = new StringBuilder("View hierarchy: ");
		Object current = view;
		boolean first = true;
		while (current != null) {
			if (!first) sb.append(" <- ");
			first = false;
			if (current instanceof View) {
				View v = (View) current;
				sb.append(v.getClass().getSimpleName()).append(" (").append(v.getWidth()).append("x").append(v.getHeight())
						.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.INVISIBLE ? ", invisible" : ", gone")
						.append(")");
				current = v.getParent();
			} else {
				sb.append(current.getClass().getSimpleName());
				current = ((ViewParent) current).getParent();
			}
		}
		return sb.toString();
	}

	/**
	 * Presses the view at (x, y) for durationMs, as a finger would.
	 */
	public static void touchScreen(final View view, final int x, final int y, final int durationMs) {
		if (view == null) return;
		final long downTime = SystemClock.uptimeMillis();
		view.post(new Runnable() {
			@Override
			public void run() {
				MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
				view.dispatchTouchEvent(down);
				down.recycle();
			}
		});
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
				view.dispatchTouchEvent(up);
				up.recycle();
			}
		}, Math.max(0, durationMs));
	}

	// =====================================================================================
	// UI: drawing and colours
	// =====================================================================================

	/**
	 * Draws the text, wrapped to width w, in the box (x, y, w, h); what goes below h is cut.
	 */
	public static void drawTextInCanvas(Canvas canvas, CharSequence text, float x, float y, float w, float h, TextPaint paint) {
		if (text == null || w <= 0 || h <= 0) return;
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, (int) w)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.build();
		canvas.save();
		canvas.translate(x, y);
		canvas.clipRect(0, 0, w, h);
		layout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Lighter, same and darker shades of the colour, top to bottom; gradient (0 to 1) is how far
	 * they move towards white and black.
	 */
	public static int[] getGradientColors(int color, float gradient) {
		float g = Math.max(0f, Math.min(1f, gradient));
		int a = Color.alpha(color), r = Color.red(color), gr = Color.green(color), b = Color.blue(color);
		int light = Color.argb(a, (int) (r + (255 - r) * g), (int) (gr + (255 - gr) * g), (int) (b + (255 - b) * g));
		int dark = Color.argb(a, (int) (r * (1 - g)), (int) (gr * (1 - g)), (int) (b * (1 - g)));
		return new int[] { light, color, dark };
	}

	public static LinearGradient createVerticalColorGradient(int color, float height, float gradient) {
		return createVerticalColorGradient(color, height, gradient, false);
	}

	/**
	 * A vertical gradient over height. mirror repeats it reversed below height (so two halves of a
	 * flap mirror each other); otherwise the last shade goes on.
	 */
	public static LinearGradient createVerticalColorGradient(int color, float height, float gradient, boolean mirror) {
		return new LinearGradient(0, 0, 0, Math.max(1f, height), getGradientColors(color, gradient), null,
				mirror ? Shader.TileMode.MIRROR : Shader.TileMode.CLAMP);
	}

	/**
	 * The colour at position i of count, the colours being spread evenly from first to last and
	 * blended in between.
	 */
	public static int getMedianColor(int i, int count, int[] colors) {
		if (colors == null || colors.length == 0) return 0;
		if (colors.length == 1 || count <= 1) return colors[0];
		float pos = (float) i * (colors.length - 1) / (count - 1);
		int idx = Math.max(0, Math.min(colors.length - 2, (int) Math.floor(pos)));
		float f = Math.max(0f, Math.min(1f, pos - idx));
		int c1 = colors[idx], c2 = colors[idx + 1];
		return Color.argb(
				(int) (Color.alpha(c1) + (Color.alpha(c2) - Color.alpha(c1)) * f),
				(int) (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * f),
				(int) (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * f),
				(int) (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * f));
	}

	/**
	 * "#RRGGBB", "#AARRGGBB" (with or without "#" or "0x") or a colour name; defaultColor when it
	 * cannot be read.
	 */
	public static int decodeColor(String color, int defaultColor) {
		if (color == null) return defaultColor;
		String c = color.trim();
		if (c.startsWith("0x") || c.startsWith("0X")) c = "#" + c.substring(2);
		else if (!c.startsWith("#") && c.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) c = "#" + c;
		try {
			return Color.parseColor(c);
		} catch (Exception e) {
			return defaultColor;
		}
	}

	// =====================================================================================
	// Bitmaps and screenshots
	// =====================================================================================

	/** Last picture taken by a design's camera object, shown by displayCameraPicture. */
	public static Bitmap cameraBitmap = null;
	/** Last screen capture made by a script. */
	public static Bitmap screenBitmap = null;

	public static Bitmap loadBitmap(String path) {
		return loadBitmap(path, 0, 0);
	}

	/**
	 * Decodes an image file (Targa files through TargaReader). With maxW and maxH it is
	 * subsampled by a power of two as long as it stays at least that big. Null when it cannot be
	 * read.
	 */
	public static Bitmap loadBitmap(String path, int maxW, int maxH) {
		if (path == null || path.isEmpty()) return null;
		try {
			if (path.toLowerCase(Locale.ENGLISH).endsWith(".tga")) {
				return TargaReader.getImage(path);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (maxW > 0 && maxH > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= maxW && options.outHeight / (sample * 2) >= maxH) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) TVLog.w("TVUtils/loadBitmap", "Unable to decode " + path);
			return bitmap;
		} catch (OutOfMemoryError e) {
			TVLog.e("TVUtils/loadBitmap", "Out of memory loading " + path);
			System.gc();
			return null;
		} catch (Exception e) {
			TVLog.e("TVUtils/loadBitmap", "Unable to load " + path + ": " + e.toString());
			return null;
		}
	}

	/**
	 * A copy in the given configuration, scaled to w x h (0 keeps the source size).
	 */
	public static Bitmap convertBitmap(Bitmap src, Bitmap.Config config, int w, int h) {
		int width = (w > 0) ? w : src.getWidth();
		int height = (h > 0) ? h : src.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * What the activity's window shows, drawn on the main thread. Null if it has no size yet.
	 */
	public static Bitmap screenshot(final Activity activity) {
		if (activity == null) return null;
		final Bitmap[] result = { null };
		runOnMainThreadAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					View root = activity.getWindow().getDecorView().getRootView();
					if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
					Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
					root.draw(new Canvas(bitmap));
					result[0] = bitmap;
				} catch (Throwable t) {
					TVLog.e("TVUtils/screenshot", "Screenshot failed: " + t.toString());
				}
			}
		});
		return result[0];
	}

	// =====================================================================================
	// Dialogs: registry of the dialogs shown over the playlists
	// =====================================================================================

	private static final Vector<Dialog> dialogs = new Vector<>();

	public static void addDialog(Dialog dialog) {
		if (dialog != null && !dialogs.contains(dialog)) dialogs.add(dialog);
	}

	/**
	 * Takes the dialog out of the registry and closes it if it is still showing. Also called from
	 * the dialogs' own dismiss listeners, so a second call does nothing.
	 */
	public static void removeDialog(Dialog dialog) {
		if (dialog == null) return;
		dialogs.remove(dialog);
		if (dialog.isShowing()) dialog.dismiss();
	}

	/**
	 * Closes every registered dialog and returns how many there were.
	 */
	public static int closeAllDialogs() {
		ArrayList<Dialog> copy;
		synchronized (dialogs) {
			copy = new ArrayList<>(dialogs);
			dialogs.clear();
		}
		for (Dialog d : copy) {
			if (d.isShowing()) d.dismiss();
		}
		TVLog.i("TVUtils/closeAllDialogs", copy.size() + " dialog(s) closed");
		return copy.size();
	}

	/**
	 * The last dialog registered that is still registered, or null.
	 */
	public static Dialog getTopMostDialog() {
		synchronized (dialogs) {
			return dialogs.isEmpty() ? null : dialogs.lastElement();
		}
	}

	/**
	 * A copy of the registered dialogs, oldest first.
	 */
	public static Vector<Dialog> getDialogs() {
		return new Vector<>(dialogs);
	}

	public static int getNBDialogs() {
		return dialogs.size();
	}

	/**
	 * Registers and shows a dialog made here. It leaves the registry when it is dismissed, and
	 * DialogRegistry closes it if the activity stops. onDismissed (may be null) runs then too.
	 */
	private static boolean showRegisteredDialog(Activity activity, final Dialog dialog, final Runnable onDismissed) {
		addDialog(dialog);
		boolean shown = DialogRegistry.show(activity, dialog, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				removeDialog(dialog);
				if (onDismissed != null) onDismissed.run();
			}
		});
		if (!shown) {
			dialogs.remove(dialog);
			TVLog.w("TVUtils/showDialog", "The activity can no longer show dialogs");
		}
		return shown;
	}

	// =====================================================================================
	// Dialogs: questions and inputs
	// =====================================================================================

	/**
	 * Answer of a dialog: onOk gets the text, the value or the choice made; onCancel is called when
	 * the dialog is cancelled, times out or is closed without an answer.
	 */
	public interface AlertActions {
		void onOk(String text);
		void onCancel(String text);
	}

	/**
	 * Gives one answer only, whichever comes first.
	 */
	private static class AlertAnswer {
		private final AlertActions actions;
		private boolean done = false;

		AlertAnswer(AlertActions actions) {
			this.actions = actions;
		}

		private synchronized boolean take() {
			if (done) return false;
			done = true;
			return true;
		}

		void ok(String text) {
			if (take() && actions != null) actions.onOk(text == null ? "" : text);
		}

		void cancel(String text) {
			if (take() && actions != null) actions.onCancel(text == null ? "" : text);
		}
	}

	private static boolean textIsEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * A message with an OK button.
	 */
	public static void alertDialog(String title, String message, boolean cancelable) {
		alertDialog(title, message, null, null, false, "OK", null, cancelable, null, 0);
	}

	/**
	 * A message, with an input field when hint is not null (filled with defValue, masked when
	 * password). okText names the OK button ("OK" when empty), cancelText the cancel button (none
	 * when empty). cancelable lets the back key cancel it. After timeout seconds (0: never) an
	 * unanswered dialog is cancelled. Can be called from any thread.
	 */
	public static void alertDialog(final String title, final String message, final String hint, final String defValue,
			final boolean password, final String okText, final String cancelText, final boolean cancelable,
			final AlertActions actions, final long timeout) {
		final Activity activity = TVPrefs.mainActivity;
		final AlertAnswer answer = new AlertAnswer(actions);
		if (activity == null) {
			TVLog.w("TVUtils/alertDialog", "No activity to show \"" + title + "\"");
			answer.cancel(defValue);
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (!textIsEmpty(title)) builder.setTitle(title);
				if (!textIsEmpty(message)) builder.setMessage(message);
				final EditText input;
				if (hint != null) {
					input = new EditText(activity);
					input.setHint(hint);
					input.setSingleLine(true);
					if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (defValue != null) input.setText(defValue);
					builder.setView(input);
				} else {
					input = null;
				}
				builder.setPositiveButton(textIsEmpty(okText) ? "OK" : okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						answer.ok(input != null ? input.getText().toString() : "");
					}
				});
				if (!textIsEmpty(cancelText)) {
					builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							answer.cancel(input != null ? input.getText().toString() : "");
						}
					});
				}
				builder.setCancelable(cancelable);
				final AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				Window window = dialog.getWindow();
				if (input != null && window != null) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				if (!showRegisteredDialog(activity, dialog, new Runnable() {
					@Override
					public void run() {
						answer.cancel(input != null ? input.getText().toString() : "");
					}
				})) {
					answer.cancel(defValue);
					return;
				}
				if (timeout > 0) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (dialog.isShowing()) {
								TVLog.i("TVUtils/alertDialog", "No answer after " + timeout + "s, closing \"" + title + "\"");
								dialog.dismiss();
							}
						}
					}, timeout * 1000L);
				}
			}
		});
	}

	/**
	 * A message with an OK button that closes by itself after delaySec seconds (0: never). The
	 * calling thread waits until it is closed; on the main thread it is only shown.
	 */
	public static void blockingAlertDialog(String title, String message, int delaySec) {
		final CountDownLatch closed = new CountDownLatch(1);
		AlertActions actions = new AlertActions() {
			@Override
			public void onOk(String text) {
				closed.countDown();
			}

			@Override
			public void onCancel(String text) {
				closed.countDown();
			}
		};
		alertDialog(title, message, null, null, false, "OK", null, false, actions, Math.max(0, delaySec));
		if (isMainThread()) return;
		try {
			closed.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void selectorDialog(String title, String[] items, int mode, String defValue, AlertActions actions,
			String btnOk, String btnCancel) {
		selectorDialog(title, items, mode, defValue, null, actions, btnOk, btnCancel, !textIsEmpty(btnOk));
	}

	/**
	 * A list to choose from. mode 0: one item, defValue chosen at first; onOk gets the item. With
	 * needValidation the choice waits for the OK button, otherwise touching an item answers.
	 * mode 1: check boxes, checkValue giving the first state as '0'/'1' per item; onOk gets that
	 * state string. onCancel gets defValue (mode 0) or the state string (mode 1).
	 */
	public static void selectorDialog(final String title, final String[] items, final int mode, final String defValue,
			final String checkValue, final AlertActions actions, final String btn1, final String btn2,
			final boolean needValidation) {
		final Activity activity = TVPrefs.mainActivity;
		final AlertAnswer answer = new AlertAnswer(actions);
		if (activity == null || items == null) {
			answer.cancel(defValue);
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (!textIsEmpty(title)) builder.setTitle(title);
				final boolean[] checked = new boolean[items.length];
				final int[] selected = { Arrays.asList(items).indexOf(defValue) };
				final Runnable cancel;
				if (mode == 1) {
					for (int i = 0; i < items.length; i++) {
						checked[i] = checkValue != null && i < checkValue.length() && checkValue.charAt(i) == '1';
					}
					builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface d, int which, boolean isChecked) {
							checked[which] = isChecked;
						}
					});
					builder.setPositiveButton(textIsEmpty(btn1) ? "OK" : btn1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							answer.ok(checkStateString(checked));
						}
					});
					cancel = new Runnable() {
						@Override
						public void run() {
							answer.cancel(checkStateString(checked));
						}
					};
				} else {
					builder.setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							selected[0] = which;
							if (!needValidation) {
								answer.ok(items[which]);
								d.dismiss();
							}
						}
					});
					if (needValidation || !textIsEmpty(btn1)) {
						builder.setPositiveButton(textIsEmpty(btn1) ? "OK" : btn1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								if (selected[0] >= 0) answer.ok(items[selected[0]]);
								else answer.cancel(defValue);
							}
						});
					}
					cancel = new Runnable() {
						@Override
						public void run() {
							answer.cancel(defValue);
						}
					};
				}
				if (!textIsEmpty(btn2)) {
					builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							cancel.run();
						}
					});
				}
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				if (!showRegisteredDialog(activity, dialog, cancel)) cancel.run();
			}
		});
	}

	private static String checkStateString(boolean[] checked) {
		StringBuilder sb = new StringBuilder();
		for (boolean c : checked) sb.append(c ? '1' : '0');
		return sb.toString();
	}

	/**
	 * A drop-down list; defValue is chosen at first when it is in the list, else item sel. onOk
	 * gets the item chosen.
	 */
	public static void spinnerDialog(final String title, final String[] items, final int sel, final String defValue,
			final AlertActions actions, final String btn1, final String btn2) {
		final Activity activity = TVPrefs.mainActivity;
		final AlertAnswer answer = new AlertAnswer(actions);
		if (activity == null || items == null) {
			answer.cancel(defValue);
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final Spinner spinner = new Spinner(activity);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				int index = Arrays.asList(items).indexOf(defValue);
				if (index < 0) index = sel;
				if (index >= 0 && index < items.length) spinner.setSelection(index);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (!textIsEmpty(title)) builder.setTitle(title);
				builder.setView(spinner);
				builder.setPositiveButton(textIsEmpty(btn1) ? "OK" : btn1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Object item = spinner.getSelectedItem();
						if (item != null) answer.ok(item.toString());
						else answer.cancel(defValue);
					}
				});
				if (!textIsEmpty(btn2)) {
					builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							answer.cancel(defValue);
						}
					});
				}
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				Runnable cancel = new Runnable() {
					@Override
					public void run() {
						answer.cancel(defValue);
					}
				};
				if (!showRegisteredDialog(activity, dialog, cancel)) cancel.run();
			}
		});
	}

	/**
	 * A date picker starting at defValue (read with dateFormat) or today; onOk gets the date in
	 * dateFormat.
	 */
	public static void dateDialog(final String defValue, final String dateFormat, final AlertActions actions) {
		final Activity activity = TVPrefs.mainActivity;
		final AlertAnswer answer = new AlertAnswer(actions);
		if (activity == null) {
			answer.cancel(defValue);
			return;
		}
		final String format = textIsEmpty(dateFormat) ? "dd/MM/yyyy" : dateFormat;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
				final Calendar cal = Calendar.getInstance();
				if (!textIsEmpty(defValue)) {
					try {
						cal.setTime(sdf.parse(defValue));
					} catch (Exception e) {
						TVLog.w("TVUtils/dateDialog", "Unable to read " + defValue + " as " + format);
					}
				}
				DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
						cal.set(year, month, day);
						answer.ok(sdf.format(cal.getTime()));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dialog.setCanceledOnTouchOutside(false);
				Runnable cancel = new Runnable() {
					@Override
					public void run() {
						answer.cancel(defValue);
					}
				};
				if (!showRegisteredDialog(activity, dialog, cancel)) cancel.run();
			}
		});
	}

	/**
	 * A time picker starting at defTime, else defValue, else now (read with timeFormat, "HH:mm"
	 * when empty); btnOk and btnCancel name its buttons when not empty. onOk gets the time in
	 * timeFormat.
	 */
	public static void timeDialog(final String title, final String defTime, final String defValue, final AlertActions actions,
			final String btnOk, final String btnCancel, final String timeFormat) {
		final Activity activity = TVPrefs.mainActivity;
		final AlertAnswer answer = new AlertAnswer(actions);
		final String start = !textIsEmpty(defTime) ? defTime : defValue;
		if (activity == null) {
			answer.cancel(start);
			return;
		}
		final String format = textIsEmpty(timeFormat) ? "HH:mm" : timeFormat;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
				final Calendar cal = Calendar.getInstance();
				if (!textIsEmpty(start)) {
					try {
						cal.setTime(sdf.parse(start));
					} catch (Exception e) {
						TVLog.w("TVUtils/timeDialog", "Unable to read " + start + " as " + format);
					}
				}
				boolean is24 = !format.contains("h") && !format.contains("a");
				TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						cal.set(Calendar.SECOND, 0);
						answer.ok(sdf.format(cal.getTime()));
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24);
				if (!textIsEmpty(title)) dialog.setTitle(title);
				if (!textIsEmpty(btnOk)) dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOk, dialog);
				if (!textIsEmpty(btnCancel)) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnCancel, dialog);
				dialog.setCanceledOnTouchOutside(false);
				Runnable cancel = new Runnable() {
					@Override
					public void run() {
						answer.cancel(start);
					}
				};
				if (!showRegisteredDialog(activity, dialog, cancel)) cancel.run();
			}
		});
	}

	// =====================================================================================
	// Dialogs: progress
	// =====================================================================================

	private static final String DEFAULT_PROGRESS_ID = "DEFAULT";
	private static final HashSet<String> progressOwners = new HashSet<>();
	private static ProgressDialog progressDialog = null;

	public static void displayProgressDialog() {
		displayProgressDialog(null, DEFAULT_PROGRESS_ID);
	}

	/**
	 * Shows the waiting wheel, with text when not null, on behalf of id. One wheel is shared: it
	 * goes when every id that asked for it has removed it.
	 */
	public static void displayProgressDialog(final String text, String id) {
		final Activity activity = TVPrefs.mainActivity;
		if (activity == null) return;
		synchronized (progressOwners) {
			progressOwners.add(id == null ? DEFAULT_PROGRESS_ID : id);
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (progressOwners) {
					if (progressOwners.isEmpty()) return;
					if (progressDialog != null) {
						if (text != null) progressDialog.setMessage(text);
						return;
					}
					final ProgressDialog dialog = new ProgressDialog(activity);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					if (text != null) dialog.setMessage(text);
					progressDialog = dialog;
					boolean shown = DialogRegistry.show(activity, dialog, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							synchronized (progressOwners) {
								if (progressDialog == dialog) {
									progressDialog = null;
									progressOwners.clear();
								}
							}
						}
					});
					if (!shown) {
						progressDialog = null;
						progressOwners.clear();
					}
				}
			}
		});
	}

	public static void removeProgressDialog() {
		removeProgressDialog(DEFAULT_PROGRESS_ID);
	}

	public static void removeProgressDialog(String id) {
		synchronized (progressOwners) {
			progressOwners.remove(id == null ? DEFAULT_PROGRESS_ID : id);
			if (progressOwners.isEmpty() && progressDialog != null) {
				ProgressDialog dialog = progressDialog;
				progressDialog = null;
				if (dialog.isShowing()) dialog.dismiss();
			}
		}
	}

	// =====================================================================================
	// Device identity and network addresses
	// =====================================================================================

	/**
	 * This device's own identifier: ANDROID_ID (or the serial number on older systems), through
	 * DeviceIdProviderImpl, else the MAC address of the active network interface. "" when the
	 * device gives none.
	 */
	public static String getUniqueDeviceID() {
		String id = null;
		Context context = getMainContext();
		if (context != null) {
			try {
				id = new DeviceIdProviderImpl(context).getUniqueDeviceId();
			} catch (Exception e) {
				TVLog.w("TVUtils/getUniqueDeviceID", "No system device ID: " + e.toString());
			}
		}
		if (id == null || id.isEmpty() || id.equals("unknown")) {
			id = getActiveMACAddress();
		}
		if (id == null || id.isEmpty()) {
			TVLog.e("TVUtils/getUniqueDeviceID", "The device gives no identifier");
			return "";
		}
		return id;
	}

	private static boolean isUsableInterface(NetworkInterface ni) {
		try {
			return ni.isUp() && !ni.isLoopback() && !ni.isVirtual();
		} catch (Exception e) {
			return false;
		}
	}

	private static String inetAddressString(InetAddress address) {
		String s = address.getHostAddress();
		int scope = (s != null) ? s.indexOf('%') : -1;
		return (scope >= 0) ? s.substring(0, scope) : s;
	}

	public static String getIPAddress(boolean useIPv4, boolean withInterfaceName) {
		return getIPAddress(useIPv4, withInterfaceName, false);
	}

	/**
	 * The address of the first active interface (IPv4 or IPv6), preceded by the interface name
	 * when asked, or all of them separated by ", " when all. "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4, boolean withInterfaceName, boolean all) {
		StringBuilder sb = new StringBuilder();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces) {
				if (!isUsableInterface(ni)) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address.isLoopbackAddress()) continue;
					boolean v4 = address instanceof Inet4Address;
					if ((useIPv4 && !v4) || (!useIPv4 && !(address instanceof Inet6Address))) continue;
					String s = (withInterfaceName ? ni.getName() + ": " : "") + inetAddressString(address);
					if (!all) return s;
					if (sb.length() > 0) sb.append(", ");
					sb.append(s);
				}
			}
		} catch (Exception e) {
			TVLog.w("TVUtils/getIPAddress", "Unable to list network interfaces: " + e.toString());
		}
		return sb.toString();
	}

	/**
	 * The MAC address ("AA:BB:CC:DD:EE:FF") of the first active interface with an IPv4 address,
	 * read from the interface or from /sys/class/net. "" when it cannot be read.
	 */
	public static String getActiveMACAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : interfaces) {
				if (!isUsableInterface(ni)) continue;
				boolean hasIPv4 = false;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) hasIPv4 = true;
				}
				if (!hasIPv4) continue;
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						if (sb.length() > 0) sb.append(':');
						sb.append(String.format("%02X", b));
					}
					return sb.toString();
				}
				File sys = new File("/sys/class/net/" + ni.getName() + "/address");
				if (sys.canRead()) {
					byte[] content = new byte[64];
					int n;
					try (FileInputStream in = new FileInputStream(sys)) {
						n = in.read(content);
					}
					if (n > 0) return new String(content, 0, n, StandardCharsets.US_ASCII).trim().toUpperCase(Locale.ENGLISH);
				}
			}
		} catch (Exception e) {
			TVLog.w("TVUtils/getActiveMACAddress", "Unable to read the MAC address: " + e.toString());
		}
		return "";
	}

	/** True when the device has a connected network. */
	@SuppressWarnings("deprecation")
	public static boolean hasNetworkConnection() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The active network: 1 = Ethernet, 2 = Wifi, 3 = Mobile, another positive number for other kinds, -1 = none. */
	@SuppressWarnings("deprecation")
	public static int getNetworkType() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return -1;
		switch (info.getType()) {
			case android.net.ConnectivityManager.TYPE_ETHERNET: return 1;
			case android.net.ConnectivityManager.TYPE_WIFI: return 2;
			case android.net.ConnectivityManager.TYPE_MOBILE: return 3;
			default: return 10 + info.getType();
		}
	}

	/** The Ethernet link speed as the kernel reports it ("100 Mbps"), "" when unknown. */
	public static String getNetworkSpeed() {
		String speed = loadTextFile("/sys/class/net/eth0/speed");
		return (speed == null || speed.trim().isEmpty()) ? "" : speed.trim() + " Mbps";
	}

	/** The DNS servers of the active network, comma-separated; "" when none is known. */
	public static String getDNSInfo() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.LinkProperties lp = (cm == null) ? null : cm.getLinkProperties(cm.getActiveNetwork());
		if (lp == null) return "";
		StringBuilder sb = new StringBuilder();
		for (InetAddress dns : lp.getDnsServers()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(dns.getHostAddress());
		}
		return sb.toString();
	}

	/**
	 * The public address of the site. The tree names no service that tells it, so it is only known
	 * when the interface holds a public address itself; "" otherwise (the debug view then omits it).
	 */
	public static String getExternalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
					if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isSiteLocalAddress() && !address.isLinkLocalAddress())
						return address.getHostAddress();
		} catch (Exception e) {
			TVLog.w("TVUtils/getExternalIP", e.toString());
		}
		return "";
	}

	/**
	 * Sends a command to other devices through the server: "devices" is a list of device (session) ids
	 * separated by ',' or ';', each sent sendCommandPPCDebut1 with this device as the sender.
	 */
	public static void sendCommandToDevice(String devices, String command) {
		for (String device : devices.split("[,;]")) {
			if (device.trim().isEmpty()) continue;
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommandPPCDebut1", device.trim(), command, TVPrefs.webDeviceID);
			TVLog.i(TAG, "sendCommandToDevice " + device.trim() + ": " + (response == null ? "no answer" : response.result + " " + response.error));
		}
	}

	public static void sendUDPMessage(String host, Integer port, String message) {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			TVLog.i("TVUtils/sendUDPMessage", "Sent " + data.length + " bytes to " + host + ":" + port);
		} catch (Exception e) {
			TVLog.e("TVUtils/sendUDPMessage", "Unable to send to " + host + ":" + port + ": " + e.toString());
		}
	}

	private static final String[] DESKTOP_USER_AGENTS = {
		// 0: Chrome
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
		// 1: Firefox
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:125.0) Gecko/20100101 Firefox/125.0",
		// 2: Edge
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36 Edg/124.0.0.0"
	};

	public static String getDesktopUserAgent() {
		return getDesktopUserAgent(0);
	}

	/**
	 * variant 0: Chrome, 1: Firefox, 2: Edge (any other: Chrome).
	 */
	public static String getDesktopUserAgent(int variant) {
		return DESKTOP_USER_AGENTS[(variant >= 0 && variant < DESKTOP_USER_AGENTS.length) ? variant : 0];
	}

	public static String getMobileUserAgent() {
		return "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
	}

	// =====================================================================================
	// Shell and root
	// =====================================================================================

	/**
	 * Runs the commands in one root shell. False when there is no su or a command failed last.
	 */
	private static boolean runAsRoot(String[] commands) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			try (OutputStream os = process.getOutputStream()) {
				for (String command : commands) {
					TVLog.i("TVUtils/runAsRoot", "# " + command);
					os.write((command + "\n").getBytes(StandardCharsets.UTF_8));
				}
				os.write("exit\n".getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
			String out = readProcessStream(process.getInputStream());
			String err = readProcessStream(process.getErrorStream());
			int rc = process.waitFor();
			if (!out.isEmpty()) TVLog.i("TVUtils/runAsRoot", out);
			if (!err.isEmpty()) TVLog.w("TVUtils/runAsRoot", err);
			return rc == 0;
		} catch (Exception e) {
			TVLog.w("TVUtils/runAsRoot", "No root shell: " + e.toString());
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}

	/**
	 * Runs one command with sh -c and returns its output, or null when it could not run or failed.
	 */
	private static String runUserShell(String command) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
			process.getOutputStream().close();
			String out = readProcessStream(process.getInputStream());
			String err = readProcessStream(process.getErrorStream());
			int rc = process.waitFor();
			if (!err.isEmpty()) TVLog.w("TVUtils/runUserShell", command + ": " + err);
			return rc == 0 ? out : null;
		} catch (Exception e) {
			TVLog.w("TVUtils/runUserShell", "Unable to run " + command + ": " + e.toString());
			return null;
		} finally {
			if (process != null) process.destroy();
		}
	}

	private static String readProcessStream(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) bos.write(buffer, 0, n);
		return bos.toString("UTF-8").trim();
	}

	public static void execute_as_root(String[] commands) {
		if (!runAsRoot(commands)) TVLog.w("TVUtils/execute_as_root", "Root commands failed");
	}

	/**
	 * Runs each command in a shell of the application's own user and logs what it prints.
	 */
	public static void runCommands(String[] commands) {
		for (String command : commands) {
			if (textIsEmpty(command)) continue;
			String out = runUserShell(command);
			TVLog.i("TVUtils/runCommands", command + (out != null ? (out.isEmpty() ? "" : ":\n" + out) : " failed"));
		}
	}

	private static final String[] SU_PATHS = {
		"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/system/su"
	};

	/**
	 * True when an su binary is installed.
	 */
	public static boolean isRooted() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) return true;
		}
		return false;
	}

	/**
	 * Grants, through the root shell, the runtime permissions the application asks for and does
	 * not have yet. False without root.
	 */
	public static boolean getRootAuthorisations() {
		Context context = getMainContext();
		if (context == null) return false;
		if (!isRooted()) {
			TVLog.i("TVUtils/getRootAuthorisations", "Device is not rooted");
			return false;
		}
		ArrayList<String> commands = new ArrayList<>();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
					try {
						PermissionInfo pi = pm.getPermissionInfo(permission, 0);
						if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) continue;
					} catch (PackageManager.NameNotFoundException e) {
						continue;
					}
					commands.add("pm grant " + context.getPackageName() + " " + permission);
				}
			}
		} catch (Exception e) {
			TVLog.w("TVUtils/getRootAuthorisations", "Unable to list permissions: " + e.toString());
			return false;
		}
		if (commands.isEmpty()) return true;
		return runAsRoot(commands.toArray(new String[0]));
	}

	public static void rootReboot(Context context) {
		TVLog.w("TVUtils/rootReboot", "Rebooting device");
		if (runAsRoot(new String[] { "reboot" })) return;
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
		} catch (Exception e) {
			TVLog.e("TVUtils/rootReboot", "Unable to reboot: " + e.toString());
		}
	}

	public static void rootSyncFileSystem() {
		if (!runAsRoot(new String[] { "sync" }) && runUserShell("sync") == null) {
			TVLog.w("TVUtils/rootSyncFileSystem", "Unable to sync file systems");
		}
	}

	/**
	 * Turns ADB on, listening on TCP port 5555 (adbd restarted only when the port changes).
	 */
	public static void rootEnableADB() {
		if (!runAsRoot(new String[] {
				"settings put global adb_enabled 1",
				"if [ \"$(getprop service.adb.tcp.port)\" != \"5555\" ]; then setprop service.adb.tcp.port 5555; stop adbd; start adbd; fi"
		})) {
			TVLog.w("TVUtils/rootEnableADB", "Unable to enable ADB");
		}
	}

	/**
	 * Adds the ADB public key of the application (adbkey.pub, made by AdbClient) to the keys adbd
	 * accepts, so that AdbClient can connect to this device's own adbd.
	 */
	public static void updateADBKeys() {
		Context context = getMainContext();
		if (context == null) return;
		File pubKey = new File(context.getFilesDir(), "adbkey.pub");
		if (!pubKey.exists()) {
			TVLog.i("TVUtils/updateADBKeys", "No ADB key yet");
			return;
		}
		String key;
		try (FileInputStream in = new FileInputStream(pubKey)) {
			key = readProcessStream(in);
		} catch (Exception e) {
			TVLog.w("TVUtils/updateADBKeys", "Unable to read " + pubKey + ": " + e.toString());
			return;
		}
		if (key.isEmpty() || key.contains("'") || key.contains("\n")) {
			TVLog.w("TVUtils/updateADBKeys", "Invalid ADB key in " + pubKey);
			return;
		}
		String keys = "/data/misc/adb/adb_keys";
		if (!runAsRoot(new String[] {
				"grep -qxF '" + key + "' " + keys + " 2>/dev/null || echo '" + key + "' >> " + keys,
				"chown system:shell " + keys,
				"chmod 640 " + keys
		})) {
			TVLog.w("TVUtils/updateADBKeys", "Unable to update ADB keys");
		}
	}

	// =====================================================================================
	// Applications and lock task
	// =====================================================================================

	/** Set by QuitManager while the application shuts down; stops playback loops and downloads. */
	public static volatile boolean isQuitting = false;

	/**
	 * Starts an application by package name, or by component ("package/class").
	 */
	public static void startApplication(String packageOrComponent) {
		Context context = getMainContext();
		if (context == null || textIsEmpty(packageOrComponent)) return;
		try {
			Intent intent;
			if (packageOrComponent.contains("/")) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(ComponentName.unflattenFromString(packageOrComponent));
			} else {
				PackageManager pm = context.getPackageManager();
				intent = pm.getLaunchIntentForPackage(packageOrComponent);
				if (intent == null) intent = pm.getLeanbackLaunchIntentForPackage(packageOrComponent);
			}
			if (intent == null) {
				TVLog.w("TVUtils/startApplication", "No launchable activity for " + packageOrComponent);
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			TVLog.e("TVUtils/startApplication", "Unable to start " + packageOrComponent + ": " + e.toString());
		}
	}

	/**
	 * Stops an application: force-stop through the root shell, else asks the system to kill its
	 * background processes.
	 */
	public static void stopApplication(String packageName) {
		if (textIsEmpty(packageName)) return;
		if (runAsRoot(new String[] { "am force-stop " + packageName })) return;
		Context context = getMainContext();
		if (context == null) return;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(packageName);
		} catch (Exception e) {
			TVLog.w("TVUtils/stopApplication", "Unable to stop " + packageName + ": " + e.toString());
		}
	}

	/**
	 * Pins a task: the player's own when packageName is empty or the player's, else the
	 * application started in lock task mode (it must be allowed by the device owner).
	 */
	public static void startLockTask(final String packageName) {
		final Activity activity = TVPrefs.mainActivity;
		if (activity == null) return;
		try {
			if (textIsEmpty(packageName) || packageName.equals(activity.getPackageName())) {
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						activity.startLockTask();
					}
				});
				return;
			}
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				TVLog.w("TVUtils/startLockTask", "No launchable activity for " + packageName);
				return;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityOptions options = ActivityOptions.makeBasic();
			options.setLockTaskEnabled(true);
			activity.startActivity(intent, options.toBundle());
		} catch (Exception e) {
			TVLog.e("TVUtils/startLockTask", "Unable to lock " + packageName + ": " + e.toString());
		}
	}

	/**
	 * Starts the player's activity again, from outside it.
	 */
	public static void bringBackApplication(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(context.getPackageName(), TVSlideActivity.class.getName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			TVLog.e("TVUtils/bringBackApplication", "Unable to start the player: " + e.toString());
		}
	}

	/**
	 * True when a process of the package runs (as seen by the system, else by pidof).
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		if (context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = (am != null) ? am.getRunningAppProcesses() : null;
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo p : processes) {
					if (packageName.equals(p.processName)) return true;
				}
			}
		}
		String pid = runUserShell("pidof " + packageName);
		return pid != null && !pid.isEmpty();
	}

	public static boolean isInForeground(String packageName) {
		Context context = getMainContext();
		if (context == null) return false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = (am != null) ? am.getRunningAppProcesses() : null;
		if (processes == null) return false;
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			if (packageName.equals(p.processName)) {
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	private static boolean ensurePermission(Activity activity, String permission) {
		if (activity == null) return false;
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
		TVLog.i("TVUtils/ensurePermission", "Requesting " + permission);
		activity.requestPermissions(new String[] { permission }, 0);
		return false;
	}

	/**
	 * True when the camera may be used; asks for it when not.
	 */
	public static boolean isCameraPermissionGranted(Activity activity) {
		return ensurePermission(activity, Manifest.permission.CAMERA);
	}

	/**
	 * True when the microphone may be used; asks for it when not.
	 */
	public static boolean isMicrophonePermissionGranted(Activity activity) {
		return ensurePermission(activity, Manifest.permission.RECORD_AUDIO);
	}

	// =====================================================================================
	// System state
	// =====================================================================================

	public static void collectGarbage() {
		System.gc();
	}

	public static int getPID() {
		return android.os.Process.myPid();
	}

	/**
	 * The number of files the process has open, from /proc.
	 */
	public static String getFilesOpen(int pid) {
		String[] fds = new File("/proc/" + pid + "/fd").list();
		return (fds != null) ? Integer.toString(fds.length) : "n/a";
	}

	/**
	 * Seconds since the device started.
	 */
	public static int getUptime() {
		return (int) (SystemClock.elapsedRealtime() / 1000L);
	}

	private static boolean isInteractive() {
		Context context = getMainContext();
		PowerManager pm = (context != null) ? (PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;
		return pm == null || pm.isInteractive();
	}

	public static boolean isScreenOff() {
		return !isInteractive();
	}

	public static String getScreenState() {
		return isInteractive() ? "Screen ON" : "Screen OFF";
	}

	public static String getScreenLuminosity(Context context) {
		try {
			return Integer.toString(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * Wakes the screen or puts it to sleep, with the wake-up and sleep keys sent through the root
	 * shell.
	 */
	public static void setScreenOn(boolean on) {
		TVLog.i("TVUtils/setScreenOn", "Screen " + (on ? "on" : "off"));
		if (!runAsRoot(new String[] { "input keyevent " + (on ? 224 : 223) })) {
			TVLog.w("TVUtils/setScreenOn", "Unable to switch the screen " + (on ? "on" : "off"));
		}
	}

	public static boolean isPhone(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the device is on external power.
	 */
	public static boolean isCharging(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) return false;
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/**
	 * Sets the application's language ("fr", "en_US", "pt-BR").
	 */
	public static void setLanguage(String language) {
		if (textIsEmpty(language)) return;
		Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
		Locale.setDefault(locale);
		Context context = getMainContext();
		if (context != null) {
			Resources res = context.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		TVLog.i("TVUtils/setLanguage", "Language set to " + locale);
	}

	// =====================================================================================
	// Sound and Bluetooth
	// =====================================================================================

	/**
	 * Sets the media volume, in percent of its maximum.
	 */
	public static void setMediaVolume(int volume) {
		Context context = getMainContext();
		AudioManager am = (context != null) ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
		if (am == null) return;
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = Math.round(Math.max(0, Math.min(100, volume)) * max / 100f);
		try {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
			TVLog.i("TVUtils/setMediaVolume", "Media volume " + volume + "% (" + index + "/" + max + ")");
		} catch (Exception e) {
			TVLog.w("TVUtils/setMediaVolume", "Unable to set the volume: " + e.toString());
		}
	}

	public static String getAudioInfo() {
		Context context = getMainContext();
		AudioManager am = (context != null) ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
		if (am == null) return "Audio: unknown";
		return "Audio volume: " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				+ (am.isStreamMute(AudioManager.STREAM_MUSIC) ? " (muted)" : "");
	}

	/**
	 * "ON" or "OFF", or null when the device has no Bluetooth.
	 */
	public static String getBluetoothStatus() {
		Context context = getMainContext();
		BluetoothManager bm = (context != null) ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
		BluetoothAdapter adapter = (bm != null) ? bm.getAdapter() : null;
		if (adapter == null) return null;
		try {
			return adapter.isEnabled() ? "ON" : "OFF";
		} catch (SecurityException e) {
			return "unknown";
		}
	}

	// =====================================================================================
	// LEDs
	// =====================================================================================

	/**
	 * Sets the LED of the display: colour ch1 at once, then, when duration (ms) is positive and
	 * ch2 differs, colour ch2 after duration. Only Iiyama displays have such a LED here.
	 */
	public static void setLedColor(int led, final int ch1, final int ch2, final int duration) {
		if (!ControlIiyama.isIiyama()) {
			TVLog.i("TVUtils/setLedColor", "No LED on this device");
			return;
		}
		ControlIiyama.setLEDColor(ch1);
		if (duration > 0 && ch2 != ch1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!threadSleep(duration)) ControlIiyama.setLEDColor(ch2);
				}
			}).start();
		}
	}

	private static int lastPhilipsLED = Integer.MIN_VALUE;

	/**
	 * Sets the LED bar of a Philips 10BDL display to color (0: off; InitTask sends -1 to test it)
	 * and returns true when the display took the command. The display's LED control protocol is
	 * not part of this source tree (neither the callers nor any class here hold it), so no command
	 * is sent: the call is logged and reports failure, as InitTask expects when the LED system
	 * does not answer.
	 */
	public static boolean hardSetPhilipsLED(int color) {
		TVLog.w("TVUtils/hardSetPhilipsLED", "No LED control protocol for this display, LED colour " + Integer.toHexString(color) + " not sent");
		return false;
	}

	/**
	 * As hardSetPhilipsLED, sent only when the colour changes.
	 */
	public static void setPhilipsLED(int color) {
		if (color != lastPhilipsLED && hardSetPhilipsLED(color)) lastPhilipsLED = color;
	}

	// =====================================================================================
	// Fonts
	// =====================================================================================

	private static final HashMap<String, String> fontNameToFile = new HashMap<>();
	private static final HashMap<String, String> fontFamilyToFile = new HashMap<>();
	private static final HashMap<String, TVDesignFont> fontRefs = new HashMap<>();
	private static boolean fontsEnumerated = false;

	private static String getFontsDirectory() {
		return getStorageDirectory() + "/tvslide/fonts/";
	}

	/**
	 * Reads the names of the font files in the fonts directory (tvslide/fonts): full names,
	 * "family subfamily" and families, and per family its regular, bold, italic and bold italic
	 * files.
	 */
	public static void enumerateFonts() {
		HashMap<String, String> names = new HashMap<>();
		HashMap<String, String> families = new HashMap<>();
		File[] files = new File(getFontsDirectory()).listFiles();
		if (files != null) {
			Arrays.sort(files);
			TTFAnalyzer analyzer = new TTFAnalyzer();
			for (File f : files) {
				if (f.isFile()) analyzer.getTtfFontNames(f.getAbsolutePath(), names, families);
			}
		}
		synchronized (fontNameToFile) {
			fontNameToFile.clear();
			fontNameToFile.putAll(names);
			fontFamilyToFile.clear();
			fontFamilyToFile.putAll(families);
			fontRefs.clear();
			for (String family : families.keySet()) {
				TVDesignFont font = new TVDesignFont();
				font.normalFont = names.containsKey(family + " Regular") ? names.get(family + " Regular") : names.get(family);
				font.boldFont = names.get(family + " Bold");
				font.italicFont = names.get(family + " Italic");
				font.boldItalicFont = names.get(family + " Bold Italic");
				if (font.getFirstValidFile() == null) font.normalFont = families.get(family);
				fontRefs.put(family, font);
			}
			fontsEnumerated = true;
		}
		TVLog.i("TVUtils/enumerateFonts", names.size() + " font names, " + families.size() + " families in " + getFontsDirectory());
	}

	/**
	 * The font file for a font name, full or family; null when none is known.
	 */
	public static String findFontFile(String fontName) {
		if (fontName == null) return null;
		if (!fontsEnumerated) enumerateFonts();
		synchronized (fontNameToFile) {
			String file = fontNameToFile.get(fontName);
			if (file == null) file = fontFamilyToFile.get(fontName);
			return file;
		}
	}

	/**
	 * The file name of a font family in the given style (Typeface.NORMAL, BOLD, ITALIC,
	 * BOLD_ITALIC), another style of it when that one is missing; null when the family is not in
	 * the fonts directory.
	 */
	public static String getFontsRefFileName(String fontName, int style) {
		if (fontName == null) return null;
		if (!fontsEnumerated) enumerateFonts();
		TVDesignFont font;
		synchronized (fontNameToFile) {
			font = fontRefs.get(fontName);
		}
		if (font == null) return null;
		String file;
		switch (style) {
			case Typeface.BOLD: file = font.boldFont; break;
			case Typeface.ITALIC: file = font.italicFont; break;
			case Typeface.BOLD_ITALIC: file = font.boldItalicFont; break;
			default: file = font.normalFont; break;
		}
		if (file == null) file = font.getFirstValidFile();
		return (file != null) ? new File(file).getName() : null;
	}

	/**
	 * Makes sure the fonts directory exists and holds the fonts the overlays use (clock.ttf,
	 * text.ttf), fetching a missing one from the server's font folder, then reads the fonts.
	 */
	public static void checkAndDownloadFonts() {
		String dir = getFontsDirectory();
		File fontsDir = new File(dir);
		if (!fontsDir.exists() && !fontsDir.mkdirs()) {
			TVLog.w("TVUtils/checkAndDownloadFonts", "Unable to create " + dir);
		}
		String rootURL = null;
		for (String name : new String[] { "clock.ttf", "text.ttf" }) {
			if (new File(dir + name).exists()) continue;
			if (rootURL == null) {
				try {
					rootURL = getURLBase(TVPrefs.tvServer);
				} catch (Exception e) {
					TVLog.w("TVUtils/checkAndDownloadFonts", "No server to fetch fonts from");
					break;
				}
			}
			if (rootURL == null) break;
			if (downloadFile(dir + name, rootURL + "medias/fonts/" + name, null, false) != 0) {
				TVLog.i("TVUtils/checkAndDownloadFonts", "Font " + name + " not available on the server");
			}
		}
		enumerateFonts();
	}

	// =====================================================================================
	// Serial ports and USB serial devices
	// =====================================================================================

	/**
	 * Bytes of a message written as hex bytes separated by spaces ("1B 40 0A"), else the
	 * characters of the text.
	 */
	public static byte[] stringToSerialMsg(String message) {
		if (message == null) return new byte[0];
		String[] parts = message.trim().split("\\s+");
		if (!message.trim().isEmpty()) {
			byte[] bytes = new byte[parts.length];
			boolean hex = true;
			for (int i = 0; i < parts.length && hex; i++) {
				if (parts[i].matches("[0-9a-fA-F]{1,2}")) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
				else hex = false;
			}
			if (hex) return bytes;
		}
		return message.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The device file of a serial port: "/dev/ttyS0" as is, "ttyUSB0" under /dev, "COM1" or "1"
	 * as /dev/ttyS0.
	 */
	private static String serialDevice(String port) {
		if (port.startsWith("/")) return port;
		if (port.startsWith("tty")) return "/dev/" + port;
		String n = port.toUpperCase(Locale.ENGLISH).startsWith("COM") ? port.substring(3) : port;
		try {
			return "/dev/ttyS" + Math.max(0, Integer.parseInt(n.trim()) - 1);
		} catch (NumberFormatException e) {
			return "/dev/" + port;
		}
	}

	/**
	 * The text as one single-quoted shell word.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Sends the data of a serial command (D0, D1 ... with DELAY ms between them) to its PORT, set
	 * to BAUD_RATE, DATA_BITS, PARITY and STOP_BITS through the root shell.
	 */
	public static void sendCommandToSerialPort(Context context, ELCommand command) {
		String port = command.getParameter("PORT", null);
		if (textIsEmpty(port)) {
			TVLog.w("TVUtils/sendCommandToSerialPort", "No serial port");
			return;
		}
		String device = serialDevice(port.trim());
		int baud = command.getIntParameter("BAUD_RATE", 9600);
		int dataBits = command.getIntParameter("DATA_BITS", 8);
		String parity = command.getParameter("PARITY", "N").trim().toUpperCase(Locale.ENGLISH);
		int stopBits = command.getIntParameter("STOP_BITS", 1);
		int delay = command.getIntParameter("DELAY", 0);
		String parityFlags = (parity.startsWith("E") || parity.equals("2")) ? "parenb -parodd"
				: (parity.startsWith("O") || parity.equals("1")) ? "parenb parodd" : "-parenb";
		runAsRoot(new String[] {
				"chmod 666 " + shellQuote(device),
				"stty -F " + shellQuote(device) + " " + baud + " cs" + dataBits + " " + parityFlags + " " + (stopBits == 2 ? "cstopb" : "-cstopb") + " raw -echo"
		});
		try (FileOutputStream out = new FileOutputStream(device)) {
			String data;
			for (int i = 0; (data = command.getParameter("D" + i, null)) != null; i++) {
				if (i > 0 && delay > 0) Thread.sleep(delay);
				byte[] bytes = stringToSerialMsg(data);
				out.write(bytes);
				out.flush();
				TVLog.i("TVUtils/sendCommandToSerialPort", device + " <- " + toHexString(bytes));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			TVLog.e("TVUtils/sendCommandToSerialPort", "Unable to write to " + device + ": " + e.toString());
		}
	}

	/**
	 * The attached USB devices, in a stable order (by device name).
	 */
	private static List<android.hardware.usb.UsbDevice> getUsbDevices(android.hardware.usb.UsbManager um) {
		ArrayList<android.hardware.usb.UsbDevice> devices = new ArrayList<>(um.getDeviceList().values());
		Collections.sort(devices, new Comparator<android.hardware.usb.UsbDevice>() {
			@Override
			public int compare(android.hardware.usb.UsbDevice a, android.hardware.usb.UsbDevice b) {
				return a.getDeviceName().compareTo(b.getDeviceName());
			}
		});
		return devices;
	}

	/**
	 * Writes data to endpoint ep of interface iface of the USB device of index dev, waits delay
	 * ms, then reads up to expectedSize bytes from endpoint readEp (none when readEp or
	 * expectedSize is negative or zero). Returns what was read, an empty array when nothing was
	 * to be read, or null on failure.
	 */
	public static byte[] writeBytesToUSBSerial(Context context, int dev, int iface, int ep, int readEp, int expectedSize, long delay, byte[] data) {
		android.hardware.usb.UsbManager um = (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (um == null) return null;
		List<android.hardware.usb.UsbDevice> devices = getUsbDevices(um);
		if (dev < 0 || dev >= devices.size()) {
			TVLog.w("TVUtils/writeBytesToUSBSerial", "No USB device " + dev + " (" + devices.size() + " attached)");
			return null;
		}
		android.hardware.usb.UsbDevice device = devices.get(dev);
		if (!um.hasPermission(device)) {
			TVLog.w("TVUtils/writeBytesToUSBSerial", "No permission for USB device " + device.getDeviceName());
			return null;
		}
		android.hardware.usb.UsbDeviceConnection connection = null;
		android.hardware.usb.UsbInterface usbInterface = null;
		try {
			usbInterface = device.getInterface(iface);
			android.hardware.usb.UsbEndpoint out = usbInterface.getEndpoint(ep);
			connection = um.openDevice(device);
			if (connection == null || !connection.claimInterface(usbInterface, true)) {
				TVLog.w("TVUtils/writeBytesToUSBSerial", "Unable to open USB device " + device.getDeviceName());
				return null;
			}
			int written = connection.bulkTransfer(out, data, data.length, 1000);
			if (written < 0) {
				TVLog.w("TVUtils/writeBytesToUSBSerial", "USB write failed");
				return null;
			}
			if (delay > 0) Thread.sleep(delay);
			if (readEp < 0 || expectedSize <= 0) return new byte[0];
			android.hardware.usb.UsbEndpoint in = usbInterface.getEndpoint(readEp);
			byte[] buffer = new byte[Math.max(expectedSize, in.getMaxPacketSize())];
			int read = connection.bulkTransfer(in, buffer, buffer.length, 1000);
			return (read >= 0) ? Arrays.copyOf(buffer, read) : null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			TVLog.e("TVUtils/writeBytesToUSBSerial", "USB exchange failed: " + e.toString());
			return null;
		} finally {
			if (connection != null) {
				if (usbInterface != null) connection.releaseInterface(usbInterface);
				connection.close();
			}
		}
	}

	/**
	 * The index of the first USB device (with vendor or product ID deviceId, any when deviceId is
	 * not positive) that answers msg with an answer starting with expected; -1 when none does.
	 */
	public static int findSerialDevice(Context context, int deviceId, int interfaceId, int endPoint, int readEndPoint, long delay, byte[] msg, byte[] expected) {
		android.hardware.usb.UsbManager um = (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (um == null) return -1;
		List<android.hardware.usb.UsbDevice> devices = getUsbDevices(um);
		for (int i = 0; i < devices.size(); i++) {
			android.hardware.usb.UsbDevice d = devices.get(i);
			if (deviceId > 0 && d.getVendorId() != deviceId && d.getProductId() != deviceId) continue;
			byte[] answer = writeBytesToUSBSerial(context, i, interfaceId, endPoint, readEndPoint, expected.length, delay, msg);
			if (answer != null && answer.length >= expected.length
					&& Arrays.equals(Arrays.copyOf(answer, expected.length), expected)) {
				TVLog.i("TVUtils/findSerialDevice", "Device " + i + " (" + d.getDeviceName() + ") answered");
				return i;
			}
		}
		return -1;
	}

	// =====================================================================================
	// Printing
	// =====================================================================================

	private static final int USB_PRINTER_WIDTH = 576;

	private static Bitmap renderTextForPrinter(String text, float textSize, boolean bold, Layout.Alignment alignment) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		if (bold) paint.setTypeface(Typeface.DEFAULT_BOLD);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, USB_PRINTER_WIDTH)
				.setAlignment(alignment)
				.build();
		Bitmap bitmap = Bitmap.createBitmap(USB_PRINTER_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		layout.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Prints the text on the USB ticket printer.
	 */
	public static void printToUsb(Context context, String text) {
		if (text == null) return;
		NPIPrinters.printBitmap(context, renderTextForPrinter(text, 28f, false, Layout.Alignment.ALIGN_NORMAL));
	}

	/**
	 * Prints the number in big figures on the USB ticket printer.
	 */
	public static void printBigNumberToUsb(Context context, int number) {
		NPIPrinters.printBitmap(context, renderTextForPrinter(Integer.toString(number), 240f, true, Layout.Alignment.ALIGN_CENTER));
	}

	/**
	 * Sends a JPEG of the screen to the FTP print server.
	 */
	public static void printScreenFtp(String fileName) {
		Bitmap bitmap = screenshot(TVPrefs.mainActivity);
		if (bitmap == null) {
			TVLog.w("TVUtils/printScreenFtp", "No screenshot to print");
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		bitmap.recycle();
		printStreamFTP(fileName, new ByteArrayInputStream(bos.toByteArray()));
	}

	/**
	 * Uploads the stream as name (binary) to the FTP print server set by the FTPPRINTING command
	 * (TVPrefs.ftpPrintHost, ftpPrintDirectory, ftpPrintLogin, ftpPrintPassword).
	 */
	public static void printStreamFTP(String name, InputStream is) {
		if (textIsEmpty(TVPrefs.ftpPrintHost)) {
			TVLog.w("TVUtils/printStreamFTP", "No FTP print server");
			return;
		}
		try {
			String user = "";
			if (!textIsEmpty(TVPrefs.ftpPrintLogin)) {
				user = URLEncoder.encode(TVPrefs.ftpPrintLogin, "UTF-8")
						+ (textIsEmpty(TVPrefs.ftpPrintPassword) ? "" : ":" + URLEncoder.encode(TVPrefs.ftpPrintPassword, "UTF-8")) + "@";
			}
			String dir = TVPrefs.ftpPrintDirectory == null ? "" : TVPrefs.ftpPrintDirectory.replaceAll("^/+|/+$", "");
			String url = "ftp://" + user + TVPrefs.ftpPrintHost + "/" + (dir.isEmpty() ? "" : dir + "/")
					+ URLEncoder.encode(name, "UTF-8").replace("+", "%20") + ";type=i";
			URLConnection connection = new URL(url).openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) out.write(buffer, 0, n);
			}
			TVLog.i("TVUtils/printStreamFTP", "Sent " + name + " to " + TVPrefs.ftpPrintHost);
		} catch (Exception e) {
			TVLog.e("TVUtils/printStreamFTP", "Unable to send " + name + ": " + e.toString());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	// =====================================================================================
	// Phone calls
	// =====================================================================================

	/**
	 * The call placed through TVConnectionService, if any.
	 */
	public static Connection phoneConnection = null;

	public static void phoneCall(Activity activity, String number) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			TVLog.e("TVUtils/phoneCall", "Unable to call " + number + ": " + e.toString());
		}
	}

	/**
	 * Hangs up: the call of TVConnectionService, else the current call through the telecom
	 * service.
	 */
	public static void endCall(Activity activity) {
		Connection connection = phoneConnection;
		if (connection != null) {
			phoneConnection = null;
			connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
			connection.destroy();
			return;
		}
		try {
			TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
			if (tm == null || !tm.endCall()) TVLog.w("TVUtils/endCall", "No call to end");
		} catch (Exception e) {
			TVLog.e("TVUtils/endCall", "Unable to end the call: " + e.toString());
		}
	}

	/**
	 * A video call to the number with Google Duo (Meet).
	 */
	public static void duoCall(Activity activity, String number) {
		try {
			Intent intent = new Intent("com.google.android.apps.tachyon.action.CALL");
			intent.setPackage("com.google.android.apps.tachyon");
			intent.setData(Uri.fromParts("tel", number, null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			TVLog.e("TVUtils/duoCall", "Unable to call " + number + ": " + e.toString());
		}
	}
}
