package net.dorlelio.readcaps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs the stand-in boards server (stubs/BoardsServer.java) in its own process, on a new folder of
 * thread files, over HTTP on a free port and over TLS on 443.
 */
final class StubBoards implements AutoCloseable {
    final Path dir;
    final String http;
    private final Process process;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    StubBoards() throws Exception {
        dir = Files.createTempDirectory("threads");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        http = "http://127.0.0.1:" + port;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BoardsServer.java",
                dir.toString(), String.valueOf(port), "target/tls/server.p12", "changeit").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (!"listening".equals(first)) {
            throw new IllegalStateException("stand-in did not start: " + first);
        }
        Thread log = new Thread(() -> out.lines().forEach(requests::add));
        log.setDaemon(true);
        log.start();
    }

    /** Appends posts, a line each, to the thread file at path, in the given charset. */
    void append(String path, String charset, String... posts) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, (String.join("\n", posts) + "\n").getBytes(Charset.forName(charset)),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The requests logged for paths that start with path, as "GET PATH range=... if-modified-since=...". */
    List<String> requests(String path) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith("GET " + path)).collect(Collectors.toList());
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
