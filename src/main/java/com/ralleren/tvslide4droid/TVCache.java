package com.ralleren.tvslide4droid;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Local copies of remote files, kept in one directory.
 *
 * A remote name (URL, or a name relative to the server root such as "TVTCloud:medias/...") maps
 * to rootDir + the MD5 of the name + "_" + the last part of its path, so the extension stays and
 * two names never share a file. Virtual files hold content given by the caller under
 * rootDir + "virtual_" + name.
 *
 * ttl (seconds, 0 = never) is how long a copy stays valid: an expired copy must be downloaded
 * again and is dropped by cleanCache. updateDelay (ms) is how often a valid copy is compared with
 * the server: 0 on every request, -1 never. When that check fails, the copy in cache is still
 * used.
 */
public class TVCache
{
	private static final String TAG = "TVCache";
	private static final String VIRTUAL_PREFIX = "virtual_";

	private final String rootDir;
	private final long ttl;
	private final long updateDelay;
	// Last check with the server, per local file (ms)
	private final HashMap<String, Long> lastChecks = new HashMap<String, Long>();
	private int downloads = 0;
	private int failures = 0;

	public TVCache(String rootDir, long ttl, long updateDelay)
	{
		this.rootDir = rootDir.endsWith("/") ? rootDir : rootDir + "/";
		this.ttl = ttl;
		this.updateDelay = updateDelay;
		new File(this.rootDir).mkdirs();
		TVLog.i(TAG, "Cache in " + this.rootDir + " - TTL " + ttl + "s - update delay " + updateDelay + "ms");
	}

	public String getLocalFileName(String url, boolean checkInCache)
	{
		return getLocalFileName(url, checkInCache, null, null);
	}

	/**
	 * Local file for url, downloaded when missing, expired, or due for an update check
	 * (checkInCache forces that check now). user and password, when given, are sent as HTTP basic
	 * authentication. Returns null when there is no usable copy.
	 */
	public String getLocalFileName(String url, boolean checkInCache, String user, String password)
	{
		if (url == null || url.isEmpty())
			return null;

		// A file of the device is used where it is
		if (url.startsWith("/") || url.startsWith("file:"))
		{
			String path = url.startsWith("file://") ? url.substring(7) : (url.startsWith("file:") ? url.substring(5) : url);
			return new File(path).exists() ? path : null;
		}

		String remote = isRemoteURL(url) ? url : TVUtils.fixRemoteRoot(url, TVPrefs.remoteRoot);
		String local = getLocalName(remote);
		File file = new File(local);
		long now = System.currentTimeMillis();

		synchronized (this)
		{
			if (file.exists())
			{
				if (isExpired(file, now))
				{
					TVLog.i(TAG, "Expired: " + remote);
					if (download(remote, local, user, password))
						return local;
					file.delete();
					return null;
				}
				Long lastCheck = lastChecks.get(local);
				long checked = (lastCheck != null) ? lastCheck : file.lastModified();
				if (checkInCache || (updateDelay >= 0 && now - checked >= updateDelay))
				{
					if (!download(remote, local, user, password))
						TVLog.w(TAG, "Update failed, using cached copy of " + remote);
				}
				return local;
			}
			return download(remote, local, user, password) ? local : null;
		}
	}

	/**
	 * Stores content under the given name in the cache (rewritten only when it changed) and
	 * returns its path, null when it can't be written.
	 */
	public String getLocalVirtualFileName(String name, byte[] content)
	{
		String local = rootDir + VIRTUAL_PREFIX + safeName(name);
		File file = new File(local);
		synchronized (this)
		{
			try {
				if (file.exists() && Arrays.equals(TVCache.readFile(file), content))
					return local;
				writeFile(file, content);
				return local;
			} catch (IOException e) {
				TVLog.e(TAG, "Unable to write " + local + ": " + e.toString());
				return null;
			}
		}
	}

	/**
	 * True when path is a file held by this cache.
	 */
	public boolean isFileInCache(String path)
	{
		if (path == null)
			return false;
		File file = new File(path);
		if (!file.isFile())
			return false;
		try {
			String root = new File(rootDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the expired copies and the unfinished downloads.
	 */
	public void cleanCache()
	{
		File[] files = new File(rootDir).listFiles();
		if (files == null)
			return;
		long now = System.currentTimeMillis();
		int deleted = 0;
		synchronized (this)
		{
			for (File file : files)
			{
				if (!file.isFile())
					continue;
				if (file.getName().endsWith(".tmp") || (!file.getName().startsWith(VIRTUAL_PREFIX) && isExpired(file, now)))
				{
					if (file.delete())
					{
						lastChecks.remove(file.getPath());
						deleted++;
					}
				}
			}
		}
		TVLog.i(TAG, "Cleaned " + rootDir + ": " + deleted + " files deleted");
	}

	/**
	 * Local path that the remote name maps to (whether or not it is in cache).
	 */
	String getLocalName(String remote)
	{
		String path = remote;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		String last = path.substring(path.lastIndexOf('/') + 1);
		return rootDir + md5(remote) + "_" + safeName(last);
	}

	@Override
	public String toString()
	{
		File[] files = new File(rootDir).listFiles();
		int count = 0;
		long size = 0;
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile())
				{
					count++;
					size += file.length();
				}
			}
		}
		return "Cache " + rootDir + " - TTL " + ttl + "s - update delay " + updateDelay + "ms\n"
				+ count + " files, " + size + " bytes - " + downloads + " downloads, " + failures + " failed\n";
	}

	private boolean isExpired(File file, long now)
	{
		return ttl > 0 && now - file.lastModified() > ttl * 1000L;
	}

	private static boolean isRemoteURL(String url)
	{
		String lower = url.toLowerCase(Locale.ENGLISH);
		return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
	}

	/**
	 * Downloads into local + ".tmp", then replaces local. Without credentials the download goes
	 * through TVUtils.downloadFile like the other downloads of the player.
	 */
	private boolean download(String remote, String local, String user, String password)
	{
		File tmp = new File(local + ".tmp");
		tmp.delete();
		boolean ok;
		if (user == null)
		{
			ok = TVUtils.downloadFile(tmp.getPath(), remote, null, false) == 0 && tmp.exists();
		}
		else
		{
			ok = downloadWithLogin(remote, tmp, user, password);
		}
		if (ok)
		{
			File file = new File(local);
			file.delete();
			ok = tmp.renameTo(file);
		}
		if (ok)
		{
			downloads++;
			lastChecks.put(local, System.currentTimeMillis());
			TVLog.i(TAG, "Downloaded " + remote + " to " + local);
		}
		else
		{
			failures++;
			tmp.delete();
			TVLog.w(TAG, "Download failed: " + remote);
		}
		return ok;
	}

	private boolean downloadWithLogin(String remote, File tmp, String user, String password)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(remote).openConnection();
			connection.setConnectTimeout(TVUtils.HTTP_TIMEOUT);
			connection.setReadTimeout(TVUtils.HTTP_TIMEOUT);
			String login = user + ":" + (password != null ? password : "");
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				TVLog.w(TAG, "HTTP " + connection.getResponseCode() + " for " + remote);
				return false;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			TVLog.w(TAG, "Download of " + remote + " failed: " + e.toString());
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String safeName(String name)
	{
		String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return safe.isEmpty() ? "file" : safe;
	}

	private static String md5(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format(Locale.ENGLISH, "%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return Integer.toHexString(text.hashCode());
		}
	}

	private static byte[] readFile(File file) throws IOException
	{
		byte[] data = new byte[(int) file.length()];
		java.io.FileInputStream in = new java.io.FileInputStream(file);
		try {
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
		} finally {
			in.close();
		}
		return data;
	}

	private static void writeFile(File file, byte[] content) throws IOException
	{
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content != null ? content : new byte[0]);
		} finally {
			out.close();
		}
	}
}
