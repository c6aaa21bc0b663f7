/*
 * Serves a small HTTP API on the loopback address using the JDK's built-in server, with NFT
 * records read at construction from nfts.txt in the given folder, one pipe-separated record per
 * line, skipping blank lines and lines starting with #. A synchronized handler maps a Bearer token
 * to an NFT code; the time, login and /images/ paths need no token, and the other paths answer 401
 * without one. Login and step payloads carry 16 check characters followed by Base64 AES-CBC cipher
 * text whose IV is that check, and they are accepted when the field count matches and the last 16
 * hex digits of the SHA-256 of the joined fields equal the check. Each step post adds steps times
 * 0.0007 km to the code's total and to today's UTC date entry, and stats list those dates newest
 * first. Tokens and distances are kept in memory, never written to the folder.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend, which can't be had here: a small JDK-only HTTP server on 127.0.0.1.
 * It logs NFT codes in, checks tokens and keeps each NFT's distance per UTC day, from the data file
 * nfts.txt beside it. Run alone: java stubs/backend/BackendStub.java [port] [folder]
 */
public final class BackendStub {
    /** The key that the app's AppConfig.encryptionKey() gives. */
    static final String KEY = "m2e7Q4xVb9LkT2wRz8NcP5dHs3FgJ6aY";
    static final double KM_PER_STEP = 0.0007;
    private static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"");

    private final Path folder;
    private final Map<String, String[]> nfts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, TreeMap<String, Double>> days = new HashMap<>();
    private final Map<String, Double> totals = new HashMap<>();
    private final HttpServer server;

    public BackendStub(int port, Path folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(folder.resolve("nfts.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] nft = line.split("\\|");
                nfts.put(nft[0], nft);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String code = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        try {
            if (path.startsWith("/images/")) {
                byte[] png = Files.readAllBytes(folder.resolve(path.substring(8)));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, png);
            } else if (path.equals("/api/v1/time")) {
                json(exchange, 200, "{\"data\":{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}}");
            } else if (path.equals("/api/v1/account/login")) {
                login(exchange, body);
            } else if (code == null) {
                json(exchange, 401, "{\"error\":\"Unauthorized\"}");
            } else if (path.equals("/api/v1/account/check")) {
                json(exchange, 200, "{\"data\":{\"code\":\"" + code + "\"}}");
            } else if (path.equals("/api/v1/account/logout")) {
                tokens.remove(auth.substring(7));
                json(exchange, 200, "{\"data\":{}}");
            } else if (path.equals("/api/v1/nft")) {
                json(exchange, 200, "{\"data\":" + nft(code) + "}");
            } else if (path.equals("/api/v1/stats")) {
                json(exchange, 200, "{\"data\":" + stats(code) + "}");
            } else if (path.equals("/api/v1/data/stepcounter")) {
                steps(exchange, code, body);
            } else {
                json(exchange, 404, "{\"error\":\"Not found\"}");
            }
        } catch (Exception e) {
            json(exchange, 400, "{\"error\":\"Invalid data\"}");
        }
    }

    private void login(HttpExchange exchange, String body) throws Exception {
        String[] fields = decrypt(body, 3);
        if (fields == null) {
            json(exchange, 400, "{\"error\":\"Invalid data\"}");
        } else if (!nfts.containsKey(fields[0])) {
            json(exchange, 404, "{\"error\":\"NFT code not found\"}");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, fields[0]);
            json(exchange, 200, "{\"data\":{\"token\":\"" + token + "\"}}");
        }
    }

    private void steps(HttpExchange exchange, String code, String body) throws Exception {
        String[] fields = decrypt(body, 4);
        int steps = fields == null ? 0 : Integer.parseInt(fields[0]);
        if (steps < 1) {
            json(exchange, 400, "{\"error\":\"Invalid data\"}");
            return;
        }
        double km = steps * KM_PER_STEP;
        days.computeIfAbsent(code, c -> new TreeMap<>()).merge(today(), km, Double::sum);
        totals.merge(code, km, Double::sum);
        json(exchange, 200, "{\"data\":{\"today\":" + todayKm(code) + ",\"total\":" + totals.get(code) + "}}");
    }

    /** The comma-separated fields of a check + cipher payload, or null when the check fails. */
    private static String[] decrypt(String body, int count) throws Exception {
        Matcher matcher = DATA.matcher(body);
        if (!matcher.find() || matcher.group(1).length() <= 16) {
            return null;
        }
        String check = matcher.group(1).substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(check.getBytes(StandardCharsets.UTF_8)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(matcher.group(1).substring(16).replace("\\/", "/")));
        String[] fields = new String(plain, StandardCharsets.UTF_8).split(",");
        if (fields.length != count) {
            return null;
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.join("", fields).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(hex.length() - 16).equals(check) ? fields : null;
    }

    private String nft(String code) {
        String[] nft = nfts.get(code);
        StringBuilder tiers = new StringBuilder();
        for (String tier : nft[4].split(",")) {
            String[] t = tier.split(":");
            tiers.append(tiers.length() == 0 ? "" : ",")
                    .append("{\"tier\":").append(t[0]).append(",\"end\":").append(t[1]).append(",\"multiplier\":").append(t[2]).append('}');
        }
        return "{\"code\":\"" + code + "\",\"name\":\"" + nft[1] + "\",\"image\":\"" + image(nft) + "\",\"dailyLimit\":" + nft[3]
                + ",\"tiers\":[" + tiers + "]}";
    }

    private String stats(String code) {
        String[] nft = nfts.get(code);
        StringBuilder history = new StringBuilder();
        for (Map.Entry<String, Double> day : days.getOrDefault(code, new TreeMap<>()).descendingMap().entrySet()) {
            history.append(history.length() == 0 ? "" : ",")
                    .append("{\"date\":\"").append(day.getKey()).append("\",\"km\":").append(day.getValue()).append('}');
        }
        return "{\"name\":\"" + nft[1] + "\",\"image\":\"" + image(nft) + "\",\"today\":" + todayKm(code) + ",\"total\":"
                + totals.getOrDefault(code, 0.0) + ",\"dailyLimit\":" + nft[3] + ",\"history\":[" + history + "]}";
    }

    private String image(String[] nft) {
        return baseUrl() + "/images/" + nft[2];
    }

    private double todayKm(String code) {
        return days.getOrDefault(code, new TreeMap<>()).getOrDefault(today(), 0.0);
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    private static void json(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("Backend stand-in on " + stub.baseUrl());
    }
}
