// Stand-in, not part of the app: a small Shoutcast v1 style radio and web host on localhost, for the album's
// stream, .m3u and remote-file entries. Serves a folder of MP3 files: /stream (a live stream looping them, paced at
// the file's bitrate), /7.html (Shoutcast v1 status page), /media/<file> (the files), /stream.m3u (names /stream).
// Run: mvn -q compile && java -cp target/classes streamserver.StreamServer [--port N] [--no-status] [--max N] [mediaDir]
// (defaults 8765, 32 max listeners, stubs/media). Plain java.net, one thread per connection.
package streamserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer {
    private static final int[][] KBPS = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    public int maxListeners = 32;
    private final File dir;
    private final boolean statusPage;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private int port;
    private volatile int peak;
    private ServerSocket server;
    private Thread acceptor;
    private volatile boolean running;
    private volatile int bitrate;
    private volatile String song = "";
    private byte[] chunk;
    private long seq;

    public StreamServer(File mediaDir, int port, boolean statusPage) {
        dir = mediaDir; this.port = port; this.statusPage = statusPage;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        running = true;
        daemon(this::broadcast);
        acceptor = daemon(() -> {
            while (running) try {
                Socket s = server.accept();
                daemon(() -> serve(s));
            } catch (IOException e) { /* closed by stop() */ }
        });
    }

    public void stop() {
        running = false;
        close(server);
        for (Socket s : listeners) close(s);
        synchronized (this) { notifyAll(); }
        // The port is free once the thread that waits in accept() has let the socket go.
        try { acceptor.join(); } catch (InterruptedException e) { }
    }

    public int getPort() { return port; }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r); t.setDaemon(true); t.start();
        return t;
    }

    private static void close(Closeable c) {
        try { c.close(); } catch (IOException e) { }
    }

    private File[] files() {
        File[] f = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".mp3"));
        if (f == null) return new File[0];
        Arrays.sort(f);
        return f;
    }

    /** The live source: sends each file in turn, 100 ms of sound at a time, to every connected listener. */
    private void broadcast() {
        try {
            while (running) {
                File[] files = files();
                if (files.length == 0) Thread.sleep(500);
                for (File f : files) {
                    byte[] data;
                    try { data = Files.readAllBytes(f.toPath()); } catch (IOException e) { continue; }
                    bitrate = bitrate(data);
                    song = title(data, f.getName());
                    long next = System.nanoTime();
                    for (int i = 0, n = bitrate * 125 / 10; i < data.length && running; i += n) {
                        synchronized (this) { chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + n)); seq++; notifyAll(); }
                        next += 100_000_000L;
                        Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                    }
                }
            }
        } catch (InterruptedException e) { }
    }

    /** Bitrate in kbps from the first MPEG Layer III frame header (after any ID3v2 tag); 128 if none. */
    static int bitrate(byte[] d) {
        int i = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3')
            i = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | d[9] & 0x7f);
        for (; i + 2 < d.length; i++) {
            int b1 = d[i + 1] & 0xff, idx = (d[i + 2] & 0xff) >> 4;
            if ((d[i] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0 && (b1 & 0x18) != 0x08 && (b1 & 0x06) == 0x02
                    && idx > 0 && idx < 15) return KBPS[(b1 & 0x18) == 0x18 ? 0 : 1][idx];
        }
        return 128;
    }

    /** The ID3v1 title if the file has one, else the file name. */
    static String title(byte[] d, String name) {
        int t = d.length - 128;
        if (t >= 0 && d[t] == 'T' && d[t + 1] == 'A' && d[t + 2] == 'G') {
            String s = new String(d, t + 3, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
            if (!s.isEmpty()) return s;
        }
        return name;
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String agent = "";
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.toLowerCase(Locale.ROOT).startsWith("user-agent:")) agent = h;
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            // Like Shoutcast v1: only a browser gets the status page, any other client gets the stream.
            if (statusPage && path.equals("/7.html") && !agent.contains("Mozilla")) path = "/stream";
            OutputStream out = s.getOutputStream();
            File media = path.startsWith("/media/") ? new File(dir, URLDecoder.decode(path.substring(7), "UTF-8")) : null;
            if (path.equals("/stream") && files().length > 0) stream(s, out);
            else if (path.equals("/7.html") && statusPage) reply(out, "text/html; charset=utf-8", status());
            else if (path.equals("/stream.m3u"))
                reply(out, "audio/x-mpegurl", ("http://localhost:" + port + "/stream\n").getBytes(StandardCharsets.UTF_8));
            else if (media != null && media.getParentFile().equals(dir) && media.isFile())
                reply(out, "audio/mpeg", Files.readAllBytes(media.toPath()));
            else out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException | InterruptedException e) {
        } finally { close(s); }
    }

    private static void reply(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private byte[] status() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket l : listeners) unique.add(l.getInetAddress());
        int on = files().length > 0 ? 1 : 0;
        String title = on == 1 ? song.replace("&", "&amp;").replace("<", "&lt;") : "";
        return ("<html><body>" + listeners.size() + "," + on + "," + peak + "," + maxListeners + "," + unique.size()
                + "," + (on == 1 ? bitrate : 0) + "," + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps the connection as a listener, sending each new piece of the broadcast until the client leaves. */
    private void stream(Socket s, OutputStream out) throws IOException, InterruptedException {
        listeners.add(s);
        synchronized (this) { peak = Math.max(peak, listeners.size()); }
        try {
            long seen = 0;
            for (boolean head = true; ; head = false) {
                byte[] c;
                synchronized (this) {
                    while (running && seq == seen) wait(1000);
                    if (!running) return;
                    seen = seq; c = chunk;
                }
                if (head) out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: StreamServer\r\nicy-br: "
                        + bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(c);
                out.flush();
            }
        } finally { listeners.remove(s); }
    }

    public static void main(String[] args) throws Exception {
        int port = 8765, max = 32;
        boolean status = true;
        File dir = new File("stubs/media");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--max")) max = Integer.parseInt(args[++i]);
            else if (args[i].equals("--no-status")) status = false;
            else dir = new File(args[i]);
        }
        StreamServer server = new StreamServer(dir, port, status);
        server.maxListeners = max; server.start();
        System.out.println("Serving " + dir + " on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
