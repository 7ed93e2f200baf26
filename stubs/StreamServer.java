/*
 * STAND-IN for the radio stations' servers: a small SHOUTcast-v1-like HTTP server on this machine, for runs and
 * tests. Plain JDK, no package. Start it with `java stubs/StreamServer.java <port> [dir]`.
 *
 * It serves:
 *   /live               a live stream: endless generated WAV audio (a tone), with icy- headers
 *   /<name>.wav         a few seconds of generated WAV audio (a tone whose pitch follows the name)
 *   /playlist.pls       a PLS playlist listing the live stream and two files
 *   /playlist.m3u       the same as an M3U playlist
 *   /7.html             CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 *                       counted from its own live-stream connections
 *   /<file>             any file of [dir], if one is given
 * Playlist entries carry the host:port of the request's Host header, so any port works. No media is fetched.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class StreamServer {
    static final int RATE = 8000;              // 8 kHz, 16-bit mono: 128 kbit/s
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in tone";
    static int current, peak;
    static final Set<String> unique = new HashSet<>();
    static Path dir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        dir = args.length > 1 ? Paths.get(args[1]) : null;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("StreamServer listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) {
                return;
            }
            String host = "localhost:" + s.getLocalPort();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase().startsWith("host:")) {
                    host = line.substring(5).trim();
                }
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1].replaceAll("\\?.*", "") : "/";
            OutputStream out = s.getOutputStream();
            String base = "http://" + host;
            if (path.equals("/live")) {
                live(s, out);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (unique) {
                    body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
                            + (RATE * 16 / 1000) + "," + SONG_TITLE + "</body></html>";
                }
                send(out, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.pls")) {
                send(out, "audio/x-scpls", ("[playlist]\nNumberOfEntries=3\n"
                        + "File1=" + base + "/live\nTitle1=Live tone\nLength1=-1\n"
                        + "File2=" + base + "/first.wav\nTitle2=First tone\nLength2=3\n"
                        + "File3=" + base + "/second.wav\nTitle3=Second tone\nLength3=3\nVersion=2\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                send(out, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Live tone\n" + base + "/live\n"
                        + "#EXTINF:3,First tone\n" + base + "/first.wav\n"
                        + "#EXTINF:3,Second tone\n" + base + "/second.wav\n").getBytes(StandardCharsets.UTF_8));
            } else if (fileInDir(path)) {
                send(out, "application/octet-stream", Files.readAllBytes(dir.resolve(path.substring(1))));
            } else if (path.endsWith(".wav") && path.indexOf('/', 1) < 0) {
                byte[] pcm = tone(RATE * 3, 220 + Math.floorMod(path.hashCode(), 440), 0);
                byte[] wav = new byte[44 + pcm.length];
                System.arraycopy(header(pcm.length), 0, wav, 0, 44);
                System.arraycopy(pcm, 0, wav, 44, pcm.length);
                send(out, "audio/wav", wav);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static boolean fileInDir(String path) {
        return dir != null && !path.contains("..") && Files.isRegularFile(dir.resolve(path.substring(1)));
    }

    // Endless audio, paced in real time, until the listener disconnects.
    static void live(Socket s, OutputStream out) throws IOException, InterruptedException {
        synchronized (unique) {
            current++;
            peak = Math.max(peak, current);
            unique.add(s.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stand-in radio\r\nicy-br: "
                    + (RATE * 16 / 1000) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(header(0x7ffff000));
            for (long sample = 0; ; sample += RATE / 4) {
                out.write(tone(RATE / 4, 330, sample));
                out.flush();
                Thread.sleep(250);
            }
        } finally {
            synchronized (unique) {
                current--;
            }
        }
    }

    static void send(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    // 16-bit little-endian mono samples of a sine tone, starting at sample number `from`.
    static byte[] tone(int samples, int hertz, long from) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * hertz * (from + i) / RATE));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    static byte[] header(int dataLength) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, 36 + dataLength, 4);
        put(h, 8, "WAVEfmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);            // PCM
        le(h, 22, 1, 2);            // mono
        le(h, 24, RATE, 4);
        le(h, 28, RATE * 2, 4);     // bytes per second
        le(h, 32, 2, 2);            // block align
        le(h, 34, 16, 2);           // bits per sample
        put(h, 36, "data");
        le(h, 40, dataLength, 4);
        return h;
    }

    static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, s.length());
    }

    static void le(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
