// Stand-in for the VPN API server (none can be had here): a JDK HttpServer on 127.0.0.1 that
// keeps its users and answers, for the paths of every ServerApi variant, activate, remains, the
// server list (the inventory it was given, refused with 401 for a bad X-Auth-Token), the ping
// report and the connection record; also the VIP purchase (it sets the user's VIP time), the
// bonus, the feedback, the invite bonuses, the diagnosis report and a paced download
// (/download/) for the speed test. It records every request it gets.
package standin;

import co.mellevel.lib.api.DefaultServerApi;
import co.mellevel.lib.api.ProServerApi;
import co.mellevel.lib.api.RobotServerApi;
import co.mellevel.lib.api.ServerApi;
import co.mellevel.lib.api.ServerApiV1;
import co.mellevel.lib.net.JsonHttpClient;
import co.mellevel.lib.vip.api.DefaultUrlProvider;
import co.mellevel.lib.vip.api.PurchaseUrlProvider;
import co.mellevel.lib.vip.api.UrlProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** One request as it arrived. */
    public static class Request {
        public final String kind;
        public final String path;
        public final JSONObject body;

        Request(String kind, String path, JSONObject body) {
            this.kind = kind;
            this.path = path;
            this.body = body;
        }
    }

    /** A user the server activated, by Google account or else device id. */
    public static class User {
        public int uid;
        public String token = UUID.randomUUID().toString();
        public int status;
        public long remainBytes = 500L * 1024 * 1024;
        public long remainSeconds = 3600;
        /** The VIP info the server hands out, as JSON; null for a free user. */
        public JSONObject vip;
        public String userName;
        public String password = UUID.randomUUID().toString().substring(0, 8);
    }

    private final HttpServer server;
    /** Downloads run beside the API, whose requests are still answered one at a time. */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Object serial = new Object();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    /** Invitee user id to inviter user id. */
    private final Map<Integer, Integer> invitations = new HashMap<>();
    private volatile JSONObject inventory = new JSONObject();
    /** While set, every request is answered 503. */
    public volatile boolean down;
    /** Each answer waits this long. */
    public volatile long delayMillis;
    /** The status the next activated user gets. */
    public volatile int newUserStatus;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServerApi[] apis = {new DefaultServerApi(), new ServerApiV1(), new ProServerApi(), new RobotServerApi()};
        Map<String, String> kinds = new HashMap<>();
        for (ServerApi api : apis) {
            kinds.put(api.getActivatePath(), "activate");
            kinds.put(api.getRemainsPath(), "remain");
            kinds.put(api.getServersPath(), "servers");
            kinds.put(api.getPingPath(), "ping");
            kinds.put(api.getConnRecordPath(), "conn");
        }
        for (UrlProvider provider : new UrlProvider[]{new DefaultUrlProvider(), new PurchaseUrlProvider(), new UrlProvider()}) {
            kinds.put(provider.buyPath(), "buy");
            kinds.put(provider.bonusPath(), "bonus");
        }
        kinds.put("/feedback/", "feedback");
        kinds.put("/invite/invitee/bonus/", "invitee");
        kinds.put("/invite/inviter/bonus/", "inviter");
        kinds.put("/diagnose/report/", "report");
        server.createContext("/download/", this::download);
        for (final Map.Entry<String, String> route : kinds.entrySet()) {
            server.createContext(route.getKey(), exchange -> {
                synchronized (serial) {
                    handle(route.getValue(), exchange);
                }
            });
        }
        server.setExecutor(threads);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The server list it hands out: country blocks and DEFAULT. */
    public void setInventory(JSONObject inventory) {
        this.inventory = inventory;
    }

    public Map<String, User> users() {
        return users;
    }

    public synchronized List<Request> requests(String kind) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.kind.equals(kind)) result.add(request);
        }
        return result;
    }

    private void handle(String kind, HttpExchange exchange) throws IOException {
        try {
            String text = read(exchange.getRequestBody());
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            Map<String, String> query = query(exchange.getRequestURI());
            synchronized (this) {
                requests.add(new Request(kind, exchange.getRequestURI().getPath(), body));
            }
            Thread.sleep(delayMillis);
            if (down) {
                reply(exchange, 503, "{}");
                return;
            }
            switch (kind) {
                case "activate":
                    reply(exchange, 200, ok(activate(body)));
                    break;
                case "remain":
                    User user = find(body.optInt("uid"), body.optString("token"));
                    if (user == null) {
                        reply(exchange, 401, "{}");
                    } else {
                        reply(exchange, 200, ok(remain(user, new JSONObject())));
                    }
                    break;
                case "servers":
                    String nonce = query.containsKey("nonce") ? query.get("nonce") : body.optString("nonce");
                    if (!authorized(exchange.getRequestHeaders().getFirst("X-Auth-Token"), nonce)) {
                        reply(exchange, 401, "{}");
                    } else {
                        reply(exchange, 200, inventory.toString());
                    }
                    break;
                case "buy":
                    reply(exchange, 200, buy(body).toString());
                    break;
                case "bonus":
                    User claimant = find(body.optInt("uid"), body.optString("token"));
                    if (claimant == null) {
                        reply(exchange, 401, "{}");
                    } else {
                        reply(exchange, 200, bonus(claimant, body.getInt("amount")).toString());
                    }
                    break;
                case "invitee":
                    reply(exchange, 200, invitee(body).toString());
                    break;
                case "inviter":
                    reply(exchange, 200, inviter(body).toString());
                    break;
                default:
                    reply(exchange, 200, ok(new JSONObject()));
                    break;
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private JSONObject activate(JSONObject request) throws Exception {
        String account = request.optString("google_account", request.getString("device_id"));
        User user = users.get(account);
        if (user == null) {
            user = new User();
            user.uid = users.size() + 1;
            user.userName = "user" + user.uid;
            user.status = newUserStatus;
            users.put(account, user);
        }
        JSONObject data = new JSONObject();
        data.put("uid", user.uid);
        data.put("user_id", user.uid);
        data.put("token", user.token);
        data.put("activated_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
        data.put("status", user.status);
        data.put("user_name", user.userName);
        data.put("user_passwd", user.password);
        return remain(user, data);
    }

    /** Days of VIP each product buys; 0 for a product that isn't sold. */
    private static int days(String productId) {
        switch (productId) {
            case "vpn_day_30": return 30;
            case "vpn_day_180": return 180;
            case "vpn_sub_year": case "vpn_sub_year1": return 365;
            case "vpn_sub_month": case "vpn_sub_month1": case "vpn_sub_1month_trial": return 31;
            default: return 0;
        }
    }

    /**
     * A purchase of a product on sale by a known user (uid and token) with a token and a signature
     * makes the user VIP for the product's days: code 0 and the VIP info; anything else code 2.
     */
    private JSONObject buy(JSONObject request) throws Exception {
        User user = find(request.optInt("uid"), request.optString("token"));
        String product = request.optString("productId");
        if (user == null || days(product) == 0 || request.optString("purchaseToken").isEmpty()
                || request.optString("data_signature").isEmpty()) {
            return new JSONObject().put("code", 2);
        }
        long now = System.currentTimeMillis();
        user.vip = new JSONObject().put("service_type", request.optInt("service_type"))
                .put("expire_time", now + days(product) * 86400000L)
                .put("remain_time", days(product) * 86400L)
                .put("auto_renewing", product.startsWith("vpn_sub_"))
                .put("product_id", product)
                .put("request_time", now);
        return new JSONObject().put("code", 0).put("data", user.vip);
    }

    /** Each unit of amount grants a minute and a megabyte. */
    private static JSONObject bonus(User user, int amount) throws Exception {
        user.remainBytes += amount * 1024L * 1024L;
        user.remainSeconds += amount * 60L;
        return new JSONObject().put("bonus_bytes", amount * 1024L * 1024L).put("bonus_seconds", amount * 60L);
    }

    /** The invitee gets the days once, added to its time; the inviter earns them too. */
    private synchronized JSONObject invitee(JSONObject request) throws Exception {
        int days = 0;
        int invitee = request.getInt("invitee_user_id");
        if (!invitations.containsKey(invitee)) {
            days = request.getInt("bonus_days");
            invitations.put(invitee, request.getInt("inviter_user_id"));
            User user = find(invitee, null);
            if (user != null) user.remainSeconds += days * 86400L;
        }
        return new JSONObject().put("bonus_days", days);
    }

    /** The inviter's days: bonus_days for each of its invitees. */
    private synchronized JSONObject inviter(JSONObject request) throws Exception {
        int invitees = 0;
        for (int inviter : invitations.values()) {
            if (inviter == request.getInt("inviter_user_id")) invitees++;
        }
        return new JSONObject().put("bonus_days", invitees * request.getInt("bonus_days"));
    }

    /** Streams zeros in 64 KB pieces, one every 10 ms, until the client leaves (at most 60 s). */
    private void download(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        byte[] piece = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
                out.write(piece);
                out.flush();
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException gone) {
            // the client cancelled
        }
    }

    private static JSONObject remain(User user, JSONObject data) throws Exception {
        data.put("remain_bytes", user.remainBytes);
        data.put("remain_seconds", user.remainSeconds);
        if (user.vip != null) data.put("vip", user.vip);
        return data;
    }

    private User find(int uid, String token) {
        for (User user : users.values()) {
            if (user.uid == uid && (token == null || user.token.equals(token))) return user;
        }
        return null;
    }

    /** The token is "uid.sha256hex(user token + nonce)". */
    private boolean authorized(String header, String nonce) throws Exception {
        if (header == null || !header.contains(".")) return false;
        User user = find(Integer.parseInt(header.substring(0, header.indexOf('.'))), null);
        if (user == null) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((user.token + nonce).getBytes(StandardCharsets.UTF_8));
        return header.substring(header.indexOf('.') + 1).equals(String.format("%064x", new BigInteger(1, digest)));
    }

    private static String ok(JSONObject data) throws Exception {
        JSONObject response = new JSONObject();
        response.put("code", 0);
        response.put("data", data);
        return response.toString();
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (uri.getRawQuery() == null) return result;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        return new String(JsonHttpClient.readBytes(in), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
