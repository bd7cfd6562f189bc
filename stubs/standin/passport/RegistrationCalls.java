package standin.passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the registration calls of the passport server (PassportServer), mounted on it under
 * "/1/registration/": a registration track, phone submit, sending and confirming an SMS code,
 * captcha (picture under "/1/registration/captcha/image/"), and creating a phone-only account,
 * which becomes a PassportServer user with an x-token. Form POSTs; JSON replies
 * {"status":"ok"|"error", "errors":[codes], ...}. Codes and captcha answers are random per track
 * and read through sentCode/captchaAnswer.
 */
public final class RegistrationCalls implements HttpHandler {

    public static final class Account {
        public final String uid;
        public final String login;
        public final String xToken;
        public final String phone;

        Account(String uid, String login, String xToken, String phone) {
            this.uid = uid;
            this.login = login;
            this.xToken = xToken;
            this.phone = phone;
        }
    }

    private static final class Track {
        String phone;
        String code;
        int codesSent;
        int confirmAttempts;
        boolean confirmed;
        boolean captchaPassed;
    }

    private static final int SMS_LIMIT = 3;
    private static final int CONFIRM_LIMIT = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Track> tracks = new ConcurrentHashMap<String, Track>();
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private final Map<String, String> lastCodeByPhone = new ConcurrentHashMap<String, String>();
    /** Accounts created here, by login. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final PassportServer passport;
    /** When set, creating an account needs a solved captcha first. */
    public volatile boolean captchaRequired;

    public RegistrationCalls(PassportServer passport) {
        this.passport = passport;
        passport.mount("/1/registration/", this);
    }

    /** The last code "sent" by SMS to this number (as the server normalised it), or null. */
    public String sentCode(String phone) {
        return lastCodeByPhone.get(phone);
    }

    public String captchaAnswer(String key) {
        return captchas.get(key);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/1/registration/captcha/image/")) {
                String answer = captchas.get(path.substring("/1/registration/captcha/image/".length()));
                send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : png(answer), "image/png");
                return;
            }
            JSONObject reply = dispatch(path.substring("/1/registration/".length()), readForm(exchange));
            send(exchange, 200, reply.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
        } catch (JSONException e) {
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private JSONObject dispatch(String call, Map<String, String> form) throws JSONException {
        if (call.equals("track/")) {
            String id = hex(16);
            tracks.put(id, new Track());
            return ok().put("track_id", id);
        }
        Track track = form.get("track_id") == null ? null : tracks.get(form.get("track_id"));
        if (track == null) {
            return error("track.not_found");
        }
        if (call.equals("phone/submit/")) {
            return submitPhone(track, form.get("phone_number"));
        } else if (call.equals("phone/send_code/")) {
            if (track.phone == null) {
                return error("track.invalid_state");
            }
            if (track.codesSent >= SMS_LIMIT) {
                return error("sms_limit.exceeded");
            }
            track.codesSent++;
            // No SMS leaves this process: each send only stores a six-digit code, 100000 to
            // 999999, in the track and in lastCodeByPhone, where a real registration server would
            // text it to the number.
            track.code = String.valueOf(100000 + random.nextInt(900000));
            lastCodeByPhone.put(track.phone, track.code);
            return ok();
        } else if (call.equals("phone/confirm/")) {
            String code = form.get("code");
            if (code == null || code.trim().isEmpty()) {
                return error("code.empty");
            }
            if (track.code == null) {
                return error("track.invalid_state");
            }
            if (++track.confirmAttempts > CONFIRM_LIMIT) {
                return error("confirmations_limit.exceeded");
            }
            if (!track.code.equals(code.trim())) {
                return error("code.invalid");
            }
            track.confirmed = true;
            return ok();
        } else if (call.equals("captcha/")) {
            String key = hex(8);
            captchas.put(key, String.valueOf(10000 + random.nextInt(90000)));
            return ok().put("key", key).put("image_url", "https://" + passport.host() + "/1/registration/captcha/image/" + key);
        } else if (call.equals("captcha/check/")) {
            boolean valid = checkCaptcha(form);
            track.captchaPassed |= valid;
            return ok().put("valid", valid);
        } else if (call.equals("phonish/")) {
            return createAccount(track, form);
        }
        return error("method.not_found");
    }

    private JSONObject submitPhone(Track track, String phone) throws JSONException {
        if (phone == null || phone.trim().isEmpty()) {
            return error("phone_number.empty");
        }
        String digits = phone.replaceAll("[\\s()\\-]", "");
        if (!digits.matches("\\+?\\d{10,15}")) {
            return error("phone_number.invalid");
        }
        track.phone = digits.startsWith("+") ? digits : "+" + digits;
        track.code = null;
        track.confirmed = false;
        return ok().put("phone_number", track.phone);
    }

    private boolean checkCaptcha(Map<String, String> form) {
        String key = form.get("captcha_key") != null ? form.get("captcha_key") : form.get("key");
        String answer = form.get("captcha_answer") != null ? form.get("captcha_answer") : form.get("answer");
        String expected = key == null ? null : captchas.remove(key);
        return expected != null && expected.equals(answer);
    }

    private JSONObject createAccount(Track track, Map<String, String> form) throws JSONException {
        if (!track.confirmed) {
            return error("track.invalid_state");
        }
        if (form.get("client_id") == null || form.get("client_secret") == null) {
            return error("client.invalid");
        }
        if (captchaRequired && !track.captchaPassed) {
            if (form.get("captcha_key") == null) {
                return error("captcha.required");
            }
            if (!checkCaptcha(form)) {
                return error("captcha.not_matched");
            }
            track.captchaPassed = true;
        }
        String uid = String.valueOf(1000000 + random.nextInt(9000000));
        String login = "phne-" + hex(4);
        Account account = new Account(uid, login, passport.addUser(login, uid, track.phone), track.phone);
        accounts.put(login, account);
        tracks.values().remove(track);
        return ok().put("uid", account.uid).put("login", account.login).put("x_token", account.xToken);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("status", "error").put("errors", new JSONArray().put(code));
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String all = body.toString("UTF-8") + (query == null ? "" : "&" + query);
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && !form.containsKey(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A grey-scale PNG, one column of 8 pixels per answer digit (darker = higher digit). */
    private static byte[] png(String answer) throws IOException {
        int width = answer.length() * 8;
        int height = 8;
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raw[y * (width + 1) + 1 + x] = (byte) (255 - 25 * (answer.charAt(x / 8) - '0'));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 0)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
