package com.syratec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an internet radio (SHOUTCAST v1 style) server, on 127.0.0.1 only. It streams each
 * file it is given at its mount path over and over as audio/mpeg, counts the listeners connected
 * now and their peak, answers the status page /7.html with those figures, the configured maximum
 * and bitrate and the title it is set to play, and serves the .pls/.m3u files it is given for
 * playlist expansion. Stations are http://127.0.0.1:8000/mount (port: system property stream.port).
 */
public class StreamServer {
    private final HttpServer server;
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    public volatile int maxListeners = 100;
    public volatile int bitrate = 128;
    public volatile String title = "";

    public StreamServer() throws IOException {
        this(Integer.getInteger("stream.port", 8000));
    }

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StreamServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    /** Serves the file at the path, e.g. "/jazz" (audio, streamed) or "/jazz.pls" (a playlist). */
    public StreamServer add(String path, File file) {
        files.put(path, file);
        return this;
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = files.get(path);
        try {
            if (path.equals("/7.html")) {
                int now = listeners.get();
                // The second field is always 1 and the fifth repeats the current listener count
                // here, whereas a SHOUTCAST v1 server reports stream status and unique listeners
                // in those places.
                send(exchange, "text/html", ("<html><body>" + now + ",1," + peak.get() + "," + maxListeners + ","
                        + now + "," + bitrate + "," + title + "</body></html>").getBytes("UTF-8"));
            } else if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                send(exchange, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                        Files.readAllBytes(file.toPath()));
            } else {
                stream(exchange, Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends the audio until the listener goes away. */
    private void stream(HttpExchange exchange, byte[] audio) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Every listener is accepted here even past maxListeners, and no title metadata is mixed
        // into the audio even when the client asks for it, unlike a SHOUTCAST server.
        exchange.sendResponseHeaders(200, 0);
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) out.write(audio);
        } catch (IOException listenerLeft) {
            // counted off below
        } finally {
            listeners.decrementAndGet();
        }
    }
}
