/*
 * doInBackground turns the stream URL into the status page URL on the same host and port, reads at
 * most 8192 bytes and parses seven comma-separated fields. On failure it stores a code and returns
 * null. onPostExecute then calls onError with the url and code, and still calls onResult with the
 * shared empty info. The url and code fields carry this state from the background step to
 * onPostExecute.
 */
package com.Norderia.Fals.Full.Album;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/** Reads a Shoutcast v1 server's status page (/7.html) for the stream at the given URL. */
final class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    interface ResultCallback {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int code;

    ShoutcastInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        URL page;
        try {
            URL u = new URL(url);
            String scheme = u.getProtocol();
            // && binds tighter than ||, so the URL is rejected when the scheme is neither http nor
            // https, or when the host is empty.
            if (!scheme.equals("http") && !scheme.equals("https") || u.getHost().length() == 0) {
                code = -3;
                return null;
            }
            // getPort gives -1 when the URL names no port, which keeps the scheme's default. The
            // stream's path and query are dropped.
            page = new URL(scheme, u.getHost(), u.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            code = -3;
            return null;
        }
        String html;
        try {
            HttpURLConnection c = (HttpURLConnection) page.openConnection();
            // Shoutcast sends the audio itself, not the page, to clients that are not browsers.
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try {
                if (c.getResponseCode() != 200) {
                    // -1 marks a reply other than 200 or a page that does not parse, -2 a network
                    // failure, and -3 an unusable URL.
                    code = -1;
                    return null;
                }
                InputStream in = c.getInputStream();
                byte[] b = new byte[8192];
                int n = 0;
                // Fills the buffer until it is full or the stream ends, so a longer page is cut at
                // 8192 bytes.
                for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r;
                html = new String(b, 0, n, "UTF-8");
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            code = -2;
            return null;
        }
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>"), end = lower.indexOf("</body>");
        // Takes the text between <body> and </body>, found case-insensitively through lower; the 6
        // skips the opening tag. Without both tags, it strips every tag from the whole page
        // instead.
        String body = start >= 0 && end > start ? html.substring(start + 6, end) : html.replaceAll("<[^>]*>", "");
        // The limit of 7 keeps commas in the song title within the last field. For example,
        // "5,1,9,100,4,64,A, B" gives the title "A, B".
        String[] p = body.trim().split(",", 7);
        if (p.length < 7) {
            code = -1;
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(p[0].trim());
            info.streamStatus = Integer.parseInt(p[1].trim());
            info.peakListeners = Integer.parseInt(p[2].trim());
            info.maxListeners = Integer.parseInt(p[3].trim());
            info.uniqueListeners = Integer.parseInt(p[4].trim());
            info.bitrate = Integer.parseInt(p[5].trim());
            // fromHtml decodes entities in the title, so "&amp;" becomes "&".
            info.songTitle = Html.fromHtml(p[6].trim()).toString().trim();
            return info;
        } catch (NumberFormatException e) {
            code = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, code);
            info = ShoutcastInfo.none();
        }
        callback.onResult(info);
    }
}
