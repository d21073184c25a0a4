/*
 * 纪要服务器的替身（stand-in）：真正的纪要服务器这里用不到，这是为本机运行和测试写的小型可用实现。
 * Stand-in for the real minutes server, written for local runs and tests: plain JDK HTTP server on
 * 127.0.0.1 that serves only what the app calls (login, live meetings, upload) and does the real
 * work — checks tokens, app version and sha256, stores segments, concatenates them on END.
 */
package com.lanbevan.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/** 纪要服务器替身：登录、实时会议（开会/传段/关会/状态/我的会议/网页/二维码）、文件上传。 */
public final class MinutesServer {

    /** 每场会的段号上限（1..MAX_SEGS）。 */
    static final int MAX_SEGS = 49;

    private final int port;
    private final Path dataDir;
    private final Map<String, String> accounts;
    private final int minAppVersion;
    private final int segQuota;
    private final Map<String, String> tokens = new HashMap<>();            // token → 用户
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();   // 按开会先后
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    /** 开会时回给 App 的段长（秒）；0 = 照 App 请求的段长。测试用它把段切短。 */
    private volatile int segSec;

    private static final class Seg {
        final int n;
        final long startMs, durMs, size;
        final String sha;
        final Path file;

        Seg(int n, long startMs, long durMs, long size, String sha, Path file) {
            this.n = n; this.startMs = startMs; this.durMs = durMs; this.size = size; this.sha = sha; this.file = file;
        }
    }

    private static final class Meeting {
        final String mid, user, title;
        final int segSec;
        final long startedAt;
        final TreeMap<Integer, Seg> segs = new TreeMap<>();
        String status = "live";
        long endedAt;
        int totalSegs;
        String autoEnded;
        Boolean needFullUpload;
        String depRel;
        int depSegs;
        long depAt;

        Meeting(String mid, String user, String title, int segSec, long startedAt) {
            this.mid = mid; this.user = user; this.title = title; this.segSec = segSec; this.startedAt = startedAt;
        }
    }

    /** 处理中途出错：HTTP 状态码 + 给 App 看的中文说明。 */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Reply(int code, String type, byte[] body, String location) {
            this.code = code; this.type = type; this.body = body; this.location = location;
        }
    }

    public MinutesServer(int port, Path dataDir, Map<String, String> accounts, int minAppVersion, int segQuota) {
        this.port = port;
        this.dataDir = dataDir;
        this.accounts = new HashMap<>(accounts);
        this.minAppVersion = minAppVersion;
        this.segQuota = segQuota;
    }

    public void start() throws IOException {
        Files.createDirectories(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "minutes-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** 之后开的会都按 sec 秒一段回给 App（0 = 照 App 请求的）。 */
    public void segSec(int sec) {
        segSec = sec;
    }

    /** 同网页上按「关闭链接」。 */
    public synchronized void closeLink(String mid) {
        Meeting m = meetings.get(mid);
        if (m != null) close(m);
    }

    /** 这场会合成的整场文件；还没合成时为 null。 */
    public synchronized Path depositOf(String mid) {
        Meeting m = meetings.get(mid);
        return m == null || m.depRel == null ? null : dataDir.resolve(m.depRel);
    }

    /** /api/upload 存下的文件位置。 */
    public Path uploaded(String rel) {
        return dataDir.resolve("uploads").resolve(rel);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body);
        } catch (Fail f) {
            r = json(f.code, obj("error", f.getMessage()));
        } catch (IllegalArgumentException e) {
            r = json(400, obj("error", "请求不对：" + e.getMessage()));
        } catch (Exception e) {
            r = json(500, obj("error", "服务器出错：" + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, Headers h, byte[] body)
            throws IOException {
        if (path.startsWith("/api/")) {
            String v = h.getFirst("X-App-Version");
            if (intOf(v, -1) < 0 || intOf(v, -1) < minAppVersion) throw new Fail(426, "请更新 App");
            if (path.equals("/api/auth/login")) {
                need(method, "POST");
                return login(parse(body));
            }
            String auth = h.getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (user == null) throw new Fail(401, "请先登录");
            switch (path) {
                case "/api/live/start":
                    need(method, "POST");
                    return start(user, parse(body));
                case "/api/live/seg":
                    need(method, "PUT");
                    return seg(user, q, body);
                case "/api/live/end":
                    need(method, "POST");
                    return end(user, parse(body));
                case "/api/live/status":
                    need(method, "GET");
                    return json(200, status(meetingOf(user, q.get("mid"))));
                case "/api/live/mine":
                    need(method, "GET");
                    return mine(user);
                case "/api/upload":
                    need(method, "PUT");
                    return upload(q, body);
                default:
                    throw new Fail(404, "没有这个接口");
            }
        }
        if (path.startsWith("/m/")) {
            String[] p = path.substring(3).split("/");
            Meeting m = meetings.get(p[0]);
            if (m == null) throw new Fail(404, "没有这场会");
            if (p.length == 1 && method.equals("GET")) {
                return new Reply(200, "text/html; charset=utf-8", page(m).getBytes(StandardCharsets.UTF_8), null);
            }
            if (p.length == 2 && p[1].equals("qr.png") && method.equals("GET")) {
                return new Reply(200, "image/png", qr(viewUrl(m)), null);
            }
            if (p.length == 2 && p[1].equals("close") && method.equals("POST")) {
                close(m);
                return new Reply(303, "text/plain; charset=utf-8", new byte[0], "/m/" + m.mid);
            }
        }
        throw new Fail(404, "没有这个地址");
    }

    private static void need(String method, String want) {
        if (!method.equals(want)) throw new Fail(405, "请用 " + want);
    }

    // ---- 接口 ----

    private Reply login(Map<String, Object> b) {
        String user = str(b.get("username")), pass = str(b.get("password"));
        if (user.isEmpty() || !pass.equals(accounts.get(user))) throw new Fail(401, "用户名或密码不对");
        String token = hex(16);
        tokens.put(token, user);
        return json(200, obj("token", token));
    }

    private Reply start(String user, Map<String, Object> b) {
        Meeting m = new Meeting(hex(8), user, str(b.get("title")), segSec > 0 ? segSec : intOf(b.get("segSec"), 60),
                System.currentTimeMillis());
        meetings.put(m.mid, m);
        return json(200, obj("mid", m.mid, "viewUrl", viewUrl(m), "qrUrl", viewUrl(m) + "/qr.png",
                "segSec", m.segSec, "startedAt", m.startedAt, "maxSegs", MAX_SEGS));
    }

    private Reply seg(String user, Map<String, String> q, byte[] body) throws IOException {
        Meeting m = meetingOf(user, q.get("mid"));
        if (m.status.equals("closed")) throw new Fail(410, "会议链接已关闭");
        String sha = sha256(body);
        if (!sha.equalsIgnoreCase(str(q.get("sha256")))) throw new Fail(400, "sha256 与内容不符");
        int n = intOf(q.get("n"), -1);
        if (n < 1 || n > MAX_SEGS) throw new Fail(400, "段号超出");
        Seg old = m.segs.get(n);
        if (old != null) {
            if (!old.sha.equals(sha)) throw new Fail(409, "第 " + n + " 段已有不同内容");
            return json(200, obj("n", n, "state", "summarized"));
        }
        if (m.segs.size() >= segQuota) {
            m.autoEnded = "quota";
            throw new Fail(429, "开会额度用完了");
        }
        Path f = dataDir.resolve("live").resolve(m.mid).resolve(String.format("seg-%04d.aac", n));
        Files.createDirectories(f.getParent());
        Files.write(f, body);
        m.segs.put(n, new Seg(n, intOf(q.get("startMs"), 0), intOf(q.get("durMs"), 0), body.length, sha, f));
        return json(200, obj("n", n, "state", "summarized"));
    }

    private Reply end(String user, Map<String, Object> b) throws IOException {
        Meeting m = meetingOf(user, str(b.get("mid")));
        if (m.status.equals("closed")) throw new Fail(410, "会议链接已关闭");
        long now = System.currentTimeMillis();
        int total = intOf(b.get("totalSegs"), 0);
        m.status = "ended";
        if (m.endedAt == 0) m.endedAt = now;
        m.totalSegs = total;
        boolean all = total >= 1;
        for (int n = 1; n <= total; n++) all &= m.segs.containsKey(n);
        if (all) {
            String title = m.title.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
            String rel = "开会/" + (title.isEmpty() ? "会议" : title) + "_" + m.mid + ".aac";
            Path out = dataDir.resolve(rel);
            Files.createDirectories(out.getParent());
            try (OutputStream o = Files.newOutputStream(out)) {
                for (int n = 1; n <= total; n++) Files.copy(m.segs.get(n).file, o);
            }
            m.depRel = rel;
            m.depSegs = total;
            m.depAt = now;
            m.needFullUpload = false;
        } else {
            m.depRel = null;
            m.needFullUpload = true;
        }
        return json(200, status(m));
    }

    private Map<String, Object> status(Meeting m) {
        List<Object> segs = new ArrayList<>();
        StringBuilder md = new StringBuilder();
        int upto = 0;
        for (Seg s : m.segs.values()) {
            String line = summary(s);
            segs.add(obj("n", s.n, "startMs", s.startMs, "durMs", s.durMs, "state", "summarized",
                    "summaryMd", line, "error", ""));
            md.append(md.length() == 0 ? "" : "\n").append("- ").append(line);
            upto = s.n;
        }
        return obj("mid", m.mid, "title", m.title, "status", m.status, "segSec", m.segSec,
                "startedAt", m.startedAt, "endedAt", m.endedAt, "totalSegs", m.totalSegs,
                "receivedSegs", m.segs.size(), "transcriptionPaused", false, "pausedReason", "",
                "segments", segs, "overall", obj("md", md.toString(), "uptoSeg", upto),
                "viewUrl", viewUrl(m), "qrUrl", viewUrl(m) + "/qr.png",
                "needFullUpload", m.needFullUpload, "autoEnded", m.autoEnded, "autoEndedNote", "",
                "deposited", m.depRel == null ? null : obj("rel", m.depRel, "segs", m.depSegs, "at", m.depAt));
    }

    /** 替身能如实说的：第几段、哪几分钟、收到多大。 */
    private static String summary(Seg s) {
        long from = s.startMs / 60_000, to = (s.startMs + s.durMs + 59_999) / 60_000;
        return String.format("**第 %d 段**（%d–%d 分钟）：收到 %.1f KB 音频", s.n, from, to, s.size / 1024.0);
    }

    private Reply mine(String user) {
        List<Object> list = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if (!m.user.equals(user)) continue;
            list.add(0, obj("mid", m.mid, "title", m.title, "status", m.status, "startedAt", m.startedAt,
                    "endedAt", m.endedAt, "segments", m.segs.size(), "viewUrl", viewUrl(m)));
        }
        return json(200, obj("meetings", list));
    }

    private Reply upload(Map<String, String> q, byte[] body) throws IOException {
        String rel = str(q.get("rel"));
        Path root = dataDir.resolve("uploads").toAbsolutePath().normalize();
        Path f = root.resolve(rel).normalize();
        if (rel.isEmpty() || rel.contains("..") || !f.startsWith(root) || f.equals(root)) {
            throw new Fail(400, "文件位置不对");
        }
        if (!sha256(body).equalsIgnoreCase(str(q.get("sha256")))) throw new Fail(400, "sha256 与内容不符");
        Files.createDirectories(f.getParent());
        Files.write(f, body);
        return json(200, obj("rel", rel, "at", System.currentTimeMillis()));
    }

    private Meeting meetingOf(String user, String mid) {
        Meeting m = mid == null ? null : meetings.get(mid);
        if (m == null || !m.user.equals(user)) throw new Fail(404, "没有这场会");
        return m;
    }

    private void close(Meeting m) {
        if (m.status.equals("closed")) return;
        m.status = "closed";
        if (m.endedAt == 0) m.endedAt = System.currentTimeMillis();
        if (m.depRel == null) m.needFullUpload = true;
    }

    private String viewUrl(Meeting m) {
        return baseUrl() + "/m/" + m.mid;
    }

    // ---- 网页与二维码 ----

    private String page(Meeting m) {
        String word = m.status.equals("live") ? "进行中" : m.status.equals("ended") ? "已结束" : "链接已关闭";
        StringBuilder b = new StringBuilder("<!doctype html><html lang=\"zh\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>").append(esc(m.title))
                .append("</title></head><body><h1>").append(esc(m.title)).append("</h1><p>").append(word)
                .append(" · 已收到 ").append(m.segs.size()).append(" 段</p><ul>");
        for (Seg s : m.segs.values()) {
            b.append("<li>").append(esc(summary(s)).replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")).append("</li>");
        }
        b.append("</ul>");
        if (!m.status.equals("closed")) {
            b.append("<form method=\"post\" action=\"/m/").append(m.mid)
                    .append("/close\"><button type=\"submit\">关闭链接</button></form>");
        }
        return b.append("</body></html>").toString();
    }

    private static byte[] qr(String text) throws IOException {
        BitMatrix bm;
        try {
            bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256, Map.of(EncodeHintType.MARGIN, 2));
        } catch (com.google.zxing.WriterException e) {
            throw new IOException(e);
        }
        BufferedImage img = new BufferedImage(bm.getWidth(), bm.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < bm.getHeight(); y++) {
            for (int x = 0; x < bm.getWidth(); x++) img.setRGB(x, y, bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- 小工具 ----

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String sha256(byte[] body) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(body));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int intOf(Object o, int dflt) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? dflt : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int e = p.indexOf('=');
            q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8),
                    e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- JSON：只写 App 要的，只读 App 发的平铺对象 ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int code, Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return new Reply(code, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            String sep = "";
            for (Object x : (List<?>) o) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** 解析平铺 JSON 对象（值为字符串、数字、true/false/null）。 */
    private static Map<String, Object> parse(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8);
        Map<String, Object> m = new HashMap<>();
        int[] i = {skip(s, 0)};
        try {
            expect(s, i, '{');
            if (s.charAt(i[0]) == '}') return m;
            while (true) {
                String k = string(s, i);
                expect(s, i, ':');
                m.put(k, value(s, i));
                if (s.charAt(i[0]) == '}') return m;
                expect(s, i, ',');
            }
        } catch (RuntimeException e) {
            throw new Fail(400, "请求体不是 JSON 对象");
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static void expect(String s, int[] i, char c) {
        if (s.charAt(i[0]) != c) throw new IllegalArgumentException("want " + c);
        i[0] = skip(s, i[0] + 1);
    }

    private static Object value(String s, int[] i) {
        char c = s.charAt(i[0]);
        if (c == '"') return string(s, i);
        int j = i[0];
        while (j < s.length() && ",}] \t\r\n".indexOf(s.charAt(j)) < 0) j++;
        String t = s.substring(i[0], j);
        i[0] = skip(s, j);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    private static String string(String s, int[] i) {
        if (s.charAt(i[0]) != '"') throw new IllegalArgumentException("want string");
        StringBuilder b = new StringBuilder();
        int j = i[0] + 1;
        for (char c; (c = s.charAt(j)) != '"'; j++) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++j);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(j + 1, j + 5), 16)); j += 4; break;
                default: b.append(e);
            }
        }
        i[0] = skip(s, j + 1);
        return b.toString();
    }

    /** --port N --data DIR --user 名:密码（可多个） --min-version N --quota N */
    public static void main(String[] args) throws IOException {
        int port = 0, minVersion = 0, quota = MAX_SEGS;
        Path data = null;
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--user": {
                    String[] up = args[++i].split(":", 2);
                    users.put(up[0], up.length > 1 ? up[1] : "");
                    break;
                }
                case "--min-version": minVersion = Integer.parseInt(args[++i]); break;
                case "--quota": quota = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("不认识的参数：" + args[i]);
            }
        }
        if (data == null) data = Files.createTempDirectory("minutes-");
        MinutesServer s = new MinutesServer(port, data, users, minVersion, quota);
        s.start();
        System.out.println(s.baseUrl());
    }
}
