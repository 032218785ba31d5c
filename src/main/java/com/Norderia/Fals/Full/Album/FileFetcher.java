/*
 * Downloads a URL into a sibling ".part" file and renames it to the destination only after the
 * whole body has arrived and the listener has not cancelled. Redirects are resolved hop by hop
 * before the content type is checked. On failure or cancellation, the part file is deleted.
 */
package com.Norderia.Fals.Full.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL into a file through a ".part" file, reporting progress to a listener that can
 * cancel the copy. HTTP redirects are followed by hand, so http and https may alternate.
 */
public final class FileFetcher {

	public interface TransferListener {
		int getBufferSize();
		void setTotalBytes(long totalBytes);
		/** Returns true to cancel the transfer. */
		boolean onProgress(long bytesSoFar);
	}

	public static void fetch(String url, File dest, String accept, Collection<String> badMime, TransferListener listener) throws IOException {
		File part = new File(dest.getPath() + ".part");
		URLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			URL u = new URL(url);
			for (int hops = 0; ; hops++) {
				conn = u.openConnection();
				if (accept != null) conn.setRequestProperty("Accept", accept);
				// Connections that are not HTTP skip the status and redirect checks.
				if (!(conn instanceof HttpURLConnection)) break;
				HttpURLConnection http = (HttpURLConnection) conn;
				http.setInstanceFollowRedirects(false);
				int code = http.getResponseCode();
				String location = http.getHeaderField("Location");
				// Up to five redirects are followed. A sixth 3xx response, or any 4xx or 5xx,
				// throws. A relative Location resolves against the current URL.
				if (code < 300 || code >= 400 || location == null || hops >= 5) {
					if (code >= 300) throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + u);
					break;
				}
				http.disconnect();
				u = new URL(u, location);
			}
			String type = conn.getContentType();
			if (type != null && badMime != null) {
				for (String bad : badMime) {
					// Entries are matched as prefixes of the lower-cased content type, so they
					// must be lower case; for example, "text/" rejects "Text/HTML".
					if (type.toLowerCase(Locale.US).startsWith(bad)) throw new IOException("Unacceptable content type " + type + ": " + u);
				}
			}
			// An unknown length (-1) is reported as 0.
			long total = Math.max(conn.getContentLength(), 0);
			if (listener != null) listener.setTotalBytes(total);
			int step = listener != null ? listener.getBufferSize() : 65536;
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[65536];
			long bytes = 0, reported = 0;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				bytes += n;
				// Progress is reported once at least step bytes have arrived since the last
				// report. With step 100000 and full 65536-byte reads, reports come at 131072,
				// 262144 and so on, plus a final one at the end.
				if (listener != null && bytes - reported >= step) {
					reported = bytes;
					if (listener.onProgress(bytes)) return;
				}
			}
			// A cancel returns normally without an exception. done stays false, so finally deletes
			// the part file and leaves dest untouched.
			if (listener != null && listener.onProgress(bytes)) return;
			out.close();
			out = null;
			if (dest.exists()) dest.delete();
			if (!part.renameTo(dest)) throw new IOException("Unable to write " + dest);
			done = true;
		} catch (RuntimeException e) {
			// Runtime failures from the connection or stream reach the caller as IOException.
			throw new IOException(e);
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			if (!done) part.delete();
		}
	}
}
