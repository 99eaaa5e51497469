// Stand-in for the game's own server: accounts, bindings and orders in memory, on 127.0.0.1 at a free port;
// receipts are checked against the billing stand-in's key (plain stand-in, not the real server).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private static class User {
        String id, name, token = UUID.randomUUID().toString();
        List<String[]> bindings = new ArrayList<String[]>(); // {platform, platform user id, display name}
    }

    private final PublicKey billingKey;
    private final Map<String, String[]> tokens = new HashMap<String, String[]>(); // platform \n token -> {platform user id, name}
    private final List<User> users = new ArrayList<User>();
    private final Map<String, String> orders = new HashMap<String, String>(); // order id -> product id
    private final Set<String> paid = new HashSet<String>();
    private HttpServer server;

    public GameServer(PublicKey billingKey) {
        this.billingKey = billingKey;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void registerToken(String platform, String token, String platformUserId, String displayName) {
        tokens.put(platform + "\n" + token, new String[] {platformUserId, displayName});
    }

    public synchronized boolean isPaid(String orderId) {
        return paid.contains(orderId);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath();
            answer = path.equals("/login") ? login(p) : path.equals("/order") ? order(p)
                    : path.equals("/order/update") ? update(p) : answer(-9, "unknown path");
        } catch (Exception e) {
            answer = answer(1, String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String platform = p.get("platform");
        String[] owner = tokens.get(platform + "\n" + p.get("token"));
        if (owner == null) {
            return answer(-1, "unknown token");
        }
        User bound = null;
        for (User u : users) {
            for (String[] b : u.bindings) {
                bound = b[0].equals(platform) && b[1].equals(owner[0]) ? u : bound;
            }
        }
        User user = bound;
        if ("1".equals(p.get("bind"))) {
            if ((user = user(p)) == null) {
                return answer(-2, "unknown user");
            } else if (bound != null && bound != user) {
                return answer(-3, "bound to another user", "bind_name", bound.name);
            }
        } else if (user == null) {
            users.add(user = new User());
            user.id = String.valueOf(users.size());
            user.name = owner[1];
        }
        if (bound == null) {
            user.bindings.add(new String[] {platform, owner[0], owner[1]});
        }
        JSONArray platforms = new JSONArray();
        for (String[] b : user.bindings) {
            platforms.put(new JSONObject().put("tp_name", b[0]).put("social_identifier", b[1]).put("display_name", b[2]));
        }
        return answer(0, "ok", "user_id", user.id, "user_name", user.name, "user_token", user.token,
                "email", "", "picture", "", "thirdplatforms", platforms);
    }

    private JSONObject order(Map<String, String> p) {
        if (user(p) == null) {
            return answer(-2, "unknown user");
        } else if (p.get("product_id") == null) {
            return answer(-4, "missing parameter");
        }
        String orderId = UUID.randomUUID().toString();
        orders.put(orderId, p.get("product_id"));
        return answer(0, "ok", "order_id", orderId, "extras", new JSONObject());
    }

    private User user(Map<String, String> p) {
        for (User u : users) {
            if (u.token.equals(p.get("user_token"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject update(Map<String, String> p) {
        String orderId = p.get("order_id"), receipt = p.get("platform_reciept"), signature = p.get("platform_signature");
        if (orderId == null || receipt == null || signature == null) {
            return answer(-4, "missing parameter");
        } else if (!orders.containsKey(orderId)) {
            return answer(-5, "unknown order");
        } else if (paid.contains(orderId)) {
            return answer(-6, "order already paid");
        }
        JSONObject purchase = null;
        try {
            purchase = new JSONObject(receipt);
        } catch (JSONException e) {
            // refused below
        }
        if (purchase == null || !orderId.equals(purchase.optString("developerPayload"))
                || !orders.get(orderId).equals(purchase.optString("productId"))) {
            return answer(-7, "receipt is not JSON or not for this order and product");
        } else if (billingKey == null) {
            return answer(-8, "no billing key");
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(billingKey);
            verifier.update(receipt.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                return answer(-8, "bad signature");
            }
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return answer(-8, "bad signature");
        }
        paid.add(orderId);
        return answer(0, "ok");
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject answer(int code, String message, Object... more) {
        try {
            JSONObject answer = new JSONObject().put("code", code).put("message", message);
            for (int i = 0; i < more.length; i += 2) {
                answer.put((String) more[i], more[i + 1]);
            }
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
