/*
 * Stand-in for the sign-in service (http://accounts.example/intf.php): answers the account pages'
 * signed form POSTs from what it was sent, in memory - the accounts it registered, the SMS codes
 * and captchas it issued, failed sign-ins, and the Q/T tickets it handed out. Codes and captchas
 * it "sends" are readable on the test path /test/... (the phone and the eye of a real user).
 */
package localserver;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import magic.ParamSigner;

public final class AccountServer implements HttpHandler {

    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final int TRIES = 5;
    private static final int CAPTCHA_AFTER = 3;

    /** One account; phone with its country code ("+8613900001111"). */
    static final class Account {
        String qid, username, email, phone, password;
        boolean active = true;
        int failures;
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Map<String, String> vts = new HashMap<String, String>();
    private static final Map<String, String> captchas = new HashMap<String, String>();
    private static final Map<String, String> pendingPasswords = new HashMap<String, String>();
    private static final Map<String, String> tickets = new HashMap<String, String>();
    private static final Map<String, Integer> codeFailures = new HashMap<String, Integer>();
    private static final Random random = new Random();
    private static int minVersion;
    private static int captchaCount;

    /** Starts serving with no account, code or ticket issued yet. */
    public static synchronized void start() throws Exception {
        accounts.clear();
        codes.clear();
        vts.clear();
        captchas.clear();
        pendingPasswords.clear();
        tickets.clear();
        codeFailures.clear();
        minVersion = 0;
        captchaCount = 0;
        LocalServer.route("accounts.example", "/", new AccountServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        synchronized (AccountServer.class) {
            try {
                serve(exchange);
            } catch (java.io.IOException e) {
                throw e;
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/test/")) {
            String answer = test(path.substring(6), query);
            LocalServer.reply(exchange, 200, "text/plain", String.valueOf(answer).getBytes("UTF-8"));
            return;
        }
        if (!path.equals("/intf.php")) {
            String html = "<html><body><h1>" + path + "</h1>" + query + "</body></html>";
            LocalServer.reply(exchange, 200, "text/html", html.getBytes("UTF-8"));
            return;
        }
        Map<String, String> form = LocalServer.fields(new String(LocalServer.body(exchange), "UTF-8"));
        Map<String, String> cookies = LocalServer.fields(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replace("; ", "&"));
        JSONObject reply = new JSONObject();
        Account signedIn = null;
        if (!signed(form)) {
            reply.put("errno", 1001).put("errmsg", "bad signature");
        } else {
            signedIn = call(form.get("method"), form, cookies, reply);
        }
        if (signedIn != null) {
            String q = "Q" + Long.toHexString(random.nextLong());
            String t = "T" + Long.toHexString(random.nextLong());
            tickets.put(q + "/" + t, signedIn.qid);
            exchange.getResponseHeaders().set("Q", q);
            exchange.getResponseHeaders().set("T", t);
            reply.put("user", user(signedIn));
        }
        exchange.getResponseHeaders().set("errno", String.valueOf(reply.optInt("errno")));
        LocalServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
    }

    private static boolean signed(Map<String, String> form) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().equals("sig")) {
                params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        return ParamSigner.sign(params, SIGN_KEY).equals(form.get("sig"));
    }

    private static String test(String what, Map<String, String> q) {
        if (what.equals("code")) {
            return codes.get(q.get("account"));
        } else if (what.equals("captcha")) {
            return captchas.get(q.get("id"));
        } else if (what.equals("min_version")) {
            minVersion = Integer.parseInt(q.get("v"));
        } else if (what.equals("activate")) {
            find(q.get("account")).active = true;
        }
        return "ok";
    }

    /** Runs one method; returns the account to sign in, if any. */
    private static Account call(String method, Map<String, String> f, Map<String, String> cookies, JSONObject reply) throws Exception {
        reply.put("errno", 0);
        String name = f.get("account");
        Account account = name == null ? null : find(name);
        if ("CommonAccount.getCaptcha".equals(method)) {
            String id = "c" + (++captchaCount);
            String text = Integer.toString(1000 + random.nextInt(9000));
            captchas.put(id, text);
            reply.put("data", new JSONObject().put("id", id)
                    .put("image", Base64.encodeToString(LocalServer.png(text), Base64.NO_WRAP)));
        } else if ("CommonAccount.getStateList".equals(method)) {
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put("state", "China").put("zone", "+86").put("pattern", "\\s*[0-9]{11}"));
            list.put(new JSONObject().put("state", "United States").put("zone", "+1").put("pattern", "\\s*[0-9]{10}"));
            list.put(new JSONObject().put("state", "United Kingdom").put("zone", "+44").put("pattern", "\\s*[0-9]{10}"));
            reply.put("data", list);
        } else if ("CommonAccount.login".equals(method)) {
            return login(account, f, reply);
        } else if ("CommonAccount.getUserInfo".equals(method)) {
            String qid = tickets.get(cookies.get("Q") + "/" + cookies.get("T"));
            Account owner = qid == null ? null : find(qid);
            if (owner == null) {
                return error(reply, 1020, "not signed in");
            }
            reply.put("user", user(owner));
        } else if ("CommonAccount.sendSmsCodeNew".equals(method) || "CommonAccount.sendSmsCode".equals(method)) {
            if (account == null || account.phone == null) {
                return error(reply, 1105, "this phone number has no account");
            }
            text(name, reply);
        } else if ("CommonAccount.loginBySms".equals(method)) {
            return codeMatches(name, f.get("smscode")) && account != null ? account : error(reply, 1352, "wrong code");
        } else if ("CommonAccount.registerByDownSms".equals(method)) {
            if (account != null) {
                return error(reply, 1106, "already registered");
            }
            pendingPasswords.put(name, f.get("password"));
            text(name, reply);
        } else if ("CommonAccount.registerByDownSmsConfirm".equals(method)) {
            if (!codeMatches(name, f.get("smscode")) || !String.valueOf(f.get("vt")).equals(vts.get(name))) {
                return error(reply, 1352, "wrong code");
            }
            return create(null, name, pendingPasswords.remove(name));
        } else if ("CommonAccount.registerByUpSms".equals(method)) {
            String phone = "+86139" + String.format("%08d", Math.abs(String.valueOf(f.get("mid")).hashCode()) % 100000000);
            if (find(phone) != null) {
                return error(reply.put("account", phone), 1037, "already registered");
            }
            return create(null, phone, f.get("password"));
        } else if ("CommonAccount.registerByEmail".equals(method)) {
            if (account != null) {
                return error(reply, 1037, "already registered");
            }
            Account created = create(name, null, f.get("password"));
            if ("1".equals(f.get("is_need_active"))) {
                created.active = false;
                reply.put("emailUrl", "http://mail." + name.substring(name.indexOf('@') + 1));
                return null;
            }
            return created;
        } else if ("CommonAccount.sendActiveEmail".equals(method)) {
            return account == null ? error(reply, 1105, "no such account") : null;
        } else if ("CommonAccount.findAccountPwd".equals(method)) {
            Integer failed = codeFailures.get(name);
            if (failed != null && failed >= CAPTCHA_AFTER) {
                return error(reply, 1351, "too many tries");
            }
            if (account == null || !codeMatches(name, f.get("smscode"))) {
                codeFailures.put(name, failed == null ? 1 : failed + 1);
                return error(reply, 1352, "wrong code");
            }
            account.password = f.get("newpwd");
            account.failures = 0;
            return account;
        } else {
            return error(reply, 1000, "unknown method " + method);
        }
        return null;
    }

    private static Account login(Account account, Map<String, String> f, JSONObject reply) throws Exception {
        if (Integer.parseInt(f.get("ver")) < minVersion) {
            reply.put("data", new JSONObject().put("downloadUrl", "http://accounts.example/download/app.apk"));
            return error(reply, 155000, "");
        }
        if (account != null && account.failures >= CAPTCHA_AFTER) {
            String sc = f.get("sc");
            if (sc == null || sc.isEmpty()) {
                return error(reply, 5010, "captcha needed");
            }
            if (!String.valueOf(f.get("uc")).equals(captchas.remove(sc))) {
                return error(reply, 5011, "wrong captcha");
            }
        }
        if (account == null || !account.password.equals(f.get("password"))) {
            int rest = TRIES;
            if (account != null) {
                account.failures++;
                rest = Math.max(0, TRIES - account.failures);
            }
            reply.put("errdetail", new JSONObject().put("restTimes", String.valueOf(rest)));
            return error(reply, 5009, "wrong account or password");
        }
        if (!account.active) {
            reply.put("errdetail", new JSONObject().put("email", account.email)
                    .put("emailUrl", "http://mail." + account.email.substring(account.email.indexOf('@') + 1)));
            return error(reply, 20109, "e-mail not activated");
        }
        account.failures = 0;
        return account;
    }

    private static Account error(JSONObject reply, int errno, String message) throws Exception {
        reply.put("errno", errno).put("errmsg", message);
        return null;
    }

    private static Account find(String name) {
        for (Account a : accounts.values()) {
            if (name.equals(a.qid) || name.equals(a.username) || name.equals(a.email) || name.equals(a.phone)
                    || ("+86" + name).equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static Account create(String email, String phone, String password) {
        Account a = new Account();
        a.qid = String.valueOf(100000 + accounts.size());
        a.username = "user" + a.qid;
        a.email = email;
        a.phone = phone;
        a.password = password;
        accounts.put(a.qid, a);
        return a;
    }

    /** "Texts" a new code to the phone: kept for the test path, answered with a masked number. */
    private static void text(String phone, JSONObject reply) throws Exception {
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        String vt = Long.toHexString(random.nextLong());
        vts.put(phone, vt);
        reply.put("safemobile", phone.substring(0, Math.min(6, phone.length())) + "****" + phone.substring(Math.max(0, phone.length() - 2)));
        reply.put("vt", vt);
    }

    private static boolean codeMatches(String phone, String code) {
        return code != null && code.equals(codes.get(phone));
    }

    private static JSONObject user(Account a) throws Exception {
        JSONObject secMobile = new JSONObject();
        if (a.phone != null) {
            int split = a.phone.length() - 11;
            secMobile.put("zone", split > 0 ? a.phone.substring(0, split) : "").put("number", a.phone.substring(Math.max(0, split)));
        }
        return new JSONObject().put("qid", a.qid).put("username", a.username).put("loginemail", a.email == null ? "" : a.email)
                .put("nickname", a.username).put("head_pic", "http://images.example/head/" + a.qid + ".png")
                .put("head_flag", a.active ? 1 : 0).put("secmobile", secMobile).put("secemail", "");
    }
}
