// Stand-in for the app's server (the real backend can't be had here): serves the app's
// POST /app/<Controller>/<action> endpoints in the {code,msg,data} envelope, the uploads, and
// placeholder images and audio under /files/, on 127.0.0.1. State lives in memory (Store).
package com.wt.gx.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {
    static BackendServer running;
    final HttpServer http;
    final Store store = new Store();
    final Map<String, Store.Api> routes = new HashMap<>();
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    BackendServer(int port) throws IOException {
        AccountApi.register(routes);
        AlmanacApi.register(routes);
        CourseApi.register(routes);
        ShopApi.register(routes);
        MemberApi.register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Serves on args[0] (default 8080) until killed. */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in: -Dgx.server=" + server.base() + "/app");
        Thread.currentThread().join();
    }

    /** Starts the stand-in in this JVM on a free port (once) and returns the value for the gx.server property. */
    public static synchronized String start() {
        try {
            if (running == null) running = new BackendServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return running.base() + "/app";
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/app/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/files/up/") && upload(path.substring(10)) != null) {
                send(ex, 200, store.uploadTypes.get(path.substring(10)), upload(path.substring(10)));
            } else if (path.startsWith("/files/img/")) {
                send(ex, 200, "image/png", png(path.substring(11)));
            } else if (path.startsWith("/files/media/")) {
                send(ex, 200, "audio/wav", wav());
            } else if (path.startsWith("/h5/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + path.substring(4) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    byte[] upload(String id) {
        synchronized (store) { return store.uploads.get(id); }
    }

    void api(HttpExchange ex, String route) throws IOException {
        byte[] body = read(ex.getRequestBody());
        Store.Api api = routes.get(route);
        JsonObject out = new JsonObject();
        if (api == null) {
            out.addProperty("code", 404);
            out.addProperty("msg", "接口不存在");
            send(ex, 404, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        synchronized (store) {
            Store.Req r = new Store.Req(store, "http://" + (host != null ? host : base().substring(7)));
            try {
                if (type != null && type.startsWith("multipart/")) multipart(r, body, type);
                else if (body.length > 0) r.p = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                Object data = api.call(r);
                out.addProperty("code", 200);
                out.addProperty("msg", r.msg);
                out.add("data", data == null ? new JsonObject() : Store.json(data));
                r.top.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
            } catch (Store.Fail f) {
                out.addProperty("code", f.code);
                out.addProperty("msg", f.getMessage());
                out.add("data", new JsonObject());
            } catch (JsonParseException | IllegalStateException e) {
                out.addProperty("code", 201);
                out.addProperty("msg", "请求格式错误");
                out.add("data", new JsonObject());
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.addProperty("code", 201);
                out.addProperty("msg", "请求参数有误");
                out.add("data", new JsonObject());
            }
        }
        System.out.println("[stand-in] " + route + " -> " + out.get("code") + " " + out.get("msg").getAsString());
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    static void multipart(Store.Req r, byte[] body, String type) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) {
                if (!name.group(1).equals("file")) continue;
                r.file = value.getBytes(StandardCharsets.ISO_8859_1);
                Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                if (ct.find()) r.fileType = ct.group(1);
            } else {
                r.p.addProperty(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A plain placeholder picture: a flat colour taken from the name, with a white frame. */
    static byte[] png(String name) throws IOException {
        int w = 240, h = 160, c = name.hashCode();
        // Any name gets a picture, so an image path that names no stored file still answers 200.
        // Each colour channel is 64 plus seven bits of the name's hash, so it lies between 64 and
        // 191. The outer 4 pixels are drawn white.
        byte[] fill = {(byte) (64 + (c & 0x7f)), (byte) (64 + (c >> 8 & 0x7f)), (byte) (64 + (c >> 16 & 0x7f))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                    for (byte b : fill) z.write(frame ? 0xff : b);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Three seconds of silence, 8 kHz 8-bit mono WAV: the sound of every lesson here. */
    static byte[] wav() {
        int n = 24000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 128);
        return b.array();
    }
}
