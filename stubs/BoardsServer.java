// Stand-in boards server, for trying and testing the app where the real boards' servers can't be
// reached. It answers the app's reads from thread files in a folder, the way those servers do:
//   DIR/BOARD/dat/THREAD.dat   a 2ch-style or jpnkn thread, Shift_JIS, "name<>mail<>date ID<>body<>title"
//                              a line: GET /BOARD/dat/THREAD.dat, with Range and If-Modified-Since
//   DIR/CAT/BOARD/THREAD.txt   a Shitaraba thread, EUC-JP, "number<>name<>mail<>date<>body<>title<>id"
//                              a line: GET /bbs/rawmode.cgi/CAT/BOARD/THREAD/[N-]
// Usage: java stubs/BoardsServer.java DIR PORT [KEYSTORE PASSWORD]
// It listens on 127.0.0.1:PORT, and with a key store (stubs/keys.sh makes one) on 127.0.0.1:443 over
// TLS too. Each request is printed as "METHOD PATH range=... if-modified-since=...".

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BoardsServer {
    static final Pattern DAT = Pattern.compile("/(\\w+)/dat/(\\d+)\\.dat");
    static final Pattern RAWMODE = Pattern.compile("/bbs/rawmode\\.cgi/(\\w+)/(\\d+)/(\\d+)/(?:(\\d+)-)?");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Both sockets are bound before either listens, so a port in use ends the server.
        ServerSocket http = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
        if (args.length > 3) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            listen(tls.getServerSocketFactory().createServerSocket(443, 50, loopback));
        }
        listen(http);
        System.out.println("listening");
    }

    static void listen(ServerSocket server) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // Only the method and path are read, and every method gets the same answer with a
            // body; an HTTP server sends no body in answer to HEAD.
            String[] request = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            System.out.println(request[0] + " " + request[1] + " range=" + headers.get("range")
                    + " if-modified-since=" + headers.get("if-modified-since"));
            answer(socket.getOutputStream(), request[1], headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void answer(OutputStream out, String path, Map<String, String> headers) throws IOException {
        Matcher raw = RAWMODE.matcher(path);
        Matcher dat = DAT.matcher(path);
        if (raw.matches()) {
            Path file = root.resolve(Paths.get(raw.group(1), raw.group(2), raw.group(3) + ".txt"));
            if (!Files.isRegularFile(file)) {
                send(out, "404 Not Found", null, new byte[0]);
                return;
            }
            // Posts from number N on; the number is the line's first field
            int from = raw.group(4) == null ? 1 : Integer.parseInt(raw.group(4));
            ByteArrayOutputStream posts = new ByteArrayOutputStream();
            for (String line : new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).split("\n")) {
                String number = line.split("<>", 2)[0].trim();
                if (!number.isEmpty() && Integer.parseInt(number) >= from) {
                    posts.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            send(out, "200 OK", "Content-Type: text/plain; charset=EUC-JP\r\n", posts.toByteArray());
        } else if (dat.matches()) {
            Path file = root.resolve(Paths.get(dat.group(1), "dat", dat.group(2) + ".dat"));
            if (!Files.isRegularFile(file)) {
                send(out, "404 Not Found", null, new byte[0]);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            long modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
            String lastModified = "Last-Modified: " + HTTP_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)) + "\r\n";
            String since = headers.get("if-modified-since");
            // A date that does not parse throws here, and the request gets no answer; under the
            // HTTP standard an invalid If-Modified-Since is ignored.
            if (since != null && ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli() >= modified) {
                send(out, "304 Not Modified", lastModified, null);
                return;
            }
            String range = headers.get("range");
            if (range != null) {
                // Only the open-ended form bytes=N- is read; any other form makes parseInt throw
                // and the request gets no answer, where an HTTP server would either serve the
                // range or ignore it.
                int from = Integer.parseInt(range.replaceFirst("bytes=(\\d+)-", "$1"));
                if (from >= body.length) {
                    send(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + body.length + "\r\n", new byte[0]);
                    return;
                }
                String contentRange = "Content-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length + "\r\n";
                send(out, "206 Partial Content", lastModified + contentRange, Arrays.copyOfRange(body, from, body.length));
                return;
            }
            send(out, "200 OK", lastModified + "Content-Type: text/plain; charset=Shift_JIS\r\n", body);
        } else {
            send(out, "404 Not Found", null, new byte[0]);
        }
    }

    /** Writes an HTTP/1.1 answer; a null body sends no Content-Length (as for 304). */
    static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + (headers == null ? "" : headers)
                + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }
}
