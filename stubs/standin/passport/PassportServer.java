/*
 * Stand-in for the passport / OAuth / registrator server the account library talks to.
 * An HTTPS server on 127.0.0.1 (any free port) with the test users of users.txt and the OAuth
 * clients of clients.txt (known by their client id value as the code sends it). It answers:
 *   POST /1/token            grants password (+ x_captcha_key / x_captcha_answer), x-token,
 *                            sessionid, authorization_code; errors as {error, error_description}
 *   POST /1/login/           token=<x-token> -> {status, login}
 *   /1/account/info/         header "Ya-Consumer-Authorization: OAuth <x-token>" -> user info
 *   GET  /captcha/<key>.png  the captcha picture
 *   POST /1/external_auth_by_login  email, password -> {status: {status, phrase}, xtoken, uid, email}
 *   POST /1/external_auth_by_oauth  social_task_id (of a broker login, BrokerPages) -> the same answer
 *   POST /1/social_token     sessionid, host, client -> {oauth: {access_token, token_type, uid},
 *                            display_name: {name, social: {provider}}} (the session of a broker login)
 *   POST /1/account/subscription/<id>/  header "Ya-oauth-header: <token>" -> {status} / {status, errors}
 *   POST /1/bundle/auth/x_token/  header "Ya-Consumer-Authorization: OAuth <x-token>" -> {status, track_id}
 * The certificate is made for 127.0.0.1 when the server starts; clientSocketFactory() trusts it
 * (and nothing else), the way a device trusts an installed certificate.
 */
package standin.passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PassportServer {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static File keyStoreFile;

    static final class User {
        final String login;
        final String password;
        final String uid;
        final String displayName;
        final String captchaAnswer;

        User(String[] fields) {
            login = fields[0];
            password = fields[1];
            uid = fields[2];
            displayName = fields[3];
            captchaAnswer = fields.length > 4 && fields[4].length() > 0 ? fields[4] : null;
        }
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> clients = new HashMap<String, String>();
    /** x-tokens (account passwords) and access tokens issued, each with its user. */
    private final Map<String, User> xTokens = new ConcurrentHashMap<String, User>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<String, User>();
    /** Session cookies and authorization codes that grants can turn into x-tokens. */
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    /** session -> the social provider a broker session was started for. */
    private final Map<String, String> sessionProviders = new ConcurrentHashMap<String, String>();
    private final Map<String, User> codes = new ConcurrentHashMap<String, User>();
    /** Tasks of the broker's mail logins (a provider's OAuth grant), each with its user. */
    private final Map<String, User> socialTasks = new ConcurrentHashMap<String, User>();
    /** captcha key -> expected answer, and the user it was issued to. */
    private final Map<String, String> captchaAnswers = new ConcurrentHashMap<String, String>();
    private final Map<String, User> captchaUsers = new ConcurrentHashMap<String, User>();

    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService executor;
    private SSLContext serverContext;

    private PassportServer() {
    }

    public static PassportServer start(File usersFile, File clientsFile) throws Exception {
        PassportServer s = new PassportServer();
        for (String[] f : readTable(usersFile)) {
            User user = new User(f);
            s.users.put(user.login.toLowerCase(), user);
        }
        for (String[] f : readTable(clientsFile)) {
            s.clients.put(f[0], f[1]);
        }
        s.serverContext = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD);
        s.serverContext.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(s.serverContext));
        s.server.createContext("/", s.new Router());
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    /** host:port to put in the library's host settings. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Makes an authorization code for the user, as the web login page would give it. */
    public String issueCode(String login) {
        String code = "code-" + token();
        codes.put(code, users.get(login.toLowerCase()));
        return code;
    }

    public boolean hasUser(String login) {
        return users.containsKey(login.toLowerCase());
    }

    /** Makes a session cookie value for the user, as the web login page would set it. */
    public String issueSession(String login) {
        String session = "session-" + token();
        sessions.put(session, users.get(login.toLowerCase()));
        return session;
    }

    /** A session of the broker's sign-in at the given social provider. */
    public String issueSession(String login, String provider) {
        String session = issueSession(login);
        if (provider != null) {
            sessionProviders.put(session, provider);
        }
        return session;
    }

    /** Makes an x-token for the user, as a sign-in on another device would give it. */
    public String issueXToken(String login) {
        String xToken = "xt-" + token();
        xTokens.put(xToken, users.get(login.toLowerCase()));
        return xToken;
    }

    /** Makes a task of a mail login at the broker, as the broker's page would give it. */
    public String issueSocialTask(String login) {
        String task = "task-" + token();
        socialTasks.put(task, users.get(login.toLowerCase()));
        return task;
    }

    /** The uid of a known user. */
    public String uid(String login) {
        return users.get(login.toLowerCase()).uid;
    }

    /** Whether the token is an access token this server issued. */
    public boolean isAccessToken(String token) {
        return token != null && accessTokens.containsKey(token);
    }

    /** Makes every x-token issued so far invalid (a password change on the server). */
    public void revokeXTokens() {
        xTokens.clear();
    }

    /** Serves another stand-in's calls (RegistrationCalls) under the path prefix on this server. */
    public void mount(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Adds a user made by a registration (no password) and returns a new x-token of it. */
    public String addUser(String login, String uid, String displayName) {
        User user = new User(new String[] {login, token(), uid, displayName});
        users.put(login.toLowerCase(), user);
        String xToken = "xt-" + token();
        xTokens.put(xToken, user);
        return xToken;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static List<String[]> readTable(File file) throws IOException {
        List<String[]> rows = new java.util.ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            rows.add(line.split("\t"));
        }
        return rows;
    }

    /** A key pair and a self-signed certificate for 127.0.0.1, made once per run with keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStoreFile == null) {
            File dir = Files.createTempDirectory("passport-standin").toFile();
            File file = new File(dir, "standin.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            file.deleteOnExit();
            dir.deleteOnExit();
            keyStoreFile = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    private String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, JSONObject json) {
            this(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                if (path.equals("/1/token") || path.equals("/token")) {
                    reply = token(form);
                } else if (path.equals("/1/login/")) {
                    reply = login(form);
                } else if (path.equals("/1/account/info/")) {
                    reply = accountInfo(exchange.getRequestHeaders().getFirst("Ya-Consumer-Authorization"));
                } else if (path.equals("/1/social_token")) {
                    reply = socialToken(form);
                } else if (path.equals("/1/external_auth_by_login")) {
                    reply = externalAuthByLogin(form);
                } else if (path.equals("/1/external_auth_by_oauth")) {
                    User user = form.get("social_task_id") != null ? socialTasks.remove(form.get("social_task_id")) : null;
                    reply = user != null ? externalAccount(user) : externalError("social task not found");
                } else if (path.startsWith("/1/account/subscription/")) {
                    reply = subscribe(exchange.getRequestHeaders().getFirst("Ya-oauth-header"));
                } else if (path.equals("/1/bundle/auth/x_token/")) {
                    reply = authTrack(exchange.getRequestHeaders().getFirst("Ya-Consumer-Authorization"));
                } else if (path.startsWith("/captcha/")) {
                    reply = captchaImage(path.substring("/captcha/".length()).replace(".png", ""));
                } else {
                    reply = new Reply(404, new JSONObject().put("status", "error")
                            .put("errors", new JSONArray().put("path.unknown")));
                }
            } catch (JSONException e) {
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Reply oauthError(String error, String description) throws JSONException {
        return new Reply(400, new JSONObject().put("error", error).put("error_description", description));
    }

    private Reply token(Map<String, String> form) throws JSONException {
        String clientId = form.get("client_id");
        if (clientId == null || !clients.containsKey(clientId)) {
            return oauthError("invalid_client", "Client not found");
        }
        if (!clients.get(clientId).equals(form.get("client_secret"))) {
            return oauthError("invalid_client", "Wrong client secret");
        }
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            return passwordGrant(form);
        } else if ("x-token".equals(grant)) {
            User user = form.get("access_token") != null ? xTokens.get(form.get("access_token")) : null;
            if (user == null) {
                return oauthError("invalid_grant", "expired_token");
            }
            String accessToken = "at-" + token();
            accessTokens.put(accessToken, user);
            return tokenReply(accessToken, user, 31536000L);
        } else if ("sessionid".equals(grant) || "authorization_code".equals(grant)) {
            String key = "sessionid".equals(grant) ? form.get("sessionid") : form.get("code");
            User user = key == null ? null : ("sessionid".equals(grant) ? sessions.get(key) : codes.remove(key));
            if (user == null) {
                return oauthError("invalid_grant", "sessionid".equals(grant) ? "session is not valid" : "code is not valid");
            }
            return xTokenReply(user);
        }
        return oauthError("unsupported_grant_type", "grant type is not supported");
    }

    private Reply passwordGrant(Map<String, String> form) throws JSONException {
        String login = form.get("username");
        User user = login != null ? users.get(login.toLowerCase()) : null;
        if (user != null && user.captchaAnswer != null) {
            String key = form.get("x_captcha_key");
            if (key == null || !captchaUsers.containsKey(key)) {
                return captcha("captcha_required", "CAPTCHA required", user);
            }
            String expected = captchaAnswers.remove(key);
            captchaUsers.remove(key);
            if (!expected.equalsIgnoreCase(String.valueOf(form.get("x_captcha_answer")).trim())) {
                return captcha("captcha_wrong", "wrong CAPTCHA answer", user);
            }
        }
        if (user == null || !user.password.equals(form.get("password"))) {
            return oauthError("invalid_grant", "login or password is not valid");
        }
        return xTokenReply(user);
    }

    private Reply captcha(String error, String description, User user) throws JSONException {
        String key = "captcha-" + token();
        captchaAnswers.put(key, user.captchaAnswer);
        captchaUsers.put(key, user);
        return new Reply(400, new JSONObject().put("error", error).put("error_description", description)
                .put("x_captcha_key", key).put("x_captcha_url", "https://" + host() + "/captcha/" + key + ".png"));
    }

    private Reply xTokenReply(User user) throws JSONException {
        String xToken = "xt-" + token();
        xTokens.put(xToken, user);
        return tokenReply(xToken, user, 0L);
    }

    private static Reply tokenReply(String token, User user, long expiresIn) throws JSONException {
        JSONObject json = new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("uid", user.uid);
        if (expiresIn > 0) {
            json.put("expires_in", expiresIn);
        }
        return new Reply(200, json);
    }

    private Reply login(Map<String, String> form) throws JSONException {
        User user = form.get("token") != null ? xTokens.get(form.get("token")) : null;
        if (user == null) {
            return new Reply(400, new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put("token.invalid")));
        }
        return new Reply(200, new JSONObject().put("status", "ok").put("login", user.login));
    }

    private Reply accountInfo(String authorization) throws JSONException {
        String xToken = authorization != null && authorization.startsWith("OAuth ")
                ? authorization.substring("OAuth ".length()) : null;
        User user = xToken != null ? xTokens.get(xToken) : null;
        if (user == null) {
            return new Reply(400, new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put("oauth_token.invalid")));
        }
        return new Reply(200, new JSONObject().put("status", "ok").put("uid", user.uid)
                .put("login", user.login).put("display_name", user.displayName)
                .put("is_staff", false).put("is_beta_tester", false));
    }

    private Reply socialToken(Map<String, String> form) throws JSONException {
        String clientId = form.get("client_id");
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(form.get("client_secret"))) {
            return oauthError("invalid_client", "Client not found");
        }
        User user = form.get("sessionid") != null ? sessions.get(form.get("sessionid")) : null;
        if (user == null) {
            return new Reply(400, new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put("sessionid.invalid")));
        }
        String xToken = "xt-" + token();
        xTokens.put(xToken, user);
        return new Reply(200, new JSONObject()
                .put("oauth", new JSONObject().put("access_token", xToken).put("token_type", "bearer").put("uid", user.uid))
                .put("display_name", new JSONObject().put("name", user.login)
                        .put("social", new JSONObject().put("provider", sessionProviders.get(form.get("sessionid"))))));
    }

    /** Mail accounts of other services are the users whose login is an address. */
    private Reply externalAuthByLogin(Map<String, String> form) throws JSONException {
        String email = form.get("email");
        User user = email != null && email.contains("@") ? users.get(email.toLowerCase()) : null;
        if (user == null || !user.password.equals(form.get("password"))) {
            return externalError("rpop login-pass check fail");
        }
        return externalAccount(user);
    }

    private static Reply externalError(String phrase) throws JSONException {
        return new Reply(200, new JSONObject().put("status", new JSONObject().put("status", 0).put("phrase", phrase)));
    }

    private Reply externalAccount(User user) throws JSONException {
        String xToken = "xt-" + token();
        xTokens.put(xToken, user);
        return new Reply(200, new JSONObject().put("status", new JSONObject().put("status", 1))
                .put("xtoken", xToken).put("uid", Long.parseLong(user.uid)).put("email", user.login));
    }

    private Reply subscribe(String token) throws JSONException {
        if (token == null || !accessTokens.containsKey(token)) {
            return new Reply(400, new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put("oauthtokeninvalid")));
        }
        return new Reply(200, new JSONObject().put("status", "ok"));
    }

    /** A web-session track for the x-token's user (the page of the returned track signs in). */
    private Reply authTrack(String authorization) throws JSONException {
        String xToken = authorization != null && authorization.startsWith("OAuth ")
                ? authorization.substring("OAuth ".length()) : null;
        if (xToken == null || !xTokens.containsKey(xToken)) {
            return new Reply(400, new JSONObject().put("status", "error")
                    .put("errors", new JSONArray().put("oauth_token.invalid")));
        }
        return new Reply(200, new JSONObject().put("status", "ok").put("track_id", "track-" + token()));
    }

    private Reply captchaImage(String key) {
        String answer = captchaAnswers.get(key);
        if (answer == null) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(answer, 20, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return new Reply(500, "text/plain", new byte[0]);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
