/*
 * Stand-in for the internet radio station the app's tracks point at (http://localhost:8000/...),
 * which can't be had here. It serves the files of a folder (audio files, M3U/PLS playlists),
 * a live stream at /stream and the Shoutcast statistics page /7.html.
 *
 * Start by hand: java stubs/com/renvovik/kambi/stubs/RadioStation.java [port] [folder]
 * (defaults 8000 and stubs/station); tests call RadioStation.startDefault().
 */
package com.renvovik.kambi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RadioStation {

    private static RadioStation defaultStation;

    private final HttpServer server;
    private final File folder;
    private final Properties settings = new Properties();

    // Listener counts for the statistics page
    private int current;
    private int peak;
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/station");
        new RadioStation(port, folder).server.start();
        System.out.println("Radio station on http://localhost:" + port + "/ serving " + folder);
    }

    // Starts the station once per JVM on port 8000, serving stubs/station
    public static synchronized RadioStation startDefault() {
        if (defaultStation == null) {
            try {
                defaultStation = new RadioStation(8000, new File("stubs/station"));
                // The server's dispatcher thread takes its daemon flag from the thread that starts it
                Thread starter = new Thread(defaultStation.server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Radio station could not start", e);
            }
        }
        return defaultStation;
    }

    RadioStation(int port, File folder) throws IOException {
        this.folder = folder;
        try (FileInputStream in = new FileInputStream(new File(folder, "station.properties"))) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".m3u")) return "audio/x-mpegurl";
        if (path.endsWith(".pls")) return "audio/x-scpls";
        if (path.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    // Loops the silent one.mp3 at the station's bitrate until the listener hangs up
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "one.mp3").toPath());
        int tenth = setting("bitrate") * 1000 / 8 / 10;  // bytes for a tenth of a second
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
        }
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Kambi Radio");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            for (int at = 0, n; ; at = (at + n) % audio.length) {
                n = Math.min(tenth, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    // The Shoutcast status line: current,status,peak,max,unique,bitrate,song title
    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // Status 1: the stream's source audio is there to stream
            int status = new File(folder, "one.mp3").isFile() ? 1 : 0;
            line = current + "," + status + "," + peak + "," + setting("max.listeners") + ","
                    + clients.size() + "," + setting("bitrate") + "," + settings.getProperty("song.title");
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private int setting(String key) {
        return Integer.parseInt(settings.getProperty(key));
    }
}
