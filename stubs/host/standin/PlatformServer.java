// Stand-in for the game platform's billing and user-centre server (not the real server), on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers the platform protocol of the team design notes; all state is in memory. */
public final class PlatformServer {
    static final String CONFIG = "src/main/assets/brasaria_config.properties";
    static final String KEY = "Br4s4r1a", DK = "bra001";
    static final String PCODE = "31014300000" + "10032" + "001" + "01";
    static final String UC_PREFIX = "palm.platform.ucenter.";

    private static PlatformServer shared;

    /** A user of the platform, kept per UC account. */
    private static final class User {
        final String account, userId, userName;
        String roleId;
        User(String account, String userId) { this.account = account; this.userId = userId; this.userName = "uc_" + account; }
    }

    /** A refusal: the code and the text sent back. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Refusal(int code, String text) { super(text); this.code = code; }
    }

    private final HttpServer http;
    private final String base;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();      // by UC account
    private final Map<String, User> tokens = new HashMap<>();     // by token
    private final Map<String, Boolean> orders = new HashMap<>();  // order id -> paid
    private final Set<String> redeemed = new HashSet<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private int orderCounter;

    private PlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "platform-standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1 at {@code port} (0 = any free port). */
    public static PlatformServer start(int port) {
        try {
            PlatformServer s = new PlatformServer(port);
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(s.http::start, "platform-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("platform stand-in: cannot listen on 127.0.0.1:" + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The one server of this JVM, at the port of initBillingUrl in the project's settings file. */
    public static synchronized PlatformServer startShared() {
        if (shared == null) {
            Path file = Path.of(CONFIG).toAbsolutePath();
            if (!Files.isRegularFile(file)) throw new IllegalStateException("platform stand-in: settings file missing: " + file);
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("platform stand-in: cannot read " + file, e);
            }
            String url = p.getProperty("initBillingUrl");
            int port = url == null ? -1 : URI.create(url.trim()).getPort();
            if (port <= 0) throw new IllegalStateException("platform stand-in: no port in initBillingUrl=" + url + " of " + file);
            shared = start(port);
        }
        return shared;
    }

    public String baseUrl() { return base; }

    /** Stops it; startShared() then starts a fresh one. */
    public void stop() {
        http.stop(0);
        synchronized (PlatformServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** Test-only: the order is paid from now on. */
    public synchronized void markPaid(String orderId) {
        if (orders.replace(orderId, true) == null) throw new IllegalArgumentException("platform stand-in: unknown order " + orderId);
        log.add("test markPaid " + orderId);
    }

    /** The lines of the requests answered since the last call. */
    public List<String> drainLog() {
        synchronized (log) {
            List<String> out = new ArrayList<>(log);
            log.clear();
            return out;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(method);
            if (post && path.equals("/webOffical/main.do")) {
                reply(ex, 200, "text/plain", billing(body));
            } else if (post && path.equals("/ucenter")) {
                reply(ex, 200, "text/plain", ucenter(body));
            } else if (post && path.equals("/palmBilling/weixinH5/getDeepLink.do")) {
                reply(ex, 200, "text/plain", deepLink(body));
            } else if (path.startsWith("/wxh5/") && path.length() > 6) {
                reply(ex, 200, "text/html", wxh5Page(path.substring(6)));
            } else if (path.equals("/service")) {
                log.add("service page");
                reply(ex, 200, "text/html", "<html><head><title>Customer service</title></head><body>"
                        + "<h1>Customer service</h1><p>Write to the game platform's support; answers within a day.</p></body></html>");
            } else {
                log.add("404 " + method + " " + path);
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            log.add("error " + ex.getRequestURI().getPath() + " " + e);
            reply(ex, 500, "text/plain", "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // ---- Billing: jsonStr=<cipher>&dk=bra001 (not url-encoded) ----

    private synchronized String billing(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String id = "";
        JSONObject options = new JSONObject();
        String note;
        try {
            if (!DK.equals(form.get("dk"))) throw new Refusal(1001, "unknown dk " + form.get("dk"));
            JSONObject req = new JSONObject(decrypt(form.getOrDefault("jsonStr", "").trim()));
            JSONObject common = req.getJSONObject("common"), in = req.optJSONObject("options");
            if (in == null) in = new JSONObject();
            id = common.optString("interfaceId");
            switch (id) {
                case "0001": note = init(common, options); break;
                case "0002": note = order(in, options); break;
                case "0003": note = query(in, options); break;
                default: throw new Refusal(1001, "unknown interfaceId");
            }
        } catch (Refusal r) {
            if (id.equals("0003")) put(options, "payCode", 0);
            log.add("billing " + name(id) + "refused " + r.code + " (" + r.getMessage() + ")");
            return billingAnswer(1, r.code, options);
        } catch (Exception e) {  // undecryptable or not json
            log.add("billing refused 1001 (" + e.getMessage() + ")");
            return billingAnswer(1, 1001, options);
        }
        log.add("billing " + name(id) + "ok " + note);
        return billingAnswer(0, id.equals("0003") ? 21000 : 0, options);
    }

    private static String name(String id) {
        return switch (id) { case "0001" -> "0001 init "; case "0002" -> "0002 order "; case "0003" -> "0003 query "; default -> ""; };
    }

    private static String billingAnswer(int status, int reset, JSONObject options) {
        JSONObject common = put(new JSONObject(), "status", status, "reset", reset);
        return encrypt(put(new JSONObject(), "common", common, "options", options).toString());
    }

    private String init(JSONObject common, JSONObject out) throws Refusal {
        if (!PCODE.equals(common.optString("pCode"))) throw new Refusal(1002, "bad pCode " + common.optString("pCode"));
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        put(out, "userUrl", base + "/ucenter", "billingUrl", base, "sessionId", session, "serviceUrl", base + "/service");
        return "session " + session;
    }

    private String order(JSONObject in, JSONObject out) throws Refusal {
        User user = tokens.get(in.optString("token"));
        if (!sessions.contains(in.optString("sessionId")) || user == null) throw new Refusal(1003, "unknown session or token");
        String price = in.optString("price").trim();
        double amount;
        try { amount = Double.parseDouble(price); } catch (NumberFormatException e) { amount = Double.NaN; }
        if (!(amount > 0) || Double.isInfinite(amount)) throw new Refusal(1004, "bad price " + price);
        String orderId = "BR" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++orderCounter);
        orders.put(orderId, false);
        String notifyUrl = base + "/notify/uc";
        put(out, "orderId", orderId, "channelData", put(new JSONObject(), "accountId", user.account, "amount", price,
                "notifyUrl", notifyUrl, "sign", md5(user.account + price + orderId + notifyUrl)));
        return orderId + " amount=" + price + " account=" + user.account;
    }

    private String query(JSONObject in, JSONObject out) throws Refusal {
        String orderId = in.optString("orderId");
        Boolean paid = orders.get(orderId);
        if (paid == null) throw new Refusal(1005, "unknown order " + orderId);
        put(out, "payCode", paid ? 1 : 0);
        return orderId + " payCode=" + (paid ? 1 : 0);
    }

    // ---- User centre: body = cipher of {"service":"palm.platform.ucenter.<name>","sessionId",...} ----

    private synchronized String ucenter(String body) {
        String service = "?";
        JSONObject data = new JSONObject();
        try {
            JSONObject req;
            try {
                req = new JSONObject(decrypt(body.trim()));
            } catch (Exception e) {
                throw new Refusal(1001, "request not understood");
            }
            service = req.optString("service");
            if (service.startsWith(UC_PREFIX)) service = service.substring(UC_PREFIX.length());
            if (!sessions.contains(req.optString("sessionId"))) throw new Refusal(1003, "unknown session");
            String note;
            switch (service) {
                case "agreementVersion":
                    put(data, "userAgreementContentVersion", 1, "privacyAgreementContentVersion", 1);
                    note = "v1/v1";
                    break;
                case "loginCheck": note = loginCheck(req, data); break;
                case "gameRoleInfo": note = gameRoleInfo(req, data); break;
                case "giftExchange": note = giftExchange(req, data); break;
                default: throw new Refusal(1009, "unknown service");
            }
            log.add("ucenter " + service + " ok " + note);
            return encrypt(put(new JSONObject(), "status", "1", "errorCode", "0", "errorDesc", "ok", "data", data).toString());
        } catch (Refusal r) {
            log.add("ucenter " + service + " refused " + r.code + " (" + r.getMessage() + ")");
            return encrypt(put(new JSONObject(), "status", "0", "errorCode", String.valueOf(r.code),
                    "errorDesc", r.getMessage(), "data", new JSONObject()).toString());
        }
    }

    private String loginCheck(JSONObject req, JSONObject data) throws Refusal {
        String sid = req.optString("sid");
        int dot = sid.indexOf('.');
        if (dot <= 0 || dot == sid.length() - 1) throw new Refusal(1006, "bad sid");
        String account = sid.substring(0, dot);
        User user = users.computeIfAbsent(account, a -> new User(a, "1000" + (users.size() + 1)));
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        put(data, "token", token, "userId", user.userId, "userName", user.userName);
        return "userId=" + user.userId;
    }

    private User user(JSONObject req) throws Refusal {
        User user = tokens.get(req.optString("token"));
        if (user == null) throw new Refusal(1007, "unknown token");
        return user;
    }

    private String gameRoleInfo(JSONObject req, JSONObject data) throws Refusal {
        User user = user(req);
        if (req.optString("roleName").isEmpty()) throw new Refusal(1008, "empty role name");
        user.roleId = req.optString("roleId");
        put(data, "roleId", user.roleId);
        return "userId=" + user.userId + " roleId=" + user.roleId;
    }

    private String giftExchange(JSONObject req, JSONObject data) throws Refusal {
        User user = user(req);
        String code = req.optString("code");
        if (code.isEmpty()) throw new Refusal(2001, "empty gift code");
        if (!redeemed.add(code)) throw new Refusal(2002, "gift code already redeemed");
        put(data, "packageId", "PKG-" + code, "extendParams", req.optString("extend"));
        return "userId=" + user.userId + " code=" + code;
    }

    // ---- WeChat H5 ----

    private synchronized String wxh5Page(String orderId) {
        Boolean paid = orders.get(orderId);
        String state = paid == null ? "unknown" : paid ? "paid" : "unpaid";
        log.add("wxh5 page " + orderId + " " + state);
        return "<html><head><title>WeChat pay</title></head><body>wxpay order " + html(orderId) + " (" + state + ")</body></html>";
    }

    private synchronized String deepLink(String body) {
        String orderId;
        try {
            orderId = new JSONObject(body).optString("orderId");
        } catch (Exception e) {
            orderId = "";
        }
        JSONObject answer = new JSONObject();
        if (orders.containsKey(orderId)) put(answer, "deepLink", "weixin://wap/pay?orderId=" + orderId);
        log.add("wechat deepLink " + (answer.has("deepLink") ? "ok " : "unknown order ") + orderId);
        return encrypt(answer.toString());
    }

    /** Puts name/value pairs (org.json's put declares a checked exception on Android). */
    private static JSONObject put(JSONObject o, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- Cipher: DES/ECB/PKCS5Padding, key "Br4s4r1a", standard Base64 ----

    static String encrypt(String plain) {
        return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String cipherText) {
        return new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    private static byte[] des(int mode, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "DES"));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cipher: " + e.getMessage(), e);
        }
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
