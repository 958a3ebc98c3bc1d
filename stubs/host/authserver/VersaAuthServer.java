/*
 * Stand-in for the NP auth server that the SSO client library talks to: the Versa OAuth endpoints
 * (authorize page, token, check token, sign-out page) and the auth gateway that issues NP tickets.
 * A plain HTTP server on loopback (JDK only), pointed at by AppEnvironment.SERVER_URL_PROPERTY.
 * Its caller registers the clients and services, and says who signs in at the page (or that the
 * user declines); the server issues codes, tokens and tickets and checks what it is sent.
 * It also stands for the PSN web servers a token is used at: the account server (the account of a
 * token), the base URL server (where a web API group is) and the "userProfile" API group (a
 * user's friend list, as its caller sets it), which answer a token it issued, refuse an expired
 * one with its error code, and can be told to limit the rate or to hold a friend-list request.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VersaAuthServer implements HttpHandler {

    // Versa error codes, the low half of the client's VERSA_* reason codes.
    public static final int INVALID_TOKEN = 0x1001;
    public static final int INVALID_REFRESH_TOKEN = 0x103F;
    public static final int ACCESS_DENIED = 0x104A;
    public static final int INVALID_CLIENT = 0x104D;
    // Gateway reasons (hex in X-NP-Status).
    public static final int GW_INVALID_SERVICE_ID = 0x20;
    public static final int GW_INVALID_CREDENTIALS = 0x21;

    public static final int EXPIRES_IN = 3600;
    // Web API error codes ({"error":{"code":...}}).
    public static final String EXPIRED_ACCESS_TOKEN = "2105858";
    public static final String INVALID_ACCESS_TOKEN = "2105857";
    /** The web API group this server serves under its own base URL. */
    public static final String USER_PROFILE = "userProfile";

    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String scope;
        final String[] user;

        Grant(String clientId, String redirectUri, String scope, String[] user) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.user = user;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> clients = new HashMap<>(); // id -> {secret, redirect uri}
    private final Set<String> services = new HashSet<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private String[] userAtPage = null; // {account id, name}
    private String[] session = null;
    private boolean userDeclines = false;
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, String[]> friends = new HashMap<>(); // online id -> friends' online ids
    private final List<Long> friendListRequests = new ArrayList<>();
    private long nextAvailable = 0; // no friend-list request is answered before this time (ms)
    private boolean holding = false;
    private CountDownLatch holdArrived = null, holdRelease = null;

    public VersaAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void addClient(String clientId, String secret, String redirectUri) {
        clients.put(clientId, new String[] { secret, redirectUri });
    }

    public synchronized void addService(String serviceId) {
        services.add(serviceId);
    }

    /** The user who signs in when the page asks for credentials. */
    public synchronized void setUser(String accountId, String name) {
        userAtPage = new String[] { accountId, name };
    }

    /** The user presses cancel instead of signing in. */
    public synchronized void setUserDeclines(boolean declines) {
        userDeclines = declines;
    }

    /** What the sign-out page does: ends the session and revokes the tokens of its account. */
    public synchronized void signOut() {
        if (session != null) {
            for (Map<String, Grant> tokens : java.util.Arrays.asList(refreshTokens, accessTokens)) {
                for (Iterator<Grant> it = tokens.values().iterator(); it.hasNext();) {
                    if (it.next().user == session) {
                        it.remove();
                    }
                }
            }
        }
        session = null;
    }

    /** Every access token issued so far expires. */
    public synchronized void expireAccessTokens() {
        expiredTokens.addAll(accessTokens.keySet());
        accessTokens.clear();
    }

    /** The friend list of a user (by online id). */
    public synchronized void setFriends(String onlineId, String... friendOnlineIds) {
        friends.put(onlineId, friendOnlineIds);
    }

    /** The friend list is not answered (429) for the next given seconds. */
    public synchronized void limitRate(int seconds) {
        nextAvailable = System.currentTimeMillis() + seconds * 1000L;
    }

    /** When each friend-list request came (ms). */
    public synchronized List<Long> getFriendListRequests() {
        return new ArrayList<>(friendListRequests);
    }

    /** The next friend-list request waits, unanswered, until {@link #release()}. */
    public synchronized void holdNextFriendList() {
        holding = true;
        holdArrived = new CountDownLatch(1);
        holdRelease = new CountDownLatch(1);
    }

    /** Waits until the held request has come. */
    public void awaitHeld() throws InterruptedException {
        CountDownLatch arrived;
        synchronized (this) {
            arrived = holdArrived;
        }
        arrived.await();
    }

    public synchronized void release() {
        holdRelease.countDown();
    }

    /** What a browser does with a page of this server: asks it, and returns where it redirects to. */
    public String open(String pageUri) throws IOException {
        URI page = URI.create(pageUri);
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + page.getRawPath() + "?"
                + page.getRawQuery()).openConnection();
        conn.setInstanceFollowRedirects(false);
        try {
            return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        CountDownLatch release = null;
        synchronized (this) {
            if (holding && exchange.getRequestURI().getPath().endsWith("/friendList")) {
                holding = false;
                holdArrived.countDown();
                release = holdRelease;
            }
        }
        if (release != null) {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        answer(exchange);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        try {
            if (path.equals("/oauth/authorize")) {
                authorize(exchange, params);
            } else if (path.equals("/oauth/logout")) {
                signOut();
                redirect(exchange, params.get("redirect_uri"), "state=" + enc(params.get("state")));
            } else if (path.equals("/oauth/token")) {
                token(exchange, params);
            } else if (path.equals("/oauth/token/check")) {
                check(exchange, params);
            } else if (path.equals("/nav/auth_token")) {
                ticket(exchange, params);
            } else if (path.startsWith("/v1/") || path.startsWith("/" + USER_PROFILE + "/")) {
                webApi(exchange, path);
            } else {
                send(exchange, 404, null, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> p) throws IOException {
        String redirectUri = p.get("redirect_uri");
        String state = "&state=" + enc(p.get("state"));
        String[] client = clients.get(p.get("client_id"));
        if (client == null || !client[1].equals(redirectUri) || !"code".equals(p.get("response_type"))) {
            redirect(exchange, redirectUri, "error=invalid_client&error_code=" + INVALID_CLIENT + state);
            return;
        }
        if (session == null || p.containsKey("prompt")) {
            if (userDeclines || userAtPage == null) {
                redirect(exchange, redirectUri, "error=access_denied&error_code=" + ACCESS_DENIED + state);
                return;
            }
            session = userAtPage;
        }
        String code = newToken();
        codes.put(code, new Grant(p.get("client_id"), redirectUri, p.get("scope"), session));
        redirect(exchange, redirectUri, "code=" + code + state);
    }

    private void token(HttpExchange exchange, Map<String, String> p) throws IOException {
        String[] client = clients.get(p.get("client_id"));
        if (client == null || !client[0].equals(p.get("client_secret"))) {
            error(exchange, 401, "invalid_client", INVALID_CLIENT);
            return;
        }
        Grant grant;
        String refreshToken;
        if ("authorization_code".equals(p.get("grant_type"))) {
            grant = codes.remove(p.get("code"));
            if (grant == null || !grant.redirectUri.equals(p.get("redirect_uri"))) {
                error(exchange, 400, "invalid_grant", INVALID_TOKEN);
                return;
            }
            refreshToken = newToken();
            refreshTokens.put(refreshToken, grant);
        } else {
            refreshToken = p.get("refresh_token");
            grant = refreshTokens.get(refreshToken);
            if (grant == null) {
                error(exchange, 400, "invalid_grant", INVALID_REFRESH_TOKEN);
                return;
            }
        }
        if (!grant.clientId.equals(p.get("client_id"))) {
            error(exchange, 400, "invalid_grant", INVALID_TOKEN);
            return;
        }
        String accessToken = newToken();
        accessTokens.put(accessToken, grant);
        json(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":"
                + EXPIRES_IN + ",\"scope\":\"" + grant.scope + "\",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private void check(HttpExchange exchange, Map<String, String> p) throws IOException {
        Grant grant = accessTokens.get(p.get("token"));
        if (grant == null || !grant.clientId.equals(p.get("client_id"))) {
            error(exchange, 400, "invalid_token", INVALID_TOKEN);
            return;
        }
        json(exchange, 200, "{\"account_id\":\"" + grant.user[0] + "\",\"name\":\"" + grant.user[1] + "\"}");
    }

    private void ticket(HttpExchange exchange, Map<String, String> p) throws IOException {
        Grant grant = accessTokens.get(p.get("access_token"));
        String status = "OK";
        if (grant == null) {
            status = "NG; reason=" + Integer.toHexString(GW_INVALID_CREDENTIALS);
        } else if (!services.contains(p.get("serviceid"))) {
            status = "NG; reason=" + Integer.toHexString(GW_INVALID_SERVICE_ID);
        }
        byte[] body = status.equals("OK") ? ticketFor(grant.user[0], p.get("serviceid"), p.get("deviceid")) : new byte[0];
        send(exchange, 200, status, body);
    }

    /**
     * The web servers: GET /v1/users/me/account (the token's account), GET /v1/baseUrls/{group}
     * and GET /userProfile/v1/users/{online id}/friendList, each with "Authorization: Bearer".
     */
    private void webApi(HttpExchange exchange, String path) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Grant grant = accessTokens.get(token);
        boolean friendList = path.startsWith("/" + USER_PROFILE + "/v1/users/") && path.endsWith("/friendList");
        if (friendList) {
            friendListRequests.add(System.currentTimeMillis());
        }
        if (grant == null) {
            webApiError(exchange, 401, expiredTokens.contains(token) ? EXPIRED_ACCESS_TOKEN : INVALID_ACCESS_TOKEN);
        } else if (path.equals("/v1/users/me/account")) {
            json(exchange, 200, "{\"accountId\":\"" + grant.user[0] + "\",\"onlineId\":\"" + grant.user[1] + "\"}");
        } else if (path.equals("/v1/baseUrls/" + USER_PROFILE)) {
            json(exchange, 200, "{\"url\":\"" + getBaseUrl() + "/" + USER_PROFILE + "\"}");
        } else if (!friendList) {
            send(exchange, 404, null, new byte[0]);
        } else if (System.currentTimeMillis() < nextAvailable) {
            long seconds = (nextAvailable - System.currentTimeMillis() + 999) / 1000;
            exchange.getResponseHeaders().set("X-RateLimit-Next-Available", Long.toString(seconds));
            webApiError(exchange, 429, "2105867");
        } else {
            String onlineId = path.split("/")[4];
            json(exchange, 200, friendListJson(friends.containsKey(onlineId) ? friends.get(onlineId) : new String[0]));
        }
    }

    /** The friend list as the userProfile group answers it. */
    public static String friendListJson(String... friendOnlineIds) {
        StringBuilder list = new StringBuilder();
        for (String friend : friendOnlineIds) {
            list.append(list.length() == 0 ? "" : ",").append("{\"onlineId\":\"").append(friend).append("\"}");
        }
        return "{\"friendList\":[" + list + "],\"totalResults\":" + friendOnlineIds.length + "}";
    }

    private static void webApiError(HttpExchange exchange, int status, String code) throws IOException {
        json(exchange, status, "{\"error\":{\"code\":\"" + code + "\"}}");
    }

    /** The ticket the gateway issues to an account for a service on a device. */
    public static byte[] ticketFor(String accountId, String serviceId, String deviceId) {
        return ("ticket;" + accountId + ";" + serviceId + ";" + deviceId).getBytes(StandardCharsets.UTF_8);
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void redirect(HttpExchange exchange, String redirectUri, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", redirectUri + "?" + query);
        send(exchange, 302, null, new byte[0]);
    }

    private static void error(HttpExchange exchange, int status, String error, int code) throws IOException {
        json(exchange, status, "{\"error\":\"" + error + "\",\"error_code\":" + code + "}");
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String npStatus, byte[] body) throws IOException {
        if (npStatus != null) {
            exchange.getResponseHeaders().set("X-NP-Status", npStatus);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String enc(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
