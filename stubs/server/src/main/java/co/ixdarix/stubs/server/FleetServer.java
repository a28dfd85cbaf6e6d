// Stand-in for the fleet platform's REST API (IxdarixServices) and its OAuth portal (the authorize
// link of OAuthRepository.generateAuthLink), for runs and tests: a small HTTP server on 127.0.0.1
// that keeps its state in memory (FleetState, seeded from stubs/server/seed.json) and answers
// only the endpoints the app calls. Written for this project from the app's callers.
//
// By itself:  java -cp <classes>:gson-2.10.1.jar co.ixdarix.stubs.server.FleetServer [port=8089] [seed=stubs/server/seed.json]
// In a test:  FleetServer s = FleetServer.start(0, "stubs/server/seed.json"); s.baseUrl(); ... s.stop();
package co.ixdarix.stubs.server;

import co.ixdarix.stubs.server.FleetState.Reply;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FleetServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final long TOKEN_TTL_S = 365L * 24 * 3600;

    /** Each route's shape (numeric segments as {id}) and its one method. */
    private static final Map<String, String> ROUTES = Map.ofEntries(
            Map.entry("oauth/token", "POST"),
            Map.entry("user/current", "GET"),
            Map.entry("teams/{id}/devices", "GET"),
            Map.entry("teams/{id}/assets", "GET"),
            Map.entry("teams/{id}/signals/local", "GET"),
            Map.entry("assets", "POST"),
            Map.entry("assets/{id}", "PATCH"),
            Map.entry("devices/{id}", "PATCH"),
            Map.entry("devices/{id}/status", "GET"),
            Map.entry("devices/{id}/events", "GET"),
            Map.entry("commands/diagnostic/instances", "POST"),
            Map.entry("commands/device/gsmreboot", "POST"),
            Map.entry("logout", "GET"));

    private record Grant(int userId, String clientId, String redirectUri, String challenge, long expiresAt) {}

    private record Token(int userId, long expiresAt) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final FleetState state;
    private final boolean verbose;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private FleetServer(int port, FleetState state, boolean verbose) throws IOException {
        this.state = state;
        this.verbose = verbose;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fleet-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with a fresh state from the seed file. */
    public static FleetServer start(int port, String seedPath) throws IOException {
        return new FleetServer(port, FleetState.load(Path.of(seedPath)), false);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        FleetServer server = new FleetServer(port, FleetState.load(Path.of(seed)), true);
        System.out.println("Fleet platform stand-in serving " + seed + " at " + server.baseUrl());
        System.out.println("Portal login: " + server.baseUrl() + "oauth/authorize/");
        Thread.currentThread().join();
    }

    /** http://127.0.0.1:PORT/ : the base of the API and of the portal alike. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public FleetState state() {
        return state;
    }

    /** A valid access token for a seeded user, as oauth/token would give it (for tests). */
    public String tokenFor(String email) {
        JsonObject user = state.userByEmail(email);
        if (user == null) throw new IllegalArgumentException("No seeded user " + email);
        return issueToken(user.get("id").getAsInt()).get("access_token").getAsString();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Exception e) {
            status = send(ex, FleetState.error(500, "Stand-in error: " + e));
        } finally {
            ex.close();
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private int route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        List<Integer> ids = new ArrayList<>();
        StringBuilder shape = new StringBuilder();
        for (String segment : path.split("/")) {
            if (shape.length() > 0) shape.append('/');
            if (segment.matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(segment));
                shape.append("{id}");
            } else shape.append(segment);
        }
        String route = shape.toString();
        Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());

        if (route.equals("oauth/authorize")) {
            if (method.equals("GET")) return authorizePage(ex, first(query), null, 200);
            if (method.equals("POST")) return authorizeLogin(ex);
            return send(ex, FleetState.error(405, "Method not allowed."));
        }
        String allowed = ROUTES.get(route);
        if (allowed == null) return send(ex, FleetState.error(404, "Not found."));
        if (!allowed.equals(method)) return send(ex, FleetState.error(405, "Method not allowed."));
        if (route.equals("oauth/token")) return token(ex);

        String bearer = bearer(ex);
        Token token = bearer == null ? null : tokens.get(bearer);
        JsonObject user = token == null ? null : state.user(token.userId());
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            return send(ex, FleetState.error(401, "Unauthenticated."));
        }
        int id = ids.isEmpty() ? 0 : ids.get(0);
        var includes = new HashSet<>(query.getOrDefault("includes[]", List.of()));
        boolean lastPosition = "true".equalsIgnoreCase(first(query).get("last-position"));
        String search = first(query).get("search");

        Reply reply = switch (route) {
            case "user/current" -> state.currentUser(user);
            case "teams/{id}/devices" -> state.teamDevices(user, id, search, includes, lastPosition);
            case "teams/{id}/assets" -> state.teamAssets(user, id, search, includes, lastPosition);
            case "teams/{id}/signals/local" -> state.teamSignals(user, id);
            case "devices/{id}/status" -> state.deviceStatus(user, id);
            case "devices/{id}/events" -> state.deviceEvents(user, id,
                    number(first(query).get("page_size"), 10), number(first(query).get("page"), 1));
            case "logout" -> {
                tokens.remove(bearer);
                yield FleetState.error(200, "Logged out.");
            }
            default -> {
                JsonObject body = jsonBody(ex);
                if (body == null) yield FleetState.error(400, "The body must be a JSON object.");
                yield switch (route) {
                    case "assets" -> state.createAsset(user, body);
                    case "assets/{id}" -> state.patchAsset(user, id, body);
                    case "devices/{id}" -> state.patchDevice(user, id, body);
                    case "commands/diagnostic/instances" -> state.requestDiagnostic(user, body);
                    default -> state.gsmReboot(user, body);
                };
            }
        };
        return send(ex, reply);
    }

    /** The token of a valid "Authorization: Bearer ..." header, or null. */
    private String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = header.substring(7).trim();
        Token t = tokens.get(token);
        if (t == null) return null;
        if (t.expiresAt() < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return token;
    }

    // ---------------------------------------------------------------- OAuth portal and token

    /** Why an authorize request can't be served, or null when it can. */
    private String authorizeProblem(Map<String, String> q) {
        if (!state.client.get("id").getAsString().equals(q.get("client_id"))) return "Unknown client.";
        boolean registered = false;
        for (JsonElement uri : state.client.getAsJsonArray("redirect_uris")) {
            registered |= uri.getAsString().equals(q.get("redirect_uri"));
        }
        if (!registered) return "The redirect URI is not registered for this client.";
        if (!"code".equals(q.get("response_type"))) return "Only response_type=code is supported.";
        if (q.getOrDefault("code_challenge", "").isBlank()) return "A PKCE code_challenge is required.";
        if (!"S256".equals(q.get("code_challenge_method"))) return "Only code_challenge_method=S256 is supported.";
        return null;
    }

    private int authorizePage(HttpExchange ex, Map<String, String> q, String error, int status) throws IOException {
        String problem = authorizeProblem(q);
        if (problem != null) return sendHtml(ex, 400, page("<h1>Authorization error</h1><p class=\"error\">" + esc(problem) + "</p>"));
        StringBuilder form = new StringBuilder("<h1>Sign in to the fleet portal</h1>");
        form.append("<p>").append(esc(state.client.get("name").getAsString())).append(" asks to use your account.</p>");
        if (error != null) form.append("<p class=\"error\" id=\"error\">").append(esc(error)).append("</p>");
        form.append("<form method=\"post\" action=\"").append(esc(ex.getRequestURI().getPath())).append("\">");
        for (String k : new String[]{"client_id", "redirect_uri", "response_type", "state", "code_challenge", "code_challenge_method"}) {
            form.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.getOrDefault(k, ""))).append("\">");
        }
        form.append("<label>Email <input type=\"email\" name=\"email\" value=\"").append(esc(q.getOrDefault("email", "")))
                .append("\" required></label><label>Password <input type=\"password\" name=\"password\" required></label>")
                .append("<button type=\"submit\">Sign in</button></form>");
        return sendHtml(ex, status, page(form.toString()));
    }

    private int authorizeLogin(HttpExchange ex) throws IOException {
        Map<String, String> form = first(parseForm(readBody(ex)));
        if (authorizeProblem(form) != null) return authorizePage(ex, form, null, 400);
        JsonObject user = state.authenticate(form.get("email"), form.getOrDefault("password", ""));
        if (user == null) return authorizePage(ex, form, "These credentials do not match our records.", 401);
        String code = randomToken(32);
        codes.put(code, new Grant(user.get("id").getAsInt(), form.get("client_id"), form.get("redirect_uri"),
                form.get("code_challenge"), System.currentTimeMillis() + CODE_TTL_MS));
        String redirect = form.get("redirect_uri");
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        String st = form.getOrDefault("state", "");
        if (!st.isEmpty()) location += "&state=" + URLEncoder.encode(st, StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return 302;
    }

    /** The authorization-code exchange with its PKCE check; a code is spent by its first use. */
    private int token(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new LinkedHashMap<>();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(first(parseForm(readBody(ex))));
        } else {
            JsonObject body = jsonBody(ex);
            if (body == null) return oauthError(ex, "invalid_request", "The body must be a JSON object.");
            body.entrySet().forEach(e -> p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        }
        if (!"authorization_code".equals(p.get("grant_type"))) {
            return oauthError(ex, "unsupported_grant_type", "Only the authorization_code grant is supported.");
        }
        Grant g = p.get("code") == null ? null : codes.remove(p.get("code"));
        if (g == null || g.expiresAt() < System.currentTimeMillis()) {
            return oauthError(ex, "invalid_grant", "The authorization code is invalid, expired or already used.");
        }
        if (!g.clientId().equals(p.get("client_id")) || !g.redirectUri().equals(p.get("redirect_uri"))) {
            return oauthError(ex, "invalid_grant", "The client or redirect URI differs from the authorize request.");
        }
        String verifier = p.getOrDefault("code_verifier", "");
        if (verifier == null || !verifier.matches("[A-Za-z0-9._~-]{43,128}") || !s256(verifier).equals(g.challenge())) {
            return oauthError(ex, "invalid_grant", "The code verifier does not match the code challenge.");
        }
        return send(ex, new Reply(200, issueToken(g.userId())));
    }

    private JsonObject issueToken(int userId) {
        String access = randomToken(40);
        tokens.put(access, new Token(userId, System.currentTimeMillis() + TOKEN_TTL_S * 1000));
        JsonObject out = new JsonObject();
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", TOKEN_TTL_S);
        out.addProperty("access_token", access);
        out.addProperty("refresh_token", randomToken(40));
        return out;
    }

    private int oauthError(HttpExchange ex, String error, String description) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("error_description", description);
        out.addProperty("message", description);
        return send(ex, new Reply(400, out));
    }

    /** base64url(sha256(verifier)) without padding, as RFC 7636 S256 defines the challenge. */
    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---------------------------------------------------------------- I/O helpers

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(readBody(ex));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Query strings and form bodies alike: every value of every name, decoded. */
    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static Map<String, String> first(Map<String, List<String>> params) {
        Map<String, String> out = new LinkedHashMap<>();
        params.forEach((k, v) -> out.put(k, v.get(0)));
        return out;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        return write(ex, reply.status(), GSON.toJson(reply.body()));
    }

    private static int sendHtml(HttpExchange ex, int status, String html) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        return write(ex, status, html);
    }

    private static int write(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static String page(String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Fleet portal</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
