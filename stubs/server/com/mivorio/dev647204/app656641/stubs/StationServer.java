package com.mivorio.dev647204.app656641.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio stations' servers, which the first commit names nowhere: a small HTTP
 * server on loopback that serves, for every station path /RadioNNNNNN/, from its own state:
 * <ul>
 * <li>{@code live}: a live stream (audio/mpeg with Shoutcast ICY headers), each request a listener;</li>
 * <li>{@code 7.html}: the Shoutcast status page of that stream,
 * {@code current,online,peak,max,unique,bitrate,song};</li>
 * <li>{@code list.pls} and {@code list.m3u}: playlist files whose entries are the live stream and the file;</li>
 * <li>{@code track.wav}: an audio file to play or download (a tone, made here);</li>
 * <li>{@code empty.pls}: a playlist file with no entries.</li>
 * </ul>
 * {@link #setSong} changes what the status page says is playing; {@link #setOnline} takes a station
 * off the air (its status page and stream answer 503); {@link #setCut} ends a station's track.wav
 * halfway, short of the length it announces.
 */
public class StationServer {
    public static final int DEFAULT_PORT = 18795;
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 500;

    private final HttpServer server;
    private final Map<String, Integer> listeners = new ConcurrentHashMap<>();
    private final Map<String, Integer> peaks = new ConcurrentHashMap<>();
    private final Map<String, String> songs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> offline = new ConcurrentHashMap<>();
    private final Map<String, Boolean> emptyLists = new ConcurrentHashMap<>();
    private final Map<String, Boolean> cut = new ConcurrentHashMap<>();

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void setSong(String station, String song) {
        songs.put(station, song);
    }

    /** An emptied station serves its list.pls with no entries. */
    public void setPlaylistEmpty(String station, boolean empty) {
        if (empty) emptyLists.put(station, true); else emptyLists.remove(station);
    }

    public void setOnline(String station, boolean online) {
        if (online) offline.remove(station); else offline.put(station, true);
    }

    public void setCut(String station, boolean cutShort) {
        if (cutShort) cut.put(station, true); else cut.remove(station);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 3) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String station = parts[1];
        final String base = baseUrl() + "/" + station + "/";
        final boolean online = !offline.containsKey(station);
        switch (parts[2]) {
            case "live":
                if (!online) break;
                final int now = listeners.merge(station, 1, Integer::sum);
                peaks.merge(station, now, Math::max);
                exchange.getResponseHeaders().add("icy-name", station);
                exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
                send(exchange, 200, "audio/mpeg", tone(station.hashCode() & 0xff, 16000));
                return;
            case "7.html":
                if (!online) break;
                final int current = listeners.getOrDefault(station, 0);
                final String status = current + ",1," + peaks.getOrDefault(station, 0) + "," + MAX_LISTENERS + ","
                        + current + "," + BITRATE + "," + songs.getOrDefault(station, station + " live");
                send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            case "list.pls":
                if (!emptyLists.containsKey(station)) {
                    send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\nFile1=" + base + "live\nTitle1=" + station
                            + " live\nLength1=-1\nFile2=" + base + "track.wav\nTitle2=" + station + " track\nLength2=1\nVersion=2\n")
                            .getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // an emptied station's list is served as empty.pls
            case "empty.pls":
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=0\nVersion=2\n".getBytes(StandardCharsets.UTF_8));
                return;
            case "list.m3u":
                send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + station + " live\n" + base + "live\n#EXTINF:1,"
                        + station + " track\n" + base + "track.wav\n").getBytes(StandardCharsets.UTF_8));
                return;
            case "track.wav":
                final byte[] wav = wav(tone(station.hashCode() & 0xff, 8000));
                if (cut.containsKey(station)) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
                    exchange.sendResponseHeaders(200, wav.length);
                    exchange.getResponseBody().write(wav, 0, wav.length / 2);
                    exchange.getResponseBody().flush();
                    // closing short of the announced length drops the connection
                    exchange.close();
                    return;
                }
                send(exchange, 200, "audio/x-wav", wav);
                return;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 503, "text/plain", "station off the air".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 8-bit samples (8 kHz) of a square wave whose pitch is the station's own. */
    private static byte[] tone(int pitch, int samples) {
        final byte[] data = new byte[samples];
        final int period = 20 + pitch % 40;
        for (int i = 0; i < samples; i++) data[i] = (byte) ((i / (period / 2)) % 2 == 0 ? 0x40 : 0xC0);
        return data;
    }

    /** 8 kHz, 8-bit mono PCM in a RIFF/WAVE file. */
    private static byte[] wav(byte[] pcm) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + pcm.length, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le(out, pcm.length, 4);
        out.write(pcm);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    public static void main(String[] args) throws IOException {
        final StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("Station server on " + server.baseUrl());
    }
}
