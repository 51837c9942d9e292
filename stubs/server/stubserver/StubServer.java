// Stands in for the app's backend: the JSON service and web pages on port 8099 and the image/OSS host on port 80, in-process or alone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Runs two loopback HTTP servers on one daemon pool of four threads: port 8099 takes a form field
 * "param" holding JSON {func, data}, looks up the registered Func and runs it while holding
 * Store.LOCK, and also serves /operator and /html/ pages; port 80 keeps images. start must come
 * first, since it loads the seed and registers every domain's functions before binding. A request
 * whose data has "sec" is refused unless sec matches the user's stored sec, and only then does the
 * Func get that user.
 */
public final class StubServer {
    /** One backend function: reads req, changes the Store, answers a Reply (or throws Fail with the message). */
    public interface Func {
        Reply call(Req req) throws Exception;
    }

    /** Thrown by a Func: the call answers err_no "-1" with this message as err_info. */
    public static class Fail extends RuntimeException {
        public Fail(String errInfo) { super(errInfo); }
    }

    public static final int JSON_PORT = 8099;
    public static final int IMAGE_PORT = 80;
    static final String BUCKET = "chuanmenerqu";
    /** The key string the app decrypts the oss_key pair with (ImageUploadHelper's decode_key). */
    static final String OSS_DECODE_KEY = "DECODE_KEY_PLACEHOLDER";
    static final String OSS_AK = randomHex(8);
    static final String OSS_SK = randomHex(16);

    private static final Map<String, Func> funcs = new ConcurrentHashMap<>();
    private static final List<HttpServer> servers = new ArrayList<>();

    private StubServer() {}

    /** Adds (or replaces) the function answering funcNo. */
    public static void register(String funcNo, Func f) { funcs.put(funcNo, f); }

    /** The function answering funcNo now, so a caller can wrap it and put it back. */
    public static Func func(String funcNo) { return funcs.get(funcNo); }

    /** Starts both ports once (later calls do nothing) with the seed loaded. */
    public static synchronized void start() {
        if (!servers.isEmpty()) return;
        reset();
        AccountFuncs.register();
        HouseFuncs.register();
        SocialFuncs.register();
        OrderFuncs.register();
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            HttpServer json = HttpServer.create(new InetSocketAddress(lo, JSON_PORT), 0);
            json.createContext("/service", ex -> send(ex, 200, "application/json; charset=UTF-8", service(form(ex).get("param"))));
            json.createContext("/operator", ex -> send(ex, 200, "application/json; charset=UTF-8", operator(form(ex))));
            json.createContext("/html/", StubServer::page);
            servers.add(json);
            HttpServer img = HttpServer.create(new InetSocketAddress(lo, IMAGE_PORT), 0);
            img.createContext("/", StubServer::image);
            servers.add(img);
        } catch (IOException e) {
            servers.forEach(s -> s.stop(0));
            servers.clear();
            throw new IllegalStateException("stub server cannot bind its ports: " + e, e);
        }
        for (HttpServer s : servers) {
            s.setExecutor(pool);
            s.start();
        }
    }

    /** Clears all data and reloads the seed (tests call it between tests). */
    public static void reset() {
        synchronized (Store.LOCK) {
            Store.reset();
        }
    }

    /** The operator's review of a real-name application: pass sets state 2 and validate_user "1"; refuse state 99. */
    public static void operatorReviewRealName(String userId, boolean pass, String remark) {
        synchronized (Store.LOCK) {
            AccountFuncs.review(userId, pass, remark);
        }
    }

    /** The operator sets one home's daily price (points a day). */
    public static void operatorSetHousePrice(String houseId, String price) {
        synchronized (Store.LOCK) {
            HouseFuncs.setPrice(houseId, price);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub backend: http://127.0.0.1:" + JSON_PORT + "/service (and POST /operator user_id,pass,remark or house_id,price),"
                + " images on port " + IMAGE_PORT);
        Thread.currentThread().join();
    }

    static String service(String param) {
        JSONObject p;
        try {
            p = new JSONObject(param == null ? "" : param);
        } catch (Exception e) {
            return Reply.fail("请求格式错误").toJson("");
        }
        String func = p.optString("func");
        JSONObject data = p.optJSONObject("data") == null ? new JSONObject() : p.optJSONObject("data");
        synchronized (Store.LOCK) {
            Reply r;
            Func f = funcs.get(func);
            Store.User u = Store.user(data.optString("user_id"));
            if (f == null) {
                r = Reply.fail("未知功能号");
            } else if (data.has("sec") && (u == null || u.sec == null || !u.sec.equals(data.optString("sec")))) {
                r = Reply.fail("登录已失效，请重新登录");
            } else {
                try {
                    r = f.call(new Req(func, data, data.has("sec") ? u : null));
                    if (r == null) r = Reply.ok();
                } catch (Fail e) {
                    r = Reply.fail(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    r = Reply.fail("服务器错误：" + e);
                }
            }
            if (!"0".equals(r.errNo)) System.out.println("[stub] " + func + " " + data + " -> " + r.errInfo);
            return r.toJson(func);
        }
    }

    private static String operator(Map<String, String> form) {
        try {
            if (form.containsKey("house_id")) operatorSetHousePrice(form.get("house_id"), form.getOrDefault("price", ""));
            else operatorReviewRealName(form.get("user_id"), "1".equals(form.get("pass")) || "true".equals(form.get("pass")),
                    form.getOrDefault("remark", ""));
            return Reply.ok().toJson("operator");
        } catch (Fail e) {
            return Reply.fail(e.getMessage()).toJson("operator");
        }
    }

    /** GET /html/<name> serves the plain page of that name from stubs/server/html (or -Dstub.html). */
    private static void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/html/".length());
        Path file = name.matches("[\\w-]+\\.html") ? Paths.get(System.getProperty("stub.html", "stubs/server/html"), name) : null;
        if (file == null || !Files.isRegularFile(file)) send(ex, 404, "text/plain", "no such page");
        else send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(file));
    }

    /** GET /<name> serves a stored image; PUT /<name> stores one when its OSS signature is right. */
    private static void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            Store.Image im;
            synchronized (Store.LOCK) {
                im = Store.image(path);
            }
            if (im == null) send(ex, 404, "text/plain", "no such image");
            else send(ex, 200, im.contentType, im.bytes);
        } else if ("PUT".equals(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // The string signed here always leaves the Content-MD5 line empty and leaves out any
            // x-oss- headers, and the Date is never checked against the clock. Real OSS puts
            // Content-MD5 and the sorted x-oss- headers into this string and turns away requests
            // whose Date is too far off.
            String content = "PUT\n\n" + type + "\n" + ex.getRequestHeaders().getFirst("Date") + "\n/" + BUCKET + path;
            if (!("OSS " + OSS_AK + ":" + sign(content)).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 403, "text/plain", "SignatureDoesNotMatch");
                return;
            }
            synchronized (Store.LOCK) {
                Store.putImage(path, body, type == null ? "image/jpeg" : type);
            }
            send(ex, 200, "text/plain", "");
        } else {
            send(ex, 405, "text/plain", "");
        }
    }

    /** The login row's oss_key: hex(Blowfish(AK)) + "|||" + hex(Blowfish(SK)), keyed with the app's key string. */
    static String ossKey() { return blowfishHex(OSS_AK) + "|||" + blowfishHex(OSS_SK); }

    private static String blowfishHex(String plain) {
        try {
            Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(OSS_DECODE_KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
            StringBuilder sb = new StringBuilder();
            for (byte b : c.doFinal(plain.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(OSS_SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
